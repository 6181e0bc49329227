/*
 * Adds account filtering to survey report queries. appendMSPReportCriteria collects account ids
 * from one of two sources. For a global report it uses the thread's current account. Otherwise it
 * uses the "#----#"-separated accountsList of the first account_data entry. It then joins the
 * work-order and requester account mappings and keeps only responses whose account is among those
 * ids.
 */
package com.calvodex.servicedesk.survey.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPSurveyViewAction extends SurveyViewAction {
	private static Logger logger = Logger.getLogger(MSPSurveyViewAction.class.getName());
	public MSPSurveyViewAction()throws Exception{
		
	}
	
	protected SelectQuery appendMSPReportCriteria(SelectQuery sq,JSONObject reportObj)throws Exception{
		Boolean globalReport = reportObj.optBoolean("globalReport",false);
		Long[] finalAccArr = null;
		if(globalReport) {
			// A global report uses the current thread's account. No account or an id of 0 adds no filter.
			Long accID = MSPThreadLocal.getAccountId();
			if(accID != null && accID !=0l) {
				finalAccArr = new Long[1];
				finalAccArr[0] = accID;
			}
		}
		else {
			// For a non-global report, account_data must hold at least one entry. An empty
			// accountsList leaves finalAccArr null and the query unchanged. Example: "5#----#9"
			// gives [5, 9], and a non-numeric piece makes parseLong throw.
			JSONArray accJSON = reportObj.optJSONArray("account_data");
			String accString = accJSON.getJSONObject(0).optString("accountsList");
			if(accString != null && !"".equals(accString)){
				String[] accArray = accString.split("#----#");
				int accLength = accArray.length;
				finalAccArr = new Long[accLength];
				for(int i =0;i<accLength;i++) {
					finalAccArr[i] = Long.parseLong(accArray[i]);
				}
			}
		}
		
		if(finalAccArr != null){
			// The left join keeps responses that have no work-order account row, so they can still
			// match through the requester branch.
			sq.addJoin(new Join("SurveyResponseRequestMapping", "WorkOrderAccountMapping", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN));
			sq.addJoin(new Join("Survey_Response_Main", "RequesterAccountMapping", new String[] { "USERID" }, new String[] { "USERID" }, Join.INNER_JOIN));
			Column surveyRequestMappingIdCol = Column.getColumn("SurveyResponseRequestMapping", "RESPONSEID");
			// Responses with a null RESPONSEID mapping are matched by the requester's account, and
			// the others by the work order's account. The two branches are ORed and then merged
			// with the existing criteria.
			Criteria genCrit = new Criteria(surveyRequestMappingIdCol, null, QueryConstants.EQUAL);
			genCrit = genCrit.and(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), finalAccArr, QueryConstants.IN));
			
			Criteria woCri = new Criteria(surveyRequestMappingIdCol, null, QueryConstants.NOT_EQUAL);
			woCri = woCri.and(new Criteria(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"), finalAccArr, QueryConstants.IN));
					   
			sq.setCriteria(APIFrameworkUtil.mergeCriteria(sq.getCriteria(), woCri.or(genCrit)));
		}
		return sq;
	}
	
}
