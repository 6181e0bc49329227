/*
 * Extends the asset API handler for a multi-account setup. It adds a convenience operation that
 * replaces the set of accounts an MSP-organization asset is shared with. It also narrows the
 * assets offered as allowed values when a request or request maintenance picks one. For those two
 * referring entities, both the select-query hook and the criteria hook call
 * getIdsForAssetAllowedValues to resolve requester, site, account and department ids, and the
 * query hook adds the ResourceOwner left join that the owner criteria need. It also makes the
 * account field optional in metadata, and for the user field it can strip account scoping through
 * the recursive processCriteria.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.RequestMaintenance;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAssetHandler extends AssetHandler {
	protected static final Logger LOGGER = Logger.getLogger(MSPAssetHandler.class.getName());

	public MSPAssetHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		// Only this convenience operation is handled here; every other operation falls through to
		// the superclass at the end. Each outcome, success or failure, is reported through the
		// messages of the one response object, so the method returns normally even after the catch
		// runs.
		if (apiRequest.convenienceOperationName.equals("_share_asset_to_accounts")) {
			EntityMessages em = new EntityMessages();
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.entity.getName());
			try {
				Long assetId = apiRequest.entityId;
				Long assetAccountId = MSPAssetUtil.getInstance().getResourceAccount(assetId);
				// Only assets whose account is the MSP organization may be shared; any other asset
				// gets failure 4001 against id and nothing is changed.
				if (!AccountUtil.getInstance().getMSPOrganization().equals(assetAccountId)) {
					em.addFailure(4001, "id");
				} else {

					// getJSONArray throws when account_ids is missing or is not an array, which
					// ends in the catch as a failure.
					JSONArray accIds = apiRequest.inputData.getInputJSON().getJSONArray("account_ids");
					// A non-empty list replaces all existing share mappings for the asset, because
					// they are deleted once the list is read and then re-added. An empty list fails
					// with 4012 and leaves the existing mappings as they are.
					if (!accIds.isEmpty()) {
						DataObject dob = DataAccessUtil.getInstance().constructDataObject();
						for (Object accObj : accIds) {
							Row r = new Row("ShareAssetsToAccountMapping");
							// Ids are parsed from toString, so both numeric and string entries are
							// accepted. A non-numeric entry throws into the catch below before the
							// old mappings are deleted.
							Long accId = Long.valueOf(accObj.toString());
							r.set("RESOURCEID", assetId);
							r.set("ACCOUNTID", accId);
							dob.addRow(r);
						}
						// The delete runs only after every row has been built, and each list entry
						// becomes one row, duplicates included.
						Criteria criteria = new Criteria(Column.getColumn("ShareAssetsToAccountMapping", "RESOURCEID"), assetId, QueryConstants.EQUAL);
						DataAccessUtil.getInstance().delete(criteria);
						DataAccessUtil.getInstance().add(dob);				
					} else {
						em.addFailure(4012, "account");
					}
				}
				er.addMessages(em);
			} catch (Exception e) {
				em.addFailure(e);
				er.addMessages(em);
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
			}
			return new APIResult(er);
		}
		return super.handleOperation(apiRequest);
	}
	
	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		// Keeps the criteria as passed in, before the superclass narrows them, so the share-asset
		// branch below is combined with the unnarrowed base rather than the scoped result.
		Criteria baseCri = toReturn;
		toReturn = super.getBaseCriteriaForAllowedValues(toReturn, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
		if ("request".equals(referringEntity.getName()) || "request_maintenance".equals(referringEntity.getName())) { // returning assets based on user(requester) and its department as well.
			HashMap<String,Long> idsMap = getIdsForAssetAllowedValues(referringEntity, apiRequest); 
			Long userId = idsMap.get("userId");
			Long accountID = idsMap.get("accountID");

			boolean defaultConfigVal = (boolean) HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
			// Restricts to the requester's site only when all of these hold: the user is known,
			// the SHOWWSOFREQINSS default is off, the user is neither an MSP user nor a
			// technician, and neither the View_All_Sites global setting nor the SDAccountManager
			// role applies.
			if(userId != null && !defaultConfigVal && !AccountUtil.getInstance().isMSPUser(userId) && !ServiceDeskUtil.getInstance().isTechnicianCheck(userId) &&
				!((ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Requester_WOAssetView", "View_All_Sites")) || (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager",userId)))) {
				toReturn = APIFrameworkUtil.mergeCriteria(toReturn, new Criteria(Column.getColumn("Resources", "SITEID"), ServiceDeskUtil.getInstance().getRequesterSite(userId), QueryConstants.EQUAL));
			}
			// An account of 0 is treated like no account, so no account filter is applied.
			if(accountID != null && accountID != 0) {
				toReturn = APIFrameworkUtil.mergeCriteria(toReturn, new Criteria(Column.getColumn("ResourceAccountMapping", "ACCOUNTID"), accountID, QueryConstants.EQUAL));

				// For a non-MSP account, shared assets become an alternative. The share criteria
				// are widened with the owner condition, then combined with the original base and
				// ORed onto the scoped result. A false flag to mergeCriteria is the form
				// processCriteria uses for OR.
				if(!AccountUtil.getInstance().isMSPOrganization(accountID)) {
					Criteria shareAssetCriteria = MSPDeskUtil.getInstance().getShareAssetCriteria(accountID, "Resources");
					if (userId != null) {
						// Ownership matches the user or, when known, the user's department; these
						// ResourceOwner columns depend on the join added in
						// getSelectQueryForAllowedValues.
						Criteria userCrit = new Criteria(Column.getColumn("ResourceOwner", "USERID"), userId, QueryConstants.EQUAL);
						Long deptId = idsMap.get("deptId");
						if(deptId != null) {
							userCrit = userCrit.or(new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), deptId, QueryConstants.EQUAL));}
						shareAssetCriteria = APIFrameworkUtil.mergeCriteria(shareAssetCriteria, userCrit, false);}
					
					shareAssetCriteria = APIFrameworkUtil.mergeCriteria(shareAssetCriteria, baseCri);
					toReturn = toReturn == null ? shareAssetCriteria : toReturn.or(shareAssetCriteria);
				}
			}
		}
		
		return toReturn;
	}
	
	@Override
	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
		SelectQuery sql = super.getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, params, apiRequest);
		// The join is added only when ResourceOwner is not already in the table list, so it is
		// never added twice. It mirrors the non-MSP account and known-user checks under which the
		// criteria hook references ResourceOwner, and a left join keeps assets that have no owner
		// row.
		if(("request".equals(referringEntity.getName()) || "request_maintenance".equals(referringEntity.getName())) && !sql.getTableList().contains(Table.getTable("ResourceOwner"))) {
			HashMap<String,Long> idsMap = getIdsForAssetAllowedValues(referringEntity, apiRequest);
			Long accountID = idsMap.get("accountID");
			if(!AccountUtil.getInstance().isMSPOrganization(accountID)) {
			Long userId = idsMap.get("userId");
			if(userId != null) {
				sql.addJoin(new Join("Resources", "ResourceOwner", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
			}
		}}
		return sql;
	}
	
	// Collects the requester, site, account and department ids used to scope the allowed assets
	private HashMap<String,Long> getIdsForAssetAllowedValues(Entity referringEntity, APIRequest apiRequest) throws Exception {
		HashMap<String,Long> idsMap = new HashMap<>();
		// Any other referring entity gets an empty map, so callers read null for every id.
		if("request".equals(referringEntity.getName()) || "request_maintenance".equals(referringEntity.getName())) {
		Long userId = null;
		Long siteId = null;
		// Starts from the account bound to the current thread. Later sources fill it only while it
		// is still null, except the request bean below, which overwrites it.
		Long accountID = AccountThreadLocal.getAccountId();
		if(apiRequest.inputData.listInfoObj != null) {
			JSONObject listInfo = apiRequest.inputData.listInfoObj.getListInfo();
			if(listInfo.has("search_criteria")) {
				JSONArray searchCriteria = new JSONArray();
				if(listInfo.get("search_criteria") instanceof JSONArray) {
					searchCriteria= (JSONArray) listInfo.get("search_criteria");
				} else if(listInfo.get("search_criteria") instanceof JSONObject) {
					searchCriteria.put((JSONObject) listInfo.get("search_criteria"));
				}
				// The loop stops at the first site.id or user.id entry it uses, so when both are
				// present only the earlier one is read. site.id counts only when the thread's
				// account is exactly 0, and optLong gives 0 rather than null for a missing value.
				for(int i = 0; i< searchCriteria.length(); i++) {
					JSONObject crit = searchCriteria.getJSONObject(i);
					if("site.id".equals(crit.get("field")) && accountID != null && accountID == 0) {
						try{
							siteId = crit.optLong("value");
							break;
						} catch (NumberFormatException nfe){
							LOGGER.log(Level.INFO,"Exception while trying to convert string to lonf serch criteria account id {0}",nfe.getMessage());
							break;
						}
					}
					if("user.id".equals(crit.get("field"))) {				
						try{
							userId = crit.optLong("value");
							break;
						} catch (NumberFormatException nfe){
							LOGGER.log(Level.INFO,"Exception while trying to convert string to lonf serch criteria account id {0}",nfe.getMessage());
							break;
						}
					}
				}
			}
		}
		
		// The entity's own object in the input body supplies requester, site and account ids, each
		// only if not already found.
		JSONObject inputJSON = apiRequest.inputData.getInputJSON().optJSONObject(referringEntity.getName());
		if(inputJSON != null && userId == null && inputJSON.has("requester") && inputJSON.getJSONObject("requester").has("id")) {
			userId = inputJSON.getJSONObject("requester").optLong("id");
		}
		if(inputJSON != null && siteId == null && inputJSON.has("site")) {
			siteId = inputJSON.getJSONObject("site").optLong("id");
		}
		if(inputJSON != null && accountID == null && inputJSON.has("account")) {
			accountID = inputJSON.getJSONObject("account").optLong("id");
		}
		// For a request, the current work-order bean's site and account replace whatever was found
		// so far, while its requester is used only if no user was found.
		if("request".equals(referringEntity.getName())) {
			MSPWorkOrder woBean = (MSPWorkOrder) apiRequest.inputData.getCurrentBeanObject();
			if (woBean != null) {
				if(woBean.has("site")) {
					siteId = woBean.getJSONObject("site").optLong("id");
				}
				if(woBean.has("account")) {
					accountID = woBean.getJSONObject("account").optLong("id");
				}
				if (userId == null) {
					userId = woBean.getRequesterID();
				}
			}
		}
		
		//While update user is not mandatory, If present we should pass it
		if(apiRequest.operation.equals(EntityOperation.UPDATE)) {
			if ("request".equals(referringEntity.getName())) {
				// On update, the stored old bean fills any remaining gap; for request maintenance
				// the old bean supplies only user and site.
				MSPWorkOrder oldBean = (MSPWorkOrder) apiRequest.authInfo.oldBean;
				if(userId == null) {
					userId = oldBean.getRequesterID();
				}
				if (siteId == null) {
					siteId = oldBean.getSiteID();
				}
				if (accountID == null) {
					accountID = oldBean.getAccountID();
				}
			}
			if ("request_maintenance".equals(referringEntity.getName())) {
				RequestMaintenance oldBean = (RequestMaintenance) (Object) apiRequest.authInfo.oldBean;
				if (userId == null) {
					userId = oldBean.getRequesterID();
				}
				if (siteId == null) {
					siteId = oldBean.getSiteID();
				}
			}
		}
		
		// The user's site is looked up only when neither site nor account (null or 0) is known yet.
		if (siteId == null && (accountID == null || accountID == 0) && userId != null) {
			siteId = ServiceDeskUtil.getInstance().getUserSite(userId);
		}
		// Worked case: thread account 0 and search_criteria [{field: site.id, value: 5}] give
		// siteId 5 and stop the loop; with the account still 0 it becomes getAccountForSite(5).
		if (siteId != null && (accountID == null || accountID == 0)) {
			accountID = AccountUtil.getInstance().getAccountForSite(siteId);
		}
		
		// userId and siteId may be stored as null, and deptId is added only for a known user, so
		// its key may be absent.
		idsMap.put("accountID", accountID);
		idsMap.put("siteId", siteId);
		idsMap.put("userId", userId);
		
		if(userId != null) {
			Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(userId);
			idsMap.put("deptId", deptId);
		}
		}
		return idsMap;
	}

	@Override
 	protected JSONObject getMetaDataFor(APIRequest apiRequest) throws Exception {
		 JSONObject metaDataObj = super.getMetaDataFor(apiRequest);
		 // Each level of metainfo, fields and account is checked for absence and JSON null, so
		 // missing metadata passes through unchanged. When the account field is present, its
		 // mandatory flag is forced to false on the object the superclass returned.
		 JSONObject metaObj = metaDataObj != null && metaDataObj != JSONObject.NULL && metaDataObj.has("metainfo") && !metaDataObj.isNull("metainfo") ? metaDataObj.getJSONObject("metainfo") : null;
		 JSONObject fieldsObj = metaObj != null && metaObj != JSONObject.NULL && metaObj.has("fields") && !metaObj.isNull("fields") ? metaObj.getJSONObject("fields") : null;
		 if (fieldsObj != null && fieldsObj != JSONObject.NULL && fieldsObj.has("account") && !fieldsObj.isNull("account")) {
			 metaDataObj.getJSONObject("metainfo").getJSONObject("fields").getJSONObject("account").put("mandatory", false);
		 }
		
		
		return metaDataObj; 
 
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		Criteria returnCri = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringEntityId, referringField, referEntJSON, currentValueInDB, apiRequest);
		// For the user field, the bean being written, or else the parent bean from navigation,
		// decides whether account scoping is stripped; the utility is also told whether this is an
		// update.
		if("user".equals(referringField.getName()) && apiRequest !=null) {
			JSONObject inputData = null;
			if(apiRequest.inputData != null && apiRequest.inputData.getCurrentBeanObject() != null && apiRequest.inputData.getCurrentBeanObject() != JSONObject.NULL) {
				inputData = apiRequest.inputData.getCurrentBeanObject();
			}else if(apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentBean() != null && apiRequest.navigationInfo.getParentBean() != JSONObject.NULL) {
				inputData = apiRequest.navigationInfo.getParentBean();
			}
			if(inputData != null && MSPAssetUtil.getInstance().isMSPAssetAssociatedToNonMSPUser(inputData, (apiRequest.operation == EntityOperation.UPDATE))) {
				return processCriteria(returnCri);
			}
		}
		return returnCri;
	}
	/**
	 * Rebuilds a criteria tree bottom-up. Leaves on TechnicianAccountMapping.ACCOUNTID or
	 * RequesterAccountMapping.ACCOUNTID are dropped, and an AaaUser.USER_ID leaf whose value is a
	 * subquery is replaced by that subquery's own criteria, processed the same way. Example:
	 * (TechnicianAccountMapping.ACCOUNTID = 7 AND X) OR Y becomes X OR Y. Null input returns null.
	 */
	private Criteria processCriteria(Criteria cri) throws Exception {
		if(cri != null) {
			if(cri.getOperator() != null) {
				String operator = cri.getOperator().trim();
				Criteria left_criteria = processCriteria(cri.getLeftCriteria()); 
				Criteria right_criteria = processCriteria(cri.getRightCriteria());	
				// When both children drop the node becomes null, and when one drops the node
				// collapses to the survivor.
				if (left_criteria == null && right_criteria == null) {
					cri = null;
				} else if(left_criteria == null) {
					cri = right_criteria;
				} else if (right_criteria == null) {
					cri = left_criteria;
				}else if (operator.equalsIgnoreCase("or")) {
					cri = APIFrameworkUtil.mergeCriteria(left_criteria, right_criteria, false);
				}else {
					cri = APIFrameworkUtil.mergeCriteria(left_criteria, right_criteria, true);
				}
			}else {
				// Leaves with no column or no value, and leaves on any other column, are kept as
				// they are.
				if(cri.getColumn()!=null && cri.getValue()!=null) {
					Object value = cri.getValue();
					if ((cri.getColumn().getTableAlias().equals("AaaUser")) && cri.getColumn().getColumnAlias().equals("USER_ID")) {
						if (value instanceof DerivedColumn) {
							DerivedColumn derivedColumn = (DerivedColumn) value;
							SelectQuery selectQuery = (SelectQuery) derivedColumn.getSubQuery();
							return processCriteria(selectQuery.getCriteria());
						}
					} else if ((cri.getColumn().getTableAlias().equals("TechnicianAccountMapping")) && cri.getColumn().getColumnAlias().equals("ACCOUNTID")) {
						Long accId = (Long) value;
						return null;
					} else if ((cri.getColumn().getTableAlias().equals("RequesterAccountMapping")) && cri.getColumn().getColumnAlias().equals("ACCOUNTID")) {
						Long accId = (Long) value;
						return null;
					}
				} 
			}
		}
		return cri;
	}
}
