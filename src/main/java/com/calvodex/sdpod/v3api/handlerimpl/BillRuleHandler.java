/*
 * Handles the copy_billrule operation for bill rules and passes every other operation to the
 * cached parent handler. A copy needs the SDAdmin role. It then reads the new name, checks that
 * the name is free, copies the rule by id and writes a user-audit entry. Results come back as
 * localized success or failure messages in a billrule response rather than as exceptions. The only
 * exceptions are the role check and malformed input.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.logging.Level;

import org.json.JSONObject;

public class BillRuleHandler extends CachedEntityHandler {

	public BillRuleHandler(Entity entity) {
		super(entity);
	}

	@Override
	@SuppressWarnings("static-access")
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {// No I18N
		if (apiRequest.convenienceOperationName.equals("copy_billrule")) {// No I18N
			// Callers without SDAdmin get error 4002 before any input is read.
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) { //No I18N
				throw new SDPAPIException(4002); /* No I18N */
			}
			
			Long billRuleId = apiRequest.entityId;
			// A missing billrule object or name makes org.json throw, so it does not produce a
			// failure message.
			String name = apiRequest.inputData.getInputJSON().getJSONObject("billrule").getString("name");//No I18N

			EntityMessages em = new EntityMessages();
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("billrule");

			// The name check leaves no rule out, the source rule included. A taken name yields a
			// failure message, not an exception.
			boolean billRuleNameAvaiability = CriteriaBasedBillingUtil.getInstance().checkBillRuleNameAvailabilityToAddOrUpdate(name, null);
			if (!billRuleNameAvaiability) {
				em.addLocalizedMesasge(MessageType.FAILED, "sdp.msp.admin.billrule.alreadyexists"); //No I18N
			} else {
				try {

					// The audit entry is only written after the copy succeeds. If the audit
					// throws, the success message stays, a failure message is added and the
					// rollback still runs.
					CriteriaBasedBillingUtil.getInstance().copyBillRule(billRuleId, name);
					em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.msp.admin.billrule.copy.success");//No I18N
					// user audit
					JSONObject userAuditObject = new JSONObject();
					userAuditObject.put("module", "billrule");
					userAuditObject.put("entityId", billRuleId);
					userAuditObject.put("action", "copy_billrule");
					UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);// No I18N
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception in copy Bill Rule {0} ", e);// No I18N
					em.addLocalizedMesasge(MessageType.FAILED, "sdp.msp.admin.billrule.copy.exception");//No I18N
					// The rollback runs after the failure message is recorded; the response is
					// still returned normally.
					ServiceDeskUtil.rollback("Exception while rolling back transaction, copy Bill Rule");// No I18N
				}
			}
			er.addMessages(em);
			return new APIResult(er);
		}
		// Every operation other than copy_billrule goes to the cached parent handler unchanged.
		return super.handleOperation(apiRequest);// No I18N
	}
}
