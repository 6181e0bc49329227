/*
 * Resolves and checks the account of an API entity, and finishes an account's add by storing its
 * default site and email domains. It also keeps the account's UEM customer mapping and trims or
 * extends account responses by the caller's roles. Writes go through DataAccessUtil on DataObjects
 * built or fetched per call, and single values come from DBUtilities. AccountDefinition rows are
 * matched by ORG_ID through accountCriteria. No state is kept between calls apart from the shared
 * instance.
 */
package com.calvodex.sdpod.v3api.utils.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Account helpers of the v3 API: the account an entity's bean belongs to, what happens after an
 * account is added, and which account fields go out to whom.
 */
public class AccountAPIUtil {
	private static AccountAPIUtil util = null;

	public static AccountAPIUtil getInstance() {
		if (util == null) {
			util = new AccountAPIUtil();
		}
		return util;
	}

	/**
	 * The account of the bean: the new bean's "account", else the old bean's, else the thread's
	 * account. None is 4012; an account the calling user may not open is 4001.
	 */
	public Long validateAccountInBean(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		// An update whose input leaves the account out falls back to the stored bean's account.
		JSONObject account = newBean.optJSONObject("account");// No I18N
		if (account == null && oldBean != null) {
			account = oldBean.optJSONObject("account");// No I18N
		}
		// The id goes through toString, so both "12" and 12 give 12, and an account object without
		// an id makes get throw. With no account in either bean and "7" under key "1" of the
		// thread map, the result is 7.
		Long accountId = account != null ? Long.valueOf(account.get("id").toString()) : MSPThreadLocal.getAccountId();
		if (accountId == null) {
			throw new SDPAPIException(4012, "account");// No I18N
		}
		// Authorization is checked after the account is resolved, so even the thread's own account
		// must pass.
		if (!AccountUtil.getInstance().isUserAuthorizedForAccount(String.valueOf(accountId))) {
			throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg", "account", 4001, "account");// No I18N
		}
		return accountId;
	}

	public boolean isInactiveAccountBean(EntityBeanObject accountBean) {
		// A null bean counts as active.
		return accountBean != null && accountBean.optBoolean(AccountConstants.FIELD_INACTIVE);
	}

	/**
	 * After an add: the default site named in the request (default_site_name_in_input) is created
	 * for the account, mapped to it and made its default, and the account's email domains are
	 * kept. The bean comes back with its default_site.
	 */
	public EntityBeanObject handlePostAccountAddOperations(APIRequest apiRequest, EntityBeanObject accountBean) throws Exception {
		Long accountId = accountBean.getId();
		// The site, mapping and domain rows are gathered in one DataObject and stored by a single
		// add.
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		// Without a request no site is made, but the domains are still stored.
		Object siteName = apiRequest == null ? null : apiRequest.getTransientValue("default_site_name_in_input");// No I18N
		if (siteName != null) {
			Row site = new Row("SiteDefinition");// No I18N
			site.set("SITENAME", siteName);
			Row mapping = new Row("AccountSiteMapping");// No I18N
			mapping.set("ACCOUNTID", accountId);
			// The mapping takes its SITEID from the new site row, which ties the two rows together
			// within the same add.
			mapping.set("SITEID", site.get("SITEID"));
			dobj.addRow(site);
			dobj.addRow(mapping);
			accountBean.put(AccountConstants.FIELD_DEFAULT_SITE, new JSONObject().put("id", site.get("SITEID")).put("name", siteName));// No I18N
		}
		JSONArray domains = accountBean.optJSONArray(AccountConstants.FIELD_DOMAIN_NAME);
		// The null test in the loop condition means a bean without domain_name stores no domain
		// rows. For example, ["a.com", "b.com"] gives two rows for the account.
		for (int i = 0; domains != null && i < domains.length(); i++) {
			Row domain = new Row("AccountEmailDomains");// No I18N
			domain.set("ACCOUNTID", accountId);
			domain.set("DOMAINNAME", domains.getString(i));
			dobj.addRow(domain);
		}
		// This add runs even when neither a site nor any domains were given.
		DataAccessUtil.getInstance().add(dobj);
		if (siteName != null) {
			DataObject accountDO = DataAccessUtil.getInstance().get("AccountDefinition", accountCriteria(accountId));// No I18N
			Row account = accountDO.getFirstRow("AccountDefinition");// No I18N
			// The default site id is read from the DataObject that was just added, so this step
			// must follow the add.
			account.set("DEFAULTSITEID", dobj.getFirstValue("SiteDefinition", "SITEID"));// No I18N
			DataAccessUtil.getInstance().update(accountDO);
		}
		return accountBean;
	}

	/**
	 * Keeps the account's UEM (DC) customer mapping as the bean gives it: dc_customer with a
	 * customerid maps that customer, dc_customer null removes the mapping, no dc_customer leaves it.
	 */
	public void updateECMappings(EntityBeanObject accountBean) throws Exception {
		// Only a bean that carries dc_customer changes anything, and a missing key leaves the
		// mapping as it is.
		if (accountBean == null || !accountBean.has(AccountConstants.FIELD_DC_CUSTOMER)) {
			return;
		}
		DataObject dobj = DataAccessUtil.getInstance().get("DCAssociation", new Criteria(Column.getColumn("DCAssociation", "ACCOUNTID"), accountBean.getId(), QueryConstants.EQUAL));// No I18N
		JSONObject customer = accountBean.optJSONObject(AccountConstants.FIELD_DC_CUSTOMER);
		// Only the account's first DCAssociation row is edited below, while the delete branch
		// drops all of them.
		Row row = dobj.getFirstRow("DCAssociation");// No I18N
		// A dc_customer object without customerid also removes the mapping, so {"dc_customer": {}}
		// acts like null.
		if (customer == null || !customer.has("customerid")) {// No I18N
			dobj.deleteRows("DCAssociation", null);// No I18N
		} else {
			// With no row yet, a new one is made and keyed by the account, so this one path both
			// creates and changes the mapping.
			if (row == null) {
				row = new Row("DCAssociation");// No I18N
				row.set("ACCOUNTID", accountBean.getId());
			}
			row.set("CUSTOMERID", customer.getLong("customerid"));// No I18N
			dobj.updateRow(row);
		}
		// A single update writes either the deletion or the new or changed row.
		DataAccessUtil.getInstance().update(dobj);
	}

	/** Under SCP, the fields of MSP accounts alone (default site, login web URL, logos, UEM) do not go out. */
	public void removeUnwantedFieldsForSCP(EntityBeanObject accountBean, APIRequest apiRequest) {
		for (String field : new String[] { AccountConstants.FIELD_DEFAULT_SITE, AccountConstants.FIELD_LOGIN_WEB_URL, AccountConstants.FIELD_HEAD_LOGO, AccountConstants.FIELD_LOGIN_LOGO, AccountConstants.FIELD_DC_CUSTOMER, AccountConstants.FIELD_DC_MSP }) {
			// Each listed field is dropped from the bean, so the response carries none of them.
			accountBean.remove(field);
		}
	}

	/** Adds the topic groups the account is mapped to (TopicGroupAccountMapping) as topic_groups. */
	public void addTopicGroupRelatedInfo(EntityBeanObject accountBean, APIRequest apiRequest) throws Exception {
		// A bean without an id gets no topic_groups key at all.
		if (accountBean.getId() == null) {
			return;
		}
		JSONArray groups = new JSONArray();
		Iterator<Row> rows = DataAccessUtil.getInstance().get("TopicGroupAccountMapping", new Criteria(Column.getColumn("TopicGroupAccountMapping", "ACCOUNTID"), accountBean.getId(), QueryConstants.EQUAL)).getRows("TopicGroupAccountMapping");// No I18N
		while (rows.hasNext()) {
			Row row = rows.next();
			// Each entry takes its id and name straight from the mapping row's GROUPID and
			// GROUPNAME.
			groups.put(new JSONObject().put("id", row.get("GROUPID")).put("name", row.get("GROUPNAME")));// No I18N
		}
		// The array is set even when empty, so an account mapped to no group shows an empty
		// topic_groups.
		accountBean.put(AccountConstants.FIELD_TOPIC_GROUP, groups);
	}

	/** "all" for admins and those who view accounts, "confFields" for requesters, "basic" for other technicians. */
	public String getFieldsToShow(APIRequest apiRequest) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		// The admin and ViewAccounts roles are checked first, so a technician who holds
		// ViewAccounts gets "all", not "basic".
		if (sdUtil.isUserContainsRole("SDAdmin", apiRequest.userId) || sdUtil.isUserContainsRole(AccountConstants.ROLE_VIEW_ACCOUNTS, apiRequest.userId)) {// No I18N
			return "all";// No I18N
		}
		// Anyone who fails the technician check, such as a requester, gets "confFields".
		return sdUtil.isTechnicianCheck(apiRequest.userId) ? "basic" : "confFields";// No I18N
	}

	/** The account's CI fields (its CMDB component) go out only to those who view the CMDB. */
	public void handleResponseForAccountComponent(EntityBeanObject accountBean, APIRequest apiRequest) throws Exception {
		// Only ViewCMDB counts here, so an SDAdmin without that role also loses the CI fields.
		if (accountBean.has(AccountConstants.FIELD_ACCOUNT_CI_FIELDS) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewCMDB", apiRequest.userId)) {// No I18N
			accountBean.remove(AccountConstants.FIELD_ACCOUNT_CI_FIELDS);
		}
	}

	/** An entity under an account (the navigation's parent account, else the bean's account) is open only to users of that account. */
	public boolean isAuthorized(EntityBeanObject eob, APIRequest apiRequest, AuthInfo info) throws Exception {
		Long accountId = null;
		// The navigation's parent is used only when it is the account entity; otherwise the bean's
		// embedded account is tried.
		if (apiRequest.navigationInfo != null && AccountConstants.ENTITY_ACCOUNT.equals(apiRequest.navigationInfo.getParentEntity().getName())) {
			accountId = apiRequest.navigationInfo.getParentId();
		} else if (eob != null && eob.getEntityBeanObject(AccountConstants.ACCOUNT) != null) {
			accountId = eob.getEntityBeanObject(AccountConstants.ACCOUNT).getId();
		}
		// An entity tied to no account is allowed. Under navigation from account 7, only users
		// authorized for "7" pass.
		return accountId == null || AccountUtil.getInstance().isUserAuthorizedForAccount(accountId.toString());
	}

	/** $AccountName in the content becomes the account's name, HTML-escaped in a message body (isContent). */
	public String replaceAccountDollarVariables(String content, Long accountId, Boolean isContent) throws Exception {
		// A missing account gives an empty name, so the variable is simply removed from the text.
		Object name = DBUtilities.getInstance().getResultObject("AccountDefinition", accountCriteria(accountId), "ORG_NAME");// No I18N
		String value = name == null ? "" : name.toString();
		if (Boolean.TRUE.equals(isContent)) {
			// The & is replaced first so the entities added after it are not escaped again. For
			// example, "A&B <x>" becomes "A&amp;B &lt;x&gt;".
			value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");// No I18N
		}
		// Every occurrence is replaced, and null content gives null even though the name was
		// already read.
		return content == null ? null : content.replace("$AccountName", value);// No I18N
	}

	private Criteria accountCriteria(Long accountId) {
		// Matches the account by ORG_ID, the column every AccountDefinition lookup in this class
		// uses.
		return new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL);// No I18N
	}
}
