// Stand-in for the host's CMDB: runs CI operations as one user.
package com.calvodex.servicedesk.api.cmdb.ci;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

public class CIExecutor {
	private final Long userId;

	public CIExecutor(Long userId) {
		this.userId = userId;
	}

	/** The executor the joining data names for "CIExecutor", else a new one for the calling user. */
	public static CIExecutor getInstance() {
		return (CIExecutor) ServiceDeskUtil.getUtilClassInstance("CIExecutor", new CIExecutor(MDHThreadLocal.getUserId()));
	}

	public Long getUserId() {
		return userId;
	}
}
