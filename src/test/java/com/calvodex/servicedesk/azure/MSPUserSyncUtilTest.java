/*
 * Exercises the MSP form of the Azure user sync. A one-time import places a domain's users under
 * the account mapped to that domain. Input for a portal technician loses department and manager
 * references outside the allowed scope. Both tests run against store rows, and the import reads
 * and updates the thread-local MSP map.
 */
package com.calvodex.servicedesk.azure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.test.StoreTestSupport;

class MSPUserSyncUtilTest extends StoreTestSupport {

	@Test
	void aDomainsUsersAreImportedUnderItsAccount() throws Exception {
		Store.insert("AzureDomainAccountMapping", "DOMAINID", 3L, "ACCOUNTID", 8L);
		// The import needs a thread map in place. Afterwards that map's account id has been set to
		// the domain's account 8.
		MSPThreadLocal.set(new HashMap<>());
		// The comma-separated logins "ann, bob" yield two users, and each user carries account id
		// 8.
		JSONObject result = UserSyncUtil.getInstance().azureOneTimeImport(3L, "ann, bob");
		assertEquals(2, result.getJSONArray("users").length());
		assertEquals(8L, result.getJSONArray("users").getJSONObject(1).getJSONObject("account").getLong("id"));
		assertEquals(8L, MSPThreadLocal.getAccountId());

		UserSyncUtil util = UserSyncUtil.getInstance();
		// The domain id is read from get_access_token.azure_domain.id and mapped to account 8. An
		// explicit account.id wins over the mapping (9 instead of 8). An unmapped domain 4 gives
		// null.
		assertEquals(8L, util.getDomainAccountId(new JSONObject().put("get_access_token", new JSONObject().put("azure_domain", new JSONObject().put("id", 3L)))));
		assertEquals(9L, util.getDomainAccountId(new JSONObject().put("id", 3L).put("account", new JSONObject().put("id", 9L))));
		assertEquals(null, util.getDomainAccountId(new JSONObject().put("id", 4L)));
	}

	@Test
	void aPortalTechnicianKeepsOnlyMSPDepartmentsAndTechnicianManagers() throws Exception {
		Store.insert("AccountDefinition", "ORG_ID", 1L, "ORG_NAME", "Provider", "ISMSPORG", true);
		// Account 1 is the MSP organization, with site 40 and department 30. Account 2 has site 41
		// and department 31, which is user 50's department. Users 50 and 51 are technicians on
		// portal 1.
		rows("AccountSiteMapping", "ACCOUNTID", "SITEID", 1L, 40L, 2L, 41L);
		rows("DepartmentDefinition", "DEPTID", "SITEID", 30L, 40L, 31L, 41L);
		Store.insert("AaaUser", "USER_ID", 50L, "DEPTID", 31L);
		Store.insert("PortalUsers", "USERID", 50L, "PORTALID", 1L, "ISTECHNICIAN", true);
		Store.insert("PortalUsers", "USERID", 51L, "PORTALID", 1L, "ISTECHNICIAN", true);
		MSPUserSyncUtil util = MSPUserSyncUtil.getInstance();

		// For technician 50, department 30 (MSP site) and manager 51 (a technician) are kept.
		// Department 31 and non-technician 52 are removed, even though 31 is user 50's own
		// department. Department 32, which has no site, is removed. For user 60, who has no
		// PortalUsers row, the input passes through unchanged.
		JSONObject kept = util.handleInputDataForMSP(new JSONObject().put("department", new JSONObject().put("id", 30L)).put("reporting_to", new JSONObject().put("id", 51L)), 50L);
		assertTrue(kept.has("department") && kept.has("reporting_to"));
		JSONObject dropped = util.handleInputDataForMSP(new JSONObject().put("department", new JSONObject().put("id", 31L)).put("reporting_to", new JSONObject().put("id", 52L)), 50L);
		assertFalse(dropped.has("department") || dropped.has("reporting_to"));
		JSONObject otherAccount = util.handleInputDataForMSP(new JSONObject().put("department", new JSONObject().put("id", 32L)), 50L);
		assertFalse(otherAccount.has("department"));
		assertTrue(util.handleInputDataForMSP(new JSONObject().put("department", new JSONObject().put("id", 31L)), 60L).has("department"));
	}
}
