// Stand-in for the host's help desk utilities: the desk's default settings, read from the host's
// settings file (defaultconfig.NAME), false when not set.
package com.adventnet.servicedesk.utils;

public class HdServiceDeskUtil {
	private static HdServiceDeskUtil instance = null;

	public static HdServiceDeskUtil getInstance() {
		if (instance == null) {
			instance = new HdServiceDeskUtil();
		}
		return instance;
	}

	public Object getDefaultConfigValue(String name) {
		return Boolean.parseBoolean(ServiceDeskUtil.getHostSetting("defaultconfig." + name, "false"));
	}
}
