// Stand-in for the host's v3 API framework: the bean of a worklog.
package com.calvodex.sdpod.v3api.bean;

import java.util.Set;

import org.json.JSONObject;

public class WorklogBean extends EntityBeanObject {
	public WorklogBean(String entityName, JSONObject json) {
		super(entityName, json);
	}

	/** The keys the request set on the bean. */
	public Set<String> getTrackedJSONKeys() {
		return keySet();
	}
}
