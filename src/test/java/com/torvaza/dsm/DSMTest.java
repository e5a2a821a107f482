/*
 * Tests DSM, which is built on one key's reference_no and turns a card number into a stored alias,
 * against a home holding two keys created one after the other. Each test opens a DSM and closes
 * it. encrypt returns the alias and, when given a StringBuffer, also fills in the encrypted text
 * written to lp_dsm_alias. Aliases map back to the number through getAcctNobyAlias and the iFind_
 * variants, and encrypting a number again reuses its alias.
 */
package com.torvaza.dsm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DSMTest {
	static TestHome home;
	static String key, olderKey;

	@BeforeAll
	static void setUp() throws Exception {
		home = new TestHome();
		home.newKey();
		home.newKey();
		// newKey sleeps before each insert so the effective dates differ; sorting newest first
		// gives the current key, then the older one.
		List<String> keys = home.rows("SELECT reference_no FROM lp_dsm_table ORDER BY effective_date DESC");
		key = keys.get(0);
		olderKey = keys.get(1);
	}

	@Test
	void cardStoredUnderAnotherKeyGetsAnAliasUnderTheGivenKey() throws Exception {
		DSM dsm = new DSM(olderKey);
		String older = dsm.encrypt("6011111111111117", null);
		dsm.close();
		dsm = new DSM(key);
		String alias = dsm.encrypt("6011111111111117", null);
		// A number already stored under another key gets a new alias under the given key,
		// different from the older alias.
		assertNotEquals(older, alias);
		assertEquals("6011111111111117", dsm.getAcctNobyAlias(alias));
		dsm.close();
	}

	@Test
	void longCardNumberGetsAStoredAliasOrNone() throws Exception {
		// The format is read when DSM is constructed, so the property is cleared right after
		// construction and does not leak into other tests.
		System.setProperty("com.torvaza.DSM.alias.format", "8");
		DSM dsm;
		try {
			dsm = new DSM(key);
		} finally {
			System.clearProperty("com.torvaza.DSM.alias.format");
		}
		String alias = dsm.encrypt("4111111111111111113", null);
		assertEquals("4111111111111111113", dsm.getAcctNobyAlias(alias));
		// A 40-digit number gives null instead of an alias.
		assertNull(dsm.encrypt("4111111111111111111111111111111111111111", null));
		dsm.close();
	}

	@Test
	void mainPrintsTheAliasOfTheCardNumberRead() throws Exception {
		InputStream in = System.in;
		// main reads the card number from standard input, so a line is fed in and System.in is
		// restored afterwards.
		System.setIn(new ByteArrayInputStream("4111111111111111\n".getBytes()));
		String out;
		try {
			out = TestHome.stdout(() -> DSM.main(new String[] { key }));
		} finally {
			System.setIn(in);
		}
		String alias = out.substring(out.indexOf("Alias: ") + 7).trim();
		// The alias must keep the card's first digit and have more characters after it.
		assertTrue(alias.startsWith("4") && alias.length() > 1, out);
		DSM dsm = new DSM(key);
		assertEquals("4111111111111111", dsm.iFind_getAcctNobyAlias(alias));
		dsm.close();
	}

	@Test
	void encryptStoresAnAliasThatGivesTheNumberBack() throws Exception {
		DSM dsm = new DSM(key);
		StringBuffer encrypted = new StringBuffer();
		String alias = dsm.encrypt("5555555555554444", encrypted);
		List<String> rows = home.rows("SELECT account_no, key_hash FROM lp_dsm_alias WHERE account_alias = '" + alias + "'");
		// The row must hold exactly the encrypted text handed back and this DSM's key hash, with
		// the columns joined by '|'.
		assertEquals(List.of(encrypted + "|" + dsm.getDBKeyHash()), rows);
		assertNotEquals("5555555555554444", encrypted.toString());

		assertEquals("5555555555554444", dsm.getAcctNobyAlias(alias));
		assertEquals("5555555555554444", dsm.decrypt(encrypted.toString()));
		assertEquals("5555555555554444", dsm.iFind_decrypt(encrypted.toString()));
		assertEquals(alias, dsm.encrypt("5555555555554444", null));
		assertEquals(alias, dsm.iFind_encrypt("5555555555554444"));
		assertEquals(1, home.rows("SELECT * FROM lp_dsm_alias WHERE account_alias = '" + alias + "'").size());
		dsm.close();
	}

	@Test
	void getEncryptedValueDecryptsToTheNumber() throws Exception {
		DSM dsm = new DSM(key);
		String encrypted = dsm.getEncryptedValue("378282246310005");
		// Inserts a row by hand with the getEncryptedValue output, showing that value is in the
		// stored form getAcctNobyAlias decrypts.
		home.sql("INSERT INTO lp_dsm_alias VALUES ('3ENCRYPTED', '" + encrypted + "', '" + dsm.getDBKeyHash() + "', 'sha')");
		assertEquals("378282246310005", dsm.getAcctNobyAlias("3ENCRYPTED"));
		dsm.close();
	}

	@Test
	void blankUnknownOrOtherKeyAliasGivesNull() throws Exception {
		DSM dsm = new DSM(key);
		// This row's key_hash matches no key, so its alias must give null, just as a blank or
		// unknown alias does.
		home.sql("INSERT INTO lp_dsm_alias VALUES ('9OTHERKEY', 'AAAAAAAAAAAAAAAAAAAAAA==', 'ffffffffffffffffffffffffffffffff', 'sha')");
		assertNull(dsm.getAcctNobyAlias("  "));
		assertNull(dsm.getAcctNobyAlias("9NOSUCHALIAS"));
		assertNull(dsm.getAcctNobyAlias("9OTHERKEY"));
		dsm.close();
	}
}
