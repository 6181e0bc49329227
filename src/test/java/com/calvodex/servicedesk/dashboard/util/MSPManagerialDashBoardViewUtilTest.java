/*
 * Checks that the managerial dashboard helper lists two DC views after the helpdesk views. The
 * view ids, names and i18n keys must stay index-aligned. The DC views get URLs only when the "UEM
 * Products" integration row is enabled and the user is an admin.
 */
package com.calvodex.servicedesk.dashboard.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.calvodex.test.StoreTestSupport;

class MSPManagerialDashBoardViewUtilTest extends StoreTestSupport {
	private final HdManagerialDashBoardViewUtil util = HdManagerialDashBoardViewUtil.getInstance();

	@Test
	void theDCViewsFollowTheHostViews() {
		// Order matters, because names and i18n keys are compared position by position against
		// this list.
		assertEquals(List.of("Helpdesk_Overview", "Technician_Dashboard", "dcDashboard_Home", "dcDashboard_Patch"), util.getDefaultViews());
		assertArrayEquals(util.getDefaultViews().toArray(), util.getDefaultViewNames());
		assertArrayEquals(new String[] { "sdp.dashboard.helpdesk.overview", "sdp.dashboard.technician", "sdp.admin.dcserversettings.productname", "sdp.dc.dcmenus.patch.management" }, util.getDefaultViewI18nKeysForInit());
	}

	@Test
	void dcViewsNeedTheUEMIntegrationAndThePermissionAndOpenTheirOwnURLs() throws Exception {
		callAs(1, "SDAdmin");
		// Without an enabled "UEM Products" row, only the two helpdesk views get URLs.
		assertEquals(2, util.getUserDefaultViewUrls().size());
		Store.insert("MEAppIntegration", "APPNAME", "UEM Products", "ENABLED", true);
		Map<String, String> views = util.getUserDefaultViewUrls();
		assertEquals(util.getDefaultViews(), List.copyOf(views.keySet()));
		// DC views open DCHomePage.do with their feature flag. Helpdesk views open
		// ManagerialDashboard.do with the view name.
		assertEquals("/DCHomePage.do?noheader=true&feature=DC_PATCH_DASHBOARD&fromDashboard=true", views.get("dcDashboard_Patch"));
		assertEquals("/ManagerialDashboard.do?view=Helpdesk_Overview", views.get("Helpdesk_Overview"));
		// A technician gets only the two helpdesk URLs even with the integration on.
		// getWidgetsToShow drops 204 and keeps 4.
		callAs(2, "SDTechnician");
		assertEquals(2, util.getUserDefaultViewUrls().size());
		assertEquals(List.of(4L), util.getWidgetsToShow(List.of(204L, 4L)));
	}
}
