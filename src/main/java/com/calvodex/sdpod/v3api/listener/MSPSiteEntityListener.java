/*
 * Keeps technician-account mappings in step with a site's technician settings under an MSP
 * license, then defers to the parent site listener. On add (after the store) and on update (before
 * it), the code reads settings.technicians.mode. Mode "refer" uses the id under technicians.site,
 * or null when that is absent or null; any other mode uses the site's own id. The result goes to
 * handleTechAccMappings with "add" or "update", and updates also pass the site's config rows as
 * read before the change.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import org.json.JSONObject;

public class MSPSiteEntityListener extends SiteEntityListener {

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        if(ServiceDeskUtil.isMSPLicense() && event.getType().equals(EventType.ADD) ){
            EntityBeanObject bean = event.new_beanobj;
        	Long siteId = event.new_beanobj.getLong("id");
        	
            //we need to handle site_confsettings data for the new site here            
            JSONObject techConf = event.new_beanobj.getJSONObject("settings").getJSONObject("technicians");
            // getString throws when mode is missing, so the parent listener is not reached for
            // such a bean.
            String settingMode = techConf.getString("mode");
            Long referSiteID = null;
            boolean isRefer = false;
            if("refer".equals(settingMode)){
                isRefer = true;
                // Checking both has and isNull skips an absent key and an explicit JSON null
                // alike. Example: {"mode":"refer","site":null} passes a null referSiteID with
                // isRefer true.
                if(techConf.has("site") && !(techConf.isNull("site"))){
                    referSiteID = techConf.getJSONObject("site").getLong("id");
                }
            }else{
                referSiteID = siteId;
            }
            // No prior config settings exist for a new site, so null is passed in their place.
            MSPDeskUtil.getInstance().handleTechAccMappings(siteId, null, referSiteID, "add", isRefer);
        }
        super.afterDBEvent(event);
    }

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        if(ServiceDeskUtil.isMSPLicense() && event.getType().equals(EventType.UPDATE) ){
            EntityBeanObject newBean = event.new_beanobj;
            EntityBeanObject oldBean = event.old_ro_beanobj;
            // Sites already flagged deleted in the pre-update bean are skipped.
            boolean isDeleted = oldBean.getBoolean("deleted");
            if(!isDeleted){
                // Mapping work happens only when the settings field differs between the old and
                // new beans.
                if(event.differingValues.containsKey("settings")){
                    Long siteId = oldBean.getLong("id");
                    // Reads the site's SiteConfigSettings rows before the update is written, so
                    // handleTechAccMappings receives the configuration as it stood before this
                    // change.
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
                    sq.addSelectColumn(Column.getColumn("SiteConfigSettings", "*"));
                    Criteria crt = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteId, QueryConstants.EQUAL);
                    sq.setCriteria(crt);
                    DataObject oldSiteConfSettingDO = DataAccessUtil.getInstance().get(sq);

                    JSONObject techConf = event.new_beanobj.getJSONObject("settings").getJSONObject("technicians");

                    String settingMode = techConf.getString("mode");
                    Long referSiteID = null;
                    boolean isRefer = false;
                    if("refer".equals(settingMode)){
                        isRefer = true;
                        if(techConf.has("site") && !(techConf.isNull("site"))){
                            referSiteID = techConf.getJSONObject("site").getLong("id");
                        }
                    }else{
                         referSiteID = siteId;
                    }

                    //update technician-account_mapping
                    MSPDeskUtil.getInstance().handleTechAccMappings(siteId, oldSiteConfSettingDO, referSiteID, "update", isRefer);
                }
            }
        }
        // The parent runs last, after the mappings have been handled.
        super.beforeDBEvent(event);
    }
}
