// Stand-in for the host's multi-helpdesk settings, read from the host's settings file and the store.
package com.calvodex.mdh;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class MDHSettings {
	private static MDHSettings instance = null;

	public static MDHSettings getInstance() {
		if (instance == null) {
			instance = new MDHSettings();
		}
		return instance;
	}

	public boolean isMDHSetup() {
		return Boolean.parseBoolean(ServiceDeskUtil.getHostSetting("mdh.setup", "false"));
	}

	public boolean isITHelpdesk() {
		return Boolean.parseBoolean(ServiceDeskUtil.getHostSetting("mdh.ithelpdesk", "true"));
	}

	public Long getDefaultHelpdeskId() {
		return Long.valueOf(ServiceDeskUtil.getHostSetting("mdh.default.helpdesk", "1"));
	}

	public boolean isOrganizationAdmin() throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");
	}

	/** The portals the calling user belongs to (PortalUsers). */
	public List<Long> getAccessiblePortals() throws Exception {
		List<Long> portals = new ArrayList<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL)).getRows("PortalUsers");
		while (rows.hasNext()) {
			portals.add(rows.next().getLong("PORTALID"));
		}
		return portals;
	}
}
