// Stand-in for the host's v3 API framework: the plain validator of an entity, with no rules of
// its own; the joining data (entity.NAME.validator) names the layer's validators.
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public class EntityValidator {
	protected Entity entity;

	public EntityValidator(Entity entity) {
		this.entity = entity;
	}

	/** Checks and prepares the new bean before it is saved; the old bean is null on ADD. */
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
	}
}
