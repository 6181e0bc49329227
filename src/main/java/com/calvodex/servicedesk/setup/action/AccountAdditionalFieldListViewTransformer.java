/*
 * Renders cells of the account additional-field list view after the default rendering has run.
 * Values are read from the row's associated properties and written into the rendered attributes
 * map. Depending on the column, a cell gets javascript delete or edit links that carry the
 * attribute id and the account CI type id. The attribute name is localized, and the field type
 * plus data type id are mapped to a localized type label.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.HashMap;

public class AccountAdditionalFieldListViewTransformer extends SDDefaultTransformer { 

	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
		 super.renderCell(tableContext); 
		 SDResourceBundle bnd= new SDResourceBundle(tableContext.getRequest());
		 String colName = tableContext.getPropertyName();
		 HashMap columnProperties = tableContext.getRenderedAttributes();
		 Long attributeID = (Long)tableContext.getAssociatedPropertyValue("ATTRIBUTEID");
		 Integer dataTypeID = (Integer) tableContext.getAssociatedPropertyValue("DATATYPEID");
		 String fieldType =  (String) tableContext.getAssociatedPropertyValue("TYPEOFFIELD");
		 Boolean isDeletable = (Boolean) tableContext.getAssociatedPropertyValue("ISDELETABLE");
	        
		 // When the property name is missing, the column alias from the column configuration
		 // decides which branch applies.
		 if(null == colName)
	         colName = (String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration",
	                     "COLUMNALIAS");
		 
		 Long ciTypeId = AccountUtil.getInstance().getAccountCITypeID();
		 
		 if("Delete".equals(colName)) {
			 // A non-deletable row has its LINK removed, so the cell shows no delete action.
			 if(isDeletable) {
				 columnProperties.put("LINK", "javascript:deleteField("+attributeID.toString()+", "+ciTypeId+")");
	        	}else {
	        		columnProperties.remove("LINK");
	        	}
		 }else if("Edit".equals(colName)) {
			 columnProperties.put("LINK", "javascript:editField("+attributeID.toString()+", "+ciTypeId+")");
		 } else if ("ATTRIBUTE".equals(colName)) {
	            String tmpValue = (String) tableContext.getAssociatedPropertyValue("ATTRIBUTE");
	            
	            // If the bundle lookup fails for the stored name, the raw value is shown instead.
	            try {
	                columnProperties.put("VALUE", bnd.getString(tmpValue));
	            } catch (Exception e) {
	                columnProperties.put("VALUE", tmpValue);
	            }
	        } else if ("TYPEOFFIELD".equals(colName)) {
	        	if("single-line".equals(fieldType)) {
	        		// dataTypeID is compared as a string: 2 gives the numeric label and 3 the
	        		// date/time label. Anything else, including a null id (which becomes "null"),
	        		// gives the single-line label.
	        		if("2".equals(String.valueOf(dataTypeID))) {
	        			columnProperties.put("VALUE", bnd.getString("sdp.admin.customfields.numeric"));
	        		} else if("3".equals(String.valueOf(dataTypeID))) {
	        			columnProperties.put("VALUE", bnd.getString("sdp.admin.customfields.datetime"));
	        		} else {
	        			columnProperties.put("VALUE", bnd.getString("sdp.admin.customfields.singleline"));
	        		}
	        	} else if("pick-list".equals(fieldType)) {
	        		columnProperties.put("VALUE", bnd.getString("sdp.admin.customfields.picklist"));
	        	} else if("multi-line".equals(fieldType)) {
	        		columnProperties.put("VALUE", bnd.getString("sdp.admin.customfields.multiline"));
	        	}
	        }
	}
 }
