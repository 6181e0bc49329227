package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A request maintenance (a scheduled request) of the MSP edition: its bean with its requester and site.
 */
public class RequestMaintenance extends EntityBeanObject {

	public RequestMaintenance(JSONObject json) {
		super("request_maintenance", json);// No I18N
	}

	/** The id of the object under the key ({"id": ...}), or null. */
	private Long getRefId(String key) {
		JSONObject ref = optJSONObject(key);
		return ref == null || ref.isNull("id") ? null : ref.getLong("id");
	}

	public Long getRequesterID() {
		return getRefId("requester");// No I18N
	}

	public Long getSiteID() {
		return getRefId("site");// No I18N
	}
}
