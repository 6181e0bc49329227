/*
 * Checks that CIExecutor.getInstance yields an MSPCIExecutor bound to the user calling at that
 * moment. A different caller gets a distinct instance, so one user's id never carries over to
 * another.
 */
package com.calvodex.servicedesk.api.cmdb.ci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.calvodex.test.StoreTestSupport;

class MSPCIExecutorTest extends StoreTestSupport {

	@Test
	void eachExecutorRunsAsTheUserCallingThen() throws Exception {
		callAs(4);
		CIExecutor first = CIExecutor.getInstance();
		assertTrue(first instanceof MSPCIExecutor);
		assertEquals(4L, first.getUserId());
		callAs(5);
		CIExecutor second = CIExecutor.getInstance();
		assertNotSame(first, second);
		assertEquals(5L, second.getUserId());
	}
}
