/*
 * Tests CCEncryptor, which takes the accounts in the sample data and writes one alias line per
 * distinct account to work/dsm_aliasOut.txt plus a SET script to cmd/setDSMvars.cmd. It also tests
 * the lite variant. Lines are tab-separated: alias, encrypted text, key hash, SHA hash and the
 * plain account, with a masked account added in the lite form.
 */
package com.torvaza.dsm.historicencryptor;

import static org.junit.jupiter.api.Assertions.*;

import com.torvaza.dsm.AspectDSM;
import com.torvaza.dsm.TestHome;
import com.torvaza.dsm.commons.DSMValues;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CCEncryptorTest {
	static final List<String> ACCOUNTS = List.of("378282246310005", "4111111111111111", "5500000000000004", "6011111111111117");
	static TestHome home;

	@BeforeAll
	static void setUp() throws Exception {
		home = new TestHome();
		home.script("stubs/sample-data.sql");
		home.newKey();
	}

	@Test
	void writesOneAliasLinePerDistinctAccount() throws Exception {
		CCEncryptor.main(new String[] { home.path() });

		assertTrue(home.file("cmd/setDSMvars.cmd").contains(
				"SET APP_VOID_DETAIL=COMPANY_NO,STORE_NO,SALE_DATE,REGISTER_NO,TRANS_NO,DEPT_NO,account_alias,CREDIT_IND,'Y'"));
		// The account file used during the run must be gone once the run ends.
		assertFalse(new File(home.dir, "work/dsm_CCNumber.txt").exists());

		String refHash = home.rows("SELECT ref_hash FROM lp_dsm_table").get(0);
		AspectDSM dsm = new AspectDSM();
		dsm.init();
		TreeSet<String> accounts = new TreeSet<String>();
		for (String line : home.file("work/dsm_aliasOut.txt").split("\n")) {
			String[] f = line.split("\t");
			// Each line has five fields. The alias starts with the account's first digit, the key
			// hash is the one key's ref_hash, the SHA hash is AspectDSM's hash of the account, and
			// the encrypted text decrypts to the account.
			assertEquals(5, f.length, line);
			assertEquals(f[4].charAt(0), f[0].charAt(0));
			assertEquals(refHash, f[2]);
			assertEquals(dsm.getShaHash(f[4]), f[3]);
			dsm.createNewEncryptableObject();
			dsm.setParm(DSMValues.PROP_UUENCODED_VALUE, f[1]);
			assertEquals(f[4], dsm.decrypt().getParm(DSMValues.PROP_UNENCRYPTED_VALUE));
			accounts.add(f[4]);
		}
		// The sorted set must equal the four sample accounts, and the line count must equal the
		// set size, so no account is written twice.
		assertEquals(ACCOUNTS, List.copyOf(accounts));
		assertEquals(ACCOUNTS.size(), home.file("work/dsm_aliasOut.txt").split("\n").length);
	}

	@Test
	void failedAliasFileFailsTheRunAndRemovesTheAccountFile() throws Exception {
		File out = new File(home.dir, "work/dsm_aliasOut.txt");
		out.delete();
		// A directory at the alias file's path makes writing that file fail; the child JVM must
		// exit with 1 and still delete the account file.
		out.mkdir(); // a folder in the way of the alias file
		try {
			String[] run = home.runMain("", CCEncryptor.class, home.path());
			assertEquals("1", run[0], run[1]);
			assertFalse(new File(home.dir, "work/dsm_CCNumber.txt").exists());
		} finally {
			out.delete();
		}
	}

	@Test
	void liteLineMasksAllButTheLastFourDigits() throws Exception {
		String[] run = home.runMain("", CCEncryptorLite.class, home.path());
		assertEquals("0", run[0], run[1]);
		TreeSet<String> accounts = new TreeSet<String>();
		for (String line : home.file("work/dsm_aliasOut.txt").split("\n")) {
			String[] f = line.split("\t");
			assertEquals(6, f.length, line);
			assertEquals(f[4].charAt(0), f[0].charAt(0));
			assertEquals("99999999999999999999999999999999", f[2]);
			// The sixth field masks all but the last four digits; for example, a 15-digit account
			// gives eleven X followed by its last four digits.
			assertEquals("X".repeat(f[4].length() - 4) + f[4].substring(f[4].length() - 4), f[5]);
			// None of the first four fields may hold the plain account, and the third must equal
			// the fixed value checked above.
			assertFalse(Arrays.asList(f).subList(0, 4).contains(f[4]));
			accounts.add(f[4]);
		}
		assertEquals(ACCOUNTS, List.copyOf(accounts));
	}
}
