// Stand-in for the host's contract form: the contract being saved.
package com.adventnet.servicedesk.contract.form;

public class ContractDefForm {
	private String contractID;
	private String contractName;

	public String getContractID() {
		return contractID;
	}

	public void setContractID(String contractID) {
		this.contractID = contractID;
	}

	public String getContractName() {
		return contractName;
	}

	public void setContractName(String contractName) {
		this.contractName = contractName;
	}
}
