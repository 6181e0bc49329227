/*
 * Covers global personalization. A list search on key matches regardless of case. An ADD of the
 * landing_page key is authorized only while FeatureConfigurator.IS_LANDING_PAGE_ENABLED is true,
 * and other keys pass either way.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.test.StoreTestSupport;

class MSPGlobalPersonalizeHandlerTest extends StoreTestSupport {

	/**
	 * Asks isAuthorized directly, with null for the second and third arguments, without running
	 * the operation.
	 */
	private static boolean maySave(String key) throws Exception {
		APIRequest request = new APIRequest("global_personalization", EntityOperation.ADD, null, null, new JSONObject().put("global_personalization", new JSONObject().put("key", key)));
		return request.entity.getHandlerInstance().isAuthorized(request.authInfo, null, null, request);
	}

	@Test
	void aKeyIsSearchedWhateverItsCase() throws Exception {
		rows("GlobalPersonalization", "KEY", "VALUE", "Landing_Page", "dashboard", "theme", "dark");
		// Searching for "landing_page" finds the stored "Landing_Page" and nothing else.
		APIRequest request = new APIRequest("global_personalization", EntityOperation.GET, null, null, new JSONObject("{list_info:{search_fields:{key:landing_page}}}"));
		request.entity.getHandlerInstance().handleAPICall(request);
		JSONArray list = (JSONArray) request.result.er.getData();
		assertEquals("dashboard", list.query("/0/value"));
		assertEquals(1, list.length());
	}

	@Test
	void theLandingPageIsSavedOnlyWhileItsFeatureIsOn() throws Exception {
		// The static flag is saved here and restored in finally, so later tests see its original
		// value.
		boolean enabled = FeatureConfigurator.IS_LANDING_PAGE_ENABLED;
		try {
			FeatureConfigurator.IS_LANDING_PAGE_ENABLED = false;
			assertFalse(maySave("landing_page"));
			// With the flag off, only landing_page is refused and "theme" still passes.
			assertTrue(maySave("theme"));
			FeatureConfigurator.IS_LANDING_PAGE_ENABLED = true;
			assertTrue(maySave("landing_page"));
		} finally {
			FeatureConfigurator.IS_LANDING_PAGE_ENABLED = enabled;
		}
	}
}
