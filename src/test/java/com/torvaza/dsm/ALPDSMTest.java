/*
 * Tests ALPDSM against a fresh H2 home that holds sample data and one current key. The tests cover
 * aliases stored encrypted and decryptable, reuse of an alias for the same account, alias formats
 * chosen by system properties, tenders left unencrypted, and the lite variant that stores plain
 * numbers. The encrypt helper shows the call order an ALPDSM needs: init, then
 * createNewEncryptableObject, the tender code and the plain value, then encrypt; alias and
 * indicator are read back afterwards as parameters. All tests share one database, so each query
 * filters by the alias its own test produced.
 */
package com.torvaza.dsm;

import static org.junit.jupiter.api.Assertions.*;

import com.torvaza.dsm.commons.DSMValues;
import com.torvaza.dsm.decrypt.Decryptor;
import com.torvaza.dsm.tools.AliasMaker;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ALPDSMTest {
	static TestHome home;

	@BeforeAll
	static void setUp() throws Exception {
		home = new TestHome();
		home.script("stubs/sample-data.sql");
		home.newKey();
	}

	/**
	 * Returns the same dsm so the caller can chain getParm on the result.
	 */
	static ALPDSM encrypt(ALPDSM dsm, String tender, String account) {
		dsm.createNewEncryptableObject();
		dsm.setParm(DSMValues.PROP_TENDER_CODE, tender);
		dsm.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, account);
		dsm.encrypt();
		return dsm;
	}

	@Test
	void mainPrintsAnAliasStoredEncrypted() throws Exception {
		String out = TestHome.stdout(() -> ALPDSM.main(new String[] { home.path() }));
		// Takes everything after the first "alias: " in the output; 7 is the length of that label.
		String alias = out.substring(out.indexOf("alias: ") + 7).trim();
		List<String> rows = home.rows("SELECT account_no FROM lp_dsm_alias WHERE account_alias = '" + alias + "'");
		assertEquals(1, rows.size());
		// The stored column must not be the plain number, yet Decryptor must recover it from the
		// alias alone.
		assertNotEquals("1934575166", rows.get(0));
		assertEquals("1934575166", new Decryptor(home.path()).decrypt(alias));
	}

	@Test
	void flaggedTenderGetsAnAliasRowUnderTheCurrentKey() throws Exception {
		ALPDSM dsm = new ALPDSM();
		assertTrue(dsm.init());
		String alias = (String) encrypt(dsm, "44", "004012888888881881").getParm(DSMValues.PROP_DSM_ALIAS);
		assertEquals("Y", dsm.getParm(DSMValues.PROP_DSM_INDICATOR));
		assertNotEquals("4012888888881881", alias);

		// With no join condition, every key row pairs with the alias row; the single expected row
		// therefore means one key, whose ref_hash must equal the alias row's key_hash.
		List<String> rows = home.rows("SELECT A.account_no, A.key_hash, T.ref_hash FROM lp_dsm_alias A, lp_dsm_table T"
				+ " WHERE A.account_alias = '" + alias + "'");
		assertEquals(1, rows.size());
		// rows joins columns with '|', so the split gives account_no, key_hash and ref_hash in
		// that order.
		String[] row = rows.get(0).split("\\|");
		assertNotEquals("4012888888881881", row[0]);
		assertEquals(row[2], row[1]);

		// The same number without its leading zeros, under another flagged tender, must map to the
		// existing alias and add no second row.
		assertEquals(alias, encrypt(dsm, "30", "4012888888881881").getParm(DSMValues.PROP_DSM_ALIAS));
		assertEquals(1, home.rows("SELECT * FROM lp_dsm_alias WHERE account_alias = '" + alias + "'").size());
	}

	@Test
	void aliasFormatsFollowTheSettings() throws Exception {
		try {
			// Format 15151 makes the alias equal to AliasMaker's MD5 hash of the plain number.
			System.setProperty("com.torvaza.DSM.alias.format", "15151");
			ALPDSM dsm = new ALPDSM();
			dsm.init();
			dsm.createNewEncryptableObject().setParm(DSMValues.PROP_UNENCRYPTED_VALUE, "4111111111111111");
			assertEquals(new AliasMaker().getMD5Hash("4111111111111111"), dsm.getNewAlias(dsm.getEncryptableObject()));

			// Format 9 with this mask must keep the first four and last four digits around eight
			// capital letters, matching the N and A positions of the mask.
			System.setProperty("com.torvaza.DSM.alias.format", "9");
			System.setProperty("com.torvaza.dsm.mask", "NNNNAAAAAAAANNNN");
			dsm = new ALPDSM();
			dsm.init();
			String alias = (String) encrypt(dsm, "30", "4000056655665556").getParm(DSMValues.PROP_DSM_ALIAS);
			assertTrue(alias.matches("4000[A-Z]{8}5556"), alias);
			assertEquals(1, home.rows("SELECT * FROM lp_dsm_alias WHERE account_alias = '" + alias + "'").size());

			// With no format set, the partial-creditno switch gives eight letters or digits
			// between the kept ends; trailing blanks on the input must not change that shape.
			System.clearProperty("com.torvaza.DSM.alias.format");
			System.setProperty("com.torvaza.DSM.alias.format.partial.creditno", "true");
			dsm = new ALPDSM();
			dsm.init();
			alias = (String) encrypt(dsm, "30", "5200828282828210").getParm(DSMValues.PROP_DSM_ALIAS);
			assertTrue(alias.matches("5200[A-Z0-9]{8}8210"), alias);
			assertEquals(1, home.rows("SELECT * FROM lp_dsm_alias WHERE account_alias = '" + alias + "'").size());
			dsm.createNewEncryptableObject().setParm(DSMValues.PROP_UNENCRYPTED_VALUE, "5200828282828210  ");
			alias = dsm.getNewAlias(dsm.getEncryptableObject());
			assertTrue(alias.matches("5200[A-Z0-9]{8}8210"), alias);
		} finally {
			System.clearProperty("com.torvaza.DSM.alias.format");
			System.clearProperty("com.torvaza.dsm.mask");
			System.clearProperty("com.torvaza.DSM.alias.format.partial.creditno");
		}
	}

	@Test
	void initAgainOpensNoMoreConnections() throws Exception {
		ALPDSM dsm = new ALPDSM();
		dsm.init();
		// Counts the open H2 sessions after the first init; further init calls must not add any.
		// Each rows call opens its own session, so both counts include it equally.
		int sessions = home.rows("SELECT * FROM INFORMATION_SCHEMA.SESSIONS").size();
		dsm.init();
		dsm.init();
		assertEquals(sessions, home.rows("SELECT * FROM INFORMATION_SCHEMA.SESSIONS").size());
	}

	@Test
	void unflaggedTenderKeepsTheNumber() throws Exception {
		ALPDSM dsm = new ALPDSM();
		dsm.init();
		encrypt(dsm, "10", "5105105105105100");
		assertEquals("N", dsm.getParm(DSMValues.PROP_DSM_INDICATOR));
		// For tender 10 the alias is the plain number itself, and nothing is stored.
		assertEquals("5105105105105100", dsm.getParm(DSMValues.PROP_DSM_ALIAS));
		assertTrue(home.rows("SELECT * FROM lp_dsm_alias WHERE account_no = '5105105105105100'").isEmpty());
	}

	@Test
	void liteStoresTheNumberUnencrypted() throws Exception {
		// ALPDSMLite.main only has to print an alias; the stored column is then checked through a
		// new instance.
		String out = TestHome.stdout(() -> ALPDSMLite.main(new String[] { home.path() }));
		assertTrue(out.contains("alias: "));
		ALPDSM dsm = new ALPDSMLite();
		dsm.init();
		String alias = (String) encrypt(dsm, "82", "6011000990139424").getParm(DSMValues.PROP_DSM_ALIAS);
		assertEquals(List.of("6011000990139424"),
				home.rows("SELECT account_no FROM lp_dsm_alias WHERE account_alias = '" + alias + "'"));
	}
}
