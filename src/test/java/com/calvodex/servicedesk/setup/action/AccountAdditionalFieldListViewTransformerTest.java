package com.calvodex.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.Store;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.test.StoreTestSupport;

class AccountAdditionalFieldListViewTransformerTest extends StoreTestSupport {

	private static DataObject config(String table, String column, String value) {
		DataObject dobj = new DataObject();
		Row row = new Row(table);
		row.set(column, value);
		dobj.addRow(row);
		return dobj;
	}

	private static HashMap<String, Object> render(String column, boolean deletable, Integer dataType) throws Exception {
		Map<String, Object> row = Map.of("ATTRIBUTEID", 7L, "DATATYPEID", dataType, "TYPEOFFIELD", "single-line", "ISDELETABLE", deletable, "ATTRIBUTE", "sdp.admin.customfields.picklist");
		TransformerContext cell = new TransformerContext(new MockHttpServletRequest(), column, row, config("ACColumnConfiguration", "COLUMNALIAS", "Edit"));
		SDDefaultTransformer.getInstance("AccountAdditionalFieldListView").renderCell(cell);
		return cell.getRenderedAttributes();
	}

	@Test
	void theListQueriesItsCustomView() throws Exception {
		Store.insert("CustomViewDefinition", "CVNAME", "AccountFields", "TABLENAME", "UDFDefinition");
		AccountAdditionalFieldListViewController controller = (AccountAdditionalFieldListViewController) SDTableRetrieverAction.getInstance("AccountAdditionalFieldListView");
		assertEquals("UDFDefinition", controller.fetchAndCacheSelectQuery(new ViewContext(config("ACTableViewConfig", "CVNAME", "AccountFields"))).getTableList().get(0).getTableName());
	}

	@Test
	void cellsGetTheirLinksAndLabels() throws Exception {
		Store.insert("CIType", "CITYPEID", 12L, "TYPENAME", "Account");
		assertEquals("javascript:deleteField(7, 12)", render("Delete", true, 1).get("LINK"));
		assertFalse(render("Delete", false, 1).containsKey("LINK"));
		assertEquals("javascript:editField(7, 12)", render(null, false, 1).get("LINK"));
		assertEquals("Pick list", render("ATTRIBUTE", false, 1).get("VALUE"));
		assertEquals("Numeric", render("TYPEOFFIELD", false, 2).get("VALUE"));
		assertEquals("Single-line", render("TYPEOFFIELD", false, 1).get("VALUE"));
	}
}
