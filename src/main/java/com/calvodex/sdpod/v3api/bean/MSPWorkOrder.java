/*
 * Wraps a request's JSON under the "request" entity name. It reads the account, requester, site
 * and contract references through getRefId, and reads and writes the asset array.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A request of the MSP edition: the request's bean with its account, billing contract and assets.
 */
public class MSPWorkOrder extends EntityBeanObject {

	public MSPWorkOrder(JSONObject json) {
		super("request", json);// No I18N
	}

	public Long getAccountID() {
		return getRefId("account");// No I18N
	}

	public Long getRequesterID() {
		return getRefId("requester");// No I18N
	}

	public Long getSiteID() {
		return getRefId("site");// No I18N
	}

	public Long getAccountcontractID() {
		return getRefId("accountcontract");// No I18N
	}

	public void setAccountcontractID(Long contractId) {
		// Replaces any earlier contract object with one that holds only the id, so 15 gives {"id":
		// 15}.
		put("accountcontract", new JSONObject().put("id", contractId));// No I18N
	}

	public JSONArray getAssets() {
		return optJSONArray("assets");// No I18N
	}

	public void setAssets(JSONArray assets) {
		// Overwrites the whole asset array rather than merging into it.
		put("assets", assets);// No I18N
	}
}
