/*
 * Serves the dc_association convenience calls. It joins AccountDefinition to DCAssociation for the
 * account lists and counts, and asks the UEM server through MSPDCAPIChannel for its customers.
 * After the server accepts a mapping, it keeps DCAssociation in step with it. Every answer is
 * wrapped by result into a dc_association response. A mapping always goes to the server first, and
 * local rows change only after the server reports success.
 */
package com.calvodex.sdpod.v3api.utils.asset;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.servicedesk.asset.dc.DCAPIException;
import com.calvodex.servicedesk.asset.dc.MSPDCAPIChannel;
import com.calvodex.servicedesk.asset.util.MSPDCBundlingUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The convenience operations of the dc_association entity: accounts mapped to customers of the
 * UEM (DC) server (DCAssociation rows) or not, their counts, the server's customers, and new
 * mappings made on the server and kept here.
 */
public class DCCustomerConvenienceOpUtil {
	private static DCCustomerConvenienceOpUtil util = null;

	public static DCCustomerConvenienceOpUtil getInstance() {
		if (util == null) {
			util = new DCCustomerConvenienceOpUtil();
		}
		return util;
	}

	/** Every count at once: total, mapped and unmapped accounts, and the server's customers. */
	public APIResult getAllCount(APIRequest apiRequest) throws Exception {
		// Each account count reruns getAccounts, so one call makes three account queries plus the
		// server calls of countCustomers, all as separate reads.
		JSONObject counts = new JSONObject().put("total_accounts", getAccounts(null).length()).put("mapped_accounts", getAccounts(true).length()).put("unmapped_accounts", getAccounts(false).length());// No I18N
		return result(counts.put("total_customers", countCustomers()));// No I18N
	}

	public APIResult getUnmappedAccounts(APIRequest apiRequest) throws Exception {
		return result(getAccounts(false));
	}

	public APIResult getMappedAccounts(APIRequest apiRequest) throws Exception {
		return result(getAccounts(true));
	}

	public APIResult getTotalAccounts(APIRequest apiRequest) throws Exception {
		return result(new JSONObject().put("total_accounts", getAccounts(null).length()));// No I18N
	}

	public APIResult getTotalCustomers() throws Exception {
		return result(new JSONObject().put("total_customers", countCustomers()));// No I18N
	}

	/**
	 * Maps the input's account ({"account": {"id"}, "customer_id"}) to the server's customer, or to
	 * a new customer of the account's name when no customer_id is given, in place of the account's
	 * earlier mapping (its earlier customer is untied on the server) and of another account's mapping
	 * to that customer. A refusal of the server throws.
	 */
	public APIResult addAccountMapping(APIRequest apiRequest) throws Exception {
		// The input object sits under the called entity's name, and its account.id is required:
		// getLong throws without it.
		JSONObject input = apiRequest.inputData.getInputJSON().getJSONObject(apiRequest.entity.getName());
		Long accountId = input.getJSONObject("account").getLong("id");// No I18N
		// The account's stored name is sent with its id, so a new customer made by the server can
		// carry that name.
		JSONObject mapping = new JSONObject().put("IntegratedCustomerId", accountId).put("customerName", DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL), "ORG_NAME"));// No I18N
		// Without customer_id the server picks the customer, and the customerId in its reply is
		// the one stored here.
		if (input.has("customer_id")) {// No I18N
			mapping.put("customerId", input.getLong("customer_id"));// No I18N
		}
		JSONObject response = MSPDCAPIChannel.getInstance().addUpdateMapCustomerApi(mapping);
		// Any status other than "success" stops here, before any local row changes, and the
		// server's error text goes into the exception.
		if (!"success".equals(response.optString("status"))) {// No I18N
			throw new DCAPIException("The UEM server did not map the account: " + response.optString("error"), 3L);// No I18N
		}
		Criteria accountCrit = new Criteria(Column.getColumn("DCAssociation", "ACCOUNTID"), accountId, QueryConstants.EQUAL);// No I18N
		Object oldCustomerId = DBUtilities.getInstance().getResultObject("DCAssociation", accountCrit, "CUSTOMERID");// No I18N
		// The earlier customer is untied on the server only when it differs from the new one. If
		// account 7 held customer 3 and the server returns 5, customer 3 is deleted there; a reply
		// of 3 leaves it in place.
		if (oldCustomerId != null && response.getLong("customerId") != ((Number) oldCustomerId).longValue()) {// No I18N
			MSPDCAPIChannel.getInstance().deleteAccountIntegrated(new JSONObject().put("customerId", oldCustomerId));// No I18N
		}
		// The customer leaves any other account that held it, as on the server.
		DataAccessUtil.getInstance().delete(accountCrit.or(new Criteria(Column.getColumn("DCAssociation", "CUSTOMERID"), response.getLong("customerId"), QueryConstants.EQUAL)));// No I18N
		// After the delete, the pair (7, 5) from the example above becomes the only row for that
		// account and for that customer.
		Row row = new Row("DCAssociation");// No I18N
		row.set("ACCOUNTID", accountId);
		row.set("CUSTOMERID", response.getLong("customerId"));// No I18N
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
		// The reply echoes the account and the customer id the server chose.
		return result(new JSONObject().put("account", new JSONObject().put("id", accountId)).put("customer_id", response.getLong("customerId")));// No I18N
	}

	/** The accounts ({"id", "name", "customer_id"}): mapped ones, unmapped ones, or all for null. */
	private JSONArray getAccounts(Boolean mapped) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AccountDefinition"));// No I18N
		// A left join keeps accounts with no association, which the unmapped list needs.
		sq.addJoin(new Join("AccountDefinition", "DCAssociation", new String[] { "ORG_ID" }, new String[] { "ACCOUNTID" }, Join.LEFT_JOIN));// No I18N
		if (mapped != null) {
			// The mapped flag picks the comparator applied to the joined ACCOUNTID against null. A
			// null argument sets no criteria, so every account is returned.
			sq.setCriteria(new Criteria(Column.getColumn("DCAssociation", "ACCOUNTID"), null, mapped ? 1 : 0));// No I18N
		}
		DataObject dobj = DataAccessUtil.getInstance().get(sq);
		JSONArray accounts = new JSONArray();
		Iterator<Row> rows = dobj.getRows("AccountDefinition");// No I18N
		while (rows.hasNext()) {
			Row account = rows.next();
			// The association is looked up within the fetched DataObject rather than by a new
			// query.
			Row association = dobj.getRow("DCAssociation", new Criteria(Column.getColumn("DCAssociation", "ACCOUNTID"), account.getLong("ORG_ID"), QueryConstants.EQUAL));// No I18N
			// Unmapped accounts get customer_id as JSON null, so the key is still present in the
			// output.
			accounts.put(new JSONObject().put("id", account.getLong("ORG_ID")).put("name", account.getString("ORG_NAME")).put("customer_id", association == null ? JSONObject.NULL : association.getLong("CUSTOMERID")));// No I18N
		}
		return accounts;
	}

	/** The server's customers, mapped to an account or not (several on one account count each). */
	private int countCustomers() throws Exception {
		// The total adds the server's unmapped customers to the customers that MSPDCBundlingUtil
		// gives for the current user's UEM API key.
		return MSPDCAPIChannel.getInstance().getUnMappedCustomer().size() + MSPDCBundlingUtil.getInstance().getECCustomers(true, MSPDCAPIChannel.getInstance().getAPIKeyOfDCForUser(), null).length();
	}

	private APIResult result(Object data) {
		// Every operation answers under the dc_association entity, whichever call was made.
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("dc_association");// No I18N
		er.setData(data);
		return new APIResult(er);
	}
}
