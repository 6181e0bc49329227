// Stand-in for the host's inventory scan utilities: the domains to scan (DomainInfo with the
// tables that hold a domain's details), and workstations by name.
package com.calvodex.servicedesk.asset.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class ScanUtil {
	private static ScanUtil instance = null;
	/** The tables that hold a domain's details, DomainInfo first. */
	protected ArrayList<String> domainTable = new ArrayList<>();

	protected ScanUtil() throws Exception {
		init();
	}

	/** The class the joining data names for "ScanUtil", else this one. */
	public static ScanUtil getInstance() throws Exception {
		if (instance == null) {
			instance = (ScanUtil) ServiceDeskUtil.getUtilClassInstance("ScanUtil", new ScanUtil());
		}
		return instance;
	}

	protected void init() throws Exception {
		domainTable.add("DomainInfo");
	}

	protected SelectQuery getDomainInfoQuery() throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("DomainInfo"));
		sq.addSelectColumn(Column.getColumn("DomainInfo", "*"));
		return sq;
	}

	protected SelectQuery getSelectQueryForDomain() throws Exception {
		return getDomainInfoQuery();
	}

	/** The domains to scan, as the edition's query for them selects. */
	public DataObject getDomainList() throws Exception {
		return DataAccessUtil.getInstance().get(getSelectQueryForDomain());
	}

	/** Every domain with its rows in each domain table. */
	protected DataObject getAllDomainDetails() throws Exception {
		SelectQuery sq = getDomainInfoQuery();
		for (String table : domainTable.subList(1, domainTable.size())) {
			sq.addJoin(new Join("DomainInfo", table, new String[] { "DOMAINID" }, new String[] { "DOMAINID" }, Join.LEFT_JOIN));
		}
		return DataAccessUtil.getInstance().get(sq);
	}

	/** The domains' names, each with its id. */
	protected TreeMap getDomainTree(DataObject domainDO) throws Exception {
		TreeMap<String, Long> tree = new TreeMap<>();
		Iterator<Row> rows = domainDO.getRows("DomainInfo");
		while (rows.hasNext()) {
			Row row = rows.next();
			tree.put(row.getString("DOMAINNAME"), row.getLong("DOMAINID"));
		}
		return tree;
	}

	/** The networks to scan (DiscoveryConfiguration), narrowed by the MSP rules under that licence. */
	public DataObject getNetworkInfo() throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("DiscoveryConfiguration"));
		sq.addSelectColumn(Column.getColumn("DiscoveryConfiguration", "*"));
		if (ServiceDeskUtil.isMSPLicense()) {
			modifyNetworkInfoSqlForMsp(sq);
		}
		return DataAccessUtil.getInstance().get(sq);
	}

	protected void modifyNetworkInfoSqlForMsp(SelectQuery sq) {
	}

	/** The workstation of the name (SystemInfo), or null. */
	public Long getWorkstationId(String wsName, String siteId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), wsName, QueryConstants.EQUAL), "WORKSTATIONID");
	}
}
