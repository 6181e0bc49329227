// Stand-in for the host's v3 API framework: the problem worklog entity's handler, with no rules of its own beyond the worklog handler's.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class ProblemWorklogHandler extends WorklogHandler {
	public ProblemWorklogHandler(Entity entity) {
		super(entity);
	}
}
