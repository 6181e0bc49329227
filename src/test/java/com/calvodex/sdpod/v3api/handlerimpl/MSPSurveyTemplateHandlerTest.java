/*
 * Checks the survey_template handler in the same way. A template naming account 7 is added twice
 * through the handler, once with all_accounts false and once without the flag.
 * SurveyTempAccMapping rows are counted over the whole table after each add.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.test.StoreTestSupport;

class MSPSurveyTemplateHandlerTest extends StoreTestSupport {

	private static int mappingsAfterAdd(JSONObject template) throws Exception {
		APIRequest request = new APIRequest("survey_template", EntityOperation.ADD, null, null, new JSONObject().put("survey_template", template));
		request.entity.getHandlerInstance().handleAPICall(request);
		return DataAccess.get("SurveyTempAccMapping", null).size("SurveyTempAccMapping");
	}

	@Test
	void aTemplateForAllAccountsKeepsNoAccountMapping() throws Exception {
		JSONObject template = new JSONObject().put("name", "Short").put("accounts", new JSONArray().put(new JSONObject().put("id", 7)));
		// Copying the template through toString keeps the all_accounts put off the shared object,
		// so the second add sends the template with no flag at all.
		assertEquals(1, mappingsAfterAdd(new JSONObject(template.toString()).put("all_accounts", false)));
		assertEquals(1, mappingsAfterAdd(template));
		// Two SurveyTemplate rows show that both adds were stored, while the mapping count stays
		// at one.
		assertEquals(2, DataAccess.get("SurveyTemplate", null).size("SurveyTemplate"));
	}
}
