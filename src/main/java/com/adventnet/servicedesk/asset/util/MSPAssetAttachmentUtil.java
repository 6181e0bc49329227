/*
 * Flags attachment rows global in bulk. One query fetches the SDeskAttachment rows whose ids are
 * in the given set, each row's ISGLOBAL is set to true in memory, and a single update writes them
 * all back. A shared instance is created on the first getInstance call and reused after that.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Attachments that MSP modules share with every help desk.
 */
public class MSPAssetAttachmentUtil {
	private static final Logger LOGGER = Logger.getLogger(MSPAssetAttachmentUtil.class.getName());
	private static MSPAssetAttachmentUtil util = null;

	public static MSPAssetAttachmentUtil getInstance() {
		if (util == null) {
			util = new MSPAssetAttachmentUtil();
		}
		return util;
	}

	/** Marks the module's attachments with these ids global. */
	public void addAsGlobalAttachments(String module, Set<Long> attachmentIds) throws Exception {
		// Ids with no matching row are not in the result, so they are skipped without error.
		DataObject attDO = DataAccessUtil.getInstance().get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentIds, QueryConstants.IN));// No I18N
		Iterator<Row> rows = attDO.getRows("SDeskAttachment");// No I18N
		while (rows.hasNext()) {
			rows.next().set("ISGLOBAL", Boolean.TRUE);// No I18N
		}
		DataAccessUtil.getInstance().update(attDO);
		// The module name is used only in this log line.
		LOGGER.log(Level.FINE, "Attachments {0} of {1} marked global", new Object[] { attachmentIds, module });// No I18N
	}
}
