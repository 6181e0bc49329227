// Stand-in for the host's feature switches: static flags read from the host's settings file
// (feature.NAME=true|false, off when absent); a test may flip them.
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class FeatureConfigurator {
	public static boolean ENABLE_WORKLOG_UDF_REFER_ENTITIES = flag("ENABLE_WORKLOG_UDF_REFER_ENTITIES");
	public static boolean IS_ACCOUNT_GROUP_ENABLED = flag("IS_ACCOUNT_GROUP_ENABLED");
	public static boolean IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED = flag("IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED");
	public static boolean IS_ADSSP_INTEGRATION_ENABLED = flag("IS_ADSSP_INTEGRATION_ENABLED");
	public static boolean IS_AZURE_AD_USER_SYNC_ENABLED = flag("IS_AZURE_AD_USER_SYNC_ENABLED");
	public static boolean IS_GLOBAL_VARIABLE_ENABLED = flag("IS_GLOBAL_VARIABLE_ENABLED");
	public static boolean IS_JIRA_VISIBLE_IN_UI = flag("IS_JIRA_VISIBLE_IN_UI");
	public static boolean IS_KEYMANAGERPLUS_VISIBLE_IN_UI = flag("IS_KEYMANAGERPLUS_VISIBLE_IN_UI");
	public static boolean IS_LANDING_PAGE_ENABLED = flag("IS_LANDING_PAGE_ENABLED");
	public static boolean IS_MICROSOFTTEAMS_VISIBLE_IN_UI = flag("IS_MICROSOFTTEAMS_VISIBLE_IN_UI");
	public static boolean IS_MSCALENDAR_VISIBLE_IN_UI = flag("IS_MSCALENDAR_VISIBLE_IN_UI");
	public static boolean IS_OAUTH_SSO_ENABLED = flag("IS_OAUTH_SSO_ENABLED");
	public static boolean IS_OFFICE_365_ENABLED = flag("IS_OFFICE_365_ENABLED");
	public static boolean IS_OUTLOOKOFFICE_VISIBLE_IN_UI = flag("IS_OUTLOOKOFFICE_VISIBLE_IN_UI");
	public static boolean IS_REQUESTERS_ADVISORY_ENABLED = flag("IS_REQUESTERS_ADVISORY_ENABLED");
	public static boolean IS_SOFTWARE_METERING_ENABLED = flag("IS_SOFTWARE_METERING_ENABLED");
	public static boolean IS_WHATSAPP_INTEG_ENABLED = flag("IS_WHATSAPP_INTEG_ENABLED");
	public static boolean IS_WORKLOG_TYPE_MANDATORY_ENABLED = flag("IS_WORKLOG_TYPE_MANDATORY_ENABLED");
	public static boolean IS_ZOHO_ASSIST_VISIBLE_IN_UI = flag("IS_ZOHO_ASSIST_VISIBLE_IN_UI");
	public static boolean IS_ZOOM_INTEGRATION_ENABLED = flag("IS_ZOOM_INTEGRATION_ENABLED");

	private static boolean flag(String name) {
		return Boolean.parseBoolean(ServiceDeskUtil.getHostSetting("feature." + name, "false"));
	}
}
