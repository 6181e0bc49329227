// Stand-in for the host's v3 API framework: the entity and id a call's URL names.
package com.calvodex.sdpod.v3api;

public class URIParseResult {
	public String entityName;
	public Long entityId;

	public URIParseResult(String entityName, Long entityId) {
		this.entityName = entityName;
		this.entityId = entityId;
	}
}
