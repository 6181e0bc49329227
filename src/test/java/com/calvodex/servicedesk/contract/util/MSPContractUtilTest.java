/*
 * Covers the account rules of the MSP contract utility: spreadsheet import that picks or creates
 * an account, parent, child and renewal lookups, and which assets a contract may use. Before each
 * test the store holds accounts 7 "Acme" and 8 "Globex", five main contracts, and links from
 * contract 10. Technician 2 serves account 7, and the thread map holds "1" → "3", which the import
 * must put back. The helpers build a mock request and sheet row for addOrUpdateContract and reduce
 * queries to id sets.
 */
package com.calvodex.servicedesk.contract.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.*;
import org.springframework.mock.web.MockHttpServletRequest;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.*;
import com.adventnet.servicedesk.utils.*;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.contract.form.ImportContractForm;
import com.calvodex.test.StoreTestSupport;

class MSPContractUtilTest extends StoreTestSupport {

	@BeforeEach
	void accountsAndContracts() throws Exception {
		rows("AccountDefinition", "ORG_ID", "ORG_NAME", 7L, "Acme", 8L, "Globex");
		Store.insert("ContractStatus", "STATUSID", 2L, "STATUSNAME", "Expired");
		// Each triple is contract id, account and status. Contract 11 has status 2, named
		// "Expired".
		for (long[] c : new long[][] { { 10, 7, 1 }, { 11, 7, 2 }, { 12, 7, 1 }, { 13, 8, 1 }, { 15, 7, 1 } }) {
			Store.insert("MaintenanceContract", "CONTRACTID", c[0], "CONTRACTNAME", "C" + c[0], "STATUSID", c[2], "ISMAINCONTRACT", true);
			Store.insert("ContractAccountMapping", "CONTRACTID", c[0], "ACCOUNTID", c[1]);
		}
		// Contract 10 gets child 12 and renewal 15 in account 7, plus child 13 and renewal 13 in
		// account 8. The scoping tests can therefore see cross-account links filtered out.
		for (long[] r : new long[][] { { 12, 15 }, { 13, 13 } }) {
			Store.insert("SubContract", "CONTRACTID", 10L, "CHILDCONTRACTID", r[0]);
			Store.insert("ContractRenewal", "CONTRACTID", 10L, "RENEWEDCONTRACTID", r[1]);
		}
		Store.insert("TechnicianAccountMapping", "USERID", 2L, "ACCOUNTID", 7L);
		// The map is mutable because the import changes the entry and then restores it.
		MSPThreadLocal.set(new HashMap<>(Map.of("1", "3")));
	}

	private static MSPContractUtil util() throws Exception {
		return (MSPContractUtil) ContractUtil.getInstance();
	}

	private static void importRow(String accountCell, String organization, String contractName) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// A row carrying an account cell is imported "fromXLS"; otherwise "fromParam" takes the
		// account from the organization parameter. "Customer" and "Name" are the headers used as
		// keys in the row map.
		request.setParameters(Map.of("account_import", accountCell != null ? "fromXLS" : "fromParam", "account", "Customer", "contractName", "Name"));
		request.setParameter("organization", organization);
		HashMap<String, String> row = new HashMap<>(Map.of("Name", contractName));
		// The value is put after construction because Map.of rejects null values, and accountCell
		// may be null.
		row.put("Customer", accountCell);
		ContractUtil.getInstance().addOrUpdateContract(row, new ArrayList<>(row.keySet()), request, new ImportContractForm());
	}

	private static Object accountOf(String contractName) throws Exception {
		return util().getContractAccountID((Long) Store.firstValue("SELECT CONTRACTID FROM MaintenanceContract WHERE CONTRACTNAME='" + contractName + "'"));
	}

	private static void refused(String key, String accountCell, String organization) {
		// The import of C13 must throw with exactly the localized text under
		// "sdp.contract.import." plus the key.
		assertEquals(SDResourceBundle.getInstance().getString("sdp.contract.import." + key), assertThrows(Exception.class, () -> importRow(accountCell, organization, "C13")).getMessage());
	}

	private static Set<Long> contracts(SelectQuery sq) throws Exception {
		return ids(DataAccess.get(sq), "MaintenanceContract", "CONTRACTID");
	}

	private static Set<Long> assets() throws Exception {
		return ids(DataAccess.get(util().getContractAssets(null, null, null, 10L, null)), "Resources", "RESOURCEID");
	}

	@Test
	void anAdminImportAddsTheSheetsAccountAndRestoresTheThreadAccount() throws Exception {
		callAs(1, "SDAdmin");
		// An admin importing the unknown name "Initech" creates that account and maps the contract
		// to it. Afterwards the thread map's "1" entry is back to "3".
		importRow("Initech", null, "Bronze");
		assertEquals(Store.firstValue("SELECT ORG_ID FROM AccountDefinition WHERE ORG_NAME='Initech'"), accountOf("Bronze"));
		assertEquals("3", MSPThreadLocal.get().get("1"));
		// Importing C13, which belongs to account 8, into account 7 is refused as
		// alreadyAssociated. Importing it into its own account 8 succeeds.
		refused("alreadyAssociated", null, "7");
		importRow(null, "8", "C13");
	}

	@Test
	void otherUsersImportOnlyIntoTheirOwnExistingAccounts() throws Exception {
		callAs(2);
		// Technician 2 maps only to account 7. An existing other account is refused with
		// noPermission, an unknown name with addAccount.permission, and a non-numeric or foreign
		// organization id with noPermission. The cell "acme" matches "Acme" despite the case
		// difference.
		refused("noPermission", "Globex", null);
		refused("addAccount.permission", "Nobody", null);
		refused("noPermission", null, "x7");
		refused("noPermission", null, "8");
		importRow(null, "7", "Tin");
		importRow("acme", null, "Lead");
		assertEquals(7L, accountOf("Tin"));
		assertEquals(7L, accountOf("Lead"));
	}

	@Test
	void parentContractsAreTheAccountsLiveMainContractsWithNoParent() throws Exception {
		// For account 7, expired contract 11 and child contract 12 are never parents. Contract 10
		// is excluded when it is the contract passed in. Contract 15 qualifies even though it
		// renews 10.
		assertEquals(Set.of(15L), ids(util().getParentContractForAcc(7L, 10L), "MaintenanceContract", "CONTRACTID"));
		assertEquals(Set.of(10L, 15L), ids(util().getParentContractForAcc(7L, null), "MaintenanceContract", "CONTRACTID"));
	}

	@Test
	void contractAssetsAreThoseOfTheThreadsAccountOrTheTechniciansSites() throws Exception {
		callAs(2, "ViewAssociatedSiteData");
		Store.insert("AccountSiteMapping", "ACCOUNTID", 7L, "SITEID", 1L);
		for (Object[] r : new Object[][] { { 100L, 1L }, { 101L, 2L }, { 102L, 2L }, { 103L, null } }) {
			Store.insert("Resources", "RESOURCEID", r[0], "SITEID", r[1]);
		}
		Store.insert("SWLicenseAccountMapping", "RESOURCEID", 102L, "ACCOUNTID", 7L);
		Store.insert("TechSiteMapping", "TECHNICIANID", 2L, "SITEID", 2L);
		// With "14" set to true, the assets are resource 100 on account 7's site 1 plus
		// license-mapped 102. Without it, they are resources 101 and 102 on technician 2's site 2
		// plus the siteless 103. In that second state, validation rejects 100 with 4002 and
		// accepts 101.
		MSPThreadLocal.set(new HashMap<>(Map.of("1", "7", "14", true)));
		assertEquals(Set.of(100L, 102L), assets());
		MSPThreadLocal.set(new HashMap<>(Map.of("1", "7")));
		assertEquals(Set.of(101L, 102L, 103L), assets());
		assertEquals(4002, assertThrows(SDPAPIException.class, () -> util().validateAssetAssociation(100L)).getStatusCode());
		util().validateAssetAssociation(101L);
	}

	@Test
	void contractListsAreLimitedToTheUsersAccounts() throws Exception {
		callAs(2);
		// Technician 2 sees only account 7's main contracts, and only the account-7 child and
		// renewal of contract 10.
		assertEquals(Set.of(10L, 11L, 12L, 15L), contracts(util().getParentContractSelectQuery()));
		assertEquals(Set.of(12L), contracts(util().getChildDetail(10L)));
		assertEquals(Set.of(15L), contracts(util().getRenewdDetail(10L)));
		callAs(1, "SDAdmin");
		// An admin sees both children of 10. With MDH user id 99 set, both renewals appear as
		// well.
		assertEquals(Set.of(12L, 13L), contracts(util().getChildDetail(10L)));
		MDHThreadLocal.setUserId(99L);
		assertEquals(Set.of(13L, 15L), contracts(util().getRenewdDetail(10L)));
	}
}
