// Stand-in for the host's handler of release templates: the plain handler's store work.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class ReleaseTemplateHandler extends DefaultEntityHandler {
	public ReleaseTemplateHandler(Entity entity) {
		super(entity);
	}
}
