// Stand-in for the host's core utilities: global settings (GlobalConfig rows) by parameter and category.
package com.adventnet.servicedesk.utils;

public class GlobalConfigUtil {
	private static GlobalConfigUtil instance = null;

	public static GlobalConfigUtil getInstance() {
		if (instance == null) {
			instance = new GlobalConfigUtil();
		}
		return instance;
	}

	/** The setting's value as text, or null when it is not set. */
	public String getGlobalConfigValue(String parameter, String category) throws Exception {
		Object value = ServiceDeskUtil.getInstance().getGlobalConfigParamValue(category, parameter);
		return value == null ? null : value.toString();
	}
}
