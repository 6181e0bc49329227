// Stand-in for the host's v3 API framework: a handler whose entity data the host caches.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class CachedEntityHandler extends DefaultEntityHandler {
	public CachedEntityHandler(Entity entity) {
		super(entity);
	}
}
