package com.calvodex.servicedesk.survey.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;

import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Store;
import com.calvodex.test.StoreTestSupport;

class MSPCommonRuleUtilTest extends StoreTestSupport {

	private static Set<Long> workOrders(Criteria crit) throws Exception {
		SelectQueryImpl sq = MSPCommonRuleUtil.getInstance().createSelectQuery();
		sq.setCriteria(crit);
		return ids(DataAccess.get(sq), "WorkOrder", "WORKORDERID");
	}

	@Test
	void ruleCriteriaOnAccountAndPointOfContactSelectTheirRequests() throws Exception {
		Store.insert("AccountDefinition", "ORG_ID", 7L, "ORG_NAME", "Acme", "POCID", 3L);
		Store.insert("AccountDefinition", "ORG_ID", 8L, "ORG_NAME", "Globex");
		for (long wo = 50; wo <= 52; wo++) {
			Store.insert("WorkOrder", "WORKORDERID", wo);
		}
		Store.insert("WorkOrderAccountMapping", "WORKORDERID", 50L, "ACCOUNTID", 7L);
		Store.insert("WorkOrderAccountMapping", "WORKORDERID", 51L, "ACCOUNTID", 8L);
		MSPCommonRuleUtil util = MSPCommonRuleUtil.getInstance();
		Object[] account = util.getRuleCrit(32);
		assertEquals(Set.of(50L), workOrders(new Criteria((Column) account[0], 7L, 0)));
		Object[] poc = util.getRuleCrit(200);
		assertEquals("Boolean", poc[1]);
		assertEquals(Set.of(51L, 52L), workOrders(util.getCritForPOC("true", (Column) poc[0])));
		assertEquals(Set.of(50L), workOrders(util.getCritForPOC("false", (Column) poc[0])));
		assertEquals(Set.of(50L, 51L, 52L), workOrders(util.getCritForPOC("true,false", (Column) poc[0])));
	}

	@Test
	void ruleFieldsAndCodes() throws Exception {
		MSPCommonRuleUtil util = MSPCommonRuleUtil.getInstance();
		assertEquals("account", util.getSelectValue(new Criteria((Column) util.getRuleCrit(32)[0], 7L, 0)));
		assertEquals("point_of_contact", util.getSelectValue(new Criteria((Column) util.getRuleCrit(200)[0], null, 0)));
		assertEquals("title", util.getSelectValue(new Criteria(Column.getColumn("WorkOrder", "TITLE"), "x", 0)));
		assertEquals("PRODUCT_ID", ((Column) util.getRuleCrit(605)[0]).getColumnName());
		assertEquals("str", util.getRuleCrit(606)[1]);
		assertNull(util.getRuleCrit(999));
	}
}
