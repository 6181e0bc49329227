package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Store;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.asset.dc.DCServerStandIn;
import com.calvodex.servicedesk.asset.dc.MSPDCAPIChannel;
import com.calvodex.servicedesk.asset.dc.MSPDCAPIChannelTest;
import com.calvodex.test.StoreTestSupport;

class MSPDCAssociationHandlerTest extends StoreTestSupport {

	private static MSPDCAssociationHandler handler() throws Exception {
		return (MSPDCAssociationHandler) Entity.getByName("dc_association").getHandlerInstance();
	}

	private static Object call(EntityOperation operation, String name, JSONObject input) throws Exception {
		APIRequest request = new APIRequest("dc_association", operation, null, name, input);
		handler().handleAPICall(request);
		return request.result.er.getData();
	}

	private static List<Object> listedAccounts() throws Exception {
		List<Object> accounts = new ArrayList<>();
		((JSONArray) call(EntityOperation.GET, null, null)).forEach(bean -> accounts.add(((JSONObject) bean).get("accountid")));
		return accounts;
	}

	@Test
	void listsShowTheOwnAccountAndATechniciansAccounts() throws Exception {
		for (long account : new long[] { 7, 8, 9 }) {
			Store.insert("DCAssociation", "ACCOUNTID", account, "CUSTOMERID", account + 500);
		}
		Store.insert("RequesterAccountMapping", "USERID", 5L, "ACCOUNTID", 7L);
		Store.insert("TechnicianAccountMapping", "USERID", 6L, "ACCOUNTID", 8L);
		Store.insert("AaaUser", "USER_ID", 6L, "ISTECHNICIAN", true);
		MDHThreadLocal.setUserId(5L);
		assertEquals(List.of(7L), listedAccounts());
		MDHThreadLocal.setUserId(6L);
		assertEquals(List.of(8L), listedAccounts());
	}

	@Test
	void aGetIsAllowedOnlyForTheRequestersOwnAccount() throws Exception {
		callAs(5);
		Store.insert("RequesterAccountMapping", "USERID", 5L, "ACCOUNTID", 7L);
		AuthInfo info = new AuthInfo(Entity.getByName("dc_association"), EntityOperation.GET);
		JSONObject own = new JSONObject().put("customer_id", 501).put("account", new JSONObject().put("id", 7));
		JSONObject other = new JSONObject().put("customer_id", 502).put("account", new JSONObject().put("id", 8));
		assertTrue(handler().isAuthorized(info, null, new EntityBeanObject("dc_association", own), null));
		assertFalse(handler().isAuthorized(info, null, new EntityBeanObject("dc_association", other), null));
		assertTrue(handler().isAuthorized(info, null, new EntityBeanObject("dc_association", new JSONObject(other, "account")), null));
	}

	@Test
	void anAddKeepsTheCustomerIdOfTheBean() throws Exception {
		assertEquals(501L, ((JSONObject) call(EntityOperation.ADD, null, new JSONObject("{dc_association:{id:501,accountid:7}}"))).get("customerid"));
	}

	@Test
	void convenienceOperationsMapAccountsAndCountThemWithTheServer() throws Exception {
		DCServerStandIn server = MSPDCAPIChannelTest.startServer(5);
		try {
			server.addCustomer(501, "Acme");
			rows("AccountDefinition", "ORG_ID", "ORG_NAME", 7L, "Acme Corp", 8L, "Globex");
			JSONObject mapped = (JSONObject) call(EntityOperation.ADD, "_add_account_mapping", new JSONObject().put("dc_association", new JSONObject().put("account", new JSONObject().put("id", 8))));
			assertEquals(1000L, mapped.getLong("customer_id"));
			call(EntityOperation.ADD, "_add_account_mapping", new JSONObject().put("dc_association", new JSONObject().put("account", new JSONObject().put("id", 7)).put("customer_id", 501)));
			JSONObject counts = (JSONObject) call(EntityOperation.GET, "_get_all_count", null);
			assertTrue(new JSONObject("{\"total_accounts\":2,\"unmapped_accounts\":0,\"mapped_accounts\":2,\"total_customers\":2}").similar(counts));
			assertEquals("Globex", new JSONObject(server.getRequests().get(0).getString("body")).getString("customerName"));
			server.addCustomer(502, "Initech");
			call(EntityOperation.ADD, "_add_account_mapping", new JSONObject().put("dc_association", new JSONObject().put("account", new JSONObject().put("id", 7)).put("customer_id", 502)));
			assertEquals(Set.of(501L), MSPDCAPIChannel.getInstance().getUnMappedCustomer().keySet());
			MSPDCAPIChannel.getInstance().addUpdateMapCustomerApi(new JSONObject().put("customerId", 501).put("IntegratedCustomerId", 7));
			assertEquals(3, ((JSONObject) call(EntityOperation.GET, "_get_total_customers", null)).getInt("total_customers"));
			call(EntityOperation.ADD, "_add_account_mapping", new JSONObject().put("dc_association", new JSONObject().put("account", new JSONObject().put("id", 8)).put("customer_id", 502)));
			assertEquals(7L, ((JSONArray) call(EntityOperation.GET, "_get_unmapped_accounts", null)).getJSONObject(0).getLong("id"));
			assertEquals(502L, ((JSONArray) call(EntityOperation.GET, "_get_mapped_accounts", null)).getJSONObject(0).getLong("customer_id"));
			assertEquals(2, ((JSONObject) call(EntityOperation.GET, "_get_total_accounts", null)).getInt("total_accounts"));
			assertEquals(4004, assertThrows(SDPAPIException.class, () -> call(EntityOperation.ADD, "_add_account_mapping", new JSONObject("{dc_association:{account:{id:7},customer_id:999}}"))).getStatusCode());
		} finally {
			server.stop();
		}
		assertEquals(4000, assertThrows(SDPAPIException.class, () -> call(EntityOperation.ADD, "_get_total_customers", null)).getStatusCode());
	}
}
