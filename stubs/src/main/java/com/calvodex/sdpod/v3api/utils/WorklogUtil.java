// Stand-in for the host's worklog utilities: the base that the joining data's util.WorklogUtil extends.
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

public class WorklogUtil {
	private static WorklogUtil instance = null;

	/** The class the joining data names for "WorklogUtil", else this one. */
	public static WorklogUtil getInstance() {
		if (instance == null) {
			instance = (WorklogUtil) ServiceDeskUtil.getUtilClassInstance("WorklogUtil", new WorklogUtil());
		}
		return instance;
	}

	/** The host's own rule: a worklog needs its time. */
	public Boolean isNullTimeEntryAllowed(EntityBeanObject currentBean) {
		return false;
	}
}
