/*
 * Extends the CMDB helper with the account module: it may add the account entity to the modules
 * allowed for marking as configuration items, and it applies account-specific permission checks
 * when a linked account instance is viewed. getInstance lazily creates one shared instance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPCMDBApiUtil extends CMDBApiUtil {
  private static Logger logger;
  private static MSPCMDBApiUtil util = null;

  public static MSPCMDBApiUtil getInstance() throws Exception {
    if (util == null) {
      util = new MSPCMDBApiUtil();
      logger = Logger.getLogger(MSPCMDBApiUtil.class.getName());
    }
    return util;
  }

  @Override
  public ArrayList<Long> getAllowedEntityForMarkAsCI(Long userId, APIRequest req) throws Exception {
    ArrayList<Long> allowedModuleList = super.getAllowedEntityForMarkAsCI(userId, req);
    // True only with a non-null request that either comes through data sync as the system user, or
    // has skipBasicValidation set in its policy.
    boolean canShowAllModules = req != null && (
            (DataSyncUtil.getInstance().isReqFromDataSync(req) &&
                    ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) ||
                    req.requestPolicy.skipBasicValidation);
    // Failing that, an SDAdmin role on userId also adds the account entity to the list the base
    // returned.
    if (canShowAllModules || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
      allowedModuleList.add(CustomModuleUtil.getEntityID("account"));
    }
    return allowedModuleList;
  }

  @Override
  public boolean canViewAssociatedInstance(JSONObject linkedInstanceData, Long linkedEntityId) throws Exception {
    // org.json getLong throws if the linked data has no id convertible to a number.
    Long linkedInstanceId = linkedInstanceData.getLong("id");
    String entityName = CustomModuleUtil.getEntityName(linkedEntityId);
    // Linked accounts need both the ViewAccounts role and authorization for that account id; other
    // entities use the base check.
    if (entityName.equals("account")) {
      return ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts") && AccountUtil.getInstance().isUserAuthorizedForAccount(linkedInstanceId.toString());
    }
    return super.canViewAssociatedInstance(linkedInstanceData, linkedEntityId);
  }
}
