// Stand-in for the host's v3 API framework: its store reads and writes, those of the core utilities.
package com.calvodex.sdpod.v3api.utils;

public class DataAccessUtil extends com.adventnet.servicedesk.utils.DataAccessUtil {
	private static DataAccessUtil instance = null;

	public static DataAccessUtil getInstance() {
		if (instance == null) {
			instance = new DataAccessUtil();
		}
		return instance;
	}
}
