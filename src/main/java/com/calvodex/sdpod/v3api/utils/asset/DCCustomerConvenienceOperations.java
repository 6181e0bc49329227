/*
 * Ties each dc_association convenience call to the one entity operation it must arrive with. A URL
 * name is accepted only when it comes with that operation.
 */
package com.calvodex.sdpod.v3api.utils.asset;

import com.calvodex.sdpod.v3api.EntityOperation;

/**
 * The convenience operations of the dc_association entity: each is called by its URL name (the
 * constant's name in lower case after an underscore, e.g. _get_all_count) with its operation.
 */
public enum DCCustomerConvenienceOperations {
	GET_ALL_COUNT(EntityOperation.GET),
	GET_UNMAPPED_ACCOUNTS(EntityOperation.GET),
	GET_MAPPED_ACCOUNTS(EntityOperation.GET),
	GET_TOTAL_ACCOUNTS(EntityOperation.GET),
	GET_TOTAL_CUSTOMERS(EntityOperation.GET),
	ADD_ACCOUNT_MAPPING(EntityOperation.ADD);

	private final EntityOperation operation;

	DCCustomerConvenienceOperations(EntityOperation operation) {
		this.operation = operation;
	}

	public String getOperationName() {
		// Example: GET_ALL_COUNT becomes _get_all_count. name() is upper case with underscores, so
		// lowering it and adding one leading underscore gives the URL form.
		return "_" + name().toLowerCase();// No I18N
	}

	/** The operation of the URL name made with the entity operation, or null. */
	public static DCCustomerConvenienceOperations getOperation(String operationName, EntityOperation operation) {
		for (DCCustomerConvenienceOperations op : values()) {
			// The name and the operation must both match, so _add_account_mapping sent with GET
			// gives null. An unknown or null name also falls through to null.
			if (op.getOperationName().equals(operationName) && op.operation == operation) {
				return op;
			}
		}
		return null;
	}
}
