/*
 * Checks when the attachment listener marks a newly added attachment as global in SDeskAttachment.
 * added fires an ADD event for an attachment id against a given request, and isGlobal reads back
 * that row's ISGLOBAL. The AfterEach clears both system properties and the MDHThreadLocal flag, so
 * the edition and setup switched on here don't carry over to other tests.
 */
package com.calvodex.sdpod.v3api.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Store;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.test.StoreTestSupport;

class MSPAttachmentListenerTest extends StoreTestSupport {

	@AfterEach
	void restore() {
		System.clearProperty("license.edition");
		System.clearProperty("mdh.setup");
		MDHThreadLocal.removeAdditionalInfo("addAsGlobalAttachment");
	}

	private static Object isGlobal(long attachmentId) throws Exception {
		return DataAccess.get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, 0)).getFirstValue("SDeskAttachment", "ISGLOBAL");
	}

	private static void added(APIRequest request, long attachmentId) throws Exception {
		EntityBeanObject bean = new EntityBeanObject("attachment", new JSONObject().put("id", attachmentId));
		Entity.getByName("attachment").getListenerInstance().afterDBEvent(new EntityEvent(EventType.ADD, request, bean, null));
	}

	@Test
	void anAccountAttachmentAddedOnSCPWithMDHIsMadeGlobalWhenAsked() throws Exception {
		// Four attachment rows start with ISGLOBAL unset, which isGlobal reports as null.
		for (long id = 1; id <= 4; id++) {
			Store.insert("SDeskAttachment", "ATTACHMENTID", id);
		}
		APIRequest request = new APIRequest("attachment", EntityOperation.ADD, 1L, null, null);
		// The navigation from account 7 makes this an account attachment.
		request.navigationInfo = new NavigationInfo(Entity.getByName("account"), 7L);
		MDHThreadLocal.setAdditionalInfo("addAsGlobalAttachment", "true");
		// The flag asks for a global attachment, but without the SCP edition and MDH setup
		// properties the row stays unset.
		added(request, 1);
		assertEquals(null, isGlobal(1));

		System.setProperty("license.edition", "SCP");
		System.setProperty("mdh.setup", "true");
		// The same event fires again once both properties are set, and ISGLOBAL becomes true.
		added(request, 1);
		assertEquals(true, isGlobal(1));

		// Here the flag is false and the attachment arrives as a sub request under an account ADD.
		// Ids 3 and 4, listed in the parent's globalAttIdList, are made global, while attachment 2
		// itself stays unset.
		MDHThreadLocal.setAdditionalInfo("addAsGlobalAttachment", "false");
		APIRequest parent = new APIRequest("account", EntityOperation.ADD, 7L, null, null);
		parent.setTransientValue("globalAttIdList", Set.of(3L, 4L));
		added(new APIRequest.SubApiRequest(parent, "attachment", EntityOperation.ADD, 2L, null), 2);
		assertEquals(null, isGlobal(2));
		assertEquals(true, isGlobal(3));
		assertEquals(true, isGlobal(4));
	}
}
