/*
 * Covers serving an account image through the media entity. A GET on media under account 7, whose
 * ref field is named after an AccountDefinition column, is answered as a plain media call. It
 * fails with 4007 when the media is not the account's image and with 4000 under a non-account
 * parent.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.*;
import com.calvodex.sdpod.v3api.entity.*;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.test.StoreTestSupport;

class MSPMediaHandlerTest extends StoreTestSupport {

	/**
	 * Builds the request without running it. The field serves as the operation name and as the ref
	 * field, mapped to the upper-cased column; for example, log_image maps to LOG_IMAGE.
	 */
	private static APIRequest logoCall(String parent, String field, long mediaId) throws Exception {
		APIRequest request = new APIRequest("media", EntityOperation.GET, mediaId, field, null);
		request.navigationInfo = new NavigationInfo(Entity.getByName(parent), 7L);
		request.navigationInfo.setRefField(new Field(field, "AccountDefinition", field.toUpperCase()));
		return request;
	}

	private static JSONObject served(APIRequest request) throws Exception {
		request.entity.getHandlerInstance().handleAPICall(request);
		return (JSONObject) request.result.er.getData();
	}

	@Test
	void anAccountLogoIsServedAsAPlainMediaCall() throws Exception {
		Store.insert("Media", "MEDIAID", 9L, "FILENAME", "acme.png", "CONTENT", "png-bytes");
		Store.insert("Media", "MEDIAID", 8L, "FILENAME", "globex.png");
		Store.insert("AccountDefinition", "ORG_ID", 7L, "HEAD_IMAGE", 9L, "LOG_IMAGE", 9L);
		APIRequest request = logoCall("account", "log_image", 9);
		JSONObject media = served(request);
		assertEquals("[log_image, acme.png, png-bytes]", java.util.List.of(media.get("field"), media.get("filename"), media.get("content")).toString());
		// The request was created with "log_image" as its operation name, yet after serving that
		// name is null.
		assertNull(request.convenienceOperationName);

		APIRequest own = logoCall("account", "head_image", 9);
		// The map is wrapped in a HashMap so it can be changed. A field URL parameter of
		// logo_small does not replace the ref field.
		own.inputData.setParams(new HashMap<>(java.util.Map.of("field", new String[] { "logo_small" })));
		assertEquals("head_image", served(own).getString("field"));
		// Media 8 is neither image of account 7, so the call fails with 4007.
		assertEquals(4007, assertThrows(SDPAPIException.class, () -> served(logoCall("account", "log_image", 8))).getStatusCode());
		assertEquals(4000, assertThrows(SDPAPIException.class, () -> served(logoCall("request", "log_image", 9))).getStatusCode());
	}
}
