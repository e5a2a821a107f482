/*
 * Tests each coder on its own with test keys and no database. The AES and Triple DES coders must
 * give back the plain account, decrypt with the decrypt key only, and count one error under a
 * wrong key; NullCoder and HashCoder each have their own checks. The helpers fix the order a coder
 * needs: init each key, set the encrypt and decrypt keys, then init the coder before calling
 * encrypt or decrypt. The encrypted value travels either as bytes under PROP_ENCRYPTED_VALUE or as
 * Base64 text under PROP_UUENCODED_VALUE.
 */
package com.torvaza.dsm.coders;

import static org.junit.jupiter.api.Assertions.*;

import com.torvaza.dsm.TestHome;
import com.torvaza.dsm.commons.DSMValues;
import com.torvaza.dsm.internal.sdk.AspectEncryptableObject;
import com.torvaza.dsm.internal.sdk.AspectProtoCoder;
import com.torvaza.dsm.internal.sdk.AspectProtoKey;
import com.torvaza.dsm.keys.TestAspectAES256Key;
import com.torvaza.dsm.keys.TestAspectAES256Key2;
import com.torvaza.dsm.keys.TestAspectAES256KeyBC;
import com.torvaza.dsm.keys.TestTripleDESKey;
import com.torvaza.dsm.tools.Base64Utility;

import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class CodersTest {
	static final String ACCOUNT = "4111111111111111";

	static AspectEncryptableObject plain() {
		AspectEncryptableObject eo = new AspectEncryptableObject();
		eo.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, ACCOUNT);
		return eo;
	}

	/** Encrypts with the coder, then decrypts a fresh object holding only the encrypted bytes. */
	static void assertRoundTrip(AspectProtoCoder coder, AspectProtoKey key) {
		key.init();
		coder.setEncryptKey(key);
		coder.setDecryptKey(key);
		assertTrue(coder.init());
		// Decrypting a fresh object that holds only the bytes shows that decrypt needs nothing
		// else from the encrypt step.
		byte[] encrypted = (byte[]) coder.encrypt(plain()).getParm(DSMValues.PROP_ENCRYPTED_VALUE);
		assertNotEquals(ACCOUNT, new String(encrypted));
		AspectEncryptableObject eo = new AspectEncryptableObject();
		eo.setParm(DSMValues.PROP_ENCRYPTED_VALUE, encrypted);
		assertEquals(ACCOUNT, coder.decrypt(eo).getParm(DSMValues.PROP_UNENCRYPTED_VALUE));
	}

	/** Decrypts with the decrypt key alone, and a decryption under the wrong key counts an error. */
	static void assertDecryptKeyDecrypts(AspectProtoCoder coder, AspectProtoKey key, AspectProtoKey other) {
		key.init();
		other.init();
		coder.setEncryptKey(key);
		coder.setDecryptKey(key);
		assertTrue(coder.init());
		byte[] encrypted = (byte[]) coder.encrypt(plain()).getParm(DSMValues.PROP_ENCRYPTED_VALUE);
		// Changing the encrypt key must not affect decrypt; only the decrypt key is used.
		coder.setEncryptKey(other);
		AspectEncryptableObject eo = new AspectEncryptableObject();
		eo.setParm(DSMValues.PROP_ENCRYPTED_VALUE, encrypted);
		assertEquals(ACCOUNT, coder.decrypt(eo).getParm(DSMValues.PROP_UNENCRYPTED_VALUE));
		assertEquals(0, eo.getErrorCount());
		coder.setDecryptKey(other);
		eo = new AspectEncryptableObject();
		eo.setParm(DSMValues.PROP_ENCRYPTED_VALUE, encrypted);
		// Under the other key decryption fails, and the object records exactly one error instead
		// of the coder throwing.
		assertEquals(1, coder.decrypt(eo).getErrorCount());
	}

	@Test
	void codersDecryptWithTheDecryptKeyAndCountAFailure() {
		assertDecryptKeyDecrypts(new AspectAES256CoderBC(), new TestAspectAES256KeyBC(), new TestAspectAES256Key2());
		// Both pairs use TestAspectAES256Key2 as the wrong key.
		assertDecryptKeyDecrypts(new AspectTripleDESCoder(), new TestTripleDESKey(), new TestAspectAES256Key2());
	}

	@Test
	void aesCodersGiveTheirInputBack() throws Exception {
		assertRoundTrip(new AspectAES256Coder(), new TestAspectAES256Key());
		assertRoundTrip(new AspectAES256CoderBC(), new TestAspectAES256KeyBC());

		AspectAES256Coder coder = new AspectAES256Coder();
		TestAspectAES256Key key = new TestAspectAES256Key();
		key.init();
		coder.setEncryptKey(key);
		coder.setDecryptKey(key);
		coder.init();
		AspectEncryptableObject eo = new AspectEncryptableObject();
		// The coder must also decrypt from the Base64 text of the bytes, supplied as the encoded
		// value in place of the raw bytes.
		eo.setParm(DSMValues.PROP_UUENCODED_VALUE, Base64Utility.encodeBytes(
				(byte[]) coder.encrypt(plain()).getParm(DSMValues.PROP_ENCRYPTED_VALUE)));
		assertEquals(ACCOUNT, coder.decrypt(eo).getParm(DSMValues.PROP_UNENCRYPTED_VALUE));

		String out = TestHome.stdout(() -> TestAspectAES256KeyBC.main(new String[0]));
		// The expected text is matched only up to the opening parenthesis, so whatever main prints
		// after it is not checked.
		assertTrue(out.contains("Decoded value = 12233344445555566666677777778888888899999999("), out);
	}

	@Test
	void tripleDESCoderGivesItsInputBack() throws Exception {
		assertRoundTrip(new AspectTripleDESCoder(), new TestTripleDESKey());
		String out = TestHome.stdout(() -> AspectTripleDESCoder.main(new String[0]));
		// Splitting on the phrase gives one more piece than there are occurrences, hence the minus
		// one; main must print it 99 times.
		assertEquals(99, out.split("Unencrypted Value: mary sampleton").length - 1);
	}

	@Test
	void nullCoderKeepsTheValue() {
		NullCoder coder = new NullCoder();
		AspectEncryptableObject eo = coder.encrypt(plain());
		// NullCoder puts the plain value itself in the encoded slot and marks the object Y;
		// decrypt restores the value even after the plain value was emptied.
		assertEquals(ACCOUNT, eo.getParm(DSMValues.PROP_UUENCODED_VALUE));
		assertEquals("Y", eo.getParm(DSMValues.PROP_DSM_INDICATOR));
		eo.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, "");
		assertEquals(ACCOUNT, coder.decrypt(eo).getParm(DSMValues.PROP_UNENCRYPTED_VALUE));
	}

	@Test
	void hashCoderGivesTheDigestOfTheConfiguredAlgorithm() throws Exception {
		// init reads the digest algorithm from this system property; a name the digest provider
		// does not know makes init return false.
		System.setProperty("com.torvaza.ccencrypt.hashAlgorithm", "SHA-256");
		HashCoder coder = new HashCoder();
		assertTrue(coder.init());
		AspectEncryptableObject eo = coder.encrypt(plain());
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(ACCOUNT.getBytes()), (byte[]) eo.getParm(DSMValues.PROP_ENCRYPTED_VALUE));
		assertEquals("Y", eo.getParm(DSMValues.PROP_DSM_INDICATOR));
		// A hash cannot be turned back into the number, so decrypt sets the indicator to N.
		assertEquals("N", coder.decrypt(eo).getParm(DSMValues.PROP_DSM_INDICATOR));

		System.setProperty("com.torvaza.ccencrypt.hashAlgorithm", "NO-SUCH-DIGEST");
		assertFalse(new HashCoder().init());
	}
}
