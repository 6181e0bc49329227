/*
 * Tests the account agent from DefaultUDFAgent.getUDFAgent in two respects. The first is a
 * thread-local global_add flag, which authorizing an admin's field add sets and the post-write
 * hook removes. The second is the foreign-key rule chosen for attachment fields, which changes
 * with the license edition.
 */
package com.calvodex.servicedesk.additionalfields;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.test.StoreTestSupport;

class AccountUDFAgentTest extends StoreTestSupport {

	@Test
	void theGlobalFlagLastsFromAuthorizationToTheWrite() throws Exception {
		callAs(1, "SDAdmin");
		DefaultUDFAgent agent = DefaultUDFAgent.getUDFAgent("account");
		APIRequest request = new APIRequest("account", EntityOperation.ADD, null, null, null);
		agent.fieldsAuthorization(request.authInfo, new EntityBeanObject(), request);
		// Authorizing a field add as an admin leaves the flag set for the write that follows on
		// this thread.
		assertEquals("true", MDHThreadLocal.getAdditionalInfo("global_add"));
		// The post-write hook clears the flag, so it cannot carry over to a later call on the same
		// thread.
		agent.fieldsPostDBOperations(null);
		assertNull(MDHThreadLocal.getAdditionalInfo("global_add"));
		// Option authorization followed by its own post-write hook leaves no flag behind either.
		agent.optionsAuthorization(request.authInfo, new EntityBeanObject(), request);
		agent.optionsPostDBOperations(null, false);
		assertNull(MDHThreadLocal.getAdditionalInfo("global_add"));
		System.setProperty("mdh.setup", "true");
		try {
			// With mdh.setup set, option authorization sets no flag at all.
			agent.optionsAuthorization(request.authInfo, new EntityBeanObject(), request);
			assertNull(MDHThreadLocal.getAdditionalInfo("global_add"));
		} finally {
			System.clearProperty("mdh.setup");
		}
	}

	@Test
	void underSCPAttachmentFieldsAreSetNull() throws Exception {
		DefaultUDFAgent agent = DefaultUDFAgent.getUDFAgent("account");
		EntityBeanObject attachment = new EntityBeanObject("udf_field", new JSONObject().put("field_type", "Attachment"));
		// getFKConstraint returns a key into FK_CONSTRAINTS; attachment fields cascade by default
		// and become set_null under SCP.
		assertEquals("cascade", AdditionalFieldConstants.FK_CONSTRAINTS.get(agent.getFKConstraint("AccountDefinition", attachment)));
		System.setProperty("license.edition", "SCP");
		try {
			assertEquals("set_null", AdditionalFieldConstants.FK_CONSTRAINTS.get(agent.getFKConstraint("AccountDefinition", attachment)));
		} finally {
			System.clearProperty("license.edition");
		}
	}
}
