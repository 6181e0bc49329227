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

	/** A CI's allowed values go through the CI's own reference hook, which may add joins. */
	@Override
	protected Criteria getReferEntityCriteria(Criteria base, Entity referred, Field field, org.json.JSONObject referData, ArrayList<Join> joins, APIRequest r) throws Exception {
		return modifyCriteriaForReferEntityAllowedValues(base, referred, r.entityId, field, referData, null, joins, r);
	}

	/** The criteria of the values a CI's reference field may take: the base criteria as given. */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		return baseCrit;
	}
}
