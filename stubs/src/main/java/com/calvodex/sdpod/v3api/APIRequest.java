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
	public boolean isInternalReq;
	/** The response of a request that failed before its handler gave a result. */
	public EntityOrRelationshipResponse er;
	/** The first part of the request's path ("worklogs" for /worklogs/..., "requests" for /requests/{id}/worklogs). */
	public String firstTokenInPath;
	private boolean fromWebClient;
	private final Map<String, Object> transientValues = new HashMap<>();

	public APIRequest(String entityName, EntityOperation operation, Long entityId, String convenienceOperationName, JSONObject input) throws Exception {
		this.entity = Entity.getByName(entityName);
		this.operation = operation;
		this.entityId = entityId;
		this.convenienceOperationName = convenienceOperationName;
		this.inputData = new InputData(input);
		this.inputData.setCurrentEntityID(entityId);
		this.userId = ServiceDeskUtil.getInstance().getUserId();
		this.authInfo = new AuthInfo(entity, operation);
	}

	/** A bulk request names the ids it works on in the URL parameter "ids". */
	public boolean isBulkOperation() {
		return inputData.getParams().containsKey("ids");// No I18N
	}

	public boolean isSubRequest() {
		return this instanceof SubApiRequest;
	}

	/** A request the framework makes for a sub-entity while it serves its parent's request. */
	public static class SubApiRequest extends APIRequest {
		private final APIRequest parentRequest;

		public SubApiRequest(APIRequest parentRequest, String entityName, EntityOperation operation, Long entityId, JSONObject input) throws Exception {
			super(entityName, operation, entityId, null, input);
			this.parentRequest = parentRequest;
		}

		public APIRequest getParentRequest() {
			return parentRequest;
		}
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
