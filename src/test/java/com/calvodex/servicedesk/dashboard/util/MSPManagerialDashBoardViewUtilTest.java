package com.calvodex.servicedesk.dashboard.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.calvodex.test.StoreTestSupport;

class MSPManagerialDashBoardViewUtilTest extends StoreTestSupport {
	private final HdManagerialDashBoardViewUtil util = HdManagerialDashBoardViewUtil.getInstance();

	@Test
	void theDCViewsFollowTheHostViews() {
		assertEquals(List.of("Helpdesk_Overview", "Technician_Dashboard", "dcDashboard_Home", "dcDashboard_Patch"), util.getDefaultViews());
		assertArrayEquals(new String[] { "Helpdesk_Overview", "Technician_Dashboard", "dcDashboard_Home", "dcDashboard_Patch" }, util.getDefaultViewNamesForInit());
		assertArrayEquals(new String[] { "sdp.dashboard.helpdesk.overview", "sdp.dashboard.technician", "sdp.admin.dcserversettings.productname", "sdp.dc.dcmenus.patch.management" }, util.getDefaultViewI18nKeysForInit());
	}

	@Test
	void dcViewsNeedTheUEMIntegrationAndThePermission() throws Exception {
		callAs(1, "SDAdmin");
		assertEquals(List.of(0, 1), util.getUserAllowedDefaultViewPointers());
		Store.insert("MEAppIntegration", "APPNAME", "UEM Products", "ENABLED", true);
		assertEquals(List.of(0, 1, 2, 3), util.getUserAllowedDefaultViewPointers());
		callAs(2, "SDTechnician");
		assertEquals(List.of(0, 1), util.getUserAllowedDefaultViewPointers());
	}

	@Test
	void reportURLsAndPermanentlyRemovedWidgets() {
		assertEquals("/DCHomePage.do?noheader=true&feature=DC_PATCH_DASHBOARD&fromDashboard=true", util.getReportUrlForDashBoard("dcDashboard_Patch"));
		assertEquals("/ManagerialDashboard.do?view=Helpdesk_Overview", util.getReportUrlForDashBoard("Helpdesk_Overview"));
		MSPManagerialDashBoardViewUtil msp = (MSPManagerialDashBoardViewUtil) util;
		assertTrue(msp.removeWidgetsPermanently(204L));
		assertFalse(msp.removeWidgetsPermanently(4L));
	}
}
