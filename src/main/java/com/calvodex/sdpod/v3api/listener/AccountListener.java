/*
 * Runs after account database operations to finish work beyond the stored record. On an add, the
 * new bean first goes through post-add processing, and the returned bean replaces
 * event.new_beanobj, so the mapping and sync steps that follow see the processed version. A failed
 * delete whose first message carries error code 4005 gets an extra localized failure message on
 * the request's response. Outside the SCP license, every event is also passed to the data-sync
 * handler.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.logging.Logger;

public class AccountListener implements EntityListener {

    private static Logger logger = Logger.getLogger(AccountListener.class.getName());

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
		if(event.request.operation == EntityOperation.ADD) {
            event.new_beanobj = AccountAPIUtil.getInstance().handlePostAccountAddOperations(APIContext.getAPIRequest(), event.new_beanobj);
        }
        // Runs only for direct add or update requests under an MSP license; a set
        // convenienceOperationName skips it.
        if(ServiceDeskUtil.isMSPLicense() && event.request.convenienceOperationName == null && (event.request.operation == EntityOperation.ADD || event.request.operation == EntityOperation.UPDATE)) {
            AccountAPIUtil.getInstance().updateECMappings(event.new_beanobj);
        }
        if(event.request.operation == EntityOperation.DELETE && !event.isDeleteSuccess() && !event.getEntityMessages().getMessages().isEmpty() && 
        event.getEntityMessages().getMessages().get(0).getErrorCode() == 4005) {
            APIRequest apiRequest = event.request;
            EntityMessages em = new EntityMessages(apiRequest.entityId);
            em.addLocalizedMesasge(MessageType.FAILED, "sdp.msp.admin.account.deleteaccount.failure.referenced");
            apiRequest.er.addMessages(em);
        }
        if(!ServiceDeskUtil.isSCPLicense()) { // if non-scp
            DataSyncUtil.getInstance().handleModuleCRUDListener(event);
        }
    }    

    @Override
    public boolean isNotificationNeededForDeleteFailure() {
        return true;
    }
}
