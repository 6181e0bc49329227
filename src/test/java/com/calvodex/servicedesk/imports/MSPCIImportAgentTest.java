/*
 * Asserts that the CI import offers exactly the fields name, site and accounts, with no single
 * "account" field to map.
 */
package com.calvodex.servicedesk.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

class MSPCIImportAgentTest {

	@Test
	void theAccountCannotBeMappedInACIImport() throws Exception {
		assertEquals(Set.of("name", "site", "accounts"), CIImportAgent.getInstance("ci").getFields("ci", null, null).keySet());
	}
}
