// Stand-in for the host's v3 API utilities: internal API calls the layer makes, served from the store.
package com.calvodex.servicedesk.v3api.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;

public class SDPAPIUtil {
	/**
	 * Where a path such as /requests/5/tasks/7/worklogs sits: its last parent (request_task 7) under
	 * its grand parent (request 5). A part under a parent is named after it where the joining data
	 * knows that name (request_task).
	 */
	public static NavigationInfo getNavigationInfo(String url) {
		String[] tokens = url.replaceAll("^/+", "").split("/");
		NavigationInfo info = null;
		for (int i = 0; i + 1 < tokens.length; i += 2) {
			Entity entity = Entity.getByName(tokens[i].replaceAll("s$", ""));
			Entity nested = info == null ? null : Entity.getByName(info.getParentEntity().getName() + "_" + entity.getName());
			if (nested != null && (nested.getTableName() != null || nested.getParentEntity() != null)) {
				entity = nested;
			}
			NavigationInfo parent = new NavigationInfo(entity, Long.valueOf(tokens[i + 1]));
			parent.setGrandParentInfo(info);
			info = parent;
		}
		return info;
	}

	/**
	 * Lists the entity's rows under the parent of the navigation through the request entry, as the
	 * user, from list_info's start_index for row_count rows (the entry applies the handler's
	 * scoping). The list is the result's data under the path's last part; a failure is the
	 * request's er.
	 */
	public static APIRequest invokeListAPICall(String entityName, JSONObject input, NavigationInfo nav, String url, Object fields, Long userId, boolean isInternal, boolean fromWebClient, Object searchCriteria, Object sortFields, Object filter, boolean applyScope) throws Exception {
		APIRequest request = new APIRequest(entityName, EntityOperation.GET, null, null, input);
		request.navigationInfo = nav;
		request.userId = userId;
		request.isInternalReq = isInternal;
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(url.substring(url.lastIndexOf('/') + 1));
		APIRequest caller = com.calvodex.sdpod.v3api.APIContext.getAPIRequest();
		try {
			request.entity.getHandlerInstance().handleAPICall(request);
			JSONArray all = (JSONArray) request.result.er.getData();
			JSONObject listInfo = input.optJSONObject("list_info") == null ? new JSONObject() : input.getJSONObject("list_info");
			int count = listInfo.optInt("row_count", Integer.MAX_VALUE);
			JSONArray list = new JSONArray();
			for (int i = listInfo.optInt("start_index", 1) - 1; i < all.length() && list.length() < count; i++) {
				list.put(all.get(i));
			}
			er.setData(list);
			request.result = new APIResult(er);
		} catch (Exception e) {
			EntityMessages em = new EntityMessages();
			em.addFailure(e);
			er.addMessages(em);
			request.er = er;
		} finally {
			com.calvodex.sdpod.v3api.APIContext.setAPIRequest(caller);
		}
		return request;
	}

	/**
	 * A GET of one entity by id as the user, its handler and transformer serving it on this
	 * thread; the bean is the result's data, a missing entity a 4007 failure of the request's er.
	 */
	public static APIRequest invokeGetAPI(String entityName, Long entityId, NavigationInfo nav, Long userId, boolean isInternal, boolean fromWebClient, boolean applyScope, Object fields) throws Exception {
		APIRequest request = new APIRequest(entityName, EntityOperation.GET, entityId, null, null);
		request.navigationInfo = nav;
		request.userId = userId;
		request.isInternalReq = isInternal;
		request.setFromWebClient(fromWebClient);
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entityName);
		APIRequest caller = com.calvodex.sdpod.v3api.APIContext.getAPIRequest();
		com.calvodex.sdpod.v3api.APIContext.setAPIRequest(request);
		try {
			com.calvodex.sdpod.v3api.bean.EntityBeanObject bean = request.entity.getHandlerInstance().getEntity(request);
			if (bean == null) {
				EntityMessages em = new EntityMessages();
				em.addFailure(4007, "id");// No I18N
				er.addMessages(em);
				request.er = er;
			} else {
				request.entity.getTransformerInstance().transformEntityJSON(bean, null, null, nav);
				er.setData(bean);
				request.result = new APIResult(er);
			}
		} finally {
			com.calvodex.sdpod.v3api.APIContext.setAPIRequest(caller);
		}
		return request;
	}

	public static boolean isAPICallSuccessfull(APIRequest request) {
		return request.result != null && request.result.er.isSuccess();
	}
}
