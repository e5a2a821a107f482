package com.torvaza.dsm;

import com.torvaza.common.PropertiesReader;
import com.torvaza.dsm.commons.DSMValues;
import com.torvaza.dsm.tools.AspectDBKeyStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.h2.tools.RunScript;

/**
 * An ALPHOME for one test class: config/torvaza.properties, work/, cmd/ and its own H2 database
 * made from sql/schema.sql and stubs/functions.sql.
 */
public class TestHome {
	public final File dir;
	public final String url;

	public TestHome(String... extraProperties) throws Exception {
		dir = Files.createTempDirectory(new File("target").toPath(), "alphome").toFile();
		new File(dir, "config").mkdirs();
		new File(dir, "work").mkdirs();
		new File(dir, "cmd").mkdirs();
		url = "jdbc:h2:" + new File(dir, "db/lp").getAbsolutePath() + ";AUTO_SERVER=TRUE";
		try (FileWriter w = new FileWriter(new File(dir, "config/torvaza.properties"))) {
			w.write("com.torvaza.db.LPDriver=org.h2.Driver\n");
			w.write("com.torvaza.db.LPURL=" + url + "\n");
			w.write("com.torvaza.db.LPUser=sa\ncom.torvaza.db.LPPw=\n");
			w.write("com.torvaza.customer.id=TEST-CUSTOMER-42\n");
			w.write("com.torvaza.DSM.encryptor=com.torvaza.dsm.coders.AspectAES256Coder\n");
			w.write("com.torvaza.DSM.decryptor=com.torvaza.dsm.coders.AspectAES256Coder\n");
			w.write("com.torvaza.DSM.encryption.key=com.torvaza.dsm.keys.AspectDSMCurrentKey\n");
			w.write("com.torvaza.DSM.decryption.key=com.torvaza.dsm.keys.AspectDSMCurrentKey\n");
			for (String p : extraProperties)
				w.write(p + "\n");
		}
		script("sql/schema.sql");
		script("stubs/functions.sql");
		new PropertiesReader().readProperties(path() + "/config/torvaza.properties");
	}

	public String path() {
		return dir.getAbsolutePath();
	}

	public void script(String file) throws Exception {
		RunScript.main("-url", url, "-user", "sa", "-script", file);
	}

	public Connection connect() throws SQLException {
		return DriverManager.getConnection(url, "sa", "");
	}

	public void sql(String... statements) throws SQLException {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			for (String sql : statements)
				s.execute(sql);
		}
	}

	/** The rows of a query, columns joined by '|'. */
	public List<String> rows(String query) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (Connection c = connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.append(i > 1 ? "|" : "").append(rs.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** Adds a new current key to LP_DSM_TABLE; a later effective date than any before. */
	public void newKey() throws Exception {
		Thread.sleep(20);
		new AspectDBKeyStore().generateNewRandomAES256Key();
	}

	/** Stores the account of tender 30 through ALPDSM, under the current key; returns its alias. */
	public static String encrypt(String account) {
		ALPDSM dsm = new ALPDSM();
		dsm.init();
		dsm.createNewEncryptableObject();
		dsm.setParm(DSMValues.PROP_TENDER_CODE, "30");
		dsm.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, account);
		dsm.encrypt();
		dsm.shutdown();
		return (String) dsm.getParm(DSMValues.PROP_DSM_ALIAS);
	}

	public String file(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Runs a main in a child JVM, in this home's folder and with this test's class path; returns
	 * its exit code then its output.
	 */
	public String[] runMain(String input, Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		p.getOutputStream().write(input.getBytes());
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes());
		return new String[] { String.valueOf(p.waitFor()), out };
	}

	/** Runs code in this JVM and returns what it printed to System.out. */
	public static String stdout(ThrowingRunnable code) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			code.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	public interface ThrowingRunnable {
		void run() throws Exception;
	}
}
