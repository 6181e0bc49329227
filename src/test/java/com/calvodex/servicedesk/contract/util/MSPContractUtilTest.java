package com.calvodex.servicedesk.contract.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Store;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.contract.form.ImportContractForm;
import com.calvodex.test.StoreTestSupport;

class MSPContractUtilTest extends StoreTestSupport {

	@BeforeEach
	void accountsAndContracts() throws Exception {
		Store.insert("AaaUser", "USER_ID", 99L, "FIRST_NAME", "System");
		Store.insert("AccountDefinition", "ORG_ID", 7L, "ORG_NAME", "Acme");
		Store.insert("AccountDefinition", "ORG_ID", 8L, "ORG_NAME", "Globex");
		Store.insert("ContractStatus", "STATUSID", 2L, "STATUSNAME", "Expired");
		long[][] contracts = { { 10, 7, 1 }, { 11, 7, 2 }, { 12, 7, 1 }, { 13, 8, 1 }, { 15, 7, 1 } };
		for (long[] c : contracts) {
			Store.insert("MaintenanceContract", "CONTRACTID", c[0], "CONTRACTNAME", "C" + c[0], "STATUSID", c[2], "ISMAINCONTRACT", true);
			Store.insert("ContractAccountMapping", "CONTRACTID", c[0], "ACCOUNTID", c[1]);
		}
		Store.insert("SubContract", "CONTRACTID", 10L, "CHILDCONTRACTID", 12L);
		Store.insert("SubContract", "CONTRACTID", 10L, "CHILDCONTRACTID", 13L);
		Store.insert("ContractRenewal", "CONTRACTID", 10L, "RENEWEDCONTRACTID", 15L);
		Store.insert("ContractRenewal", "CONTRACTID", 10L, "RENEWEDCONTRACTID", 13L);
		Store.insert("TechnicianAccountMapping", "USERID", 2L, "ACCOUNTID", 7L);
		MSPThreadLocal.set(new HashMap<>(Map.of("1", "3")));
	}

	private static MSPContractUtil util() throws Exception {
		return (MSPContractUtil) ContractUtil.getInstance();
	}

	/** Imports a sheet row: the account from the sheet's cell, else from the organization parameter. */
	private static void importRow(String accountCell, String organization, String contractName) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("account_import", accountCell != null ? "fromXLS" : "fromParam");
		request.setParameter("account", "Customer");
		request.setParameter("contractName", "Name");
		if (organization != null) {
			request.setParameter("organization", organization);
		}
		HashMap<String, String> row = new HashMap<>(Map.of("Name", contractName));
		if (accountCell != null) {
			row.put("Customer", accountCell);
		}
		ContractUtil.getInstance().addOrUpdateContract(row, new ArrayList<>(row.keySet()), request, new ImportContractForm());
	}

	private static Object accountOf(String contractName) throws Exception {
		Object id = DataAccess.get("MaintenanceContract", new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTNAME"), contractName, 0)).getFirstValue("MaintenanceContract", "CONTRACTID");
		return util().getContractAccountID((Long) id);
	}

	private static void refused(String key, String accountCell, String organization) {
		assertEquals(SDResourceBundle.getInstance().getString(key), assertThrows(Exception.class, () -> importRow(accountCell, organization, "A")).getMessage());
	}

	private static Set<Long> contracts(SelectQuery sq) throws Exception {
		return ids(DataAccess.get(sq), "MaintenanceContract", "CONTRACTID");
	}

	@Test
	void anAdminImportAddsTheSheetsAccountAndRestoresTheThreadAccount() throws Exception {
		callAs(1, "SDAdmin");
		importRow("Initech", null, "Bronze");
		assertEquals(DataAccess.get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), "Initech", 0)).getFirstValue("AccountDefinition", "ORG_ID"), accountOf("Bronze"));
		assertEquals("3", MSPThreadLocal.get().get("1"));
		assertEquals(SDResourceBundle.getInstance().getString("sdp.contract.import.alreadyAssociated"), assertThrows(Exception.class, () -> importRow(null, "7", "C13")).getMessage());
		importRow(null, "8", "C13");
	}

	@Test
	void otherUsersImportOnlyIntoTheirOwnExistingAccounts() throws Exception {
		callAs(2);
		refused("sdp.contract.import.noPermission", "Globex", null);
		refused("sdp.contract.import.addAccount.permission", "Nobody", null);
		refused("sdp.contract.import.noPermission", null, "x7");
		refused("sdp.contract.import.noPermission", null, "8");
		importRow(null, "7", "Tin");
		importRow("acme", null, "Lead");
		assertEquals(7L, accountOf("Tin"));
		assertEquals(7L, accountOf("Lead"));
	}

	@Test
	void parentContractsAreTheAccountsLiveMainContractsWithNoParent() throws Exception {
		assertEquals(Set.of(15L), ids(util().getParentContractForAcc(7L, 10L), "MaintenanceContract", "CONTRACTID"));
		assertEquals(Set.of(10L, 15L), ids(util().getParentContractForAcc(7L, null), "MaintenanceContract", "CONTRACTID"));
	}

	@Test
	void contractAssetsAreThoseOfTheThreadsAccountOrTheTechniciansSites() throws Exception {
		callAs(2, "ViewAssociatedSiteData");
		Store.insert("AccountSiteMapping", "ACCOUNTID", 7L, "SITEID", 1L);
		Store.insert("Resources", "RESOURCEID", 100L, "SITEID", 1L);
		Store.insert("Resources", "RESOURCEID", 101L, "SITEID", 2L);
		Store.insert("Resources", "RESOURCEID", 102L, "SITEID", 2L);
		Store.insert("Resources", "RESOURCEID", 103L);
		Store.insert("SWLicenseAccountMapping", "RESOURCEID", 102L, "ACCOUNTID", 7L);
		Store.insert("TechSiteMapping", "TECHNICIANID", 2L, "SITEID", 2L);
		MSPThreadLocal.set(new HashMap<>(Map.of("1", "7", "14", true)));
		assertEquals(Set.of(100L, 102L), ids(DataAccess.get(util().getContractAssets(null, null, null, 10L, null)), "Resources", "RESOURCEID"));
		// Without the view-all flag, the scope roles limit the assets to the technician's sites and those with none.
		MSPThreadLocal.set(new HashMap<>(Map.of("1", "7")));
		assertEquals(Set.of(101L, 102L, 103L), ids(DataAccess.get(util().getContractAssets(null, null, null, 10L, null)), "Resources", "RESOURCEID"));
		assertEquals(4002, assertThrows(SDPAPIException.class, () -> util().validateAssetAssociation(100L)).getStatusCode());
		util().validateAssetAssociation(101L);
	}

	@Test
	void contractListsAreLimitedToTheUsersAccounts() throws Exception {
		callAs(2);
		assertEquals(Set.of(10L, 11L, 12L, 15L), contracts(util().getParentContractSelectQuery()));
		assertEquals(Set.of(12L), contracts(util().getChildDetail(10L)));
		assertEquals(Set.of(15L), contracts(util().getRenewdDetail(10L)));
		callAs(1, "SDAdmin");
		assertEquals(Set.of(12L, 13L), contracts(util().getChildDetail(10L)));
		MDHThreadLocal.setUserId(99L);
		assertEquals(Set.of(13L, 15L), contracts(util().getRenewdDetail(10L)));
	}
}
