/*
 * Manages the accounts a template serves, on top of MSPAGMappingUtil's per-entity tables and scope
 * criteria. On add or edit it rewrites the template's account mapping rows in the caller's
 * DataObject from the API input. It checks whether the calling user may use a template and may
 * give it the accounts in the input. It can also take the list request's account and store it on
 * the thread, which mergeTemplateScopeCriteria reads when no account is passed. One instance is
 * kept per entity name.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The accounts a template serves, kept in its account mapping rows: the input's "accounts"
 * ([{"id": ...}]) on add and edit; a template with none serves every account.
 */
public class MSPCommonTemplateUtil extends MSPAGMappingUtil {
	/**
	 * This cache is separate from the one in MSPAGMappingUtil, so the two getInstance methods
	 * return different objects for the same name.
	 */
	private static final Map<String, MSPCommonTemplateUtil> UTILS = new ConcurrentHashMap<>();

	protected MSPCommonTemplateUtil(String entityName) {
		super(entityName);
	}

	public static MSPCommonTemplateUtil getInstance(String entityName) {
		return UTILS.computeIfAbsent(entityName, MSPCommonTemplateUtil::new);
	}

	/** Replaces the template's mapping rows by those of the input's accounts; input without "accounts" keeps them. */
	public DataObject handleTempAccMappingInAddOrEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		// The input object is read under the entity name, for example "request_template".
		JSONObject input = apiRequest.inputData.getInputJSON().optJSONObject(entityName);
		if (input == null || !input.has("accounts")) {// No I18N
			return dobj;
		}
		// The template id comes from the scoped row already in the data object, so that row must
		// be in it before this call.
		Object templateId = dobj.getFirstValue(scopedTable, scopedColumn);
		// Drops any mapping rows the caller already put in the data object before they are rebuilt
		// below.
		dobj.deleteRows(mappingTable, null);
		Iterator<Row> stored = DataAccessUtil.getInstance().get(mappingTable, new Criteria(Column.getColumn(mappingTable, mappingColumn), templateId, QueryConstants.EQUAL)).getRows(mappingTable);
		while (stored.hasNext()) {
			Row row = stored.next();
			// Each stored row is added and then deleted in the object, so saving the object
			// removes it. Any account that is still wanted is re-added as a new row below.
			dobj.addRow(row);
			dobj.deleteRow(row);
		}
		JSONArray accounts = input.optJSONArray("accounts");// No I18N
		// An "accounts" value that is null or not an array leaves the template with no mapping
		// rows, so it then serves every account.
		for (int i = 0; accounts != null && i < accounts.length(); i++) {
			Row row = new Row(mappingTable);
			row.set(mappingColumn, templateId);
			// Each entry needs a numeric "id"; otherwise getJSONObject or getLong throws
			// JSONException.
			row.set("ACCOUNTID", accounts.getJSONObject(i).getLong("id"));// No I18N
			dobj.addRow(row);
		}
		return dobj;
	}

	/** The list's account (list_info "account": {"id": ...}) becomes the thread's account; one the user may not open is 4001. */
	public void setListInfoAccountInThreadLocal(ListInfo input) throws Exception {
		// With no list info, or no "account" in it, the thread's values stay untouched.
		JSONObject account = input == null ? null : input.getListInfo().optJSONObject("account");// No I18N
		if (account == null) {
			return;
		}
		// The id is taken as text, so a non-numeric id makes the authorization check throw
		// NumberFormatException.
		String accountId = account.get("id").toString();
		if (!AccountUtil.getInstance().isUserAuthorizedForAccount(accountId)) {
			throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg", "account", 4001, "account");// No I18N
		}
		// The thread's existing map is reused, so other values in it are kept; only the entry
		// under "1" is replaced.
		HashMap map = MSPThreadLocal.get() == null ? new HashMap() : MSPThreadLocal.get();
		map.put("1", accountId);
		MSPThreadLocal.set(map);
	}

	/**
	 * Passes no account, so the scope uses the thread's account set by
	 * setListInfoAccountInThreadLocal, or else the user's accounts.
	 */
	public Criteria mergeTemplateScopeCriteria(Criteria criteria) throws Exception {
		return mergeTemplateScopeCriteria(criteria, null);
	}

	/**
	 * Users who see every account may use any template; others only one that is unmapped or
	 * mapped to one of their accounts, and give it only their own accounts.
	 */
	public boolean isAuthorizedForTemplate(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if (MSPAPIAdminUtil.getInstance().canUserViewAll(apiRequest.userId)) {
			return true;
		}
		Set<Long> userAccounts = AccountUtil.getInstance().getUserAccounts_ReadOnly(apiRequest.userId);
		// The bean's id is preferred over the request's entity id. With neither, as on an add, the
		// mapping check is skipped.
		Long templateId = eob != null && eob.getId() != null ? eob.getId() : apiRequest.entityId;
		if (templateId != null) {
			Iterator<Row> mapped = DataAccessUtil.getInstance().get(mappingTable, new Criteria(Column.getColumn(mappingTable, mappingColumn), templateId, QueryConstants.EQUAL)).getRows(mappingTable);
			// A template with no mapping rows serves everyone. Otherwise one mapped account that
			// the user holds is enough, for example mapped to {3, 9} with user accounts {9}.
			boolean served = !mapped.hasNext();
			while (mapped.hasNext()) {
				served |= userAccounts.contains(mapped.next().getLong("ACCOUNTID"));// No I18N
			}
			if (!served) {
				return false;
			}
		}
		JSONObject input = apiRequest.inputData.getInputJSON().optJSONObject(entityName);
		JSONArray accounts = input == null ? null : input.optJSONArray("accounts");// No I18N
		// Every account in the input must be one of the user's, so a single foreign id refuses the
		// whole request.
		for (int i = 0; accounts != null && i < accounts.length(); i++) {
			if (!userAccounts.contains(accounts.getJSONObject(i).getLong("id"))) {// No I18N
				return false;
			}
		}
		return true;
	}
}
