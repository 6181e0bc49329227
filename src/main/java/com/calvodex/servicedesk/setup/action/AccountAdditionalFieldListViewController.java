package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

public class AccountAdditionalFieldListViewController extends SDTableRetrieverAction  {
	 
	private static Logger logger = Logger.getLogger(AccountAdditionalFieldListViewController.class.getName());
	  /**
     * Returns the SelectQuery for the list view, built from the custom view
     * configured for the table view.
     */
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
    	// The CVNAME value from the table view configuration is used as the custom view id.
    	DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");
        // The query is built from that custom view id and the view context.
        return getSelectQuery(customViewId,viewCtx);
    }

}
