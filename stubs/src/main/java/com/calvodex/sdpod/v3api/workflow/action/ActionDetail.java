// Stand-in for the host's workflow engine: the settings of one workflow action.
package com.calvodex.sdpod.v3api.workflow.action;

public class ActionDetail {
	/** A field update replaces a value that is already set. */
	public boolean isOverride;

	public ActionDetail(boolean isOverride) {
		this.isOverride = isOverride;
	}
}
