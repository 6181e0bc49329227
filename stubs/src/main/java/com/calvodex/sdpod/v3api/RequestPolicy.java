// Stand-in for the host's v3 API framework: how a request came in.
package com.calvodex.sdpod.v3api;

public class RequestPolicy {
	public boolean skipBasicValidation;
	public boolean isImport;
	public boolean fromClient;
	public boolean fromDataSync;
}
