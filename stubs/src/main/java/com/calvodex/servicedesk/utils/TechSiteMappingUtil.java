// Stand-in for the host's technician-site mapping: the sites a technician is associated with
// (TechSiteMapping) and the sites that take their technicians from those (SiteConfigSettings).
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class TechSiteMappingUtil {
	private static TechSiteMappingUtil instance = null;

	/** The class the joining data names for "TechSiteMappingUtil", else this one. */
	public static TechSiteMappingUtil getInstance() {
		if (instance == null) {
			instance = (TechSiteMappingUtil) ServiceDeskUtil.getUtilClassInstance("TechSiteMappingUtil", new TechSiteMappingUtil());
		}
		return instance;
	}

	/** The column limited to the technician's sites. */
	public Criteria getSiteRestrictedCriteria(final Long techID, final String tableName, final String columnName) throws Exception {
		return new Criteria(Column.getColumn(tableName, columnName), getAssociatedAndReferencedSites(techID).toArray(), QueryConstants.IN);
	}

	public ArrayList<Long> getAssociatedAndReferencedSites(Long techID) throws Exception {
		ArrayList<Long> sites = new ArrayList<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get("TechSiteMapping", new Criteria(Column.getColumn("TechSiteMapping", "TECHNICIANID"), techID, QueryConstants.EQUAL)).getRows("TechSiteMapping");
		while (rows.hasNext()) {
			sites.add(rows.next().getLong("SITEID"));
		}
		if (!sites.isEmpty()) {
			Criteria refer = new Criteria(Column.getColumn("SiteConfigSettings", "SETTING"), "technicians", QueryConstants.EQUAL).and(new Criteria(Column.getColumn("SiteConfigSettings", "REFERSITEID"), sites.toArray(), QueryConstants.IN));
			rows = DataAccessUtil.getInstance().get("SiteConfigSettings", refer).getRows("SiteConfigSettings");
			while (rows.hasNext()) {
				Long siteId = rows.next().getLong("SITEID");
				if (!sites.contains(siteId)) {
					sites.add(siteId);
				}
			}
		}
		return sites;
	}
}
