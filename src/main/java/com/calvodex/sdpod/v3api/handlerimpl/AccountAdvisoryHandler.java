/*
 * Limits which account advisories the API returns and who may act on them. Single-record fetches
 * and list scoping both add ISENABLED = true for users without the ViewAccounts role. List scoping
 * adds SHOWTOREQUESTER = true for end users. Each added condition is ANDed onto whatever criteria
 * the parent already set, or becomes the criteria when there were none. Authorization runs three
 * checks in order: the requester-advisory feature flag, which only non-technicians are subject to,
 * then the account check, then the parent's role check. Deletes are blocked for inactive accounts.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.logging.Logger;

import org.json.JSONArray;

public class AccountAdvisoryHandler extends DefaultEntityHandler {

	private static Logger logger = Logger.getLogger(AccountAdvisoryHandler.class.getName());

	public AccountAdvisoryHandler(Entity entity) {
		super(entity);
	}
	
	/**
	 * The parent builds the query first. The role check here uses the current user rather than a
	 * passed user id. A caller without ViewAccounts then gets no row for a disabled advisory
	 * fetched by id.
	 */
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		SelectQuery query = super.getSelectQueryForEntityGet(id);
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts")) {
			Criteria crit = query.getCriteria();
			Criteria enabledCrit = new Criteria(Column.getColumn("AccountAdvisory", "ISENABLED"), true, QueryConstants.EQUAL);
			if(crit != null) {
				crit = crit.and(enabledCrit);
			} else {
				crit = enabledCrit;
			}
			query.setCriteria(crit);
		}
		return query;
	}

	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);

		Criteria crit = query.getCriteria();
		// Technicians are split by ViewAccounts. Non-technicians only see advisories marked for
		// requesters, whatever roles they hold.
		if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts", apiRequest.userId)) {
				Criteria enabledCrit = new Criteria(Column.getColumn("AccountAdvisory", "ISENABLED"), true, QueryConstants.EQUAL);
				if(crit != null) {
					crit = crit.and(enabledCrit);
				} else {
					crit = enabledCrit;
				}
			}
			// technicians with ViewAccounts can view all advisories
		} else {//End User
			Criteria reqCrit = new Criteria(Column.getColumn("AccountAdvisory", "SHOWTOREQUESTER"), true, QueryConstants.EQUAL);
			if(crit != null) {
				crit = crit.and(reqCrit);
			} else {
				crit = reqCrit;
			}
		}
		
		// Criteria can only be null here for a technician with ViewAccounts whose parent query had
		// no criteria; the query is then left as the parent built it.
		if(crit != null) {
			query.setCriteria(crit);
		}
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// While the requester-advisory feature is off, end users are refused outright. Technicians
		// go on to the account check and the parent check, and the first false result ends the
		// chain.
		if (!FeatureConfigurator.IS_REQUESTERS_ADVISORY_ENABLED && !ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
			return false;
		}
		
		if(!AccountAPIUtil.getInstance().isAuthorized(eob, apiRequest, info)) {
			return false;
		}
		
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	@Override
	public void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		// The parent id in the navigation path is treated as the owning account. If that account
		// is inactive, error 4007 is raised before the parent deletes anything.
		Long accountId = apiRequest.navigationInfo.getParentId();//AccountId
		if(AccountUtil.getInstance().isInactiveAccount(accountId)){
			throw new SDPAPIException("sdp.msp.account.inactive.noedit", 4007);
		}
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}

	/**
	 * The API field name and the column name are both matched. Returning null stands for the
	 * hidden change, and every other field goes to the parent unchanged.
	 */
	@Override
	protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue,
			Object currentValue, boolean isEncrypted) throws Exception {
		// Hide show-to-requester changes from history while requester advisories are disabled
		if (!FeatureConfigurator.IS_REQUESTERS_ADVISORY_ENABLED && (fieldOrColumnName.equals("show_to_requester") || fieldOrColumnName.equals("SHOWTOREQUESTER"))) {
			return null;
		}
		return super.transformHistoryDiffRow(rowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
	}
}
