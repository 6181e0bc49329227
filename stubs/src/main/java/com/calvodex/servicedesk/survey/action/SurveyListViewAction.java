// Stand-in for the host's web action of the survey list view.
package com.calvodex.servicedesk.survey.action;

public class SurveyListViewAction {
	public SurveyListViewAction() throws Exception {
	}
}
