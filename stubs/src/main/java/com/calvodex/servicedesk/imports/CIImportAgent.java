// Stand-in for the host's CI import: the plain import agent, joined under util.CIImportAgent.
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class CIImportAgent extends DefaultImportAgent {
	public CIImportAgent(String module) {
		super(module);
	}

	/** The agent the joining data names for "CIImportAgent", else this one. */
	public static CIImportAgent getInstance(String module) throws Exception {
		return ServiceDeskUtil.newJoinedInstance("util.CIImportAgent", new CIImportAgent(module), module);
	}
}
