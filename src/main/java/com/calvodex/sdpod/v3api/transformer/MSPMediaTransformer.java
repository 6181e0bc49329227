/*
 * Chooses the field name for media entities reached from an account. Under an MSP license, when
 * the navigation parent is "account" and the reference field is head_image or log_image, that
 * field's name is returned. Every other case, including a null navigation info, defers to the
 * parent's getFieldName.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.logging.Logger;

public class MSPMediaTransformer extends MediaTransformer{

    private static Logger logger = Logger.getLogger(MSPMediaTransformer.class.getName());

    public MSPMediaTransformer(Entity entity) {
        super(entity);
    }

    @Override
    protected String getFieldName(NavigationInfo navigationInfo, EntityBeanObject entityJSON) throws Exception{
        // Example: under an MSP license, parent "account" with reference field log_image returns
        // "log_image"; any other reference field falls through to the parent's choice.
        if(ServiceDeskUtil.isMSPLicense() && navigationInfo != null && navigationInfo.getParentEntity() != null && "account".equals(navigationInfo.getParentEntity().getName()) && navigationInfo.getRefField() != null){
            if("head_image".equals(navigationInfo.getRefField().getName()) ||  "log_image".equals(navigationInfo.getRefField().getName())){
                return navigationInfo.getRefField().getName();
            } 
        }
        return super.getFieldName(navigationInfo, entityJSON);
    }
    
}
