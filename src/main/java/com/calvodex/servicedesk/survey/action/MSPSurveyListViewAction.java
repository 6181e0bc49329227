/*
 * Supplies the global criteria options for the survey list view as a JSON array of value/name
 * pairs with localized names. The account option with value 32 is always included. The
 * point-of-contact option with value 200 is added only when isSCPLicense() is false.
 */
package com.calvodex.servicedesk.survey.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPSurveyListViewAction extends SurveyListViewAction {
	private static Logger logger = Logger.getLogger(MSPSurveyListViewAction.class.getName());
	private SDResourceBundle bnd;
	public MSPSurveyListViewAction()throws Exception {
		
	}
	
	  public JSONArray getGlobalCriteriaArray(HttpServletRequest request) throws Exception {
	        JSONArray selCritArray = new JSONArray();
	        selCritArray.put(new JSONObject().put("value", "32")
	                .put("name",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.common.account")));
	        ServiceDeskUtil.getInstance();
	        // Value 200 matches the POCID case in MSPCommonRuleUtil.getRuleCrit, just as 32
	        // matches the ORG_ID case.
	        if(!ServiceDeskUtil.isSCPLicense()) {
	        	selCritArray.put(new JSONObject().put("value", String.valueOf(200)).put("name",
	        			ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.account.pointofcontact")));
	        }
	        return selCritArray;
	}


}
