// Stand-in for the host's v3 API framework: one response message.
package com.calvodex.sdpod.v3api.message;

import org.json.JSONObject;

public class Message {
	private final MessageType type;
	private final int errorCode;
	private final String message;
	private final String field;

	public Message(MessageType type, int errorCode, String message, String field) {
		this.type = type;
		this.errorCode = errorCode;
		this.message = message;
		this.field = field;
	}

	public MessageType getType() {
		return type;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject().put("type", type == MessageType.SUCCESS ? "success" : "failed").put("status_code", errorCode);
		if (message != null) {
			json.put("message", message);
		}
		if (field != null) {
			json.put("field", field);
		}
		return json;
	}
}
