// Stand-in for the host's persistence layer: a failed store operation.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
	private boolean referenced;

	public DataAccessException(String message) {
		super(message);
	}

	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
	}

	/** A row that other rows refer to, which the store does not delete. */
	static DataAccessException referenced(String message) {
		DataAccessException e = new DataAccessException(message);
		e.referenced = true;
		return e;
	}

	public boolean isReferenced() {
		return referenced;
	}
}
