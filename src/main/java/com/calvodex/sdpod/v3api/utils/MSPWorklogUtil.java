/*
 * Supplies the billing-aware worklog behaviour used by the v3 API on top of the inherited worklog
 * logic. It shapes worklog metadata by deciding which fields to drop or mark read-only from the
 * contract, its service plan type and the user's permissions. It prepares and adjusts billing rows
 * before a worklog is saved, and exports chosen charges as a tab-separated IIF time-activity file.
 * It keeps the default worklog template's "Additional Fields" section in step as user-defined
 * fields are added, changed or deleted. Operational-hours flags and worklog-type maps are cached
 * through CacheUtil; on a cache miss the getters rebuild every related entry first and then read
 * it again.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.BillingTimerUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.bean.WorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.validator.MSPWorklogRuleValidator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.TimesheetUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reached through getInstance, and several methods call getInstance() on the shared object rather
 * than using this, so overrides on another instance are not picked up on those paths.
 */
public class MSPWorklogUtil extends WorklogUtil {

    private static final Logger LOGGER = Logger.getLogger(MSPWorklogUtil.class.getName());

    /**
     * Table names passed with both operational-hours flags to CacheUtil.addToCache in
     * loadOpHoursToCache.
     */
    public static final List OPERTABLELIST = new ArrayList();
    /**
     * API names of the per-category time, cost and bill-rule fields of hour-based plans;
     * getRemovableFieldsForWorklogMeta drops them all when there is no contract or the plan is
     * incident-based.
     */
    public static final List CPH_WORKLOG_FIELDS = new ArrayList();
    /**
     * Flat-rate cost fields that getRemovableFieldsForWorklogMeta drops from metadata whenever a
     * contract is present and the list is built for metadata.
     */
    public static final List NO_CONTRACT_WORKLOG_FIELDS = new ArrayList();
    /**
     * Maps capitalised column-style names to the four time-spent API names that are also held in
     * CPH_WORKLOG_FIELDS.
     */
    public static final HashMap CPH_WORKLOG_TIME_FIELDS_COL_MAP = new HashMap();
    /**
     * Despite the name this is a List, not a map; it holds column-style names of the four category
     * costs and the bill-rule id.
     */
    public static final List WORKLOG_DIFF_REMOVABLE_FIELDS_COL_MAP = new ArrayList();

    static {
        OPERTABLELIST.add("OperationalHoursDef");
        OPERTABLELIST.add("SiteConfigSettings");
        OPERTABLELIST.add("DaysOfOperation");
        OPERTABLELIST.add("HoursOfOperation");

        CPH_WORKLOG_FIELDS.add("operational_time_spent");
        CPH_WORKLOG_FIELDS.add("non_operational_time_spent");
        CPH_WORKLOG_FIELDS.add("weekend_time_spent");
        CPH_WORKLOG_FIELDS.add("holiday_time_spent");
        CPH_WORKLOG_FIELDS.add("enable_operational_time_spent");
        CPH_WORKLOG_FIELDS.add("enable_non_operational_time_spent");
        CPH_WORKLOG_FIELDS.add("enable_weekend_time_spent");
        CPH_WORKLOG_FIELDS.add("enable_holiday_time_spent");
        CPH_WORKLOG_FIELDS.add("operational_cost");
        CPH_WORKLOG_FIELDS.add("non_operational_cost");
        CPH_WORKLOG_FIELDS.add("weekend_cost");
        CPH_WORKLOG_FIELDS.add("holiday_cost");
        CPH_WORKLOG_FIELDS.add("sp_billrule_id");

        CPH_WORKLOG_TIME_FIELDS_COL_MAP.put("Operationalhours", "operational_time_spent");
        CPH_WORKLOG_TIME_FIELDS_COL_MAP.put("Nonoperationalhours", "non_operational_time_spent");
        CPH_WORKLOG_TIME_FIELDS_COL_MAP.put("Weekendhours", "weekend_time_spent");
        CPH_WORKLOG_TIME_FIELDS_COL_MAP.put("Holidayhours", "holiday_time_spent");

        WORKLOG_DIFF_REMOVABLE_FIELDS_COL_MAP.add("Operationalhourcost");
        WORKLOG_DIFF_REMOVABLE_FIELDS_COL_MAP.add("Nonoperationalhourcost");
        WORKLOG_DIFF_REMOVABLE_FIELDS_COL_MAP.add("Weekendhourcost");
        WORKLOG_DIFF_REMOVABLE_FIELDS_COL_MAP.add("Holidayhourcost");
        WORKLOG_DIFF_REMOVABLE_FIELDS_COL_MAP.add("Spbrid");

        NO_CONTRACT_WORKLOG_FIELDS.add("cost_per_hour");
        NO_CONTRACT_WORKLOG_FIELDS.add("other_cost");
        NO_CONTRACT_WORKLOG_FIELDS.add("owner_cost");
    }

    /**
     * Holder idiom: the JVM runs this static block once, on the first getInstance call. If the
     * constructor throws, the error is logged, instance stays null and every later getInstance
     * returns null.
     */
    private static class ObjectHolder {
        public static MSPWorklogUtil instance = null;
        static {
            try {
                instance = new MSPWorklogUtil();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to instantiate class for MSPWorklogUtil:", e);
            }
        }
    }

    public static MSPWorklogUtil getInstance() {
        return ObjectHolder.instance;
    }

    /**
     * Writes the contract as default_value with the same name under both "name" and
     * "contractname", so clients reading either key see the contract preselected.
     */
    public void addDefaultValueForAccountContract(JSONObject contractJSON, Long contractId) throws Exception {
        String contractName = MSPBillingUtil.getInstance().getContractNameFromContractId(contractId);
        JSONObject defaultJSON = new JSONObject();
        defaultJSON.put("id", contractId);
        defaultJSON.put("name", contractName);
        defaultJSON.put("contractname", contractName);
        contractJSON.put("default_value", defaultJSON);
    }

    /**
     * Requires fields.end_time.default_value.value to exist already, otherwise
     * getJSONObject/getLong throws. When AUTO_START_AND_END_TIME is on (default true), start
     * defaults to the last worklog time for the request. If that lies after the end default, end
     * gets the same JSON so the form never opens with end before start. Example: last worklog ends
     * at 10:30 and the end default is 10:00, so both become 10:30.
     */
    public void addDefaultValueForStartTime(JSONObject fields, Long requestId, Long worklogId) throws Exception {
    JSONObject startTime = fields.getJSONObject("start_time");
    JSONObject endTime = fields.getJSONObject("end_time");
    Long endTimeinMS = endTime.getJSONObject("default_value").getLong("value");
    if (MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("WORKLOG", "AUTO_START_AND_END_TIME", true)) {
        Long lastWorkLogTime = BillingTimerUtil.getInstance().getLastWorkLogTime(requestId, worklogId);
        JSONObject defaultJSON = new JSONObject();
        defaultJSON.put("value", lastWorkLogTime);
        startTime.put("default_value", defaultJSON);
        if (lastWorkLogTime > endTimeinMS) {
            endTime.put("default_value", defaultJSON);
        }
    }
}
    /**
     * Read-through cache: on a miss it loads both operational-hours flags and reads again, so a
     * cache that does not keep the entry still yields null.
     */
    public Boolean is7DaysWeek(Long siteId) throws Exception {
        Boolean is7DaysWeek = (Boolean) CacheUtil.getFromCache("IS7DAYSWEEK", siteId);
        if (is7DaysWeek == null) {
            this.loadOpHoursToCache(siteId);
            is7DaysWeek = (Boolean) CacheUtil.getFromCache("IS7DAYSWEEK", siteId);
        }
        return is7DaysWeek;
    }

    /**
     * Same read-through pattern as is7DaysWeek; both flags are filled by one loadOpHoursToCache
     * call.
     */
    public Boolean is24Hours(Long siteId) throws Exception {
        Boolean is24Hours = (Boolean) CacheUtil.getFromCache("IS24HOURS", siteId);
        if (is24Hours == null) {
            this.loadOpHoursToCache(siteId);
            is24Hours = (Boolean) CacheUtil.getFromCache("IS24HOURS", siteId);
        }
        return is24Hours;
    }

    /**
     * Computes two flags for a site from its operational-hours definition and caches them
     * together, so a miss on either getter fills both.
     */
    public void loadOpHoursToCache(Long siteId) throws Exception {
        DataObject daob = ServiceDeskUtil.getInstance().getOperationalHoursDO(siteId);
        Iterator operIter = daob.getRows("HoursOfOperation");
        boolean is24hours = false;
        // Only the first HoursOfOperation row is looked at, and "24 hours" means exactly the
        // strings 00:00:00 to 23:59:00; any other window, or no row, gives false.
        if (operIter.hasNext()) {
            Row operRow = (Row) operIter.next();
            String start = operRow.get("STARTTIME").toString();
            String end = operRow.get("ENDTIME").toString();
            if ((start.equals("00:00:00")) && (end.equals("23:59:00"))) {
                is24hours = true;
            }
        }
        daob = ServiceDeskUtil.getInstance().getOperationalDaysDO(siteId);
        // Counts days flagged ISWORKING; only a count of exactly 7 gives a seven-day week, and no
        // rows gives a count of 0 and false.
        Criteria workingCrit = new Criteria(Column.getColumn("DaysOfOperation", "ISWORKING"), Boolean.TRUE, QueryConstants.EQUAL);
        Iterator daysIter = daob.getRows("DaysOfOperation", workingCrit);
        int dayCount = 0;
        while (daysIter.hasNext()) {
            daysIter.next();
            dayCount++;
        }
        Boolean is7DaysWeek = (dayCount == 7);
        CacheUtil.addToCache("IS24HOURS", siteId, is24hours, OPERTABLELIST);
        CacheUtil.addToCache("IS7DAYSWEEK", siteId, is7DaysWeek, OPERTABLELIST);
    }

    /**
     * The round-off block comes from the contract's billing settings, so the same time spent can
     * round differently under different contracts.
     */
    public Long getRoundedWorkLogTime(Long timeSpent, Long contractId) throws Exception {
        Long roundOffBlock = MSPBillingUtil.getInstance().getRoundOffBlockValue(contractId);
        return MSPDeskUtil.getInstance().roundOff(timeSpent, roundOffBlock, true);
    }

    /**
     * The cast to double before dividing keeps fractions: 5,400,000 ms is 1.5 h, and at 40 per
     * hour that gives 60.0, where long division would give 1 h and 40.0.
     */
    public double computeHourlyCost(long timeInMillis, double perHourCharge) {
        return ((double) timeInMillis / 3600000) * perHourCharge;
    }

    /**
     * Defaults to neither metadata nor form, so only the permission- and contract-driven removals
     * apply.
     */
    public ArrayList getRemovableFieldsForWorklogMeta(Long contractId, String moduleName) throws Exception {
        return getRemovableFieldsForWorklogMeta(contractId, moduleName, false, false);
    }

    /**
     * Builds the list of field names the caller removes from worklog metadata or output. Example:
     * an hour-based contract, every permission granted and isForMeta/isForForm both true yields
     * additional_cost_items_conf, cost_per_hour, other_cost, owner_cost, plus
     * additional_cost_items if the contract disallows technician charges.
     */
    public ArrayList getRemovableFieldsForWorklogMeta(Long contractId, String moduleName, boolean isForMeta, boolean isForForm) throws Exception {
        ArrayList returnList = new ArrayList();
        // True when there is no contract or the contract's plan is incident-based; the
        // short-circuit keeps getPlanType from being called with a null id.
        boolean nonCPHWL = contractId == null ? true : MSPBillingUtil.getInstance().isIncidentBasedServicePlan(MSPBillingUtil.getInstance().getPlanType(contractId)) ? true : false;
        Boolean allowContractHandling = MSPBillingUtil.getInstance().allowContractHandlingForModule(moduleName, contractId, null);
        // The configuration field is removed in every case.
        returnList.add("additional_cost_items_conf");
        // The contract picker goes when contract handling is off for the module, the user may not
        // view billing contracts, or this is form metadata for a worklog without an hour-based
        // contract.
        if (!allowContractHandling || !MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract() || (isForMeta && isForForm && nonCPHWL)) {
            returnList.add("accountcontract");
        }
        // billed_through and is_paid disappear when marking billed/paid is disabled;
        // billing_status also goes then, but only on forms or when the user lacks the mark-billed
        // permission.
        if (!MSPBillingUtil.getInstance().canMarkWorklogBilledAndPaid()) {
            returnList.add("billed_through");
            returnList.add("is_paid");
            if (isForForm || !MSPDeskUtil.getInstance().hasPermissionToMarkAWorklogBilled()) {
                returnList.add("billing_status");
            }
        }
        // Uses the same three-way condition as accountcontract, but checks billable-time viewing
        // rights instead of contract-viewing rights.
        if (!allowContractHandling || !this.isUserAllowedToViewBillableTime() || (isForMeta && isForForm && nonCPHWL)) {
            returnList.add("billable_time");
        }
        // With a contract, the flat-rate fields are replaced by the plan's own fields, and cost
        // fields are hidden from users not allowed to see totals.
        if (contractId != null) {
            if (isForMeta) {
                returnList.addAll(NO_CONTRACT_WORKLOG_FIELDS);
            }
            if (!MSPBillingUtil.getInstance().isAllowedToViewTotalCost()) {
                returnList.add("total_cost");
                returnList.add("owner_cost");
                returnList.add("operational_cost");
                returnList.add("non_operational_cost");
                returnList.add("weekend_cost");
                returnList.add("holiday_cost");
            }
            // Incident-based plans bill per incident, so the per-category time/cost fields are
            // dropped, and in metadata the is_billable flag is dropped too.
            if (MSPBillingUtil.getInstance().isIncidentBasedServicePlan(MSPBillingUtil.getInstance().getPlanType(contractId))) {
                returnList.addAll(CPH_WORKLOG_FIELDS);
                if (isForMeta) {
                    returnList.add("is_billable");
                }
            } 
            if ( ! MSPBillingUtil.getInstance().isAllowTechAddCharges(contractId)) {
                returnList.add("additional_cost_items");
            }
        } else {
            returnList.addAll(CPH_WORKLOG_FIELDS);
            returnList.add("additional_cost_items");
        }
        return returnList;
    }

    /**
     * Returns false in this class, so isUserAllowedToViewBillableTime rests only on the
     * RolesToViewBillableTime setting.
     */
    public boolean isUserAllowedToSetBillableTime() throws Exception {
        return false;
    }

    /**
     * A missing setting denies, "All technicians" allows any technician, and any other value is a
     * comma-separated role list in which one matching role is enough.
     */
    public boolean isUserAllowedToViewBillableTime() throws Exception {
        if (this.isUserAllowedToSetBillableTime()) {
            return true;
        } else {
            String rolesToViewBillableTime = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("WorkLog", "RolesToViewBillableTime");
            if (rolesToViewBillableTime == null) {
                return false;
            } else if ("All technicians".equals(rolesToViewBillableTime)) {
                if (ServiceDeskUtil.getInstance().isTechnician()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // The split does not trim, so each role name must match exactly, including any
                // spaces after the commas.
                List<String> roles = Arrays.asList(rolesToViewBillableTime.split(","));
                Iterator rolesItr = roles.iterator();
                while (rolesItr.hasNext()) {
                    if (ServiceDeskUtil.getInstance().isUserContainsRole(String.valueOf(rolesItr.next()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true only when billed/paid marking is enabled and one of three cases holds. The diff
     * changes billing_status; or MarkAsFreezed is "PAID" and the diff changes is_paid; or is_paid
     * is the bean's only tracked key. Because && binds tighter than ||, the middle case needs both
     * of its parts.
     */
    public boolean isMarkAsBilledAllowed(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        MSPWorklogBean mspBean = (MSPWorklogBean) currentBean;
        if (!MSPBillingUtil.getInstance().canMarkWorklogBilledAndPaid()) {
            return false;
        }
        if ((diff != null && diff.containsKey("billing_status")) ||
            "PAID".equalsIgnoreCase((String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("WorkLog", "MarkAsFreezed")) && (diff != null && diff.containsKey("is_paid")) ||
            (mspBean.getTrackedJSONKeys().size() == 1 && mspBean.getTrackedJSONKeys().contains("is_paid"))) {
            return true;
        }
        return false;
    }

    /**
     * Whitelist for account managers: handleMetaInfoForMSP removes every metadata field not named
     * here.
     */
    public ArrayList getFieldsForAccManager() throws Exception {
        ArrayList returnList = new ArrayList();
        returnList.add("id");
        returnList.add("owner");
        returnList.add("time_spent");
        returnList.add("description");
        returnList.add("start_time");
        returnList.add("end_time");
        returnList.add("type");
        returnList.add("created_time");
        returnList.add("created_by");
        returnList.add("template");
        return returnList;
    }

    /**
     * Requesters see only billable time; every other user type gets false.
     */
    public boolean isUserRestrictedToViewOnlyBillableTime() throws Exception {
        if (MSPUserAdminUtil.getInstance().isRequester(ServiceDeskUtil.getInstance().getUserId())) {
            return true;
        }
        return false;
    }

    /**
     * Writes the selected charges to ../IIF_File/<timestamp>.iif, resolved from the process
     * working directory. It returns the file's base name, "empty" when the query finds no rows
     * (the file still holds its header), or "false" when the directory does not exist. Every id
     * must parse as a Long, otherwise Long.valueOf throws before any file is touched.
     */
    public String generatingIIFFile(Long loggedInuserID, String[] billableIDs, com.adventnet.servicedesk.utils.SDResourceBundle bnd) throws Exception {
        Writer output = null;
        Long[] billIDs = new Long[billableIDs.length];
        for (int i = 0; i < billableIDs.length; i++) {
            billIDs[i] = Long.valueOf(billableIDs[i]);
        }
        // After the replacements the name has the shape yyyy_MM_dd_HH_mm_ss; FileWriter opens in
        // truncate mode, so an export in the same second replaces the earlier file.
        DateFormat dateFormat1 = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        String dateTimeFName = dateFormat1.format(cal.getTime());
        dateTimeFName = dateTimeFName.replaceAll("/", "_");
        dateTimeFName = dateTimeFName.replaceAll(" ", "_");
        dateTimeFName = dateTimeFName.replaceAll(":", "_");

        // The mkdir result is not checked; the exists() test below decides whether anything is
        // written.
        File iifDirectory = new File("../IIF_File");
        iifDirectory.mkdir();
        iifDirectory = new File("../IIF_File");
        boolean exist = iifDirectory.exists();
        if (exist == true) {
            File file = new File("../IIF_File/" + dateTimeFName + ".iif");
            output = new BufferedWriter(new FileWriter(file));
            // Left joins keep charges that have no request, task or type link, and only the given
            // CHARGEID values are fetched.
            SelectQueryImpl sq = new SelectQueryImpl(new Table("ChargesTable"));
            String[] joinCol1 = {"CHARGEID"};
            String[] joinCol2 = {"CHARGEID"};
            Join chargesToWorkOrderJoin = new Join("ChargesTable", "WorkOrderToCharge", joinCol1, joinCol2, Join.LEFT_JOIN);
            sq.addJoin(chargesToWorkOrderJoin);
            String[] workLogTypeJoinCol1 = {"WORKLOGTYPEID"};
            String[] workLogTypeJoinCol2 = {"WORKLOGTYPEID"};
            Join chargesToWorkLogTypeJoin = new Join("ChargesTable", "WorkLogTypeDefinition", workLogTypeJoinCol1, workLogTypeJoinCol2, Join.LEFT_JOIN);
            sq.addJoin(chargesToWorkLogTypeJoin);
            sq.addJoin(new Join("ChargesTable", "TaskToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN));
            Criteria billIdCriteria = new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), billIDs, QueryConstants.IN);
            sq.setCriteria(billIdCriteria);
            sq.addSelectColumn(Column.getColumn("ChargesTable", "*"));
            sq.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));
            sq.addSelectColumn(Column.getColumn("TaskToCharge", "*"));
            sq.addSelectColumn(Column.getColumn("WorkLogTypeDefinition", "WORKLOGTYPEID"));
            sq.addSelectColumn(Column.getColumn("WorkLogTypeDefinition", "NAME"));
            DataObject reqChargesDO = ResourcesUtil.getInstance().getPersistenceLite().get(sq);
            Iterator it = reqChargesDO.getRows("ChargesTable");
            // The header is written before any row check, so even the "empty" outcome leaves a
            // file with this header line.
            output.write("\"!TIMEACT\"\t\"DATE\"\t\"JOB\"\t\"EMP\"\t\"ITEM\"\t\"DURATION\"\t\"NOTE\"\t\"BILLINGSTATUS\"" + "\n");
            if (!reqChargesDO.isEmpty() && reqChargesDO != null) {
                while (it.hasNext()) {
                    Row reqCHRow = (Row) it.next();
                    Long reqChID = (Long) reqCHRow.get("CHARGEID");
                    Long date = (Long) reqCHRow.get("CREATEDTIME");
                    Long ownID = (Long) reqCHRow.get("TECHNICIANID");
                    Long mm = (Long) reqCHRow.get("TIMESPENT");
                    Long worklogTypeID = (Long) reqCHRow.get("WORKLOGTYPEID");
                    String dateFormat = "";
                    String fmt = "MM/dd/yyyy";
                    if (date != null) {
                        SimpleDateFormat formatter = new SimpleDateFormat(fmt, Locale.US);
                        Date theCreatedDate = new Date(date);
                        dateFormat = formatter.format(theCreatedDate);
                    }
                    // Formats the duration as hours and leftover minutes: 5,400,000 ms is 1 h and
                    // 90 − 60 = 30 min, so "01:30". Hours are not capped, so 26 hours prints
                    // "26:00".
                    String timeToComplete = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toHours(mm), TimeUnit.MILLISECONDS.toMinutes(mm) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mm)));
                    // A task link decides the module: task charges take the task title and id,
                    // others take the request's title and id.
                    Criteria crite = new Criteria(Column.getColumn("TaskToCharge", "CHARGEID"), reqChID, QueryConstants.EQUAL);
                    Long taskid = (Long) DBUtilities.getInstance().getResultObject("TaskToCharge", crite, "TASKID");
                    crite = new Criteria(Column.getColumn("WorkOrderToCharge", "CHARGEID"), reqChID, QueryConstants.EQUAL);
                    Long woID = (Long) DBUtilities.getInstance().getResultObject("WorkOrderToCharge", crite, "WORKORDERID");
                    String title = "";
                    Long id = null;
                    String module = "Request";
                    if (taskid != null) {
                        module = "Task";
                        title = (String) DBUtilities.getInstance().getResultObject("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskid, QueryConstants.EQUAL), "TITLE");
                        id = taskid;
                    } else {
                        Criteria reqTitleCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
                        title = (String) DBUtilities.getInstance().getResultObject("WorkOrder", reqTitleCrit, "TITLE");
                        id = woID;
                    }
                    String worklogtypename = "";
                    if (worklogTypeID != null) {
                        Criteria worklogType = new Criteria(Column.getColumn("WorkLogTypeDefinition", "WORKLOGTYPEID"), worklogTypeID, QueryConstants.EQUAL);
                        worklogtypename = (String) DBUtilities.getInstance().getResultObject("WorkLogTypeDefinition", worklogType, "NAME");
                    }
                    // The account name comes from the request's account mapping; an unmapped
                    // request leaves JOB as an empty string.
                    Criteria cust_Req_Crit = new Criteria(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"), woID, QueryConstants.EQUAL);
                    Long accID = (Long) DBUtilities.getInstance().getResultObject("WorkOrderAccountMapping", cust_Req_Crit, "ACCOUNTID");
                    String accName = "";
                    if (accID != null) {
                        Criteria accountCrit = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accID, QueryConstants.EQUAL);
                        accName = (String) DBUtilities.getInstance().getResultObject("AccountDefinition", accountCrit, "ORG_NAME");
                    }
                    Criteria aaaCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), ownID, QueryConstants.EQUAL);
                    String supName = (String) DBUtilities.getInstance().getResultObject("AaaUser", aaaCrit, "FIRST_NAME");
                    // Produces a note such as "TaskID:<id> <title>" or "RequestID:<id> <title>".
                    String qbNote = module + "ID:" + id + " " + title;
                    // Unlike the quoted header fields, the final BILLINGSTATUS column is written
                    // as an unquoted literal 1 for every row.
                    output.write("\"TIMEACT\"\t\"" + dateFormat + "\"\t\"" + accName + "\"\t\"" + supName + "\"\t\"" + worklogtypename + "\"\t\"" + timeToComplete + "\"\t\"" + qbNote + "\"\t" + "1" + "\n");
                }
                output.close();
                return dateTimeFName;
            } else {
                output.close();
                return "empty";
            }
        } else {
            return "false";
        }
    }

    /**
     * Reads CREATEDTIME from the first ChargesTable row whose CHARGEID equals the worklog id.
     */
    public Long getWorkLogCreationTime(Long workLogId) throws Exception {
        Column col = Column.getColumn("ChargesTable", "CHARGEID");
        Criteria crt = new Criteria(col, workLogId, QueryConstants.EQUAL);
        DataObject DO = ResourcesUtil.getInstance().get("ChargesTable", crt);
        Row row1 = DO.getFirstRow("ChargesTable");
        return (Long) row1.get("CREATEDTIME");
    }
    
    /**
     * Active types keyed by id, mapped to name; deleted types are left out.
     */
    public HashMap getAllWorkLogTypes() throws Exception {
        return getWorkLogTypes("ALL_ACTIVE_WORKLOGTYPES");
    }
    
    /**
     * Every type, deleted ones included, keyed by name, mapped to id.
     */
    public HashMap getAllWorkLogTypesRevMap() throws Exception {
        return getWorkLogTypes("ALL_WORKLOGTYPES_NAME_ID_MAP");
    }
    
    /**
     * Read-through: a miss on either key rebuilds both maps, then reads the requested one again.
     */
    public HashMap getWorkLogTypes(String cacheTableName) throws Exception {
        HashMap allTypesMap;
        allTypesMap = (HashMap) CacheUtil.getFromCache(cacheTableName);
        if (allTypesMap == null) {
            generateWorkLogTypeMap();
            return ((HashMap) CacheUtil.getFromCache(cacheTableName));
        } 
        return allTypesMap;
    }
    
    /**
     * Loads all worklog types sorted by name ascending. LinkedHashMap keeps that order in both
     * cached maps. If two types share a name, the later row's id wins in the name-to-id map.
     */
    public void generateWorkLogTypeMap() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkLogTypeDefinition"));
        query.addSelectColumn(Column.getColumn("WorkLogTypeDefinition", "*"));
        query.addSortColumn(new SortColumn(Column.getColumn("WorkLogTypeDefinition", "NAME"), true));
        DataObject workLogTypeDO = DataAccessUtil.getInstance().get(query);
        Iterator wLogTypeRows = workLogTypeDO.getRows("WorkLogTypeDefinition");
        ArrayList tableNames = new ArrayList();
        tableNames.add("WorkLogTypeDefinition");
        HashMap allRevTypesMap = new LinkedHashMap();
        HashMap allActiveMap = new LinkedHashMap();
        if (wLogTypeRows.hasNext()) {
            Long typeId = null;
            String typeName = null;
            Row typeRow = null;
            while (wLogTypeRows.hasNext()) {
                typeRow = (Row) wLogTypeRows.next();
                typeId = (Long) typeRow.get("WORKLOGTYPEID");
                typeName = (String) typeRow.get("NAME");
                Boolean isDeleted = (Boolean) typeRow.get("ISDELETED");
                allRevTypesMap.put(typeName, typeId);
                // A null ISDELETED counts as active; deleted types still go into the reverse map
                // so old names can be resolved.
                if (isDeleted != null && isDeleted) {
                    continue;
                }
                allActiveMap.put(typeId, typeName);
            }
        }
        CacheUtil.addToCache("ALL_ACTIVE_WORKLOGTYPES", allActiveMap, tableNames);
        CacheUtil.addToCache("ALL_WORKLOGTYPES_NAME_ID_MAP", allRevTypesMap, tableNames);
    }

    /**
     * A null id means the worklog is unsaved, so no timesheet can freeze it and false is returned.
     */
    public boolean checkTimeSheetFreezed(Long worklogId) throws Exception {
        if (worklogId != null) {
            Long chargeTimesheetId = TimesheetUtil.getInstance().getWorklogTimesheetId(worklogId);
            return TimesheetUtil.getInstance().checkIsTimesheetSubmittedOrApproved(chargeTimesheetId);
        }
        return false;
    }

    /**
     * Worklogs tied to a contract may have no time entry; others follow the inherited rule.
     */
    @Override
    public Boolean isNullTimeEntryAllowed(EntityBeanObject currentBean) {
        MSPWorklogBean mspBean = (MSPWorklogBean) currentBean;
        if (mspBean.getContractID() != null) {
            return true;
        } else {
            return super.isNullTimeEntryAllowed(currentBean);
        }
    }

    /**
     * Account managers need the ViewWorkLog role and a GET. The convenience operation must be
     * none, _links, summary, metainfo, or allowed_values when the referring field is template.
     */
    public boolean isAccManagerAllowedForOperation(EntityOperation operationToCheck, String convenienceOperationName, String referringField) throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRole("ViewWorkLog") && operationToCheck == EntityOperation.GET && ("_links".equals(convenienceOperationName) || "summary".equals(convenienceOperationName) || ("allowed_values".equals(convenienceOperationName) && "template".equals(referringField)) || convenienceOperationName == null || "metainfo".equals(convenienceOperationName));
    }

    /**
     * Deletion runs first so that cost values are written only to a WorkLogCharges row that
     * survives it.
     */
    public void handleConvertToDOForMSP(APIRequest apiRequest, DataObject dob) throws Exception {
        deleteBillingRows(apiRequest, dob);
        handleBillingRows(apiRequest, dob);
    }

    /**
     * Same two steps as the add path, so edits and creates end with the same billing rows.
     */
    public void handleUpdateDOForEditForMSP(APIRequest apiRequest, DataObject dob) throws Exception {
        deleteBillingRows(apiRequest, dob);
        handleBillingRows(apiRequest, dob);
    }

    /**
     * Without a contract, the contract link and charges rows are removed. Without a contract, a
     * non-billable worklog or an incident-based plan, the DiffRequestCharges row is also removed.
     * Only the first row of each table in dob is deleted.
     */
    private void deleteBillingRows(APIRequest apiRequest, DataObject dob) throws Exception {
        MSPWorklogBean mspBean = (MSPWorklogBean) apiRequest.inputData.getCurrentBeanObject();
        Long contractId = mspBean.getContractID();
        Long worklogId = mspBean.getId();
        if (contractId == null || !mspBean.isBillable() || MSPBillingUtil.getInstance().isIncidentBasedServicePlan(MSPBillingUtil.getInstance().getPlanType(contractId))) {
            if (contractId == null) {
                if (dob.containsTable("WorklogToContract")) {
                    dob.deleteRow(dob.getFirstRow("WorklogToContract"));
                }
                if (dob.containsTable("WorkLogCharges")) {
                    dob.deleteRow(dob.getFirstRow("WorkLogCharges"));
                }
            }
            if (dob.containsTable("DiffRequestCharges")) {
                dob.deleteRow(dob.getFirstRow("DiffRequestCharges"));
            }
        }
        // On update, when the contract disallows technician charges, rows for this worklog in
        // AddRequestCharges are deleted straight from the database rather than through dob.
        if (apiRequest.operation.equals(EntityOperation.UPDATE) && !MSPBillingUtil.getInstance().isAllowTechAddCharges(contractId)) {
            Criteria crit = new Criteria(new Column("AddRequestCharges", "REQUESTCHARGEID"), worklogId, QueryConstants.EQUAL);
            com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().delete(crit);
        }
    }

    /**
     * Sets total cost to tech plus other charges, e.g. 120.0 + 30.5 = 150.5. The row is changed
     * only when there is a contract and dob still holds WorkLogCharges after deleteBillingRows.
     */
    private void handleBillingRows(APIRequest apiRequest, DataObject dob) throws Exception {
        MSPWorklogBean mspBean = (MSPWorklogBean) apiRequest.inputData.getCurrentBeanObject();
        Long contractId = mspBean.getContractID();
        if (contractId != null && dob != null && dob.containsTable("WorkLogCharges")) {
            Row wlCostRow = dob.getFirstRow("WorkLogCharges");
            wlCostRow.set("WORKLOGCOST", mspBean.getTechCharge());
            wlCostRow.set("ADDITIONALCOST", mspBean.getOtherCharge());
            wlCostRow.set("TOTALCOST", mspBean.getTechCharge() + mspBean.getOtherCharge());
            dob.updateRow(wlCostRow);
        }
    }

    /**
     * Shapes worklog metadata for the caller, and the result depends on the "form" context. Forms
     * get defaults, read-only flags, contract info and synthetic fields; other contexts get the
     * no-contract removals. Last, the removable fields plus any fields outside the account-manager
     * whitelist are stripped from "fields".
     */
    public JSONObject handleMetaInfoForMSP(APIRequest apiRequest, JSONObject metaInfo) throws Exception {
    String moduleName = null;
    // The module name is null for the top-level /worklogs path; otherwise it is taken from the
    // parent entity.
    if (!"worklogs".equals(apiRequest.firstTokenInPath)) {
        moduleName = apiRequest.navigationInfo.getParentEntity().getName();
    }
    ArrayList removableList = null;
    JSONObject fields = metaInfo.getJSONObject("fields");
    if (apiRequest.inputData.getContextParam() != null && apiRequest.inputData.getContextParam().equals("form")) {
        JSONObject isBillableField = fields.getJSONObject("is_billable");
        // is_billable starts checked unless the global DefaultNonBillable setting is on.
        isBillableField.put("default_value", !ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("WorkLog", "DefaultNonBillable"));
        isBillableField.put("read_only", !MSPDeskUtil.getInstance().canModifyIsBillableWorkLogField());
        Long requestId;
        Long contractId = null;
        Long worklogId = apiRequest.entityId;
        MSPBillingUtil.getInstance().canAllowTaskWorklogBilling(null, worklogId);
        if (MSPBillingUtil.getInstance().allowContractHandlingForModule(moduleName, null, worklogId)) {
        // Task worklogs sit two levels below the request, so the request id comes from the
        // grandparent.
        if ("request_task".equals(moduleName)) {
            requestId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
        } else {
            requestId = apiRequest.navigationInfo.getParentId();
        }
        JSONObject firstRespField = fields.getJSONObject("mark_first_response");
        firstRespField.put("default_value", MSPDeskUtil.getInstance().isFirstRespChecked("WorklogAddition"));
        // An existing worklog keeps its own charge's contract; a new one inherits the request's
        // contract, where 0 means the request has none.
        if (worklogId != null) {
            contractId = MSPBillingUtil.getInstance().getContractIdFromChargeId(worklogId);
        } else if (MSPBillingUtil.getInstance().getContractId(requestId) != 0L) {
            contractId = MSPBillingUtil.getInstance().getContractId(requestId);
        }
        JSONObject contractField = fields.getJSONObject("accountcontract");
        // Needs requestId, which is only assigned inside this contract-handling block.
        getInstance().addDefaultValueForStartTime(fields, requestId, worklogId);
        if (contractId != null) {
            // total_cost is added as a read-only display field, so it exists only when a contract
            // is known.
            JSONObject totalCostMeta = new JSONObject();
            totalCostMeta.put("display_key", "sdp.common.worklogattribute.total_charge");
            totalCostMeta.put("read_only", true);
            totalCostMeta.put("form_field", "false");
            totalCostMeta.put("type", "double");
            fields.put("total_cost", totalCostMeta);

            JSONObject contractInfo = new JSONObject();
            contractInfo.put("currency", MSPBillingUtil.getInstance().getContractCurrency(contractId));
            getInstance().addDefaultValueForAccountContract(contractField, contractId);
            // A request that is not billable forces the is_billable default off, whatever the
            // global default is.
            if (!MSPBillingUtil.getInstance().isBillable(requestId)) {
                isBillableField.put("default_value", false);
            }
            ServicePlanDetails spDetails = MSPBillingUtil.getInstance().getServicePlan(MSPBillingUtil.getInstance().getServicePlanIdFromContId(contractId));
            // "Charge Per Hour" plans are reported as hour-based. Their four time splits are
            // read-only unless the plan allows time changes; every other plan type is reported as
            // incident-based.
            if ("Charge Per Hour".equals(spDetails.getPlanType())) {
                contractInfo.put("contract_type", "Hour Based");
                boolean overWriteTime = spDetails.getAllowTimeModify();
                if (!overWriteTime) {
                    JSONObject operTimeField = fields.getJSONObject("operational_time_spent");
                    JSONObject nonOperTimeField = fields.getJSONObject("non_operational_time_spent");
                    JSONObject weekendTimeField = fields.getJSONObject("weekend_time_spent");
                    JSONObject holidayTimeField = fields.getJSONObject("holiday_time_spent");
                    operTimeField.put("read_only", true);
                    nonOperTimeField.put("read_only", true);
                    weekendTimeField.put("read_only", true);
                    holidayTimeField.put("read_only", true);
                }
            } else {
                contractInfo.put("contract_type", "Incident Based");
            }

            // The contract picker stays editable only when the user may associate and change
            // contracts and the plan is not incident-based.
            if (MSPDeskUtil.getInstance().hasPermissionToAssociateContract() && MSPDeskUtil.getInstance().canChangeContractAtWorklogLevel()) {
                if (MSPBillingUtil.getInstance().isIncidentBasedServicePlan(spDetails.getPlanType())) {
                    contractField.put("read_only", true);
                }
            } else {
                contractField.put("read_only", true);
            }
            metaInfo.put("contractInfo", contractInfo);
        }
        // The additional charge items field is added here when technicians may add charges;
        // getRemovableFieldsForWorklogMeta drops it in the opposite case.
        if (MSPBillingUtil.getInstance().isAllowTechAddCharges(contractId)) {
            JSONObject addCostMeta = new JSONObject();
            addCostMeta.put("display_key", "sdp.msp.bill.additional.cost");
            fields.put("additional_cost_items", addCostMeta);
        }
      }
      // Account managers and frozen worklogs get metadata marked read-only as a whole.
      if (worklogId != null && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager") || MSPBillingUtil.getInstance().isWorkLogFreezed(worklogId))) {
            metaInfo.put("read_only", true);
        }
      // The type field becomes mandatory only when both the feature flag and the
      // Mandate_WorklogType setting are on.
      if (FeatureConfigurator.IS_WORKLOG_TYPE_MANDATORY_ENABLED && isWorkLogTypeMandatory()) {
            JSONObject wlTypeObj = fields.getJSONObject("type");
            wlTypeObj.put("mandatory", true);
      }
        // contractId is still null here when contract handling is off for the module, so the
        // no-contract removals apply then.
        removableList = getInstance().getRemovableFieldsForWorklogMeta(contractId, moduleName, true, true);
    } else {
        // Outside forms no contract is assumed, and is_billable loses its sortable flag.
        removableList = getInstance().getRemovableFieldsForWorklogMeta(null, moduleName, true, false);
        JSONObject isBillableField = fields.getJSONObject("is_billable");
        isBillableField.remove("sortable");
    }
    // Takes every key of a copy of fields and removes the whitelist from that key set, leaving the
    // non-whitelisted names to add to the removals.
    if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
        ArrayList allowedFields = getInstance().getFieldsForAccManager();
        JSONObject clonedJson = new JSONObject(fields.toMap());
        Set<String> clonedFields = clonedJson.keySet();
        clonedFields.removeAll(allowedFields);
        removableList.addAll(clonedFields);
    }
    // Removing a name the metadata does not have is harmless; JSONObject.remove just returns null.
    for (int i = 0; i < removableList.size(); i++) {
        fields.remove((String) removableList.get(i));
    }
    return metaInfo;
}
    public RuleValidator getRuleValidator(Entity entityForRule, EntityBeanObject currentBean, String ruleContext) {
        return new MSPWorklogRuleValidator(entityForRule, currentBean, ruleContext);
    }

    /**
     * Calls the request worklog list API in-process for only the first 100 worklogs (start_index
     * 1). On failure it reads the error result, where "worklogs" is absent and optJSONArray
     * returns null.
     */
    public JSONArray getWorklogList(Long workorderId) throws Exception {
        String url = "/requests/" + workorderId + "/worklogs";
        NavigationInfo nav = SDPAPIUtil.getNavigationInfo(url);
        JSONObject input = new JSONObject();
        JSONObject listinfo = new JSONObject().put("row_count", 100).put("start_index", 1);
        input.put("list_info", listinfo);
        APIRequest resultRequest = SDPAPIUtil.invokeListAPICall("request_worklog", input, nav, url, null, MDHThreadLocal.getUserId(), false, false, null, null, null, true);
        JSONObject json = SDPAPIUtil.isAPICallSuccessfull(resultRequest) ? resultRequest.result.er.getResultJSON(EntityOperation.GET) : resultRequest.er.getResultJSON(EntityOperation.GET);
        return json.optJSONArray("worklogs");
    }
    
    public Boolean isWorkLogTypeMandatory() throws Exception {
        return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Worklog", "Mandate_WorklogType");
    }
    
    /**
     * Check if user has permission to view the History of worklog fields in convert to request billing table
     * @param operationName the name of the operation 
     * @param fieldOrColumnName Field/Column for which history is checked
     * @return true - if user has permission to history field, false if user doesn't have permission to the field/column billed/paid
     * @throws Exception Any handled exception
     */
    public boolean hasBillingFieldsPermissionForHistoryView(String operationName, String fieldOrColumnName) throws Exception{
        // Hides the history of the three billing columns for worklog operations when the user may
        // not mark worklogs billed; every other field stays visible.
        if(operationName.contains("worklog") &&  (fieldOrColumnName.equals("Billingstatus") || fieldOrColumnName.equals("Billedthrough") || fieldOrColumnName.equals("Billpaid")) 
                && !MSPDeskUtil.getInstance().hasPermissionToMarkAWorklogBilled() ) {
            return false;
        }
        return true;
    }

    /**
     * For the billed_through picker, the Job Sheet and Contract billing modes are excluded, and
     * the exclusion is ANDed onto any criteria already given.
     */
    public Criteria handleReferEntityCriteriaForMSP(Criteria criteria, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        if ("billed_through".equals(referringField.getName())) {
            Criteria modCrit = null;
            modCrit = new Criteria(Column.getColumn("WorklogBillingMode", "BILLINGMODENAME"), "Job Sheet", QueryConstants.NOT_EQUAL);
            modCrit = modCrit.and(new Criteria(Column.getColumn("WorklogBillingMode", "BILLINGMODENAME"), "Contract", QueryConstants.NOT_EQUAL));
            if (criteria != null) {
                criteria = criteria.and(modCrit);
            } else {
                criteria = modCrit;
            }
        }
        return criteria;
    }

    public boolean handleIsAuthorizedForMSP(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception{        
        // Lookups through billed_through or billing_status are refused unless MarkAsBilledAndPaid
        // is on and the user may mark worklogs billed.
        if (info.referringField != null && ("billed_through".equals(info.referringField.getName()) || "billing_status".equals(info.referringField.getName())) && 
                (!ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Worklog", "MarkAsBilledAndPaid") || !MSPDeskUtil.getInstance().hasPermissionToMarkAWorklogBilled())) {
            return false;
        }
            return true;
    }

    /**
     * Compares the two billable flags, so a change in either direction counts.
     */
    public boolean getIsWorklogBillabilityChanged(WorklogBean oldBean, WorklogBean newBean) throws Exception {
        MSPWorklogBean mspOldBean = (MSPWorklogBean) oldBean;
        MSPWorklogBean mspNewBean = (MSPWorklogBean) newBean;

        if (!mspOldBean.isBillable().equals(mspNewBean.isBillable())) {
            return true;
        }
        return false;
    }

    /**
     * Only a change to default_value touches the template; the edited default template is saved in
     * one update.
     */
    public void handleForUDFUpdate(EntityBeanObject udfBean, EntityBeanObject oldUdfBean) throws Exception {
        Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldUdfBean, udfBean);
        if (diff.containsKey("default_value")) {
            DataObject defaultTemplateDO = getDefaultTemplateDO();
            handleUDFDefaultValue(udfBean, defaultTemplateDO, false);
            DataAccessUtil.getInstance().update(defaultTemplateDO);
        }
    }

    /**
     * Removes a deleted field from the "Additional Fields" section and repacks the rest into two
     * columns. For A, B, C, D with B deleted: A goes to (1,1), C to (1,2), D to (2,1). If the
     * section does not exist, nothing is changed.
     */
    public void handleUDFLayoutForDelete(EntityBeanObject udfBean) throws Exception {
        DataObject defaultTemplateDO = getDefaultTemplateDO();
        Row addFieldsSectionRow = defaultTemplateDO.getRow("SectionConfig", new Criteria(Column.getColumn("SectionConfig", "NAME"), "Additional Fields", QueryConstants.EQUAL));
        if (addFieldsSectionRow != null) {
            JSONArray fieldAttributes = new JSONArray(addFieldsSectionRow.getString("FIELDATTRIBUTES"));
            int deletedUDFIndex = -1;
            int curPositionCol = 0;
            int curPositionRow = 0;
            for (int i = 0; i < fieldAttributes.length(); i++) {
                JSONObject udfPosition = fieldAttributes.getJSONObject(i).getJSONObject("position");
                Long udfId = fieldAttributes.getJSONObject(i).getLong("id");
                if (udfId.equals(udfBean.getLong("id"))) {
                    deletedUDFIndex = i;
                } else {
                    // An even column count (0 at the start, or 2 after a full row) opens a new
                    // row; the column then cycles 1, 2, 1, 2.
                    curPositionRow = (curPositionCol % 2 == 0) ? ++curPositionRow : curPositionRow;
                    curPositionCol = (curPositionCol % 2) + 1;
                    udfPosition.put("row", curPositionRow);
                    udfPosition.put("col", curPositionCol);
                }
            }
            // The entry is removed after the loop so the indexes stay stable while positions are
            // being renumbered.
            if (deletedUDFIndex != -1) {
                fieldAttributes.remove(deletedUDFIndex);
            }
            // A section left empty is deleted, not kept as an empty layout block.
            if (fieldAttributes.length() == 0) {
                defaultTemplateDO.deleteRow(addFieldsSectionRow);
            } else {
                addFieldsSectionRow.set("FIELDATTRIBUTES", fieldAttributes);
                defaultTemplateDO.updateRow(addFieldsSectionRow);
            }
            ResourcesUtil.getInstance().update(defaultTemplateDO);
        }
    }

    /**
     * Appends a new field to the "Additional Fields" section at the next free place after the last
     * entry. A last entry at (3,2) puts the new one at (4,1); a last entry at (3,1) puts it at
     * (3,2). With no section or an empty one the field starts at (1,1).
     */
    public void addUDFToDefaultTemplate(EntityBeanObject udfBean) throws Exception {
        DataObject defaultTemplateDO = getDefaultTemplateDO();
        Row addFieldsSectionRow = defaultTemplateDO.getRow("SectionConfig", new Criteria(Column.getColumn("SectionConfig", "NAME"), "Additional Fields", QueryConstants.EQUAL));
        JSONArray fieldAttributes = null;
        int curPositionCol = 0;
        int curPositionRow = 0;
        boolean isUpdate = false;
        defaultTemplateDO.getRow("TemplateDefinition").getLong("TEMPLATE_ID");
        if (addFieldsSectionRow != null) {
            fieldAttributes = new JSONArray(addFieldsSectionRow.getString("FIELDATTRIBUTES"));
            isUpdate = true;
            if (fieldAttributes.length() > 0) {
                JSONObject lastPost = fieldAttributes.getJSONObject(fieldAttributes.length() - 1).getJSONObject("position");
                curPositionCol = lastPost.getInt("col");
                curPositionRow = lastPost.getInt("row");
            }
        } else {
            // The section is created with two columns and mapped into the layout at row 4, column
            // 1, expanded.
            fieldAttributes = new JSONArray();
            Row entityLayoutMapping = defaultTemplateDO.getRow("EntityLayoutMapping");
            addFieldsSectionRow = new Row("SectionConfig");
            addFieldsSectionRow.set("ENTITY_ID", entityLayoutMapping.getLong("ENTITY_ID"));
            addFieldsSectionRow.set("NAME", "Additional Fields");
            addFieldsSectionRow.set("STYLE_PROPERTIES", new JSONObject("{\"section_style\":{},\"field_style\":{}}"));
            addFieldsSectionRow.set("COLUMNCOUNT", 2);

            Row layoutRow = new Row("LayoutSectionMapping");
            layoutRow.set("LAYOUT_ID", entityLayoutMapping.getLong("LAYOUT_ID"));
            layoutRow.set("SECTION_ID", addFieldsSectionRow.get("SECTION_ID"));
            layoutRow.set("POSITION", new JSONObject("{\"row\":4,\"col\":1}"));
            layoutRow.set("COLLAPSED_STATE", "expanded");
            defaultTemplateDO.addRow(layoutRow);
        }
        curPositionRow = (curPositionCol % 2 == 0) ? ++curPositionRow : curPositionRow;
        curPositionCol = (curPositionCol % 2) + 1;
        JSONObject udfJson = new JSONObject().put("name", udfBean.getString("name")).put("mandatory", false);
        udfJson.put("id", udfBean.getLong("id"));
        udfJson.put("position", new JSONObject("{\"col_size\":6}").put("col", curPositionCol).put("row", curPositionRow));
        fieldAttributes.put(udfJson);
        addFieldsSectionRow.set("FIELDATTRIBUTES", fieldAttributes);
        if (isUpdate) {
            defaultTemplateDO.updateRow(addFieldsSectionRow);
        } else {
            defaultTemplateDO.addRow(addFieldsSectionRow);
        }
        // The default value is written into the same DataObject, so layout and default are saved
        // by one update.
        handleUDFDefaultValue(udfBean, defaultTemplateDO, true);
        DataAccessUtil.getInstance().update(defaultTemplateDO);
    }

    /**
     * Only Single Line, Multi Line, Boolean and Numeric fields keep a template default. A non-null
     * default inserts or updates the TemplateFieldValues row, and a null default deletes any
     * existing row.
     */
    private void handleUDFDefaultValue(EntityBeanObject udfBean, DataObject defaultTemplateDO, boolean isAddFlow) throws Exception {
        if ("Single Line".equals(udfBean.getString("field_type"))
                || "Multi Line".equals(udfBean.getString("field_type"))
                || "Boolean".equals(udfBean.getString("field_type"))
                || "Numeric".equals(udfBean.getString("field_type"))) {
            Row defaultValueRow = defaultTemplateDO.getRow("TemplateFieldValues", new Criteria(Column.getColumn("TemplateFieldValues", "FIELD_ID"), udfBean.getLong("id"), QueryConstants.EQUAL));
            if (!udfBean.isNull("default_value")) {
                boolean newRow = false;
                if (defaultValueRow == null) {
                    newRow = true;
                    defaultValueRow = new Row("TemplateFieldValues");
                    defaultValueRow.set("TEMPLATE_ID", defaultTemplateDO.getRow("TemplateDefinition").getLong("TEMPLATE_ID"));
                    defaultValueRow.set("FIELD_ID", udfBean.getLong("id"));
                }
                defaultValueRow.set("DEFAULT_VALUE", udfBean.getString("default_value"));
                if (newRow) {
                    defaultTemplateDO.addRow(defaultValueRow);
                } else {
                    defaultTemplateDO.updateRow(defaultValueRow);
                }
            } else if (defaultValueRow != null) {
                defaultTemplateDO.deleteRow(defaultValueRow);
            }
        }
    }

    /**
     * Loads the default template of the base_worklog entity with its layout mapping, sections and
     * field values. The inner joins need a layout mapping and at least one section, while the left
     * join on field values still returns templates that have no defaults.
     */
    private DataObject getDefaultTemplateDO() throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("TemplateDefinition"));
        sql.addJoin(new Join("TemplateDefinition", "EntityDefinition", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
        sql.addJoin(new Join("TemplateDefinition", "EntityLayoutMapping", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
        sql.addJoin(new Join("EntityLayoutMapping", "SectionConfig", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
        sql.addJoin(new Join("TemplateDefinition", "TemplateFieldValues", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("TemplateDefinition", "*"));
        sql.addSelectColumn(Column.getColumn("EntityDefinition", "*"));
        sql.addSelectColumn(Column.getColumn("EntityLayoutMapping", "*"));
        sql.addSelectColumn(Column.getColumn("SectionConfig", "*"));
        sql.addSelectColumn(Column.getColumn("TemplateFieldValues", "*"));

        Criteria moduleCriteria = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "base_worklog", QueryConstants.EQUAL);
        sql.setCriteria(moduleCriteria.and(new Criteria(Column.getColumn("TemplateDefinition", "IS_DEFAULT"), true, QueryConstants.EQUAL)));
        return DataAccessUtil.getInstance().get(sql);
    }
}
