// Stand-in for the host's v3 API framework: one API request as the framework hands it on.
package com.calvodex.sdpod.v3api;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

public class APIRequest {
	public Entity entity;
	public Long entityId;
	public EntityOperation operation;
	public String convenienceOperationName;
	public InputData inputData;
	public Long userId;
	public APIResult result;
	public RequestPolicy requestPolicy = new RequestPolicy();
	public AuthInfo authInfo;
	public com.calvodex.sdpod.v3api.handler.NavigationInfo navigationInfo;
	private boolean fromWebClient;
	private final Map<String, Object> transientValues = new HashMap<>();

	public APIRequest(String entityName, EntityOperation operation, Long entityId, String convenienceOperationName, JSONObject input) throws Exception {
		this.entity = Entity.getByName(entityName);
		this.operation = operation;
		this.entityId = entityId;
		this.convenienceOperationName = convenienceOperationName == null ? "" : convenienceOperationName;
		this.inputData = new InputData(input);
		this.userId = ServiceDeskUtil.getInstance().getUserId();
		this.authInfo = new AuthInfo(entity, operation);
	}

	public boolean isFromWebClient() {
		return fromWebClient;
	}

	public void setFromWebClient(boolean fromWebClient) {
		this.fromWebClient = fromWebClient;
	}

	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}

	public void setTransientValue(String key, Object value) {
		transientValues.put(key, value);
	}
}
