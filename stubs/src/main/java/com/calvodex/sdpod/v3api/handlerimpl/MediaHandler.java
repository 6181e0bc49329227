// Stand-in for the host's v3 API framework: the media entity's handler. A media call (through the
// request entry) serves the stored image its id names (a Media row: file name and content), under
// the field its "field" param names; a convenience operation it does not know is refused.
package com.calvodex.sdpod.v3api.handlerimpl;

import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public class MediaHandler extends DefaultEntityHandler {
	public MediaHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		String[] field = apiRequest.inputData.getParams().get("field");
		return (EntityBeanObject) super.convertToJSON(apiRequest, dobj).put("field", field == null ? JSONObject.NULL : field[0]);// No I18N
	}
}
