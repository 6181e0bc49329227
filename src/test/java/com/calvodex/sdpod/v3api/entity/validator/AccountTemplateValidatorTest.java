/*
 * Checks that the account_template validator flattens pick-list defaults under
 * account.accountudf_fields into plain names, leaving other fields alone.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

class AccountTemplateValidatorTest {

	@Test
	void pickListDefaultsAreFlattenedToNames() throws Exception {
		// Covers a name object, the same object as JSON text, plain text, JSON null and a non-pick
		// field.
		EntityBeanObject template = new EntityBeanObject("account_template", new JSONObject("{account:{accountudf_fields:{udf_pick_1:{name:'Gold'},udf_pick_2:'{\"name\":\"Silver\"}',udf_pick_3:'plain',udf_pick_4:null,udf_char_1:'x'}}}"));
		Entity.getByName("account_template").getValidatorInstance().validateAndPreProcess(null, template);
		JSONObject udf = template.getJSONObject("account").getJSONObject("accountudf_fields");
		// Expected in order: Gold, Silver, plain, an empty string for the null (nothing between
		// the commas), and udf_char_1 left as x.
		assertEquals("[Gold, Silver, plain, , x]", java.util.List.of(udf.get("udf_pick_1"), udf.get("udf_pick_2"), udf.get("udf_pick_3"), udf.get("udf_pick_4"), udf.get("udf_char_1")).toString());
	}
}
