package com.calvodex.servicedesk.survey.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.calvodex.test.StoreTestSupport;

class MSPSurveyListViewActionTest extends StoreTestSupport {

	@Test
	void accountAndPointOfContactCriteriaThePointOfContactNotOnSCP() throws Exception {
		JSONArray msp = new MSPSurveyListViewAction().getGlobalCriteriaArray(new MockHttpServletRequest());
		assertEquals("[{\"name\":\"Account\",\"value\":\"32\"},{\"name\":\"Point of contact\",\"value\":\"200\"}]", msp.toString());
		System.setProperty("license.edition", "SCP");
		try {
			assertEquals(1, new MSPSurveyListViewAction().getGlobalCriteriaArray(new MockHttpServletRequest()).length());
		} finally {
			System.clearProperty("license.edition");
		}
	}
}
