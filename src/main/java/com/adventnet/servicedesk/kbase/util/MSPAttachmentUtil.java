/*
 * Tells which modules' attachments carry a visibility status (only "account" and "subaccount") and
 * whether the requesting user may see attachments marked not visible.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;

import java.util.Arrays;
import java.util.List;

/**
 * Attachments of MSP modules whose attachments carry a visibility status: those marked not visible
 * are restricted to admins and technicians.
 */
public class MSPAttachmentUtil {
	/**
	 * Matched with List.contains, so a module name must equal one of these exactly, case included.
	 */
	private static final List<String> VISIBILITY_STATUS_MODULES = Arrays.asList("account", "subaccount");// No I18N
	private static MSPAttachmentUtil util = null;

	public static MSPAttachmentUtil getInstance() {
		if (util == null) {
			util = new MSPAttachmentUtil();
		}
		return util;
	}

	public boolean isVisibilityStatusAvailableModule(String module) {
		return VISIBILITY_STATUS_MODULES.contains(module);
	}

	/** SDAdmin users and technicians may; requesters may not. */
	public boolean canUserViewRestrictedAttachments(APIRequest apiRequest) throws Exception {
		// The technician check runs only when the user lacks SDAdmin.
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId) || ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId);// No I18N
	}
}
