/*
 * Adds two DC dashboard views to the managerial dashboard. Their names and i18n keys are appended
 * after the parent's defaults. They can be chosen only when the integration check and the user's
 * DC dashboard permission both pass, and they resolve to DCHomePage.do URLs instead of the
 * parent's report URLs. One shared instance comes from getInstance.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.servicedesk.setup.util.MSPDCCommonUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class MSPManagerialDashBoardViewUtil extends HdManagerialDashBoardViewUtil {
	private static Logger logger = Logger.getLogger(MSPManagerialDashBoardViewUtil.class.getName());
	private static final List<String> DCDASHBOARDVIEWNAMES = Arrays.asList("dcDashboard_Home",
			"dcDashboard_Patch");
	/**
	 * These keys are appended in the same order as DCDASHBOARDVIEWNAMES, so both lists must keep
	 * the same length and order for each added name to line up with its key.
	 */
	private static final List<String> DCDASHBOARDVIEWI18NKEYS = Arrays.asList(
			"sdp.admin.dcserversettings.productname",
			"sdp.dc.dcmenus.patch.management");

	/**
	 * The nested class, and with it INSTANCE, is initialized only on the first getInstance call,
	 * and the JVM runs class initialization once.
	 */
	private static class MSPManagerialDashBoardViewUtilHolder {

		public static final MSPManagerialDashBoardViewUtil INSTANCE = new MSPManagerialDashBoardViewUtil();
	}

	public static MSPManagerialDashBoardViewUtil getInstance() {
		return MSPManagerialDashBoardViewUtilHolder.INSTANCE;
	}

	private MSPManagerialDashBoardViewUtil() {
		super();
	}

	@Override
	public List<String> getDefaultViews() {
		List<String> listToPopulate = super.getDefaultViews();
		// The parent's list is copied before adding, so it is left untouched; for example [A, B]
		// gives [A, B, dcDashboard_Home, dcDashboard_Patch]. Arrays.asList then makes the result
		// fixed-size.
		ArrayList<String> defaultViewsList = new ArrayList<>(listToPopulate);
		defaultViewsList.addAll(DCDASHBOARDVIEWNAMES);

		String[] defaultViewsStringArray = defaultViewsList.toArray(new String[0]);
		return Arrays.asList(defaultViewsStringArray);
	}

	@Override
	protected String[] getDefaultViewNamesForInit() {
		String[] defaultViewNames = super.getDefaultViewNamesForInit();
		ArrayList<String> defaultViewNamesList = new ArrayList<>();

		Collections.addAll(defaultViewNamesList, defaultViewNames);
		defaultViewNamesList.addAll(DCDASHBOARDVIEWNAMES);
		return defaultViewNamesList.toArray(new String[0]);
	}

	@Override
	public String[] getDefaultViewI18nKeysForInit() {
		String[] defaultViewI18nKeys = super.getDefaultViewI18nKeysForInit();
		ArrayList<String> defaultViewI18nKeysList = new ArrayList<>();
		
		Collections.addAll(defaultViewI18nKeysList, defaultViewI18nKeys);
		defaultViewI18nKeysList.addAll(DCDASHBOARDVIEWI18NKEYS);
		return defaultViewI18nKeysList.toArray(new String[0]);
	}

	@Override
	protected List<Integer> getUserAllowedDefaultViewPointers() throws Exception {
		List<Integer> allowedDefViewIndexList = super.getUserAllowedDefaultViewPointers();
		String[] defaultViewNames = this.getDefaultViewNames();
		// Integration is checked once, while the permission check runs for each matching name.
		// Indices point into getDefaultViewNames(); for example, DC views at positions 4 and 5 add
		// 4 and 5 to the parent's allowed indices.
		boolean isDcIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");	
		
		for (int i = 0; i < defaultViewNames.length; i++) {
			if (isDcIntegrated && DCDASHBOARDVIEWNAMES.contains(defaultViewNames[i]) && MSPDCCommonUtil.isUserPermittedToViewDcDashBoard()) {
				allowedDefViewIndexList.add(Integer.valueOf(i));
			}
		}
		return allowedDefViewIndexList;

	}

	@Override
	protected String getReportUrlForDashBoard(String viewName) {
		// A DC view name that matches neither branch below falls through to the parent's URL.
		if (DCDASHBOARDVIEWNAMES.contains(viewName)) {
			if ("dcDashboard_Home".equals(viewName)) {
				return "/DCHomePage.do?noheader=true&feature=DC_HOME_DASHBOARD&fromDashboard=true";
			} else if ("dcDashboard_Patch".equals(viewName)) {
				return "/DCHomePage.do?noheader=true&feature=DC_PATCH_DASHBOARD&fromDashboard=true";
			}
		}
		return super.getReportUrlForDashBoard(viewName);
	}

	protected boolean removeWidgetsPermanently(Long widId) {
		// Returns true for exactly these four ids; a null widId throws NullPointerException on
		// unboxing.
		if((widId.longValue() == 3L)
				|| (widId.longValue() == 203L)
				|| (widId.longValue() == 204L)
				|| (widId.longValue() == 205L)) {
			return true;
		}
		return false;
	}
}
