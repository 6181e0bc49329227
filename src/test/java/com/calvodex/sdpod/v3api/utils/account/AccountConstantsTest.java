/*
 * Checks that AccountConstants builds HISTORY_OPERATIONS_I18N_MAP differently depending on the
 * license.edition system property. The map is filled when the class initialises, so the helper
 * loads a fresh copy of the class in its own loader for each edition. This lets the MSP map and
 * the SCP map be compared within one test.
 */
package com.calvodex.sdpod.v3api.utils.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.utils.SDResourceBundle;

class AccountConstantsTest {

	/** The map as a fresh load of the class builds it under the given edition. */
	@SuppressWarnings("unchecked")
	private static Map<String, List<String>> historyMapUnder(String edition) throws Exception {
		URL classes = AccountConstants.class.getProtectionDomain().getCodeSource().getLocation();
		System.setProperty("license.edition", edition);
		// With the platform loader as parent, the class is found only at its own code location and
		// is initialised again, so it reads the property set just above.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader())) {
			Class<?> constants = Class.forName(AccountConstants.class.getName(), true, loader);
			return (Map<String, List<String>>) constants.getField("HISTORY_OPERATIONS_I18N_MAP").get(null);
		} finally {
			// Cleared even when loading fails, so later tests see no edition.
			System.clearProperty("license.edition");
		}
	}

	@Test
	void subaccountHistoryKeysOnlyUnderSCP() throws Exception {
		Map<String, List<String>> msp = historyMapUnder("MSP");
		assertEquals(List.of("api.created.success", "sdp.msp.common.account"), msp.get("add"));
		assertFalse(msp.containsKey("subaccount_add"));
		assertTrue(msp.containsKey("account_note_edit"));
		Map<String, List<String>> scp = historyMapUnder("SCP");
		assertEquals(List.of("sdp.common.markedas.inactive", "scp.account.subaccount"), scp.get("subaccount_mark_as_inactive"));
		// The SCP map holds exactly seven more entries than the MSP one.
		assertEquals(msp.size() + 7, scp.size());
		// Every key in every SCP list must resolve in the resource bundle; a lookup that returns
		// the key unchanged counts as untranslated and fails the test.
		scp.values().forEach(keys -> keys.forEach(key -> assertNotEquals(key, SDResourceBundle.getInstance().getString(key))));
	}
}
