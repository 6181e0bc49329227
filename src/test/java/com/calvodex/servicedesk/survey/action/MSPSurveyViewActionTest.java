/*
 * Checks that the survey report query keeps only responses of the chosen accounts. A response tied
 * to a request counts under that request's account. Otherwise it counts under the respondent's
 * account. A global report uses the thread account instead of a list.
 */
package com.calvodex.servicedesk.survey.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Store;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.test.StoreTestSupport;

class MSPSurveyViewActionTest extends StoreTestSupport {

	private static Set<Long> responses(JSONObject reportObj) throws Exception {
		return ids(DataAccess.get(SurveyViewAction.getInstance().getReportQuery(reportObj)), "Survey_Response_Main", "RESPONSEID");
	}

	/**
	 * Wraps the list the way the report object carries it: account_data[0].accountsList.
	 */
	private static JSONObject accounts(String list) {
		return new JSONObject().put("account_data", new JSONArray().put(new JSONObject().put("accountsList", list)));
	}

	@Test
	void theReportKeepsResponsesOfTheAccountsByRequestOrElseByRequester() throws Exception {
		// Response 1 comes from requester 21 (account 7) with no request. Response 2 comes from 22
		// (account 8) on request 50 (account 7). Response 3 comes from 21 on request 51 (account
		// 8).
		rows("RequesterAccountMapping", "USERID", "ACCOUNTID", 21L, 7L, 22L, 8L);
		rows("WorkOrderAccountMapping", "WORKORDERID", "ACCOUNTID", 50L, 7L, 51L, 8L);
		rows("Survey_Response_Main", "RESPONSEID", "USERID", 1L, 21L, 2L, 22L, 3L, 21L);
		rows("SurveyResponseRequestMapping", "RESPONSEID", "WORKORDERID", 2L, 50L, 3L, 51L);
		// Account 7 keeps 1 through its requester and 2 through its request. It drops 3, whose
		// request belongs to 8. Ids are joined with "#----#", and an empty list applies no filter.
		assertEquals(Set.of(1L, 2L), responses(accounts("7")));
		assertEquals(Set.of(1L, 2L, 3L), responses(accounts("7#----#8")));
		assertEquals(Set.of(1L, 2L, 3L), responses(accounts("")));
		MSPThreadLocal.set(new HashMap<>(Map.of("1", "8")));
		// A global report with "1" set to "8" keeps only response 3. A "0" entry or a null map
		// applies no filter.
		assertEquals(Set.of(3L), responses(new JSONObject().put("globalReport", true)));
		for (HashMap none : new HashMap[] { new HashMap<>(Map.of("1", "0")), null }) {
			MSPThreadLocal.set(none);
			assertEquals(Set.of(1L, 2L, 3L), responses(new JSONObject().put("globalReport", true)));
		}
	}
}
