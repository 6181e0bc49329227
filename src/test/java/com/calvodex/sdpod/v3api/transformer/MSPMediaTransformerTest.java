/*
 * Checks how the media transformer sets a media bean's field when the bean is reached through a
 * parent record and a reference field. fieldOf navigates from record 7 of the parent with the
 * given reference field, transforms a bean whose field starts as photo, and returns the resulting
 * field.
 */
package com.calvodex.sdpod.v3api.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.test.StoreTestSupport;

class MSPMediaTransformerTest extends StoreTestSupport {

	private static String fieldOf(String parent, String refField) throws Exception {
		NavigationInfo nav = new NavigationInfo(Entity.getByName(parent), 7L);
		nav.setRefField(new Field(refField, null, null));
		EntityBeanObject bean = new EntityBeanObject("media", new JSONObject().put("field", "photo"));
		Entity.getByName("media").getTransformerInstance().transformEntityJSON(bean, null, null, nav);
		return bean.getString("field");
	}

	@Test
	void anAccountImageIsNamedAfterItsReferringField() throws Exception {
		// Only the account parent with reference field head_image renames the field. Another
		// account field, or head_image under user, leaves photo in place.
		assertEquals("head_image", fieldOf("account", "head_image"));
		assertEquals("photo", fieldOf("account", "attachments"));
		assertEquals("photo", fieldOf("user", "head_image"));
	}
}
