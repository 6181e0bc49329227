/*
 * Adds account-based filtering to the domain and network-discovery lookups that ScanUtil provides.
 * The extra filtering applies only when an MSP license is active. Domain queries are widened with
 * left joins to the direct and shared account-mapping tables. They are then narrowed either to one
 * account or to the accounts of the current user. Discovery networks and workstation lookups are
 * scoped through their own account-mapping tables in the same way. A single shared instance is
 * created lazily and reused.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPScanUtil extends ScanUtil {
    private Logger logger = null;
	/**
	 * Holds the one instance that getInstance hands out to every caller.
	 */
	private static MSPScanUtil mspScanUtil = null;
     
    protected MSPScanUtil() throws Exception {
        logger = Logger.getLogger(MSPScanUtil.class.getName());
    }
    
	/**
	 * Builds the instance on the first call and returns that same object on every later call.
	 */
	public static MSPScanUtil getInstance() throws Exception {
		if(mspScanUtil == null ) {
			mspScanUtil = new MSPScanUtil();
		}
	    return mspScanUtil;
	}

	@Override
	protected void init() throws Exception {
		// The superclass list must be set up before the three MSP mapping tables are appended to
		// domainTable, so those tables are added only under an MSP license.
		super.init();
		if(ServiceDeskUtil.isMSPLicense()) {
			super.domainTable.add("DomainAccountMapping");
			super.domainTable.add("SharedDomainAccMapping");
			super.domainTable.add("SharedDomainOUMapping");
		}
	}

    /**
     * Fetches the account-scoped domain rows through getDomainDO, then lets the inherited
     * getDomainTree turn them into the returned map.
     */
    public TreeMap getAccountDomains(Long accountId) throws Exception{
        DataObject dObject = getDomainDO(accountId);
        return getDomainTree(dObject);
	}

	/**
	 * Under an MSP license, the base domain query gets the mapping joins and its criteria is
	 * replaced by the account filter. Without that license, no account filter is applied.
	 */
	public DataObject getDomainDO(Long accountId) throws Exception
	{
		SelectQuery sq = super.getDomainInfoQuery();

		if(ServiceDeskUtil.isMSPLicense()) {
			sq = getSelectQueryWithDomainMapping(sq);
			Criteria crit = getCriteriaWithDomainMapping(accountId);
			sq.setCriteria(crit);
		}
		logger.log(Level.FINE, "SelectQuery to fetch domain details : {0}",RelationalAPI.getInstance().getSelectSQL(sq));
		return DataAccessUtil.getInstance().get(sq);
 	}

 	/**
 	 * Same query as getDomainDO, with a sort on DOMAINNAME added after the account filter and the
 	 * sort flag set to true.
 	 */
 	public DataObject getSortedDomainDO(Long accountId) throws Exception
	{
		SelectQuery sq = super.getDomainInfoQuery();

		if(ServiceDeskUtil.isMSPLicense()) {
			sq = getSelectQueryWithDomainMapping(sq);
			Criteria crit = getCriteriaWithDomainMapping(accountId);
			sq.setCriteria(crit);
		}
		//Include sort Col
		sq.addSortColumn(new SortColumn(Column.getColumn("DomainInfo","DOMAINNAME"), true));
		logger.log(Level.FINE, "SelectQuery to fetch domain details : {0}",RelationalAPI.getInstance().getSelectSQL(sq));
		return DataAccessUtil.getInstance().get(sq);
 	}

 	/**
 	 * Changes the given query in place and returns the same object. Under an SCP license it is
 	 * returned untouched. LEFT joins keep domains that have no mapping row, and their mapping
 	 * columns come back null.
 	 */
 	public SelectQuery getSelectQueryWithDomainMapping(SelectQuery sq) throws Exception
 	{
 		if(ServiceDeskUtil.isSCPLicense()) {
			return sq;
		}
 		sq.addJoin(new Join("DomainInfo", "DomainAccountMapping", new String [] {"DOMAINID"}, new String[] {"DOMAINID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("DomainAccountMapping", "ACCOUNTID"));
		sq.addSelectColumn(Column.getColumn("DomainAccountMapping", "DOMAINID"));

		sq.addJoin(new Join("DomainInfo", "SharedDomainAccMapping", new String [] {"DOMAINID"}, new String[] {"DOMAINID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("SharedDomainAccMapping", "*"));

		return sq;
 	}

	@Override
	protected SelectQuery getSelectQueryForDomain() throws Exception{
		SelectQuery sq = super.getSelectQueryForDomain();
		if(ServiceDeskUtil.isMSPLicense()) {
			sq = getSelectQueryWithDomainMapping(sq);
 		}
 		return sq;
	}

	/**
	 * A null or zero account means every account of the current user, taken from getTechsAccount.
	 * Any other id matches a domain that is either mapped directly or shared with it. For example,
	 * account 5 gives ACCOUNTID = 5 OR shared ACCOUNTID = 5.
	 */
	private Criteria getCriteriaWithDomainMapping(Long accountID) throws Exception
 	{
 		Criteria crit = null;
 		if(accountID != null && accountID.longValue() != 0){
			crit = new Criteria(Column.getColumn("DomainAccountMapping", "ACCOUNTID"), accountID, QueryConstants.EQUAL);
			crit = crit.or(new Criteria(Column.getColumn("SharedDomainAccMapping", "ACCOUNTID"), accountID, QueryConstants.EQUAL));
		}
		else{
			crit = new Criteria(Column.getColumn("DomainAccountMapping", "ACCOUNTID"), getTechsAccount(), QueryConstants.IN);
			crit = crit.or(new Criteria(Column.getColumn("SharedDomainAccMapping", "ACCOUNTID"), getTechsAccount(), QueryConstants.IN));
		}

		return crit;
 	}
 	
 	/**
 	 * Matches domains mapped directly or shared with any account that has no login URL. Returns
 	 * null when getAccountsWithoutLoginUrl returns null.
 	 */
 	private Criteria getCriteriaWithDomainMapping() throws Exception
 	{
 		Criteria crit = null;
 		ArrayList accountID = AccountUtil.getInstance().getAccountsWithoutLoginUrl();
 		if(accountID != null){
			crit = new Criteria(Column.getColumn("DomainAccountMapping", "ACCOUNTID"), accountID.toArray(), QueryConstants.IN);
			crit = crit.or(new Criteria(Column.getColumn("SharedDomainAccMapping", "ACCOUNTID"), accountID.toArray(), QueryConstants.IN));
		}
		return crit;
 	}

	/**
	 * The INNER join keeps only configurations that have a mapping row. A null or zero account is
	 * handled as in getCriteriaWithDomainMapping and falls back to the current user's accounts.
	 */
	public ArrayList getNetwork(Long accountId) throws Exception{
		SelectQuery query = new SelectQueryImpl(new Table("DiscoveryConfiguration"));
        query.addSelectColumn(Column.getColumn("DiscoveryConfiguration", "*"));
        Join configMapping = new Join("DiscoveryConfiguration","DiscoveryConfigMapping",new String[]{"NETWORKID"},new String[]{"NETWORKID"},Join.INNER_JOIN);
        query.addJoin(configMapping);
        Criteria selectCriteria = null;
        if(accountId != null && accountId.longValue() != 0){
			selectCriteria = new Criteria(Column.getColumn("DiscoveryConfigMapping","ACCOUNTID"),accountId, QueryConstants.EQUAL);
		}else{
			selectCriteria = new Criteria(Column.getColumn("DiscoveryConfigMapping","ACCOUNTID"),getTechsAccount(), QueryConstants.IN);
		}
        query.setCriteria(selectCriteria);
		return getNetworkAsArrayList(query);
	}

	/**
	 * Makes one CommonListForm per configuration row, in the order the query returns them, with
	 * NETWORKID as the id.
	 */
	private ArrayList getNetworkAsArrayList(SelectQuery query) throws Exception{
		Iterator iterator = DataAccessUtil.getInstance().get(query).getRows("DiscoveryConfiguration");
		ArrayList list =new ArrayList();

		while(iterator.hasNext()){
			Row row = (Row)iterator.next();
			String domainName = (String)row.get("NETWORKADDRESS");
			Long domainId = (Long)row.get("NETWORKID");
			Boolean isRangeScan = (Boolean)row.get("ISRANGESCAN");

			CommonListForm clf = new CommonListForm();
			clf.setId(domainId.toString());
			if(isRangeScan){
				String fromIPAddress = (String)row.get("FROMIPADDRESS");
				String toIPAddress = (String)row.get("TOIPADDRESS");
				clf.setName(fromIPAddress+"-"+toIPAddress);
			}else{
				clf.setName(domainName);
			}
			list.add(clf);
		}
		return list;
	}

	/**
	 * The account filter is combined with and onto the criteria already on the query from
	 * getAllDomainForLoginSQL, so that query is expected to carry a criteria.
	 */
	public TreeMap getAllDomainsForLogin(String accountID) throws Exception
	{
		SelectQuery sq = AssetUtil.getInstance().getAllDomainForLoginSQL(true);
		
		// With no account given and the login-page setting set to MSP_Account, the MSP
		// organization's id is used as the account.
		if(accountID == null && GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOWDOMAIN", "LOGINPAGE").equals("MSP_Account")){
			accountID = AccountUtil.getInstance().getMSPOrganization().toString();
		}
		boolean showDomain = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOWDOMAIN", "LOGINPAGE").equals("Non_Reference_Accounts");
		if(accountID != null || showDomain){
			sq = getSelectQueryWithDomainMapping(sq);
			Criteria crit = sq.getCriteria();
			// Non_Reference_Accounts with no account given falls back to the accounts without a
			// login URL. In every other case the given or derived account id is used.
			if( showDomain && accountID == null ){
				crit = crit.and(getCriteriaWithDomainMapping());
			}
			else{
				// accountID is a string here, so it must be numeric or the Long constructor throws
				// NumberFormatException.
				crit = crit.and(getCriteriaWithDomainMapping(new Long(accountID)));
			}
			sq.setCriteria(crit);
		}
		DataObject dObject = DataAccessUtil.getInstance().get(sq);
		// Keyed by domain name with AlphabeticSortImpl as the comparator. Rows whose names compare
		// as equal overwrite one another, leaving one entry per name.
		TreeMap tm = new TreeMap(new AlphabeticSortImpl());
		if (dObject.isEmpty()){
			return tm;
		}
		Iterator domains = dObject.getRows("DomainInfo");
		while(domains.hasNext()){
			Row row = (Row)domains.next();
			String domainName = (String)row.get("DOMAINNAME");
			Long domainId = (Long)row.get("DOMAINID");
			CommonListForm clf = new CommonListForm();
			clf.setId(domainId.toString());
			clf.setName(domainName);
			tm.put(domainName,clf);
		}
		return tm;
	}
	
	/**
	 * Filters the full domain DataObject in memory rather than building a new query. Unlike the
	 * criteria helpers, only null, not zero, falls back to the current user's accounts.
	 */
	public ArrayList getDomains(Long accountID) throws Exception
	{
		DataObject domainsDO = super.getAllDomainDetails();
		Criteria domainMappingCriteria = null;
		Criteria sharedDomainMappingCriteria = null;
		if( accountID != null ){
			domainMappingCriteria = new Criteria(Column.getColumn("DomainAccountMapping", "ACCOUNTID"), accountID, QueryConstants.EQUAL);
			sharedDomainMappingCriteria = new Criteria(Column.getColumn("SharedDomainAccMapping", "ACCOUNTID"), accountID, QueryConstants.EQUAL);
		}
		else{
			domainMappingCriteria = new Criteria(Column.getColumn("DomainAccountMapping", "ACCOUNTID"), getTechsAccount(), QueryConstants.IN);
			sharedDomainMappingCriteria = new Criteria(Column.getColumn("SharedDomainAccMapping", "ACCOUNTID"), getTechsAccount(), QueryConstants.IN);
		}
		Iterator iterator = domainsDO.getRows("DomainInfo",domainMappingCriteria);
		HashMap domainMap =new HashMap();
		String domainName = null;
		Long domainId = null;
		while(iterator.hasNext()){
			Row row = (Row)iterator.next();
			domainName = (String)row.get("DOMAINNAME");
			domainId = (Long)row.get("DOMAINID");
			// Keying by DOMAINID merges the direct and shared passes, so a domain that is both
			// mapped and shared with the account is listed once.
			domainMap.put(domainId, domainName);
		}
		iterator = domainsDO.getRows("DomainInfo",sharedDomainMappingCriteria);
		while(iterator.hasNext()){
			Row row = (Row)iterator.next();
			domainName = (String)row.get("DOMAINNAME");
			domainId = (Long)row.get("DOMAINID");
			domainMap.put(domainId, domainName);
		}
		// The merged map is ordered by getSortedMap and then converted to the returned list.
		LinkedHashMap sortedMap = ServiceDeskUtil.getInstance().getSortedMap(domainMap);
		return ServiceDeskUtil.getAsArrayList(sortedMap);
	}	
	
	/**
	 * Returns the ids of the accounts linked to the current user, as an array ready for IN
	 * criteria.
	 */
	public Object[] getTechsAccount() throws Exception{

		Long userId = ServiceDeskUtil.getInstance().getUserId();
		return AccountUtil.getInstance().getUserAccounts(userId).toArray();
	}

	/**
	 * The INNER join drops configurations with no mapping row. The NOT_EQUAL-null criteria
	 * replaces any criteria the query already had.
	 */
	protected void modifyNetworkInfoSqlForMsp(SelectQuery sq){
		Join join = new Join("DiscoveryConfiguration","DiscoveryConfigMapping",new String[]{"NETWORKID"},new String[]{"NETWORKID"},Join.INNER_JOIN);
        sq.addJoin(join);
        Criteria selectCriteria = new Criteria(new Column("DiscoveryConfigMapping", "ACCOUNTID"), null,QueryConstants.NOT_EQUAL);
        sq.setCriteria(selectCriteria);
	}
	
	@Override
	public Long getWorkstationId(String wsName, String siteId) throws Exception
	{
		// Without a site there is no account to scope by, so the inherited lookup is used.
		if(siteId == null) {
			return super.getWorkstationId(wsName, siteId);
		}
		
		// siteId must be numeric. The workstation is matched by name only within the account that
		// owns the site, with ResourceAccountMapping joined on RESOURCEID equal to WORKSTATIONID.
		Long accId = AccountUtil.getInstance().getAccountForSite(new Long(siteId));
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SystemInfo"));
		sql.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONID"));
		sql.addJoin(new Join("SystemInfo","ResourceAccountMapping",new String[]{"WORKSTATIONID"},new String[]{"RESOURCEID"},Join.INNER_JOIN));
		Criteria crit = new Criteria(Column.getColumn("ResourceAccountMapping","ACCOUNTID"), accId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("SystemInfo","WORKSTATIONNAME"), wsName, QueryConstants.EQUAL));
		sql.setCriteria(crit);
		// getOneValue returns the id as text. Null means no workstation matched, and any other
		// value is parsed back to a Long.
		String value = DBUtilities.getInstance().getOneValue(RelationalAPI.getInstance().getSelectSQL(sql));
      if(value == null)
		{
          return null;
      }
      
      return new Long(value);
    }
}
