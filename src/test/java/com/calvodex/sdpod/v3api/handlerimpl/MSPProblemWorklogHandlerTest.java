/*
 * Uses MSPChangeWorklogHandlerTest.call for problem worklogs. An account manager covering site 2
 * can list worklogs under a task of problem 9, but a delete is refused. A user without permissions
 * is refused the billing_status allowed values.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.test.StoreTestSupport;

class MSPProblemWorklogHandlerTest extends StoreTestSupport {

	@Test
	void accountManagersReadWorklogsOfProblemsTheyMaySeeAndBillingNeedsPermission() throws Exception {
		callAs(4, "SDAccountManager", "ViewWorkLog");
		Store.insert("ProblemDetails", "PROBLEMID", 9L, "SITEID", 2L);
		Store.insert("TechSiteMapping", "TECHNICIANID", 4L, "SITEID", 2L);
		// The charge row has no link to the problem or the task, yet the call must still return
		// data rather than be refused.
		Store.insert("ChargesTable", "CHARGEID", 11L);
		assertNotNull(MSPChangeWorklogHandlerTest.call("problem_worklog", "/problems/9/tasks/4", EntityOperation.GET, null));
		// A null result means the handler refused with 4002.
		assertNull(MSPChangeWorklogHandlerTest.call("problem_worklog", "/problems/9", EntityOperation.DELETE, null));
		callAs(3);
		assertNull(MSPChangeWorklogHandlerTest.call("problem_worklog", "/problems/9", EntityOperation.GET, "billing_status"));
	}
}
