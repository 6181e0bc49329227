// Stand-in for the host's list views: the controller that fetches a table view's rows, and the
// list it shows: each row's cells rendered by the view's transformer. A custom view here lists
// every column of the table that its CustomViewDefinition row names. The joining data names a
// view's controller (view.NAME.controller).
package com.calvodex.servicedesk.common.listview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class SDTableRetrieverAction {
	public static SDTableRetrieverAction getInstance(String viewName) throws Exception {
		return ServiceDeskUtil.newJoinedInstance("view." + viewName + ".controller", new SDTableRetrieverAction());
	}

	/** The view's list: for each row of the controller's query, the columns' cells as the view's transformer renders them (a column the rows lack, such as an action, goes by its alias). */
	public static List<Map<String, HashMap<String, Object>>> getRenderedRows(String viewName, ViewContext viewCtx, HttpServletRequest request, String... columns) throws Exception {
		SelectQuery query = getInstance(viewName).fetchAndCacheSelectQuery(viewCtx);
		SDDefaultTransformer transformer = SDDefaultTransformer.getInstance(viewName);
		List<Map<String, HashMap<String, Object>>> list = new ArrayList<>();
		for (Iterator<Row> rows = DataAccess.get(query).getRows(query.getTableList().get(0).getTableName()); rows.hasNext();) {
			Row row = rows.next();
			Map<String, Object> values = new HashMap<>();
			row.getColumns().forEach(column -> values.put(column, row.get(column)));
			Map<String, HashMap<String, Object>> cells = new LinkedHashMap<>();
			for (String column : columns) {
				DataObject columnConfiguration = new DataObject();
				Row alias = new Row("ACColumnConfiguration");// No I18N
				alias.set("COLUMNALIAS", column);// No I18N
				columnConfiguration.addRow(alias);
				TransformerContext cell = new TransformerContext(request, values.containsKey(column) ? column : null, values, columnConfiguration);
				transformer.renderCell(cell);
				cells.put(column, cell.getRenderedAttributes());
			}
			list.add(cells);
		}
		return list;
	}

	/** The view's query: that of its configured custom view. */
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		return getSelectQuery(viewCtx.getModel().getViewConfiguration().getFirstValue("ACTableViewConfig", "CVNAME"), viewCtx);// No I18N
	}

	protected SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
		String table = (String) DBUtilities.getInstance().getResultObject("CustomViewDefinition", new Criteria(Column.getColumn("CustomViewDefinition", "CVNAME"), customViewId, QueryConstants.EQUAL), "TABLENAME");// No I18N
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		return query;
	}
}
