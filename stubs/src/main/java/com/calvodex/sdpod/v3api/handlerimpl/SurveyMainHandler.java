// Stand-in for the host's handler of surveys: the survey row, and one SurveyAccMapping row for
// each account the input lists ("accounts": [{"id": ...}]); a survey is read with its mapping rows.
package com.calvodex.sdpod.v3api.handlerimpl;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

public class SurveyMainHandler extends DefaultEntityHandler {
	public SurveyMainHandler(Entity entity) {
		super(entity);
	}

	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		return withRowsOf(super.getSelectQueryForEntityGet(id), "SURVEYID", "SurveyAccMapping");// No I18N
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		addAccountRows(apiRequest, dobj, entity, "SurveyAccMapping");
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		addAccountRows(apiRequest, dobj, entity, "SurveyAccMapping");
	}

	/** A mapping row (the entity's id column, ACCOUNTID) for each listed account not mapped yet. */
	static void addAccountRows(APIRequest apiRequest, DataObject dobj, Entity entity, String mappingTable) {
		JSONObject input = apiRequest.inputData.getInputJSON().optJSONObject(entity.getName());
		JSONArray accounts = input == null ? null : input.optJSONArray("accounts");
		if (accounts == null) {
			return;
		}
		Object id = dobj.getFirstValue(entity.getTableName(), entity.getIdColumn());
		for (int i = 0; i < accounts.length(); i++) {
			Long accountId = accounts.getJSONObject(i).getLong("id");
			if (dobj.getRow(mappingTable, new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn(mappingTable, "ACCOUNTID"), accountId, 0)) == null) {
				Row row = new Row(mappingTable);
				row.set(entity.getIdColumn(), id);
				row.set("ACCOUNTID", accountId);
				dobj.addRow(row);
			}
		}
	}
}
