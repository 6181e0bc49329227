/*
 * Checks that a site whose technicians setting refers to another site maps that site's technicians
 * to the site's account 5 in TechnicianAccountMapping, and that settings come back in the
 * response. send runs a site named HQ under account 5 through the handler and returns the written
 * site, and write wraps it with a technicians setting. mappings counts the rows for one technician
 * under account 5.
 */
package com.calvodex.sdpod.v3api.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Store;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.test.StoreTestSupport;

class MSPSiteEntityListenerTest extends StoreTestSupport {

	/** A site of account 5 written through the request entry, its technicians from the referred site (its own when null); gives its id. */
	private static long write(EntityOperation op, Long siteId, Long referSite) throws Exception {
		// A null referred site gives mode own. Otherwise the mode is refer, with that site's id.
		JSONObject technicians = referSite == null ? new JSONObject().put("mode", "own") : new JSONObject().put("mode", "refer").put("site", new JSONObject().put("id", referSite));
		return send(op, siteId, new JSONObject().put("technicians", technicians)).getLong("id");
	}

	/** The site as the request entry gives it back after writing it with the settings. */
	private static JSONObject send(EntityOperation op, Long siteId, JSONObject settings) throws Exception {
		JSONObject site = new JSONObject().put("name", "HQ").put("account", new JSONObject().put("id", 5L)).put("settings", settings);
		APIRequest request = new APIRequest("site", op, siteId, null, new JSONObject().put("site", site));
		request.entity.getHandlerInstance().handleAPICall(request);
		return (JSONObject) request.result.er.getData();
	}

	private static int mappings(long techId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("TechnicianAccountMapping", "USERID"), techId, 0).and(new Criteria(Column.getColumn("TechnicianAccountMapping", "ACCOUNTID"), 5L, 0));
		return DataAccess.get("TechnicianAccountMapping", crit).size("TechnicianAccountMapping");
	}

	@Test
	void techniciansOfTheReferredSiteServeTheSiteAccount() throws Exception {
		// Technician 100 works on site 21 and technician 200 on site 22.
		rows("TechSiteMapping", "TECHNICIANID", "SITEID", 100L, 21L, 200L, 22L);
		long site = write(EntityOperation.ADD, null, 21L);
		assertEquals(1, mappings(100));
		// Moving the reference from site 21 to site 22 removes technician 100's mapping and adds
		// technician 200's.
		write(EntityOperation.UPDATE, site, 22L);
		assertEquals(0, mappings(100));
		assertEquals(1, mappings(200));

		// Technician 200 also serves site 23, which belongs to account 5, and keeps exactly one
		// mapping after the site is switched to own mode.
		Store.insert("AccountSiteMapping", "ACCOUNTID", 5L, "SITEID", 23L);
		Store.insert("TechSiteMapping", "TECHNICIANID", 200L, "SITEID", 23L);
		write(EntityOperation.UPDATE, site, null);
		assertEquals(1, mappings(200));
		// Empty settings come back with technicians defaulted to own. An update that sets only
		// holidays to refer, with no site, keeps technicians own and returns the holidays site as
		// JSON null.
		JSONObject plain = send(EntityOperation.ADD, null, new JSONObject());
		assertEquals("own", plain.query("/settings/technicians/mode"));
		JSONObject other = send(EntityOperation.UPDATE, plain.getLong("id"), new JSONObject("{holidays:{mode:'refer'}}"));
		assertEquals(List.of("own", JSONObject.NULL), List.of(other.query("/settings/technicians/mode"), other.query("/settings/holidays/site")));
	}
}
