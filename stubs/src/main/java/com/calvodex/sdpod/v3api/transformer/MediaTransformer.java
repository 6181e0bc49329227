// Stand-in for the host's v3 API framework: the media entity's transformer; it names the field a
// media file is stored under.
package com.calvodex.sdpod.v3api.transformer;

import java.util.Map;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class MediaTransformer extends DefaultEntityTransformer {
	public MediaTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		entityJSON.putOpt("field", getFieldName(navInfo, entityJSON));
	}

	/** The field as the media bean names it. */
	protected String getFieldName(NavigationInfo navigationInfo, EntityBeanObject entityJSON) throws Exception {
		return entityJSON.optString("field", null);
	}
}
