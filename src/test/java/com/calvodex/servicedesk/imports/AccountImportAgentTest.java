/*
 * Tests the account import agent: who may open its wizard, and how sheet cells become account
 * input JSON. getInstance("account") yields an AccountImportAgent. Each
 * constructInputJsonFromMappings call adds one field under the "account" object of the same JSON,
 * so successive calls accumulate.
 */
package com.calvodex.servicedesk.imports;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.test.StoreTestSupport;

class AccountImportAgentTest extends StoreTestSupport {

	@Test
	void theWizardIsForAdminsAndForAccountAdminsWhoMayCreateAccounts() throws Exception {
		DefaultImportAgent agent = DefaultImportAgent.getInstance("account");
		callAs(1, "SDAccountAdmin");
		// An account admin is refused until a GlobalConfig row lets SDAccountAdmin create
		// accounts. An SDAdmin is allowed without that row.
		assertFalse(agent.isAllowedToViewImportWizard("account", null, null));
		Store.insert("GlobalConfig", "CATEGORY", "SDAccountAdmin", "PARAMETER", "CreateAccount", "PARAMVALUE", "true");
		assertTrue(agent.isAllowedToViewImportWizard("account", null, null));
		callAs(2, "SDAdmin");
		assertTrue(agent.isAllowedToViewImportWizard("account", null, null));
	}

	@Test
	void domainCellsBecomeListsAndDefaultSitesStayAsGiven() throws Exception {
		AccountImportAgent agent = (AccountImportAgent) DefaultImportAgent.getInstance("account");
		JSONObject input = new JSONObject();
		// The domain cell " a.com,b.com " is trimmed and split at the comma into a JSON array. A
		// blank description becomes the empty string.
		agent.constructInputJsonFromMappings(input, " a.com,b.com ", new Field("domain_name", "AccountDefinition", null), "account");
		agent.constructInputJsonFromMappings(input, "  ", new Field("description", "AccountDefinition", null), "account");
		assertEquals("[\"a.com\",\"b.com\"]", input.getJSONObject("account").get("domain_name").toString());
		assertEquals("", input.getJSONObject("account").get("description"));
		Store.insert("SiteDefinition", "SITENAME", "Main");
		// Once a site named "Main" exists, default_site becomes an object that carries that name
		// as given.
		agent.constructInputJsonFromMappings(input, "Main", new Field("default_site", "AccountDefinition", null), "account");
		assertEquals("Main", input.getJSONObject("account").getJSONObject("default_site").get("name"));
		assertEquals("/import/AccountMapFields.jsp", agent.getMappingUrl());
		// The domain_name info icon is shown only for XLSX and XLS uploads.
		assertEquals("XLSX,XLS", agent.getFields("account", null, null).getJSONObject("domain_name").getJSONObject("info_icon").getString("showIn"));
		assertTrue(agent.isRetrospectiveImport());
	}
}
