// Stand-in for the host's v3 API framework: the handler of the worklog entities (request, change
// and problem worklogs). It runs the worklog util's MSP steps where the host's handler does.
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;

public class WorklogHandler extends DefaultEntityHandler {
	public WorklogHandler(Entity entity) {
		super(entity);
	}

	/** The worklog's row with its billing rows (contract, charges, operational-hour split). */
	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		return withRowsOf(super.getSelectQueryForEntityGet(id), "CHARGEID", "WorklogToContract", "WorkLogCharges", "DiffRequestCharges");// No I18N
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		WorklogUtil.getInstance().handleConvertToDOForMSP(apiRequest, dobj);
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		WorklogUtil.getInstance().handleUpdateDOForEditForMSP(apiRequest, dobj);
	}

	@Override
	protected JSONObject getMetaDataFor(APIRequest apiRequest) throws Exception {
		JSONObject meta = super.getMetaDataFor(apiRequest);
		return meta.put("metainfo", WorklogUtil.getInstance().handleMetaInfoForMSP(apiRequest, meta.getJSONObject("metainfo")));// No I18N
	}

	@Override
	protected Criteria getReferEntityCriteria(Criteria base, Entity referred, Field field, JSONObject referData, ArrayList<Join> joins, APIRequest r) throws Exception {
		return WorklogUtil.getInstance().handleReferEntityCriteriaForMSP(base, referred, r.entityId, field, referData, null, joins, r);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		return super.isAuthorized(info, definedRoles, eob, apiRequest) && WorklogUtil.getInstance().handleIsAuthorizedForMSP(info, definedRoles, eob, apiRequest);
	}
}
