/*
 * Decides whether an asset is an MSP-organization asset held by a non-MSP user. The account and
 * user come from the asset's JSON, and on updates any gaps are filled from stored data:
 * getResourceAccount gives the stored account and ResourceOwner gives the stored user.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.DBUtilities;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * Assets of the MSP edition: the account an asset belongs to, and its user.
 */
public class MSPAssetUtil {
	private static MSPAssetUtil util = null;

	public static MSPAssetUtil getInstance() {
		if (util == null) {
			util = new MSPAssetUtil();
		}
		return util;
	}

	/** The account of the asset (MSPDeskUtil.getAssetAccountID), or null. */
	public Long getResourceAccount(Long assetId) throws Exception {
		return MSPDeskUtil.getInstance().getAssetAccountID(assetId);
	}

	/**
	 * Whether the asset belongs to the MSP organization and its user is not an MSP user. The
	 * asset's account and user come from its data ("account", "user"); on update, those it does
	 * not give are read for its id.
	 */
	public boolean isMSPAssetAssociatedToNonMSPUser(JSONObject assetData, boolean isUpdate) throws Exception {
		// The id is taken only on update, so on an add nothing is read from storage and only the
		// given data counts.
		Long assetId = assetData.has("id") && isUpdate ? assetData.getLong("id") : null;// No I18N
		Long accountId = EntityBeanObject.getRefId(assetData, "account");// No I18N
		// The stored account is read only when the data names none.
		if (accountId == null && assetId != null) {
			accountId = getResourceAccount(assetId);
		}
		Long userId = EntityBeanObject.getRefId(assetData, "user");// No I18N
		// A "user" key that yields no id keeps userId null, so the stored owner is not read and
		// the result is false.
		if (userId == null && assetId != null && !assetData.has("user")) {// No I18N
			userId = (Long) DBUtilities.getInstance().getResultObject("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), assetId, QueryConstants.EQUAL), "USERID");// No I18N
		}
		// Without a user the answer is false before either account check runs.
		return userId != null && AccountUtil.getInstance().isMSPOrganization(accountId) && !AccountUtil.getInstance().isMSPUser(userId);
	}
}
