// Stand-in for the host's v3 API framework: the asset entity's handler, with no rules of its own.
// Assets are Resources rows, each with its account (ResourceAccountMapping).
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

public class AssetHandler extends DefaultEntityHandler {
	public AssetHandler(Entity entity) {
		super(entity);
	}

	/** The ids of the assets a field of another entity may take: the allowed-values query under its base criteria. */
	public ArrayList<Long> getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, APIRequest apiRequest) throws Exception {
		SelectQuery sq = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, null, apiRequest);
		sq.setCriteria(getBaseCriteriaForAllowedValues(sq.getCriteria(), referringEntity, referringField, referringEntityId, null, null, apiRequest));
		ArrayList<Long> ids = new ArrayList<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(sq).getRows("Resources");
		while (rows.hasNext()) {
			ids.add(rows.next().getLong("RESOURCEID"));
		}
		return ids;
	}

	/**
	 * The users an asset's user field may take (refer_entity orguser): those of the asset's account,
	 * its technicians and requesters, under the reference hook. Other fields as the plain handler.
	 */
	@Override
	protected org.json.JSONArray getAllowedValues(APIRequest r) throws Exception {
		JSONObject input = r.inputData.getInputJSON().optJSONObject(entity.getName());
		if (!"user".equals(r.inputData.getParams().get("field")[0]) || input == null || input.optJSONObject("account") == null) {// No I18N
			return super.getAllowedValues(r);
		}
		Long account = input.getJSONObject("account").getLong("id");// No I18N
		Criteria base = new Criteria(Column.getColumn("TechnicianAccountMapping", "ACCOUNTID"), account, 0).or(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), account, 0));
		Field field = com.calvodex.sdpod.v3api.entity.EntityFields.getFieldByName(entity, "user");// No I18N
		Entity referred = getReferredEntity(r, field);
		r.inputData.setCurrentBeanObject(new com.calvodex.sdpod.v3api.bean.EntityBeanObject(entity.getName(), input));
		java.util.List<Join> joins = new ArrayList<>();
		for (String table : new String[] { "TechnicianAccountMapping", "RequesterAccountMapping" }) {
			joins.add(new Join(referred.getTableName(), table, new String[] { referred.getIdColumn() }, new String[] { "USERID" }, Join.LEFT_JOIN));
		}
		return idsOf(referred, modifyCriteriaForReferEntityAllowedValues(base, referred, r.entityId, field, input.optJSONObject("user"), null, r), joins);
	}

	protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		return toReturn;
	}

	/** The assets with their accounts. */
	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
		sq.addSelectColumn(Column.getColumn("Resources", "*"));
		sq.addJoin(new Join("Resources", "ResourceAccountMapping", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
		return sq;
	}
}
