/*
 * Checks how notification templates fill $AccountName. Task content reads the form's displayed
 * account. Project and milestone content look up the account mapped to the form's project id. The
 * forms are minimal ActionForm subclasses exposing only the getters that are read.
 */
package com.calvodex.servicedesk.notification.form;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.test.StoreTestSupport;

class MSPNotificationContentFormTest extends StoreTestSupport {

	/**
	 * The project id 8 matches the ProjectAccountMapping row inserted in the test.
	 */
	public static class ProjectForm extends ActionForm {
		public Long getProjectid() {
			return 8L;
		}
	}

	private static NotificationContentForm form(String module) {
		return NotificationContentForm.getInstance(module);
	}

	public static class TaskForm extends ActionForm {
		public String getTitle() {
			return "Fix";
		}

		/**
		 * Task content takes the account name from this getter rather than from the store.
		 */
		public String getDisp_AccountId() {
			return "Acme";
		}
	}

	@Test
	void aTaskNamesItsAccountThroughItsDisplayedAccount() throws Exception {
		assertEquals("Fix for Acme", form("Task").replaceVariables("$TaskTitle for $AccountName", new TaskForm(), true));
	}

	@Test
	void projectAndMilestoneContentNamesTheProjectsAccount() throws Exception {
		Store.insert("AccountDefinition", "ORG_ID", 5L, "ORG_NAME", "A&B");
		Store.insert("ProjectAccountMapping", "PROJECTID", 8L, "ACCOUNTID", 5L);
		// With the flag true, "A&B" is HTML-escaped to "A&amp;B"; with false it is not. Task
		// content given a ProjectForm, which lacks a displayed account, leaves the variable
		// untouched.
		assertEquals("For A&amp;B", form("Project").replaceVariables("For $AccountName", new ProjectForm(), true));
		assertEquals("For A&B", form("MileStone").replaceVariables("For $AccountName", new ProjectForm(), false));
		assertEquals("For $AccountName", form("Task").replaceVariables("For $AccountName", new ProjectForm(), true));
	}
}
