/*
 * Opens one JDBC connection per instance, loading the driver class and reading URL, user and
 * password from system properties, then passes statement, transaction and close calls straight to
 * that connection. Each setting is looked up under the given prefix first and under
 * com.torvaza.db. second, so a subclass passing its own prefix can override single settings and
 * inherit the rest. The driver class name is kept so callers can ask whether the database is SQL
 * Server.
 */
package com.torvaza.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A new connection to the LP database, from the com.torvaza.db.* properties.
 */
public class DatabaseConnection {
	protected Connection conn;
	protected String dbDriver;

	/**
	 * The driver class is loaded before getConnection is called; a missing class or a failed login
	 * throws out of the constructor, so no half-built object is returned.
	 */
	protected DatabaseConnection(String prefix) throws ClassNotFoundException, SQLException {
		dbDriver = setting(prefix, "LPDriver");
		Class.forName(dbDriver);
		conn = DriverManager.getConnection(setting(prefix, "LPURL"), setting(prefix, "LPUser"), setting(prefix, "LPPw"));
	}

	/** The property under prefix, else under com.torvaza.db. */
	private static String setting(String prefix, String name) {
		// With the default prefix both lookups read the same property, so the fallback changes
		// nothing there.
		return System.getProperty(prefix + name, System.getProperty("com.torvaza.db." + name));
	}

	public static DatabaseConnection getInstance() throws ClassNotFoundException, SQLException {
		return new DatabaseConnection("com.torvaza.db.");
	}

	public Statement createStatement() throws SQLException {
		return conn.createStatement();
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return conn.createStatement(resultSetType, resultSetConcurrency);
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return conn.prepareStatement(sql);
	}

	public void commit() throws SQLException {
		conn.commit();
	}

	public void rollback() throws SQLException {
		conn.rollback();
	}

	public void close() throws SQLException {
		conn.close();
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		conn.setAutoCommit(autoCommit);
	}

	public boolean getAutoCommit() throws SQLException {
		return conn.getAutoCommit();
	}

	public String getCatalog() throws SQLException {
		return conn.getCatalog();
	}

	public String getDbDriver() {
		return dbDriver;
	}

	public boolean isMssqlserver() {
		// A case-insensitive substring test on the driver class name; it gives false when no
		// driver property was set, and also for org.h2.Driver.
		return dbDriver != null && dbDriver.toLowerCase().indexOf("sqlserver") >= 0;
	}
}
