// Stand-in for the host's v3 API framework: the change worklog entity's handler, with no rules of its own beyond the worklog handler's.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class ChangeWorklogHandler extends WorklogHandler {
	public ChangeWorklogHandler(Entity entity) {
		super(entity);
	}
}
