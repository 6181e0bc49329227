/*
 * Checks how the user import agent resolves a row's account, site and existing login, and who may
 * open the user import wizard. importRow maps login_name to the "Login" header. Site and account
 * map to the given header name or literal id. The method returns the row's JSON.
 */
package com.calvodex.servicedesk.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.test.StoreTestSupport;

class MSPUserImportAgentTest extends StoreTestSupport {

	private static JSONObject importRow(String account, String site, String login) throws Exception {
		Properties mapping = new Properties();
		mapping.setProperty("login_name", "Login");
		// The value row is always "Branch" under "Site" and "Acme" under "Acc", so the mappings
		// decide whether header values or literal ids are used.
		mapping.setProperty("site", site);
		mapping.setProperty("account", account);
		return UserImportAgent.getInstance("user").importRow(mapping, new Vector<>(java.util.List.of("Login", "Site", "Acc")), new Vector<>(java.util.List.of(login, "Branch", "Acme")));
	}

	@Test
	void aRowIsImportedUnderTheMappedAccount() throws Exception {
		Store.insert("AaaLogin", "USER_ID", 70L, "NAME", "jo");
		Store.insert("RequesterAccountMapping", "USERID", 70L, "ACCOUNTID", 8L);
		Store.insert("SiteDefinition", "SITEID", 40L, "SITENAME", "Head office");
		Store.insert("AccountDefinition", "ORG_ID", 8L, "ORG_NAME", "Acme");
		// Through headers, "Acme" resolves to account 8, the site stays "Branch", and existing
		// login "jo" yields user 70. With ids 8 and 40, the site becomes "Head office". A new
		// login gets no user_id.
		JSONObject row = importRow("Acc", "Site", "jo");
		assertEquals(70L, row.getLong("user_id"));
		assertEquals(8L, row.getJSONObject("input").getJSONObject("account").getLong("id"));
		assertEquals("Branch", row.getString("site"));
		assertEquals("Head office", importRow("8", "40", "jo").getString("site"));
		assertFalse(importRow("8", "Site", "new").has("user_id"));
	}

	@Test
	void aUserOfAnotherAccountOrAnUnknownAccountIsRefused() throws Exception {
		Store.insert("AaaLogin", "USER_ID", 71L, "NAME", "ann");
		Store.insert("RequesterAccountMapping", "USERID", 71L, "ACCOUNTID", 9L);
		// User "ann" belongs to account 9, so importing her under account 8 throws 4001. The
		// mapping "Acme" is not one of the headers; it fails with a RuntimeException whose cause
		// carries 4001.
		assertEquals(4001, assertThrows(SDPAPIException.class, () -> importRow("8", "Site", "ann")).getStatusCode());
		RuntimeException notNumeric = assertThrows(RuntimeException.class, () -> importRow("Acme", "Site", "ann"));
		assertEquals(4001, ((SDPAPIException) notNumeric.getCause()).getStatusCode());
	}

	@Test
	void theWizardIsForOrgAdminsWithMDHElseForAdmins() throws Exception {
		UserImportAgent agent = UserImportAgent.getInstance("user");
		// Without mdh.setup, an account admin is allowed and an org admin is not. With it, the org
		// admin is allowed and an SDAdmin is not.
		callAs(1, "SDAccountAdmin");
		assertTrue(agent.isAllowedToViewImportWizard("user", null, null));
		callAs(2, "SDOrgAdmin");
		assertFalse(agent.isAllowedToViewImportWizard("user", null, null));
		try {
			System.setProperty("mdh.setup", "true");
			assertTrue(agent.isAllowedToViewImportWizard("user", null, null));
			callAs(3, "SDAdmin");
			assertFalse(agent.isAllowedToViewImportWizard("user", null, null));
		} finally {
			System.clearProperty("mdh.setup");
		}
	}
}
