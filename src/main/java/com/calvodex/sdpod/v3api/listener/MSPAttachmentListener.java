/*
 * After the parent attachment listener runs, marks new or updated attachments as global when they
 * sit under an account or subaccount. The parent entity comes from the spawning request for
 * sub-requests, or from navigation info otherwise, and with no parent nothing happens. If
 * isGlobalAttachment approves, the event's own attachment id is marked; if not, the ids stored on
 * the request under globalAttIdList are marked instead. Exceptions inside the try block are logged
 * at INFO level and swallowed, so a marking failure does not fail the event.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.asset.util.MSPAssetAttachmentUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MSPMDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPAttachmentListener extends AttachmentListener {

    private static Logger logger = Logger.getLogger(MSPAttachmentListener.class.getName());

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        super.afterDBEvent(event);

        try{
            if(ServiceDeskUtil.isSCPLicense() && MSPMDHSettings.getInstance().isMDHSetup() && event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)) {
                Entity parentEntity = null;
                APIRequest apiRequest = null;
                if(event.request.isSubRequest()){
                    // For sub-requests, both the request and the parent entity come from the
                    // request that spawned them.
                    apiRequest = ((APIRequest.SubApiRequest) (Object) (event.request)).getParentRequest();
                    parentEntity = apiRequest.entity;
                }
                else{
                    apiRequest = event.request;
                    // A top-level request may have no navigation info, which leaves parentEntity
                    // null and skips the marking.
                    if(apiRequest.navigationInfo != null){
                    parentEntity = apiRequest.navigationInfo.getParentEntity();
                    }
                }
                if(parentEntity != null){
                    String parentEntityName = parentEntity.getName();
                    if(isGlobalAttachment(parentEntityName, apiRequest, event)){
                        EntityBeanObject attObj = event.new_beanobj;
                        Long attId = attObj.getId(); 
                        // A one-element set is built because addAsGlobalAttachments takes a set of
                        // ids.
                        Set<Long> set = new HashSet<>(1);
                        set.add(attId);
                        MSPAssetAttachmentUtil.getInstance().addAsGlobalAttachments(parentEntityName, set);
                    }
                    else if(apiRequest.getTransientValue("globalAttIdList") != null){
                        Set<Long> globalAttIdList = (Set<Long>) apiRequest.getTransientValue("globalAttIdList");
                        // An empty stored set is skipped, so no call is made with nothing to mark.
                        if(!globalAttIdList.isEmpty()){
                            MSPAssetAttachmentUtil.getInstance().addAsGlobalAttachments(parentEntityName, globalAttIdList);
                        }
                    }
                }
            }
        }
        catch(Exception e){
            logger.log(Level.INFO, "Error occurred while marking attachment as global : {0}",e);
        }

    }

    /**
     * Only the account and subaccount modules can qualify, and only under an SCP license. Without
     * an MDH setup they always count as global. With an MDH setup, they count only when the
     * thread-local flag addAsGlobalAttachment parses as true. Example: module "Account" under SCP
     * with no MDH setup returns true, while module "site" returns false.
     */
    private Boolean isGlobalAttachment(String module, APIRequest apiRequest, EntityEvent event) throws Exception{
        
        if("account".equalsIgnoreCase(module) || "subaccount".equalsIgnoreCase(module)){
            if(!ServiceDeskUtil.isSCPLicense()){
                return false;
            }
            if(!MSPMDHSettings.getInstance().isMDHSetup()){
                return true;
            }
            if(MDHThreadLocal.getAdditionalInfo("addAsGlobalAttachment") != null){
                // parseBoolean ignores case and turns anything other than "true" into false.
                Boolean addAsGlobalAttachment = Boolean.parseBoolean(MDHThreadLocal.getAdditionalInfo("addAsGlobalAttachment").toString());
                if(addAsGlobalAttachment){
                    return true;
                }
            }

        }
        return false;
    }

}
