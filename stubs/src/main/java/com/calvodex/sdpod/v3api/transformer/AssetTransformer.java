// Stand-in for the host's v3 API framework: the asset entity's transformer. It adds the
// department's details to the asset going out, and gives a referred entity's id and name.
package com.calvodex.sdpod.v3api.transformer;

import java.util.Map;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

public class AssetTransformer extends DefaultEntityTransformer {
	public AssetTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		appendSiteNameInDepartment(entityJSON);
	}

	protected void appendSiteNameInDepartment(EntityBeanObject entityJSON) throws Exception {
	}

	/** The referred record's id and name ({"id"} alone when it has no name); null when there is none. */
	protected JSONObject getRefEntityPartialData(Entity refEntity, Long id) throws Exception {
		EntityBeanObject bean = EntityBeanUtil.getTempObject(refEntity, id);
		if (bean == null) {
			return null;
		}
		JSONObject partial = new JSONObject().put("id", id);
		for (String key : bean.keySet()) {
			if (key.endsWith("name")) {
				partial.put("name", bean.get(key));
			}
		}
		return partial;
	}
}
