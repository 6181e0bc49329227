/*
 * Checks the entries that getAdminHomePageDetails lists under admin_settings as the calling user,
 * the request roles, the disabled modules and the Jira flag change. It also checks that switching
 * user groups to topic groups leaves SolutionUGMapping empty.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Store;
import com.calvodex.test.StoreTestSupport;

class MSPAdminSettingsUtilTest extends StoreTestSupport {

	/**
	 * The roles go on the mock request only; the calling user and its stored roles come from
	 * callAs.
	 */
	private static List<Object> adminPage(String... requestRoles) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		for (String role : requestRoles) {
			request.addUserRole(role);
		}
		return AdminSettingsUtil.getInstance().getAdminHomePageDetails(request).getJSONArray("admin_settings").toList();
	}

	@Test
	void anAdminGetsTheMSPPagesWithoutTheHiddenFeatures() throws Exception {
		callAs(1, "SDAdmin");
		List<Object> page = adminPage("SDAccountAdmin");
		assertTrue(page.containsAll(List.of("mspsites", "account", "billRule", "configureReqAccTab", "credentialslibrary", "ldap", "technicianautoassign", "usergroups")));
		assertFalse(page.contains("jira") || page.contains("azuread") || page.contains("solarwindssettings") || page.contains("associations"));
		boolean jira = FeatureConfigurator.IS_JIRA_VISIBLE_IN_UI;
		try {
			// The system property and the static flag outlive the test and are not cleared by the
			// store reset, so the finally block puts both back.
			System.setProperty("modules.disabled", "Chat,TechnicianAutoAssign");
			FeatureConfigurator.IS_JIRA_VISIBLE_IN_UI = true;
			page = adminPage();
			assertTrue(page.contains("jira"));
			// ldap, listed on the first page, is also expected to be missing here, where the
			// request carries no roles.
			assertFalse(page.contains("chats") || page.contains("technicianautoassign") || page.contains("ldap"));
		} finally {
			System.clearProperty("modules.disabled");
			FeatureConfigurator.IS_JIRA_VISIBLE_IN_UI = jira;
		}
	}

	@Test
	void othersGetTheHostPagesLessTheHiddenOnes() throws Exception {
		callAs(2);
		// This compares Lists, so the entries must come in exactly this order, with nothing else.
		assertEquals(List.of("technicianautoassign", "chats", "surveysettings", "usergroups"), adminPage("SDAccountAdmin"));
	}

	@Test
	void userGroupsGiveWayToTopicGroups() throws Exception {
		Store.insert("SolutionUGMapping", "SOLUTIONID", 1L, "GROUPID", 2L);
		MSPAdminSettingsUtil.getInstance().switchUserGroupToTopicGroup();
		assertTrue(DataAccess.get("SolutionUGMapping", null).isEmpty());
	}
}
