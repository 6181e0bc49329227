/*
 * Data sync helper that widens the base list of allowed entity names with the account entity;
 * getInstance lazily creates one shared instance.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.logging.Logger;

public class MSPDataSyncUtil extends DataSyncUtil {
  private static Logger logger;
  private static MSPDataSyncUtil util = null;

  public static MSPDataSyncUtil getInstance() {
    if (util == null) {
      util = new MSPDataSyncUtil();
      logger = Logger.getLogger(MSPDataSyncUtil.class.getName());
    }
    return util;
  }

  @Override
  public ArrayList getAllowedEntites() throws Exception {
    ArrayList<String> allowedModules = super.getAllowedEntites();
    // Appended to whatever list the base returns, on every call.
    allowedModules.add("account");
    return allowedModules;
  }

}
