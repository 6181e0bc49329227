// Stand-in for the host's list views: the plain cell renderer: the cell shows the row's value of
// its column. The joining data names a view's renderer (view.NAME.transformer).
package com.adventnet.servicedesk.common.listview;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class SDDefaultTransformer {
	public static SDDefaultTransformer getInstance(String viewName) throws Exception {
		return ServiceDeskUtil.newJoinedInstance("view." + viewName + ".transformer", new SDDefaultTransformer());
	}

	public void renderCell(TransformerContext tableContext) throws Exception {
		String column = tableContext.getPropertyName();
		tableContext.getRenderedAttributes().put("VALUE", column == null ? null : tableContext.getAssociatedPropertyValue(column));// No I18N
	}
}
