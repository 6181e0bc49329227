// Stand-in for the host's task scoping: whether the calling user may see a change, problem or request.
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

public class TaskScopeUtils {
	private static TaskScopeUtils instance = null;

	public static TaskScopeUtils getInstance() {
		if (instance == null) {
			instance = new TaskScopeUtils();
		}
		return instance;
	}

	/** The entity's row exists, and the user is an admin or serves its site (TechSiteMapping). */
	public boolean userAllowedToViewEntity(String entityName, Long id) throws Exception {
		Entity entity = Entity.getByName(entityName);
		Row row = DataAccessUtil.getInstance().get(entity.getTableName(), new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), id, QueryConstants.EQUAL)).getFirstRow(entity.getTableName());
		if (row == null) {
			return false;
		}
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Criteria siteCrit = new Criteria(Column.getColumn("TechSiteMapping", "TECHNICIANID"), sdUtil.getUserId(), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("TechSiteMapping", "SITEID"), row.get("SITEID"), QueryConstants.EQUAL));
		return sdUtil.isUserContainsRole("SDAdmin") || !DataAccessUtil.getInstance().get("TechSiteMapping", siteCrit).isEmpty();
	}
}
