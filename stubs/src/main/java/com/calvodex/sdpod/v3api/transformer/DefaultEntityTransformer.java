// Stand-in for the host's v3 API framework: the plain transformer of an entity, with no rules of
// its own: the bean goes out as it is and each input value is stored as given.
package com.calvodex.sdpod.v3api.transformer;

import java.util.Map;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class DefaultEntityTransformer {
	protected Entity entity;

	public DefaultEntityTransformer(Entity entity) {
		this.entity = entity;
	}

	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
	}

	public Object getValueToStore(Field field, Object jsonValue) throws Exception {
		return jsonValue;
	}
}
