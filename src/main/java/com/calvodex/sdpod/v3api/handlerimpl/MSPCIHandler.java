/*
 * Adjusts CI allowed values and metadata for a multi-account setup. The accounts field is limited
 * to organisations whose ORG_ID is in the linked-entity criteria for account, merged with the
 * superclass criteria. The account field is also left out of metainfo in one context.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;

import java.util.ArrayList;

public class MSPCIHandler extends CIHandler {

	public MSPCIHandler(Entity entity) {
		super(entity);
	}
	
	@Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		// The IN filter is added only for the accounts field; every other field gets the
		// superclass result unchanged.
		if("accounts".equals(referringField.getName())) { 
			Criteria accCri = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), CMDBApiUtil.getInstance().getLinkedEntityCriteria("account"), QueryConstants.IN);
			crit = APIFrameworkUtil.mergeCriteria(crit, accCri);
		}
		return crit;
	}
	

	//Hides the account field from the metainfo in the sync rule context
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		// The context check ignores case and needs a non-null context parameter; all other fields
		// and contexts follow the superclass decision.
		if ("account".equalsIgnoreCase(field.getName()) && inputData.getContextParam() != null && inputData.getContextParam().equalsIgnoreCase("sync_rule")) {
			return false;
		}
		return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}
	

}
