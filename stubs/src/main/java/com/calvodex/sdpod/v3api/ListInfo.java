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

	/** The fields the list asked for ("fields_required"), or null when it asked for all. */
	public java.util.List<String> getRequiredFields() {
		org.json.JSONArray fields = listInfo.optJSONArray("fields_required");
		return fields == null ? null : fields.toList().stream().map(String::valueOf).collect(java.util.stream.Collectors.toList());
	}
}
