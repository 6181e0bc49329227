/*
 * Wraps the default additional-field agent for accounts with a per-thread "global_add" flag and
 * one foreign-key rule. When MDH is not set up, field and option authorization put the flag on the
 * thread before the parent's checks run. The matching post-DB overrides remove it before the
 * parent's post-processing. getFKConstraint picks set_null for attachment-typed fields under an
 * SCP license and otherwise defers to the parent.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

public class AccountUDFAgent extends DefaultUDFAgent {
    public AccountUDFAgent(String category)
    {
        super(category);
    }
    @Override
    public void fieldsAuthorization(AuthInfo authInfo, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
        if(!MDHSettings.getInstance().isMDHSetup()) {
            // The flag is set before the parent's authorization runs. Within this class, only the
            // post-DB overrides below remove it.
            MDHThreadLocal.setAdditionalInfo("global_add", "true");
        }
        super.fieldsAuthorization(authInfo, beanObject, apiRequest);
    }

    @Override
    public void optionsAuthorization(AuthInfo authInfo, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
        if(!MDHSettings.getInstance().isMDHSetup()) {
            MDHThreadLocal.setAdditionalInfo("global_add", "true");
        } super.optionsAuthorization(authInfo, beanObject, apiRequest);
    }
    @Override
    public void fieldsPostDBOperations(EntityEvent event) {
        // Removed whether or not authorization set it, and before the parent's post-processing, so
        // later code on this thread no longer sees it.
        MDHThreadLocal.removeAdditionalInfo("global_add");
        super.fieldsPostDBOperations(event);
    }
    @Override
    public void optionsPostDBOperations(EntityEvent event, boolean isFromBulk) {
        MDHThreadLocal.removeAdditionalInfo("global_add");
        super.optionsPostDBOperations(event, isFromBulk);
    }

    @Override
    public int getFKConstraint(String tableName, EntityBeanObject udfBean) throws Exception{
        // In SCP, attachment fields use set_null as their fk constraint
        if(ServiceDeskUtil.isSCPLicense() && udfBean.has("field_type") && !udfBean.isNull("field_type") && "Attachment".equals(udfBean.getString("field_type"))){
            return AdditionalFieldConstants.FK_CONSTRAINTS.getKey("set_null");
        }
        return super.getFKConstraint(tableName, udfBean);
    }
}
