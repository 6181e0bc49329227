/*
 * Checks that the MSP AI work-order utility limits training work orders to the thread account's
 * data. The prediction module decides whether categories or templates are filtered.
 */
package com.calvodex.servicedesk.sdpai.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;
import com.calvodex.test.StoreTestSupport;

class MSPAIWorkOrderUtilTest extends StoreTestSupport {

	private static Set<Long> workOrders(String action) throws Exception {
		return ids(AIWorkOrderUtil.getInstance().getWorkOrders(new QueryInfo(), new ZiaPredictionModule(action), "train", true), "WorkOrder", "WORKORDERID");
	}

	@Test
	void theQueryKeepsRequestsOfCategoriesOrTemplatesOfTheAccount() throws Exception {
		// Work orders 50, 51 and 52 have categories 1, 2 and 3 and templates 4, 5 and 6. Category
		// 2 maps to account 7, category 3 to account 8, and template 4 to account 8.
		Store.insert("WorkOrder", "WORKORDERID", 50L, "CATEGORYID", 1L, "TEMPLATEID", 4L);
		Store.insert("WorkOrder", "WORKORDERID", 51L, "CATEGORYID", 2L, "TEMPLATEID", 5L);
		Store.insert("WorkOrder", "WORKORDERID", 52L, "CATEGORYID", 3L, "TEMPLATEID", 6L);
		rows("CategoryAccMapping", "CATEGORYID", "ACCOUNTID", 2L, 7L, 3L, 8L);
		Store.insert("RequestTemplateAccMapping", "TEMPLATEID", 4L, "ACCOUNTID", 8L);
		MSPThreadLocal.set(new HashMap<>(Map.of("1", "7")));
		assertEquals(MSPAIWorkOrderUtil.class, AIWorkOrderUtil.getInstance().getClass());
		// For account 7, category prediction drops 52, whose category 3 belongs to account 8, and
		// keeps 50, whose category 1 is unmapped. The other modules, including null, drop 50
		// because its template 4 belongs to account 8.
		assertEquals(Set.of(50L, 51L), workOrders("CategoryPrediction"));
		assertEquals(Set.of(51L, 52L), workOrders("technicianprediction"));
		assertEquals(Set.of(51L, 52L), workOrders(null));
	}
}
