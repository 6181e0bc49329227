/*
 * Tests MSPDCAPIChannel against a local HTTP server started for each test. The server's address
 * and key are written into the DCServer GlobalConfig rows that the channel reads. Each test drives
 * the channel and then inspects the requests the server recorded, chiefly the x-customer header
 * that selects a customer. The tests cover customer mapping and deletion, choosing the header from
 * the current account, fetching a technician's key past a user limit, and the connection test.
 */
package com.calvodex.servicedesk.asset.dc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Store;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.test.StoreTestSupport;

public class MSPDCAPIChannelTest extends StoreTestSupport {
	private DCServerStandIn server;

	/** Starts the UEM server stand-in and points the channel's settings at it. */
	public static DCServerStandIn startServer(int userLimit) throws Exception {
		DCServerStandIn server = DCServerStandIn.start("admin-key", userLimit);
		// Each setting is a separate DCServer row in GlobalConfig, with the port taken from
		// whatever the server bound.
		for (String[] setting : new String[][] { { "PROTOCOL", "http" }, { "SERVER", "127.0.0.1" }, { "PORT", String.valueOf(server.getPort()) }, { "APIKEY", "admin-key" } }) {
			Store.insert("GlobalConfig", "CATEGORY", "DCServer", "PARAMETER", setting[0], "PARAMVALUE", setting[1]);
		}
		return server;
	}

	@BeforeEach
	void startServerForOneUser() throws Exception {
		// A limit of one user lets the key test show what happens when a second technician needs a
		// key.
		server = startServer(1);
	}

	@AfterEach
	void stopServer() {
		// Stopped after each test so its port is released before the next one starts.
		server.stop();
	}

	private static MSPDCAPIChannel channel() {
		// The cast fails unless getInstance returns the MSP channel in this setup.
		return (MSPDCAPIChannel) DCAPIChannel.getInstance();
	}

	private String header(int request) {
		// Null when the recorded request carried no such header; names are recorded in lower case,
		// since a sent X-Customer is read back as x-customer.
		return server.getRequests().get(request).getJSONObject("headers").optString("x-customer", null);
	}

	@Test
	void customersAreMappedDeletedAndGivenRemoteOffices() throws Exception {
		server.addCustomer(501, "Acme");
		server.addCustomer(502, "Globex");
		JSONObject customer = new JSONObject().put("customerId", 501);
		// Maps server customer 501 to integrated account 7; building a new object from toMap
		// leaves customer itself unchanged for the later calls.
		assertEquals("success", channel().addUpdateMapCustomerApi(new JSONObject(customer.toMap()).put("IntegratedCustomerId", 7)).getString("status"));
		// The search term glo matches only customer 502, regardless of case.
		assertEquals(Map.of(502L, "Globex"), channel().getUnMappedCustomer("glo"));
		// getMappedCustomer is keyed by account id, so 7 maps to 501.
		assertEquals(501L, channel().getMappedCustomer().get(7L));
		assertEquals("success", channel().addROApi(new JSONObject(customer.toMap()).put("remoteOfficeName", "Berlin")).getString("status"));
		assertEquals("success", channel().deleteAccountIntegrated(customer).getString("status"));
		assertTrue(channel().getMappedCustomer().isEmpty());
		// A second delete of the same customer reports failure.
		assertEquals("failure", channel().deleteAccountIntegrated(customer).getString("status"));
		assertTrue(channel().enableBundlingInEcMSP());
		// None of these administrative calls carries a customer header.
		server.getRequests().forEach(request -> assertFalse(request.getJSONObject("headers").has("x-customer")));
	}

	@Test
	void theCurrentAccountsCustomerGoesInTheXCustomerHeaderUnlessSkipped() throws Exception {
		Store.insert("DCAssociation", "ACCOUNTID", 7L, "CUSTOMERID", 501L);
		// The thread-local map holds account 7 under key 1, and account 7 is associated with
		// customer 501.
		MSPThreadLocal.set(new HashMap<>(Map.of("1", "7")));
		HashMap<String, String> headers = new HashMap<>(Map.of("Authorization", "admin-key"));
		channel().performHttpPut("/api/1.4/productMeta?product=UEM", headers, null, null);
		channel().performHttpGet("/api/1.4/productMeta?product=UEM", headers, null);
		headers.put("X-Customer", "9");
		channel().performHttpGet("/api/1.4/som/computers", headers, null);
		headers.remove("X-Customer");
		channel().performHttpGet("/api/1.4/som/computers", headers, null);
		// The PUT gets the account's customer 501 and the productMeta GET gets none. An explicit
		// X-Customer of 9 is kept, and once it is removed the header is 501 again.
		assertEquals("501", header(0));
		assertNull(header(1));
		assertEquals("9", header(2));
		assertEquals("501", header(3));
		MSPThreadLocal.set(null);
		// With no thread-local map, the customer id falls back to 1.
		assertEquals(1L, channel().getCustomerIdForAPICall());
	}

	@Test
	void aTechniciansKeyIsFetchedAfterOneSyncAndPastTheUserLimitFailsWith4004AfterOneRetry() throws Exception {
		callAs(3);
		Store.insert("AaaLogin", "USER_ID", 3L, "NAME", "ann lee", "DOMAINNAME", "_");
		String key = channel().getAPIKeyOfDCForUser();
		assertTrue(key.startsWith("key-"));
		List<JSONObject> requests = server.getRequests();
		// A lookup, addSDPUser, then a second lookup make three requests; a domain of _ sends no
		// domain parameter, and the first request goes out with customer 1.
		assertEquals(3, requests.size());
		assertEquals("ann lee", requests.get(0).getJSONObject("query").getString("user"));
		assertFalse(requests.get(0).getJSONObject("query").has("domain"));
		assertEquals("1", header(0));
		assertEquals("/api/1.4/userManagement/users/addSDPUser", requests.get(1).getString("path"));
		Store.getConnection().createStatement().execute("UPDATE AaaLogin SET DOMAINNAME = NULL");
		// After DOMAINNAME is cleared in the table, the same key still comes back.
		assertEquals(key, channel().getAPIKeyOfDCForUser());
		callAs(4);
		Store.insert("AaaLogin", "USER_ID", 4L, "NAME", "bob", "DOMAINNAME", "corp");
		// The second user exceeds the limit of one. The lookup is retried once after adding, both
		// lookups fail with 4004 and pass domain corp, and each failure adds a row to
		// AssetErrorLog.
		int before = requests.size(), logged = DataAccess.get("AssetErrorLog", null).size("AssetErrorLog");
		assertEquals(4004, assertThrows(SDPAPIException.class, () -> channel().getAPIKeyOfDCForUser()).getStatusCode());
		assertEquals(2, requests.stream().skip(before).filter(r -> r.getString("path").endsWith("getAPIKeyForSDPUser")).count());
		assertEquals("corp", requests.get(before).getJSONObject("query").getString("domain"));
		assertEquals(logged + 2, DataAccess.get("AssetErrorLog", null).size("AssetErrorLog"));
	}

	@Test
	void theTestConnectionChecksTheKey() throws Exception {
		// The connection test reports success only with the server's own key; a wrong key gives
		// failure.
		assertEquals("failure", channel().checkTestConnection("http", "127.0.0.1", (long) server.getPort(), "uem", "wrong-key", "UEM", false, null));
		assertEquals("success", channel().checkTestConnection("http", "127.0.0.1", (long) server.getPort(), "uem", "admin-key", "UEM", false, null));
	}
}
