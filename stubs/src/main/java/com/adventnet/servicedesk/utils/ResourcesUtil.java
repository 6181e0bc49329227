// Stand-in for the host's resource utilities: its store reads and writes, and its lighter persistence.
package com.adventnet.servicedesk.utils;

public class ResourcesUtil extends DataAccessUtil {
	private static ResourcesUtil instance = null;

	public static ResourcesUtil getInstance() {
		if (instance == null) {
			instance = new ResourcesUtil();
		}
		return instance;
	}

	public DataAccessUtil getPersistenceLite() {
		return this;
	}

	/** The message texts for a web request. */
	public SDResourceBundle getResourceBundle(javax.servlet.http.HttpServletRequest request) {
		return new SDResourceBundle(request);
	}
}
