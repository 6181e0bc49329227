// Stand-in for the host's v3 API framework: the media entity's handler. A media call serves the
// stored image its id names (a Media row: file name and content), under the field its "field"
// param names; a convenience operation it does not know is refused.
package com.calvodex.sdpod.v3api.handlerimpl;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public class MediaHandler extends DefaultEntityHandler {
	public MediaHandler(Entity entity) {
		super(entity);
	}

	public void handleAPICall(APIRequest apiRequest) throws Exception {
		if (apiRequest.convenienceOperationName != null && !apiRequest.convenienceOperationName.isEmpty()) {
			apiRequest.result = handleOperation(apiRequest);
			return;
		}
		EntityBeanObject media = getEntity(apiRequest);
		if (media == null) {
			throw new SDPAPIException(4007, "id");// No I18N
		}
		String[] field = apiRequest.inputData.getParams().get("field");
		media.put("field", field == null ? JSONObject.NULL : field[0]);
		entity.getTransformerInstance().transformEntityJSON(media, null, null, apiRequest.navigationInfo);
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		er.setData(media);
		apiRequest.result = new APIResult(er);
	}
}
