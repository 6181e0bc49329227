/*
 * Validates and normalizes account beans on add and update, then hands them to the templating base
 * validator. validateAndPreProcess reads the current APIRequest from APIContext and branches on
 * its operation. On add it checks the default site under an MSP license and the required fields.
 * On update it blocks inactive accounts unless copying to portal, limits bulk changes, and checks
 * only the fields that differ between the old and new beans. Both paths end by turning empty
 * udf_pick_ values into JSON null. doCustomFieldValidation reduces pick-list UDF values in account
 * template updates to their names.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountValidationUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountEntityValidator extends TemplatingEntityValidator {
	private static final Logger LOGGER = Logger.getLogger(AccountEntityValidator.class.getName());

	public AccountEntityValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// The request is not passed in but read from APIContext; its operation, transient values
		// and the license flags drive every branch below.
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Runs before validateEntityForAdd on MSP adds; it stores the site name in a request
		// transient and strips default_site from the bean.
		if (apiRequest.operation == EntityOperation.ADD && ServiceDeskUtil.isMSPLicense()) {
			validateDefaultSiteJSONFromBean(newBean,apiRequest);
		}
		if (apiRequest.operation == EntityOperation.UPDATE) {
			boolean isCopyToPortal=false;
			// Parsed with Boolean.parseBoolean on toString, so an absent value or anything but a
			// case-insensitive "true" leaves copying to portal off.
			if(apiRequest.getTransientValue("copy_to_portal")!=null ){
				isCopyToPortal=Boolean.parseBoolean(apiRequest.getTransientValue("copy_to_portal").toString());
			}
			// An account already inactive in the old bean cannot be edited at all (code 4007)
			// unless the update is a copy to portal.
			if(!isCopyToPortal && AccountAPIUtil.getInstance().isInactiveAccountBean(oldBean)) {
				throw new SDPAPIException("sdp.msp.account.inactive.noedit", 4007);
			}
			// Runs before the per-field update checks, so a bulk request that changes name or a
			// URL fails with the bulk error even when the value itself is valid.
			if(apiRequest.isBulkOperation()) {
				handleBulkOperation(oldBean, newBean);
			}
			validateEntityForUpdate(oldBean, newBean,apiRequest);
		}
		if (apiRequest.operation == EntityOperation.ADD) {
			validateEntityForAdd(newBean,apiRequest);
		}
		// The base validator runs last, so it sees fields that this class removed or rewrote.
		super.validateAndPreProcess(oldBean, newBean);
	}
	
	/**
	 * Rejects bulk updates that change account specific fields.
	 *
	 * @param oldBean
	 * @param newBean
	 * @throws Exception
	 */
	private void handleBulkOperation(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// Only the presence of a key in the diff matters here, not the new value.
		Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
		if (diff.containsKey("name") || diff.containsKey("supportmailaddress") || diff.containsKey("loginurl") ||
				diff.containsKey("domain_name") || diff.containsKey("loginweburl")) {
			throw new SDPAPIException("sdp.msp.account.api.bulkupdate.unsupported.fields", 4001, "name | supportmailaddress | loginurl | domain_name | loginweburl");
		}
	}
	
	/**
	 * Each check fires only when its field appears in the old/new diff, so unchanged fields are
	 * never revalidated; failures throw SDPAPIException naming the field.
	 */
	protected void validateEntityForUpdate(EntityBeanObject oldBean, EntityBeanObject newBean,APIRequest apiRequest) throws Exception {
		Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);		
		Long accId = apiRequest.inputData.getCurrentEntityID();
		
		// Under an SCP license, any update to an account that is an MSP organization is refused
		// and reported against id.
		if(ServiceDeskUtil.isSCPLicense() && AccountUtil.getInstance().isMSPOrganization(accId)) {
			throw new SDPAPIException("sdp.api.invalid.fields", 4001 , "id");
		}
		// inactive and status can never be changed through this update path; any difference is
		// rejected with 4001.
		if(diff.containsKey("inactive")) {
			throw new SDPAPIException("sdp.api.invalid.fields", 4001 , "inactive");
		}
		if(diff.containsKey("status")) {
			throw new SDPAPIException("sdp.api.invalid.fields", 4001 , "status");
		}

		if (diff.containsKey("name")) {
			FieldDiff nameField = diff.get("name");
			validateAccountName(nameField.getNewValue().toString(), accId.toString());
		}

		if (diff.containsKey("domain_name")) {
			FieldDiff domainField = diff.get("domain_name");
			// The new value must be a JSONArray; the current account id is passed, whereas add
			// passes null.
			JSONArray domains = (JSONArray)domainField.getNewValue();
			validateEmailDomains(domains, accId);
		}

		if (diff.containsKey("loginurl")) {
			FieldDiff loginUriField = diff.get("loginurl");
			validateLoginURL(loginUriField.getNewValue().toString());
		}
		if (ServiceDeskUtil.isMSPLicense() && diff.containsKey("loginweburl")) {
			FieldDiff loginWebUrl = diff.get("loginweburl");
			validateLoginWebURL(loginWebUrl.getNewValue().toString(),apiRequest);
		}
		// Outside SCP a changed default_site is accepted only for imports, and even then it is
		// dropped from the bean rather than updated here.
		if (!ServiceDeskUtil.isSCPLicense() && diff.containsKey("default_site")) {

			if (!apiRequest.requestPolicy.isImport) {
				throw new SDPAPIException("sdp.api.invalid.fields",
						4001, "default_site");
			}
			newBean.remove("default_site");
		}
		if (ServiceDeskUtil.isMSPLicense()) {
			if (diff.containsKey("head_logo")) {
				Long imgObj = ((Long) diff.get("head_logo").getNewValue());
				// A new logo value of 0 clears the logo: for example head_logo 0 becomes JSON
				// null, while 5 is kept as given.
				if (imgObj != null && imgObj == 0) {
					newBean.put("head_logo", JSONObject.NULL);
				}
			}

			if (diff.containsKey("log_logo")) {
				Long imgObj = ((Long) diff.get("log_logo").getNewValue());
				if (imgObj != null && imgObj == 0) {
					newBean.put("log_logo", JSONObject.NULL);
				}

			}
		}
		// UDF normalization runs after all field checks have passed.
		validateUDFFieldsData(newBean);
	}
	
	protected void validateEntityForAdd(EntityBeanObject newBean,APIRequest apiRequest) throws Exception {
		// Unlike update, add requires name to be present (4012), and inactive or status may not be
		// given at all, even with a false or default value.
		if(!newBean.has("name")) {
			throw new SDPAPIException("sdp.msp.admin.account.namejserror", 4012, "name");
		}
		validateAccountName(newBean.get("name").toString(),"0");
		if (newBean.has("inactive")) {
			throw new SDPAPIException("sdp.api.invalid.fields", 4001 , "inactive");
		}
		if (newBean.has("status")) {
			throw new SDPAPIException("sdp.api.invalid.fields", 4001 , "status");
		}
		// The optional fields are checked only when present and non-null; an explicit null skips
		// validation.
		if(newBean.has("domain_name") && !newBean.isNull("domain_name")) {
			JSONArray domains =newBean.getJSONArray("domain_name");
				// No account exists yet, so no account id is passed to the existing-domain check.
				validateEmailDomains(domains, null);
		}
		if(newBean.has("loginurl") && !newBean.isNull("loginurl")) {
			validateLoginURL(newBean.getString("loginurl"));
		}
		if(ServiceDeskUtil.isMSPLicense() && newBean.has("loginweburl") && !newBean.isNull("loginweburl")) {
			validateLoginWebURL(newBean.getString("loginweburl"),apiRequest);
		}
		if (ServiceDeskUtil.isMSPLicense()) {
			validateLogosForAdd(newBean, "head_logo");
			validateLogosForAdd(newBean, "log_logo");
		}
		validateUDFFieldsData(newBean);
	}

	/**
	 * Removes an empty logo object (head_logo or log_logo) during creation
	 *
	 * @param newBean  EntityBeanObject
	 * @param logoField name of the logo field
	 * @throws Exception
	 */
	private void validateLogosForAdd(EntityBeanObject newBean, String logoField) throws Exception {
		// getJSONObject expects an object here; an empty {} is removed so the account is created
		// without that logo.
		if (newBean.has(logoField) && !newBean.isNull(logoField)) {
			JSONObject logoObj = newBean.getJSONObject(logoField);
			if (logoObj == null || logoObj == JSONObject.NULL || logoObj.isEmpty()) {
				newBean.remove(logoField);
			}
		}
	}

	/**
	 * Under SCP the site is discarded. Otherwise the name falls back to "Common Site": no
	 * default_site gives "Common Site", {"name":"North"} gives "North", and {"name":"  "} or an
	 * object without name fails with 4001. The field is always removed from the bean; later steps
	 * read the chosen name from the transient default_site_name_in_input.
	 */
	private void validateDefaultSiteJSONFromBean(EntityBeanObject newBean,APIRequest apiRequest) throws Exception {
		if (ServiceDeskUtil.isSCPLicense()) {
			newBean.remove("default_site");
			return;
		}
		String siteName = "Common Site";
		if (newBean.has("default_site")) {
			JSONObject siteObj = newBean.getJSONObject("default_site");
			
			if (!siteObj.has("name")) {
				throw new SDPAPIException("sdp.admin.api.input.invalid", new Object[] { "default_site" },
						4001, "default_site");
			}
			siteName = siteObj.getString("name");
			if (siteName == null || "".equals(siteName.trim())) {
				throw new SDPAPIException("sdp.admin.api.input.invalid", new Object[] { "default_site" },
						4001, "default_site");
			}
		}
		
		apiRequest.setTransientValue("default_site_name_in_input", siteName);
		newBean.remove("default_site");
	}

	private void validateAccountName(String accName, String accId) throws Exception {

		// Trimmed first, so a name made only of spaces is rejected with 4012 just like an empty
		// one.
		if ("".equals(accName.trim())) {
			throw new SDPAPIException("sdp.msp.admin.account.namejserror",
					4012, "name");
		}
	}

	private void validateHeaderAndLoginLogo(String logo, String field) throws Exception {
		if (!"Default".equals(logo) && !"Custom".equals(logo)) {
			throw new SDPAPIException("sdp.admin.api.input.invalid", new Object[] { field },
					4001, field);
		}
	}
	
	/**
	 * A null or empty array passes. Duplicates within the input are checked before the
	 * existing-domain lookup, and by exact string, so ["a.com","a.com"] fails on the second entry
	 * while "A.com" and "a.com" are treated as different. A domain already in use gives 4008 with
	 * the domain as argument.
	 */
	private void validateEmailDomains(JSONArray domains,Long accId) throws Exception {
		if ((domains != null) && (!domains.isEmpty())) {
			HashSet<String> uniqueDomains = new HashSet<String>();
			for (Object domain : domains) {
				String domainName = domain.toString();
				if (uniqueDomains.contains(domainName)) {
					throw new SDPAPIException("sdp.msp.account.api.duplicate.input.domain", 4001, "domain_name");
				}
				if (AccountValidationUtil.getInstance().checkExistingDomainName(domainName, accId)) {
					throw new SDPAPIException("sdp.msp.account.api.duplicate.domain", new Object[] {domainName}, 4008, (JSONObject) null);
				}
				uniqueDomains.add(domainName);
			}
			
		}
		
	}
	
	private void validateLoginURL(String newValue) throws Exception {

		// The login URL may not be one of the values listed in AccountUtil.MSP_RESERVED_KEY.
		if (AccountUtil.isValueInJSONArray(AccountUtil.MSP_RESERVED_KEY, newValue)) {
			throw new SDPAPIException("sdp.admin.loginurl.SDPMSPReserved", 4001, "loginurl");
		}
	}
	
	/**
	 * Three gates in order: the user must hold the SDAdmin role (4002), the request must carry the
	 * is_from_update_login_web_url transient, and the URL may not equal the service desk web URL,
	 * ignoring case.
	 */
	private void validateLoginWebURL(String newValue,APIRequest apiRequest) throws Exception {
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)) {
			throw new SDPAPIException(4002);
		}
		// Only a value equal to the String "true" matches; a Boolean true would not.
		boolean fromConvOperation = (apiRequest.getTransientValue("is_from_update_login_web_url") != null
				&& "true".equals(apiRequest.getTransientValue("is_from_update_login_web_url"))) ? true : false;
		if (!fromConvOperation) {
			throw new SDPAPIException(4001, "loginweburl");
		}
		if (newValue !=null && newValue.equalsIgnoreCase(ServiceDeskUtil.getInstance().getSDWebUrl())) {
			throw new SDPAPIException("sdp.msp.admin.account.addaccount.failure.duplicatesspurl",4001,"loginweburl");
		}
	}
	
	/**
	 * Acts only when the request entity is account_template, the request is an UPDATE, the oper
	 * argument is ADD, the field is a UDF holder and accountudf_fields is non-empty. Each Pick
	 * List value is reduced to its name: {"name":"Gold"} or the string form of it becomes "Gold",
	 * an object without a name becomes null, a number becomes null, and a string that is not JSON
	 * is left unchanged because isValidJson is false.
	 */
	@Override
	protected void doCustomFieldValidation(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws SDPAPIException{
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest!=null && "account_template".equals(apiRequest.entity.getName()) && apiRequest.operation==EntityOperation.UPDATE){
			if (field != null && field.isUDFFieldHolder() && oper == EntityOperation.ADD && currentBean!=null && currentBean.has("accountudf_fields")) {
				JSONObject udfJson = currentBean.optJSONObject("accountudf_fields");
				if(udfJson!=null && !udfJson.isEmpty()){
					try {
						Map<String, Field> dynamicFields = UDFValueHandler.getDynamicFields(field);
						for(Map.Entry<String, Field> fieldEntry : dynamicFields.entrySet()){
							DynamicField dynamicField = (DynamicField) fieldEntry.getValue();
							if(udfJson.has(dynamicField.getName()) && "Pick List".equals(dynamicField.getDisplayType())){
								Object val = udfJson.get(dynamicField.getName());
								if (val != null) {
									JSONObject valJson = null;
									boolean isValidJson = true;
									if(val instanceof JSONObject) {
										valJson = (JSONObject) val;
									} else if (val instanceof String) {
										try {
											valJson = new JSONObject(val.toString());
										} catch (JSONException ex) {
											isValidJson = false;
										}
									}
									if(valJson != null && valJson.has("name") && !valJson.isNull("name")) {
										currentBean.optJSONObject("accountudf_fields").put(dynamicField.getName(), valJson.getString("name"));
									} else {
										if(isValidJson) {
											currentBean.optJSONObject("accountudf_fields").put(dynamicField.getName(), JSONObject.NULL);
										}
									}
								}
							}
						}
					} catch (Exception e) {
						// Any failure in the loop, including a field that is not a DynamicField,
						// is logged and reported as 4004, and the base check is then skipped.
						LOGGER.log(Level.SEVERE, "Exception while validating account udf fields : {0}", e.getMessage());
						throw new SDPAPIException(4004);
					}
				}
			}
		}
		// The base field validation runs on every call that does not throw, whether or not the
		// rewrite above applied.
		super.doCustomFieldValidation(field, oper, diff, currentBean);
	}

	/**
	 * Sets pick list udf fields with an EMPTY value to JSONObject.NULL
	 *
	 * @param newBean EntityBeanObject
	 * @throws Exception
	 */
	private void validateUDFFieldsData(EntityBeanObject newBean) throws Exception {
		if (newBean != null && newBean != JSONObject.NULL) {
			if (newBean.has("accountudf_fields") && !newBean.isNull("accountudf_fields")) {
				JSONObject udfJson = newBean.optJSONObject("accountudf_fields");
				Set<String> keys = udfJson.keySet();
				for(String key : keys) {
					// Only keys with the udf_pick_ prefix are touched, and only an empty string
					// becomes JSON null; other values, including blank strings with spaces, stay
					// as given.
					if(key.startsWith("udf_pick_")){
						Object val = udfJson.get(key);
						if (val instanceof String && val.toString().isEmpty()) {
							newBean.getJSONObject("accountudf_fields").put(key, JSONObject.NULL);
						}
					}
				}
			}
		}
	}
}
