/*
 * Runs the bill rule copy operation as full API calls against the store. A copy duplicates the
 * rule row and its criteria rows under the new, trimmed name, and writes an audit row. A clashing
 * name, compared regardless of case, or a failed audit insert leaves the rule count unchanged. A
 * non-admin caller and an operation the handler does not take itself both raise exceptions with
 * their own status codes.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.test.StoreTestSupport;

class BillRuleHandlerTest extends StoreTestSupport {

	/**
	 * Builds an ADD request on rule 5 with the given operation and new name, runs it through the
	 * entity's handler, and returns only the response status string. An exception thrown by the
	 * handler reaches the caller unchanged.
	 */
	private static String copy(String operation, String name) throws Exception {
		APIRequest request = new APIRequest("billrule", EntityOperation.ADD, 5L, operation, new JSONObject().put("billrule", new JSONObject().put("name", name)));
		request.entity.getHandlerInstance().handleAPICall(request);
		return request.result.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").getString("status");
	}

	/**
	 * Returns the wanted column of the first row that the criteria on that column and value match.
	 */
	private static Object valueOf(String table, String column, Object value, String wanted) throws Exception {
		return DataAccess.get(table, new Criteria(Column.getColumn(table, column), value, 0)).getFirstValue(table, wanted);
	}

	@Test
	void copiesTheRuleWithItsCriteriaAndAuditsIt() throws Exception {
		callAs(1, "SDAdmin");
		Store.insert("BillRule", "BILLRULEID", 5L, "NAME", "Gold", "DESCRIPTION", "gold customers");
		Store.insert("BillRuleCriteria", "BILLRULEID", 5L, "FIELDNAME", "priority", "FIELDVALUE", "High");
		// The name is passed with spaces around it and later found as "Gold copy", so the stored
		// name is trimmed.
		assertEquals("success", copy("copy_billrule", " Gold copy "));
		Object copyId = valueOf("BillRule", "NAME", "Gold copy", "BILLRULEID");
		assertEquals("gold customers", valueOf("BillRule", "BILLRULEID", copyId, "DESCRIPTION"));
		assertEquals("High", valueOf("BillRuleCriteria", "BILLRULEID", copyId, "FIELDVALUE"));
		// The audit row is keyed by the source rule 5, not by the copy's id.
		assertEquals("copy_billrule", valueOf("UserAudit", "ENTITYID", 5L, "ACTION"));
	}

	@Test
	void aTakenNameOrAFailedAuditLeavesNoCopy() throws Exception {
		callAs(1, "SDAdmin");
		rows("BillRule", "BILLRULEID", "NAME", 5L, "Gold", 6L, "Silver");
		// "silver" clashes with the stored "Silver", so names are compared without regard to case.
		assertEquals("failed", copy("copy_billrule", "silver"));
		assertEquals("failed", copy("copy_billrule", "Gold"));
		assertEquals(2, DataAccess.get("BillRule", null).size("BillRule"));
		// Dropping the audit table makes the audit write fail. The count that follows is still 2,
		// so no copy stays behind.
		Store.getConnection().createStatement().execute("DROP TABLE UserAudit");
		assertEquals("failed", copy("copy_billrule", "Bronze"));
		assertEquals(2, DataAccess.get("BillRule", null).size("BillRule"));
	}

	@Test
	void onlyAnAdminMayCopyAndOtherOperationsGoToTheParent() throws Exception {
		callAs(2, "SDSiteAdmin");
		assertEquals(4002, assertThrows(SDPAPIException.class, () -> copy("copy_billrule", "Other")).getStatusCode());
		// Even for this non-admin caller, an operation the handler does not take itself ends in
		// 4000 rather than 4002.
		assertEquals(4000, assertThrows(SDPAPIException.class, () -> copy("_other", "Other")).getStatusCode());
	}
}
