/*
 * Renders the account additional-field list view through SDTableRetrieverAction and checks the
 * links and labels produced for each row. The view context names the custom view whose table holds
 * the two inserted fields. CIType 12 "Account" supplies the second argument of the JavaScript
 * links.
 */
package com.calvodex.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.Store;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.test.StoreTestSupport;

class AccountAdditionalFieldListViewTransformerTest extends StoreTestSupport {

	@Test
	void theListRendersItsCustomViewsRowsWithLinksAndLabels() throws Exception {
		Store.insert("CustomViewDefinition", "CVNAME", "AccountFields", "TABLENAME", "AccountAdditionalFields");
		Store.insert("CIType", "CITYPEID", 12L, "TYPENAME", "Account");
		// Field 7 is deletable and its attribute is a resource key. Field 8 is not deletable and
		// has a plain name. The two fields carry different DATATYPEID values.
		Store.insert("AccountAdditionalFields", "ATTRIBUTEID", 7L, "ATTRIBUTE", "sdp.admin.customfields.picklist", "TYPEOFFIELD", "single-line", "DATATYPEID", 2, "ISDELETABLE", true);
		Store.insert("AccountAdditionalFields", "ATTRIBUTEID", 8L, "ATTRIBUTE", "Region", "TYPEOFFIELD", "single-line", "DATATYPEID", 1, "ISDELETABLE", false);
		DataObject view = new DataObject();
		Row config = new Row("ACTableViewConfig");
		config.set("CVNAME", "AccountFields");
		view.addRow(config);
		List<Map<String, HashMap<String, Object>>> rows = SDTableRetrieverAction.getRenderedRows("AccountAdditionalFieldListView", new ViewContext(view), new MockHttpServletRequest(), "Delete", "Edit", "ATTRIBUTE", "TYPEOFFIELD");
		// A deletable row links to deleteField(id, 12). A non-deletable row gets no delete link
		// but still gets an edit link.
		assertEquals("javascript:deleteField(7, 12)", rows.get(0).get("Delete").get("LINK"));
		assertFalse(rows.get(1).get("Delete").containsKey("LINK"));
		assertEquals("javascript:editField(8, 12)", rows.get(1).get("Edit").get("LINK"));
		// The attribute key renders as "Pick list". Field 7's type column shows "Numeric" and
		// field 8's shows "Single-line".
		assertEquals("Pick list", rows.get(0).get("ATTRIBUTE").get("VALUE"));
		assertEquals("Numeric", rows.get(0).get("TYPEOFFIELD").get("VALUE"));
		assertEquals("Single-line", rows.get(1).get("TYPEOFFIELD").get("VALUE"));
	}
}
