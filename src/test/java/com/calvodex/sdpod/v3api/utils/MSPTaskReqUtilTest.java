/*
 * Checks that getCanRequesterViewTasksMap reads template visibility under account 0, including
 * user based templates, and then puts the thread's account map back. Templates 1 and 2 belong to
 * account "0" and template 3 to account "7". Beforehand, the thread is on account 7 with
 * isUserBasedTemplatesNeeded true.
 */
package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.adventnet.mspdesk.servlet.MSPCustomThreadLocal;
import com.adventnet.persistence.Store;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.test.StoreTestSupport;

class MSPTaskReqUtilTest extends StoreTestSupport {

	@Test
	void looksUpUnderAccountZeroWithUserBasedTemplatesThenRestores() throws Exception {
		Store.insert("RequestTemplateTaskView", "TEMPLATEID", 1L, "ACCOUNTID", "0", "ISUSERBASED", false, "REQUESTERCANVIEW", true);
		Store.insert("RequestTemplateTaskView", "TEMPLATEID", 2L, "ACCOUNTID", "0", "ISUSERBASED", true, "REQUESTERCANVIEW", false);
		Store.insert("RequestTemplateTaskView", "TEMPLATEID", 3L, "ACCOUNTID", "7", "ISUSERBASED", false, "REQUESTERCANVIEW", true);
		HashMap<String, String> previous = new HashMap<>(Map.of("1", "7"));
		MSPThreadLocal.set(previous);
		MSPCustomThreadLocal.set("isUserBasedTemplatesNeeded", true);

		// Only templates 1 and 2 appear, each mapped to its REQUESTERCANVIEW, although the thread
		// was on account 7. Afterwards MSPThreadLocal holds the earlier map again, and
		// isUserBasedTemplatesNeeded reads false.
		assertEquals(Map.of(1L, true, 2L, false), TaskReqUtil.getInstance().getCanRequesterViewTasksMap());
		assertEquals(previous, MSPThreadLocal.get());
		assertEquals(false, MSPCustomThreadLocal.get("isUserBasedTemplatesNeeded"));
	}
}
