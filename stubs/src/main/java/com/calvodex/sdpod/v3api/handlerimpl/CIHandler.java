// Stand-in for the host's v3 API framework: the CI entity's handler, with no rules of its own.
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.ArrayList;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

public class CIHandler extends DefaultEntityHandler {
	public CIHandler(Entity entity) {
		super(entity);
	}

	/** The ids a CI's reference field may take, under the criteria and joins of the CI's own hook. */
	@Override
	protected org.json.JSONArray getAllowedValues(APIRequest r) throws Exception {
		Field field = com.calvodex.sdpod.v3api.entity.EntityFields.getFieldByName(entity, r.inputData.getParams().get("field")[0]);// No I18N
		Entity referred = getReferredEntity(r, field);
		ArrayList<Join> joins = new ArrayList<>();
		return idsOf(referred, modifyCriteriaForReferEntityAllowedValues(null, referred, r.entityId, field, null, null, joins, r), joins);
	}

	/** The criteria of the values a CI's reference field may take: the base criteria as given. */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		return baseCrit;
	}
}
