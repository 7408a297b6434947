/*
 * Loads the properties file once, when the class is initialised, and answers lookups from it; an
 * absent key gives null.
 */
package com.fenletro.igoweb.igoweb;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The program's settings, read from config.properties beside this class.
 */
public class Config {
	private static final Properties properties = load();

	private static Properties load() {
		Properties ret = new Properties();
		try (InputStream in = Config.class.getResourceAsStream("config.properties")) {
			ret.load(in);
		} catch (IOException e) {
			// Thrown during static initialisation, this surfaces as ExceptionInInitializerError.
			throw new UncheckedIOException(e);
		}
		return ret;
	}

	public static String get(String key) {
		return properties.getProperty(key);
	}
}
