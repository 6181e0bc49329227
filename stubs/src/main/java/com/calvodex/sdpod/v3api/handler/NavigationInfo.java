// Stand-in for the host's v3 API framework: where a request sits under a parent entity
// (/parent/{id}/this), its grand parent and the field that refers to it.
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

public class NavigationInfo {
	private final Entity parentEntity;
	private final Long parentId;
	private EntityBeanObject parentBean;
	private NavigationInfo grandParentInfo;
	private Field refField;

	public NavigationInfo(Entity parentEntity, Long parentId) {
		this.parentEntity = parentEntity;
		this.parentId = parentId;
	}

	public Entity getParentEntity() {
		return parentEntity;
	}

	public Long getParentId() {
		return parentId;
	}

	public EntityBeanObject getParentBean() {
		return parentBean;
	}

	public void setParentBean(EntityBeanObject parentBean) {
		this.parentBean = parentBean;
	}

	public NavigationInfo getGrandParentInfo() {
		return grandParentInfo;
	}

	public void setGrandParentInfo(NavigationInfo grandParentInfo) {
		this.grandParentInfo = grandParentInfo;
	}

	public Field getRefField() {
		return refField;
	}

	public void setRefField(Field refField) {
		this.refField = refField;
	}
}
