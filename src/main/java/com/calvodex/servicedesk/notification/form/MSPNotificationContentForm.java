/*
 * Adds account name variables to notification content. The project, task and comment variable maps
 * register AccountName, and replaceMSPVariables fills account dollar variables for projects and
 * milestones.
 */
package com.calvodex.servicedesk.notification.form;

import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.project.config.MSPProjectConfigUtil;

import java.util.HashMap;

public class MSPNotificationContentForm extends NotificationContentForm {
	
		@Override
	protected HashMap getProjectVariableMap() {
		HashMap variableToForm = super.getProjectVariableMap();
		variableToForm.put("AccountName", "AccountName");
		return variableToForm;
	}

		@Override
	protected HashMap getTaskVariableMap() {
		HashMap variableToForm = super.getTaskVariableMap();
		// Tasks map AccountName to the Disp_AccountId form property rather than AccountName.
		variableToForm.put("AccountName", "Disp_AccountId");
		return variableToForm;
	}

		@Override
	protected HashMap getCommentVariableMap() {
		HashMap variableToForm = super.getCommentVariableMap();
		variableToForm.put("AccountName","AccountName");
		return variableToForm;
	}
	protected String replaceMSPVariables(String content,ActionForm form,Boolean isContent) throws Exception {
		String module = getModule();
		String methodVar = "AccountId";
		Object value = null; 
		// Only the MileStone and Project modules find an account, through the form's Projectid
		// value. In any other module value stays null, and content is returned unchanged.
		if("MileStone".equals(module)||"Project".equals(module)) {
			methodVar = "Projectid";
			Long projectID = ((Long)SDFormUtil.getInstance().getFormMethodReturnValue(methodVar, form));
			value = MSPProjectConfigUtil.getInstance().getProjectAccountID(projectID);
		}
		if(value != null) {
			Long accID = (Long) value;
			content = AccountAPIUtil.getInstance().replaceAccountDollarVariables(content, accID,isContent);
		}
		return content;
	}	
}
