// Stand-in for the host's v3 API framework: the input of a request.
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

public class InputData {
	private JSONObject inputJSON;
	public ListInfo listInfoObj;
	private EntityBeanObject currentBeanObject;

	public InputData(JSONObject inputJSON) {
		this.inputJSON = inputJSON == null ? new JSONObject() : inputJSON;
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
