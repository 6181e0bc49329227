/*
 * Decides who may act on worklogs that belong to a change, or to a task under a change, by adding
 * two checks before the inherited ones. Users holding the SDAccountManager role are settled
 * entirely here: they pass only when the operation is allowed for account managers and the user
 * can view the owning change. For other users, requests that reach a worklog through a billing
 * field also need billing permission. Everyone else is left to the parent handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;

import org.json.JSONArray;

public class MSPChangeWorklogHandler extends ChangeWorklogHandler{

	public MSPChangeWorklogHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		Long parentID 					= info.parentInfo.getParentId();
		EntityOperation operationToCheck 	= info.originalEntityOperation;
		String convenienceOperationName = apiRequest.convenienceOperationName;
		Entity parentEntity 			= info.parentInfo.getParentEntity();

		// When the worklog's parent is a task, the parent id is the task's, so the grandparent's
		// id is used instead to reach the change that owns the task.
		if(parentEntity.isDescendantOf(Entity.getByName("base_task"))) {
			parentID = info.parentInfo.getGrandParentInfo().getParentId();
		}

		// Account managers never reach super.isAuthorized, so role rules defined for the entity do
		// not apply to them.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
			String referringField 				= null;
			if(info.referringField!=null) {
				referringField 					= info.referringField.getName();
			}
			if(MSPWorklogUtil.getInstance().isAccManagerAllowedForOperation(operationToCheck, convenienceOperationName, referringField)) {
				if(TaskScopeUtils.getInstance().userAllowedToViewEntity("change", parentID)) {
					return true;
				}
			}
			return false;
		}
		// This applies only when the request arrives through one of these two fields; worklogs
		// reached another way skip it.
		if(info.referringField!=null && ("billed_through".equals(info.referringField.getName())||"billing_status".equals(info.referringField.getName()))) {
			if(!MSPBillingUtil.getInstance().canMarkWorklogBilledAndPaid()) {
				return false;
			}
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

}
