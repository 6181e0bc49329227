package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;
import java.util.logging.Logger;

public class MSPMediaHandler extends MediaHandler{
	
	private static Logger logger = Logger.getLogger(MSPMediaHandler.class.getName());

	public MSPMediaHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public void handleAPICall(APIRequest apiRequest)throws Exception{
		/**
		*		Account log and head images are handled as plain media calls:
		*		the convenience operation name is cleared and the image field
		*		is passed on as the "field" param.
		*/
		if(ServiceDeskUtil.isMSPLicense() && apiRequest!=null && apiRequest.navigationInfo!=null && 
			apiRequest.navigationInfo.getParentEntity()!=null && "account".equals(apiRequest.navigationInfo.getParentEntity().getName()) &&
			apiRequest.navigationInfo.getRefField()!=null && 
			("log_image".equals(apiRequest.navigationInfo.getRefField().getName()) ||
			"head_image".equals(apiRequest.navigationInfo.getRefField().getName()))
		){
			apiRequest.convenienceOperationName = null;
			Map<String,String[]> params = apiRequest.inputData.getParams();
			// A "field" param sent by the caller wins. Only a missing one is filled from the
			// referring field name.
			if(!params.containsKey("field")){
				params.put("field", new String[]{apiRequest.navigationInfo.getRefField().getName()});
				apiRequest.inputData.setParams(params);
			}
		}
		// Both rewritten and untouched requests go on to the base media handler.
		super.handleAPICall(apiRequest);
	}
}
