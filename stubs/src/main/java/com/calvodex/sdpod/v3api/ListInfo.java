// Stand-in for the host's v3 API framework: the list_info of a list request.
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

public class ListInfo {
	private final JSONObject listInfo;

	public ListInfo(JSONObject listInfo) {
		this.listInfo = listInfo == null ? new JSONObject() : listInfo;
	}

	public JSONObject getListInfo() {
		return listInfo;
	}
}
