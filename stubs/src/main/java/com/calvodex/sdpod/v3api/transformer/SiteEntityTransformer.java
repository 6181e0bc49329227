// Stand-in for the host's v3 API framework: the site entity's transformer, with no rules of its own.
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;

public class SiteEntityTransformer extends DefaultEntityTransformer {
	public SiteEntityTransformer(Entity entity) {
		super(entity);
	}
}
