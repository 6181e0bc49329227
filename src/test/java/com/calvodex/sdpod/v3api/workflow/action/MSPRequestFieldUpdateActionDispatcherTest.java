/*
 * Tests how RequestFieldUpdateActionDispatcher rewrites a workflow field update for an
 * MSPWorkOrder against the existing request. A contract given by name is resolved to the id of
 * that account's active contract. An account change prunes assets that neither belong to nor are
 * shared with the new account. The flag passed to ActionDetail decides whether a contract already
 * set on the request is overridden.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.test.StoreTestSupport;

class MSPRequestFieldUpdateActionDispatcherTest extends StoreTestSupport {

	/** The update of the field, as the workflow's field update action prepares it for the existing request. */
	private static EntityBeanObject process(boolean override, String existing, String update) throws Exception {
		return RequestFieldUpdateActionDispatcher.getInstance(new WorkFlowExecutionIO(), new ActionDetail(override)).execute(new MSPWorkOrder(new JSONObject(existing)), new MSPWorkOrder(new JSONObject(update)));
	}

	private static String contract(boolean override, String existing, String name) throws Exception {
		// org.json accepts unquoted keys and values, so the contract name is spliced into the
		// update text as it stands.
		return process(override, existing, "{accountcontract:{name:" + name + "}}").get("accountcontract").toString();
	}

	@Test
	void aContractNameBecomesTheAccountsActiveContract() throws Exception {
		Store.insert("AccountContract", "CONTRACTID", 7L, "ACCOUNTID", 1L, "CONTRACTNAME", "Gold", "ISACTIVE", true);
		Store.insert("AccountContract", "CONTRACTID", 8L, "ACCOUNTID", 1L, "CONTRACTNAME", "Silver", "ISACTIVE", false);
		// The request has no contract yet, so Gold, the active contract of account 1, is replaced
		// by its id 7.
		assertEquals("{\"id\":7}", contract(false, "{account:{id:1}}", "Gold"));
		// Without override, a request that already has contract 9 leaves the update as a plain
		// name.
		assertEquals("{\"name\":\"Gold\"}", contract(false, "{account:{id:1},accountcontract:{id:9}}", "Gold"));
		// With override the name is resolved even though contract 9 is already set.
		assertEquals("{\"id\":7}", contract(true, "{account:{id:1},accountcontract:{id:9}}", "Gold"));
		// Silver is inactive, so no id is found and the name stays as given.
		assertEquals("{\"name\":\"Silver\"}", contract(true, "{account:{id:1}}", "Silver"));
	}

	@Test
	void anAccountChangeDropsAssetsOfOtherAccountsUnlessShared() throws Exception {
		// Asset 21 belongs to account 2, and assets 22 and 23 to account 1; asset 22 is also
		// shared with account 2.
		rows("ResourceAccountMapping", "RESOURCEID", "ACCOUNTID", 21L, 2L, 22L, 1L, 23L, 1L);
		Store.insert("ShareAssetsToAccountMapping", "RESOURCEID", 22L, "ACCOUNTID", 2L);
		String existing = "{account:{id:1},assets:[{id:21},{id:22},{id:23}]}";
		// Moving to account 2 keeps 21, which it owns, and 22, which is shared with it, and drops
		// 23.
		assertEquals("[{\"id\":21},{\"id\":22}]", process(false, existing, "{account:{id:2}}").get("assets").toString());
		// Account 3 owns and shares nothing, so every asset is dropped; a null account empties the
		// list too.
		assertEquals("[]", process(false, existing, "{account:{id:3}}").get("assets").toString());
		assertEquals("[]", process(false, existing, "{account:null}").get("assets").toString());
	}
}
