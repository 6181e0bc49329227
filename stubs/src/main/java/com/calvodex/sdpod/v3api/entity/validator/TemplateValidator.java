// Stand-in for the host's v3 API framework: the plain validator of a template, with no rules of
// its own.
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

public class TemplateValidator extends EntityValidator {
	public TemplateValidator(Entity entity) {
		super(entity);
	}
}
