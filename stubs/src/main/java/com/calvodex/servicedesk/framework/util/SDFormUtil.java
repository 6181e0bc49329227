// Stand-in for the host's form utilities: a form's value read through its getter.
package com.calvodex.servicedesk.framework.util;

import java.lang.reflect.Method;

import com.calvodex.servicedesk.mvc.ActionForm;

public class SDFormUtil {
	private static SDFormUtil instance = null;

	public static SDFormUtil getInstance() {
		if (instance == null) {
			instance = new SDFormUtil();
		}
		return instance;
	}

	/** What the form's get&lt;methodVar&gt;() returns. */
	public Object getFormMethodReturnValue(String methodVar, ActionForm form) throws Exception {
		Method method = form.getClass().getMethod("get" + methodVar);// No I18N
		method.setAccessible(true);
		return method.invoke(form);
	}
}
