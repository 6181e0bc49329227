// Stand-in for the host's core utilities: message texts by key, from the layer's
// ApplicationResources.properties; an unknown key reads as itself.
package com.adventnet.servicedesk.utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public class SDResourceBundle {
	private static SDResourceBundle instance = null;
	private final Properties texts = new Properties();

	private SDResourceBundle() {
		try (InputStream in = SDResourceBundle.class.getResourceAsStream("/ApplicationResources.properties")) {
			if (in != null) {
				texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts for a web request (one language here). */
	public SDResourceBundle(javax.servlet.http.HttpServletRequest request) {
		this();
	}

	public static SDResourceBundle getInstance() {
		if (instance == null) {
			instance = new SDResourceBundle();
		}
		return instance;
	}

	public String getString(String key) {
		return texts.getProperty(key, key);
	}

	public String getString(String key, Object[] args) {
		String text = getString(key);
		// Every text shows as written: an apostrophe is no MessageFormat quote.
		return args == null ? text : MessageFormat.format(text.replace("'", "''"), args);
	}
}
