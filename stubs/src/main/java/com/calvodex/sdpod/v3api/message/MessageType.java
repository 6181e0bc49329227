// Stand-in for the host's v3 API framework: the kind of a response message.
package com.calvodex.sdpod.v3api.message;

public enum MessageType {
	SUCCESS, FAILED
}
