/*
 * Template handler for account groups; it changes nothing in the parent except fixing the template
 * entity name to account_group.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;

public class AccountGroupTemplateHandler extends TemplateHandler {

	public AccountGroupTemplateHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public String getEntityNameForTemplate() throws SDPAPIException {
		return "account_group";
	}
}
