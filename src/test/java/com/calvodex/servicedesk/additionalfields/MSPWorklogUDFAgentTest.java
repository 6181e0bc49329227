/*
 * Tests the worklog agent in two respects. Whether an additional field may reference other
 * entities depends on FeatureConfigurator.ENABLE_WORKLOG_UDF_REFER_ENTITIES. Adding, updating and
 * deleting a field keeps the default worklog template in step. The flag is a static field shared
 * by every test, so it is switched off after each one.
 */
package com.calvodex.servicedesk.additionalfields;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtilTest;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.test.StoreTestSupport;

class MSPWorklogUDFAgentTest extends StoreTestSupport {
	/**
	 * A single-line field with no default that references asset; it is shared by all tests, and
	 * the update case works on a copy of it.
	 */
	private static final EntityBeanObject FIELD = new EntityBeanObject("udf_field", new JSONObject("{id:61,name:udf_61,field_type:'Single Line',default_value:null,reference_entity:{name:asset}}"));

	@AfterEach
	void referEntitiesOff() {
		// Switches the static flag off again, so enabling it in one test cannot leak into another.
		FeatureConfigurator.ENABLE_WORKLOG_UDF_REFER_ENTITIES = false;
	}

	private static void authorize(EntityOperation operation) throws Exception {
		APIRequest request = new APIRequest("udf_field", operation, null, null, null);
		DefaultUDFAgent.getUDFAgent("worklog").fieldsAuthorization(request.authInfo, FIELD, request);
	}

	@Test
	void referenceEntitiesOnlyWithTheFeature() throws Exception {
		assertNull(DefaultUDFAgent.getUDFAgent("worklog").getEntitiesToRefer(FIELD, "worklog"));
		// With the feature off, authorizing the add of a referring field fails with status 4001,
		// while an update of the same field passes.
		assertEquals(4001, assertThrows(SDPAPIException.class, () -> authorize(EntityOperation.ADD)).getStatusCode());
		authorize(EntityOperation.UPDATE);
		FeatureConfigurator.ENABLE_WORKLOG_UDF_REFER_ENTITIES = true;
		// With the feature on, the referable entities are user and asset, in that order.
		assertEquals("[\"user\",\"asset\"]", DefaultUDFAgent.getUDFAgent("worklog").getEntitiesToRefer(FIELD, "worklog").toString());
		authorize(EntityOperation.ADD);
	}

	@Test
	void theDefaultTemplateFollowsAddedAndDeletedFields() throws Exception {
		DefaultUDFAgent agent = DefaultUDFAgent.getUDFAgent("worklog");
		// Before any template exists, the add hook must not throw.
		assertDoesNotThrow(() -> agent.fieldsPostDBOperations(new EntityEvent(EventType.ADD, null, FIELD, null)));
		MSPWorklogUtilTest.worklogTemplate();
		Criteria additional = new Criteria(Column.getColumn("SectionConfig", "NAME"), "Additional Fields", 0);
		agent.fieldsPostDBOperations(new EntityEvent(EventType.ADD, null, FIELD, null));
		// FIELDATTRIBUTES holds a JSON array; the new field is its first entry, placed at row 1,
		// column 1.
		JSONObject position = new JSONArray(DataAccess.get("SectionConfig", additional).getFirstValue("SectionConfig", "FIELDATTRIBUTES").toString()).getJSONObject(0).getJSONObject("position");
		assertEquals("1,1", position.getInt("row") + "," + position.getInt("col"));
		// The new bean has default none and the old bean is the original field; the update copies
		// that default into TemplateFieldValues.
		agent.fieldsPostDBOperations(new EntityEvent(EventType.UPDATE, null, new EntityBeanObject("udf_field", new JSONObject(FIELD.toString()).put("default_value", "none")), FIELD));
		assertEquals("none", DataAccess.get("TemplateFieldValues", null).getFirstValue("TemplateFieldValues", "DEFAULT_VALUE"));
		agent.fieldsPostDBOperations(new EntityEvent(EventType.DELETE, null, null, FIELD));
		// Deleting the only field removes the Additional Fields section row entirely.
		assertEquals(0, DataAccess.get("SectionConfig", additional).size("SectionConfig"));
	}
}
