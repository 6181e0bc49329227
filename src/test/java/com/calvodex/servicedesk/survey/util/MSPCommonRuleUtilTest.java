/*
 * Checks CommonRuleUtil against a small seeded store. Each rule number with a value string should
 * give exactly the matching WorkOrder ids, and an unknown rule should give null. A criteria's
 * column alone should give a fixed field name.
 */
package com.calvodex.servicedesk.survey.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;

import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Store;
import com.calvodex.test.StoreTestSupport;

class MSPCommonRuleUtilTest extends StoreTestSupport {

	/**
	 * Collects the WORKORDERID values of the data object that the rule lookup returns, as a sorted
	 * set.
	 */
	private static Set<Long> workOrders(int rule, String value) throws Exception {
		return ids(CommonRuleUtil.getInstance().getRequestsForRule(rule, value), "WorkOrder", "WORKORDERID");
	}

	@Test
	void ruleCriteriaOnAccountPointOfContactProductAndCountrySelectTheirRequests() throws Exception {
		Store.insert("AccountDefinition", "ORG_ID", 7L, "ORG_NAME", "Acme", "POCID", 3L);
		Store.insert("AccountDefinition", "ORG_ID", 8L, "ORG_NAME", "Globex");
		for (long wo = 50; wo <= 52; wo++) {
			// Each requester id equals its work order id, so the postal address of user 52 belongs
			// to the requester of work order 52.
			Store.insert("WorkOrder", "WORKORDERID", wo, "REQUESTERID", wo);
		}
		rows("WorkOrderAccountMapping", "WORKORDERID", "ACCOUNTID", 50L, 7L, 51L, 8L);
		Store.insert("WorkOrder_Product", "WORKORDERID", 51L, "PRODUCT_ID", 9L);
		Store.insert("AaaPostalAddress", "USER_ID", 52L, "COUNTRY", "Peru");
		assertEquals(Set.of(50L), workOrders(32, "7"));
		// Work order 50's account 7 has POCID 3, 51's account 8 has none, and 52 has no account
		// mapping; that is what splits the true and false results.
		assertEquals(Set.of(51L, 52L), workOrders(200, "true"));
		assertEquals(Set.of(50L), workOrders(200, "false"));
		assertEquals(Set.of(50L, 51L, 52L), workOrders(200, "true,false"));
		assertEquals(Set.of(51L), workOrders(605, "9"));
		assertEquals(Set.of(52L), workOrders(606, "Peru"));
		assertNull(CommonRuleUtil.getInstance().getRequestsForRule(999, "1"));
	}

	@Test
	void ruleFields() throws Exception {
		CommonRuleUtil util = CommonRuleUtil.getInstance();
		assertEquals("account", util.getSelectValue(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), 7L, 0)));
		assertEquals("point_of_contact", util.getSelectValue(new Criteria(Column.getColumn("AccountDefinition", "POCID"), null, 0)));
		assertEquals("title", util.getSelectValue(new Criteria(Column.getColumn("WorkOrder", "TITLE"), "x", 0)));
	}
}
