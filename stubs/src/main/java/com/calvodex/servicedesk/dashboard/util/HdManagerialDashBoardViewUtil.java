// Stand-in for the host's managerial dashboard: its default views and their keys come from the
// host's settings file, and every one of them is allowed.
package com.calvodex.servicedesk.dashboard.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class HdManagerialDashBoardViewUtil {
	private static HdManagerialDashBoardViewUtil instance = null;

	protected HdManagerialDashBoardViewUtil() {
	}

	/** The class the joining data names for "ManagerialDashBoardViewUtil", else this one. */
	public static HdManagerialDashBoardViewUtil getInstance() {
		if (instance == null) {
			instance = (HdManagerialDashBoardViewUtil) ServiceDeskUtil.getUtilClassInstance("ManagerialDashBoardViewUtil", new HdManagerialDashBoardViewUtil());
		}
		return instance;
	}

	public List<String> getDefaultViews() {
		return Arrays.asList(ServiceDeskUtil.getHostSetting("dashboard.views", "").split(","));
	}

	protected String[] getDefaultViewNamesForInit() {
		return getHostList("dashboard.views");
	}

	public String[] getDefaultViewI18nKeysForInit() {
		return getHostList("dashboard.view.keys");
	}

	private static String[] getHostList(String key) {
		return ServiceDeskUtil.getHostSetting(key, "").split(",");
	}

	public String[] getDefaultViewNames() {
		return getDefaultViewNamesForInit();
	}

	protected List<Integer> getUserAllowedDefaultViewPointers() throws Exception {
		List<String> hostViews = Arrays.asList(getHostList("dashboard.views"));
		String[] names = getDefaultViewNames();
		List<Integer> allowed = new ArrayList<>();
		for (int i = 0; i < names.length; i++) {
			if (hostViews.contains(names[i])) {
				allowed.add(i);
			}
		}
		return allowed;
	}

	protected String getReportUrlForDashBoard(String viewName) {
		return "/ManagerialDashboard.do?view=" + viewName;
	}

	/** The default views the calling user may see, each with its report URL, in view order. */
	public Map<String, String> getUserDefaultViewUrls() throws Exception {
		String[] names = getDefaultViewNames();
		Map<String, String> views = new LinkedHashMap<>();
		for (Integer i : getUserAllowedDefaultViewPointers()) {
			views.put(names[i], getReportUrlForDashBoard(names[i]));
		}
		return views;
	}

	/** The dashboard's widgets less those removed for good. */
	public List<Long> getWidgetsToShow(List<Long> widIds) {
		List<Long> shown = new ArrayList<>(widIds);
		shown.removeIf(this::removeWidgetsPermanently);
		return shown;
	}

	protected boolean removeWidgetsPermanently(Long widId) {
		return false;
	}
}
