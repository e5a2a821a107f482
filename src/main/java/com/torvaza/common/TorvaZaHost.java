/*
 * A singleton that gives this machine's host name, or the text localhost when the local host
 * cannot be resolved.
 */
package com.torvaza.common;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This machine.
 */
public class TorvaZaHost {
	private static final TorvaZaHost instance = new TorvaZaHost();

	public static TorvaZaHost getInstance() {
		return instance;
	}

	public String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}
}
