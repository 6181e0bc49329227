/*
 * Tests the account validator's preprocessing and refusals, and the account handler's operations,
 * against the test store. Each case picks the caller with callAs and registers an APIRequest in
 * APIContext. It then runs validateAndPreProcess directly or a full handleAPICall. Refusals are
 * checked through the status code or field of the SDPAPIException. The license edition and setup
 * system properties are always cleared in finally, so later tests see the default edition.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.*;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.*;
import com.calvodex.test.StoreTestSupport;

class AccountEntityValidatorTest extends StoreTestSupport {

	/**
	 * Wraps JSON text as an account bean. org.json parsing is lenient, so the unquoted keys and
	 * single quotes used throughout are accepted.
	 */
	private static EntityBeanObject bean(String json) {
		return new EntityBeanObject("account", new JSONObject(json));
	}

	/**
	 * Makes the request the current one in APIContext. validate passes no request, so this is the
	 * request the validator sees and writes transient values to.
	 */
	private static APIRequest request(String entity, EntityOperation op, Long id) throws Exception {
		APIRequest request = new APIRequest(entity, op, id, null, null);
		APIContext.setAPIRequest(request);
		return request;
	}

	/**
	 * The add cases pass null as the old bean; the update cases pass the stored state.
	 */
	private static void validate(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		Entity.getByName("account").getValidatorInstance().validateAndPreProcess(oldBean, newBean);
	}

	/**
	 * Returns the status code of the SDPAPIException the validation must throw. The test fails if
	 * nothing, or another exception type, is thrown.
	 */
	private static int code(EntityBeanObject oldBean, EntityBeanObject newBean) {
		return assertThrows(SDPAPIException.class, () -> validate(oldBean, newBean)).getStatusCode();
	}

	@Test
	void anAddKeepsTheSiteNameAndDropsEmptyValues() throws Exception {
		callAs(1, "SDAdmin");
		APIRequest request = request("account", EntityOperation.ADD, null);
		// default_site and head_logo are expected to be removed and the site name kept as a
		// transient value. The empty pick-list value should become null, while the empty text
		// field stays an empty string.
		EntityBeanObject account = bean("{name:'Acme',default_site:{name:'Main'},domain_name:['acme.com'],loginurl:'acme',head_logo:{},accountudf_fields:{udf_pick_1:'',udf_char_1:''}}");
		validate(null, account);
		assertEquals("Main", request.getTransientValue("default_site_name_in_input"));
		assertFalse(account.has("default_site") || account.has("head_logo"));
		assertTrue(account.getJSONObject("accountudf_fields").isNull("udf_pick_1"));
		assertEquals("", account.getJSONObject("accountudf_fields").get("udf_char_1"));
		// For an SDAdmin, loginweburl on add gives 4001; the next test, without the role, gets
		// 4002 for the same input.
		assertEquals(4001, code(null, bean("{name:'A',loginweburl:'a.example.com'}")));
	}

	@Test
	void anAddIsRefusedForEachBadValue() throws Exception {
		// No role here, which is why loginweburl below is refused with 4002 and not the 4001 an
		// SDAdmin gets.
		callAs(1);
		// Account 2 already owns taken.com, so putting it on a new account gives 4008.
		Store.insert("AccountEmailDomains", "ACCOUNTID", 2L, "DOMAINNAME", "taken.com");
		request("account", EntityOperation.ADD, null);
		// A missing name and a blank one both give 4012.
		assertEquals(4012, code(null, bean("{}")));
		assertEquals(4012, code(null, bean("{name:' '}")));
		assertEquals(4001, code(null, bean("{name:'A',status:'open'}")));
		// A domain listed twice in one input gives 4001, while a domain owned by another account
		// gives 4008.
		assertEquals(4001, code(null, bean("{name:'A',domain_name:['a.com','a.com']}")));
		assertEquals(4008, code(null, bean("{name:'A',domain_name:['taken.com']}")));
		assertEquals(4001, code(null, bean("{name:'A',loginurl:'API'}")));
		assertEquals(4002, code(null, bean("{name:'A',loginweburl:'a.example.com'}")));
		// A default_site with an empty name is refused, whereas a named one is accepted and moved
		// to the transient value, as in the first test.
		assertEquals(4001, code(null, bean("{name:'A',default_site:{name:''}}")));
	}

	@Test
	void anUpdateChecksWhatChanged() throws Exception {
		callAs(1, "SDAdmin");
		APIRequest request = request("account", EntityOperation.UPDATE, 5L);
		// Marked as an import. With it, the default_site change below is dropped instead of
		// refused; the next test gets 4001 for the same input without the flag.
		request.requestPolicy.isImport = true;
		EntityBeanObject old = bean("{id:5,name:'Acme',inactive:false,head_logo:3}");
		// head_logo 0 is expected to become null, and the empty pick-list value null as on add.
		EntityBeanObject account = bean("{id:5,name:'Acme Ltd',inactive:false,default_site:{name:'X'},head_logo:0,accountudf_fields:{udf_pick_1:''}}");
		validate(old, account);
		assertTrue(account.isNull("head_logo") && account.getJSONObject("accountudf_fields").isNull("udf_pick_1"));
		assertFalse(account.has("default_site"));
	}

	@Test
	void anUpdateIsRefusedForInactiveAccountsBulkChangesAndFixedFields() throws Exception {
		callAs(1, "SDAdmin");
		Store.insert("AccountDefinition", "ORG_ID", 5L, "ORG_NAME", "Provider", "ISMSPORG", true);
		APIRequest request = request("account", EntityOperation.UPDATE, 5L);
		EntityBeanObject old = bean("{id:5,name:'Acme',inactive:false}");
		// Without the import flag, a default_site on update gives 4001, and so does a change of
		// inactive from false to true.
		assertEquals(4001, code(old, bean("{id:5,name:'Acme',inactive:false,default_site:{name:'X'}}")));
		assertEquals(4001, code(old, bean("{id:5,name:'Acme',inactive:true}")));
		EntityBeanObject inactive = bean("{id:5,name:'Acme',inactive:true}");
		// When the stored account is inactive, even a rename gives 4007.
		assertEquals(4007, code(inactive, bean("{id:5,name:'New',inactive:true}")));
		// Two ids in the parameters make this a bulk update, which is refused with 4001 even for a
		// plain rename.
		request.inputData.setParams(Map.of("ids", new String[] { "5", "6" }));
		assertEquals(4001, code(old, bean("{id:5,name:'Bulk',inactive:false}")));
		// Under the SCP edition, with the ids parameter cleared, even an unchanged bean is
		// refused, and the exception names the field id.
		System.setProperty("license.edition", "SCP");
		try {
			request.inputData.setParams(Map.of());
			assertEquals("id", assertThrows(SDPAPIException.class, () -> validate(old, old)).getField());
		} finally {
			System.clearProperty("license.edition");
		}
	}

	/**
	 * Runs the full handler with an optional operation name and the account JSON as input, and
	 * returns the result's data.
	 */
	private static JSONObject serve(EntityOperation op, Long id, String operation, String account) throws Exception {
		APIRequest request = new APIRequest("account", op, id, operation, new JSONObject().put("account", new JSONObject(account)));
		request.entity.getHandlerInstance().handleAPICall(request);
		return (JSONObject) request.result.er.getData();
	}

	private static int refused(EntityOperation op, Long id, String operation, String account) {
		return assertThrows(SDPAPIException.class, () -> serve(op, id, operation, account)).getStatusCode();
	}

	@Test
	void theAccountOperationsCarryTheirRequestValues() throws Exception {
		callAs(1, "SDAdmin");
		// Account 5 is active and 6 inactive, which is what the 4007 for updating 6 below relies
		// on.
		rows("AccountDefinition", "ORG_ID", "INACTIVE", 5L, false, 6L, true);
		// loginweburl is refused on a plain update. It passes only through update_login_web_url,
		// and even there LOCALHOST:8080 is refused.
		assertEquals(4001, refused(EntityOperation.UPDATE, 5L, null, "{loginweburl:'acme.example.com'}"));
		assertEquals(4001, refused(EntityOperation.UPDATE, 5L, "update_login_web_url", "{loginweburl:'LOCALHOST:8080'}"));
		// This call also stores acme.co.uk for account 5, so the add below that reuses the domain
		// gets 4008.
		serve(EntityOperation.UPDATE, 5L, "update_login_web_url", "{loginweburl:'acme.example.com',domain_name:['acme.co.uk']}");
		assertEquals("acme.example.com", Store.firstValue("SELECT LOGINWEBURL FROM AccountDefinition WHERE ORG_ID = 5"));
		assertEquals(4008, refused(EntityOperation.ADD, null, null, "{name:'B',domain_name:['acme.co.uk']}"));
		System.setProperty("license.edition", "SCP");
		// With both properties set, a plain update of inactive account 6 gives 4007.
		// copy_to_portal, sent as an ADD on id 6, renames it to Portal.
		System.setProperty("mdh.setup", "true");
		try {
			assertEquals(4007, refused(EntityOperation.UPDATE, 6L, null, "{name:'Portal'}"));
			serve(EntityOperation.ADD, 6L, "copy_to_portal", "{name:'Portal'}");
			assertEquals("Portal", Store.firstValue("SELECT ORG_NAME FROM AccountDefinition WHERE ORG_ID = 6"));
		} finally {
			System.clearProperty("license.edition");
			System.clearProperty("mdh.setup");
		}
	}

	/**
	 * Inserts a template row and updates its udf_pick_1 default through the account_template
	 * handler. Returns what the response holds for that field.
	 */
	private static Object templatePick(long id, Object value) throws Exception {
		Store.insert("TemplateDefinition", "TEMPLATE_ID", id);
		APIRequest update = new APIRequest("account_template", EntityOperation.UPDATE, id, null, new JSONObject().put("account_template", new JSONObject().put("account", new JSONObject().put("accountudf_fields", new JSONObject().put("udf_pick_1", value)))));
		update.entity.getHandlerInstance().handleAPICall(update);
		return ((JSONObject) update.result.er.getData()).getJSONObject("account").getJSONObject("accountudf_fields").get("udf_pick_1");
	}

	@Test
	void templatePickListValuesBecomeTheirNames() throws Exception {
		// udf_pick_1 is declared a Pick List under accountudf_fields, so template values for it
		// are treated as pick-list values.
		Store.insert("UDFDefinition", "FIELDHOLDER", "accountudf_fields", "NAME", "udf_pick_1", "DISPLAYTYPE", "Pick List");
		// An object with a name becomes that name, and the string {} becomes an empty string. A
		// name that is not a string gives 4004.
		assertEquals("Gold", templatePick(3, new JSONObject().put("name", "Gold")));
		assertEquals("", templatePick(4, "{}"));
		assertEquals(4004, assertThrows(SDPAPIException.class, () -> templatePick(5, new JSONObject().put("name", 5))).getStatusCode());
	}
}
