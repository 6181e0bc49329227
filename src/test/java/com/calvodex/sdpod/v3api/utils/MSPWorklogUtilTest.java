/*
 * Exercises MSPWorklogUtil and the request_worklog API on request 5. It covers form and list meta,
 * operational hours, rounding and hourly cost, billing permissions, the IIF export, billing rows
 * on add and update, worklog type maps, timesheet freezing, and the placement of user-defined
 * fields in the default template. tech, contract, charge and config seed the store. call and write
 * send API requests through the handler, navigated as /requests/5/worklogs. main is not a test:
 * the IIF test starts it in a child JVM so the export runs from a working directory of its own.
 */
package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.*;
import com.calvodex.sdpod.v3api.bean.*;
import com.calvodex.sdpod.v3api.entity.*;
import com.calvodex.sdpod.v3api.entity.validator.MSPWorklogRuleValidator;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.test.StoreTestSupport;

public class MSPWorklogUtilTest extends StoreTestSupport {
	/**
	 * The cast holds only while WorklogUtil.getInstance returns the MSP subclass. Any other
	 * instance fails here with a ClassCastException.
	 */
	private static MSPWorklogUtil util() {
		return (MSPWorklogUtil) WorklogUtil.getInstance();
	}

	private static void tech(long userId, String... roles) throws Exception {
		// Each call adds a technician row and makes it the current user. Every role becomes one
		// UserRoles row, so calling with no roles gives a roleless technician.
		Store.insert("AaaUser", "USER_ID", userId, "FIRST_NAME", "Ann", "ISTECHNICIAN", true);
		for (String role : roles) {
			Store.insert("UserRoles", "USER_ID", userId, "ROLE_NAME", role);
		}
		MDHThreadLocal.setUserId(userId);
	}

	private static void config(String category, String parameter, Object value) throws Exception {
		// Values are stored as strings, so true is kept as "true".
		Store.insert("GlobalConfig", "CATEGORY", category, "PARAMETER", parameter, "PARAMVALUE", String.valueOf(value));
	}

	private static void contract(long id, String planType, boolean techCharges, Long roundOff) throws Exception {
		// The plan and the contract share one id. Every contract belongs to account 1 in USD, is
		// active, and doesn't allow time modification.
		Store.insert("ServicePlan", "SERVICEPLANID", id, "PLANTYPE", planType, "ALLOWTIMEMODIFY", false, "ALLOWTECHCHARGES", techCharges, "ROUNDOFFBLOCK", roundOff);
		Store.insert("AccountContract", "CONTRACTID", id, "ACCOUNTID", 1L, "CONTRACTNAME", "Gold", "CURRENCY", "USD", "SERVICEPLANID", id, "ISACTIVE", true);
	}

	private static void charge(long id, long requestId, Long end) throws Exception {
		// Every charge is by technician 3, lasts 2700000 ms (45 minutes) and has the same created
		// time. A null end leaves ENDTIME unset.
		Store.insert("ChargesTable", "CHARGEID", id, "TECHNICIANID", 3L, "TIMESPENT", 2700000L, "CREATEDTIME", 1705320000000L, "ENDTIME", end);
		Store.insert("WorkOrderToCharge", "CHARGEID", id, "WORKORDERID", requestId);
	}

	private static void assertAbsent(JSONObject meta, String... names) {
		for (String name : names) {
			// The field name is passed as the failure message, so a failure shows which field was
			// still present.
			assertFalse(meta.getJSONObject("fields").has(name), name);
		}
	}

	private static MSPWorklogBean bean(String json) {
		return new MSPWorklogBean("request_worklog", new JSONObject(json));
	}

	/** The data of a request on request 5's worklogs, with the param, through the request entry. */
	private static Object call(String operation, Long worklogId, String param, String value) throws Exception {
		// The operation argument is passed as the convenience operation of a GET, such as
		// metainfo, _history or allowed_values. The single param is wrapped in a one-element
		// array, the shape of a servlet parameter map.
		APIRequest request = new APIRequest("request_worklog", EntityOperation.GET, worklogId, operation, null);
		request.navigationInfo = SDPAPIUtil.getNavigationInfo("/requests/5/worklogs");
		request.inputData.setParams(Map.of(param, new String[] { value }));
		request.entity.getHandlerInstance().handleAPICall(request);
		return request.result.er.getData();
	}

	private static JSONObject meta(Long worklogId, String context) throws Exception {
		return ((JSONObject) call("metainfo", worklogId, "context", context)).getJSONObject("metainfo");
	}

	@Test
	void formMetaOfAnHourlyContractCarriesItsDefaultsAndLocks() throws Exception {
		// Technician 3 may change billability, view contracts and view total cost. Contract 7 is
		// hourly with technician charges, and request 5, created at 1000, is linked to it.
		tech(3, "ModifyWorklogBillable", "ViewBillingContract", "ViewTotalCost");
		contract(7, "Charge Per Hour", true, null);
		Store.insert("WorkOrder", "WORKORDERID", 5L, "CREATEDTIME", 1000L);
		Store.insert("WorkOrderToContract", "WORKORDERID", 5L, "CONTRACTID", 7L);
		JSONObject meta = meta(null, "form");
		assertEquals("USD", meta.query("/contractInfo/currency"));
		// Plan type Charge Per Hour is reported as Hour Based.
		assertEquals("Hour Based", meta.query("/contractInfo/contract_type"));
		assertEquals("Gold", meta.query("/fields/accountcontract/default_value/contractname"));
		// The linked contract is both the default and locked. Start time defaults to the request's
		// creation time of 1000, since no earlier worklog exists.
		assertEquals(true, meta.query("/fields/accountcontract/read_only"));
		assertEquals(true, meta.query("/fields/operational_time_spent/read_only"));
		assertEquals(true, meta.query("/fields/is_billable/default_value"));
		assertEquals(false, meta.query("/fields/is_billable/read_only"));
		assertEquals(1000L, meta.query("/fields/start_time/default_value/value"));
		assertTrue(meta.query("/fields/total_cost") != null && meta.query("/fields/additional_cost_items") != null);
		assertAbsent(meta, "owner_cost", "billed_through", "billable_time", "additional_cost_items_conf");
	}

	@Test
	void formMetaWithoutContractDropsContractFieldsAndStartsAfterTheLastWorklog() throws Exception {
		tech(3, "SDAdmin");
		// DefaultNonBillable makes is_billable default to false.
		config("WorkLog", "DefaultNonBillable", true);
		// Charge 11 on request 5 ends at 4102444800000, and both start and end default to that
		// value, so a new worklog starts where the last one stopped.
		charge(11, 5, 4102444800000L);
		JSONObject meta = meta(null, "form");
		assertFalse(meta.has("contractInfo"));
		assertEquals(false, meta.query("/fields/is_billable/default_value"));
		assertEquals(4102444800000L, meta.query("/fields/start_time/default_value/value"));
		assertEquals(4102444800000L, meta.query("/fields/end_time/default_value/value"));
		// With no contract linked, contractInfo and the contract-dependent fields are dropped,
		// while owner_cost is offered.
		assertAbsent(meta, "accountcontract", "billable_time", "operational_time_spent", "additional_cost_items");
		assertTrue(meta.query("/fields/owner_cost") != null);
	}

	@Test
	void formMetaOfAFrozenIncidentWorklogIsReadOnlyWithMandatoryType() throws Exception {
		tech(3, "SDAdmin");
		// Worklog 11 is tied to incident contract 8 and marked paid. MarkAsFreezed is PAID and the
		// type is mandated, so the whole form comes back read-only.
		contract(8, "Incident Based", false, null);
		Store.insert("WorklogToContract", "CHARGEID", 11L, "CONTRACTID", 8L);
		Store.insert("WorkLogCharges", "CHARGEID", 11L, "BILLPAID", true);
		config("WorkLog", "MarkAsFreezed", "PAID");
		config("WORKLOG", "Mandate_WorklogType", true);
		charge(11, 5, 4000L);
		Store.insert("WorkOrder", "WORKORDERID", 5L, "CREATEDTIME", 1000L);
		// The static feature switch is set for this test only and reset in finally, because other
		// tests in the same JVM read it.
		FeatureConfigurator.IS_WORKLOG_TYPE_MANDATORY_ENABLED = true;
		try {
			JSONObject meta = meta(11L, "form");
			assertEquals(true, meta.get("read_only"));
			assertEquals("Incident Based", meta.query("/contractInfo/contract_type"));
			assertEquals(true, meta.query("/fields/type/mandatory"));
			assertAbsent(meta, "accountcontract", "is_billable", "operational_time_spent", "additional_cost_items");
		} finally {
			FeatureConfigurator.IS_WORKLOG_TYPE_MANDATORY_ENABLED = false;
		}
	}

	@Test
	void listMetaForAnAccountManagerKeepsOnlyTheirFields() throws Exception {
		tech(4, "SDAccountManager");
		// Account manager 4 sees exactly six list fields. A roleless technician 3 then lacks
		// operational_time_spent but still has owner_cost.
		assertEquals(Set.of("description", "end_time", "owner", "start_time", "time_spent", "type"), meta(null, "list").getJSONObject("fields").keySet());
		tech(3);
		JSONObject meta = meta(null, "list");
		assertAbsent(meta, "operational_time_spent");
		assertTrue(meta.query("/fields/owner_cost") != null);
	}

	@Test
	void operationalHoursAreReadPerSiteAndCached() throws Exception {
		// Site 1 is open from 00:00 to 23:59 on all seven days. Site 2 is open from 09:00 to 17:00
		// on days 1 to 5 only.
		Store.insert("HoursOfOperation", "SITEID", 1L, "STARTTIME", "00:00:00", "ENDTIME", "23:59:00");
		Store.insert("HoursOfOperation", "SITEID", 2L, "STARTTIME", "09:00:00", "ENDTIME", "17:00:00");
		for (int day = 1; day <= 7; day++) {
			Store.insert("DaysOfOperation", "SITEID", 1L, "DAYOFWEEK", day, "ISWORKING", true);
			Store.insert("DaysOfOperation", "SITEID", 2L, "DAYOFWEEK", day, "ISWORKING", day <= 5);
		}
		assertTrue(util().is7DaysWeek(1L));
		// After is7DaysWeek for site 1, the IS24HOURS cache already holds TRUE for it, so an end
		// of 23:59 counts as 24 hours.
		assertEquals(Boolean.TRUE, CacheUtil.getFromCache("IS24HOURS", 1L));
		// The extra working row has no DAYOFWEEK. With it added, site 1 no longer counts as a
		// seven day week.
		Store.insert("DaysOfOperation", "SITEID", 1L, "ISWORKING", true);
		assertFalse(util().is7DaysWeek(1L));
		assertFalse(util().is24Hours(2L));
		assertFalse(util().is7DaysWeek(2L));
	}

	@Test
	void timeIsRoundedToTheContractBlockAndCostedByTheHour() throws Exception {
		contract(7, "Charge Per Hour", true, 15L);
		// 1200000 ms is 20 minutes. Contract 7's 15 minute block rounds it up to 30 minutes
		// (1800000 ms), and with no contract it stays as it is. 5400000 ms is 1.5 hours, which at
		// 40 per hour costs 60.0.
		assertEquals(1800000L, util().getRoundedWorkLogTime(1200000L, 7L));
		assertEquals(1200000L, util().getRoundedWorkLogTime(1200000L, null));
		assertEquals(60.0, util().computeHourlyCost(5400000L, 40.0));
	}

	@Test
	void markingBilledNeedsTheSettingThePermissionAndABillingChange() throws Exception {
		tech(3, "MarkWorklogBilled");
		Map<String, FieldDiff> statusDiff = Map.of("billing_status", new FieldDiff("Unbilled", "Billed"));
		Map<String, FieldDiff> paidDiff = Map.of("is_paid", new FieldDiff(false, true));
		// MarkWorklogBilled alone is not enough; MarkAsBilledAndPaid must also be on before a
		// billing status change is allowed. A paid change sent with a description is refused until
		// MarkAsFreezed reads "paid", while a null diff on a paid bean passes.
		assertFalse(util().isMarkAsBilledAllowed(statusDiff, bean("{}")));
		config("WORKLOG", "MarkAsBilledAndPaid", true);
		assertTrue(util().isMarkAsBilledAllowed(statusDiff, bean("{}")));
		assertFalse(util().isMarkAsBilledAllowed(paidDiff, bean("{is_paid:true,description:x}")));
		assertTrue(util().isMarkAsBilledAllowed(null, bean("{is_paid:true}")));
		config("WorkLog", "MarkAsFreezed", "paid");
		assertTrue(util().isMarkAsBilledAllowed(paidDiff, bean("{is_paid:true,description:x}")));
	}

	@Test
	void requestersSeeOnlyBillableTime() throws Exception {
		// callAs with no role gives a user limited to billable time. Technician 3 is not limited.
		callAs(2);
		assertTrue(util().isUserRestrictedToViewOnlyBillableTime());
		tech(3);
		assertFalse(util().isUserRestrictedToViewOnlyBillableTime());
	}

	/** Run in a JVM of its own by the IIF test: fills the store and writes the file for the ids. */
	public static void main(String[] args) throws Exception {
		// Seeds request 5 of account 1 with charge 11, which lasts 5400000 ms and has type Onsite.
		// Also seeds charge 12 of 2700000 ms on task 8, which has no type.
		Store.insert("AaaUser", "USER_ID", 3L, "FIRST_NAME", "Ann");
		Store.insert("AccountDefinition", "ORG_ID", 1L, "ORG_NAME", "Acme");
		Store.insert("WorkOrder", "WORKORDERID", 5L, "TITLE", "Printer down");
		Store.insert("WorkOrderAccountMapping", "WORKORDERID", 5L, "ACCOUNTID", 1L);
		Store.insert("TaskDetails", "TASKID", 8L, "TITLE", "Swap toner");
		Store.insert("WorkLogTypeDefinition", "WORKLOGTYPEID", 2L, "NAME", "Onsite");
		Store.insert("ChargesTable", "CHARGEID", 11L, "TECHNICIANID", 3L, "TIMESPENT", 5400000L, "WORKLOGTYPEID", 2L, "CREATEDTIME", 1705320000000L);
		Store.insert("WorkOrderToCharge", "CHARGEID", 11L, "WORKORDERID", 5L);
		Store.insert("ChargesTable", "CHARGEID", 12L, "TECHNICIANID", 3L, "TIMESPENT", 2700000L, "CREATEDTIME", 1705320000000L);
		Store.insert("TaskToCharge", "CHARGEID", 12L, "TASKID", 8L);
		// The export for the unknown id 99 comes first, then the export for the ids passed in.
		// Both results are printed on one line, separated by a space, for the parent test to read.
		String empty = MSPWorklogUtil.getInstance().generatingIIFFile(3L, new String[] { "99" }, SDResourceBundle.getInstance());
		System.out.print(empty + " " + MSPWorklogUtil.getInstance().generatingIIFFile(3L, args, SDResourceBundle.getInstance()));
	}

	@Test
	void iifFileListsTheChargesUnderTheWorkingDirectorysParent(@TempDir Path dir) throws Exception {
		Path work = Files.createDirectory(dir.resolve("bin"));
		// The child runs main with the current class path, working directory dir/bin, and charge
		// ids 11 and 12.
		Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), MSPWorklogUtilTest.class.getName(), "11", "12").directory(work.toFile()).start();
		// Token 0 is the result for id 99 and token 1 names the exported file.
		String[] results = new String(child.getInputStream().readAllBytes()).trim().split(" ");
		assertEquals(0, child.waitFor());
		assertEquals("empty", results[0]);
		// The file lands in IIF_File under the parent of the child's working directory, named by
		// the returned value plus .iif.
		List<String> lines = Files.readAllLines(dir.resolve("IIF_File").resolve(results[1] + ".iif"));
		assertEquals("\"!TIMEACT\"\t\"DATE\"\t\"JOB\"\t\"EMP\"\t\"ITEM\"\t\"DURATION\"\t\"NOTE\"\t\"BILLINGSTATUS\"", lines.get(0));
		// The request charge shows 01:30, with the account name as JOB and Onsite as ITEM. The
		// task charge has empty JOB and ITEM and shows 00:45. Both notes name the request or task
		// id and its title, and both rows end with billing status 1.
		assertTrue(lines.contains("\"TIMEACT\"\t\"01/15/2024\"\t\"Acme\"\t\"Ann\"\t\"Onsite\"\t\"01:30\"\t\"RequestID:5 Printer down\"\t1"), lines.toString());
		assertTrue(lines.contains("\"TIMEACT\"\t\"01/15/2024\"\t\"\"\t\"Ann\"\t\"\"\t\"00:45\"\t\"TaskID:8 Swap toner\"\t1"), lines.toString());
	}

	@Test
	void anAddUnderAContractWritesItsBillingRowsAndIsListedWithTheRequest() throws Exception {
		tech(3, "SDAdmin");
		// Charge 11 is on request 5 and charge 13 on request 6, so the listing of request 5 must
		// leave charge 13 out.
		contract(7, "Charge Per Hour", true, null);
		charge(11, 5, null);
		charge(13, 6, null);
		long id = write(null, "{accountcontract:{id:7},owner_cost:20,other_cost:2.5,time_spent:60000}").getLong("id");
		// TOTALCOST 22.5 is owner_cost 20 plus other_cost 2.5.
		assertEquals(22.5, DataAccess.get("WorkLogCharges", null).getFirstValue("WorkLogCharges", "TOTALCOST"));
		assertEquals(7L, DataAccess.get("WorklogToContract", null).getFirstValue("WorklogToContract", "CONTRACTID"));
		assertEquals(1705320000000L, util().getWorkLogCreationTime(11L));
		// The list for request 5 holds charge 11 first and then the new worklog, which carries
		// time_spent 60000.
		JSONArray worklogs = util().getWorklogList(5L);
		assertEquals(2, worklogs.length());
		assertEquals(id, worklogs.getJSONObject(1).getLong("id"));
		assertEquals(60000L, worklogs.getJSONObject(1).getLong("time_spent"));
	}

	@Test
	void worklogTypeMapsListActiveTypesByNameAndResolveDeletedOnes() throws Exception {
		Store.insert("WorkLogTypeDefinition", "WORKLOGTYPEID", 1L, "NAME", "Remote", "ISDELETED", false);
		// Type 2 has no ISDELETED value and counts as active. Type 3 is deleted, so it appears
		// only in the reverse map from name to id. The expected strings also fix each map's
		// iteration order.
		Store.insert("WorkLogTypeDefinition", "WORKLOGTYPEID", 2L, "NAME", "Onsite");
		Store.insert("WorkLogTypeDefinition", "WORKLOGTYPEID", 3L, "NAME", "Old", "ISDELETED", true);
		assertEquals("{2=Onsite, 1=Remote}", util().getAllWorkLogTypes().toString());
		assertEquals("{Old=3, Onsite=2, Remote=1}", util().getAllWorkLogTypesRevMap().toString());
	}

	@Test
	void aWorklogInASubmittedOrApprovedTimesheetIsFrozen() throws Exception {
		// Approved timesheet 4 holds charge 11 and open timesheet 5 holds charge 12. A null charge
		// id is never frozen.
		rows("Timesheet", "TIMESHEETID", "STATUS", 4L, "Approved", 5L, "Open");
		rows("TimesheetToCharge", "TIMESHEETID", "CHARGEID", 4L, 11L, 5L, 12L);
		assertTrue(util().checkTimeSheetFreezed(11L));
		assertFalse(util().checkTimeSheetFreezed(12L));
		assertFalse(util().checkTimeSheetFreezed(null));
	}

	@Test
	void nullTimeIsAllowedUnderAContractOnly() {
		assertTrue(util().isNullTimeEntryAllowed(bean("{accountcontract:{id:7}}")));
		assertFalse(util().isNullTimeEntryAllowed(bean("{}")));
	}

	@Test
	void accountManagersWithViewWorkLogMayOnlyRead() throws Exception {
		// Without ViewWorkLog an account manager is refused even a GET. With it, allowed_values
		// for template may be read, but not owner, and UPDATE stays refused.
		tech(4, "SDAccountManager");
		assertFalse(util().isAccManagerAllowedForOperation(EntityOperation.GET, null, null));
		Store.insert("UserRoles", "USER_ID", 4L, "ROLE_NAME", "ViewWorkLog");
		assertTrue(util().isAccManagerAllowedForOperation(EntityOperation.GET, "allowed_values", "template"));
		assertFalse(util().isAccManagerAllowedForOperation(EntityOperation.GET, "allowed_values", "owner"));
		assertFalse(util().isAccManagerAllowedForOperation(EntityOperation.UPDATE, null, null));
	}

	/** A worklog of request 5 added (no id) or updated through the request entry: the worklog handler runs the billing step. */
	private static JSONObject write(Long id, String json) throws Exception {
		// The operation is ADD when no id is given and UPDATE otherwise.
		APIRequest request = new APIRequest("request_worklog", id == null ? EntityOperation.ADD : EntityOperation.UPDATE, id, null, new JSONObject().put("request_worklog", new JSONObject(json)));
		request.navigationInfo = SDPAPIUtil.getNavigationInfo("/requests/5/worklogs");
		request.entity.getHandlerInstance().handleAPICall(request);
		return (JSONObject) request.result.er.getData();
	}

	@Test
	void billingRowsFollowTheContractAndItsPlan() throws Exception {
		// Charge 11 starts on hourly contract 7 without technician charges, with a total of 1.0, a
		// DiffRequestCharges row and an AddRequestCharges row of 5.0.
		callAs(1, "SDAdmin");
		contract(7, "Charge Per Hour", false, null);
		contract(8, "Incident Based", true, null);
		charge(11, 5, null);
		Store.insert("WorklogToContract", "CHARGEID", 11L, "CONTRACTID", 7L);
		Store.insert("WorkLogCharges", "CHARGEID", 11L, "TOTALCOST", 1.0);
		Store.insert("DiffRequestCharges", "CHARGEID", 11L);
		Store.insert("AddRequestCharges", "REQUESTCHARGEID", 11L, "AMOUNT", 5.0);
		// Moving to incident contract 8 with costs 60 and 15 gives a total of 75.0. The later
		// description-only update leaves the total and contract as they were. DiffRequestCharges
		// is emptied and AddRequestCharges is kept.
		write(11L, "{accountcontract:{id:8},owner_cost:60,other_cost:15}");
		write(11L, "{description:x}");
		assertEquals(75.0, DataAccess.get("WorkLogCharges", null).getFirstValue("WorkLogCharges", "TOTALCOST"));
		assertEquals(8L, DataAccess.get("WorklogToContract", null).getFirstValue("WorklogToContract", "CONTRACTID"));
		assertTrue(DataAccess.get("DiffRequestCharges", null).isEmpty());
		assertFalse(DataAccess.get("AddRequestCharges", null).isEmpty());
		// Clearing the contract drops total_cost from the response and empties both WorkLogCharges
		// and AddRequestCharges.
		assertFalse(write(11L, "{accountcontract:null}").has("total_cost"));
		assertTrue(DataAccess.get("WorkLogCharges", null).isEmpty());
		assertTrue(DataAccess.get("AddRequestCharges", null).isEmpty());
	}

	@Test
	void billingFieldsOfHistoryAndAllowedValuesNeedTheBillingPermission() throws Exception {
		tech(3);
		assertTrue(util().getRuleValidator(Entity.getByName("request_worklog"), bean("{}"), "form") instanceof MSPWorklogRuleValidator);
		assertFalse(util().isWorkLogTypeMandatory());
		// Worklog 11 gets two update_worklog history rows, one for Billingstatus and one for
		// Description.
		for (String field : new String[] { "Billingstatus", "Description" }) {
			Store.insert("EntityHistory", "ENTITYNAME", "request_worklog", "ENTITYID", 11L, "OPERATION", "update_worklog", "FIELDNAME", field);
		}
		// Without billing permission, the history shows only the Description change. For
		// update_request, the billing field check passes even for this roleless technician.
		assertEquals("[Description]", ((JSONArray) call("_history", 11L, "context", "list")).toList().stream().map(d -> ((Map) d).get("field")).toList().toString());
		assertTrue(util().hasBillingFieldsPermissionForHistoryView("update_request", "Billedthrough"));
		rows("WorklogBillingMode", "BILLINGMODEID", "BILLINGMODENAME", 1L, "Job Sheet", 2L, "Contract", 3L, "Invoice");
		// Without billing permission, allowed_values for billed_through fails with status 4002.
		// With MarkWorklogBilled and MarkAsBilledAndPaid, only mode 3 is offered, and both history
		// rows show.
		assertEquals(4002, assertThrows(SDPAPIException.class, () -> call("allowed_values", null, "field", "billed_through")).getStatusCode());
		Store.insert("UserRoles", "USER_ID", 3L, "ROLE_NAME", "MarkWorklogBilled");
		config("Worklog", "MarkAsBilledAndPaid", true);
		assertEquals("[3]", call("allowed_values", null, "field", "billed_through").toString());
		assertEquals(2, ((JSONArray) call("_history", 11L, "context", "list")).length());
		// Billability counts as changed when is_billable differs. A bean without is_billable
		// compared with true counts as unchanged.
		assertTrue(util().getIsWorklogBillabilityChanged(bean("{is_billable:true}"), bean("{is_billable:false}")));
		assertFalse(util().getIsWorklogBillabilityChanged(bean("{}"), bean("{is_billable:true}")));
	}

	/** The default worklog template with its first section. */
	public static void worklogTemplate() throws Exception {
		// Sets up entity 30 as base_worklog with default template 40, layout 50, and a first
		// section, Worklog Details, of two columns.
		Store.insert("EntityDefinition", "ENTITY_ID", 30L, "API_NAME", "base_worklog");
		Store.insert("TemplateDefinition", "TEMPLATE_ID", 40L, "ENTITY_ID", 30L, "IS_DEFAULT", true);
		Store.insert("EntityLayoutMapping", "LAYOUT_ID", 50L, "ENTITY_ID", 30L, "TEMPLATE_ID", 40L);
		Store.insert("SectionConfig", "ENTITY_ID", 30L, "NAME", "Worklog Details", "COLUMNCOUNT", 2);
	}

	private static EntityBeanObject udf(long id, String type, Object defaultValue) {
		// A null default becomes JSONObject.NULL, so the default_value key is present but null.
		return new EntityBeanObject("udf_field", new JSONObject().put("id", id).put("name", "udf_" + id).put("field_type", type).put("default_value", defaultValue == null ? JSONObject.NULL : defaultValue));
	}

	private static String positions() throws Exception {
		// Reads the Additional Fields section's FIELDATTRIBUTES. A missing section gives "[]", and
		// each field is rendered as id@row,col.
		Row section = DataAccess.get("SectionConfig", new Criteria(Column.getColumn("SectionConfig", "NAME"), "Additional Fields", 0)).getFirstRow("SectionConfig");
		JSONArray positions = new JSONArray();
		for (Object field : section == null ? new JSONArray() : new JSONArray(section.getString("FIELDATTRIBUTES"))) {
			JSONObject position = ((JSONObject) field).getJSONObject("position");
			positions.put(((JSONObject) field).getLong("id") + "@" + position.getInt("row") + "," + position.getInt("col"));
		}
		return positions.toString();
	}

	private static Object defaultValueOf(long fieldId) throws Exception {
		return DataAccess.get("TemplateFieldValues", new Criteria(Column.getColumn("TemplateFieldValues", "FIELD_ID"), fieldId, 0)).getFirstValue("TemplateFieldValues", "DEFAULT_VALUE");
	}

	@Test
	void fieldsFillTheTwoColumnLayoutAndAreRepackedOnDelete() throws Exception {
		worklogTemplate();
		// Fields fill row 1 column 1, then row 1 column 2, then row 2 column 1 of a single
		// Additional Fields section, with one LayoutSectionMapping row.
		util().addUDFToDefaultTemplate(udf(61, "Single Line", "n/a"));
		util().addUDFToDefaultTemplate(udf(62, "Pick List", "x"));
		util().addUDFToDefaultTemplate(udf(63, "Numeric", null));
		assertEquals("[\"61@1,1\",\"62@1,2\",\"63@2,1\"]", positions());
		assertEquals(1, DataAccess.get("LayoutSectionMapping", null).size("LayoutSectionMapping"));
		assertEquals("n/a", defaultValueOf(61));
		// Pick List default x is not stored as a template default, unlike Single Line n/a.
		assertNull(defaultValueOf(62));
		// handleForUDFUpdate takes the new bean before the old one. Setting field 63's default to
		// 5 stores "5", and clearing field 61's default removes it.
		util().handleForUDFUpdate(udf(63, "Numeric", "5"), udf(63, "Numeric", null));
		util().handleForUDFUpdate(udf(61, "Single Line", null), udf(61, "Single Line", "n/a"));
		assertEquals("5", defaultValueOf(63));
		assertNull(defaultValueOf(61));
		// Deleting field 61 packs fields 62 and 63 into row 1. Once every field is deleted, the
		// Additional Fields section goes too, leaving only Worklog Details.
		util().handleUDFLayoutForDelete(udf(61, "Single Line", null));
		assertEquals("[\"62@1,1\",\"63@1,2\"]", positions());
		util().handleUDFLayoutForDelete(udf(62, "Pick List", null));
		util().handleUDFLayoutForDelete(udf(63, "Numeric", null));
		assertEquals("[]", positions());
		assertEquals(1, DataAccess.get("SectionConfig", null).size("SectionConfig"));
	}
}
