/*
 * Tests two conversion tools. ConvertRefHash rewrites lp_dsm_table.ref_hash to the MD5 of each
 * unwrapped key, but only when a new_hash column exists, and it changes nothing when any key fails
 * to unwrap. ConvertSHAHash writes work/lp_dsm_alias.bcp with each alias row plus the MD5 of its
 * plain account, and refuses to overwrite that file on a later run.
 */
package com.torvaza.dsm.util;

import static org.junit.jupiter.api.Assertions.*;

import com.torvaza.dsm.TestHome;
import com.torvaza.dsm.tools.Base64Utility;
import com.torvaza.dsm.tools.DSMToolBox;
import com.torvaza.dsm.tools.KeyWrapper;

import java.security.MessageDigest;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConvertHashTest {
	static TestHome home;

	@BeforeAll
	static void setUp() throws Exception {
		home = new TestHome();
		home.script("stubs/sample-data.sql");
		home.newKey();
	}

	static String md5Hex(byte[] b) throws Exception {
		return DSMToolBox.hexEncode(MessageDigest.getInstance("MD5").digest(b));
	}

	@Test
	void convertRefHashNeedsNewHashThenWritesEachKeysMD5() throws Exception {
		home.newKey();
		// hexEncode yields lowercase, so upper-casing every hash makes any rewrite visible.
		home.sql("UPDATE lp_dsm_table SET ref_hash = UPPER(ref_hash)");
		List<String> before = home.rows("SELECT * FROM lp_dsm_table ORDER BY effective_date");
		// Without the new_hash column, the table is expected to stay exactly as it was.
		ConvertRefHash.main(new String[] { home.path() });
		assertEquals(before, home.rows("SELECT * FROM lp_dsm_table ORDER BY effective_date"));

		home.sql("ALTER TABLE lp_dsm_table ADD COLUMN new_hash VARCHAR(40)");
		ConvertRefHash.main(new String[] { home.path() });
		// The date cast lets each row be matched to its 'reference_no|date' prefix in the earlier
		// rows.
		List<String> after = home.rows("SELECT reference_no, ref_hash, CAST(effective_date AS DATE) FROM lp_dsm_table");
		assertEquals(before.size(), after.size());
		KeyWrapper kw = new KeyWrapper();
		kw.init();
		for (String row : after) {
			String[] f = row.split("\\|");
			assertEquals(md5Hex(kw.unwrap(Base64Utility.decode(f[0])).getEncoded()), f[1]);
			assertTrue(before.stream().anyMatch(b -> b.startsWith(f[0] + "|" + f[2])), row);
		}
	}

	@Test
	void convertRefHashKeepsTheKeysWhenAKeyCannotBeUnwrapped() throws Exception {
		// IF NOT EXISTS covers the case where the other test has already added the column. 'AAAA'
		// cannot be unwrapped.
		home.sql("ALTER TABLE lp_dsm_table ADD COLUMN IF NOT EXISTS new_hash VARCHAR(40)",
				"INSERT INTO lp_dsm_table (reference_no, effective_date, ref_hash) VALUES ('AAAA', DATE '2020-01-01', 'broken')");
		try {
			List<String> before = home.rows("SELECT * FROM lp_dsm_table ORDER BY effective_date");
			ConvertRefHash.main(new String[] { home.path() });
			assertEquals(before, home.rows("SELECT * FROM lp_dsm_table ORDER BY effective_date"));
		} finally {
			// Dropping the column restores the table shape that the other test expects at its
			// start.
			home.sql("DELETE FROM lp_dsm_table WHERE ref_hash = 'broken'", "ALTER TABLE lp_dsm_table DROP COLUMN new_hash");
		}
	}

	@Test
	void convertSHAHashWritesANewHashPerAliasRowOnce() throws Exception {
		TestHome.encrypt("4111111111111111");
		TestHome.encrypt("5500000000000004");
		List<String> rows = home.rows("SELECT account_alias, account_no, key_hash FROM lp_dsm_alias ORDER BY account_alias");

		String[] run = home.runMain("", ConvertSHAHash.class, home.path());
		assertEquals("0", run[0], run[1]);
		String bcp = home.file("work/lp_dsm_alias.bcp");
		// Each line is the alias row with '~' separators plus the MD5 hex of its number. Both
		// sides are sorted, so write order does not matter.
		assertEquals(List.of(rows.get(0).replace('|', '~') + "~" + md5Hex("4111111111111111".getBytes()),
				rows.get(1).replace('|', '~') + "~" + md5Hex("5500000000000004".getBytes())),
				List.of(bcp.split("\n")).stream().sorted().toList());

		run = home.runMain("", ConvertSHAHash.class, home.path());
		// The second run reports "Cannot overwrite" and leaves the file byte for byte the same.
		assertTrue(run[1].contains("Cannot overwrite"), run[1]);
		assertEquals(bcp, home.file("work/lp_dsm_alias.bcp"));
	}
}
