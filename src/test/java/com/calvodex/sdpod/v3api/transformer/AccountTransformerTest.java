/*
 * Checks what the account transformer removes, adds and rewrites before an account leaves the API.
 * transform registers a web client GET request for account 5 with a removeCiid transient value,
 * then transforms a bean in place. The AfterEach clears that request and both system properties.
 * The cases are an admin on an MSP bundled setup, a requester and a roleless technician limited by
 * the APIFields setting, and the SCP edition.
 */
package com.calvodex.sdpod.v3api.transformer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.test.StoreTestSupport;

class AccountTransformerTest extends StoreTestSupport {

	@AfterEach
	void noRequest() {
		APIContext.setAPIRequest(null);
		System.clearProperty("license.edition");
		System.clearProperty("mdh.setup");
	}

	private static EntityBeanObject transform(String json, String removeCiid) throws Exception {
		APIRequest request = new APIRequest("account", EntityOperation.GET, 5L, null, null);
		request.setFromWebClient(true);
		request.setTransientValue("removeCiid", removeCiid);
		APIContext.setAPIRequest(request);
		EntityBeanObject account = new EntityBeanObject("account", new JSONObject(json));
		Entity.getByName("account").getTransformerInstance().transformEntityJSON(account, null, null, null);
		return account;
	}

	@Test
	void anMSPAccountGoesOutWithLogosCustomerAndGlobalGroups() throws Exception {
		callAs(1, "SDAdmin");
		// This GlobalConfig row marks the setup as MSP bundled. Under it, association 42 goes out
		// as dc_customer with only associationid and customerid.
		Store.insert("GlobalConfig", "CATEGORY", "DCServer", "PARAMETER", "MSP_BUNDLED", "PARAMVALUE", "true");
		Store.insert("DCAssociation", "ACCOUNTID", 5L, "CUSTOMERID", 42L);
		// Global group 9 is added to the account's own group 1, which gives two account_group
		// entries.
		Store.insert("AccountGroup", "GROUPID", 9L, "GROUPNAME", "All", "ISGLOBAL", true);
		// With removeCiid "true", both ciid and ci_accountci_fields are stripped. A bean with no
		// head logo gets the default logo URL.
		EntityBeanObject account = transform("{id:5,name:'Acme',ciid:3,ci_accountci_fields:{},account_group:[{id:1}]}", "true");
		assertEquals("/images/default-logo-w.svg", account.getJSONObject("head_logo").getString("content-url"));
		assertEquals(Set.of("associationid", "customerid"), account.getJSONObject("dc_customer").keySet());
		assertEquals(2, account.getJSONArray("account_group").length());
		assertFalse(account.has("ciid") || account.has("ci_accountci_fields"));
		// An account added with log_logo id 9 is listed with a content-url built from its new id
		// and the logo id.
		APIRequest add = new APIRequest("account", EntityOperation.ADD, null, null, new JSONObject("{account:{name:'Initech',log_logo:{id:9}}}"));
		add.entity.getHandlerInstance().handleAPICall(add);
		APIRequest list = new APIRequest("account", EntityOperation.GET, null, null, null);
		list.entity.getHandlerInstance().handleAPICall(list);
		assertEquals("/api/v3/accounts/" + ((JSONObject) add.result.er.getData()).get("id") + "/log_image/9", ((org.json.JSONArray) list.result.er.getData()).query("/0/log_logo/content-url"));
		// With mdh.setup on, has_attachments true goes out as false.
		System.setProperty("mdh.setup", "true");
		assertFalse(transform("{id:5,has_attachments:true}", "false").getBoolean("has_attachments"));
	}

	@Test
	void requestersAndOtherTechniciansSeeOnlyTheirFields() throws Exception {
		// APIFields allows only description and udf_char_1 beyond the base fields. A caller with
		// no role therefore loses loginurl and udf_char_2.
		Store.insert("GlobalConfig", "CATEGORY", "Account", "PARAMETER", "APIFields", "PARAMVALUE", "description,udf_char_1");
		callAs(3);
		String account = "{id:5,name:'Acme',description:'d',loginurl:'acme',accountudf_fields:{udf_char_1:'a',udf_char_2:'b'}}";
		EntityBeanObject forRequester = transform(account, null);
		assertEquals(Set.of("id", "name", "description", "accountudf_fields"), forRequester.keySet());
		assertEquals(Set.of("udf_char_1"), forRequester.getJSONObject("accountudf_fields").keySet());
		// Technician 4 has no roles. A full GET returns only name and id, even though the stored
		// row has a login URL.
		Store.insert("AaaUser", "USER_ID", 4L, "ISTECHNICIAN", true);
		MDHThreadLocal.setUserId(4L);
		Store.insert("AccountDefinition", "ORG_ID", 5L, "ORG_NAME", "Acme", "LOGINURL", "acme");
		APIRequest get = new APIRequest("account", EntityOperation.GET, 5L, null, null);
		get.entity.getHandlerInstance().handleAPICall(get);
		assertEquals("{\"name\":\"Acme\",\"id\":5}", get.result.er.getData().toString());
	}

	@Test
	void underSCPMSPFieldsGoAndTopicGroupsCome() throws Exception {
		// Under SCP, loginweburl is dropped, but ciid stays despite removeCiid "true". Topic
		// groups mapped to account 5 are added by name.
		System.setProperty("license.edition", "SCP");
		callAs(1, "SDAdmin");
		Store.insert("TopicGroupAccountMapping", "GROUPID", 2L, "GROUPNAME", "Billing", "ACCOUNTID", 5L);
		EntityBeanObject account = transform("{id:5,name:'Acme',loginweburl:'acme.example.com',ciid:3}", "true");
		assertEquals(Set.of("id", "name", "ciid", "topic_groups"), account.keySet());
		assertEquals("Billing", account.getJSONArray("topic_groups").getJSONObject(0).getString("name"));
	}
}
