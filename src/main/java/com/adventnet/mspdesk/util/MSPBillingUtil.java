/*
 * Answers billing questions for the MSP edition. Contract and plan values come through the
 * getValue helpers: getPlanValue first finds a contract's service plan id, then reads the plan's
 * column. Other methods read request and worklog charge links, the billing global settings, and
 * roles that decide who may see costs or mark worklogs billed. The one instance has no state, so
 * calls may come in any order.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Contract billing of the MSP edition: the account contracts (AccountContract) and their service
 * plans (ServicePlan), the contract of a request and of a worklog charge, and who may see and
 * mark what is billed.
 */
public class MSPBillingUtil {
	private static MSPBillingUtil util = null;

	public static MSPBillingUtil getInstance() {
		if (util == null) {
			util = new MSPBillingUtil();
		}
		return util;
	}

	/**
	 * A null id returns null without querying, so chained lookups stop quietly at the first
	 * missing link.
	 */
	private Object getValue(String table, String idColumn, Long id, String column) throws Exception {
		return id == null ? null : DBUtilities.getInstance().getResultObject(table, new Criteria(Column.getColumn(table, idColumn), id, QueryConstants.EQUAL), column);
	}

	private Object getContractValue(Long contractId, String column) throws Exception {
		return getValue("AccountContract", "CONTRACTID", contractId, column);// No I18N
	}

	/**
	 * Takes two lookups: contract to SERVICEPLANID, then that plan's column. A null contract or a
	 * contract with no plan gives null.
	 */
	private Object getPlanValue(Long contractId, String column) throws Exception {
		return getValue("ServicePlan", "SERVICEPLANID", getServicePlanIdFromContId(contractId), column);// No I18N
	}

	public String getContractNameFromContractId(Long contractId) throws Exception {
		return (String) getContractValue(contractId, "CONTRACTNAME");// No I18N
	}

	public String getContractCurrency(Long contractId) throws Exception {
		return (String) getContractValue(contractId, "CURRENCY");// No I18N
	}

	public Long getServicePlanIdFromContId(Long contractId) throws Exception {
		return (Long) getContractValue(contractId, "SERVICEPLANID");// No I18N
	}

	public ServicePlanDetails getServicePlan(Long servicePlanId) throws Exception {
		Row plan = DataAccessUtil.getInstance().get("ServicePlan", new Criteria(Column.getColumn("ServicePlan", "SERVICEPLANID"), servicePlanId, QueryConstants.EQUAL)).getFirstRow("ServicePlan");// No I18N
		// The second argument is true only when ALLOWTIMEMODIFY is stored as TRUE; a null counts
		// as false. A missing plan gives null rather than an object.
		return plan == null ? null : new ServicePlanDetails(plan.getString("PLANTYPE"), Boolean.TRUE.equals(plan.getBoolean("ALLOWTIMEMODIFY")));// No I18N
	}

	/** The plan type of the contract's service plan ("Charge Per Hour", "Incident Based"). */
	public String getPlanType(Long contractId) throws Exception {
		return (String) getPlanValue(contractId, "PLANTYPE");// No I18N
	}

	public boolean isIncidentBasedServicePlan(String planType) {
		// The match is exact and case-sensitive, and a null plan type gives false.
		return "Incident Based".equals(planType);// No I18N
	}

	/** The block of minutes the contract's worklog time is rounded to, or null. */
	public Long getRoundOffBlockValue(Long contractId) throws Exception {
		return (Long) getPlanValue(contractId, "ROUNDOFFBLOCK");// No I18N
	}

	/** Technicians may add charges of their own to worklogs under the contract; never without one. */
	public boolean isAllowTechAddCharges(Long contractId) throws Exception {
		// A null or FALSE flag, or a missing plan, all give false.
		return Boolean.TRUE.equals(getPlanValue(contractId, "ALLOWTECHCHARGES"));// No I18N
	}

	/** The contract of a request (WorkOrderToContract), 0 when it has none. */
	public Long getContractId(Long requestId) throws Exception {
		Long contractId = (Long) getValue("WorkOrderToContract", "WORKORDERID", requestId, "CONTRACTID");// No I18N
		// A null requestId also gives 0, because getValue skips the query.
		return contractId == null ? 0L : contractId;
	}

	/** The contract of a worklog charge (WorklogToContract), or null. */
	public Long getContractIdFromChargeId(Long chargeId) throws Exception {
		return (Long) getValue("WorklogToContract", "CHARGEID", chargeId, "CONTRACTID");// No I18N
	}

	/** A request is billable to its contract unless it is marked otherwise. */
	public boolean isBillable(Long requestId) throws Exception {
		// Only a stored FALSE makes a request not billable. A missing link row, a null flag, or a
		// null requestId all count as billable.
		return !Boolean.FALSE.equals(getValue("WorkOrderToContract", "WORKORDERID", requestId, "ISBILLABLE"));// No I18N
	}

	/** The active contract of the account with the name, or null. */
	public Long getActiveContractId(Long accountId, String contractName) throws Exception {
		// All three conditions must hold: same account, exact contract name, and ISACTIVE true.
		Criteria crit = new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), accountId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("AccountContract", "CONTRACTNAME"), contractName, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("AccountContract", "ISACTIVE"), true, QueryConstants.EQUAL));// No I18N
		return (Long) DBUtilities.getInstance().getResultObject("AccountContract", crit, "CONTRACTID");// No I18N
	}

	/** Worklogs of tasks are billed to contracts when the setting (WorkLog, TaskWorklogBilling) is on. */
	public boolean canAllowTaskWorklogBilling(Long taskId, Long worklogId) throws Exception {
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("WorkLog", "TaskWorklogBilling");// No I18N
	}

	/** Contracts bill the worklogs of requests (and of all worklogs, with no module), and those of request tasks when task billing is on. */
	public Boolean allowContractHandlingForModule(String moduleName, Long contractId, Long worklogId) throws Exception {
		// A null module counts as "request" and always allows contract handling.
		if (moduleName == null || "request".equals(moduleName)) {// No I18N
			return true;
		}
		// Any module other than "request" and "request_task" gives false.
		return "request_task".equals(moduleName) && canAllowTaskWorklogBilling(null, worklogId);// No I18N
	}

	/** Marking worklogs billed and paid is switched on (Worklog, MarkAsBilledAndPaid) and the user may mark them. */
	public boolean canMarkWorklogBilledAndPaid() throws Exception {
		// The permission is checked only when the setting is on, because && stops at the first
		// false.
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Worklog", "MarkAsBilledAndPaid") && MSPDeskUtil.getInstance().hasPermissionToMarkAWorklogBilled();// No I18N
	}

	/** Admins, and users with the ViewTotalCost role, see what worklogs cost in all. */
	public boolean isAllowedToViewTotalCost() throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("ViewTotalCost");// No I18N
	}

	/**
	 * A worklog is frozen once its billing reaches the stage the setting (WorkLog, MarkAsFreezed)
	 * names: paid for "PAID", billed or paid for "BILLED".
	 */
	public boolean isWorkLogFreezed(Long worklogId) throws Exception {
		Object freezeAt = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("WorkLog", "MarkAsFreezed");// No I18N
		// The charge row is looked up by CHARGEID using the worklog id.
		Row charges = DataAccessUtil.getInstance().get("WorkLogCharges", new Criteria(Column.getColumn("WorkLogCharges", "CHARGEID"), worklogId, QueryConstants.EQUAL)).getFirstRow("WorkLogCharges");// No I18N
		// With no freeze setting, or no charge row, the worklog is never frozen.
		if (freezeAt == null || charges == null) {
			return false;
		}
		boolean paid = Boolean.TRUE.equals(charges.getBoolean("BILLPAID"));// No I18N
		// A paid charge is frozen under any setting value. With the setting "BILLED" and
		// BILLINGSTATUS "billed", an unpaid charge is frozen too; with "PAID" it is not.
		return paid || ("BILLED".equalsIgnoreCase(freezeAt.toString()) && "Billed".equalsIgnoreCase(charges.getString("BILLINGSTATUS")));// No I18N
	}
}
