package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

	private static JSONObject copy(long ruleId, String name) throws Exception {
		APIRequest request = new APIRequest("billrule", EntityOperation.ADD, ruleId, "copy_billrule", new JSONObject().put("billrule", new JSONObject().put("name", name)));
		return request.entity.getHandlerInstance().handleOperation(request).er.getResultJSON(EntityOperation.ADD);
	}

	private static int rulesNamed(String name) throws Exception {
		return DataAccess.get("BillRule", new Criteria(Column.getColumn("BillRule", "NAME"), name, 0)).size("BillRule");
	}

	@Test
	void copiesTheRuleWithItsCriteriaAndAuditsIt() throws Exception {
		callAs(1, "SDAdmin");
		Store.insert("BillRule", "BILLRULEID", 5L, "NAME", "Gold", "DESCRIPTION", "gold customers");
		Store.insert("BillRuleCriteria", "BILLRULEID", 5L, "FIELDNAME", "priority", "FIELDVALUE", "High");
		JSONObject result = copy(5, "Gold copy");
		assertEquals("success", result.getJSONObject("response_status").getString("status"));
		Long copyId = (Long) DataAccess.get("BillRule", new Criteria(Column.getColumn("BillRule", "NAME"), "Gold copy", 0)).getFirstValue("BillRule", "BILLRULEID");
		assertEquals("gold customers", DataAccess.get("BillRule", new Criteria(Column.getColumn("BillRule", "BILLRULEID"), copyId, 0)).getFirstValue("BillRule", "DESCRIPTION"));
		assertEquals("High", DataAccess.get("BillRuleCriteria", new Criteria(Column.getColumn("BillRuleCriteria", "BILLRULEID"), copyId, 0)).getFirstValue("BillRuleCriteria", "FIELDVALUE"));
		assertEquals("copy_billrule", DataAccess.get("UserAudit", null).getFirstValue("UserAudit", "ACTION"));
	}

	@Test
	void aTakenNameFailsWithoutCopying() throws Exception {
		callAs(1, "SDAdmin");
		Store.insert("BillRule", "BILLRULEID", 5L, "NAME", "Gold");
		Store.insert("BillRule", "BILLRULEID", 6L, "NAME", "Silver");
		JSONObject result = copy(5, "silver");
		assertEquals("failed", result.getJSONObject("response_status").getString("status"));
		assertEquals(1, rulesNamed("Silver"));
		assertEquals(2, DataAccess.get("BillRule", null).size("BillRule"));
	}

	@Test
	void onlyAnAdminMayCopyAndOtherOperationsGoToTheParent() throws Exception {
		callAs(2, "SDSiteAdmin");
		Store.insert("BillRule", "BILLRULEID", 5L, "NAME", "Gold");
		assertEquals(4002, org.junit.jupiter.api.Assertions.assertThrows(SDPAPIException.class, () -> copy(5, "Other")).getStatusCode());
		APIRequest other = new APIRequest("billrule", EntityOperation.UPDATE, 5L, "_other", new JSONObject());
		assertEquals(4000, org.junit.jupiter.api.Assertions.assertThrows(SDPAPIException.class, () -> other.entity.getHandlerInstance().handleOperation(other)).getStatusCode());
	}
}
