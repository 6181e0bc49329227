// Stand-in for the host's module registry: entity ids and names are EntityDefinition rows.
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

public class CustomModuleUtil {
	public static Long getEntityID(String entityName) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), entityName, QueryConstants.EQUAL), "ENTITY_ID");
	}

	public static String getEntityName(Long entityId) throws Exception {
		return (String) DBUtilities.getInstance().getResultObject("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), entityId, QueryConstants.EQUAL), "API_NAME");
	}
}
