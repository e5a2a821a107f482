/*
 * Keeps every connection it opened in one list and the idle ones in a second list. getConnection
 * reuses an idle connection or opens a new one, freeConnection hands it back, and release closes
 * them all. All three methods are synchronized on the pool.
 */
package com.torvaza.common.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A pool of connections to the LP database (com.torvaza.db.*).
 */
public class PooledConnection {
	private static Logger logger = Logger.getLogger(PooledConnection.class);
	private final List<Connection> free = new ArrayList<Connection>();
	private final List<Connection> all = new ArrayList<Connection>();

	public synchronized Connection getConnection() {
		// Takes from the end of the list, so the most recently freed connection is reused first.
		if (!free.isEmpty())
			return free.remove(free.size() - 1);
		try {
			Class.forName(System.getProperty("com.torvaza.db.LPDriver"));
			Connection c = DriverManager.getConnection(System.getProperty("com.torvaza.db.LPURL"),
					System.getProperty("com.torvaza.db.LPUser"), System.getProperty("com.torvaza.db.LPPw"));
			all.add(c);
			return c;
		} catch (Exception e) {
			logger.error("Cannot open a database connection: " + e.getMessage());
			// A failure to load the driver or to connect is logged and gives null; no exception
			// reaches the caller.
			return null;
		}
	}

	public synchronized void freeConnection(Connection c) {
		if (c != null && all.contains(c) && !free.contains(c))
			free.add(c);
	}

	public synchronized void release() {
		for (Connection c : all) {
			try {
				c.close();
			} catch (SQLException e) {
				logger.error(e.getMessage());
			}
		}
		all.clear();
		free.clear();
	}
}
