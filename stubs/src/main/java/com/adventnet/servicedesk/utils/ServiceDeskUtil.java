// Stand-in for the host's core utilities: the calling user, roles, licence edition, global
// settings and the classes the layer's joining data names. Users, roles and settings are store rows.
package com.adventnet.servicedesk.utils;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

	/**
	 * The instance of the class that the joining data names for a util key: its own static
	 * getInstance(), else a new instance; the fallback when the key is not joined.
	 */
	public static Object getUtilClassInstance(String key, Object fallback) {
		String className = getJoinedValue("util." + key);
		if (className == null) {
			return fallback;
		}
		try {
			Class<?> cls = Class.forName(className);
			try {
				return cls.getDeclaredMethod("getInstance").invoke(null);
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

	public static boolean isTrialLicense() {
		return Boolean.parseBoolean(getHostSetting("license.trial", "false"));
	}

	/** The host has no transactions of its own here; the request's writes stay as made. */
	public static void rollback(String message) {
		LOGGER.log(Level.WARNING, message);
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
		Criteria crit = new Criteria(Column.getColumn("UserRoles", "USER_ID"), userId, 0).and(new Criteria(Column.getColumn("UserRoles", "ROLE_NAME"), roleName, 0));
		return !DataAccessUtil.getInstance().get("UserRoles", crit).isEmpty();
	}

	/** A global setting's value (GlobalConfig rows), or null. */
	public Object getGlobalConfigParamValue(String category, String parameter) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0));
		return DBUtilities.getInstance().getResultObject("GlobalConfig", crit, "PARAMVALUE");
	}

	public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) throws Exception {
		return Boolean.parseBoolean(String.valueOf(getGlobalConfigParamValue(category, parameter)));
	}

	/** The user whose name is "System": the host's own account for its background work. */
	public Long getSystemUser() throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System", 0), "USER_ID");
	}
}
