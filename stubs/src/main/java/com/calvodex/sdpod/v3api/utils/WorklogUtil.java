// Stand-in for the host's worklog utilities: the base that the joining data's util.WorklogUtil extends.
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

public class WorklogUtil {
	private static WorklogUtil instance = null;

	/** The class the joining data names for "WorklogUtil", else this one. */
	public static WorklogUtil getInstance() {
		if (instance == null) {
			instance = (WorklogUtil) ServiceDeskUtil.getUtilClassInstance("WorklogUtil", new WorklogUtil());
		}
		return instance;
	}

	/** The MSP steps the worklog handler runs: on the host alone they change nothing. */
	public void handleConvertToDOForMSP(APIRequest apiRequest, DataObject dob) throws Exception {
	}

	public void handleUpdateDOForEditForMSP(APIRequest apiRequest, DataObject dob) throws Exception {
	}

	public JSONObject handleMetaInfoForMSP(APIRequest apiRequest, JSONObject metaInfo) throws Exception {
		return metaInfo;
	}

	public Criteria handleReferEntityCriteriaForMSP(Criteria criteria, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<com.adventnet.ds.query.Join> joins, APIRequest apiRequest) throws Exception {
		return criteria;
	}

	public boolean handleIsAuthorizedForMSP(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		return true;
	}

	/** On the host alone every change of a worklog's history is shown. */
	public boolean hasBillingFieldsPermissionForHistoryView(String operationName, String fieldOrColumnName) throws Exception {
		return true;
	}

	/** The host's own rule: a worklog needs its time. */
	public Boolean isNullTimeEntryAllowed(EntityBeanObject currentBean) {
		return false;
	}
}
