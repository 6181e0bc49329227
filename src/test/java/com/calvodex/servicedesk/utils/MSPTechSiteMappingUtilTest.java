/*
 * Checks which sites TechSiteMappingUtil gives a technician, through his accounts, his direct
 * mapping and a site that refers to his own. It also checks that its criteria limits
 * SiteDefinition to those sites.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Store;
import com.calvodex.test.StoreTestSupport;

class MSPTechSiteMappingUtilTest extends StoreTestSupport {

	@Test
	void anAccountManagerHasTheSitesOfHisAccounts() throws Exception {
		for (long site = 20; site <= 23; site++) {
			Store.insert("SiteDefinition", "SITEID", site, "SITENAME", "site" + site);
		}
		rows("AccountSiteMapping", "ACCOUNTID", "SITEID", 5L, 20L, 5L, 21L);
		callAs(60, "SDAccountManager");
		Store.insert("TechnicianAccountMapping", "USERID", 60L, "ACCOUNTID", 5L);
		Store.insert("TechSiteMapping", "TECHNICIANID", 61L, "SITEID", 22L);
		// Site 23's technicians setting refers to site 22, and technician 61's expected list holds
		// 23 as well as his own site 22.
		Store.insert("SiteConfigSettings", "SITEID", 23L, "SETTING", "technicians", "REFERSITEID", 22L);
		TechSiteMappingUtil util = TechSiteMappingUtil.getInstance();

		assertEquals(List.of(20L, 21L), util.getAssociatedAndReferencedSites(60L));
		assertEquals(List.of(22L, 23L), util.getAssociatedAndReferencedSites(61L));
		assertEquals(2, DataAccess.get("SiteDefinition", util.getSiteRestrictedCriteria(60L, "SiteDefinition", "SITEID")).size("SiteDefinition"));
		// Only the name of the first matching row is checked here.
		assertEquals("site22", DataAccess.get("SiteDefinition", util.getSiteRestrictedCriteria(61L, "SiteDefinition", "SITEID")).getFirstValue("SiteDefinition", "SITENAME"));
	}
}
