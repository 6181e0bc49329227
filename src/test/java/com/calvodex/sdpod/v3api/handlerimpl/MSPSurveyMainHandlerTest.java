package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.test.StoreTestSupport;

class MSPSurveyMainHandlerTest extends StoreTestSupport {

	private static APIRequest request(EntityOperation op, Boolean allAccounts) throws Exception {
		JSONObject survey = new JSONObject().put("name", "Feedback").put("accounts", new JSONArray().put(new JSONObject().put("id", 7)).put(new JSONObject().put("id", 8)));
		if (allAccounts != null) {
			survey.put("all_accounts", allAccounts);
		}
		return new APIRequest("survey_main", op, null, null, new JSONObject().put("survey_main", survey));
	}

	private static int mappings() throws Exception {
		return DataAccess.get("SurveyAccMapping", null).size("SurveyAccMapping");
	}

	@Test
	void aSurveyForAllAccountsKeepsNoAccountMapping() throws Exception {
		DefaultEntityHandler handler = Entity.getByName("survey_main").getHandlerInstance();
		DataAccess.add(handler.convertToDO(request(EntityOperation.ADD, false)));
		assertEquals(2, mappings());
		DataAccess.add(handler.convertToDO(request(EntityOperation.ADD, null)));
		assertEquals(2, mappings());

		Store.reset();
		Store.insert("Survey_Main", "SURVEYID", 5L, "NAME", "Feedback");
		Store.insert("SurveyAccMapping", "SURVEYID", 5L, "ACCOUNTID", 7L);
		SelectQuery sq = handler.getSelectQueryForEntityGet(5L);
		sq.addJoin(new Join("Survey_Main", "SurveyAccMapping", new String[] { "SURVEYID" }, new String[] { "SURVEYID" }, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("SurveyAccMapping", "*"));
		DataObject stored = DataAccess.get(sq);
		handler.updateDOForEdit(request(EntityOperation.UPDATE, true), stored);
		DataAccess.update(stored);
		assertEquals(0, mappings());
	}
}
