// Stand-in for the host's handler of survey templates: the template row, and one
// SurveyTempAccMapping row for each account the input lists.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

public class SurveyTemplateHandler extends DefaultEntityHandler {
	public SurveyTemplateHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		SurveyMainHandler.addAccountRows(apiRequest, dobj, entity, "SurveyTempAccMapping");
		return dobj;
	}
}
