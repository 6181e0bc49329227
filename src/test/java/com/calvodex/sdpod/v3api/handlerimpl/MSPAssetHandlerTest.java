/*
 * Covers the asset handler across accounts: sharing an asset of the provider account to a set of
 * accounts, the assets offered on a request form, the account field's metainfo, and the users
 * offered for an asset. Fixtures insert account, site, department and resource rows into the
 * store. Helpers then either call handleOperation directly or run the full handleAPICall path, and
 * read back the response data or the stored share rows.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.test.StoreTestSupport;

class MSPAssetHandlerTest extends StoreTestSupport {

	private static AssetHandler handler() throws Exception {
		return (AssetHandler) Entity.getByName("asset").getHandlerInstance();
	}

	/** Account 1 is the MSP organization, 7 a customer whose sites are 30 and 31. */
	private static void accounts() throws Exception {
		Store.insert("AccountDefinition", "ORG_ID", 1L, "ORG_NAME", "Provider", "ISMSPORG", true);
		Store.insert("AccountDefinition", "ORG_ID", 7L, "ORG_NAME", "Acme");
		rows("AccountSiteMapping", "ACCOUNTID", "SITEID", 7L, 30L, 7L, 31L);
	}

	/**
	 * Inserts a resource, whose site may be null for none, and maps it to the owning account.
	 */
	private static void asset(long id, long account, Long site) throws Exception {
		Store.insert("Resources", "RESOURCEID", id, "SITEID", site);
		Store.insert("ResourceAccountMapping", "RESOURCEID", id, "ACCOUNTID", account);
	}

	/**
	 * Issues an UPDATE with the share operation on the asset and calls handleOperation directly.
	 * Returns the response_status object, which holds either a status or messages with status
	 * codes.
	 */
	private static JSONObject share(long assetId, JSONArray accountIds) throws Exception {
		APIRequest request = new APIRequest("asset", EntityOperation.UPDATE, assetId, "_share_asset_to_accounts", new JSONObject().put("account_ids", accountIds));
		return handler().handleOperation(request).er.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status");
	}

	/** The data of a request of the entity to the operation, with the URL parameters (name, value, ...). */
	private static Object serve(String entity, String operation, JSONObject input, String... params) throws Exception {
		return serve(entity, null, operation, input, params);
	}

	/** The same, on the stored entity of the id (an UPDATE) when there is one. */
	private static Object serve(String entity, Long id, String operation, JSONObject input, String... params) throws Exception {
		// A null id makes an ADD; any id makes an UPDATE on that stored record.
		APIRequest request = new APIRequest(entity, id == null ? EntityOperation.ADD : EntityOperation.UPDATE, id, operation, input);
		// params alternate name and value, so an odd-length array throws at params[i + 1].
		for (int i = 0; i < params.length; i += 2) {
			request.inputData.getParams().put(params[i], new String[] { params[i + 1] });
		}
		request.entity.getHandlerInstance().handleAPICall(request);
		return request.result.er.getData();
	}

	/**
	 * Collects the account ids of the asset's share rows, in the order the store returns them.
	 */
	private static List<Long> sharedTo(long assetId) throws Exception {
		List<Long> ids = new ArrayList<>();
		DataAccess.get("ShareAssetsToAccountMapping", new Criteria(Column.getColumn("ShareAssetsToAccountMapping", "RESOURCEID"), assetId, 0)).getRows("ShareAssetsToAccountMapping").forEachRemaining(r -> ids.add(((Row) r).getLong("ACCOUNTID")));
		return ids;
	}

	@Test
	void anMSPAssetIsSharedToExactlyTheListedAccounts() throws Exception {
		accounts();
		asset(10, 1, null);
		asset(11, 7, null);
		Store.insert("ShareAssetsToAccountMapping", "RESOURCEID", 10L, "ACCOUNTID", 9L);
		// A numeric 7 and a string "8" are both taken, and the earlier share to 9 is replaced, so
		// exactly [7, 8] remain.
		assertEquals("success", share(10, new JSONArray().put(7).put("8")).getString("status"));
		assertEquals(List.of(7L, 8L), sharedTo(10));
		// An empty list is refused with 4012 in the first message.
		assertEquals(4012, share(10, new JSONArray()).query("/messages/0/status_code"));
		// The result is not checked. The next assertion shows that a list holding a non-numeric
		// "x" leaves the earlier shares untouched, so 9 is not added either.
		share(10, new JSONArray().put(9).put("x"));
		assertEquals(List.of(7L, 8L), sharedTo(10));
		// Asset 11 belongs to account 7, not to the provider, so sharing it fails with 4001 and no
		// share rows appear.
		assertEquals(4001, share(11, new JSONArray().put(1)).query("/messages/0/status_code"));
		assertEquals(List.of(), sharedTo(11));
	}

	@Test
	void aRequesterIsOfferedTheAssetsOfTheSiteAndThoseSharedToTheAccount() throws Exception {
		accounts();
		// Requester 5 sits in department 40 at site 30 and is mapped to account 7.
		Store.insert("AaaUser", "USER_ID", 5L, "DEPTID", 40L);
		Store.insert("DepartmentDefinition", "DEPTID", 40L, "SITEID", 30L);
		Store.insert("RequesterAccountMapping", "USERID", 5L, "ACCOUNTID", 7L);
		asset(10, 7, 30L);
		asset(11, 7, 31L);
		asset(12, 1, null);
		asset(13, 1, null);
		Store.insert("ShareAssetsToAccountMapping", "RESOURCEID", 12L, "ACCOUNTID", 7L);
		JSONObject request = new JSONObject("{request:{requester:{id:5}}}");
		// Offered: 10, at site 30 of account 7, and 12, a provider asset shared to 7. Left out:
		// 11, at site 31, and 13, which is not shared.
		assertEquals("[10,12]", serve("request", "allowed_values", request, "field", "asset").toString());
		Store.insert("WorkOrder", "WORKORDERID", 50L, "REQUESTERID", 5L);
		Store.insert("RequestMaintenance", "MAINTENANCEID", 51L, "REQUESTERID", 5L);
		// The requester is taken from stored work order 50 here, from maintenance 51 next, and
		// then from the user.id search criteria. All three give the same list.
		assertEquals("[10,12]", serve("request", 50L, "allowed_values", new JSONObject("{request:{}}"), "field", "asset").toString());
		assertEquals("[10,12]", serve("request_maintenance", 51L, "allowed_values", null, "field", "asset").toString());
		assertEquals("[10,12]", serve("request", "allowed_values", new JSONObject("{request:{},list_info:{search_criteria:{field:'user.id',value:5}}}"), "field", "asset").toString());
		// With View_All_Sites set, every site of the account counts, so 11 at site 31 joins the
		// list.
		Store.insert("GlobalConfig", "CATEGORY", "Requester_WOAssetView", "PARAMETER", "View_All_Sites", "PARAMVALUE", "true");
		assertEquals("[10,11,12]", serve("request", "allowed_values", request, "field", "asset").toString());
	}

	@Test
	void theAccountFieldIsNotMandatory() throws Exception {
		assertEquals(false, ((JSONObject) serve("asset", "metainfo", null)).query("/metainfo/fields/account/mandatory"));
	}

	@Test
	void anMSPAssetOfANonMSPUserMayGoToUsersOfAnyAccount() throws Exception {
		accounts();
		// User 5 belongs to account 7 and user 6 to the provider account 1.
		for (long userId : new long[] { 5, 6 }) {
			Store.insert("AaaUser", "USER_ID", userId);
			Store.insert("RequesterAccountMapping", "USERID", userId, "ACCOUNTID", userId == 5 ? 7L : 1L);
		}
		assertEquals("[6]", serve("asset", "allowed_values", new JSONObject("{asset:{account:{id:1},user:{id:6}}}"), "field", "user", "refer_entity", "orguser").toString());
		// Even with account 1 chosen, picking user 5 of account 7 yields a list that starts with
		// both users.
		assertTrue(serve("asset", "allowed_values", new JSONObject("{asset:{account:{id:1},user:{id:5}}}"), "field", "user", "refer_entity", "orguser").toString().startsWith("[5,6"));
	}
}
