/*
 * Holds a key, its timestamp and its hash, as read from one table row.
 */
package com.torvaza.dsm.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * One row of LP_DSM_TABLE.
 */
public class KeyRow {
	private String key;
	private Timestamp date;
	private String hash;

	public KeyRow(String key, Timestamp date, String hash) {
		this.key = key;
		this.date = date;
		this.hash = hash;
	}

	public String getKey() {
		return key;
	}

	/** The date as yyyy-mm-dd text. */
	public String getDate() {
		// A fresh formatter is made on each call and the time of day is dropped; a null date
		// throws.
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	public String getHash() {
		return hash;
	}
}
