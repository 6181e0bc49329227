/*
 * Tests the account_template handler's named GET operations, which fetch the template mapped to a
 * type, together with its list, update and add paths. A template is a TemplateDefinition row, its
 * field defaults are TemplateFieldValues rows, and an AccountTemplates row maps a type to it. The
 * SCP edition property is always cleared in finally.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.test.StoreTestSupport;

class AccountTemplateHandlerTest extends StoreTestSupport {

	/**
	 * Runs the named operation and returns the whole result JSON, response_status included, not
	 * only the data.
	 */
	private static JSONObject operation(String name) throws Exception {
		APIRequest request = new APIRequest("account_template", EntityOperation.GET, null, name, null);
		return request.entity.getHandlerInstance().handleOperation(request).er.getResultJSON(EntityOperation.GET);
	}

	/**
	 * Stores a template named after its type, one field default, and the type mapping the named
	 * operations look up.
	 */
	private static void template(long id, String type, String field, String value) throws Exception {
		Store.insert("TemplateDefinition", "TEMPLATE_ID", id, "TEMPLATENAME", type);
		Store.insert("TemplateFieldValues", "TEMPLATE_ID", id, "FIELD_NAME", field, "DEFAULT_VALUE", value);
		Store.insert("AccountTemplates", "TEMPLATETYPE", type, "TEMPLATE_ID", id);
	}

	@Test
	void theAccountsOperationGivesTheMappedTemplate() throws Exception {
		callAs(1, "SDAdmin");
		// domain_name is stored as the text [] and comes back as a JSON array, both from the named
		// operation and from the plain list.
		template(3, "accounts", "domain_name", "[]");
		JSONObject template = operation("accounts").getJSONObject("account_template");
		assertEquals("accounts", template.getString("templatename"));
		assertTrue(template.getJSONObject("account").get("domain_name") instanceof JSONArray);
		APIRequest list = new APIRequest("account_template", EntityOperation.GET, null, null, null);
		list.entity.getHandlerInstance().handleAPICall(list);
		assertTrue(((JSONArray) list.result.er.getData()).query("/0/account/domain_name") instanceof JSONArray);
		// With no account_info template, the failure is reported inside the result as 4004, not
		// thrown. subaccounts outside SCP is thrown as 4000.
		JSONObject failed = operation("account_info").getJSONObject("response_status");
		assertEquals("4004 The operation could not be completed.", failed.query("/messages/0/status_code") + " " + failed.query("/messages/0/message"));
		assertEquals(4000, assertThrows(SDPAPIException.class, () -> operation("subaccounts")).getStatusCode());
	}

	@Test
	void underSCPSubaccountTemplatesAndAccountManagersAreTrimmed() throws Exception {
		System.setProperty("license.edition", "SCP");
		try {
			callAs(1, "SDAdmin");
			// The stored manager has id, name and email_id; under SCP only id and name come back.
			template(3, "accounts", "account_manager", "{\"id\":7,\"name\":\"Ann\",\"email_id\":\"ann@example.com\"}");
			template(4, "subaccounts", "description", "Branch");
			assertTrue(new JSONObject("{id:7,name:'Ann'}").similar(operation("accounts").getJSONObject("account_template").getJSONObject("account").get("account_manager")));
			assertEquals("Branch", operation("subaccounts").getJSONObject("account_template").getJSONObject("subaccount").getString("description"));
			// Under SCP, the subaccounts template is served under the subaccount key. Its
			// pick-list defaults, the text {} and the empty object, are kept as empty strings, and
			// Gold stays Gold.
			APIRequest update = new APIRequest("account_template", EntityOperation.UPDATE, 4L, null, new JSONObject("{account_template:{subaccount:{accountudf_fields:{udf_pick_1:'{}',udf_pick_2:{},udf_pick_3:'Gold'}}}}"));
			update.entity.getHandlerInstance().handleAPICall(update);
			JSONObject udf = (JSONObject) operation("subaccounts").query("/account_template/subaccount/accountudf_fields");
			assertEquals("", udf.get("udf_pick_1") + "" + udf.get("udf_pick_2"));
			assertEquals("Gold", udf.get("udf_pick_3"));
		} finally {
			System.clearProperty("license.edition");
		}
	}

	@Test
	void anEmptyMultiselectDefaultIsAnEmptyList() throws Exception {
		// A null multiselect inside accountudf_fields is stored as the text [], while one directly
		// under account stays null.
		APIRequest add = new APIRequest("account_template", EntityOperation.ADD, null, null, new JSONObject("{account_template:{account:{udf_multiselect_2:null,accountudf_fields:{udf_multiselect_1:null}}}}"));
		add.entity.getHandlerInstance().handleAPICall(add);
		JSONObject account = ((JSONObject) add.result.er.getData()).getJSONObject("account");
		assertEquals("[]", account.getJSONObject("accountudf_fields").get("udf_multiselect_1"));
		assertTrue(account.isNull("udf_multiselect_2"));
		// The account_group_template handler names account_group as the entity its templates are
		// for.
		assertEquals("account_group", ((TemplateHandler) Entity.getByName("account_group_template").getHandlerInstance()).getEntityNameForTemplate());
	}
}
