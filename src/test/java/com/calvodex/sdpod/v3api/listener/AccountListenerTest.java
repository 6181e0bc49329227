/*
 * Checks the side effects of the account entity's listener after ADD and UPDATE events: the
 * default site, domain names, the customer association and data sync queue entries. The fire
 * helper builds an account request for id 5, registers it in APIContext and hands an EntityEvent
 * carrying the given bean to afterDBEvent. The AfterEach clears that registered request so later
 * tests don't see it. deleteAccount5 instead runs a full DELETE through the handler and returns
 * its response_status, so the delete path is checked end to end.
 */
package com.calvodex.sdpod.v3api.listener;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
		// The event type's name is reused as the operation name, so only event types that share a
		// name with an EntityOperation constant can be fired this way.
		APIRequest request = new APIRequest("account", EntityOperation.valueOf(type.name()), 5L, convenienceOperation, null);
		request.setTransientValue("default_site_name_in_input", "Main");
		// A fresh account response is attached, so the request already has an er when the listener
		// runs.
		request.er = new EntityOrRelationshipResponse("account");
		APIContext.setAPIRequest(request);
		// A null bean string gives the event no new bean. Otherwise org.json parses the string
		// leniently, which is why the tests can pass single quotes and unquoted keys.
		EntityEvent event = new EntityEvent(type, request, bean == null ? null : new EntityBeanObject("account", new JSONObject(bean)), null);
		request.entity.getListenerInstance().afterDBEvent(event);
		return event;
	}

	@Test
	void anAddedAccountGetsItsSiteDomainsCustomerAndSync() throws Exception {
		callAs(1, "SDAdmin");
		Store.insert("AccountDefinition", "ORG_ID", 5L, "ORG_NAME", "Acme");
		// The listener writes the created default site back into this same bean under
		// default_site, which is where the site id is read from next.
		EntityEvent event = fire(EventType.ADD, null, "{id:5,name:'Acme',domain_name:['acme.com'],dc_customer:{customerid:42}}");
		Long siteId = event.new_beanobj.getJSONObject("default_site").getLong("id");
		// Site and account must resolve to each other in both directions. The domain and customer
		// 42 from the bean must also be stored.
		assertEquals(5L, AccountUtil.getInstance().getAccountForSite(siteId));
		assertEquals(siteId, AccountUtil.getInstance().getDefaultSiteForAccount(5L));
		assertTrue(AccountValidationUtil.getInstance().checkExistingDomainName("acme.com", null));
		assertEquals(42L, AccountUtil.getInstance().getCustomerIdForRequiredAccount(5L));
		// The first DataSyncQueue row records the operation as ADD.
		assertEquals("ADD", DataAccess.get("DataSyncQueue", null).getFirstValue("DataSyncQueue", "OPERATION"));
	}

	@Test
	void convenienceOperationsKeepTheCustomerAndAReferencedDeleteSaysSo() throws Exception {
		callAs(1, "SDAdmin");
		Store.insert("DCAssociation", "ACCOUNTID", 5L, "CUSTOMERID", 42L);
		// With the _changemspaccount convenience operation, a null dc_customer leaves the
		// association to customer 42 in place. The same update without that operation removes it.
		fire(EventType.UPDATE, "_changemspaccount", "{id:5,dc_customer:null}");
		assertEquals(42L, AccountUtil.getInstance().getCustomerIdForRequiredAccount(5L));
		fire(EventType.UPDATE, null, "{id:5,dc_customer:null}");
		assertNull(AccountUtil.getInstance().getCustomerIdForRequiredAccount(5L));
		// The account and its customer are set up again and referenced by work order 1, so the
		// delete that follows is refused.
		rows("AccountDefinition", "ORG_ID", "ORG_NAME", 5L, "Acme");
		rows("DCAssociation", "ACCOUNTID", "CUSTOMERID", 5L, 42L);
		rows("WorkOrderAccountMapping", "WORKORDERID", "ACCOUNTID", 1L, 5L);
		// The refusal sits at index 1 of messages. No DELETE is queued for sync, and the customer
		// association survives.
		assertEquals("The account is in use and cannot be deleted.", deleteAccount5().query("/messages/1/message"));
		assertNull(DataAccess.get("DataSyncQueue", new Criteria(Column.getColumn("DataSyncQueue", "OPERATION"), "DELETE", 0)).getFirstRow("DataSyncQueue"));
		assertEquals(42L, AccountUtil.getInstance().getCustomerIdForRequiredAccount(5L));
		// Once the work order reference is removed, the second delete succeeds and the customer
		// association goes with it.
		DataAccess.delete(new Criteria(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"), 5L, 0));
		assertEquals("success", deleteAccount5().get("status"));
		assertNull(AccountUtil.getInstance().getCustomerIdForRequiredAccount(5L));
	}

	private static JSONObject deleteAccount5() throws Exception {
		APIRequest request = new APIRequest("account", EntityOperation.DELETE, 5L, null, null);
		request.entity.getHandlerInstance().handleAPICall(request);
		return request.result.er.getResultJSON(EntityOperation.DELETE).getJSONObject("response_status");
	}
}
