// Stand-in for the host's v3 API framework: the handler of the worklog entities (request, change
// and problem worklogs). It writes the worklog's billing rows (its contract link and charges) and
// runs the worklog util's MSP steps where the host's handler does.
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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

	/** The worklog's bean with its contract and charges. */
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		Row charges = dobj.getFirstRow("WorkLogCharges");// No I18N
		if (dobj.containsTable("WorklogToContract")) {// No I18N
			bean.put("accountcontract", new JSONObject().put("id", dobj.getFirstValue("WorklogToContract", "CONTRACTID")));// No I18N
		}
		if (charges != null) {
			bean.putOpt("owner_cost", charges.get("WORKLOGCOST")).putOpt("other_cost", charges.get("ADDITIONALCOST")).putOpt("total_cost", charges.get("TOTALCOST"));// No I18N
			bean.putOpt("billing_status", charges.get("BILLINGSTATUS")).putOpt("is_paid", charges.get("BILLPAID"));// No I18N
		}
		return bean;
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

	/** A worklog under a contract is linked to it (WorklogToContract, moved when the contract changes) and has its charges row. */
	@Override
	protected void addRowsBeside(APIRequest apiRequest, DataObject dobj, Long id) throws Exception {
		Long contractId = EntityBeanObject.getRefId(apiRequest.inputData.getCurrentBeanObject(), "accountcontract");// No I18N
		if (contractId == null) {
			return;
		}
		if (!dobj.containsTable("WorkLogCharges")) {// No I18N
			Row charges = new Row("WorkLogCharges");// No I18N
			charges.set("CHARGEID", id);// No I18N
			dobj.addRow(charges);
		}
		Row link = dobj.containsTable("WorklogToContract") ? dobj.getFirstRow("WorklogToContract") : new Row("WorklogToContract");// No I18N
		link.set("CHARGEID", id);// No I18N
		link.set("CONTRACTID", contractId);// No I18N
		dobj.updateRow(link);
	}

	/** The worklog's fields, with the current time as the default of its start and end. */
	@Override
	protected JSONObject getMetaDataFor(APIRequest apiRequest) throws Exception {
		JSONObject meta = super.getMetaDataFor(apiRequest);
		// A worklog asked for with no parent is called by its own path, /worklogs/...
		apiRequest.firstTokenInPath = apiRequest.navigationInfo == null ? "worklogs" : apiRequest.firstTokenInPath;// No I18N
		JSONObject fields = meta.getJSONObject("metainfo").getJSONObject("fields");// No I18N
		for (String time : new String[] { "start_time", "end_time" }) {// No I18N
			fields.getJSONObject(time).put("default_value", new JSONObject().put("value", System.currentTimeMillis()));// No I18N
		}
		return meta.put("metainfo", WorklogUtil.getInstance().handleMetaInfoForMSP(apiRequest, meta.getJSONObject("metainfo")));// No I18N
	}

	@Override
	protected Criteria getReferEntityCriteria(Criteria base, Entity referred, Field field, JSONObject referData, ArrayList<Join> joins, APIRequest r) throws Exception {
		return WorklogUtil.getInstance().handleReferEntityCriteriaForMSP(base, referred, r.entityId, field, referData, null, joins, r);
	}

	/** A billing change of a worklog is shown only to those the worklog util allows. */
	@Override
	protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
		return WorklogUtil.getInstance().hasBillingFieldsPermissionForHistoryView(operationName, fieldOrColumnName) ? super.transformHistoryDiffRow(rowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted) : null;
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		return super.isAuthorized(info, definedRoles, eob, apiRequest) && WorklogUtil.getInstance().handleIsAuthorizedForMSP(info, definedRoles, eob, apiRequest);
	}
}
