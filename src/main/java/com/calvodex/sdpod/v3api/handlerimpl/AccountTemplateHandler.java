/*
 * Serves account templates. The entity name is account, or subaccount on SCP-licensed setups when
 * the template id in the current request or URI context matches the subaccount template.
 * handleOperation turns the accounts, account_info and (SCP only) subaccounts operations into an
 * internal GET of the matching account_template. convertToJSON reshapes the parent's output and,
 * for subaccount updates, cleans the request's UDF input. setDefaultValueInDO turns null
 * multiselect UDF defaults into empty arrays.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountTemplateHandler extends TemplateHandler {

	private static Logger logger = Logger.getLogger(AccountTemplateHandler.class.getName());

	public AccountTemplateHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public  String getEntityNameForTemplate() {
		// The request's entity id is checked before the URI context, and a match in either gives
		// subaccount. No match, no context or no SCP license gives account.
		if (ServiceDeskUtil.isSCPLicense()) {//No I18N
			APIRequest apiRequest = APIContext.getAPIRequest();
			if ( apiRequest != null && isSubAccountTemplate(apiRequest.entityId)) {
					return "subaccount";//No I18N
				}
			URIParseResult uriParseResult = APIContext.getURIContext();
			if(uriParseResult != null && isSubAccountTemplate(uriParseResult.entityId)) {
				return "subaccount"; //No I18N
			}
		}
		return "account";
	}
	
	/**
	 * A null templateId is compared with equals, so it never matches. Any lookup exception is
	 * logged at INFO and counts as no match, which makes the caller fall back to account.
	 */
	private boolean isSubAccountTemplate(Long templateId) {
		if (!ServiceDeskUtil.isSCPLicense()) {//No I18N
			return false;
		} else {
			try {
				return AccountUtil.getInstance().getAccountTemplateId("subaccounts").equals(templateId);//No I18N
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception in isSubAccountTemplate : {0}", e.getMessage()); //No I18N
				return false;
			}
		}
	}

	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String convenienceOperationName = apiRequest.convenienceOperationName;
		
		// Any other operation name goes to the parent handler, and so does subaccounts without an
		// SCP license.
		if (!"accounts".equals(convenienceOperationName) && !"account_info".equals(convenienceOperationName) && !(ServiceDeskUtil.isSCPLicense() && "subaccounts".equals(convenienceOperationName))) {
			return super.handleOperation(apiRequest);
		}
		
		// The operation name itself is the lookup key for the template id, so account_info
		// resolves to its own template.
		Long templateId = AccountUtil.getInstance().getAccountTemplateId(convenienceOperationName);

		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("account_template");
		
		try {
			// The GET runs as the caller's userId. On success its result is returned directly and
			// er is never used. A failed call records error 4004, and an exception is recorded as
			// a failure; both come back inside an account_template response.
			APIRequest tempReq = SDPAPIUtil.invokeGetAPI("account_template", templateId, null, apiRequest.userId, false, false, true, null);
			if(SDPAPIUtil.isAPICallSuccessfull(tempReq)) {
				return tempReq.result;
			} else {
				em.addFailure(new SDPAPIException(4004));
			}
		} catch (Exception e) {
			em.addFailure(e);
		}
		
		er.addMessages(em);
		return new APIResult(er);
	}

	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject eob = super.convertToJSON(apiRequest, dobj);

		String entityName = getEntityNameForTemplate();
		// Post-processing only runs when the parent's output holds a non-null object under the
		// template's entity name.
		if(entityName != null && eob != null && eob != JSONObject.NULL && eob.has(entityName) && !eob.isNull(entityName)) {
			EntityBeanObject entityObj = eob.getEntityBeanObject(entityName);
			if(entityObj.has("domain_name") && !entityObj.isNull("domain_name")) {
				Object defDomain = entityObj.get("domain_name");
				// A domain_name stored as the literal string "[]" is replaced with a real empty
				// JSON array, so the value is always array-typed.
				if(defDomain instanceof String && "[]".equals(defDomain.toString())) {
					entityObj.put("domain_name", new JSONArray());
				}
			}
			
			// For SCP accounts, the account manager is cut down to a temp object holding only its
			// id and name.
			if(ServiceDeskUtil.isSCPLicense() && "account".equals(entityName) && entityObj.has("account_manager") && !entityObj.isNull("account_manager")) {
				EntityBeanObject accountManagerBean = entityObj.getEntityBeanObject("account_manager");
				EntityBeanObject newAMBean = EntityBeanUtil.getTempObject("account_manager", accountManagerBean.getId());//No I18N
				newAMBean.put("name", accountManagerBean.get("name"));
				entityObj.put("account_manager", newAMBean);
			}
			// This changes apiRequest.inputData, not the response. It applies only to SCP
			// subaccount updates whose input carries a non-null accountudf_fields object.
			if(ServiceDeskUtil.isSCPLicense() && "subaccount".equals(entityName) && apiRequest.operation == EntityOperation.UPDATE 
					&& apiRequest.inputData != null && apiRequest.inputData.getCurrentBeanObject() != null && apiRequest.inputData.getCurrentBeanObject() != JSONObject.NULL 
					&& apiRequest.inputData.getCurrentBeanObject().has(entityName) && !apiRequest.inputData.getCurrentBeanObject().isNull(entityName) && apiRequest.inputData.getCurrentBeanObject().getJSONObject(entityName).has("accountudf_fields") && !apiRequest.inputData.getCurrentBeanObject().getJSONObject(entityName).isNull("accountudf_fields")) {
				JSONObject udfObj = apiRequest.inputData.getCurrentBeanObject().getJSONObject(entityName).getJSONObject("accountudf_fields");
				if(udfObj != JSONObject.NULL && !udfObj.isEmpty()) {
					Iterator<String> it = udfObj.keys();
					while(it.hasNext()) {
						String key = it.next();


						// Only udf_pick_ keys are touched: the string "{}" or an empty object
						// becomes JSON null. For example, {"udf_pick_1": {}, "udf_char_1": "x"}
						// ends with udf_pick_1 null and udf_char_1 unchanged.
						if(key.startsWith("udf_pick_") && !udfObj.isNull(key)){//No I18N
							Object val = udfObj.get(key);
							if(val instanceof String && "{}".equals(val.toString())) {
								udfObj.put(key, JSONObject.NULL);
							} else if(val instanceof JSONObject) {
								JSONObject valJson = (JSONObject)val;
								if(valJson == null || valJson == JSONObject.NULL || valJson.isEmpty()) {
									udfObj.put(key, JSONObject.NULL);
								}
							}
						}
					}
					apiRequest.inputData.getCurrentBeanObject().getJSONObject(entityName).put("accountudf_fields", udfObj);
				}
			}
			
			// The modified object is put back under the same entity name.
			eob.put(entityName, entityObj);
		}
		
		return eob;
	}
	
	@Override
	protected void setDefaultValueInDO(DataObject templateDO, String fieldName, Object fieldValue, LayoutField layouField,
			BidiMap<Long, String> entityFieldMap) throws DataAccessException {
		// Only null values for udf_multiselect_ fields in the accountudf_fields context are
		// replaced with an empty array; everything else passes to the parent as given.
		if(layouField != null && "accountudf_fields".equals(layouField.getContext())) {//No I18N
			if(fieldName != null && fieldName.startsWith("udf_multiselect_") && fieldValue == null) {//No I18N
				fieldValue = new JSONArray();//To make multiselect to empty array
			}
		}
		super.setDefaultValueInDO(templateDO, fieldName, fieldValue, layouField, entityFieldMap);
	}
	
}
