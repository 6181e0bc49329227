// Stand-in for the host's validator of the contract entity: no rules of its own.
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

public class ContractEntityValidator extends EntityValidator {
	public ContractEntityValidator(Entity entity) {
		super(entity);
	}
}
