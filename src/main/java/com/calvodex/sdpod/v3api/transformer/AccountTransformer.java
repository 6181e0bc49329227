/*
 * Shapes each account JSON for API responses after the default transformer has filled it. Under an
 * SCP license, SCP-unwanted fields are removed and topic-group info is added. Otherwise, the code
 * sets logo content URLs and, for web clients with bundling enabled, the linked DC customer. Next,
 * the field filter trims the bean to allowed keys, ciid may be removed on request, and under an
 * MDH setup has_attachments is checked against the AccountAttachments table. Finally, global
 * account groups are appended to any account_group array, so later steps act only on keys that
 * survived the filter.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPAccountGroupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;
import com.calvodex.servicedesk.asset.util.MSPDCBundlingUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountTransformer extends DefaultEntityTransformer {

    private static Logger logger  = Logger.getLogger(AccountTransformer.class.getName());

    public AccountTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);

        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest == null) {
            return;//APIContext/request will be ideally not null
        }
        
        if(ServiceDeskUtil.isSCPLicense()) {
            AccountAPIUtil.getInstance().removeUnwantedFieldsForSCP(entityJson, apiRequest);
            AccountAPIUtil.getInstance().addTopicGroupRelatedInfo(entityJson, apiRequest);
        }
        else {
            updateContentUrlInBean(entityJson,listInfo,"head_logo","head_image", "SetHeadLogo", "HeadLogo");

            updateContentUrlInBean(entityJson,listInfo,"log_logo","log_image", "SetLoglogo", "LogLogo");

            handleECRelatedFields(apiRequest, entityJson);
        }
        removeFieldsFromResponse(apiRequest, entityJson);

        if(!ServiceDeskUtil.isSCPLicense() && apiRequest.getTransientValue("removeCiid") != null) {
            if(Boolean.parseBoolean(apiRequest.getTransientValue("removeCiid").toString())) {
                entityJson.remove("ciid");
            }
        }

		if(MDHSettings.getInstance().isMDHSetup() && "account".equalsIgnoreCase(apiRequest.entity.getName())) {
            // Only a present, non-null, true value triggers the table lookup, so accounts already
            // marked without attachments cost no query.
            boolean hasAttachments = (entityJson.has("has_attachments") && !entityJson.isNull("has_attachments") && entityJson.getBoolean("has_attachments")) ? true : false;                                        
            if(hasAttachments){
                // Cross-checks the flag against AccountAttachments rows for this account id;
                // finding no rows turns the flag to false.
                DataObject attDob = DataAccessUtil.getInstance().get("AccountAttachments",new Criteria(Column.getColumn("AccountAttachments","ACCOUNTID"),entityJson.getId(), QueryConstants.EQUAL));
                if(attDob.isEmpty()) {
                    entityJson.put("has_attachments",false);
                }
            }
        } 

        AccountAPIUtil.getInstance().handleResponseForAccountComponent(entityJson, apiRequest);
        if(entityJson.has("account_group")){
            JSONArray accountGroups = entityJson.optJSONArray("account_group");
            // Global groups are appended to the account's own list; when there are none, the field
            // is left as it was.
            JSONArray globalAGs = MSPAccountGroupUtil.getInstance().getGlobalAGs();
            if(!globalAGs.isEmpty()){
                accountGroups.putAll(globalAGs);
                entityJson.put("account_group", accountGroups);
            }
        }
    }

    /**
     * We are taking out the related DC and customer for which this account is associated.
     * @param apiRequest
     * @param entityJson
     * @throws Exception
     */
    private void handleECRelatedFields(APIRequest apiRequest, EntityBeanObject entityJson) throws Exception {
        
        // Only web-client requests with MSP bundling enabled get the dc_customer field, so other
        // API callers never see it.
        if (apiRequest.isFromWebClient() && MSPDCBundlingUtil.getInstance().isBundlingFeatureEnabledForMSP()) {

            JSONObject dcJson = AccountUtil.getInstance().getDcAssocJsonFromAccountId(entityJson.getId());
            // A null or empty association leaves dc_customer unset.
            if (dcJson != null && !dcJson.isEmpty()) {
                dcJson.remove("account");
                entityJson.put("dc_customer", dcJson);
            }
        }
        

    }

    /**
     * This method will remove not needed fields on  GET/Add API call
     */
    private void removeFieldsFromResponse(APIRequest apiRequest, EntityBeanObject entityJson) throws Exception {

        // The filter is skipped for requests whose authInfo has isGetList set; a null authInfo
        // counts as not such a request.
        if (apiRequest != null && !(apiRequest.authInfo != null && apiRequest.authInfo.isGetList)) {

            // The mode comes from getFieldsToShow. "all" keeps everything, "confFields" keeps the
            // configured fields plus five fixed ones, and any other value keeps only id and name.
            String fieldsToShow = AccountAPIUtil.getInstance().getFieldsToShow(apiRequest);

            if ("all".equals(fieldsToShow)) {
                return;
            }

            List<String> confFields = new ArrayList<>();

            if ("confFields".equals(fieldsToShow)) {
                confFields.addAll(AccountUtil.getInstance().getConfiguredAccFieldsForAPI());

                confFields.add("id");// ID is always returned
                confFields.add("name");// Name is always returned
                confFields.add("accountudf_fields");// accountudf_fields is always returned
                confFields.add("advisory");// advisory is always returned
                confFields.add("status");//status is always returned
            } else {
                confFields.add("id");
                confFields.add("name");
            }
			
			// Users holding the ViewInventoryWS role also keep dcmsp, whichever mode applies.
			if (ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ViewInventoryWS")) {
                confFields.add("dcmsp");
            }

            // Every top-level key not in the allow-list is removed. Example: under neither named
            // mode, a bean with id, name, ciid and status ends with only id and name.
            entityJson.keySet().removeIf(key -> !confFields.contains(key));

            //to remove the un-configured UDF's from accountudf_fields json
            if(entityJson.has("accountudf_fields") && !entityJson.getJSONObject("accountudf_fields").isEmpty()){
                // UDF keys are matched against the same list, so a UDF survives only if its own
                // name is among the configured fields.
                entityJson.getJSONObject("accountudf_fields").keySet().removeIf( key -> !confFields.contains(key));
            }
            // An accountudf_fields object that is empty, whether emptied by the filter or already
            // empty, is removed entirely.
            if(entityJson.has("accountudf_fields") && entityJson.getJSONObject("accountudf_fields").isEmpty()){
                entityJson.remove("accountudf_fields");
            }
        }
    }

    /**
     * Sets a content-url on the logo field so clients get an image path. With no logo bean, a
     * placeholder media bean with id "-1" points at a default image: the custom image when
     * showLogo reports "UserDefined", otherwise the built-in white header or blue login logo. An
     * existing logo with an id gets /api/v3/accounts/{accountId}/{imageField}/{logoId}. Example:
     * account 5 with head logo 12 gives /api/v3/accounts/5/head_image/12.
     */
    private void updateContentUrlInBean(final EntityBeanObject entityJson, final ListInfo listInfo, String field, String imageField, String defCategory, String defParameter) throws Exception {
        
        // A null listInfo or a null required-field list means every field is wanted; only a list
        // that omits this field skips the work.
        if (listInfo != null && listInfo.getRequiredFields() != null && !listInfo.getRequiredFields().contains(field)) {
            return;
        }
        EntityBeanObject logoBean = entityJson.getEntityBeanObject(field);
        if(logoBean == null) {
            //if the account doesn't have logo associated, then we have to return the default logo configured
            String defLogo = ServiceDeskUtil.getInstance().showLogo(defCategory, defParameter);
            if(defLogo!=null && defLogo.equals("UserDefined")) {
                if(field.equals("head_logo")) {
                    defLogo = "/custom/customimages/Custom_HeadLogo.gif";
                }
                else {
                    defLogo = "/custom/customimages/Custom_LoginLogo.gif";
                }
            }
            else {
                if(field.equals("head_logo")) { // white header logo
                    defLogo = "/images/default-logo-w.svg";
                }
                else { //blue login logo
                    defLogo = "/custom/login/me-logo-b.svg";
                }
            }
            logoBean = EntityBeanObject.getNewBeanObject(Entity.getByName("media"));
            logoBean.put("id", "-1");
            logoBean.put("content-url", defLogo);
            entityJson.put(field,logoBean);
        }
        else {
            // A logo bean that is empty or lacks an id is left unchanged, without a URL.
            if(!logoBean.isEmpty() && logoBean.has("id") && !logoBean.isNull("id")) {// logo set for account
                logoBean.put("content-url","/api/v3/accounts/"+entityJson.getId()+"/"+imageField+"/"+logoBean.get("id"));
            }
        }
    }
}
