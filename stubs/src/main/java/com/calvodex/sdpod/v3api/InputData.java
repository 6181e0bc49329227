// Stand-in for the host's v3 API framework: the input of a request.
package com.calvodex.sdpod.v3api;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

public class InputData {
	private JSONObject inputJSON;
	public ListInfo listInfoObj;
	private EntityBeanObject currentBeanObject;
	private Map<String, String[]> params = new HashMap<>();

	public InputData(JSONObject inputJSON) {
		this.inputJSON = inputJSON == null ? new JSONObject() : inputJSON;
	}

	/** The request's URL parameters. */
	public Map<String, String[]> getParams() {
		return params;
	}

	public void setParams(Map<String, String[]> params) {
		this.params = params;
	}

	/** The context the request asks its meta data in (form, sync_rule ...): the URL parameter "context". */
	public String getContextParam() {
		String[] values = params.get("context");
		return values == null ? null : values[0];
	}

	private Long currentEntityID;

	/** The id of the entity the request works on now (each one in turn for a bulk request). */
	public Long getCurrentEntityID() {
		return currentEntityID;
	}

	public void setCurrentEntityID(Long currentEntityID) {
		this.currentEntityID = currentEntityID;
	}

	public JSONObject getInputJSON() {
		return inputJSON;
	}

	public EntityBeanObject getCurrentBeanObject() {
		return currentBeanObject;
	}

	public void setCurrentBeanObject(EntityBeanObject currentBeanObject) {
		this.currentBeanObject = currentBeanObject;
	}
}
