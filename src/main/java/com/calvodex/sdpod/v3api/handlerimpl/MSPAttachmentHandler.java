/*
 * Adds attachment visibility rules for parent modules that support a visibility status. Users who
 * cannot view restricted attachments are denied any attachment marked not visible, and their
 * listings are filtered to visible ones. On edit in such modules, the parent record is loaded and
 * stored on the request before the superclass edit runs. When adding, an unapproved user can be
 * accepted as attached_by because the allowed values are narrowed to that one user.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.kbase.util.MSPAttachmentUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAttachmentHandler extends AttachmentHandler {
	protected static final Logger LOGGER = Logger.getLogger(MSPAttachmentHandler.class.getName());
	
	public MSPAttachmentHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Denies only when every condition holds: a parent entity in navigation, a module with
		// visibility status, a user without the right to see restricted attachments, and a bean
		// whose visibility_status is present and false. In any other case the superclass decides.
		if(apiRequest != null && apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null && MSPAttachmentUtil.getInstance().isVisibilityStatusAvailableModule(apiRequest.navigationInfo.getParentEntity().getName()) && !MSPAttachmentUtil.getInstance().canUserViewRestrictedAttachments(apiRequest) && eob != null && eob.has("visibility_status") && !eob.getBoolean("visibility_status")) {
			return false;
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		return super.convertToDO(apiRequest);
	}
	
	@Override 
	public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		return super.getSelectQueryWithoutSelectColumns();
	}
	
	//Apply visibility status criteria when the user cannot view restricted attachments
	@Override
    public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception {
    	super.applyScopingRulesForSelectQuery(query, apiRequest);
    	// The visibility filter is ANDed onto whatever criteria the superclass scoping left, or is
    	// used alone when there were none, so restricted rows drop out of the list.
    	if(MSPAttachmentUtil.getInstance().isVisibilityStatusAvailableModule(apiRequest.navigationInfo.getParentEntity().getName()) && !MSPAttachmentUtil.getInstance().canUserViewRestrictedAttachments(apiRequest)){
    		Criteria crit = query.getCriteria();
    		Criteria visibility_status_crit = new Criteria(Column.getColumn("SDeskAttachment","VISIBILITY_STATUS"), (Boolean.TRUE), QueryConstants.EQUAL);
    		if(crit != null) {
    			crit = crit.and(visibility_status_crit);
    		}else {
    			crit = visibility_status_crit;
    		}
    		query.setCriteria(crit);
    	}
    }
	
	@Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject attachDO) throws Exception {
		if(allowAttachmentUpdate(apiRequest)) {
			//Note: Passing parentBean for modules with visibility status option
			NavigationInfo navigationInfo = apiRequest.navigationInfo;
			// The parent entity and id come from navigation. The bean is stored under the
			// transient key parentBean before super.updateDOForEdit runs, so it is already on the
			// request during that call.
			EntityBeanObject beanObject = EntityBeanUtil.getTempObject(navigationInfo.getParentEntity(), navigationInfo.getParentId());
			apiRequest.setTransientValue("parentBean", beanObject);
	    }
		super.updateDOForEdit(apiRequest, attachDO);
    }
	
	//Allows the update only when the parent module has a visibility status option
	protected Boolean allowAttachmentUpdate(APIRequest apiRequest) throws Exception {
		// The result only decides whether updateDOForEdit stores the parent bean, and the edit
		// goes ahead either way; a missing parent entity gives false.
		Entity parentEntity = apiRequest.navigationInfo.getParentEntity();
		if(parentEntity != null) {
			return MSPAttachmentUtil.getInstance().isVisibilityStatusAvailableModule(parentEntity.getName());
		}
		return false;
	}
	
	@Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		// On ADD, an unapproved user id given for attached_by returns a criteria matching only
		// that user, in place of the superclass criteria; getLong throws if the reference has no
		// id.
		if("orguser".equalsIgnoreCase(referEnt.getName()) && "attached_by".equalsIgnoreCase(referringField.getName()) && apiRequest.operation == EntityOperation.ADD) {
			Long userid = referEntJSON.getLong("id");
			if(MSPUserAPIUtil.getInstance().isUnApprovedUser(userid)) {
				return new Criteria(Column.getColumn("AaaUser", "USER_ID"), userid, QueryConstants.EQUAL);
			}
		}	
		return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, apiRequest);
	}
	
}
