/*
 * Covers the attachment handler under parent entities. Hidden attachments under an account can be
 * read only by technicians. An update under an account stores the account's bean as a transient
 * value. The attached_by allowed values include an unapproved user only on ADD. The serve helper
 * points the request at record 7 of the parent and runs the full handleAPICall path.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.*;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.*;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.test.StoreTestSupport;

class MSPAttachmentHandlerTest extends StoreTestSupport {

	/** An attachment request under the parent entity's record 7 (none when the parent is null), with the URL parameters (name, value, ...), served. */
	private static APIRequest serve(String parent, EntityOperation operation, Long id, String name, JSONObject input, String... params) throws Exception {
		APIRequest request = new APIRequest("attachment", operation, id, name, input);
		// With no parent, no navigation info is set, so the request is not scoped under any
		// record.
		request.navigationInfo = parent == null ? null : new NavigationInfo(Entity.getByName(parent), 7L);
		for (int i = 0; i < params.length; i += 2) {
			request.inputData.getParams().put(params[i], new String[] { params[i + 1] });
		}
		request.entity.getHandlerInstance().handleAPICall(request);
		return request;
	}

	private static int listed(String parent) throws Exception {
		// Counts the attachments listed by a GET under record 7 of the parent.
		return ((JSONArray) serve(parent, EntityOperation.GET, null, null, null).result.er.getData()).length();
	}

	/**
	 * Returns, as text, the allowed attached_by values for an attachment whose attached_by is the
	 * given user.
	 */
	private static String attachedBy(long userId, EntityOperation operation) throws Exception {
		return serve(null, operation, null, "allowed_values", new JSONObject("{attachment:{attached_by:{id:" + userId + "}}}"), "field", "attached_by", "refer_entity", "orguser").result.er.getData().toString();
	}

	@Test
	void hiddenAttachmentsOfAnAccountAreForTechniciansOnly() throws Exception {
		// Attachment 1 is visible and 2 hidden, both on account 7 and request 7; attachment 3
		// belongs to account 8.
		rows("SDeskAttachment", "ATTACHMENTID", "VISIBILITY_STATUS", 1L, true, 2L, false, 3L, true);
		rows("AccountAttachments", "ATTACHMENTID", "ACCOUNTID", 1L, 7L, 2L, 7L, 3L, 8L);
		rows("RequestAttachments", "ATTACHMENTID", "WORKORDERID", 1L, 7L, 2L, 7L);
		callAs(3);
		// User 3 has no technician row, so fetching hidden attachment 2 under the account fails
		// with 4002.
		assertEquals(4002, assertThrows(SDPAPIException.class, () -> serve("account", EntityOperation.GET, 2L, null, null)).getStatusCode());
		// The account list holds only 1, while the request list holds both 1 and 2, so the hiding
		// applies under accounts only.
		assertEquals(1, listed("account"));
		assertEquals(2, listed("request"));
		Store.insert("AaaUser", "USER_ID", 4L, "ISTECHNICIAN", true);
		// Sets the thread's user straight to technician 4.
		MDHThreadLocal.setUserId(4L);
		serve("account", EntityOperation.GET, 2L, null, null);
		assertEquals(2, listed("account"));
	}

	@Test
	void anEditUnderAnAccountCarriesTheAccountBean() throws Exception {
		callAs(1, "SDAdmin");
		Store.insert("AccountDefinition", "ORG_ID", 7L, "ORG_NAME", "Acme");
		Store.insert("SDeskAttachment", "ATTACHMENTID", 1L, "VISIBILITY_STATUS", true);
		APIRequest request = serve("account", EntityOperation.UPDATE, 1L, null, new JSONObject("{attachment:{visibility_status:false}}"));
		assertEquals("Acme", ((EntityBeanObject) request.getTransientValue("parentBean")).getString("name"));
		assertEquals(false, DataAccess.get("SDeskAttachment", null).getFirstValue("SDeskAttachment", "VISIBILITY_STATUS"));
		// Under a request parent, no parentBean is set.
		assertNull(serve("request", EntityOperation.UPDATE, 1L, null, new JSONObject()).getTransientValue("parentBean"));
	}

	@Test
	void anUnapprovedUserMayBeAttachedByOnAddOnly() throws Exception {
		rows("AaaUser", "USER_ID", "STATUS", 9L, "UNAPPROVED", 10L, "APPROVED");
		// On ADD with unapproved user 9 chosen, only 9 is offered. On UPDATE, the list includes
		// approved user 10 and matches what ADD gives for user 10.
		assertEquals("[9]", attachedBy(9, EntityOperation.ADD));
		String all = attachedBy(9, EntityOperation.UPDATE);
		assertTrue(all.contains("10"));
		assertEquals(all, attachedBy(10, EntityOperation.ADD));
	}
}
