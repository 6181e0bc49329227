/*
 * Limits queries on templates and categories to the ones that serve a given account. Each entity
 * name maps, through SCOPES, to the column that holds the scoped id and to the table that maps
 * those ids to accounts. mergeTemplateScopeCriteria picks the accounts that count (the passed one,
 * the thread's, or the user's). It then adds a three-way condition built on subqueries from
 * mappedQuery. One instance is kept per entity name, and its fields never change after
 * construction.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The account scope of templates and categories: one mapped to no account serves every account;
 * one mapped to accounts serves only those.
 */
public class MSPAGMappingUtil {
	/**
	 * Holds one instance per entity name; computeIfAbsent creates each instance only once.
	 */
	private static final Map<String, MSPAGMappingUtil> UTILS = new ConcurrentHashMap<>();
	// entity -> the scoped table and column, the mapping table and its column
	private static final Map<String, String[]> SCOPES = Map.of(
			"release_template", new String[] { "ReleaseTemplate", "TEMPLATEID", "ReleaseTemplateAccMapping", "TEMPLATEID" },// No I18N
			"request_template", new String[] { "WorkOrder", "TEMPLATEID", "RequestTemplateAccMapping", "TEMPLATEID" },// No I18N
			"category", new String[] { "WorkOrder", "CATEGORYID", "CategoryAccMapping", "CATEGORYID" });// No I18N

	protected final String entityName;
	protected final String scopedTable;
	protected final String scopedColumn;
	protected final String mappingTable;
	protected final String mappingColumn;

	protected MSPAGMappingUtil(String entityName) {
		this.entityName = entityName;
		// Only the three keys in SCOPES work: any other name makes scope null, and the next line
		// throws NullPointerException, so no instance is cached for it.
		String[] scope = SCOPES.get(entityName);
		this.scopedTable = scope[0];
		this.scopedColumn = scope[1];
		this.mappingTable = scope[2];
		this.mappingColumn = scope[3];
	}

	public static MSPAGMappingUtil getInstance(String entityName) {
		return UTILS.computeIfAbsent(entityName, MSPAGMappingUtil::new);
	}

	/**
	 * The criteria limited to what serves the account (the thread's account when null): unmapped
	 * or mapped to it. With no account on the thread, the calling user's accounts count; users who
	 * see every account get the criteria unchanged.
	 */
	public Criteria mergeTemplateScopeCriteria(Criteria criteria, Long accountId) throws Exception {
		if (accountId == null) {
			accountId = MSPThreadLocal.getAccountId();
		}
		Object[] accounts;
		// An account id of 0 counts the same as no account.
		if (accountId != null && accountId != 0L) {
			accounts = new Long[] { accountId };
		} else {
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			// Users who can view everything get the caller's criteria back unchanged, with no
			// scope added.
			if (MSPAPIAdminUtil.getInstance().canUserViewAll(userId)) {
				return criteria;
			}
			accounts = AccountUtil.getInstance().getUserAccounts_ReadOnly(userId).toArray();
		}
		Column scoped = Column.getColumn(scopedTable, scopedColumn);
		// The three alternatives are a null id, an id in no mapping row, or an id mapped to one of
		// the accounts. With accounts {10}, template 5 mapped to 10 passes, template 6 mapped only
		// to 30 fails, and an unmapped template 8 passes.
		Criteria scope = new Criteria(scoped, null, QueryConstants.EQUAL)
				.or(new Criteria(scoped, new DerivedColumn(mappingColumn, mappedQuery(null)), QueryConstants.NOT_IN))
				.or(new Criteria(scoped, new DerivedColumn(mappingColumn, mappedQuery(accounts)), QueryConstants.IN));
		// The scope is combined with the caller's criteria by APIFrameworkUtil.mergeCriteria.
		return APIFrameworkUtil.mergeCriteria(criteria, scope);
	}

	/** The mapped ids: of the accounts, or of any account when null. */
	private SelectQuery mappedQuery(Object[] accounts) {
		// Builds a subquery that selects only the mapped id column, so it can serve as the value
		// list for IN and NOT IN.
		SelectQuery sq = new SelectQueryImpl(Table.getTable(mappingTable));
		sq.addSelectColumn(Column.getColumn(mappingTable, mappingColumn));
		if (accounts != null) {
			sq.setCriteria(new Criteria(Column.getColumn(mappingTable, "ACCOUNTID"), accounts, QueryConstants.IN));// No I18N
		}
		return sq;
	}
}
