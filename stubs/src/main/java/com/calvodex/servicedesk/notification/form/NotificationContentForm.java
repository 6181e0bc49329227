// Stand-in for the host's notification templates: the form of a module's notification content,
// and which form value each $variable of the content reads. The joining data names the form the
// host uses (util.NotificationContentForm).
package com.calvodex.servicedesk.notification.form;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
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

	/**
	 * The content with each $variable of the project, task and comment maps replaced by the form
	 * value it reads (variables the form has no value for stay), then the edition's own variables.
	 */
	public String replaceVariables(String content, ActionForm form, Boolean isContent) throws Exception {
		for (HashMap<?, ?> variables : List.of(getProjectVariableMap(), getTaskVariableMap(), getCommentVariableMap())) {
			for (Map.Entry<?, ?> variable : variables.entrySet()) {
				Object value = null;
				try {
					value = SDFormUtil.getInstance().getFormMethodReturnValue((String) variable.getValue(), form);
				} catch (NoSuchMethodException e) {
				}
				if (value != null) {
					content = content.replace("$" + variable.getKey(), value.toString());
				}
			}
		}
		return replaceMSPVariables(content, form, isContent);
	}

	protected String replaceMSPVariables(String content, ActionForm form, Boolean isContent) throws Exception {
		return content;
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
