// Stand-in for the host's contract utilities: contract import and update, and the contract
// queries (assets to add, child and renewed contracts, parent contracts), on the store's
// MaintenanceContract, SubContract, ContractRenewal and ContractAccountMapping rows.
package com.calvodex.servicedesk.contract.util;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.contract.form.ContractDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.contract.form.ImportContractForm;

public class ContractUtil {
	private static ContractUtil instance = null;

	protected ContractUtil() throws Exception {
	}

	/** The class the joining data names for "ContractUtil", else this one. */
	public static ContractUtil getInstance() throws Exception {
		if (instance == null) {
			instance = (ContractUtil) ServiceDeskUtil.getUtilClassInstance("ContractUtil", new ContractUtil());
		}
		return instance;
	}

	/**
	 * One sheet row of a contract import: the "contractName" parameter names the column of the
	 * contract's name. A contract of that name is updated; else it is added, mapped to the
	 * thread's account.
	 */
	public void addOrUpdateContract(HashMap csvData, ArrayList csvColumns, HttpServletRequest request, ImportContractForm f) throws Exception {
		String name = (String) csvData.get(request.getParameter("contractName"));
		Long contractId = (Long) DBUtilities.getInstance().getResultObject("MaintenanceContract", new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTNAME"), name, QueryConstants.EQUAL), "CONTRACTID");
		ContractDefForm form = new ContractDefForm();
		form.setContractName(name);
		if (contractId != null) {
			form.setContractID(String.valueOf(contractId));
			updateContract(form, request, "Import");
			return;
		}
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row contract = new Row("MaintenanceContract");
		contract.set("CONTRACTNAME", name);
		contract.set("ISMAINCONTRACT", true);
		dobj.addRow(contract);
		Long accountId = MSPThreadLocal.getAccountId();
		if (accountId != null) {
			Row mapping = new Row("ContractAccountMapping");
			mapping.set("CONTRACTID", contract.get("CONTRACTID"));
			mapping.set("ACCOUNTID", accountId);
			dobj.addRow(mapping);
		}
		DataAccessUtil.getInstance().add(dobj);
	}

	/** Saves the form's name on its contract; gives the contract's id. */
	public String updateContract(ContractDefForm f, HttpServletRequest request, String updateFrom) throws Exception {
		Long contractId = Long.valueOf(f.getContractID());
		DataObject dobj = DataAccessUtil.getInstance().get("MaintenanceContract", new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractId, QueryConstants.EQUAL));
		Row row = dobj.getFirstRow("MaintenanceContract");
		row.set("CONTRACTNAME", f.getContractName());
		dobj.updateRow(row);
		DataAccessUtil.getInstance().update(dobj);
		return String.valueOf(contractId);
	}

	/** The assets that may be added to a contract: of the product (type), named like the search, not already chosen. */
	public SelectQuery getContractAssets(Long productType, Long product, String searchString, Long contractID, Long[] selectedAssets) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
		sq.addSelectColumn(Column.getColumn("Resources", "*"));
		Criteria crit = null;
		if (productType != null) {
			sq.addJoin(new Join("Resources", "ComponentDefinition", new String[] { "COMPONENTID" }, new String[] { "COMPONENTID" }, Join.INNER_JOIN));
			crit = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), productType, QueryConstants.EQUAL);
		}
		if (product != null) {
			crit = new Criteria(Column.getColumn("Resources", "COMPONENTID"), product, QueryConstants.EQUAL).and(crit);
		}
		if (searchString != null && !searchString.isEmpty()) {
			crit = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), "*" + searchString + "*", QueryConstants.LIKE, false).and(crit);
		}
		if (selectedAssets != null && selectedAssets.length > 0) {
			crit = new Criteria(Column.getColumn("Resources", "RESOURCEID"), selectedAssets, QueryConstants.NOT_IN).and(crit);
		}
		sq.setCriteria(crit);
		return sq;
	}

	/** The child contracts of a contract. */
	public SelectQuery getChildDetail(Long contractID) throws Exception {
		return linkedContracts("SubContract", "CHILDCONTRACTID", contractID);
	}

	/** The contracts a contract was renewed as. */
	public SelectQuery getRenewdDetail(Long contractID) throws Exception {
		return linkedContracts("ContractRenewal", "RENEWEDCONTRACTID", contractID);
	}

	private SelectQuery linkedContracts(String linkTable, String linkColumn, Long contractID) {
		SelectQuery sq = new SelectQueryImpl(Table.getTable(linkTable));
		sq.addJoin(new Join(linkTable, "MaintenanceContract", new String[] { linkColumn }, new String[] { "CONTRACTID" }, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
		sq.setCriteria(new Criteria(Column.getColumn(linkTable, "CONTRACTID"), contractID, QueryConstants.EQUAL));
		return sq;
	}

	/** The main contracts that may be chosen as a parent, as the edition limits them. */
	public SelectQuery getParentContractSelectQuery() throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("MaintenanceContract", "ISMAINCONTRACT"), true, QueryConstants.EQUAL));
		modifyParentContractSelectQueryForMSP(sq);
		return sq;
	}

	protected void modifyParentContractSelectQueryForMSP(SelectQuery sq) throws Exception {
	}

	/** The id of a contract status by name (ContractStatus). */
	public Long getStatusID(String statusName) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("ContractStatus", new Criteria(Column.getColumn("ContractStatus", "STATUSNAME"), statusName, QueryConstants.EQUAL), "STATUSID");
	}
}
