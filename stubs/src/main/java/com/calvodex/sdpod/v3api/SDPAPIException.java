// Stand-in for the host's v3 API framework: a request refused with a status code (4001 invalid
// field, 4002 not allowed, 4004 failed, 4007 not editable, 4008 taken, 4012 missing ...).
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

public class SDPAPIException extends Exception {
	private final int statusCode;
	private final String field;
	private final Object[] args;

	public SDPAPIException(int statusCode) {
		this(null, (Object[]) null, statusCode, (String) null);
	}

	public SDPAPIException(int statusCode, String field) {
		this(null, (Object[]) null, statusCode, field);
	}

	public SDPAPIException(String messageKey, int statusCode) {
		this(messageKey, (Object[]) null, statusCode, (String) null);
	}

	public SDPAPIException(String messageKey, int statusCode, String field) {
		this(messageKey, (Object[]) null, statusCode, field);
	}

	public SDPAPIException(String messageKey, String arg, int statusCode, String field) {
		this(messageKey, new Object[] { arg }, statusCode, field);
	}

	public SDPAPIException(String messageKey, Object[] args, int statusCode, JSONObject data) {
		this(messageKey, args, statusCode, (String) null);
	}

	public SDPAPIException(String messageKey, Object[] args, int statusCode, String field) {
		super(messageKey == null ? String.valueOf(statusCode) : messageKey);
		this.statusCode = statusCode;
		this.field = field;
		this.args = args;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getField() {
		return field;
	}

	public Object[] getArgs() {
		return args;
	}
}
