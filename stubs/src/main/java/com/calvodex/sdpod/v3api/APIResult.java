// Stand-in for the host's v3 API framework: what a handler gives back.
package com.calvodex.sdpod.v3api;

public class APIResult {
	public EntityOrRelationshipResponse er;

	public APIResult(EntityOrRelationshipResponse er) {
		this.er = er;
	}
}
