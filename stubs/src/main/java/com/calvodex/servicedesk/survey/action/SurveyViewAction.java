// Stand-in for the host's web action of survey reports: the report's query of survey responses
// (Survey_Response_Main, with the request each was given for), narrowed by the edition. The joining
// data names the action (action.SurveyViewAction).
package com.calvodex.servicedesk.survey.action;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class SurveyViewAction {
	public SurveyViewAction() throws Exception {
	}

	/** The action the joining data names, else this one. */
	public static SurveyViewAction getInstance() throws Exception {
		return ServiceDeskUtil.newJoinedInstance("action.SurveyViewAction", new SurveyViewAction());// No I18N
	}

	public SelectQuery getReportQuery(JSONObject reportObj) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Survey_Response_Main"));
		sq.addJoin(new Join("Survey_Response_Main", "SurveyResponseRequestMapping", new String[] { "RESPONSEID" }, new String[] { "RESPONSEID" }, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("Survey_Response_Main", "*"));
		return appendMSPReportCriteria(sq, reportObj);
	}

	protected SelectQuery appendMSPReportCriteria(SelectQuery sq, JSONObject reportObj) throws Exception {
		return sq;
	}
}
