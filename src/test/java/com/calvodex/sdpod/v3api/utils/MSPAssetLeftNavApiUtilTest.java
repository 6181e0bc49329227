/*
 * Checks that the asset left navigation drops barcode and asset_replenishment for a caller with
 * the SDAccountManager role, leaving only workstation, while an SDAdmin keeps barcode.
 */
package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.test.StoreTestSupport;

class MSPAssetLeftNavApiUtilTest extends StoreTestSupport {

	@Test
	void accountManagersLoseBarcodeAndReplenishment() throws Exception {
		JSONObject nav = new JSONObject("{barcode:{},asset_replenishment:{},workstation:{}}");
		callAs(1, "SDAccountManager");
		assertEquals(Set.of("workstation"), AssetLeftNavApiUtil.getInstance().getLeftNavDetails(nav).keySet());
		callAs(2, "SDAdmin");
		assertTrue(AssetLeftNavApiUtil.getInstance().getLeftNavDetails(nav).has("barcode"));
	}
}
