/*
 * Covers the common survey utility. It reads the login-required setting from GlobalConfig and
 * refuses a survey to a missing or different user. It builds the survey URL from the request's
 * account and lists criteria values. requireLogin replaces all Survey config rows, so the cached
 * setting is expected to follow each change.
 */
package com.calvodex.servicedesk.survey.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Store;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.test.StoreTestSupport;

class CommonSurveyUtilTest extends StoreTestSupport {

	private static void requireLogin(boolean required) throws Exception {
		// Deleting every Survey row first leaves exactly one RequiresLogin row after the insert.
		DataAccess.delete(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Survey", 0));
		Store.insert("GlobalConfig", "CATEGORY", "Survey", "PARAMETER", "RequiresLogin", "PARAMVALUE", String.valueOf(required));
	}

	@Test
	void theInstanceIsTheJoinedClassAndTheCachedLoginSettingFollowsItsRow() throws Exception {
		// getInstance returns CommonSurveyUtil itself, not a subclass.
		assertEquals(CommonSurveyUtil.class, CommonSurveyUtil.getInstance().getClass());
		requireLogin(true);
		// The flipped row shows up immediately, so the cached value is refreshed when the row
		// changes.
		assertTrue(CommonSurveyUtil.getInstance().isLoginRequiredForSurvey());
		requireLogin(false);
		assertFalse(CommonSurveyUtil.getInstance().isLoginRequiredForSurvey());
	}

	@Test
	void aSurveyNeedingLoginIsInvalidForNoUserOrAnotherUser() throws Exception {
		CommonSurveyUtil util = CommonSurveyUtil.getInstance();
		// Without the login requirement nothing is invalid. With it, no user gives the login
		// message, and user 6 gets the invalid-URL message for 5. User 5 passes and no message is
		// set.
		assertFalse(util.isInvalidLoginSurvey(5L, new MockHttpServletRequest()));
		requireLogin(true);
		MockHttpServletRequest request = new MockHttpServletRequest();
		assertTrue(util.isInvalidLoginSurvey(5L, request));
		assertEquals(SDResourceBundle.getInstance().getString("sdp.admin.survey.fillsurvey.login"), request.getAttribute("message"));
		MDHThreadLocal.setUserId(6L);
		request = new MockHttpServletRequest();
		assertTrue(util.isInvalidLoginSurvey(5L, request));
		assertEquals(SDResourceBundle.getInstance().getString("sdp.admin.survey.fillsurvey.invalidurl"), request.getAttribute("message"));
		MDHThreadLocal.setUserId(5L);
		request = new MockHttpServletRequest();
		assertFalse(util.isInvalidLoginSurvey(5L, request));
		assertNull(request.getAttribute("message"));
	}

	@Test
	void theSurveyUrlIsTheRequestsOrRequestersAccountUrl() throws Exception {
		Store.insert("AccountDefinition", "ORG_ID", 7L, "ORG_NAME", "Acme", "LOGINURL", "acme");
		Store.insert("WorkOrderAccountMapping", "WORKORDERID", 50L, "ACCOUNTID", 7L);
		Store.insert("RequesterAccountMapping", "USERID", 21L, "ACCOUNTID", 7L);
		requireLogin(true);
		// With login required, request 50's account 7 puts its login URL "acme" in the path with
		// .do. Without it, the default /sd path and .sd are used, also for requester 21 of the
		// same account and for no ids at all.
		assertEquals("http://localhost:8080/acme/SurveyDetails.do", CommonSurveyUtil.getInstance().getSurveyWebUrl(50L, null));
		requireLogin(false);
		assertEquals("http://localhost:8080/sd/SurveyDetails.sd", CommonSurveyUtil.getInstance().getSurveyWebUrl(null, 21L));
		assertEquals("http://localhost:8080/sd/SurveyDetails.sd", CommonSurveyUtil.getInstance().getSurveyWebUrl(null, null));
	}

	@Test
	void onlyTheAccountCriteriaHasValues() throws Exception {
		rows("AccountDefinition", "ORG_ID", "ORG_NAME", 7L, "Acme", 8L, "Globex");
		ArrayList<Long> values = new ArrayList<>(List.of(7L));
		// For "account", each given id becomes a name and value pair taken from AccountDefinition.
		// For "site", the same ids give an empty array.
		assertEquals("[{\"name\":\"Acme\",\"value\":\"7\"}]", CommonSurveyUtil.getInstance().getValueJSON("account", values).toString());
		assertEquals(0, CommonSurveyUtil.getInstance().getValueJSON("site", values).length());
	}
}
