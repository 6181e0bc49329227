/*
 * Survey helpers built on SurveyUtil. A singleton is obtained lazily from the SURVEY_UTIL registry
 * entry. A cached flag records whether filling a survey requires login, and that flag drives both
 * the logged-in user check and the choice of survey URL. getValueJSON looks up account values for
 * rule criteria through MSPCommonRuleUtil.
 */
package com.calvodex.servicedesk.survey.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public class CommonSurveyUtil extends SurveyUtil {
   private static CommonSurveyUtil commonSurveyUtil = null;
   private static Logger logger = Logger.getLogger(CommonSurveyUtil.class.getName());

   protected CommonSurveyUtil() throws Exception {
      super();
   }

   /**
    * The registered class must be a CommonSurveyUtil or a subclass, or the cast throws.
    */
   public static CommonSurveyUtil getInstance() throws Exception {
      if (commonSurveyUtil == null) {
    	  ServiceDeskUtil.getInstance();
          commonSurveyUtil = (CommonSurveyUtil) ServiceDeskUtil.getUtilClassInstance("SURVEY_UTIL", null);
      }
      return commonSurveyUtil;
   }

   public boolean isLoginRequiredForSurvey() throws Exception {
      List tableName = new ArrayList(1);
        tableName.add("GlobalConfig");
        // The flag is cached under LOGINSURVEYMODE with GlobalConfig as its table list. On a cache
        // miss, the Survey/RequiresLogin global config is read and stored.
        Boolean isLoginRequiredForSurvey = ((Boolean) CacheManager.getCacheRepository().getFromCache("LOGINSURVEYMODE", tableName, false));
        if (isLoginRequiredForSurvey == null) {
            isLoginRequiredForSurvey = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Survey", "RequiresLogin");
            CacheManager.getCacheRepository().addToCache("LOGINSURVEYMODE", isLoginRequiredForSurvey, tableName);
        }
        return isLoginRequiredForSurvey.booleanValue();
   }

   public boolean isInvalidLoginSurvey(Long userID, HttpServletRequest request) throws Exception {
      boolean isLoginInvalid = false;
      // The check applies only when login is required. A missing logged-in user, or a user id
      // other than the survey's, marks the link invalid and puts a localized message on the
      // request. Otherwise the method returns false.
      if (isLoginRequiredForSurvey()) {
         Long loggedUserId = ServiceDeskUtil.getInstance().getUserId();
         if (loggedUserId == null) {
        	 logger.log(Level.INFO, "User id is null, Invalid URL");
             request.setAttribute("message", bnd.getString("sdp.admin.survey.fillsurvey.login"));
            isLoginInvalid = true;
         } else if (!loggedUserId.equals(userID)) {
        	 logger.log(Level.INFO, "User id is mismatched, Invalid URL, Survey User ID {0}, Logged User ID {1} ", new Object[] { userID, loggedUserId });
            request.setAttribute("message", bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
            isLoginInvalid = true;
         }
      }
      return isLoginInvalid;
   }

  public String getSurveyWebUrl(Long woID, Long requesterID) throws Exception {
      Long accountID = null;
      // The work order's account takes precedence, and the requester's account is consulted only
      // when woID is null.
      if (woID != null) {
          accountID = MSPDeskUtil.getInstance().getWOAccountId(woID);
      } else if (requesterID != null) {
          accountID = AccountUtil.getInstance().getRequesterAccount(requesterID);
      }
      boolean isSurveyLogin = isLoginRequiredForSurvey();
      String surveyUrl = null;
      // Without an account, the URL falls back to the desk's scheme and web URL. Example: when
      // login is required, "/SurveyDetails.do" is appended; otherwise "/sd/SurveyDetails.sd" is
      // appended.
      if (accountID != null) {
          surveyUrl = AccountUtil.getInstance().getAccountBasedUrlForAccountID(accountID, Boolean.valueOf(isSurveyLogin));
      } else {
          surveyUrl = sdUtil.getScheme()+"://"+sdUtil.getSDWebUrl();
      }
      surveyUrl += isSurveyLogin ? "/SurveyDetails.do" : "/sd/SurveyDetails.sd";

      return surveyUrl;
  }
  public JSONArray getValueJSON(String criteria, ArrayList arrVal) throws Exception {
	    JSONArray valueJson = new JSONArray();
	    // Only the "account" criteria yields values, read as ORG_ID/ORG_NAME pairs from
	    // AccountDefinition. Any other criteria returns an empty array.
	    if ("account".equals(criteria)) 
	    {
	        valueJson = MSPCommonRuleUtil.getInstance().getCriteriaValues("AccountDefinition", null, "ORG_ID", "ORG_NAME", arrVal);
	    } 
	    return valueJson;
	}
   

}
