/*
 * Checks that getAllowedEntites ends with account exactly once, and that a second call returns the
 * same list rather than appending account again.
 */
package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class MSPDataSyncUtilTest {

	@Test
	void theHostListGainsAccountOncePerCall() throws Exception {
		DataSyncUtil util = DataSyncUtil.getInstance();
		assertEquals(List.of("request", "asset", "user", "account"), util.getAllowedEntites());
		assertEquals(List.of("request", "asset", "user", "account"), util.getAllowedEntites());
	}
}
