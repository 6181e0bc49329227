// Stand-in for the host's core utilities: the calling user, roles, licence edition, global
// settings and the classes the layer's joining data names. Users, roles and settings are store rows.
package com.adventnet.servicedesk.utils;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.mdh.MDHThreadLocal;

public class ServiceDeskUtil {
	private static final Logger LOGGER = Logger.getLogger(ServiceDeskUtil.class.getName());
	private static final Properties HOST_SETTINGS = load("/host.properties");
	private static final Properties JOINING = load("/joining.properties");
	private static ServiceDeskUtil instance = null;

	public static ServiceDeskUtil getInstance() {
		if (instance == null) {
			instance = new ServiceDeskUtil();
		}
		return instance;
	}

	private static Properties load(String resource) {
		Properties props = new Properties();
		try (InputStream in = ServiceDeskUtil.class.getResourceAsStream(resource)) {
			if (in != null) {
				props.load(in);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Cannot read " + resource, e);
		}
		return props;
	}

	/** A value of the host's settings file; a system property of the same name wins. */
	public static String getHostSetting(String key, String defaultValue) {
		return System.getProperty(key, HOST_SETTINGS.getProperty(key, defaultValue));
	}

	/** A value of the layer's joining data. */
	public static String getJoinedValue(String key) {
		return JOINING.getProperty(key);
	}

	/** The keys of the layer's joining data that start with the prefix. */
	public static java.util.List<String> getJoinedKeys(String prefix) {
		return JOINING.stringPropertyNames().stream().filter(k -> k.startsWith(prefix)).collect(java.util.stream.Collectors.toList());
	}

	/**
	 * A new instance of the class the joining data names for the key, made with the arguments (or
	 * with none when it has no such constructor); the fallback when the key is not joined.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T newJoinedInstance(String key, T fallback, Object... args) throws Exception {
		String className = getJoinedValue(key);
		if (className == null) {
			return fallback;
		}
		java.lang.reflect.Constructor<?> noArgs = null;
		for (java.lang.reflect.Constructor<?> ctor : Class.forName(className).getConstructors()) {
			if (ctor.getParameterCount() == args.length) {
				return (T) ctor.newInstance(args);
			}
			noArgs = ctor.getParameterCount() == 0 ? ctor : noArgs;
		}
		return (T) noArgs.newInstance();
	}

	private static final ThreadLocal<java.util.Set<String>> RESOLVING = ThreadLocal.withInitial(java.util.HashSet::new);

	/**
	 * The instance of the class that the joining data names for a util key: its own static
	 * getInstance() (unless that getInstance is what asks for the key), else a new instance; the
	 * fallback when the key is not joined.
	 */
	public static Object getUtilClassInstance(String key, Object fallback) {
		String className = getJoinedValue("util." + key);
		if (className == null) {
			return fallback;
		}
		try {
			Class<?> cls = Class.forName(className);
			try {
				if (!RESOLVING.get().add(key)) {
					throw new NoSuchMethodException();
				}
				try {
					return cls.getDeclaredMethod("getInstance").invoke(null);
				} finally {
					RESOLVING.get().remove(key);
				}
			} catch (NoSuchMethodException e) {
				java.lang.reflect.Constructor<?> ctor = cls.getDeclaredConstructor();
				ctor.setAccessible(true);
				return ctor.newInstance();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Cannot create the util class for " + key, e);
			return fallback;
		}
	}

	public static boolean isMSPLicense() {
		return "MSP".equalsIgnoreCase(getHostSetting("license.edition", "MSP"));
	}

	public static boolean isSCPLicense() {
		return "SCP".equalsIgnoreCase(getHostSetting("license.edition", "MSP"));
	}

	/** Always a trial: the licence stand-in passes no licence check, and nothing raises it. */
	public static boolean isTrialLicense() {
		return true;
	}

	/** Rolls back the writes of the request being served (its store transaction). */
	public static void rollback(String message) {
		LOGGER.log(Level.WARNING, message);
		com.adventnet.persistence.Store.rollback();
	}

	public Long getUserId() {
		return MDHThreadLocal.getUserId();
	}

	public boolean isUserContainsRole(String roleName) throws Exception {
		return isUserContainsRole(roleName, getUserId());
	}

	public boolean isUserContainsRole(String roleName, Long userId) throws Exception {
		if (userId == null) {
			return false;
		}
		Criteria crit = new Criteria(Column.getColumn("UserRoles", "USER_ID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("UserRoles", "ROLE_NAME"), roleName, QueryConstants.EQUAL));
		return !DataAccessUtil.getInstance().get("UserRoles", crit).isEmpty();
	}

	/** A global setting's value (GlobalConfig rows, the category matched without case), or null. */
	public Object getGlobalConfigParamValue(String category, String parameter) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL, false).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
		return DBUtilities.getInstance().getResultObject("GlobalConfig", crit, "PARAMVALUE");
	}

	public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) throws Exception {
		return Boolean.parseBoolean(String.valueOf(getGlobalConfigParamValue(category, parameter)));
	}

	/** The user whose name is "System": the host's own account for its background work. */
	public Long getSystemUser() throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System", QueryConstants.EQUAL), "USER_ID");
	}

	public static boolean IS_TIMESHEET_ENABLED = Boolean.parseBoolean(getHostSetting("timesheet.enabled", "false"));
	public static boolean IS_MAPS_ENABLED = Boolean.parseBoolean(getHostSetting("maps.enabled", "false"));

	/** Licence type (Standard, Professional, Enterprise, MSPEnterprise): the base tier; nothing raises it. */
	public String getLicenseType() {
		return "Standard";
	}

	/** A module is enabled unless the host's settings list it under modules.disabled. */
	public boolean isModuleEnabled(String module) {
		return !java.util.Arrays.asList(getHostSetting("modules.disabled", "").split(",")).contains(module);
	}

	public boolean isAssetBuild() {
		return Boolean.parseBoolean(getHostSetting("asset.build", "false"));
	}

	public boolean isPageScriptEnabled() {
		return Boolean.parseBoolean(getHostSetting("pagescript.enabled", "false"));
	}

	public boolean isGlobalFAFREnabled() {
		return Boolean.parseBoolean(getHostSetting("globalfafr.enabled", "false"));
	}

	/** The ZohoAssist integration row (MEAppIntegration) is enabled. */
	public boolean isZohoAssistEnabled() throws Exception {
		return com.calvodex.sdpod.v3api.integrations.IntegrationUtil.getInstance().isMEAppIntegrated("ZohoAssist");
	}

	public String getSiteName(Long siteId) throws Exception {
		return (String) DBUtilities.getInstance().getResultObject("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL), "SITENAME");
	}

	/** The sites of the user (the calling user when null): its own and those that refer to them. */
	public java.util.List<Long> getSites(Long userId, String purpose) throws Exception {
		return com.calvodex.servicedesk.utils.TechSiteMappingUtil.getInstance().getAssociatedAndReferencedSites(userId == null ? getUserId() : userId);
	}

	/** The site admin's permissions, GlobalConfig rows of category SiteAdminPermission. */
	public java.util.ArrayList<Boolean> getSiteAdminPermittedSettings() throws Exception {
		java.util.ArrayList<Boolean> permissions = new java.util.ArrayList<>();
		java.util.Iterator<com.adventnet.persistence.Row> rows = DataAccessUtil.getInstance().get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SiteAdminPermission", QueryConstants.EQUAL, false)).getRows("GlobalConfig");
		while (rows.hasNext()) {
			permissions.add(Boolean.valueOf(rows.next().getString("PARAMVALUE")));
		}
		return permissions;
	}

	/** The calling user is a technician. */
	public boolean isTechnician() throws Exception {
		return isTechnicianCheck(getUserId());
	}

	/** The operational hours of a site (HoursOfOperation rows). */
	public com.adventnet.persistence.DataObject getOperationalHoursDO(Long siteId) throws Exception {
		return DataAccessUtil.getInstance().get("HoursOfOperation", new Criteria(Column.getColumn("HoursOfOperation", "SITEID"), siteId, QueryConstants.EQUAL));
	}

	/** The days of a site's week, working or not (DaysOfOperation rows). */
	public com.adventnet.persistence.DataObject getOperationalDaysDO(Long siteId) throws Exception {
		return DataAccessUtil.getInstance().get("DaysOfOperation", new Criteria(Column.getColumn("DaysOfOperation", "SITEID"), siteId, QueryConstants.EQUAL));
	}

	/** Whether the user is a technician (AaaUser.ISTECHNICIAN). */
	public boolean isTechnicianCheck(Long userId) throws Exception {
		return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL), "ISTECHNICIAN"));
	}

	/** The calling user of the request being served, else of the thread. */
	public Long getUserIdFromAPIContext() {
		com.calvodex.sdpod.v3api.APIRequest request = com.calvodex.sdpod.v3api.APIContext.getAPIRequest();
		return request != null && request.userId != null ? request.userId : getUserId();
	}

	/** The user's department (AaaUser.DEPTID), or null. */
	public Long getUserDeptID(Long userId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL), "DEPTID");
	}

	/** The site of the user's department, or null. */
	public Long getUserSite(Long userId) throws Exception {
		Long deptId = getUserDeptID(userId);
		return deptId == null ? null : com.calvodex.sdpod.v3api.utils.DepartmentApiUtil.getInstance().getSite(deptId);
	}

	public Long getRequesterSite(Long userId) throws Exception {
		return getUserSite(userId);
	}

	/** The user's login name (AaaLogin.NAME), or null. */
	public Object getLoginNameFor(Long userId) throws Exception {
		return DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL), "NAME");
	}

	/** The domain of the user's login (AaaLogin.DOMAINNAME), or null. */
	public String getDomainNameForUserId(Long userId) throws Exception {
		return (String) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL), "DOMAINNAME");
	}

	/** The map's entries ordered by their values' text, case ignored. */
	public java.util.LinkedHashMap getSortedMap(java.util.Map map) {
		java.util.List<java.util.Map.Entry> entries = new java.util.ArrayList<>(map.entrySet());
		entries.sort((a, b) -> String.valueOf(a.getValue()).compareToIgnoreCase(String.valueOf(b.getValue())));
		java.util.LinkedHashMap sorted = new java.util.LinkedHashMap();
		for (java.util.Map.Entry e : entries) {
			sorted.put(e.getKey(), e.getValue());
		}
		return sorted;
	}

	/** Each entry of the map as a list form: the key as id, the value as name. */
	public static java.util.ArrayList getAsArrayList(java.util.Map map) {
		java.util.ArrayList list = new java.util.ArrayList();
		for (Object key : map.keySet()) {
			com.adventnet.servicedesk.helpdesk.CommonListForm clf = new com.adventnet.servicedesk.helpdesk.CommonListForm();
			clf.setId(String.valueOf(key));
			clf.setName(String.valueOf(map.get(key)));
			list.add(clf);
		}
		return list;
	}

	/** The scheme of the desk's web address (server.scheme in the host's settings). */
	public String getScheme() {
		return getHostSetting("server.scheme", "http");
	}

	/** The desk's web host and port (server.weburl in the host's settings). */
	public String getSDWebUrl() {
		return getHostSetting("server.weburl", "localhost:8080");
	}

	/** Whether the user of the API request being served holds the role. */
	public boolean isUserContainsRoleInAPIContext(String roleName) throws Exception {
		com.calvodex.sdpod.v3api.APIRequest request = com.calvodex.sdpod.v3api.APIContext.getAPIRequest();
		return isUserContainsRole(roleName, request == null ? getUserId() : request.userId);
	}

	/** Which logo is set for the place (a global setting: "UserDefined" for an uploaded one), or null. */
	public String showLogo(String category, String parameter) throws Exception {
		Object value = getGlobalConfigParamValue(category, parameter);
		return value == null ? null : value.toString();
	}
}
