/*
 * Adds MSP account checks to contract validation before ContractEntityValidator runs. The
 * contract's account is resolved from the old and new beans. The parent contract and every linked
 * asset must belong to that account, or for assets be shared with it. performValidation limits
 * each check to adds, or to updates where that field changed; any other operation skips both.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPContractEntityValidator extends ContractEntityValidator{

	public MSPContractEntityValidator(Entity entity) {
		super(entity);
		
	}
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean,EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// This account id is compared with equals below, so the checks assume it is not null.
		Long accountId = AccountAPIUtil.getInstance().validateAccountInBean(oldBean, newBean, apiRequest);
		validateParentContract(accountId, newBean, oldBean, apiRequest);
		validateAssets(accountId, newBean, oldBean, apiRequest);
		super.validateAndPreProcess(oldBean, newBean);
	}
	
	private void validateAssets(Long accountId,EntityBeanObject newBean,EntityBeanObject oldBean,APIRequest apiRequest) throws Exception {
		if(!performValidation("assets", newBean, oldBean, apiRequest)) {
			return;
		}
		if (	newBean.has("assets") && !newBean.isNull("assets") ) {
			JSONArray assetArr = newBean.getJSONArray("assets");
			if(!assetArr.isEmpty()) {
				// Each asset must belong to the account or be among its shared assets. For
				// example, with account 10, asset 7 owned by account 12 passes only if
				// getSharedAssets(10, null) contains 7.
				for(int i =0;i<assetArr.length();i++) {
					JSONObject assetObj = assetArr.getJSONObject(i);
					// Each element must be an object with a numeric id, or getJSONObject and
					// getLong throw.
					Long assetId = assetObj.getLong("id");
					Long assetAccId = MSPDeskUtil.getInstance().getAssetAccountID(assetId);
					if(!accountId.equals(assetAccId)) {
						Vector<Long> sharedAssets = MSPDeskUtil.getInstance().getSharedAssets(accountId, null);
						if(!sharedAssets.contains(assetId)) {
							throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg","assets",4001,"assets");
						}
					}
					
				}
			}
		}
	}
	
	private void validateParentContract(Long accountId,EntityBeanObject newBean,EntityBeanObject oldBean,APIRequest apiRequest) throws Exception {
		if(!performValidation("parent_contract", newBean, oldBean, apiRequest)) {
			return;
		}
		if (newBean.has("parent_contract") && !newBean.isNull("parent_contract") ) {
			JSONObject parentObj = newBean.getJSONObject("parent_contract");
			Long parentContractId = parentObj.getLong("id");
			// The parent contract's account comes from ContractAccountMapping by CONTRACTID; a
			// different account, or no mapping row giving null, fails with 4001.
			Long accID = (Long) DBUtilities.getInstance().getResultObject("ContractAccountMapping",new Criteria(
					Column.getColumn("ContractAccountMapping", "CONTRACTID"), parentContractId, QueryConstants.EQUAL),"ACCOUNTID");
			if(!accountId.equals(accID)) {
				throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg","parent_contract",4001,"parent_contract");
			}
		}
	}
	
	private boolean performValidation(String field,EntityBeanObject newBean,EntityBeanObject oldBean,APIRequest apiRequest) throws Exception {
		boolean performValidation = false;
		// ADD always validates; UPDATE validates only when the field appears in the old/new diff;
		// any other operation returns false.
		if(apiRequest.operation == EntityOperation.ADD){
			performValidation=true;
		}else if(apiRequest.operation == EntityOperation.UPDATE){
			Map<String,FieldDiff> diff = EntityBeanUtil.getDiff(oldBean,newBean);
			if(diff.containsKey(field)){
				performValidation=true;
			}
		}
		return performValidation;
	}
	
	public boolean removeAccountFromBean() throws Exception {
		// Always returns true.
		return true;
	}
}
