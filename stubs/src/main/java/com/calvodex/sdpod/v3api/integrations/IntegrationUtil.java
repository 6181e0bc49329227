// Stand-in for the host's integrations: an app is integrated when its MEAppIntegration row is enabled.
package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

public class IntegrationUtil {
	private static IntegrationUtil instance = null;

	public static IntegrationUtil getInstance() {
		if (instance == null) {
			instance = new IntegrationUtil();
		}
		return instance;
	}

	public boolean isMEAppIntegrated(String appName) throws Exception {
		return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("MEAppIntegration", new Criteria(Column.getColumn("MEAppIntegration", "APPNAME"), appName, QueryConstants.EQUAL), "ENABLED"));
	}
}
