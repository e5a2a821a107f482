package com.torvaza.common;

import java.sql.SQLException;

/**
 * A new connection to the DSM tables, from the com.torvaza.dsm.db.* properties, each falling back
 * to com.torvaza.db.*.
 */
public class DSMDatabaseConnection extends DatabaseConnection {

	protected DSMDatabaseConnection() throws ClassNotFoundException, SQLException {
		super("com.torvaza.dsm.db.");
	}

	public static DatabaseConnection getInstance() throws ClassNotFoundException, SQLException {
		return new DSMDatabaseConnection();
	}
}
