// Stand-in for the host's web client: one cell of a list view being rendered: the request, the
// column, the row's values and the attributes the cell is rendered with.
package com.adventnet.client.components.web;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.persistence.DataObject;

public class TransformerContext {
	private final HttpServletRequest request;
	private final String propertyName;
	private final Map<String, Object> rowValues;
	private final DataObject columnConfiguration;
	private final HashMap<String, Object> renderedAttributes = new HashMap<>();

	public TransformerContext(HttpServletRequest request, String propertyName, Map<String, Object> rowValues, DataObject columnConfiguration) {
		this.request = request;
		this.propertyName = propertyName;
		this.rowValues = rowValues;
		this.columnConfiguration = columnConfiguration;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public Object getAssociatedPropertyValue(String name) {
		return rowValues.get(name);
	}

	public DataObject getColumnConfiguration() {
		return columnConfiguration;
	}

	public HashMap<String, Object> getRenderedAttributes() {
		return renderedAttributes;
	}
}
