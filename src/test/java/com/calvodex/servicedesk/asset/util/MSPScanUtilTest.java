/*
 * Checks the MSP scan utility's account-scoped lookups of domains, discovery networks and
 * workstations against rows put into the store. domains() builds one fixed domain layout before
 * each test. Each test reads that layout back through the singleton from ScanUtil.getInstance.
 * Some tests first call callAs to switch the calling technician, which changes the account that a
 * null or zero account argument resolves to.
 */
package com.calvodex.servicedesk.asset.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.*;

import com.adventnet.persistence.*;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.calvodex.test.StoreTestSupport;

class MSPScanUtilTest extends StoreTestSupport {

	/**
	 * The cast works only while getInstance yields the MSP subclass; otherwise every test fails
	 * with ClassCastException.
	 */
	private static MSPScanUtil util() throws Exception {
		return (MSPScanUtil) ScanUtil.getInstance();
	}

	/** Account 1 is the MSP organization and 7 has a login URL; technician 6 serves account 8. */
	@BeforeEach
	void domains() throws Exception {
		Store.insert("AccountDefinition", "ORG_ID", 1L, "ISMSPORG", true);
		Store.insert("AccountDefinition", "ORG_ID", 7L, "LOGINURL", "acme");
		Store.insert("AccountDefinition", "ORG_ID", 8L);
		Store.insert("TechnicianAccountMapping", "USERID", 6L, "ACCOUNTID", 8L);
		// Each array holds domain id, domain name, mapping table and account. A null name skips
		// the DomainInfo insert, so domain 102 ("beta", owned by MSP account 1) is shared to
		// account 7 without a second DomainInfo row.
		for (Object[] d : new Object[][] { { 100L, "zeta", "DomainAccountMapping", 7L }, { 101L, "Alpha", "DomainAccountMapping", 8L }, { 102L, "beta", "DomainAccountMapping", 1L }, { 102L, null, "SharedDomainAccMapping", 7L } }) {
			if (d[1] != null) {
				Store.insert("DomainInfo", "DOMAINID", d[0], "DOMAINNAME", d[1], "SHOWINLOGIN", true);
			}
			Store.insert((String) d[2], "DOMAINID", d[0], "ACCOUNTID", d[3]);
		}
	}

	/**
	 * Names are collected in list order, so the assertions check order as well as content.
	 */
	private static List<String> names(List<?> forms) {
		List<String> names = new ArrayList<>();
		forms.forEach(f -> names.add(((CommonListForm) f).getName()));
		return names;
	}

	/**
	 * Copies the keys in the map's iteration order, so comparing against a List also checks
	 * ordering.
	 */
	private static List<String> keys(Map<?, ?> map) {
		return new ArrayList(map.keySet());
	}

	@Test
	void anAccountsDomainsAreItsOwnAndThoseSharedToIt() throws Exception {
		// Account 7 gets its own "zeta" (id 100) and the shared "beta" (id 102), with beta listed
		// first, so the results follow the name and not the domain id.
		assertEquals(List.of("beta", "zeta"), keys(util().getAccountDomains(7L)));
		List<String> sorted = new ArrayList<>();
		util().getSortedDomainDO(7L).getRows("DomainInfo").forEachRemaining(r -> sorted.add(((Row) r).getString("DOMAINNAME")));
		assertEquals(List.of("beta", "zeta"), sorted);
		assertEquals(List.of("beta", "zeta"), names(util().getDomains(7L)));
		assertEquals(1, util().getDomainList().size("SharedDomainAccMapping"));
		// As technician 6, a null account in getDomains and a zero account in getAccountDomains
		// both resolve to account 8, which holds only "Alpha".
		callAs(6);
		assertEquals(List.of("Alpha"), names(util().getDomains(null)));
		assertEquals(List.of("Alpha"), keys(util().getAccountDomains(0L)));
	}

	@Test
	void theLoginPageShowsTheDomainsTheSettingNames() throws Exception {
		// With no account given, "zeta" is left out; its account 7 is the one with a login URL.
		// Passing "7" lists that account's own and shared domains.
		assertEquals(List.of("Alpha", "beta"), keys(util().getAllDomainsForLogin(null)));
		assertEquals(List.of("beta", "zeta"), keys(util().getAllDomainsForLogin("7")));
		// The form id is the domain id in string form: 100 for "zeta".
		assertEquals("100", ((CommonListForm) util().getAllDomainsForLogin("7").get("zeta")).getId());
		// Setting SHOWDOMAIN to MSP_Account narrows the no-account login list to "beta", the MSP
		// organization's domain.
		Store.getConnection().createStatement().execute("UPDATE GlobalConfig SET PARAMVALUE = 'MSP_Account' WHERE PARAMETER = 'SHOWDOMAIN'");
		assertEquals(List.of("beta"), keys(util().getAllDomainsForLogin(null)));
	}

	@Test
	void networksAreThoseOfTheAccountOrOfAnyAccount() throws Exception {
		// Network 200 is a plain address and 201 is a range. Network 202 is mapped to no account
		// in DiscoveryConfigMapping.
		Store.insert("DiscoveryConfiguration", "NETWORKID", 200L, "NETWORKADDRESS", "10.0.0.0", "ISRANGESCAN", false);
		Store.insert("DiscoveryConfiguration", "NETWORKID", 201L, "ISRANGESCAN", true, "FROMIPADDRESS", "10.1.0.1", "TOIPADDRESS", "10.1.0.9");
		Store.insert("DiscoveryConfiguration", "NETWORKID", 202L, "NETWORKADDRESS", "10.2.0.0", "ISRANGESCAN", false);
		rows("DiscoveryConfigMapping", "NETWORKID", "ACCOUNTID", 200L, 7L, 201L, 8L);
		assertEquals(List.of("10.0.0.0"), names(util().getNetwork(7L)));
		callAs(6);
		assertEquals(List.of("10.1.0.1-10.1.0.9"), names(util().getNetwork(null)));
		assertEquals(2, util().getNetworkInfo().size("DiscoveryConfiguration"));
	}

	@Test
	void aWorkstationIsFoundByNameWithinTheSitesAccount() throws Exception {
		// Site 31 belongs to account 8, and both workstations are named ws1 but sit in accounts 7
		// and 8. The lookup must go through the site's account to return 301; an unknown name
		// returns null.
		Store.insert("AccountSiteMapping", "ACCOUNTID", 8L, "SITEID", 31L);
		for (long[] ws : new long[][] { { 300, 7 }, { 301, 8 } }) {
			Store.insert("SystemInfo", "WORKSTATIONID", ws[0], "WORKSTATIONNAME", "ws1");
			Store.insert("ResourceAccountMapping", "RESOURCEID", ws[0], "ACCOUNTID", ws[1]);
		}
		assertEquals(301L, util().getWorkstationId("ws1", "31"));
		assertEquals(null, util().getWorkstationId("ws2", "31"));
	}
}
