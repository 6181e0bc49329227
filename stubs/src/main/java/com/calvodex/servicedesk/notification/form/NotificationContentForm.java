// Stand-in for the host's notification templates: the form of a module's notification content,
// and which form value each $variable of the content reads. The joining data names the form the
// host uses (util.NotificationContentForm).
package com.calvodex.servicedesk.notification.form;

import java.util.HashMap;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;

public class NotificationContentForm extends ActionForm {
	private String module;

	public static NotificationContentForm getInstance(String module) {
		NotificationContentForm form = (NotificationContentForm) ServiceDeskUtil.getUtilClassInstance("NotificationContentForm", new NotificationContentForm());// No I18N
		form.module = module;
		return form;
	}

	public String getModule() {
		return module;
	}

	protected HashMap getProjectVariableMap() {
		HashMap<String, String> map = new HashMap<>();
		map.put("ProjectTitle", "Title");// No I18N
		return map;
	}

	protected HashMap getTaskVariableMap() {
		HashMap<String, String> map = new HashMap<>();
		map.put("TaskTitle", "Title");// No I18N
		return map;
	}

	protected HashMap getCommentVariableMap() {
		HashMap<String, String> map = new HashMap<>();
		map.put("Comment", "Comment");// No I18N
		return map;
	}
}
