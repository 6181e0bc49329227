/*
 * Passes the rule entity, the current bean and the rule context straight to RuleValidator, adding
 * no rules or state of its own.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

/**
 * The rules of worklogs in the MSP edition, for a worklog bean in a rule context.
 */
public class MSPWorklogRuleValidator extends RuleValidator {

	public MSPWorklogRuleValidator(Entity entityForRule, EntityBeanObject currentBean, String ruleContext) {
		super(entityForRule, currentBean, ruleContext);
	}
}
