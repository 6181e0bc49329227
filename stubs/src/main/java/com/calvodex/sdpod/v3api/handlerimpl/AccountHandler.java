// Stand-in for the host's handler of accounts: the plain handler's store work, with the account's
// logos (head_logo, log_logo: {"id"} of a media file, the id in the account's row), the email
// domains an UPDATE names (AccountEmailDomains), and the account operations update_login_web_url
// and copy_to_portal: an account UPDATE with the input that carries the request value each sets.
package com.calvodex.sdpod.v3api.handlerimpl;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public class AccountHandler extends DefaultEntityHandler {
	private static final String[] LOGOS = { "head_logo", "log_logo" };// No I18N

	public AccountHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String operation = apiRequest.convenienceOperationName;
		String value = "update_login_web_url".equals(operation) ? "is_from_update_login_web_url" : "copy_to_portal".equals(operation) ? operation : null;// No I18N
		if (value == null) {
			return super.handleOperation(apiRequest);
		}
		APIRequest write = new APIRequest.SubApiRequest(apiRequest, entity.getName(), EntityOperation.UPDATE, apiRequest.entityId, apiRequest.inputData.getInputJSON());
		write.setTransientValue(value, "true");// No I18N
		handleAPICall(write);
		return write.result;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		JSONArray domains = apiRequest.inputData.getInputJSON().getJSONObject(entity.getName()).optJSONArray("domain_name");// No I18N
		if (domains != null) {
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("AccountEmailDomains", "ACCOUNTID"), apiRequest.entityId, QueryConstants.EQUAL));// No I18N
			for (Object domain : domains) {
				Row row = new Row("AccountEmailDomains");// No I18N
				row.set("ACCOUNTID", apiRequest.entityId);
				row.set("DOMAINNAME", domain);
				dobj.addRow(row);
			}
		}
	}

	/** The bean of the account's row, each stored logo as {"id"}. */
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		for (String logo : LOGOS) {
			if (!bean.isNull(logo)) {
				bean.put(logo, new JSONObject().put("id", bean.get(logo)));// No I18N
			}
		}
		return bean;
	}
}
