/*
 * Holds a contract's service plan as an immutable pair of plan type and time-modify flag, both
 * fixed by the constructor and only read afterwards.
 */
package com.adventnet.mspdesk.util;

/**
 * A service plan of an account contract: how its worklogs are charged ("Charge Per Hour" or
 * "Incident Based") and whether the time split of an hourly worklog may be changed.
 */
public class ServicePlanDetails {
	private final String planType;
	private final boolean allowTimeModify;

	public ServicePlanDetails(String planType, boolean allowTimeModify) {
		this.planType = planType;
		this.allowTimeModify = allowTimeModify;
	}

	public String getPlanType() {
		return planType;
	}

	public boolean getAllowTimeModify() {
		return allowTimeModify;
	}
}
