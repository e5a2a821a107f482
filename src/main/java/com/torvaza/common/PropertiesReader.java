package com.torvaza.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Loads a properties file and copies every entry into the System properties.
 */
public class PropertiesReader {
	private static Logger logger = Logger.getLogger(PropertiesReader.class);

	public void readProperties(String path) {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(path)) {
			props.load(in);
			System.getProperties().putAll(props);
		} catch (IOException e) {
			logger.error("Cannot read properties " + path + ": " + e.getMessage());
		}
	}
}
