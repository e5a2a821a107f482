/*
 * Tests Decryptor, which reads its settings from a home path and turns an alias back into its
 * account number. The home holds two keys, with one alias stored under the older key and one under
 * the current key. The tests cover the command-line main, null results for unknown, empty or
 * settings-less lookups, the variants that take a connection, and ALPDSM finding accounts by
 * alias.
 */
package com.torvaza.dsm.decrypt;

import static org.junit.jupiter.api.Assertions.*;

import com.torvaza.common.DSMDatabaseConnection;
import com.torvaza.common.DatabaseConnection;
import com.torvaza.dsm.ALPDSM;
import com.torvaza.dsm.TestHome;
import com.torvaza.dsm.commons.DSMValues;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DecryptorTest {
	static TestHome home;
	/** the alias of 4222222222222, under an older key, and of 4111111111111111, under the current key */
	static String alias, currentAlias;

	@BeforeAll
	static void setUp() throws Exception {
		home = new TestHome();
		home.script("stubs/sample-data.sql");
		home.newKey();
		// This alias is made before the second key exists, so it stays under an older key.
		alias = TestHome.encrypt("4222222222222");
		home.newKey();
		currentAlias = TestHome.encrypt("4111111111111111");
	}

	@Test
	void mainPrintsTheAccountOfItsAlias() throws Exception {
		// Renames the alias to a fixed value so the expected output line can be written out, and
		// restores it in finally for the other tests.
		home.sql("UPDATE lp_dsm_alias SET account_alias = '5MEDIUFKUEKN' WHERE account_alias = '" + alias + "'");
		try {
			// Runs main in a child JVM with the home path as its only argument and no input.
			String[] run = home.runMain("", Decryptor.class, home.path());
			assertTrue(run[1].contains("Account_no of 5MEDIUFKUEKN is: 4222222222222"), run[1]);
		} finally {
			home.sql("UPDATE lp_dsm_alias SET account_alias = '" + alias + "' WHERE account_alias = '5MEDIUFKUEKN'");
		}
	}

	@Test
	void decryptGivesTheAccountOrNull() throws Exception {
		Decryptor decryptor = new Decryptor(home.path());
		assertEquals("4222222222222", decryptor.decrypt(alias));
		assertNull(decryptor.decrypt("NOSUCHALIAS"));
		assertNull(decryptor.decrypt(""));
		DatabaseConnection conn = DSMDatabaseConnection.getInstance();
		try {
			assertEquals("4222222222222", decryptor.decrypt(alias, conn));
			// Tender 44 is among the tenders to encrypt and tender 10 is not, which matches what
			// ALPDSMTest expects of them.
			assertTrue(decryptor.getEncryptTender(conn).contains(Integer.valueOf(44)));
			assertFalse(decryptor.getEncryptTender(conn).contains(Integer.valueOf(10)));
		} finally {
			conn.close();
		}
	}

	@Test
	void accountStoredAfterDecryptingAnOlderAliasDecrypts() throws Exception {
		// Decrypting an older-key alias first must not stop a later account from being stored
		// under the current key and decrypted.
		assertEquals("4222222222222", new Decryptor(home.path()).decrypt(alias));
		String stored = TestHome.encrypt("6011000990139424");
		assertEquals("6011000990139424", new Decryptor(home.path()).decrypt(stored));
	}

	@Test
	void homeWithoutPropertiesGivesNull() throws Exception {
		// Neither the work folder nor an empty path holds config/torvaza.properties, so both
		// lookups give null.
		assertNull(new Decryptor(home.path() + "/work").decrypt(alias));
		assertNull(new Decryptor("").decrypt(alias));
	}

	@Test
	void alpdsmFindsTheAccountByAlias() throws Exception {
		ALPDSM dsm = new ALPDSM();
		dsm.init();
		assertEquals("4111111111111111", dsm.findAccountByAlias(currentAlias));
		// initEnv gives the stored account_no text for a known alias and an empty string for an
		// unknown one. Decrypting that stored text as the encoded value gives back the plain
		// number.
		String stored = dsm.initEnv(dsm, currentAlias);
		assertEquals(home.rows("SELECT account_no FROM lp_dsm_alias WHERE account_alias = '" + currentAlias + "'").get(0), stored);
		dsm.createNewEncryptableObject();
		dsm.setParm(DSMValues.PROP_UUENCODED_VALUE, stored);
		assertEquals("4111111111111111", dsm.decrypt().getParm(DSMValues.PROP_UNENCRYPTED_VALUE));
		assertEquals("", dsm.initEnv(dsm, "NOSUCHALIAS"));
	}
}
