/*
 * Covers change worklogs for an account manager. Listing follows the change's site access and
 * narrows to a task when the path names one. Refused calls raise 4002. Billing fields need both a
 * permission and a global setting. The static call helper is also used by the problem worklog
 * test.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.test.StoreTestSupport;

class MSPChangeWorklogHandlerTest extends StoreTestSupport {

	/**
	 * The data of the calling user's request on the worklogs under the path through the request
	 * entry (worklog 11 for an update or delete, the field's allowed values for a field); null when
	 * it is refused (4002).
	 */
	static Object call(String entityName, String path, EntityOperation operation, String field) throws Exception {
		// Non-GET operations target worklog 11, and the "allowed_values" operation is used only
		// when a field is given.
		APIRequest request = new APIRequest(entityName, operation, operation == EntityOperation.GET ? null : 11L, field == null ? null : "allowed_values", new JSONObject());
		request.navigationInfo = SDPAPIUtil.getNavigationInfo(path + "/worklogs");
		// When field is null, the map holds an array with a null element, not a null value.
		request.inputData.setParams(Map.of("field", new String[] { field }));
		try {
			request.entity.getHandlerInstance().handleAPICall(request);
			return request.result.er.getData();
		} catch (SDPAPIException e) {
			assertEquals(4002, e.getStatusCode());
			return null;
		}
	}

	private static String listed(String path) throws Exception {
		// Returns the ids of the listed worklogs as text, such as "[11]".
		return ((JSONArray) call("change_worklog", path, EntityOperation.GET, null)).toList().stream().map(w -> ((Map) w).get("id")).toList().toString();
	}

	@Test
	void accountManagersReadWorklogsOfChangesTheyMaySee() throws Exception {
		callAs(4, "SDAccountManager", "ViewWorkLog");
		// Change 9 is at site 2, which user 4 covers; change 10 is at site 3. Charge 11 is on
		// change 9, 12 on change 10, and 13 on task 4.
		rows("ChangeDetails", "CHANGEID", "SITEID", 9L, 2L, 10L, 3L);
		Store.insert("TechSiteMapping", "TECHNICIANID", 4L, "SITEID", 2L);
		rows("ChangeToCharge", "CHARGEID", "CHANGEID", 11L, 9L, 12L, 10L);
		Store.insert("TaskToCharge", "CHARGEID", 13L, "TASKID", 4L);
		rows("ChargesTable", "CHARGEID", "TIMESPENT", 11L, 1L, 12L, 1L, 13L, 1L);
		assertEquals("[11]", listed("/changes/9"));
		// The task path lists only the task's charge 13, not the change's 11.
		assertEquals("[13]", listed("/changes/9/tasks/4"));
		assertNull(call("change_worklog", "/changes/10", EntityOperation.GET, null));
		// Allowed values for the template field are an empty array.
		assertEquals("[]", String.valueOf(call("change_worklog", "/changes/9", EntityOperation.GET, "template")));
		APIRequest meta = new APIRequest("change_worklog", EntityOperation.GET, null, "metainfo", null);
		meta.navigationInfo = SDPAPIUtil.getNavigationInfo("/changes/10/worklogs");
		// Metainfo is refused for change 10 as well, not just the list.
		assertEquals(4002, assertThrows(SDPAPIException.class, () -> meta.entity.getHandlerInstance().handleAPICall(meta)).getStatusCode());
		// Updating worklog 11 is refused even on the visible change 9.
		assertNull(call("change_worklog", "/changes/9", EntityOperation.UPDATE, null));
	}

	@Test
	void billingFieldsNeedTheBillingPermission() throws Exception {
		callAs(3, "MarkWorklogBilled");
		// The MarkWorklogBilled permission alone does not unlock billed_through; it takes the
		// MarkAsBilledAndPaid setting as well.
		assertNull(call("change_worklog", "/changes/9", EntityOperation.GET, "billed_through"));
		assertNotNull(call("change_worklog", "/changes/9", EntityOperation.GET, null));
		Store.insert("GlobalConfig", "CATEGORY", "Worklog", "PARAMETER", "MarkAsBilledAndPaid", "PARAMVALUE", "true");
		assertNotNull(call("change_worklog", "/changes/9", EntityOperation.GET, "billed_through"));
	}
}
