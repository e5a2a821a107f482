/*
 * Tests the file key store. Its main writes c:/aspect.ks under the test home and prints the
 * current key. A store created with a path keeps its keys across instances and counts a failed
 * export. System properties choose the default store's location and how many older generations it
 * keeps. New keys push older ones back one generation, and export then import copies the current
 * key into another store.
 */
package com.torvaza.dsm.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.torvaza.dsm.TestHome;

import java.io.File;
import java.security.Key;

import org.junit.jupiter.api.Test;

class AspectFileKeyStoreTest {

	@Test
	void mainShowsTheNewKeyAndTheOneBefore() throws Exception {
		TestHome home = new TestHome();
		// main writes under c: and C:/CISP, so both folders are created first. It is run twice so
		// the second run has an earlier key to show.
		new File(home.dir, "c:").mkdirs();
		new File(home.dir, "C:/CISP").mkdirs();
		home.runMain("", AspectFileKeyStore.class);
		String[] run = home.runMain("", AspectFileKeyStore.class);
		assertEquals("0", run[0], run[1]);
		assertTrue(run[1].contains("DSMCurrent1 = "), run[1]);
		assertTrue(new File(home.dir, "c:/aspect.ks").exists());
	}

	@Test
	void namedStoreKeepsItsKeysAndCountsAFailedExport() throws Exception {
		File dir = new TestHome().dir;
		AspectFileKeyStore store = new AspectFileKeyStore(dir + "/named.ks");
		assertTrue(store.generateNewRandomAES256Key());
		Key current = store.getCurrentKey("x");
		assertNotNull(current);
		assertEquals(current, new AspectFileKeyStore(dir + "/named.ks").getCurrentKey("x"));
		store.resetErrors();
		// The missing directory makes the export fail, so the error count goes from 0 after the
		// reset to 1.
		store.exportKeyToFile(dir + "/missing/key.dat");
		assertEquals(1, store.getErrorCount());
	}

	@Test
	void newKeysShiftGenerationsAndExportImportBack() throws Exception {
		File dir = new TestHome().dir;
		System.setProperty("com.torvaza.dsm.keystore.location", dir + "/dsm.ks");
		// With 2 generations, three new keys move the first key from current to "1" to "2", and
		// nothing remains at "3".
		System.setProperty("com.torvaza.dsm.key.generations", "2");
		AspectFileKeyStore store = new AspectFileKeyStore();
		store.generateNewRandomAES256Key();
		Key first = store.getCurrentKey("x");
		store.generateNewRandomAES256Key();
		store.generateNewRandomAES256Key();
		// A fresh instance reads the same file, which shows the generations were saved.
		assertEquals(first, new AspectFileKeyStore().getKey("2"));
		assertNull(store.getKey("3"));

		Key current = store.getCurrentKey("x");
		store.exportKeyToFile(dir + "/key.dat");
		// Changing the property points new instances at an empty store.
		System.setProperty("com.torvaza.dsm.keystore.location", dir + "/other.ks");
		AspectFileKeyStore other = new AspectFileKeyStore();
		assertNull(other.getCurrentKey("x"));
		other.importKeyFromFile(dir + "/key.dat");
		assertEquals(current, other.getCurrentKey("x"));
		// A fresh instance sees the imported key, so the import was written to other.ks.
		assertEquals(current, new AspectFileKeyStore().getCurrentKey("x"));
	}
}
