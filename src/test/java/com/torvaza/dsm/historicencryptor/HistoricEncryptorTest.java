/*
 * Tests the two retired historic encryptors against one shared TestHome database. The database is
 * seeded with sample data, one extra tender row and one extra void row, and a fresh key. The
 * retired-main test checks that both entry points exit with a notice. The ordered tests then check
 * that run() writes .HE files without touching the tables, and that the classic run rewrites
 * account numbers in place. The order matters because the classic run changes the rows the first
 * test reads, and it relies on a column that the first test adds.
 */
package com.torvaza.dsm.historicencryptor;

import static org.junit.jupiter.api.Assertions.*;

import com.torvaza.dsm.TestHome;
import com.torvaza.dsm.decrypt.Decryptor;

import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** run() only writes files; the classic run, last, rewrites the tables. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HistoricEncryptorTest {
	static TestHome home;

	@BeforeAll
	static void setUp() throws Exception {
		home = new TestHome();
		home.script("stubs/sample-data.sql");
		// These exact values reappear later: the tender code '10' account in the .HE file and
		// table checks, and the 13-digit void number in both tests.
		home.sql("INSERT INTO tender_detail VALUES (1, 103, DATE '2026-03-04', 3, 3001, 1, '10', '5105105105105100', 'N')",
				"INSERT INTO app_void_detail VALUES (1, 103, DATE '2026-03-04', 3, 3002, 1, '1234567890123', 1, 'N')");
		// A key must exist before anything is encrypted, or Decryptor would have nothing to
		// decrypt aliases with.
		home.newKey();
	}

	@Test
	void retiredMainsExitWithANotice() throws Exception {
		for (Class<?> main : List.of(HistoricEncryptor.class, HistoricEncryptorClassic.class)) {
			String[] run = home.runMain("", main, home.path(), "10");
			// Process exit statuses keep only the low 8 bits, so status 9999 reads back as 9999 &
			// 0xff = 15.
			assertEquals(String.valueOf(9999 & 0xff), run[0]);
			assertTrue(run[1].contains("is no longer supported.  CCEncryptor should be used"), run[1]);
		}
	}

	@Test
	@Order(1)
	void runWritesHEFilesWithAliases() throws Exception {
		// The extra note column with default 'kept' shows that extra columns are carried through
		// to the tender file. The two 'VOID' rows show that a non-numeric account is written
		// unchanged and once per row.
		home.sql("ALTER TABLE tender_detail ADD COLUMN note VARCHAR(10) DEFAULT 'kept'",
				"INSERT INTO app_void_detail VALUES (1, 104, DATE '2026-03-05', 4, 4001, 1, 'VOID', 1, 'N')",
				"INSERT INTO app_void_detail VALUES (1, 104, DATE '2026-03-05', 4, 4002, 1, 'VOID', 1, 'N')");
		assertEquals(0, new HistoricEncryptor().run(new String[] { home.path(), "10" }));
		String credit = home.file("work/dsm_credit_detail.HE");
		// Three credit lines are expected, one per credit_detail row.
		assertEquals(3, credit.split("\n").length);
		assertFalse(credit.contains("4111111111111111"));
		TreeSet<String> accounts = new TreeSet<String>();
		for (String line : credit.split("\n")) {
			String[] f = line.split("~");
			// In each tilde-separated line, field 7 holds the alias and field 8 the dsm_ind flag.
			assertEquals("Y", f[8], line);
			accounts.add(new Decryptor(home.path()).decrypt(f[7]));
		}
		// The TreeSet sorts and drops duplicates, so three lines decrypting to two numbers means
		// one card appears on two rows.
		assertEquals(List.of("4111111111111111", "5500000000000004"), List.copyOf(accounts));
		String voids = home.file("work/dsm_app_void_detail.HE");
		assertTrue(voids.contains("~0~0~N"), voids);
		assertTrue(voids.contains("~1234567890123~1~N"), voids);
		// split with -1 keeps trailing empty pieces, so 3 pieces means exactly two occurrences.
		assertEquals(3, voids.split("~VOID~1~N", -1).length, voids);
		assertFalse(voids.contains("378282246310005"), voids);
		assertTrue(home.file("work/dsm_tender_detail.HE").contains("~10~5105105105105100~N~kept"));
		// All three credit rows are still unflagged, which shows that run() wrote files but left
		// the table alone.
		assertEquals(3, home.rows("SELECT * FROM credit_detail WHERE dsm_ind = 'N' OR dsm_ind IS NULL").size());
	}

	@Test
	@Order(2)
	void classicRunReplacesEncryptableAccountsInPlace() throws Exception {
		// The tender insert has ten values because the note column was added by the Order(1) test.
		// All three rows carry a NULL account.
		home.sql("INSERT INTO credit_detail VALUES (1, 101, DATE '2026-03-02', 1, 1005, 1, '30', NULL, 'N')",
				"INSERT INTO tender_detail VALUES (1, 101, DATE '2026-03-02', 1, 1005, 2, '30', NULL, 'N', NULL)",
				"INSERT INTO app_void_detail VALUES (1, 101, DATE '2026-03-02', 1, 1005, 7, NULL, 1, 'N')");
		assertEquals(0, new HistoricEncryptorClassic().run(home.path(), "1"));
		// Exactly three NULL accounts remain, so NULL accounts are left as they are rather than
		// encrypted.
		assertEquals(3, home.rows("SELECT trans_no FROM credit_detail WHERE account_no IS NULL UNION ALL SELECT trans_no FROM tender_detail"
				+ " WHERE account_no IS NULL UNION ALL SELECT trans_no FROM app_void_detail WHERE account_no IS NULL").size());
		List<String> credit = home.rows("SELECT account_no, dsm_ind FROM credit_detail WHERE account_no IS NOT NULL ORDER BY trans_no");
		assertEquals(3, credit.size());
		// Rows come back with columns joined by '|'.
		String[] first = credit.get(0).split("\\|"), second = credit.get(1).split("\\|");
		assertEquals("Y", first[1]);
		// The same card on two rows gets the same alias.
		assertEquals(first[0], second[0]);
		Decryptor decryptor = new Decryptor(home.path());
		assertEquals("4111111111111111", decryptor.decrypt(first[0]));
		assertEquals("5500000000000004", decryptor.decrypt(credit.get(2).split("\\|")[0]));

		// Store 102 keeps account 0 with a null flag and store 103 keeps its 13-digit number
		// flagged N, so neither was replaced.
		assertEquals(List.of("0|null", "1234567890123|N"), home.rows("SELECT account_no, dsm_ind FROM app_void_detail WHERE store_no IN (102, 103) ORDER BY store_no"));
		assertEquals("378282246310005", decryptor.decrypt(home.rows("SELECT account_no FROM app_void_detail WHERE trans_no = 1004").get(0)));
		// Tender code '10' accounts stay in plain text with flag N.
		assertEquals(List.of("0|N", "5105105105105100|N"), home.rows("SELECT account_no, dsm_ind FROM tender_detail WHERE tender_cd = '10' ORDER BY store_no"));
		assertEquals(1, home.rows("SELECT * FROM tender_codes WHERE tender_cd = 'Z9' AND tender_encrypt = '1'").size());
	}
}
