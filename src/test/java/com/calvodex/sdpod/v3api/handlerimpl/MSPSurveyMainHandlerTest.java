/*
 * Checks that the survey_main handler keeps a survey's account mappings in line with its
 * all_accounts flag. The helper builds a survey named Feedback that lists accounts 7 and 8, sets
 * all_accounts only when a value is given, and runs the request through the entity's handler. It
 * then counts every SurveyAccMapping row in the store, not only the rows of the survey just
 * written.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.test.StoreTestSupport;

class MSPSurveyMainHandlerTest extends StoreTestSupport {

	private static int mappingsAfter(EntityOperation op, Long id, Boolean allAccounts) throws Exception {
		JSONObject survey = new JSONObject().put("name", "Feedback").put("accounts", new JSONArray().put(new JSONObject().put("id", 7)).put(new JSONObject().put("id", 8)));
		if (allAccounts != null) {
			survey.put("all_accounts", allAccounts);
		}
		APIRequest request = new APIRequest("survey_main", op, id, null, new JSONObject().put("survey_main", survey));
		request.entity.getHandlerInstance().handleAPICall(request);
		return DataAccess.get("SurveyAccMapping", null).size("SurveyAccMapping");
	}

	@Test
	void aSurveyForAllAccountsKeepsNoAccountMapping() throws Exception {
		assertEquals(2, mappingsAfter(EntityOperation.ADD, null, false));
		// The count covers the whole table, so the expected 2 covers the rows left by both adds,
		// with the flag false and with it absent.
		assertEquals(2, mappingsAfter(EntityOperation.ADD, null, null));

		// The update starts from survey 5 with a single mapping to account 7. With all_accounts
		// true, no mapping row may remain, even though the body still lists accounts 7 and 8.
		Store.reset();
		Store.insert("Survey_Main", "SURVEYID", 5L, "NAME", "Feedback");
		Store.insert("SurveyAccMapping", "SURVEYID", 5L, "ACCOUNTID", 7L);
		assertEquals(0, mappingsAfter(EntityOperation.UPDATE, 5L, true));
	}
}
