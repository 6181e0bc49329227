// Stand-in for the host's additional fields: the agent of a field category (request, account,
// worklog ...), with no rules of its own. The joining data names each category's agent (udfagent.CATEGORY).
package com.calvodex.servicedesk.additionalfields;

import org.json.JSONArray;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

public class DefaultUDFAgent {
	protected String category;

	public DefaultUDFAgent(String category) {
		this.category = category;
	}

	public static DefaultUDFAgent getUDFAgent(String category) throws Exception {
		return ServiceDeskUtil.newJoinedInstance("udfagent." + category, new DefaultUDFAgent(category), category);
	}

	/** The entities a field of the category may refer to: the host's settings (udf.refer.entities). */
	public JSONArray getEntitiesToRefer(EntityBeanObject fieldBean, String subject) {
		return new JSONArray(ServiceDeskUtil.getHostSetting("udf.refer.entities", "").split(","));
	}

	public void fieldsAuthorization(AuthInfo authInfo, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
	}

	public void fieldsPostDBOperations(EntityEvent event) {
	}

	public void optionsAuthorization(AuthInfo authInfo, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
	}

	public void optionsPostDBOperations(EntityEvent event, boolean isFromBulk) {
	}

	/** What deleting a referred row does to a field's column in the table: cascade. */
	public int getFKConstraint(String tableName, EntityBeanObject udfBean) throws Exception {
		return AdditionalFieldConstants.FK_CONSTRAINTS.getKey("cascade");// No I18N
	}
}
