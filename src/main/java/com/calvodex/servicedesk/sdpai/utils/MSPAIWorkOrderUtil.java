/*
 * Extends the AI work-order query builder so that each query it returns is also narrowed by a
 * scope criteria from MSPAGMappingUtil. A single instance is created lazily through the holder
 * class. The registered AIWORKORDER_UTIL implementation is preferred, and a plain instance is
 * built when the registry returns null. getQuery takes the superclass query and rewrites its
 * criteria.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPAIWorkOrderUtil extends AIWorkOrderUtil {

	private static Logger logger = Logger.getLogger(MSPAIWorkOrderUtil.class.getName());

	protected MSPAIWorkOrderUtil() {

	}

	private static class ObjectHolder {
		public static MSPAIWorkOrderUtil instance;

		static {
			try {
				ServiceDeskUtil.getInstance();
				// The registered class must be this type or a subclass. A failed cast is caught
				// and logged like any other exception, which leaves instance null.
				instance = (MSPAIWorkOrderUtil) ServiceDeskUtil.getUtilClassInstance("AIWORKORDER_UTIL", null);
				if (instance == null) {
					instance = new MSPAIWorkOrderUtil();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to instantiate class for MSPAIWorkOrderUtil:", e);
			}
		}
	}

	public static MSPAIWorkOrderUtil getInstance() {
		return ObjectHolder.instance;
	}

	@Override
	protected SelectQueryImpl getQuery(QueryInfo info, ZiaPredictionModule aimodule, String operation,
			boolean isDataSetRequired) throws Exception {
		SelectQueryImpl sqlImpl = super.getQuery(info, aimodule, operation, isDataSetRequired);
		Criteria woCriteria = sqlImpl.getCriteria();
		// Category prediction scopes by the category mapping, and every other action scopes by the
		// request template mapping.
		if ("categoryprediction".equalsIgnoreCase(aimodule.getAction())) {
			MSPAGMappingUtil mspCategoryUtil = MSPAGMappingUtil.getInstance("category");
			woCriteria = mspCategoryUtil.mergeTemplateScopeCriteria(woCriteria, null);
		} else {
			MSPAGMappingUtil mspTemplate = MSPAGMappingUtil.getInstance("request_template");
			woCriteria = mspTemplate.mergeTemplateScopeCriteria(woCriteria, null);
		}
		// The merged result is written back so the returned query carries the scope filter along
		// with the superclass criteria.
		sqlImpl.setCriteria(woCriteria);
		logger.log(Level.FINE, "query: {0}", RelationalAPI.getInstance().getSelectSQL(sqlImpl));

		return sqlImpl;
	}
}
