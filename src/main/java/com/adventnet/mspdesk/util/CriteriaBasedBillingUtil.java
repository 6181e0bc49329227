/*
 * Manages bill rules of the criteria based billing. It checks whether a rule name is free, and it
 * duplicates a rule together with its criteria rows in a single add. Both methods read and write
 * through DataAccessUtil and share no state between calls.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bill rules of the criteria based billing: a rule (BillRule) and its criteria rows (BillRuleCriteria).
 */
public class CriteriaBasedBillingUtil {
	private static final Logger LOGGER = Logger.getLogger(CriteriaBasedBillingUtil.class.getName());
	private static CriteriaBasedBillingUtil util = null;

	public static CriteriaBasedBillingUtil getInstance() {
		if (util == null) {
			util = new CriteriaBasedBillingUtil();
		}
		return util;
	}

	/**
	 * True when no bill rule other than billRuleId has the name (case-insensitive); a null id
	 * checks every rule.
	 */
	public boolean checkBillRuleNameAvailabilityToAddOrUpdate(String name, Long billRuleId) throws Exception {
		// The name is trimmed before the compare, so " Gold " clashes with "Gold". A null name
		// throws NullPointerException.
		Criteria crit = new Criteria(Column.getColumn("BillRule", "NAME"), name.trim(), QueryConstants.EQUAL, false);
		if (billRuleId != null) {
			// On update the rule's own id is left out, so rule 7 may keep its name "Gold" and
			// still pass the check.
			crit = crit.and(new Criteria(Column.getColumn("BillRule", "BILLRULEID"), billRuleId, QueryConstants.NOT_EQUAL));
		}
		return DataAccessUtil.getInstance().get("BillRule", crit).isEmpty();
	}

	/**
	 * Copies the bill rule and its criteria rows under the new name; returns the new rule's id.
	 */
	public Long copyBillRule(Long billRuleId, String name) throws Exception {
		Criteria ruleCrit = new Criteria(Column.getColumn("BillRule", "BILLRULEID"), billRuleId, QueryConstants.EQUAL);
		Row source = DataAccessUtil.getInstance().get("BillRule", ruleCrit).getFirstRow("BillRule");
		if (source == null) {
			throw new Exception("No bill rule with id " + billRuleId);// No I18N
		}
		DataObject copy = DataAccessUtil.getInstance().constructDataObject();
		Row rule = new Row("BillRule");
		// The new rule's id is read from the fresh row before anything is stored. That same value
		// links the copied criteria rows and is returned.
		Long newRuleId = rule.getLong("BILLRULEID");
		for (String col : source.getColumns()) {
			// Every other column, the old name included, is copied; the name is then replaced just
			// below.
			if (!"BILLRULEID".equals(col)) {
				rule.set(col, source.get(col));
			}
		}
		rule.set("NAME", name.trim());
		copy.addRow(rule);
		Iterator criteriaRows = DataAccessUtil.getInstance().get("BillRuleCriteria", new Criteria(Column.getColumn("BillRuleCriteria", "BILLRULEID"), billRuleId, QueryConstants.EQUAL)).getRows("BillRuleCriteria");
		while (criteriaRows.hasNext()) {
			Row sourceCrit = (Row) criteriaRows.next();
			Row critRow = new Row("BillRuleCriteria");
			for (String col : sourceCrit.getColumns()) {
				// CRITERIAID is left unset, so each copied criteria row gets an id of its own, and
				// BILLRULEID is then pointed at the new rule.
				if (!"CRITERIAID".equals(col)) {
					critRow.set(col, sourceCrit.get(col));
				}
			}
			critRow.set("BILLRULEID", newRuleId);
			copy.addRow(critRow);
		}
		// The rule and all its criteria rows are added together in one call.
		DataAccessUtil.getInstance().add(copy);
		// The "#" pattern in MessageFormat prints ids without grouping, for example 12000 rather
		// than 12,000.
		LOGGER.log(Level.INFO, "Bill rule {0,number,#} copied as {1,number,#}", new Object[] { billRuleId, newRuleId });// No I18N
		return newRuleId;
	}
}
