// Stand-in for the host's UEM (DC) channel: a call the UEM server could not serve, with its error code.
package com.calvodex.servicedesk.asset.dc;

public class DCAPIException extends Exception {
	public DCAPIException(String message, Long errorCode) {
		super(message + " (" + errorCode + ")");
	}
}
