// Stand-in for the host's v3 API framework: the attachment entity's handler, the plain handler's
// store work and no rules of its own.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class AttachmentHandler extends DefaultEntityHandler {
	public AttachmentHandler(Entity entity) {
		super(entity);
	}
}
