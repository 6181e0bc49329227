// Stand-in for the host's asset utilities: the inventory error log and the login page's domains.
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class AssetUtil {
	private static AssetUtil instance = null;

	public static AssetUtil getInstance() {
		if (instance == null) {
			instance = new AssetUtil();
		}
		return instance;
	}

	/** A new row of the inventory error log. */
	public Row getErrorRow(String message, String module, String details) {
		Row row = new Row("AssetErrorLog");
		row.set("MESSAGE", message);
		row.set("MODULE", module);
		row.set("DETAILS", details);
		return row;
	}

	public void addErrorLog(Row errorRow) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(errorRow);
		DataAccessUtil.getInstance().add(dobj);
	}

	/** The domains (DomainInfo); only those shown on the login page when showInLoginOnly. */
	public SelectQuery getAllDomainForLoginSQL(boolean showInLoginOnly) {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("DomainInfo"));
		sq.addSelectColumn(Column.getColumn("DomainInfo", "*"));
		if (showInLoginOnly) {
			sq.setCriteria(new Criteria(Column.getColumn("DomainInfo", "SHOWINLOGIN"), Boolean.TRUE, QueryConstants.EQUAL));
		}
		return sq;
	}

	/** SDAdmin sees every asset; others the assets with no site or of one of their sites. */
	public boolean isUserAllowed(Long userId, Long assetId) throws Exception {
		if (com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
			return true;
		}
		Row asset = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetId, QueryConstants.EQUAL)).getFirstRow("Resources");
		return asset != null && (asset.get("SITEID") == null || com.calvodex.servicedesk.utils.TechSiteMappingUtil.getInstance().getAssociatedAndReferencedSites(userId).contains(asset.getLong("SITEID")));
	}
}
