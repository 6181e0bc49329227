package com.calvodex.sdpod.v3api.listener;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.account.AccountValidationUtil;
import com.calvodex.test.StoreTestSupport;

class AccountListenerTest extends StoreTestSupport {

	@AfterEach
	void noRequest() {
		APIContext.setAPIRequest(null);
	}

	private static EntityEvent fire(EventType type, String convenienceOperation, String bean) throws Exception {
		APIRequest request = new APIRequest("account", EntityOperation.valueOf(type.name()), 5L, convenienceOperation, null);
		request.setTransientValue("default_site_name_in_input", "Main");
		request.er = new EntityOrRelationshipResponse("account");
		APIContext.setAPIRequest(request);
		EntityEvent event = new EntityEvent(type, request, bean == null ? null : new EntityBeanObject("account", new JSONObject(bean)), null);
		if (type == EventType.DELETE) {
			event.getEntityMessages().addFailure(4005, null);
		}
		request.entity.getListenerInstance().afterDBEvent(event);
		return event;
	}

	@Test
	void anAddedAccountGetsItsSiteDomainsCustomerAndSync() throws Exception {
		callAs(1, "SDAdmin");
		Store.insert("AccountDefinition", "ORG_ID", 5L, "ORG_NAME", "Acme");
		EntityEvent event = fire(EventType.ADD, null, "{id:5,name:'Acme',domain_name:['acme.com'],dc_customer:{customerid:42}}");
		Long siteId = event.new_beanobj.getJSONObject("default_site").getLong("id");
		assertEquals(5L, AccountUtil.getInstance().getAccountForSite(siteId));
		assertEquals(siteId, AccountUtil.getInstance().getDefaultSiteForAccount(5L));
		assertTrue(AccountValidationUtil.getInstance().checkExistingDomainName("acme.com", null));
		assertEquals(42L, AccountUtil.getInstance().getCustomerIdForRequiredAccount(5L));
		assertEquals("ADD", DataAccess.get("DataSyncQueue", null).getFirstValue("DataSyncQueue", "OPERATION"));
	}

	@Test
	void convenienceOperationsKeepTheCustomerAndAReferencedDeleteSaysSo() throws Exception {
		callAs(1, "SDAdmin");
		Store.insert("DCAssociation", "ACCOUNTID", 5L, "CUSTOMERID", 42L);
		fire(EventType.UPDATE, "_changemspaccount", "{id:5,dc_customer:null}");
		assertEquals(42L, AccountUtil.getInstance().getCustomerIdForRequiredAccount(5L));
		fire(EventType.UPDATE, null, "{id:5,dc_customer:null}");
		assertNull(AccountUtil.getInstance().getCustomerIdForRequiredAccount(5L));
		JSONObject status = fire(EventType.DELETE, null, null).request.er.getResultJSON(EntityOperation.DELETE).getJSONObject("response_status");
		assertEquals("The account is in use and cannot be deleted.", status.getJSONArray("messages").getJSONObject(0).getString("message"));
	}
}
