package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.test.StoreTestSupport;

class MSPChangeWorklogHandlerTest extends StoreTestSupport {

	/** Whether the change worklog's handler lets the calling user make the request under the path. */
	static boolean authorized(String entityName, String path, EntityOperation operation, String referringField) throws Exception {
		APIRequest request = new APIRequest(entityName, operation, null, null, null);
		request.convenienceOperationName = null;
		request.authInfo.parentInfo = SDPAPIUtil.getNavigationInfo(path);
		request.authInfo.referringField = referringField == null ? null : new Field(referringField, null, null);
		return request.entity.getHandlerInstance().isAuthorized(request.authInfo, new JSONArray(), null, request);
	}

	@Test
	void accountManagersReadWorklogsOfChangesTheyMaySee() throws Exception {
		callAs(4, "SDAccountManager", "ViewWorkLog");
		rows("ChangeDetails", "CHANGEID", "SITEID", 9L, 2L, 10L, 3L);
		Store.insert("TechSiteMapping", "TECHNICIANID", 4L, "SITEID", 2L);
		assertTrue(authorized("change_worklog", "/changes/9", EntityOperation.GET, null));
		assertTrue(authorized("change_worklog", "/changes/9/tasks/4", EntityOperation.GET, null));
		assertFalse(authorized("change_worklog", "/changes/10", EntityOperation.GET, null));
		assertFalse(authorized("change_worklog", "/changes/9", EntityOperation.UPDATE, null));
	}

	@Test
	void billingFieldsNeedTheBillingPermission() throws Exception {
		callAs(3, "MarkWorklogBilled");
		assertFalse(authorized("change_worklog", "/changes/9", EntityOperation.GET, "billed_through"));
		assertTrue(authorized("change_worklog", "/changes/9", EntityOperation.GET, "owner"));
		Store.insert("GlobalConfig", "CATEGORY", "Worklog", "PARAMETER", "MarkAsBilledAndPaid", "PARAMVALUE", "true");
		assertTrue(authorized("change_worklog", "/changes/9", EntityOperation.GET, "billing_status"));
	}
}
