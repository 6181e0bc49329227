/*
 * Adjusts site records for the account-aware API: after the base transformation builds the output,
 * the site name may be replaced by an account-appended form, and a blank incoming created_time is
 * stored as "0" instead of going to the base conversion. Whether the name is rewritten depends on
 * the thread-local account id and on the current request from APIContext, both read on each call.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings({"unchecked",  "rawTypes"})
public class MSPSiteEntityTransformer extends SiteEntityTransformer {
    public MSPSiteEntityTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        // The base transformation runs first, so the name it produced is the one that gets
        // rewritten.
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        if(entityJSON.has("name")){
            String siteName = entityJSON.optString("name");
            siteName = (String) handleAccNameAppend(entityJSON, siteName);
            entityJSON.put("name",siteName);
        }
    }

    @Override
    public Object getValueToStore(Field field, Object jsonValue) throws Exception {

        // Java null, JSON null and blank text such as "  " (trimmed to "") all become "0"; any
        // other field or value goes to the base conversion.
        if ("created_time".equals(field.getName()) && (jsonValue == null || jsonValue == JSONObject.NULL || jsonValue.toString().trim().equals(""))) {
            return "0";

        }
        return super.getValueToStore(field,jsonValue);
    }

    private Object handleAccNameAppend(EntityBeanObject entityJSON, Object value) throws Exception{
        APIRequest request = APIContext.getAPIRequest();
        boolean appendAccountName = false;
        Long accountID = AccountThreadLocal.getAccountId();

        // Only account id 0 can trigger the rewrite; a null or any other id returns the name
        // unchanged.
        if(accountID != null && Long.valueOf(0).equals(accountID)) {

            // An explicit transient flag wins over the client check; it is read with
            // Boolean.valueOf, so only "true" in any letter case enables appending, even for
            // client requests.
            if(request != null && request.getTransientValue("appendAccNameToSite")  != null ) {
                appendAccountName = Boolean.valueOf(request.getTransientValue("appendAccNameToSite").toString());
            }
            else if(request != null && request.requestPolicy.fromClient && !request.isInternalReq) {
                appendAccountName = true;
            }

            if(appendAccountName){
                String siteId = entityJSON.optString("id");

                if(siteId != null && !"null".equals(siteId)) {
                    value = AccountUtil.getInstance().getAccAppendedName((String) value,siteId);
                }
            }
        }
        return value;
    }
}
