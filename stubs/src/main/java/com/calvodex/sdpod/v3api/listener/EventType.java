// Stand-in for the host's v3 API framework: the kind of write an entity event reports.
package com.calvodex.sdpod.v3api.listener;

public enum EventType {
	ADD, UPDATE, DELETE
}
