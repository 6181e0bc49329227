/*
 * Checks that contract writes keep assets and a parent contract within the contract's account.
 * Every test starts from the same mappings: contract 10 and asset 100 belong to account 7, and
 * contract 20 and assets 200 and 300 to account 8. Asset 300 is also shared with account 7. Writes
 * go through the contract handler, and refusals are read from the thrown SDPAPIException's code
 * and field.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.test.StoreTestSupport;

class MSPContractEntityValidatorTest extends StoreTestSupport {

	@BeforeEach
	void contractsAndAssets() throws Exception {
		callAs(1, "SDAdmin");
		rows("ContractAccountMapping", "CONTRACTID", "ACCOUNTID", 10L, 7L, 20L, 8L);
		rows("ResourceAccountMapping", "RESOURCEID", "ACCOUNTID", 100L, 7L, 200L, 8L, 300L, 8L);
		Store.insert("ShareAssetsToAccountMapping", "RESOURCEID", 300L, "ACCOUNTID", 7L);
	}

	/**
	 * Builds a contract named Gold for account 7, with an optional parent and one {id} entry per
	 * asset. The assets array is always present and is empty when no ids are given.
	 */
	private static JSONObject contract(Long parent, long... assets) {
		JSONObject json = new JSONObject().put("name", "Gold").put("account", new JSONObject().put("id", 7L));
		if (parent != null) {
			json.put("parent_contract", new JSONObject().put("id", parent));
		}
		JSONArray arr = new JSONArray();
		for (long asset : assets) {
			arr.put(new JSONObject().put("id", asset));
		}
		return json.put("assets", arr);
	}

	/** The contract as the request entry gives it back. */
	private static JSONObject write(EntityOperation op, Long id, JSONObject contract) throws Exception {
		APIRequest request = new APIRequest("contract", op, id, null, new JSONObject().put("contract", contract));
		request.entity.getHandlerInstance().handleAPICall(request);
		return (JSONObject) request.result.er.getData();
	}

	private static SDPAPIException refused(EntityOperation op, Long id, JSONObject contract) {
		return assertThrows(SDPAPIException.class, () -> write(op, id, contract));
	}

	@Test
	void ownAndSharedAssetsAndAParentOfTheAccountPassAndTheAccountIsKept() throws Exception {
		// Adds with parent 10 and assets 100 (its own) and 300 (shared to 7), then reads the new
		// id back through a GET.
		JSONObject stored = write(EntityOperation.GET, write(EntityOperation.ADD, null, contract(10L, 100, 300)).getLong("id"), null);
		assertEquals("Gold", stored.getString("name"));
		assertEquals(7L, stored.getJSONObject("account").getLong("id"));
		assertEquals(10L, stored.query("/parent_contract/id"));
	}

	@Test
	void anAssetOrParentOfAnotherAccountIsRefused() throws Exception {
		// Asset 200 belongs only to account 8, so the add fails with 4001 on assets. Parent 20 of
		// account 8 fails on parent_contract.
		SDPAPIException asset = refused(EntityOperation.ADD, null, contract(10L, 100, 200));
		assertEquals(4001, asset.getStatusCode());
		assertEquals("assets", asset.getField());
		assertEquals("parent_contract", refused(EntityOperation.ADD, null, contract(20L)).getField());
	}

	@Test
	void anUpdateChecksChangedFieldsAgainstTheStoredAccount() throws Exception {
		long id = write(EntityOperation.ADD, null, contract(null, 100)).getLong("id");
		// An update giving only the name passes. The account is then taken from the stored
		// contract, so adding asset 200 of account 8 is refused.
		write(EntityOperation.UPDATE, id, new JSONObject().put("name", "Silver"));
		assertEquals(4001, refused(EntityOperation.UPDATE, id, new JSONObject().put("assets", new JSONArray().put(new JSONObject().put("id", 200)))).getStatusCode());
	}
}
