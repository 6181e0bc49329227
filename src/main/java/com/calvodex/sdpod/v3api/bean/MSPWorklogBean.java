/*
 * Reads the MSP billing fields from a worklog's JSON, with defaults when they are absent: billable
 * is true and both charges are 0.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A worklog of the MSP edition: the worklog's bean with its billing contract, billability and
 * charges.
 */
public class MSPWorklogBean extends WorklogBean {

	public MSPWorklogBean(String entityName, JSONObject json) {
		super(entityName, json);
	}

	/** Billable unless is_billable says otherwise. */
	public Boolean isBillable() {
		return optBoolean("is_billable", true);// No I18N
	}

	public Long getContractID() {
		JSONObject contract = optJSONObject("accountcontract");// No I18N
		// An absent contract or a null id gives null, while {"accountcontract": {"id": 5}} gives
		// 5.
		return contract == null || contract.isNull("id") ? null : contract.getLong("id");
	}

	/** The charge for the technician's time (owner_cost). */
	public double getTechCharge() {
		return optDouble("owner_cost", 0);// No I18N
	}

	/** The other charges of the worklog (other_cost). */
	public double getOtherCharge() {
		// Gives 0 when other_cost is absent, as getTechCharge does for owner_cost.
		return optDouble("other_cost", 0);// No I18N
	}
}
