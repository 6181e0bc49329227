/*
 * Supplies one shared MSPMDHSettings, made on the first request, which keeps every behaviour of
 * MDHSettings unchanged.
 */
package com.calvodex.mdh;

/**
 * The multi-helpdesk settings as the MSP edition reads them: the host's settings, under the MSP layer's own instance.
 */
public class MSPMDHSettings extends MDHSettings {
	private static MSPMDHSettings settings = null;

	public static MSPMDHSettings getInstance() {
		if (settings == null) {
			settings = new MSPMDHSettings();
		}
		return settings;
	}
}
