/*
 * Answers account questions for the MSP edition by querying the account tables through the
 * persistence layer. It covers which accounts a user may open or serve, which sites and settings
 * an account has, and which account is the service provider's own. Most lookups read one column of
 * one matching row through DBUtilities.getResultObject and give null when nothing matches. List
 * lookups go through the private getAccountIds helper. getUserAccounts is the basis for the
 * read-only set that the template and scoping code elsewhere in the module relies on. The one
 * instance holds no state of its own, so any order of calls is fine.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accounts of the MSP edition: the customers a service desk serves, their users and settings.
 */
public class AccountUtil {
	private static AccountUtil util = null;

	/**
	 * Creates the instance on the first call and returns that same instance afterwards; it keeps
	 * no fields, so every caller shares the same behaviour.
	 */
	public static AccountUtil getInstance() {
		if (util == null) {
			util = new AccountUtil();
		}
		return util;
	}

	/**
	 * SDAdmin users may open every account; others only the accounts they are mapped to as a
	 * technician or a requester.
	 */
	public boolean isUserAuthorizedForAccount(String accountId) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long userId = sdUtil.getUserId();
		// With no signed-in user id, the method returns false before any role or mapping check is
		// made.
		if (userId == null) {
			return false;
		}
		if (sdUtil.isUserContainsRole("SDAdmin")) {// No I18N
			return true;
		}
		// accountId must be a decimal number: Long.valueOf throws NumberFormatException for other
		// text and for null, so the caller gets an exception rather than false.
		Long accId = Long.valueOf(accountId);
		// The technician mappings are checked first and the requester mappings second, and one
		// matching row in either is enough. For example, a user mapped only as a requester of
		// account 8 gets true on the second pass.
		for (String table : new String[] { "TechnicianAccountMapping", "RequesterAccountMapping" }) {// No I18N
			Criteria crit = new Criteria(Column.getColumn(table, "USERID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(table, "ACCOUNTID"), accId, QueryConstants.EQUAL));
			if (!DataAccessUtil.getInstance().get(table, crit).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/** The global setting (MSP, ChangeMSPAccount) that lets admins move records across accounts. */
	public boolean isChangeMSPAccountEnabled() throws Exception {
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("MSP", "ChangeMSPAccount");// No I18N
	}

	/** The account a site belongs to (AccountSiteMapping), or null. */
	public Long getAccountForSite(Long siteId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), siteId, QueryConstants.EQUAL), "ACCOUNTID");// No I18N
	}

	/** The account of the service provider itself (ISMSPORG), or null. */
	public Long getMSPOrganization() throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ISMSPORG"), Boolean.TRUE, QueryConstants.EQUAL), "ORG_ID");// No I18N
	}

	/** The site name followed by its account's name in brackets; the name alone for a site with no account. */
	public String getAccAppendedName(String name, String siteId) throws Exception {
		// siteId must hold a number, since Long.valueOf throws on other text. A site with no
		// account mapping skips the name lookup entirely.
		Long accId = getAccountForSite(Long.valueOf(siteId));
		Object accName = accId == null ? null : DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accId, QueryConstants.EQUAL), "ORG_NAME");// No I18N
		// Site "HQ" whose account is named "Retail" gives "HQ (Retail)". A site with no account,
		// or an account with a null ORG_NAME, gives "HQ".
		return accName == null ? name : name + " (" + accName + ")";// No I18N
	}

	/** The sites of the accounts the user is mapped to as a technician. */
	public ArrayList<Long> getUserSites(Long userId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));// No I18N
		// The inner join on ACCOUNTID keeps only site mappings whose account also has a technician
		// row; the criteria then narrows those rows to this user.
		sq.addJoin(new Join("AccountSiteMapping", "TechnicianAccountMapping", new String[] { "ACCOUNTID" }, new String[] { "ACCOUNTID" }, Join.INNER_JOIN));// No I18N
		sq.setCriteria(new Criteria(Column.getColumn("TechnicianAccountMapping", "USERID"), userId, QueryConstants.EQUAL));// No I18N
		ArrayList<Long> sites = new ArrayList<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(sq).getRows("AccountSiteMapping");// No I18N
		// A user with no technician mapping gets an empty list, never null.
		while (rows.hasNext()) {
			sites.add(rows.next().getLong("SITEID"));
		}
		return sites;
	}

	/** Whether the account is the service provider's own (see getMSPOrganization). */
	public boolean isMSPOrganization(Long accountId) throws Exception {
		// A null id is never the provider's account. The result is also false when no account has
		// ISMSPORG set, because the lookup then returns null.
		return accountId != null && accountId.equals(getMSPOrganization());
	}

	/** Whether the user is a requester of the service provider's own account. */
	public boolean isMSPUser(Long userId) throws Exception {
		// A user with no requester mapping gets null here and so false, even when mapped as a
		// technician to the provider's account.
		return isMSPOrganization(getRequesterAccount(userId));
	}

	/** The account the user is a requester of (RequesterAccountMapping), or null. */
	public Long getRequesterAccount(Long userId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("RequesterAccountMapping", new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), userId, QueryConstants.EQUAL), "ACCOUNTID");// No I18N
	}

	/** The account a deleted site belonged to (DeletedSiteAccountMapping), or null. */
	public Long getAccountForDeletedSite(Long siteId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("DeletedSiteAccountMapping", new Criteria(Column.getColumn("DeletedSiteAccountMapping", "SITEID"), siteId, QueryConstants.EQUAL), "ACCOUNTID");// No I18N
	}

	/** The account's default site, or null. */
	public Long getDefaultSiteForAccount(Long accountId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL), "DEFAULTSITEID");// No I18N
	}

	/** The UEM (DC) customer the account is mapped to (DCAssociation), or null. */
	public Long getCustomerIdForRequiredAccount(Long accountId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("DCAssociation", new Criteria(Column.getColumn("DCAssociation", "ACCOUNTID"), accountId, QueryConstants.EQUAL), "CUSTOMERID");// No I18N
	}

	/** The accounts with no login URL of their own. */
	public ArrayList getAccountsWithoutLoginUrl() throws Exception {
		return getAccountIds("AccountDefinition", "ORG_ID", new Criteria(Column.getColumn("AccountDefinition", "LOGINURL"), null, QueryConstants.EQUAL));// No I18N
	}

	/** The accounts of the calling user. */
	public ArrayList<Long> getUserAccounts() throws Exception {
		return getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
	}

	/** Every account for SDAdmin users; else the accounts the user serves as a technician and the user's own account. */
	public ArrayList<Long> getUserAccounts(Long userId) throws Exception {
		// Admins get every ORG_ID in AccountDefinition, whether or not they are mapped to those
		// accounts.
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {// No I18N
			return getAccountIds("AccountDefinition", "ORG_ID", null);// No I18N
		}
		ArrayList<Long> accounts = getAccountIds("TechnicianAccountMapping", "ACCOUNTID", new Criteria(Column.getColumn("TechnicianAccountMapping", "USERID"), userId, QueryConstants.EQUAL));// No I18N
		// The requester account is added last, and only when it is not already in the list.
		// Technician of [3, 4] and requester of 4 gives [3, 4]; requester of 6 gives [3, 4, 6].
		Long ownAccount = getRequesterAccount(userId);
		if (ownAccount != null && !accounts.contains(ownAccount)) {
			accounts.add(ownAccount);
		}
		return accounts;
	}

	/** The first parts of the desk's own paths, which no account may take as its login URL. */
	public static final JSONArray MSP_RESERVED_KEY = new JSONArray(new String[] { "api", "custom", "images", "import", "login" });// No I18N

	/** Whether the array holds the value, ignoring case. */
	public static boolean isValueInJSONArray(JSONArray array, String value) {
		// Each item is turned into text with String.valueOf before the compare, so a number
		// matches its digits and JSONObject.NULL matches "null". A null value never matches, since
		// equalsIgnoreCase(null) is false.
		for (Object item : array) {
			if (String.valueOf(item).equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the account is marked inactive. */
	public boolean isInactiveAccount(Long accountId) throws Exception {
		// A missing account or a null INACTIVE value counts as active; only a stored TRUE gives
		// true.
		return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL), "INACTIVE"));// No I18N
	}

	/** The template kept for the kind of account form (accounts, account_info, subaccounts), or null. */
	public Long getAccountTemplateId(String templateType) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("AccountTemplates", new Criteria(Column.getColumn("AccountTemplates", "TEMPLATETYPE"), templateType, QueryConstants.EQUAL), "TEMPLATE_ID");// No I18N
	}

	/** The account's UEM (DC) association: its columns by lower-cased name, the account as {"id"}; empty when there is none. */
	public JSONObject getDcAssocJsonFromAccountId(Long accountId) throws Exception {
		JSONObject json = new JSONObject();
		// Only the first matching association row is read.
		Row row = DataAccessUtil.getInstance().get("DCAssociation", new Criteria(Column.getColumn("DCAssociation", "ACCOUNTID"), accountId, QueryConstants.EQUAL)).getFirstRow("DCAssociation");// No I18N
		if (row != null) {
			for (String col : row.getColumns()) {
				// A null column is stored as JSONObject.NULL so its key stays in the result, since
				// org.json drops a key that is put with a plain null.
				json.put(col.toLowerCase(), row.get(col) == null ? JSONObject.NULL : row.get(col));
			}
			// For a row with ACCOUNTID 7 and CUSTOMERID 3, the result is {"customerid": 3,
			// "account": {"id": 7}}.
			json.remove("accountid");// No I18N
			json.put("account", new JSONObject().put("id", accountId));// No I18N
		}
		return json;
	}

	/** The account fields configured to show through the API (global setting Account / APIFields, comma separated). */
	public List<String> getConfiguredAccFieldsForAPI() throws Exception {
		Object fields = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Account", "APIFields");// No I18N
		// The text is split on bare commas with no trimming: "name, phone" gives "name" and "
		// phone". The list from Arrays.asList is fixed in size, so callers may not add to it,
		// while the empty case returns a growable ArrayList.
		return fields == null || fields.toString().isEmpty() ? new ArrayList<>() : Arrays.asList(fields.toString().split(","));
	}

	/** The CI type that accounts take in the CMDB (the CIType row named "Account"), or null. */
	public Long getAccountCITypeID() throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPENAME"), "Account", QueryConstants.EQUAL), "CITYPEID");// No I18N
	}

	/** The id of the account of that name (any case), or null. */
	public Long getMSPAccountId(String accountName) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), accountName, QueryConstants.EQUAL, false), "ORG_ID");// No I18N
	}

	/** The id of the account of that name, added first when there is none. */
	public Long getOrCreateAccount(String accountName) throws Exception {
		// The lookup ignores case, so "north" finds an existing "North" and adds nothing.
		Long accountId = getMSPAccountId(accountName);
		if (accountId == null) {
			// A new account row is written with only ORG_NAME set.
			Row account = new Row("AccountDefinition");// No I18N
			account.set("ORG_NAME", accountName);
			com.adventnet.persistence.DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
			dobj.addRow(account);
			DataAccessUtil.getInstance().add(dobj);
			// The id is read from the same row object after the add has stored it.
			accountId = account.getLong("ORG_ID");
		}
		return accountId;
	}

	/** The user's accounts (see getUserAccounts), to be read only. */
	public java.util.Set<Long> getUserAccounts_ReadOnly(Long userId) throws Exception {
		// The LinkedHashSet keeps the list's order and drops repeated ids. Changing the returned
		// set throws UnsupportedOperationException.
		return java.util.Collections.unmodifiableSet(new java.util.LinkedHashSet<>(getUserAccounts(userId)));
	}

	/** The desk's web address, followed by the account's login URL when one is set and the page needs a login. */
	public String getAccountBasedUrlForAccountID(Long accountId, Boolean isLogin) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		String url = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl();// No I18N
		Object loginUrl = DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL), "LOGINURL");// No I18N
		// With isLogin true and a LOGINURL of "north", the result is the desk address followed by
		// "/north". A null or false isLogin, or an account with no LOGINURL, gives the desk
		// address alone.
		return Boolean.TRUE.equals(isLogin) && loginUrl != null ? url + "/" + loginUrl : url;
	}

	/**
	 * Reads one column from every row that matches; getUserAccounts passes a null criteria when it
	 * wants every account.
	 */
	private ArrayList<Long> getAccountIds(String table, String column, Criteria crit) throws Exception {
		ArrayList<Long> ids = new ArrayList<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(table, crit).getRows(table);
		while (rows.hasNext()) {
			ids.add(rows.next().getLong(column));
		}
		return ids;
	}
}
