package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.test.StoreTestSupport;

class MSPAssetLeftNavApiUtilTest extends StoreTestSupport {

	@Test
	void accountManagersLoseBarcodeAndReplenishment() throws Exception {
		AssetLeftNavApiUtil util = AssetLeftNavApiUtil.getInstance();
		callAs(1, "SDAccountManager");
		assertTrue(util.isKeyExcluded("barcode", new JSONObject()));
		assertTrue(util.isKeyExcluded("asset_replenishment", new JSONObject()));
		assertFalse(util.isKeyExcluded("workstation", new JSONObject()));
		callAs(2, "SDAdmin");
		assertFalse(util.isKeyExcluded("barcode", new JSONObject()));
	}
}
