/*
 * Tests how AccountConvenienceOperations.getOperation picks an operation from an account
 * APIRequest. The choice depends on the operation type and the URL name passed as the request's
 * fourth argument. It is then filtered by the caller's role, a GlobalConfig setting, the license
 * edition and whether the call comes from the web client. A null result means no operation
 * applies.
 */
package com.calvodex.sdpod.v3api.utils.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.test.StoreTestSupport;

class AccountConvenienceOperationsTest extends StoreTestSupport {

	/**
	 * Builds a request for account 3 with the given operation type and URL name, leaving the last
	 * argument null.
	 */
	private static AccountConvenienceOperations operation(EntityOperation op, String name) throws Exception {
		return AccountConvenienceOperations.getOperation(new APIRequest("account", op, 3L, name, null));
	}

	@Test
	void changeMSPAccountNeedsUpdateAdminAndTheSetting() throws Exception {
		callAs(1, "SDAdmin");
		// Without the MSP ChangeMSPAccount row set to true, even an admin gets no operation.
		assertNull(operation(EntityOperation.UPDATE, "_changemspaccount"));
		Store.insert("GlobalConfig", "CATEGORY", "MSP", "PARAMETER", "ChangeMSPAccount", "PARAMVALUE", "true");
		assertEquals(AccountConvenienceOperations.CHANGE_MSP_ACCOUNT, operation(EntityOperation.UPDATE, "_changemspaccount"));
		// The setting only opens the UPDATE form; GET with the same name still finds nothing.
		assertNull(operation(EntityOperation.GET, "_changemspaccount"));
		callAs(2, "SDTechnician");
		// A technician is refused even though the setting row is still present.
		assertNull(operation(EntityOperation.UPDATE, "_changemspaccount"));
	}

	@Test
	void operationsAreFoundByTheirURLNameUnderTheirLicence() throws Exception {
		callAs(1);
		assertEquals(AccountConvenienceOperations.GET_ACCOUNT_CONTRACTS, operation(EntityOperation.GET, "accountcontracts"));
		// Matching is on the URL name, not on the constant's Java name.
		assertNull(operation(EntityOperation.GET, "GET_ACCOUNT_CONTRACTS"));
		assertEquals(AccountConvenienceOperations.GET_DC_UNMAPPED_ACCOUNTS, operation(EntityOperation.GET, "_get_dc_unmapped_accounts"));
		// With no edition set, sold_products is absent while update_login_web_url is found; under
		// SCP the two swap.
		assertNull(operation(EntityOperation.GET, "sold_products"));
		assertEquals(AccountConvenienceOperations.UPDATE_LOGIN_WEB_URL, operation(EntityOperation.UPDATE, "update_login_web_url"));
		System.setProperty("license.edition", "SCP");
		try {
			assertEquals(AccountConvenienceOperations.SOLD_PRODUCTS, operation(EntityOperation.GET, "sold_products"));
			assertNull(operation(EntityOperation.UPDATE, "update_login_web_url"));
		} finally {
			System.clearProperty("license.edition");
		}
	}

	@Test
	void webClientOperationsNeedTheWebClient() throws Exception {
		// No id is given here, and the operation is refused until the request is flagged as coming
		// from the web client.
		APIRequest request = new APIRequest("account", EntityOperation.GET, null, "get_all_accounts", null);
		assertNull(AccountConvenienceOperations.getOperation(request));
		request.setFromWebClient(true);
		assertEquals(AccountConvenienceOperations.GET_ALL_ACCOUNTS, AccountConvenienceOperations.getOperation(request));
	}
}
