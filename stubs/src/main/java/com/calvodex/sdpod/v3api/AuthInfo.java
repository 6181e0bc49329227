// Stand-in for the host's v3 API framework: what an authorization check is asked about.
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class AuthInfo {
	public Entity entity;
	public EntityOperation originalEntityOperation;
	public String operationName;
	public boolean isGetList;
	public EntityBeanObject oldBean;
	public NavigationInfo parentInfo;
	public Field referringField;

	public AuthInfo(Entity entity, EntityOperation operation) {
		this.entity = entity;
		this.originalEntityOperation = operation;
		this.operationName = operation == null ? null : operation.name();
	}
}
