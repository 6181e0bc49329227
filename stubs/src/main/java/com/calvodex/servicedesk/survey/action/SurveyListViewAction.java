// Stand-in for the host's web action of the survey list view: the list page's global criteria
// options. The joining data names the action (action.SurveyListViewAction).
package com.calvodex.servicedesk.survey.action;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class SurveyListViewAction {
	public SurveyListViewAction() throws Exception {
	}

	/** The action the joining data names, else this one. */
	public static SurveyListViewAction getInstance() throws Exception {
		return ServiceDeskUtil.newJoinedInstance("action.SurveyListViewAction", new SurveyListViewAction());// No I18N
	}

	/** Serves the list page: its global criteria options go in the request's "globalCriteria" attribute. */
	public void execute(HttpServletRequest request) throws Exception {
		request.setAttribute("globalCriteria", getGlobalCriteriaArray(request));// No I18N
	}

	/** No criteria of its own. */
	public JSONArray getGlobalCriteriaArray(HttpServletRequest request) throws Exception {
		return new JSONArray();
	}
}
