// Stand-in for the host's handler of contracts: the plain handler's store work, and the
// contract's account kept in its own mapping (ContractAccountMapping), since the validator takes
// it off the bean: the account the bean names, else on ADD the thread's account; its parent
// contract ("parent_contract") kept as a SubContract row.
package com.calvodex.sdpod.v3api.handlerimpl;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public class ContractHandler extends DefaultEntityHandler {
	private static final String ACCOUNT_IN_INPUT = "contract_account";// No I18N

	public ContractHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected void validate(APIRequest apiRequest, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		Long accountId = EntityBeanObject.getRefId(newBean, "account");// No I18N
		apiRequest.setTransientValue(ACCOUNT_IN_INPUT, accountId == null && oldBean == null ? MSPThreadLocal.getAccountId() : accountId);
		super.validate(apiRequest, oldBean, newBean);
	}

	/** The contract's account, in place of the mapped one, and the parent the bean names, in place of the stored one. */
	@Override
	protected void addRowsBeside(APIRequest apiRequest, DataObject dobj, Long contractId) throws Exception {
		Object accountId = apiRequest.getTransientValue(ACCOUNT_IN_INPUT);
		if (accountId != null) {
			DataAccessUtil.getInstance().delete(contractCriteria(contractId));
			Row mapping = new Row("ContractAccountMapping");// No I18N
			mapping.set("CONTRACTID", contractId);
			mapping.set("ACCOUNTID", accountId);
			dobj.addRow(mapping);
		}
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		if (bean.has("parent_contract")) {// No I18N
			DataAccessUtil.getInstance().delete(childCriteria(contractId));
			Long parentId = EntityBeanObject.getRefId(bean, "parent_contract");// No I18N
			if (parentId != null) {
				Row link = new Row("SubContract");// No I18N
				link.set("CONTRACTID", parentId);
				link.set("CHILDCONTRACTID", contractId);// No I18N
				dobj.addRow(link);
			}
		}
	}

	/** The bean of the contract's row, with its mapped account and its parent. */
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		Object accountId = DBUtilities.getInstance().getResultObject("ContractAccountMapping", contractCriteria(bean.getId()), "ACCOUNTID");// No I18N
		Object parentId = DBUtilities.getInstance().getResultObject("SubContract", childCriteria(bean.getId()), "CONTRACTID");// No I18N
		bean.putOpt("parent_contract", parentId == null ? null : new JSONObject().put("id", parentId));// No I18N
		return (EntityBeanObject) bean.putOpt("account", accountId == null ? null : new JSONObject().put("id", accountId));// No I18N
	}

	private static Criteria childCriteria(Long contractId) {
		return new Criteria(Column.getColumn("SubContract", "CHILDCONTRACTID"), contractId, QueryConstants.EQUAL);// No I18N
	}

	private static Criteria contractCriteria(Long contractId) {
		return new Criteria(Column.getColumn("ContractAccountMapping", "CONTRACTID"), contractId, QueryConstants.EQUAL);// No I18N
	}
}
