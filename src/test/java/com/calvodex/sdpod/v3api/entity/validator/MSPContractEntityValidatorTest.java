package com.calvodex.sdpod.v3api.entity.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.test.StoreTestSupport;

class MSPContractEntityValidatorTest extends StoreTestSupport {

	@BeforeEach
	void contractsAndAssets() throws Exception {
		callAs(1, "SDAdmin");
		rows("ContractAccountMapping", "CONTRACTID", "ACCOUNTID", 10L, 7L, 20L, 8L);
		rows("ResourceAccountMapping", "RESOURCEID", "ACCOUNTID", 100L, 7L, 200L, 8L, 300L, 8L);
		Store.insert("ShareAssetsToAccountMapping", "RESOURCEID", 300L, "ACCOUNTID", 7L);
	}

	private static EntityBeanObject bean(Long parent, long... assets) {
		JSONObject json = new JSONObject().put("account", new JSONObject().put("id", 7L));
		if (parent != null) {
			json.put("parent_contract", new JSONObject().put("id", parent));
		}
		JSONArray arr = new JSONArray();
		for (long asset : assets) {
			arr.put(new JSONObject().put("id", asset));
		}
		return new EntityBeanObject("contract", json.put("assets", arr));
	}

	private static void validate(EntityOperation op, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		APIContext.setAPIRequest(new APIRequest("contract", op, null, null, new JSONObject()));
		Entity.getByName("contract").getValidatorInstance().validateAndPreProcess(oldBean, newBean);
	}

	@Test
	void ownAndSharedAssetsAndAParentOfTheAccountPass() throws Exception {
		validate(EntityOperation.ADD, null, bean(10L, 100, 300));
	}

	@Test
	void anAssetOrParentOfAnotherAccountIsRefused() throws Exception {
		SDPAPIException asset = assertThrows(SDPAPIException.class, () -> validate(EntityOperation.ADD, null, bean(10L, 100, 200)));
		assertEquals(4001, asset.getStatusCode());
		assertEquals("assets", asset.getField());
		SDPAPIException parent = assertThrows(SDPAPIException.class, () -> validate(EntityOperation.ADD, null, bean(20L)));
		assertEquals("parent_contract", parent.getField());
	}

	@Test
	void anUpdateChecksOnlyChangedFields() throws Exception {
		validate(EntityOperation.UPDATE, bean(20L, 200), bean(20L, 200));
		assertEquals(4001, assertThrows(SDPAPIException.class, () -> validate(EntityOperation.UPDATE, bean(20L, 100), bean(20L, 200))).getStatusCode());
	}
}
