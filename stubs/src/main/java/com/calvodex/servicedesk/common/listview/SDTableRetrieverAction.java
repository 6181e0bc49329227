// Stand-in for the host's list views: the controller that fetches a table view's rows. A custom
// view here lists every column of the table that its CustomViewDefinition row names. The
// joining data names a view's controller (view.NAME.controller).
package com.calvodex.servicedesk.common.listview;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class SDTableRetrieverAction {
	public static SDTableRetrieverAction getInstance(String viewName) throws Exception {
		String className = ServiceDeskUtil.getJoinedValue("view." + viewName + ".controller");
		return className == null ? new SDTableRetrieverAction() : (SDTableRetrieverAction) Class.forName(className).getConstructor().newInstance();
	}

	protected SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
		String table = (String) DBUtilities.getInstance().getResultObject("CustomViewDefinition", new Criteria(Column.getColumn("CustomViewDefinition", "CVNAME"), customViewId, 0), "TABLENAME");// No I18N
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		return query;
	}
}
