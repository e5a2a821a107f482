package com.torvaza.dsm.reencryptor;

import static org.junit.jupiter.api.Assertions.*;

import com.torvaza.dsm.TestHome;
import com.torvaza.dsm.decrypt.Decryptor;

import java.io.FileWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReEncryptorTest {
	static TestHome home;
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
		String current = home.rows("SELECT ref_hash FROM lp_dsm_table ORDER BY effective_date DESC").get(0);
		assertEquals(List.of(current), home.rows("SELECT DISTINCT key_hash FROM lp_dsm_alias"));
		Decryptor decryptor = new Decryptor(home.path());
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

		List<String> rows = home.rows("SELECT * FROM lp_dsm_alias ORDER BY account_alias");
		home.sql("DELETE FROM lp_dsm_alias");
		assertEquals("0", home.runMain("", ReEncryptor.class, home.path(), "1", "load")[0]);
		assertEquals(rows, home.rows("SELECT * FROM lp_dsm_alias ORDER BY account_alias"));

		assertTrue(home.runMain("", ReEncryptor.class, home.path(), "1", "-h")[1].contains("-bcp"));
	}

	@Test
	void databaseModeAndRunUpdateTheRowsInPlace() throws Exception {
		encryptUnderAnOldKey("378282246310005", "30569309025904");
		String[] run = home.runMain("", ReEncryptor.class, home.path(), "0", "database");
		assertEquals("0", run[0], run[1]);
		assertAllUnderTheCurrentKey();

		encryptUnderAnOldKey("3530111333300000");
		ReEncryptor reEncryptor = new ReEncryptor();
		reEncryptor.commitCount = 0;
		assertEquals(0, reEncryptor.run());
		assertAllUnderTheCurrentKey();
	}

	@Test
	void bcpModeWritesReEncryptedLinesAndSendsShortOnesAside() throws Exception {
		encryptUnderAnOldKey("4012888888881881", "4222222222222");
		try (FileWriter w = new FileWriter(home.dir + "/work/alias_in.txt")) {
			for (String row : home.rows("SELECT * FROM lp_dsm_alias"))
				w.write(row.replace('|', '\t') + "\n");
			w.write("short\tline\n");
		}
		String[] run = home.runMain("", ReEncryptor.class, home.path(), "1", "-bcp", "-f", "work/alias_in.txt", "-o", "work/alias_out.txt");
		assertEquals("0", run[0], run[1]);
		assertEquals("short\tline\n", home.file("work/re_encrypt_error.dat"));
		home.sql("DELETE FROM lp_dsm_alias");
		for (String line : home.file("work/alias_out.txt").split("\n"))
			if (!line.startsWith("short"))
				home.sql("INSERT INTO lp_dsm_alias VALUES ('" + line.replace("\t", "', '") + "')");
		assertAllUnderTheCurrentKey();
	}
}
