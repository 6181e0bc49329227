package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.test.StoreTestSupport;

class MSPSurveyTemplateHandlerTest extends StoreTestSupport {

	@Test
	void aTemplateForAllAccountsKeepsNoAccountMapping() throws Exception {
		DefaultEntityHandler handler = Entity.getByName("survey_template").getHandlerInstance();
		JSONObject template = new JSONObject().put("name", "Short").put("accounts", new JSONArray().put(new JSONObject().put("id", 7)));
		DataAccess.add(handler.convertToDO(new APIRequest("survey_template", EntityOperation.ADD, null, null, new JSONObject().put("survey_template", new JSONObject(template.toString()).put("all_accounts", false)))));
		assertEquals(1, DataAccess.get("SurveyTempAccMapping", null).size("SurveyTempAccMapping"));
		DataAccess.add(handler.convertToDO(new APIRequest("survey_template", EntityOperation.ADD, null, null, new JSONObject().put("survey_template", template))));
		assertEquals(1, DataAccess.get("SurveyTempAccMapping", null).size("SurveyTempAccMapping"));
		assertEquals(2, DataAccess.get("SurveyTemplate", null).size("SurveyTemplate"));
	}
}
