/*
 * Runs the survey list action on a mock request and reads back the globalCriteria array it stores
 * as a request attribute. The array normally holds the Account and Point of contact criteria.
 * Under the SCP edition only one criterion remains.
 */
package com.calvodex.servicedesk.survey.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.calvodex.test.StoreTestSupport;

class MSPSurveyListViewActionTest extends StoreTestSupport {

	private static JSONArray criteria() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		SurveyListViewAction.getInstance().execute(request);
		return (JSONArray) request.getAttribute("globalCriteria");
	}

	@Test
	void accountAndPointOfContactCriteriaThePointOfContactNotOnSCP() throws Exception {
		// The whole JSON string is compared, so both names, their values and their order are
		// fixed.
		assertEquals("[{\"name\":\"Account\",\"value\":\"32\"},{\"name\":\"Point of contact\",\"value\":\"200\"}]", criteria().toString());
		System.setProperty("license.edition", "SCP");
		try {
			assertEquals(1, criteria().length());
		} finally {
			// Cleared in finally so the edition setting does not reach other tests.
			System.clearProperty("license.edition");
		}
	}
}
