// Stand-in for the host's v3 API framework: the request being served on this thread.
package com.calvodex.sdpod.v3api;

public class APIContext {
	private static final ThreadLocal<APIRequest> REQUEST = new ThreadLocal<>();

	public static APIRequest getAPIRequest() {
		return REQUEST.get();
	}

	public static void setAPIRequest(APIRequest apiRequest) {
		REQUEST.set(apiRequest);
	}

	private static final ThreadLocal<URIParseResult> URI_CONTEXT = new ThreadLocal<>();

	/** The parsed URL of the call being served on this thread. */
	public static URIParseResult getURIContext() {
		return URI_CONTEXT.get();
	}

	public static void setURIContext(URIParseResult uriParseResult) {
		URI_CONTEXT.set(uriParseResult);
	}
}
