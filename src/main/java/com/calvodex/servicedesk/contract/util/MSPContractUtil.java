/*
 * Extends contract handling with per-account rules. During a contract import, addOrUpdateContract
 * resolves the account for each row, checks that the caller may use it, and keeps it in
 * MSPThreadLocal key "1" while the parent import runs. updateContract reads that key to refuse
 * imports that would touch a contract owned by another account. The query methods take selects
 * built by the parent and narrow them through ContractAccountMapping, or account and site mapping
 * tables, to the current user's accounts or sites. The system user and users who can view all skip
 * that narrowing in the parent, child and renewal queries.
 */
package com.calvodex.servicedesk.contract.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.contract.form.ContractDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.contract.form.ImportContractForm;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPContractUtil extends ContractUtil {

    private static Logger logger = Logger.getLogger(MSPContractUtil.class.getName());

    protected MSPContractUtil() throws Exception {
    }

    /**
     * Synchronized lazy singleton backed by the util field declared further down.
     */
    public static synchronized MSPContractUtil getInstance() throws Exception {
        if (util == null) {
            util = new MSPContractUtil();
        }
        return util;
    }

    @Override
    public void addOrUpdateContract(HashMap csvData, ArrayList csvColumns, HttpServletRequest request, ImportContractForm f) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        Long accountId = null;
        String accountIdStr;
        if(request.getParameter("account_import").equals("fromXLS")) {
            String accountName = (String)csvData.get(request.getParameter("account"));
            try{
                if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                    accountId = AccountUtil.getInstance().getOrCreateAccount(accountName);
                }
                else{
                    accountId = AccountUtil.getInstance().getMSPAccountId(accountName);
                    ArrayList userAcc = AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
                    if(accountId != null && !userAcc.contains(accountId)){
                        throw new Exception(bnd.getString("sdp.contract.import.noPermission"));
                    }
                    else if(accountId == null){
                        throw new Exception(bnd.getString("sdp.contract.import.addAccount.permission"));
                    }
                }
                accountIdStr = String.valueOf(accountId);
            }
            catch(Exception ex){
                throw new Exception(ex.getMessage());
            }
        }
        else{
            accountIdStr = request.getParameter("organization");
            if(accountIdStr != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                Long orgId;
                try{
                    orgId = Long.valueOf(accountIdStr.trim());
                }
                catch(NumberFormatException nfe){
                    throw new Exception(bnd.getString("sdp.contract.import.noPermission"));
                }
                ArrayList userAcc = AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
                if(userAcc == null || !userAcc.contains(orgId)){
                    throw new Exception(bnd.getString("sdp.contract.import.noPermission"));
                }
            }
        }
        // Put the import's account into the thread local for the import and restore the previous one afterwards
                    logger.log(Level.FINE, "Account Id in addOrUpdateContract:::: {0}",accountIdStr);
        // prevMap is the live thread-local map, so the old account id is read before key "1" is
        // overwritten. The import runs under the new id, and the old id is put back after super
        // returns.
        HashMap prevMap = MSPThreadLocal.get();
        String prevAccountId = (String) MSPThreadLocal.get().get("1");
        prevMap.put("1",accountIdStr);
        MSPThreadLocal.set(prevMap);
        super.addOrUpdateContract(csvData, csvColumns, request, f);
        prevMap.put("1",prevAccountId);
        MSPThreadLocal.set(prevMap);
    } 

    /**
     * Finds candidate parent contracts for an account. They must not be a child of another
     * contract (the left join finds no SubContract row), must not be Expired, and must be flagged
     * ISMAINCONTRACT. When contractID is given, that contract is excluded. The inner join keeps
     * only contracts mapped to accountID.
     */
    public DataObject getParentContractForAcc(Long accountID,Long contractID) throws Exception{
        logger.log(Level.FINE, " contractID {0} Acc ID {1}", new Object[]{contractID,accountID});
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
        String[] contractId = {"CONTRACTID"};
        String[] childId = {"CHILDCONTRACTID"};
        Long statusID = getStatusID("Expired");
        Join join_subContract = new Join("MaintenanceContract","SubContract",contractId,childId,Join.LEFT_JOIN);
        sq.addJoin(join_subContract);
        String[] acc_contractId = {"CONTRACTID"};
        Join accJoin = new Join("MaintenanceContract","ContractAccountMapping",contractId,acc_contractId,Join.INNER_JOIN);//CONTRACT ACCOUNT
        sq.addJoin(accJoin);
        sq.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
        Criteria childCriteria = new Criteria(Column.getColumn("SubContract", "CHILDCONTRACTID"), null, QueryConstants.EQUAL);
        Criteria expireCriteria = new Criteria(Column.getColumn("MaintenanceContract", "STATUSID"), statusID, QueryConstants.NOT_EQUAL);
        Criteria mainCriteria = new Criteria(Column.getColumn("MaintenanceContract", "ISMAINCONTRACT"),true, QueryConstants.EQUAL);
        Criteria criteria = childCriteria.and(expireCriteria);
        criteria = criteria.and(mainCriteria);
        if(contractID != null){
            Criteria sameCriteria = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractID, QueryConstants.NOT_EQUAL);
            criteria = criteria.and(sameCriteria);
        }
        Criteria accCrit = new Criteria(Column.getColumn("ContractAccountMapping", "ACCOUNTID"), accountID, QueryConstants.EQUAL);
        criteria = criteria.and(accCrit);
        sq.setCriteria(criteria);
        logger.log(Level.FINE, "The query is:"+ RelationalAPI.getInstance().getSelectSQL(sq)); 
        return DataAccessUtil.getInstance().get(sq);
    }
    
    @Override
    public String updateContract(ContractDefForm f,HttpServletRequest request,String updateFrom) throws Exception{
        SDResourceBundle bnd = new SDResourceBundle(request);
        String accountId = (String) MSPThreadLocal.get().get("1");
        Long contractID = new Long(f.getContractID());
        Long accId = (Long) DBUtilities.getInstance().getResultObject("ContractAccountMapping", new Criteria(Column.getColumn("ContractAccountMapping", "CONTRACTID"), contractID, QueryConstants.EQUAL),"ACCOUNTID");
        logger.log(Level.FINE, " Update Contract {0} Acc Id In Thread Local::::{1}",new Object[]{contractID,accountId});
        if(accId != null && !String.valueOf(accId).equals(accountId) && updateFrom.equals("Import")){
            throw new Exception(bnd.getString("sdp.contract.import.alreadyAssociated"));
        }
        return super.updateContract(f, request, updateFrom);
    }

    @Override
    public SelectQuery getContractAssets(Long productType, Long product, String searchString, Long contractID, Long[] selectedAssets) throws Exception {
        SelectQuery sq = super.getContractAssets(productType, product, searchString, contractID, selectedAssets);
        // Left joins keep assets that lack a site account or license account mapping in the row
        // set, so the criteria from setMSPCriteria decide what is filtered.
        sq.addJoin(new Join("Resources", "AccountSiteMapping", new String[]{"SITEID"},new String[]{"SITEID"}, Join.LEFT_JOIN)); //Join with AccountSiteMapping to filter the list of assets that users in the organization have
        sq.addJoin(new Join("Resources", "SWLicenseAccountMapping", new String[]{"RESOURCEID"},new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        setMSPCriteria(sq); 
        logger.log(Level.FINE, "getMSPCriteria() mspCriteria or accountCriteria:::{0}",RelationalAPI.getInstance().getSelectSQL(sq));
        return sq;
    }

    /**
     * Builds the asset restriction. With a non-empty thread-local map, it reads the view-all flag
     * from "14" and the account from "1", then matches assets whose site account or license
     * account equals that account. If reading those fails, view-all is recomputed as false when
     * the user holds any of the four scoped roles. Without view-all, the result is further limited
     * to the technician's associated and referenced sites. It returns null when no restriction
     * applies.
     */
    private Criteria getMSPCriteria() throws Exception {
        HashMap resources = MSPThreadLocal.get();
        boolean viewAll  = true;
        String accountId = null;
        Criteria accountCriteria = null;
        if(resources != null && !resources.isEmpty())
            {
            try
            {
                viewAll = (Boolean)resources.get("14");
                accountId = (String)resources.get("1");
                accountCriteria = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
                accountCriteria = accountCriteria.or(new Criteria(Column.getColumn("SWLicenseAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
            }
            catch(Exception ex)
            {
                String[] viewScope = {"ViewScopedReq","ViewQueueReq","ViewAssociatedAccountData","ViewAssociatedSiteData"};
                for(int i=0;i<viewScope.length;i++)
                {
                    viewAll &= !ServiceDeskUtil.getInstance().isUserContainsRole(viewScope[i], ServiceDeskUtil.getInstance().getUserId()); //No I18N
                }
            }           
        }
            
        if(!viewAll)
            {
                ArrayList techSites = TechSiteMappingUtil.getInstance().getAssociatedAndReferencedSites(ServiceDeskUtil.getInstance().getUserId());
                techSites.add(null);
                Criteria techSitesCriteria = new Criteria(Column.getColumn("Resources", "SITEID"), techSites.toArray(), QueryConstants.IN);
                if(accountCriteria != null)
                    {
                        accountCriteria = accountCriteria.and(techSitesCriteria);
                    }
                else
                    {
                        accountCriteria = techSitesCriteria;
                    }                
            }
    logger.log(Level.FINE, "getMSPCriteria() mspCriteria or accountCriteria::: {0}",accountCriteria);
    return  accountCriteria;
    }

    /**
     * The new restriction is ANDed with the existing criteria so the parent's filters still hold.
     * A null restriction leaves the query as it was.
     */
    private void setMSPCriteria(SelectQuery sq) throws Exception{
        Criteria oldCriteria = sq.getCriteria();
        Criteria mspCriteria = getMSPCriteria();
        if(mspCriteria != null){
            if(oldCriteria != null){
                mspCriteria = mspCriteria.and(oldCriteria);
            }
            sq.setCriteria(mspCriteria);
        }
    }
    /**
     * Returns ACCOUNTID from the first mapping row for the contract, or null when the contract has
     * no mapping.
     */
    public Long getContractAccountID(Long contractId) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ContractAccountMapping"));
        sql.addSelectColumn(new Column("ContractAccountMapping", "*"));
        Criteria cri = new Criteria(Column.getColumn("ContractAccountMapping", "CONTRACTID"), contractId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        DataObject accMappingDO = DataAccessUtil.getInstance().get(sql);
        if(accMappingDO.containsTable("ContractAccountMapping")){
            return (Long) accMappingDO.getFirstValue("ContractAccountMapping", "ACCOUNTID");
        }
        return null;
    }
    /**
     * The system user and view-all users return early with the query unchanged. For everyone else,
     * the inner join drops contracts that have no account mapping, and the IN criteria keeps only
     * the user's read-only accounts.
     */
    protected void modifyParentContractSelectQueryForMSP(SelectQuery sq) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
            return ;
        }
        if(MSPAPIAdminUtil.getInstance().canUserViewAll(userId)){
            return ;
        }
        sq.addJoin(new Join("MaintenanceContract","ContractAccountMapping",new String[]{"CONTRACTID"},new String[]{"CONTRACTID"},Join.INNER_JOIN));
        Criteria criteria = sq.getCriteria();
        Set userAccs = AccountUtil.getInstance().getUserAccounts_ReadOnly(userId);
        Criteria accCrit = new Criteria(new Column("ContractAccountMapping", "ACCOUNTID"), userAccs.toArray(), QueryConstants.IN);
        criteria = APIFrameworkUtil.mergeCriteria(criteria, accCrit);
        sq.setCriteria(criteria);
    }
    
	@Override
	public SelectQuery getChildDetail(Long contractID) throws Exception {
		SelectQuery sq = super.getChildDetail(contractID);
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		if(!ServiceDeskUtil.getInstance().getSystemUser().equals(userId) && !MSPAPIAdminUtil.getInstance().canUserViewAll(userId)) {
			addAccountCriteriaForSelectQuery(sq);
		}
		return sq;
	}
    
    @Override
    public SelectQuery getRenewdDetail(Long contractID) throws Exception {
    	SelectQuery sq = super.getRenewdDetail(contractID);
    	Long userId = ServiceDeskUtil.getInstance().getUserId();
    	if(!ServiceDeskUtil.getInstance().getSystemUser().equals(userId) && !MSPAPIAdminUtil.getInstance().canUserViewAll(userId)) {
    		addAccountCriteriaForSelectQuery(sq);    		
    	}
    	return sq;
    }
    /**
     * ContractAccountMapping is joined only when MaintenanceContract is present and the mapping is
     * not already joined, which avoids a second join on the same table. A query containing neither
     * table is returned unchanged. The account criteria is ANDed with any existing criteria.
     */
    private void addAccountCriteriaForSelectQuery(SelectQuery sq) throws Exception {
    	if(sq.getTableList().contains(Table.getTable("MaintenanceContract")) && !sq.getTableList().contains(Table.getTable("ContractAccountMapping"))) {
    		Join join = new Join("MaintenanceContract","ContractAccountMapping",new String[]{"CONTRACTID"},new String[]{"CONTRACTID"},Join.INNER_JOIN);
    		sq.addJoin(join);
    	}
    	if(sq.getTableList().contains(Table.getTable("ContractAccountMapping"))) {
    		Set userAccs = AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId());
    		Criteria accCriteria = new Criteria(Column.getColumn("ContractAccountMapping", "ACCOUNTID"), userAccs.toArray(), QueryConstants.IN);
    		Criteria criteria = sq.getCriteria();
    		if(criteria != null) {
    			criteria = criteria.and(accCriteria);
    		}
    		else {
    			criteria = accCriteria;
    		}
    		sq.setCriteria(criteria);
    	}
    }
    private static MSPContractUtil util = null;
    
	 /**
	  * Throws SDPAPIException with code 4002 when AssetUtil reports that the current user may not
	  * use the given asset.
	  */
	 public void validateAssetAssociation(Long assetId) throws Exception {
		 if(!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), assetId)) {
			throw new SDPAPIException(4002);
		 }		 
	 }
}
