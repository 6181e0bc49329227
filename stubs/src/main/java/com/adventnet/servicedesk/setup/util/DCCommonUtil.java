// Stand-in for the host's UEM (DC) settings: the server and its API key are global settings
// (GlobalConfig rows of category "DCServer": PROTOCOL, SERVER, PORT, APIKEY).
package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class DCCommonUtil {
	private static DCCommonUtil instance = null;

	public static DCCommonUtil getInstance() {
		if (instance == null) {
			instance = new DCCommonUtil();
		}
		return instance;
	}

	public String getDCApiKey() throws Exception {
		return getSetting("APIKEY");
	}

	/** protocol://server:port of the UEM server. */
	public String getDCServerURL() throws Exception {
		return getSetting("PROTOCOL") + "://" + getSetting("SERVER") + ":" + getSetting("PORT");
	}

	private String getSetting(String parameter) throws Exception {
		Object value = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("DCServer", parameter);
		return value == null ? null : value.toString();
	}
}
