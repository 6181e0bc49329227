/*
 * Adds the owning account to an asset's department site data. The department's site id is resolved
 * to an account, falling back to the deleted-site lookup, and the account's partial reference data
 * is stored under department.account. A missing department, site, site id or account at any level
 * leaves the JSON unchanged.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPAssetTransformer extends AssetTransformer {

    private static Logger logger = Logger.getLogger(MSPAssetTransformer.class.getName());

    public MSPAssetTransformer(Entity entity) {
        super(entity);
    }

    protected void appendSiteNameInDepartment(EntityBeanObject entityJSON) throws Exception {
        if(entityJSON.has("department")){
            JSONObject department = entityJSON.optJSONObject("department");
            if(department != null && department.has("site")){
                JSONObject site = department.optJSONObject("site");
                if(site != null && site.has("id")){
                    // optLong turns a site id that is not a number into 0, and the lookup then
                    // runs with 0.
                    Long siteId = site.optLong("id");
                    Long accountId = AccountUtil.getInstance().getAccountForSite(siteId);
                    if(accountId == null){
                        // Sites already deleted are still looked up here, so assets on removed
                        // sites can still show their account.
                        accountId = AccountUtil.getInstance().getAccountForDeletedSite(siteId);
                    }
                    if(accountId != null){
                        JSONObject json = getRefEntityPartialData(Entity.getByName("account"), accountId);
                        department.put("account", json);
                    }
                }
            }
        }
    }

}
