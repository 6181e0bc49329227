/*
 * Builds the MSP edition's admin-settings home-page data by extending the parent's result.
 * getAdminHomePageDetails reads the parent's admin_settings array and, for callers who pass a role
 * gate, appends entry ids chosen by role, license type, enabled modules and FeatureConfigurator
 * flags. The result always goes through removeFeaturesForMSP, which drops ids listed by
 * getMSPHiddenFeatureList and repeated ids. Entries must be String ids, since the filter casts
 * each one. getInstance creates and then reuses one shared instance.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAdminSettingsUtil extends AdminSettingsUtil{

	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static MSPAdminSettingsUtil util = null;

	private static Logger logger = Logger.getLogger(MSPAdminSettingsUtil.class.getName());

	public static MSPAdminSettingsUtil getInstance() {
		if (util == null) {
			util = new MSPAdminSettingsUtil();
		}
		return util;
	}

	/**
	 * Appends to the parent's list in place, so the parent must supply admin_settings as a
	 * JSONArray; a missing key makes org.json's get throw JSONException, and any other type fails
	 * the cast. Role checks go through the request, apart from SDAdmin, which goes through
	 * ServiceDeskUtil.
	 */
	@Override
	public JSONObject getAdminHomePageDetails(HttpServletRequest request) throws Exception{
		JSONObject adminSettingsJson = super.getAdminHomePageDetails(request);
		// Supplies the localized display names passed to constructConfig.
		SDResourceBundle bnd = new SDResourceBundle(request);
		boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		boolean isSDAccountAdmin = request.isUserInRole("SDAccountAdmin");
		boolean isITHelpDesk = MDHSettings.getInstance().isITHelpdesk();
		boolean isMDHSetup = MDHSettings.getInstance().isMDHSetup();
		boolean isOrgAdmin = MDHSettings.getInstance().isOrganizationAdmin();
		// True when MDH is set up or the user can reach more than one portal; for example, two
		// accessible portals set it even without MDH setup.
		boolean is_mdh_setup = MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().getAccessiblePortals().size()>1;
		boolean isSDSiteAdmin = request.isUserInRole("SDSiteAdmin");
		boolean isHelpdeskConfig = request.isUserInRole("HelpdeskConfig");
		boolean isCSIConfig = request.isUserInRole("CSIConfig");
		boolean isStatusConfig = request.isUserInRole("StatusConfig");
		boolean isLevelConfig = request.isUserInRole("LevelConfig");
		boolean isModeConfig = request.isUserInRole("ModeConfig");
		boolean isImpactConfig = request.isUserInRole("ImpactConfig");
		boolean isUrgencyConfig = request.isUserInRole("UrgencyConfig");
		boolean isPriorityConfig = request.isUserInRole("PriorityConfig");
		boolean isPriorityMatrixConfig = request.isUserInRole("PriorityMatrixConfig");
		boolean isCommonRequestConfig = request.isUserInRole("CommonRequestConfig");
		boolean isWorkLogConfig = request.isUserInRole("WorkLogConfig");
		boolean isIncidentRequestConfig = request.isUserInRole("IncidentRequestConfig");
		boolean isTaskConfig = request.isUserInRole("TaskConfig");
		boolean isIncidentBusinessRuleConfig = request.isUserInRole("IncidentBusinessRuleConfig");
		boolean isServiceLevelAgreementConfig = request.isUserInRole("ServiceLevelAgreementConfig");
		boolean isPreventiveMaintenanceTaskConfig = request.isUserInRole("PreventiveMaintenanceTaskConfig");
		boolean isTechnicianAutoAssignConfig = request.isUserInRole("TechnicianAutoAssignConfig");
		boolean isDataArchiveConfig = request.isUserInRole("DataArchiveConfig");
		boolean isServiceRequestConfig = request.isUserInRole("ServiceRequestConfig");
		boolean isRLCConfig = request.isUserInRole("RLCConfig");
		boolean isAssetBuild = ServiceDeskUtil.getInstance().isAssetBuild();
		boolean isConfigureSpace = request.isUserInRole("ConfigureSpace");
		boolean trialLicense = ServiceDeskUtil.getInstance().isTrialLicense();
		// && binds tighter than ||, so a site admin passes only when getSites returns a non-empty
		// header list; SDAdmin, HelpdeskConfig and ConfigureSpace pass on the role alone. A caller
		// who passes none of these gets the parent's list, filtered only.
		if (isSDAdmin || 
				isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites(null, "ForHeader").isEmpty()
				|| isHelpdeskConfig
				|| isConfigureSpace) {
			ArrayList<Boolean> siteAdminPermissions = ServiceDeskUtil.getInstance().getSiteAdminPermittedSettings();
			// This is the same array object held in adminSettingsJson, so each put below changes
			// it directly.
			JSONArray configList = (JSONArray) adminSettingsJson.get("admin_settings");
			if(isSDAdmin){
				// When the license is not SCP, worklogadditionalcostitems is added here and again
				// at 110; removeFeaturesForMSP keeps only its first position.
				if(!ServiceDeskUtil.getInstance().isSCPLicense()) {
					configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.site"), "/SetUpWizard.do?forwardTo=mspsite", "mspsites"));
					configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.department"), "/SetUpWizard.do?forwardTo=mspdepartment", "mspdepartment"));
					configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.srequest"), "/SetUpWizard.do?forwardTo=mspscheduleReq", "mspscheduleReq"));
					configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.operatinghours"), "/SetUpWizard.do?forwardTo=mspophours", "mspophours"));
					configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.holidays"), "/SetUpWizard.do?forwardTo=mspholidays", "mspholidays"));
					configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.rule"), "/SetUpWizard.do?forwardTo=msprule", "msprule"));
					configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.sla"), "/SetUpWizard.do?forwardTo=mspsla", "mspsla"));
					configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.users.requester") , "/SetUpWizard.do?forwardTo=msprequester", "msprequester"));
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.worklog.additionalcostitems"), "/app#/admin/modules/worklogadditionalcostitems", "worklogadditionalcostitems"));
				}
				if(ServiceDeskUtil.IS_TIMESHEET_ENABLED){
					configList.put(constructConfig(bnd.getString("sdp.admin.timesheet.settings"), "/SetUpWizard.do?forwardTo=TimesheetConfig", "timesheet"));
				}
				// An MSP license always gets the account fields entry, while an SCP license gets
				// it only when the account portal flag is on; any other license gets none here.
				if(ServiceDeskUtil.isMSPLicense()) {
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.account.fields"), "/SetUpWizard.do?forwardTo=accountUDF", "account"));
				}
				else if(ServiceDeskUtil.getInstance().isSCPLicense()) {
					if(FeatureConfigurator.IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED) {
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.account.fields"), "/SetUpWizard.do?forwardTo=accountUDF", "account"));
					}
				}
				// All three entries share one label but differ in route and id, so each stays
				// after duplicate removal.
				if(FeatureConfigurator.IS_ACCOUNT_GROUP_ENABLED) {
					configList.put(constructConfig(bnd.getString("msp.account.group"), "/app#/admin/account-group", "account-group"));
					configList.put(constructConfig(bnd.getString("msp.account.group"), "/app#/admin/customize-form/account-group-template", "account-group-template"));
					configList.put(constructConfig(bnd.getString("msp.account.group"), "/app#/admin/additional-fields/account-group-udf", "account-group-udf"));
				}
				if(ServiceDeskUtil.getInstance().isModuleEnabled("BillingContract")){
					configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.billing.billrule"), "/SetUpWizard.do?forwardTo=billRule", "billRule"));
					configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.billing.serviceplan"), "/SetUpWizard.do?forwardTo=servicePlan", "serviceplan"));
					configList.put(constructConfig(bnd.getString("msp.admin.topup.plan"), "/SetUpWizard.do?forwardTo=topUpPlan", "topUpPlan"));
					if(!ServiceDeskUtil.getInstance().isSCPLicense()) {
						configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.billing.contract"), "/SetUpWizard.do?forwardTo=accountContract", "accountContract"));
					}
				}
				configList.put(constructConfig(bnd.getString("sdp.msp.jobsheet.admin.link"), "/SetUpWizard.do?forwardTo=jobSheet", "jobSheet"));
				configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.worklog.additionalcostitems"), "/app#/admin/modules/worklogadditionalcostitems", "worklogadditionalcostitems"));
				if(ServiceDeskUtil.IS_MAPS_ENABLED && ServiceDeskUtil.getInstance().isModuleEnabled("MapsModule")){
					configList.put(constructConfig(bnd.getString("sdp.header.maps.integration"), "/SetUpWizard.do?forwardTo=maps", "maps"));
				}
				// Reduces to "not multi-portal, or IT help desk"; for example, an IT help desk
				// with three portals still gets the integrations entries.
				if(!is_mdh_setup || (is_mdh_setup && (isITHelpDesk))){
					configList.put(constructConfig("sdp.msp.admin.integrations.other", "/SetUpWizard.do?forwardTo=integrationsHomePage", "integrationsHomePage"));
					// Checks isMDHSetup directly, so having several accessible portals does not
					// block this entry on its own.
					if(!MDHSettings.getInstance().isMDHSetup() && FeatureConfigurator.IS_ZOOM_INTEGRATION_ENABLED){
						configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.zoom.integration"), "/SetUpWizard.do?forwardTo=Zoom", "zoomsetup"));
					}
					if(FeatureConfigurator.IS_ZOHO_ASSIST_VISIBLE_IN_UI &&  ServiceDeskUtil.getInstance().isZohoAssistEnabled()) {
						// On a trial license the four-argument overload receives "true", but that
						// overload returns only the id, so both branches add the same string.
						if(trialLicense) {
							configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.assetmgmt.remote"), "/SetUpWizard.do?forwardTo=ZohoAssist", "ZohoAssist","true"));
						}
						else {
							configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.assetmgmt.remote"), "/SetUpWizard.do?forwardTo=ZohoAssist", "ZohoAssist"));
						}
					}
				}
				
				String licenseType = ServiceDeskUtil.getInstance().getLicenseType();
				// The license type is compared ignoring case against three names; the association
				// entries at 139 accept only two of them, not Professional.
				if("Enterprise".equalsIgnoreCase(licenseType) || "MSPEnterprise".equalsIgnoreCase(licenseType) || "Professional".equalsIgnoreCase(licenseType) ) {
					configList.put(constructConfig(bnd.getString("meintegration.mdmp.title"), "/app#/admin/mobiledevicemanagerplus", "mobiledevicemanagerplus"));
				}
				
				configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.account.fields"), "/app#/admin/account-templates/accounts", "account-templates"));
				if(ServiceDeskUtil.getInstance().isSCPLicense()) {
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.account.fields"), "/app#/admin/account-templates/subaccounts", "subaccount-templates"));
				}
				
				if (!isAssetBuild && isSDAdmin && ("Enterprise".equalsIgnoreCase(licenseType) || "MSPEnterprise".equalsIgnoreCase(licenseType))) {
					// These ids are added directly as strings, without going through
					// constructConfig.
					configList.put("associations");
					configList.put("association_types");
				}
			}

			// Needs the WorkLogConfig role and the Worklog MarkAsBilledAndPaid global setting;
			// SDAdmin alone does not add this entry.
			if(isWorkLogConfig && ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Worklog", "MarkAsBilledAndPaid")){
				configList.put(constructConfig(bnd.getString("msp.worklog.billed.through"), "/app#/admin/modules/worklogbillingmodes", "worklogbillingmodes"));
			}

			if(isSDAdmin || isHelpdeskConfig )
			{
				configList.put(constructConfig( bnd.getString("msp.request.accounttab"), "/app#/admin/account-templates/account_info", "configureReqAccTab"));
			}
			// The asset scan entries need the Assets module and the SDAccountAdmin role, yet they
			// still sit inside the outer role gate at 67.
			if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && isSDAccountAdmin) {
				configList.put(constructConfig(bnd.getString("sdp.admin.credentialslibrary.title"), "/SetUpWizard.do?forwardTo=credentials", "credentialslibrary"));
				configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.assetmgmt.windowsscan"), "/SetUpWizard.do?forwardTo=domain", "windowsdomainscan"));
				configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.assetmgmt.networkscan"), "/SetUpWizard.do?forwardTo=network", "networkscan"));
				configList.put(constructConfig(bnd.getString("sdp.common.admin.DistributedAssetScan"), "/SetUpWizard.do?forwardTo=ExportImport", "distributedassetscan"));
			}
			if(isSDAccountAdmin){
				configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.users.activedirectory"),"/SetUpWizard.do?forwardTo=activeDirectory","activedirectory"));
				configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.users.LDAP"),"/SetUpWizard.do?forwardTo=LDAP","ldap"));
				configList.put(constructConfig(bnd.getString("sdp.admin.group.user"),"/app#/admin/modules/usergroups","usergroups"));
			}
			// Stores the already-changed array back under the same key.
			adminSettingsJson.put("admin_settings", configList);
		}
		// Runs on every path, so the hidden-feature filtering applies even when the role gate at
		// 67 fails.
		return removeFeaturesForMSP(adminSettingsJson);
	}

	public void switchUserGroupToTopicGroup() throws Exception{
		// Passes a null Criteria, so no row condition is given to the delete.
		DataAccess.delete("SolutionUGMapping", (Criteria) null);
	}

	/**
	 * Returns only its id argument and ignores the name, URL and addOn, which is why the trial
	 * flag has no effect on the output.
	 */
	protected String constructConfig(String configName,String configUrl,String id,String addOn) throws Exception{
		return id;
	}

	/**
	 * Keeps the original order and drops entries whose id exactly matches a hidden id
	 * (case-sensitive List.contains). A repeated id is kept once. Each entry
	 * is cast to String, so a non-string entry throws ClassCastException.
	 */
	protected JSONObject removeFeaturesForMSP(JSONObject adminSettingsJson) throws Exception{
		// Only admin_settings is copied into the new object; any other key on the input object is
		// left out.
		JSONObject mspadminSettingsJson = new JSONObject();
		JSONArray msp_configlist = new JSONArray();
		JSONArray configList = (JSONArray) adminSettingsJson.get("admin_settings");
		List<String> hidden_features = new ArrayList<String>();
		hidden_features = getMSPHiddenFeatureList();
		for(int i=0,size=configList.length();i<size;i++) {
			String feature_var = (String)configList.get(i);
			// toList converts the growing output array on each pass, which is how repeats are
			// detected. For example, the input [a, x, a] with x hidden gives [a].
			if(!hidden_features.contains(feature_var) && !msp_configlist.toList().contains(feature_var)) {
				msp_configlist.put(feature_var);
			}
		}
		mspadminSettingsJson.put("admin_settings", msp_configlist);
		return mspadminSettingsJson;
	}
	
	/**
	 * Builds the ids to hide from module checks, page-script and FAFR settings, and
	 * FeatureConfigurator flags. An id can appear twice, and contains still treats it as one
	 * match.
	 */
	protected List<String> getMSPHiddenFeatureList() throws Exception{
		List<String> hidden_features = new ArrayList<String>();
		// If any check in this block throws, the exception is logged at FINE and the remaining
		// checks in the block are skipped. For example, a failure on the Chat check leaves the
		// technician, survey, page-script and FAFR ids off the list, while the flag checks after
		// the catch still run.
		try {
			// Without the AutomationBundle module, every trigger, webhook, timer and
			// custom-function id listed here is hidden.
			if(!ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) {
				hidden_features.add("taskcustomtriggers");
				hidden_features.add("task_webhook");
				hidden_features.add("tcf");
				hidden_features.add("requestcustommenu");
				hidden_features.add("customtriggers");
				hidden_features.add("rlc");
				hidden_features.add("custom-schedules");
				hidden_features.add("webhooks");
				hidden_features.add("rcf");
				hidden_features.add("csf");
				hidden_features.add("cbf");
				hidden_features.add("gff");
				hidden_features.add("request_timer");
				hidden_features.add("notecustomtriggers");
				hidden_features.add("notificationcustomtriggers");
				hidden_features.add("approvallevelcustomtriggers");
				hidden_features.add("approvalcustomtriggers");
				hidden_features.add("ntcf");
				hidden_features.add("ncf");
				hidden_features.add("alcf");
				hidden_features.add("acf");
				hidden_features.add("zcf");
			}
			
			if(!ServiceDeskUtil.getInstance().isModuleEnabled("Chat")) {
				hidden_features.add("chats");
			}
			
			if(!ServiceDeskUtil.getInstance().isModuleEnabled("TechnicianAutoAssign")){
				hidden_features.add("technicianautoassign");
			}
			
			// Without the Survey module, emailsettings is hidden as well as the survey entries.
			if(!ServiceDeskUtil.getInstance().isModuleEnabled("Survey")) {
				hidden_features.add("surveysettings");
				hidden_features.add("surveyglobalrules");
				hidden_features.add("surveyreports");
				hidden_features.add("usersurveyrelated");
				hidden_features.add("emailsettings");
			}
			if(!ServiceDeskUtil.getInstance().isPageScriptEnabled()) {
				hidden_features.add("pagescripts");
			}
			if(!ServiceDeskUtil.getInstance().isGlobalFAFREnabled()) {
				hidden_features.add("fafr-incident-templates");
			}
		}catch(Exception ex) {
			logger.log(Level.FINE, ex.getMessage());
		}
		// These flag checks sit outside the try, so they run even when a module check fails.
		if(!FeatureConfigurator.IS_JIRA_VISIBLE_IN_UI) {
			hidden_features.add("jira");
		}
		if(!FeatureConfigurator.IS_MICROSOFTTEAMS_VISIBLE_IN_UI) {
			hidden_features.add("microsoftteams");
		}
		if(!FeatureConfigurator.IS_KEYMANAGERPLUS_VISIBLE_IN_UI) {
			hidden_features.add("keymanagerplus");
		}
		if(!FeatureConfigurator.IS_OUTLOOKOFFICE_VISIBLE_IN_UI) {
			hidden_features.add("outlookoffice");
		}
		if(!FeatureConfigurator.IS_MSCALENDAR_VISIBLE_IN_UI) {
			hidden_features.add("mscalendar");
		}
		if(!FeatureConfigurator.IS_ADSSP_INTEGRATION_ENABLED) {
			hidden_features.add("adselfserviceplus");
		}
		if(!FeatureConfigurator.IS_OFFICE_365_ENABLED) {
			hidden_features.add("office365");
		}
		if(!FeatureConfigurator.IS_SOFTWARE_METERING_ENABLED) {
			hidden_features.add("softwaremetering");
		}
		hidden_features.add("solarwindssettings"); //Always hide Solarwinds from UI.
		if(!FeatureConfigurator.IS_GLOBAL_VARIABLE_ENABLED) {
			hidden_features.add("globalvariables");
		}
		if(!FeatureConfigurator.IS_GLOBAL_VARIABLE_ENABLED) {
			hidden_features.add("globalvariables");
		}
		if(!FeatureConfigurator.IS_WHATSAPP_INTEG_ENABLED) {
			hidden_features.add("whatsapp");
		}
		if(!FeatureConfigurator.IS_AZURE_AD_USER_SYNC_ENABLED) {
			hidden_features.add("azuread");
		}
		if(!FeatureConfigurator.IS_OAUTH_SSO_ENABLED) {
			hidden_features.add("oauth-providers");
		}
		return hidden_features;
	}
}
