package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.test.StoreTestSupport;

class MSPMediaHandlerTest extends StoreTestSupport {

	private static APIRequest logoCall(String parent, String field) throws Exception {
		APIRequest request = new APIRequest("media", EntityOperation.GET, null, field, null);
		request.navigationInfo = new NavigationInfo(Entity.getByName(parent), 7L);
		request.navigationInfo.setRefField(new Field(field, "AccountDefinition", field.toUpperCase()));
		return request;
	}

	private static String servedField(APIRequest request) throws Exception {
		((MSPMediaHandler) request.entity.getHandlerInstance()).handleAPICall(request);
		return ((JSONObject) request.result.er.getData()).getString("field");
	}

	@Test
	void anAccountLogoIsServedAsAPlainMediaCall() throws Exception {
		APIRequest request = logoCall("account", "log_image");
		assertEquals("log_image", servedField(request));
		assertNull(request.convenienceOperationName);

		APIRequest own = logoCall("account", "head_image");
		own.inputData.setParams(new HashMap<>(java.util.Map.of("field", new String[] { "logo_small" })));
		assertEquals("logo_small", servedField(own));

		assertEquals(4000, assertThrows(SDPAPIException.class, () -> servedField(logoCall("request", "log_image"))).getStatusCode());
	}
}
