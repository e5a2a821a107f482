/*
 * Tests the database key store built on lp_dsm_table. Each row's Base64 reference_no unwraps
 * through KeyWrapper to a key whose MD5, in hex, is its ref_hash. The newest row by effective_date
 * is the current key and the next newest is key "1". AspectDBKeyStore, AspectDSMCurrentKey and
 * AspectDSMPreviousKey must agree on these hashes. No sample data is loaded, so counts are taken
 * relative to the rows already there.
 */
package com.torvaza.dsm.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.torvaza.dsm.TestHome;
import com.torvaza.dsm.keys.AspectDSMCurrentKey;
import com.torvaza.dsm.keys.AspectDSMPreviousKey;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKey;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AspectDBKeyStoreTest {
	static TestHome home;

	@BeforeAll
	static void setUp() throws Exception {
		home = new TestHome();
	}

	@Test
	void newKeyRowUnwrapsToTheKeyOfItsHash() throws Exception {
		// The count is taken first so the check does not depend on rows left by other tests.
		int before = home.rows("SELECT * FROM lp_dsm_table").size();
		home.newKey();
		home.newKey();
		List<String> rows = home.rows("SELECT reference_no, ref_hash FROM lp_dsm_table ORDER BY effective_date DESC");
		assertEquals(before + 2, rows.size());
		KeyWrapper kw = new KeyWrapper();
		kw.init();
		for (String row : rows) {
			String[] cols = row.split("\\|");
			byte[] key = kw.unwrap(Base64Utility.decode(cols[0])).getEncoded();
			assertEquals(cols[1], DSMToolBox.hexEncode(MessageDigest.getInstance("MD5").digest(key)));
		}

		AspectDBKeyStore store = new AspectDBKeyStore();
		assertEquals(rows.get(0).split("\\|")[1], store.getCurrentKeyHash("x"));
		// Key "1" is the second-newest row, the key just before the current one.
		assertEquals(rows.get(1).split("\\|")[1], store.getKeyHash("1"));
		assertEquals(store.getCurrentKeyHash("x"), DSMToolBox.hexEncode(DSMToolBox.keyHash((SecretKey) store.getCurrentKey("x"))));
		assertEquals(store.getKeyHash("1"), DSMToolBox.hexEncode(DSMToolBox.keyHash((SecretKey) store.getKey("1"))));

		AspectDSMCurrentKey current = new AspectDSMCurrentKey();
		current.init();
		assertEquals(store.getCurrentKeyHash("x"), current.getKeyHash());
		AspectDSMPreviousKey previous = new AspectDSMPreviousKey();
		previous.init();
		assertEquals(store.getKeyHash("1"), previous.getKeyHash());
		// main prints the raw byte array, whose default string form starts with "[B@".
		assertTrue(TestHome.stdout(() -> AspectDSMCurrentKey.main(new String[0])).startsWith("Current key = [B@"));
		assertTrue(TestHome.stdout(() -> AspectDSMPreviousKey.main(new String[0])).startsWith("Previous key = [B@"));
	}

	@Test
	void newRandomKeyIs256BitsAndBecomesTheCurrentKey() throws Exception {
		// The pause gives the new row a later timestamp than rows written just before, so the
		// descending order picks it out.
		Thread.sleep(20);
		AspectDBKeyStore store = new AspectDBKeyStore("LP");
		assertTrue(store.generateNewRandomAES256Key());
		List<String> hashes = home.rows("SELECT ref_hash FROM lp_dsm_table ORDER BY effective_date DESC");
		assertEquals(hashes.get(0), store.getCurrentKeyHash("x"));
		// 32 bytes is 256 bits.
		assertEquals(32, store.getCurrentKey("x").getEncoded().length);
	}

	@Test
	void pbeKeyIsBuiltFromTheCustomerIdAndPassword() throws Exception {
		AspectDBKeyStore store = new AspectDBKeyStore();
		assertTrue(store.generatePBEAES256Key("secret"));
		store.write();
		// The expected key is the customer id, then the password, then the customer id again, cut
		// to 32 bytes: 16 + 6 + the first 10 characters gives 32.
		byte[] expected = "TEST-CUSTOMER-42secretTEST-CUSTO".getBytes();
		KeyWrapper kw = new KeyWrapper();
		kw.init();
		List<String> keys = home.rows("SELECT reference_no FROM lp_dsm_table");
		// A row that fails to unwrap counts as a non-match instead of failing the test.
		assertTrue(keys.stream().anyMatch(k -> {
			try {
				return Arrays.equals(expected, kw.unwrap(Base64Utility.decode(k)).getEncoded());
			} catch (Exception e) {
				return false;
			}
		}));
	}
}
