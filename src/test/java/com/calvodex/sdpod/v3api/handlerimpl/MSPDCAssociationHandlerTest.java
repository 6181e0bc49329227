/*
 * Covers the dc_association handler. Listing shows a requester's own account or a technician's
 * accounts, and a GET by id is limited to the requester's account. An ADD keeps the bean id as the
 * customer id. Convenience operations map accounts to customers and count them against a server
 * started through MSPDCAPIChannelTest. The current user, set through MDHThreadLocal or callAs,
 * decides the scope.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.asset.dc.DCServerStandIn;
import com.calvodex.servicedesk.asset.dc.MSPDCAPIChannel;
import com.calvodex.servicedesk.asset.dc.MSPDCAPIChannelTest;
import com.calvodex.test.StoreTestSupport;

class MSPDCAssociationHandlerTest extends StoreTestSupport {

	private static MSPDCAssociationHandler handler() throws Exception {
		return (MSPDCAssociationHandler) Entity.getByName("dc_association").getHandlerInstance();
	}

	private static Object call(EntityOperation operation, Long id, String name, JSONObject input) throws Exception {
		APIRequest request = new APIRequest("dc_association", operation, id, name, input);
		handler().handleAPICall(request);
		return request.result.er.getData();
	}

	/**
	 * Returns the account id of each listed association.
	 */
	private static List<Object> listedAccounts() throws Exception {
		List<Object> accounts = new ArrayList<>();
		((JSONArray) call(EntityOperation.GET, null, null, null)).forEach(bean -> accounts.add(((JSONObject) bean).getJSONObject("account").get("id")));
		return accounts;
	}

	@Test
	void listsShowTheOwnAccountAndATechniciansAccounts() throws Exception {
		for (long account : new long[] { 7, 8, 9 }) {
			// Each account gets the customer id account + 500, so 7 maps to 507.
			Store.insert("DCAssociation", "ACCOUNTID", account, "CUSTOMERID", account + 500);
		}
		Store.insert("RequesterAccountMapping", "USERID", 5L, "ACCOUNTID", 7L);
		Store.insert("TechnicianAccountMapping", "USERID", 6L, "ACCOUNTID", 8L);
		Store.insert("AaaUser", "USER_ID", 6L, "ISTECHNICIAN", true);
		// Requester 5 sees only account 7. Technician 6 sees only account 8, which comes from
		// TechnicianAccountMapping.
		MDHThreadLocal.setUserId(5L);
		assertEquals(List.of(7L), listedAccounts());
		MDHThreadLocal.setUserId(6L);
		assertEquals(List.of(8L), listedAccounts());
	}

	@Test
	void aGetIsAllowedOnlyForTheRequestersOwnAccount() throws Exception {
		callAs(5);
		Store.insert("RequesterAccountMapping", "USERID", 5L, "ACCOUNTID", 7L);
		Store.insert("DCAssociation", "ASSOCIATIONID", 1L, "ACCOUNTID", 7L, "CUSTOMERID", 501L);
		Store.insert("DCAssociation", "ASSOCIATIONID", 2L, "ACCOUNTID", 8L, "CUSTOMERID", 502L);
		assertEquals(501L, ((JSONObject) call(EntityOperation.GET, 1L, null, null)).get("customer_id"));
		assertEquals(4002, assertThrows(SDPAPIException.class, () -> call(EntityOperation.GET, 2L, null, null)).getStatusCode());
	}

	@Test
	void anAddKeepsTheCustomerIdOfTheBean() throws Exception {
		// The id 501 in the input comes back as customer_id.
		JSONObject added = (JSONObject) call(EntityOperation.ADD, null, null, new JSONObject("{dc_association:{id:501,account:{id:7}}}"));
		assertEquals(501L, added.get("customer_id"));
		assertEquals(7L, added.getJSONObject("account").get("id"));
	}

	@Test
	void convenienceOperationsMapAccountsAndCountThemWithTheServer() throws Exception {
		// The finally block stops the server even when an assertion fails.
		DCServerStandIn server = MSPDCAPIChannelTest.startServer(5);
		try {
			server.addCustomer(501, "Acme");
			rows("AccountDefinition", "ORG_ID", "ORG_NAME", 7L, "Acme Corp", 8L, "Globex");
			// Mapping account 8 without a customer_id returns customer 1000. The first request
			// sent to the server carries the account name "Globex".
			JSONObject mapped = (JSONObject) call(EntityOperation.ADD, null, "_add_account_mapping", new JSONObject().put("dc_association", new JSONObject().put("account", new JSONObject().put("id", 8))));
			assertEquals(1000L, mapped.getLong("customer_id"));
			call(EntityOperation.ADD, null, "_add_account_mapping", new JSONObject().put("dc_association", new JSONObject().put("account", new JSONObject().put("id", 7)).put("customer_id", 501)));
			JSONObject counts = (JSONObject) call(EntityOperation.GET, null, "_get_all_count", null);
			// Both accounts are mapped, and there are two customers: 501 and the newly created
			// 1000.
			assertTrue(new JSONObject("{\"total_accounts\":2,\"unmapped_accounts\":0,\"mapped_accounts\":2,\"total_customers\":2}").similar(counts));
			assertEquals("Globex", new JSONObject(server.getRequests().get(0).getString("body")).getString("customerName"));
			server.addCustomer(502, "Initech");
			call(EntityOperation.ADD, null, "_add_account_mapping", new JSONObject().put("dc_association", new JSONObject().put("account", new JSONObject().put("id", 7)).put("customer_id", 502)));
			// After account 7 moves to 502, the channel reports 501 as unmapped.
			assertEquals(Set.of(501L), MSPDCAPIChannel.getInstance().getUnMappedCustomer().keySet());
			MSPDCAPIChannel.getInstance().addUpdateMapCustomerApi(new JSONObject().put("customerId", 501).put("IntegratedCustomerId", 7));
			// The channel call maps 501 back to 7, and the total now counts 501, 502 and 1000.
			assertEquals(3, ((JSONObject) call(EntityOperation.GET, null, "_get_total_customers", null)).getInt("total_customers"));
			call(EntityOperation.ADD, null, "_add_account_mapping", new JSONObject().put("dc_association", new JSONObject().put("account", new JSONObject().put("id", 8)).put("customer_id", 502)));
			// Account 8 takes 502, which leaves 7 as the first unmapped account.
			assertEquals(7L, ((JSONArray) call(EntityOperation.GET, null, "_get_unmapped_accounts", null)).getJSONObject(0).getLong("id"));
			assertEquals(502L, ((JSONArray) call(EntityOperation.GET, null, "_get_mapped_accounts", null)).getJSONObject(0).getLong("customer_id"));
			assertEquals(2, ((JSONObject) call(EntityOperation.GET, null, "_get_total_accounts", null)).getInt("total_accounts"));
			// Customer 999 is not known to the server, so the mapping fails with 4004.
			assertEquals(4004, assertThrows(SDPAPIException.class, () -> call(EntityOperation.ADD, null, "_add_account_mapping", new JSONObject("{dc_association:{account:{id:7},customer_id:999}}"))).getStatusCode());
		} finally {
			server.stop();
		}
		// Called as an ADD rather than a GET, the count operation fails with 4000.
		assertEquals(4000, assertThrows(SDPAPIException.class, () -> call(EntityOperation.ADD, null, "_get_total_customers", null)).getStatusCode());
	}
}
