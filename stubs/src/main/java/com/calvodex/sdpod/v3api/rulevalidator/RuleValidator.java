// Stand-in for the host's v3 API framework: checks a bean against the rules of an entity in a context.
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public class RuleValidator {
	protected Entity entityForRule;
	protected EntityBeanObject currentBean;
	protected String ruleContext;

	public RuleValidator(Entity entityForRule, EntityBeanObject currentBean, String ruleContext) {
		this.entityForRule = entityForRule;
		this.currentBean = currentBean;
		this.ruleContext = ruleContext;
	}
}
