/*
 * Wraps a scheduled request's JSON under the "request_maintenance" entity name and reads its
 * requester and site references through getRefId.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A request maintenance (a scheduled request) of the MSP edition: its bean with its requester and site.
 */
public class RequestMaintenance extends EntityBeanObject {

	public RequestMaintenance(JSONObject json) {
		super("request_maintenance", json);// No I18N
	}

	public Long getRequesterID() {
		return getRefId("requester");// No I18N
	}

	public Long getSiteID() {
		return getRefId("site");// No I18N
	}
}
