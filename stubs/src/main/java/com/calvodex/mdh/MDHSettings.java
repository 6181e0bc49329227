// Stand-in for the host's multi-helpdesk settings, read from the host's settings file.
package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class MDHSettings {
	private static MDHSettings instance = null;

	public static MDHSettings getInstance() {
		if (instance == null) {
			instance = new MDHSettings();
		}
		return instance;
	}

	public boolean isMDHSetup() {
		return Boolean.parseBoolean(ServiceDeskUtil.getHostSetting("mdh.setup", "false"));
	}
}
