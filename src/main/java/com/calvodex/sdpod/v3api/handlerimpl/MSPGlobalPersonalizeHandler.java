/*
 * Handles global personalization entries. It changes how string fields are matched in searches and
 * blocks saving the landing page setting while that feature is turned off. Every other decision is
 * left to GlobalPersonalizeHandler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPGlobalPersonalizeHandler extends GlobalPersonalizeHandler {

	public MSPGlobalPersonalizeHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected Criteria getCriteria(Field field, Column col, Object val) {
		// Only fields whose type name matches STRING, ignoring case, get this EQUAL criteria with
		// its false flag; all other types use the parent's criteria.
		if(FieldType.STRING.name().equalsIgnoreCase(field.getType())) {
			return new Criteria(col, val, QueryConstants.EQUAL, false);
		}
		return super.getCriteria(field, col, val);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		
		String entity = "global_personalization"; //No I18N
		// Only adds and updates whose input carries a global_personalization object with a key are
		// inspected; a missing object or key falls through to super.
		if(("ADD".equals(apiRequest.operation.toString()) || "UPDATE".equals(apiRequest.operation.toString()))) {
			JSONObject inputJSON = apiRequest.inputData.getInputJSON();
			if(inputJSON != null && inputJSON.has(entity) && inputJSON.getJSONObject(entity).has("key")) {
				String key = inputJSON.getJSONObject(entity).getString("key");
				// Other keys are not checked here, so a landing_page update is refused only while
				// IS_LANDING_PAGE_ENABLED is false.
				if("landing_page".equals(key) && !FeatureConfigurator.IS_LANDING_PAGE_ENABLED) {
					return false;
				}
			}
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
		
	}
	
}
