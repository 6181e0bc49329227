// Stand-in for the host's v3 API framework: the response of one entity, its messages and data.
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;

public class EntityOrRelationshipResponse {
	private final String name;
	private final List<EntityMessages> messages = new ArrayList<>();
	private Object data;

	public EntityOrRelationshipResponse(String name) {
		this.name = name;
	}

	public void addMessages(EntityMessages entityMessages) {
		messages.add(entityMessages);
	}

	public void setData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	public boolean isSuccess() {
		for (EntityMessages em : messages) {
			if (em.hasFailure()) {
				return false;
			}
		}
		return true;
	}

	public JSONObject getResultJSON(EntityOperation operation) {
		JSONArray msgs = new JSONArray();
		for (EntityMessages em : messages) {
			for (Message message : em.getMessages()) {
				msgs.put(message.toJSON());
			}
		}
		boolean success = isSuccess();
		JSONObject status = new JSONObject().put("status_code", success ? 2000 : 4000).put("status", success ? "success" : "failed").put("messages", msgs);
		JSONObject result = new JSONObject().put("response_status", status);
		if (data != null) {
			result.put(name, data);
		}
		return result;
	}
}
