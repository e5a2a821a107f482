/*
 * Unit tests for the helper classes: KeyWrapper round trips tied to the customer id property,
 * AliasMaker alias formats and mask, the AspectHost MAC format, DBUtil.getAlias, DSMToolBox hex
 * coding, and a keyHash length that follows the static AspectDBKeyStore.m_key_size.
 */
package com.torvaza.dsm.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.torvaza.dsm.TestHome;

import java.security.InvalidKeyException;
import java.security.Key;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.Test;

class ToolsTest {

	@Test
	void keyWrapperUnwrapsOnlyWithTheSameCustomerId() throws Exception {
		// init reads the customer id, so the two wrappers built under different ids get different
		// wrapping keys.
		System.setProperty("com.torvaza.customer.id", "CUSTOMER-A");
		assertTrue(TestHome.stdout(() -> KeyWrapper.main(new String[0])).contains("Unwrapped key = My dog has fleasMy dog has fleas"));
		KeyWrapper a = new KeyWrapper();
		a.init();
		Key key = KeyGenerator.getInstance("AES").generateKey();
		byte[] wrapped = a.wrap(key);
		assertArrayEquals(key.getEncoded(), a.unwrap(wrapped).getEncoded());

		System.setProperty("com.torvaza.customer.id", "CUSTOMER-B");
		KeyWrapper b = new KeyWrapper();
		b.init();
		// A wrapper with another id may either throw InvalidKeyException or return different
		// bytes, and both outcomes are accepted.
		try {
			assertNotEquals(new String(key.getEncoded()), new String(b.unwrap(wrapped).getEncoded()));
		} catch (InvalidKeyException expected) {
		}
	}

	@Test
	void aliasFormatsGiveTheirSizeAndCharacters() throws Exception {
		// The array is indexed by format number, with index 0 unused. Formats 3 and 8 both give 15
		// digits.
		String[] patterns = { null, "[A-Z]{11}", "[A-Za-z]{9}", "[0-9]{15}", "[A-Z0-9]{10}", "[A-Za-z0-9]{9}", "[ -~]{9}", "[ -~]{12}",
				"[0-9]{15}", "[A-Z]{15}" };
		for (int format = 1; format < patterns.length; format++) {
			System.setProperty("com.torvaza.DSM.alias.format", String.valueOf(format));
			String alias = new AliasMaker().createAlias();
			assertTrue(alias.matches(patterns[format]), format + ": " + alias);
		}
		// Format 9 is still set from the loop, and a size of 5 shortens its 15 uppercase letters
		// to 5.
		System.setProperty("com.torvaza.DSM.alias.size", "5");
		assertTrue(new AliasMaker().createAlias().matches("[A-Z]{5}"));
		System.clearProperty("com.torvaza.DSM.alias.size");
		// (?s) lets .* run across lines, so the output must start with the FORMAT1 line and later
		// contain FORMAT6.
		assertTrue(TestHome.stdout(() -> AliasMaker.main(new String[0])).matches("(?s)FORMAT1: [A-Z]{11}\\R.*FORMAT6: .*"));
		// The result is the MD5 of "test", so the surrounding spaces are removed before hashing.
		assertEquals("098f6bcd4621d373cade4e832627b4f6", new AliasMaker().getMD5Hash(" test "));
	}

	@Test
	void maskFitsThePatternToTheAccount() throws Exception {
		AliasMaker am = new AliasMaker();
		// N keeps the account digit and A takes the alias letter at the same position: positions 4
		// to 11 give EFGHIJKL.
		assertEquals("4111EFGHIJKL1111", am.mask("NNNNAAAAAAAANNNN", "4111111111111111", "ABCDEFGHIJKLMNOP"));
		// With a 12-digit account, the A run shrinks to EFGH, keeping four digits at each end.
		assertEquals("4111EFGH1111", am.mask("NNNNAAAAAAAANNNN", "411111111111", "ABCDEFGHIJKLMNOP"));
		// With 18 digits the pattern is stretched to fit, so only the shape of the result is
		// checked.
		String longer = am.mask("NNNNAAAAAAAANNNN", "411111111111111111", "ABCDEFGHIJKLMNOP");
		assertEquals(18, longer.length());
		assertTrue(longer.matches("4[A-Z]+1+[A-Z]+1111"), longer);
		// An all-N pattern shorter than the account still returns the account unchanged.
		assertEquals("4111111111111111", am.mask("NNNN", "4111111111111111", "ABCD"));
		// "NA" with a 4-digit account and "NNA" with a 1-digit account both fail with "Format
		// error", while "AANN" with "12" returns the digits.
		assertTrue(assertThrows(Exception.class, () -> am.mask("NA", "1234", "ABCD")).getMessage().startsWith("Format error"));
		assertEquals("12", am.mask("AANN", "12", "XY"));
		assertTrue(assertThrows(Exception.class, () -> am.mask("NNA", "1", "X")).getMessage().startsWith("Format error"));
		// A one-letter alias fills all four A positions.
		assertEquals("XXXX5678", am.mask("AAAANNNN", "12345678", "X"));
	}

	@Test
	void aspectHostGivesAMacAddress() {
		assertTrue(new AspectHost().getMacAddress().matches("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}"));
	}

	@Test
	void dbUtilGivesTheFirstColumnOfTheFirstRow() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:dbutil")) {
			// ORDER BY 1 puts A1 first. A query with no rows and a null query both give null.
			assertEquals("A1", DBUtil.getAlias("SELECT * FROM (VALUES ('A1', 'x'), ('B2', 'y')) ORDER BY 1", c));
			assertNull(DBUtil.getAlias("SELECT 'A1' WHERE 1 = 0", c));
			assertNull(DBUtil.getAlias(null, c));
		}
	}

	@Test
	void hexDecodeUndoesHexEncodeAndKeyHashFollowsTheKeySize() {
		// -128 and -1 check the sign boundaries, which encode as 80 and ff.
		byte[] bytes = { 0, 1, 127, -128, -1, 0x5a };
		assertEquals("00017f80ff5a", DSMToolBox.hexEncode(bytes));
		assertArrayEquals(bytes, DSMToolBox.hexDecode("00017F80FF5A"));
		// Decoding accepts either case, while odd length and non-hex characters throw.
		assertArrayEquals(bytes, DSMToolBox.hexDecode("00017f80ff5a"));
		assertThrows(IllegalArgumentException.class, () -> DSMToolBox.hexDecode("abc"));
		assertThrows(IllegalArgumentException.class, () -> DSMToolBox.hexDecode("zz"));

		javax.crypto.spec.SecretKeySpec key = new javax.crypto.spec.SecretKeySpec(new byte[16], "AES");
		// The hash length follows the static key size: 32 gives 16 bytes and 20 gives 20 bytes.
		// The field stays at 20 afterwards.
		AspectDBKeyStore.m_key_size = 32;
		assertEquals(16, DSMToolBox.keyHash(key).length);
		AspectDBKeyStore.m_key_size = 20;
		assertEquals(20, DSMToolBox.keyHash(key).length);
	}
}
