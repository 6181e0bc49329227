// Stand-in for the host's v3 API framework: one write of an entity as its listeners see it: the
// request, the bean after and before the write, and the keys whose values differ.
package com.calvodex.sdpod.v3api.listener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

public class EntityEvent {
	private final EventType type;
	public APIRequest request;
	public EntityBeanObject new_beanobj;
	public EntityBeanObject old_ro_beanobj;
	public Map<String, Object> differingValues = new HashMap<>();

	public EntityEvent(EventType type, APIRequest request, EntityBeanObject newBean, EntityBeanObject oldBean) {
		this.type = type;
		this.request = request;
		this.new_beanobj = newBean;
		this.old_ro_beanobj = oldBean;
		if (newBean != null) {
			for (String key : newBean.keySet()) {
				Object oldValue = oldBean == null ? null : oldBean.opt(key);
				if (oldValue == null || !new JSONObject().put(key, oldValue).similar(new JSONObject().put(key, newBean.get(key)))) {
					differingValues.put(key, newBean.get(key));
				}
			}
		}
	}

	private final com.calvodex.sdpod.v3api.message.EntityMessages entityMessages = new com.calvodex.sdpod.v3api.message.EntityMessages();

	/** The messages the write gave: a failed write's failures. */
	public com.calvodex.sdpod.v3api.message.EntityMessages getEntityMessages() {
		return entityMessages;
	}

	public boolean isDeleteSuccess() {
		return type == EventType.DELETE && !entityMessages.hasFailure();
	}

	public EventType getType() {
		return type;
	}
}
