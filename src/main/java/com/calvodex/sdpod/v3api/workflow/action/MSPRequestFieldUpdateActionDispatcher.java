/*
 * Adds MSP-specific handling to the request field-update workflow action before each field reaches
 * the parent class's validation. For the account contract field, it resolves the given contract
 * name to an active contract of the work order's existing account and may write that contract id
 * into the update bean. For the account field, when the Assets module is enabled, it drops from
 * the update any existing assets that belong neither to the new account nor to that account's
 * shared assets. Both branches change the update bean in place, and the parent's method always
 * runs last with its result returned.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSPRequestFieldUpdateActionDispatcher extends RequestFieldUpdateActionDispatcher {

	public MSPRequestFieldUpdateActionDispatcher(
			WorkFlowExecutionIO workFlowExecutionIO,
			ActionDetail actionDetail) {
		super(workFlowExecutionIO, actionDetail);
	}

	public MSPRequestFieldUpdateActionDispatcher(
			WorkFlowExecutionIO workFlowExecutionIO, String module,
			JSONObject inputJSONFromScript) throws JSONException {
		super(workFlowExecutionIO, module, inputJSONFromScript);
	}

	@Override
	protected EntityBeanObject validateAndPreProcessJSONForField(
			EntityDOHolder entityDOHolder, Entity entityOfUpdateField,
			Field field, EntityBeanObject updateJSONForField,
			EntityBeanObject finalEntityJSONToUpdate, EntityBeanObject existingEntityBeanObjectClone) throws Exception {
		if(field != null)
		{
			if(("accountcontract").equals(field.getName()))
			{
				// The old id comes from the clone of the existing work order, so it holds the
				// value from before this update.
				Long oldContractId = ((MSPWorkOrder)existingEntityBeanObjectClone).getAccountcontractID();
				// With no contract object, or a contract without a name, nothing changes here and
				// the field goes to the parent as given.
				if(!updateJSONForField.isNull("accountcontract"))
				{
					JSONObject contractJSON = updateJSONForField.getJSONObject("accountcontract");
					if(!contractJSON.isNull("name"))
					{
						String contractName = contractJSON.getString("name");
						Long accountId=((MSPWorkOrder)existingEntityBeanObjectClone).getAccountID();
						if(accountId!=null)
						{
							// The lookup uses the existing work order's account, not an account
							// being set by the same update.
							Long contractId=MSPBillingUtil.getInstance().getActiveContractId(accountId, contractName);
							if(contractId !=null && !contractId.equals(oldContractId))
							{
								// Example: with old contract 5 and resolved contract 8, the change
								// to 8 is written only if isOverride is set; with no old contract,
								// 8 is written regardless. A null resolved id, or one equal to the
								// old id, writes nothing.
								if( fieldUpdateActionDetail.isOverride || (oldContractId ==null))
								{
								((MSPWorkOrder)updateJSONForField).setAccountcontractID(contractId);
								}
							}
						}
					}
				}
			}
			else if(("account").equals(field.getName()) && ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))
			{
				MSPWorkOrder originalBean = (MSPWorkOrder) existingEntityBeanObjectClone;
				JSONArray assets = originalBean.getAssets();
				if(assets != null && !assets.isEmpty())
				{
					MSPWorkOrder updateBean = (MSPWorkOrder) updateJSONForField;
					// The target account may be null; Objects.equals then treats only assets whose
					// account is also null as matching.
					Long updateToAccount = updateBean.getAccountID();
					ArrayList<Long> assetsToRemove = new ArrayList<Long>();
					int originalNumberOfAssets = assets.length();
					for(int i=0;i<originalNumberOfAssets;i++)
					{
						JSONObject asset = assets.getJSONObject(i);
						Long assetId = asset.getLong("id");
						Long assetAccount = MSPDeskUtil.getInstance().getAssetAccountID(assetId);
						if(!Objects.equals(updateToAccount, assetAccount))
						{
							assetsToRemove.add(assetId);
						}
					}
				    // Assets shared with the target account are taken back out of the removal
				    // list, so they stay linked even though another account owns them.
				    Vector<Long> sharedAssets = MSPDeskUtil.getInstance().getSharedAssets(updateToAccount, assetsToRemove.toArray());
					for(Long sharedAsset : sharedAssets)
					{
						assetsToRemove.remove(sharedAsset);
					}
					Long workorderRequester = originalBean.getRequesterID();
					Hashtable userAssets = new Hashtable();
					if(!userAssets.isEmpty())
					{
						Set userAssetIds =userAssets.keySet();
						Iterator itr=userAssetIds.iterator();
						while(itr.hasNext())
						{
							assetsToRemove.remove((Long)itr.next());
						}
					}
					// If nothing is to be removed, the update bean's assets are left as they are.
					if(!assetsToRemove.isEmpty())
					{
						int numberOfAssetsToRemove = assetsToRemove.size();
						// When every original asset is marked, an empty array is set directly.
						// Otherwise the kept assets are copied in their original order.
						if(numberOfAssetsToRemove == originalNumberOfAssets)
						{
							updateBean.setAssets(new JSONArray());
						}
						else
						{
							JSONArray validatedAssets = new JSONArray();
							for(int i =0;i<originalNumberOfAssets;i++)
							{
								JSONObject asset = assets.getJSONObject(i);
								if(!assetsToRemove.contains(asset.getLong("id")))
								{
									validatedAssets.put(asset);
								}
							}
							updateBean.setAssets(validatedAssets);
						}
					}
				}
				
			}
		}
		return super.validateAndPreProcessJSONForField(entityDOHolder, entityOfUpdateField, field, updateJSONForField, finalEntityJSONToUpdate,existingEntityBeanObjectClone);
	}
	
}
