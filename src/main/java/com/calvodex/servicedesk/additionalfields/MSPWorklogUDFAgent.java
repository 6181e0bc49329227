/*
 * Adds a feature switch on entity references and worklog template upkeep to the worklog
 * additional-field agent. While FeatureConfigurator.ENABLE_WORKLOG_UDF_REFER_ENTITIES is off, no
 * referable entities are offered, and adding a field that carries a reference_entity fails with
 * error 4001. After the parent's post-DB work, the event type picks one MSPWorklogUtil call. An
 * add puts the new field into the default template, an update handles the new and old beans, and a
 * delete adjusts the layout for the removed field. Failures in that step are logged rather than
 * thrown.
 */
package com.calvodex.servicedesk.additionalfields;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class MSPWorklogUDFAgent extends WorklogUDFAgent {

    public MSPWorklogUDFAgent(String category)
    {
        super(category);
    }

    private static final Logger LOGGER = Logger.getLogger(MSPWorklogUDFAgent.class.getName());

    @Override
    public JSONArray getEntitiesToRefer(EntityBeanObject fieldBean,String subject)
    {
        // While the switch is off the result is null, not an empty array.
        if(!FeatureConfigurator.ENABLE_WORKLOG_UDF_REFER_ENTITIES)
        {
            return null;
        }
        return super.getEntitiesToRefer(fieldBean,subject);
    }
    @Override
    public void fieldsAuthorization(AuthInfo authInfo, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception
    {
        // The parent's checks run first. The reference check applies only to ADD, so an update
        // carrying reference_entity is not rejected here.
        super.fieldsAuthorization(authInfo, beanObject, apiRequest);
        if (EntityOperation.ADD == apiRequest.operation)
        {
            // A null reference_entity gives null and passes even with the switch off.
            EntityBeanObject refEnt = !beanObject.isNull("reference_entity") ? beanObject.getEntityBeanObject("reference_entity") : null;
            if (refEnt != null && !FeatureConfigurator.ENABLE_WORKLOG_UDF_REFER_ENTITIES)
                throw new SDPAPIException(4001,"reference_entity");
        }
    }

    @Override
    public void fieldsPostDBOperations(EntityEvent event) {
        // The new bean drives add and update. The old read-only bean is the comparison point on
        // update and the only bean used on delete.
        EntityBeanObject udfBean = event.new_beanobj;
        EntityBeanObject oldUdfBean = event.old_ro_beanobj;
        super.fieldsPostDBOperations(event);
        // Exceptions are logged at INFO and swallowed, so a template failure does not reach the
        // caller of this event handler.
        try{
            if (event.getType().equals(EventType.ADD)) {
                MSPWorklogUtil.getInstance().addUDFToDefaultTemplate(udfBean);
            } else if(event.getType().equals(EventType.UPDATE)) {
                MSPWorklogUtil.getInstance().handleForUDFUpdate(udfBean, oldUdfBean);
            } else if (event.getType().equals(EventType.DELETE)){
                MSPWorklogUtil.getInstance().handleUDFLayoutForDelete(oldUdfBean);
            }
        }catch (Exception e){
            LOGGER.log(Level.INFO,"Exception while performing post operation after UDF Change operation: ",e);
        }
    }
}
