/*
 * Tests ReEncryptor, which moves lp_dsm_alias rows encrypted under older keys onto the newest key,
 * in its default dump-and-load, database, direct run() and -bcp modes. The static accounts map
 * collects alias-to-number pairs from every test. assertAllUnderTheCurrentKey checks that each
 * row's key_hash is the newest ref_hash, that the row count equals the map size, and that each
 * alias decrypts back. Each test therefore adds accounts, rotates the key so they are stale,
 * re-encrypts, and removes any rows it adds that are not in the map.
 */
package com.torvaza.dsm.reencryptor;

import static org.junit.jupiter.api.Assertions.*;

import com.torvaza.dsm.TestHome;
import com.torvaza.dsm.decrypt.Decryptor;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReEncryptorTest {
	static TestHome home;
	/**
	 * The line is tab-separated like the bcp rows, but its key hash matches no stored key, so it
	 * cannot be re-encrypted.
	 */
	static final String ORPHAN = "9ORPHANKEY\tAAAAAAAAAAAAAAAAAAAAAA==\tffffffffffffffffffffffffffffffff\tsha";
	/** account of each alias */
	static Map<String, String> accounts = new HashMap<String, String>();

	@BeforeAll
	static void setUp() throws Exception {
		home = new TestHome();
		home.script("stubs/sample-data.sql");
		home.newKey();
	}

	/** Stores the accounts under the current key, then makes a newer key. */
	static void encryptUnderAnOldKey(String... numbers) throws Exception {
		for (String number : numbers)
			accounts.put(TestHome.encrypt(number), number);
		home.newKey();
	}

	static void assertAllUnderTheCurrentKey() throws Exception {
		// The newest key is the row with the latest effective_date.
		String current = home.rows("SELECT ref_hash FROM lp_dsm_table ORDER BY effective_date DESC").get(0);
		assertEquals(List.of(current), home.rows("SELECT DISTINCT key_hash FROM lp_dsm_alias"));
		Decryptor decryptor = new Decryptor(home.path());
		// The table must hold neither more nor fewer rows than the map, so every row added outside
		// the map must be deleted again.
		assertEquals(accounts.size(), home.rows("SELECT * FROM lp_dsm_alias").size());
		for (Map.Entry<String, String> e : accounts.entrySet())
			assertEquals(e.getValue(), decryptor.decrypt(e.getKey()));
	}

	@Test
	void defaultModeReEncryptsEveryRowAndLoadReloadsThem() throws Exception {
		encryptUnderAnOldKey("4111111111111111", "5500000000000004", "6011111111111117");
		String[] run = home.runMain("", ReEncryptor.class, home.path(), "1");
		assertEquals("0", run[0], run[1]);
		assertAllUnderTheCurrentKey();

		// The snapshot is taken, the table is emptied, and load is run. Equality then shows that
		// load restores every row from the dump the previous run wrote.
		List<String> rows = home.rows("SELECT * FROM lp_dsm_alias ORDER BY account_alias");
		home.sql("DELETE FROM lp_dsm_alias");
		assertEquals("0", home.runMain("", ReEncryptor.class, home.path(), "1", "load")[0]);
		assertEquals(rows, home.rows("SELECT * FROM lp_dsm_alias ORDER BY account_alias"));

		assertTrue(home.runMain("", ReEncryptor.class, home.path(), "1", "-h")[1].contains("-bcp"));
	}

	@Test
	void defaultModeKeepsTheTableWhenItCannotReEncryptAndExitsOne() throws Exception {
		// Rotating again makes every existing row stale, and index 1 of the descending list is the
		// key just retired.
		home.newKey();
		String oldKeyHash = home.rows("SELECT ref_hash FROM lp_dsm_table ORDER BY effective_date DESC").get(1);
		home.sql("INSERT INTO lp_dsm_alias VALUES ('9ORPHANKEY', 'AAAAAAAAAAAAAAAAAAAAAA==', 'ffffffffffffffffffffffffffffffff', 'sha')");
		try {
			List<String> rows = home.rows("SELECT * FROM lp_dsm_alias ORDER BY account_alias");
			File dump = new File(home.dir, "alias.out");
			// With a directory occupying the dump's file name, the run fails with exit 1, and the
			// table must come back unchanged.
			dump.mkdir(); // a folder in the way of the dump
			try {
				assertEquals("1", home.runMain("", ReEncryptor.class, home.path(), "1")[0]);
			} finally {
				dump.delete();
			}
			assertEquals(rows, home.rows("SELECT * FROM lp_dsm_alias ORDER BY account_alias"));

			// Once the dump can be written, the run succeeds and the orphan row is left exactly as
			// it was.
			assertEquals("0", home.runMain("", ReEncryptor.class, home.path(), "1")[0]);
			assertEquals(List.of("9ORPHANKEY|AAAAAAAAAAAAAAAAAAAAAA==|ffffffffffffffffffffffffffffffff|sha"),
					home.rows("SELECT * FROM lp_dsm_alias WHERE account_alias = '9ORPHANKEY'"));

			// This row names a real old key but holds 'AAAA', which cannot be decrypted, so the
			// run exits 1 and leaves the table unchanged.
			home.sql("INSERT INTO lp_dsm_alias VALUES ('9BROKEN', 'AAAA', '" + oldKeyHash + "', 'sha')");
			rows = home.rows("SELECT * FROM lp_dsm_alias ORDER BY account_alias");
			assertEquals("1", home.runMain("", ReEncryptor.class, home.path(), "1")[0]);
			assertEquals(rows, home.rows("SELECT * FROM lp_dsm_alias ORDER BY account_alias"));

			// Without encrypted.out, load exits 1. The saved rows are then reinserted, each 'a|b'
			// row turned into 'a', 'b' with quotes doubled.
			new File(home.dir, "encrypted.out").delete();
			assertEquals("1", home.runMain("", ReEncryptor.class, home.path(), "1", "load")[0]);
			for (String row : rows)
				home.sql("INSERT INTO lp_dsm_alias VALUES ('" + row.replace("'", "''").replace("|", "', '") + "')");
		} finally {
			// Removing both extra rows keeps the row count equal to the accounts map for the other
			// tests.
			home.sql("DELETE FROM lp_dsm_alias WHERE account_alias IN ('9ORPHANKEY', '9BROKEN')");
		}
	}

	@Test
	void databaseModeAndRunUpdateTheRowsInPlace() throws Exception {
		encryptUnderAnOldKey("378282246310005", "30569309025904");
		String alias = accounts.keySet().stream().filter(a -> accounts.get(a).equals("378282246310005")).findFirst().get();
		// The renamed alias contains a single quote, which checks that database mode copes with
		// quoting. The SQL literal doubles the quote.
		home.sql("UPDATE lp_dsm_alias SET account_alias = 'O''BRIEN' WHERE account_alias = '" + alias + "'");
		accounts.put("O'BRIEN", accounts.remove(alias));
		String[] run = home.runMain("", ReEncryptor.class, home.path(), "0", "database");
		assertEquals("0", run[0], run[1]);
		assertAllUnderTheCurrentKey();

		encryptUnderAnOldKey("3530111333300000");
		ReEncryptor reEncryptor = new ReEncryptor();
		// commitCount is set to 0 before run() is called directly on the instance.
		reEncryptor.commitCount = 0;
		assertEquals(0, reEncryptor.run());
		assertAllUnderTheCurrentKey();
	}

	@Test
	void bcpModeWritesReEncryptedLinesAndSendsShortOnesAside() throws Exception {
		encryptUnderAnOldKey("4012888888881881", "4222222222222");
		// The input holds the current alias rows with tabs, the orphan line, and a two-field line
		// too short to be a row.
		try (FileWriter w = new FileWriter(home.dir + "/work/alias_in.txt")) {
			for (String row : home.rows("SELECT * FROM lp_dsm_alias"))
				w.write(row.replace('|', '\t') + "\n");
			w.write(ORPHAN + "\n");
			w.write("short\tline\n");
		}
		String[] run = home.runMain("", ReEncryptor.class, home.path(), "1", "-bcp", "-f", "work/alias_in.txt", "-o", "work/alias_out.bcp");
		assertEquals("0", run[0], run[1]);
		// Both rejects go to re_encrypt_error.dat in input order, while the orphan is also copied
		// into the output.
		assertEquals(ORPHAN + "\nshort\tline\n", home.file("work/re_encrypt_error.dat"));
		assertTrue(home.file("work/alias_out.bcp").contains(ORPHAN + "\n"));
		home.sql("DELETE FROM lp_dsm_alias");
		// The table is rebuilt from the output, skipping the two rejects, so the check proves each
		// real row was re-encrypted.
		for (String line : home.file("work/alias_out.bcp").split("\n"))
			if (!line.startsWith("short") && !line.equals(ORPHAN))
				home.sql("INSERT INTO lp_dsm_alias VALUES ('" + line.replace("'", "''").replace("\t", "', '") + "')");
		assertAllUnderTheCurrentKey();
	}
}
