// Stand-in for the host's multi-helpdesk users: who serves which help desk portal (PortalUsers).
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class MDHUsers {
	private static MDHUsers instance = null;

	public static MDHUsers getInstance() {
		if (instance == null) {
			instance = new MDHUsers();
		}
		return instance;
	}

	public boolean isPortalTechnician(Long userId, Long portalId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("PortalUsers", "PORTALID"), portalId, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("PortalUsers", "ISTECHNICIAN"), Boolean.TRUE, QueryConstants.EQUAL));
		return !DataAccessUtil.getInstance().get("PortalUsers", crit).isEmpty();
	}
}
