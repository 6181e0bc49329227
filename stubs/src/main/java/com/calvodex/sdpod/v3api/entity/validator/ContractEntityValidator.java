// Stand-in for the host's validator of the contract entity: the account goes from the bean when
// removeAccountFromBean says so (the host keeps a contract's account in its own mapping).
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

public class ContractEntityValidator extends EntityValidator {
	public ContractEntityValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(com.calvodex.sdpod.v3api.bean.EntityBeanObject oldBean, com.calvodex.sdpod.v3api.bean.EntityBeanObject newBean) throws Exception {
		if (removeAccountFromBean()) {
			newBean.remove("account");// No I18N
		}
	}

	public boolean removeAccountFromBean() throws Exception {
		return false;
	}
}
