/*
 * MSP variant of CI validation that resolves links to accounts and keeps a CI's account consistent
 * with its site. For the account module it uses the accounts reference field and the account's
 * default site; other modules defer to CIValidator. After base validation, a given site replaces
 * any account in the input.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

public class MSPCIValidator extends CIValidator {
	
	
	public MSPCIValidator(Entity entity) {
		super(entity);
	}

	@Override
	protected Field getRefField(SDModuleDetail moduleDetail) throws Exception{
		if("account".equals(moduleDetail.getName())) {
			return EntityFields.getFieldByName(entity, "accounts");
		}else {
			return super.getRefField(moduleDetail);
		}
	}
	
	@Override
	protected Long getSiteId(SDModuleDetail moduleDetail,Long linkedInstanceId) throws Exception {
		if("account".equals(moduleDetail.getName())) {
			// The site used for an account link is that account's default site.
			return AccountUtil.getInstance().getDefaultSiteForAccount(linkedInstanceId);
		}else {
			return super.getSiteId(moduleDetail,linkedInstanceId);
		}
	}
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// The base runs first; the account set below overrides whatever the input or base left.
		super.validateAndPreProcess(oldBean, newBean);
		if(ServiceDeskUtil.isMSPLicense() && newBean.has("site") && !newBean.isNull("site")) {
			EntityBeanObject siteEob = newBean.getEntityBeanObject("site");
			Long siteId = siteEob.getId();
			// A null or 0 site id leaves the account as given; otherwise it becomes a temp object
			// for the site's account.
			if(siteId!=null && siteId!=0) {
				Long accId = AccountUtil.getInstance().getAccountForSite(siteId);
				newBean.remove("account");
				EntityBeanObject accEob = EntityBeanUtil.getTempObject("account",accId);
				newBean.put("account", accEob);
			}
			
		}
	}
}
