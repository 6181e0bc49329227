// Stand-in for the host's v3 API framework: the asset entity's handler; its one rule of its own limits an
// asset's user to its account's users. Assets are Resources rows, each with its account (ResourceAccountMapping).
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.List;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

public class AssetHandler extends DefaultEntityHandler {
	public AssetHandler(Entity entity) {
		super(entity);
	}

	/** The users an asset's user field may take: those of the asset's account, its technicians and requesters. */
	@Override
	protected Criteria getBaseCriteriaForReferEntity(Field field, Entity referred, JSONObject input, List<Join> joins) throws Exception {
		if (!"user".equals(field.getName()) || input == null || input.optJSONObject("account") == null) {// No I18N
			return null;
		}
		Long account = input.getJSONObject("account").getLong("id");// No I18N
		for (String table : new String[] { "TechnicianAccountMapping", "RequesterAccountMapping" }) {// No I18N
			joins.add(new Join(referred.getTableName(), table, new String[] { referred.getIdColumn() }, new String[] { "USERID" }, Join.LEFT_JOIN));// No I18N
		}
		return new Criteria(Column.getColumn("TechnicianAccountMapping", "ACCOUNTID"), account, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), account, QueryConstants.EQUAL));// No I18N
	}

	/** The assets with their accounts. */
	@Override
	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
		SelectQuery sq = super.getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, params, apiRequest);
		sq.addJoin(new Join("Resources", "ResourceAccountMapping", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
		return sq;
	}
}
