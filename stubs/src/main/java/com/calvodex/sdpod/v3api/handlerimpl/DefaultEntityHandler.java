// Stand-in for the host's v3 API framework: the plain handler of an entity, with no rules of its own.
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.logging.Logger;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;

public class DefaultEntityHandler {
	protected static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());
	protected Entity entity;

	public DefaultEntityHandler(Entity entity) {
		this.entity = entity;
	}

	/** A convenience operation the host does not know is refused. */
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		throw new SDPAPIException("sdp.api.operation.unsupported", 4000, apiRequest.convenienceOperationName);
	}
}
