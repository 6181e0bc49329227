/*
 * Left-navigation asset helper that hides the barcode and asset_replenishment keys from users
 * holding the SDAccountManager role and sends every other decision to the base class; getInstance
 * lazily creates one shared instance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPAssetLeftNavApiUtil extends AssetLeftNavApiUtil {
  private static Logger logger;
  private static MSPAssetLeftNavApiUtil util = null;

  public static MSPAssetLeftNavApiUtil getInstance() {
    if (util == null) {
      util = new MSPAssetLeftNavApiUtil();
      logger = Logger.getLogger(MSPActivitiesUtil.class.getName());
    }
    return util;
  }

  @Override
  protected boolean isKeyExcluded(String key, JSONObject obj) throws Exception {
    if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
      // Other keys for such users still go through the base check.
      if (key.equals("barcode") || key.equals("asset_replenishment")) {
        return true;
      }
    }
    return super.isKeyExcluded(key, obj);
  }
}
