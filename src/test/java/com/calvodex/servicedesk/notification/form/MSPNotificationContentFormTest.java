package com.calvodex.servicedesk.notification.form;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Store;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.test.StoreTestSupport;

class MSPNotificationContentFormTest extends StoreTestSupport {

	public static class ProjectForm extends ActionForm {
		public Long getProjectid() {
			return 8L;
		}
	}

	private static MSPNotificationContentForm form(String module) {
		return (MSPNotificationContentForm) NotificationContentForm.getInstance(module);
	}

	@Test
	void accountNameIsAVariableOfProjectsTasksAndComments() {
		assertEquals("AccountName", form("Project").getProjectVariableMap().get("AccountName"));
		assertEquals("Title", form("Project").getProjectVariableMap().get("ProjectTitle"));
		assertEquals("Disp_AccountId", form("Task").getTaskVariableMap().get("AccountName"));
		assertEquals("AccountName", form("Task").getCommentVariableMap().get("AccountName"));
	}

	@Test
	void projectAndMilestoneContentNamesTheProjectsAccount() throws Exception {
		Store.insert("AccountDefinition", "ORG_ID", 5L, "ORG_NAME", "A&B");
		Store.insert("ProjectAccountMapping", "PROJECTID", 8L, "ACCOUNTID", 5L);
		assertEquals("For A&amp;B", form("Project").replaceMSPVariables("For $AccountName", new ProjectForm(), true));
		assertEquals("For A&B", form("MileStone").replaceMSPVariables("For $AccountName", new ProjectForm(), false));
		assertEquals("For $AccountName", form("Task").replaceMSPVariables("For $AccountName", new ProjectForm(), true));
	}
}
