// Stand-in for the host's v3 API framework: the operation a request makes on an entity.
package com.calvodex.sdpod.v3api;

public enum EntityOperation {
	GET, ADD, UPDATE, DELETE
}
