// Stand-in for the host's v3 API framework: the plain handler of a template. A template is a
// TemplateDefinition row; the default values it gives the templated entity's fields are
// TemplateFieldValues rows, as text (an object's JSON text is read back as an object).
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.Iterator;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.LayoutField;

public class TemplateHandler extends DefaultEntityHandler {
	public TemplateHandler(Entity entity) {
		super(entity);
	}

	/** The key the templated entity's values sit under: the entity name without "_template". */
	public String getEntityNameForTemplate() throws SDPAPIException {
		return entity.getName().replaceFirst("_template$", "");// No I18N
	}

	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		SelectQuery query = super.getSelectQueryForEntityGet(id);
		query.addJoin(new Join(entity.getTableName(), "TemplateFieldValues", new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, Join.LEFT_JOIN));// No I18N
		query.addSelectColumn(Column.getColumn("TemplateFieldValues", "*"));// No I18N
		return query;
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		String entityName = getEntityNameForTemplate();
		EntityBeanObject values = new EntityBeanObject(entityName, new JSONObject());
		Iterator<Row> rows = dobj.getRows("TemplateFieldValues");// No I18N
		while (rows.hasNext()) {
			Row row = rows.next();
			String value = row.getString("DEFAULT_VALUE");
			values.put(row.getString("FIELD_NAME"), value == null ? JSONObject.NULL : value.startsWith("{") ? new EntityBeanObject(row.getString("FIELD_NAME"), new JSONObject(value)) : value);
		}
		bean.put(entityName, values);
		return bean;
	}

	/** Adds the field's default value to the template's data object. */
	protected void setDefaultValueInDO(DataObject templateDO, String fieldName, Object fieldValue, LayoutField layouField, BidiMap<Long, String> entityFieldMap) throws DataAccessException {
		Row row = new Row("TemplateFieldValues");// No I18N
		row.set("TEMPLATE_ID", templateDO.getFirstValue(entity.getTableName(), entity.getIdColumn()));
		row.set("FIELD_ID", entityFieldMap == null ? null : entityFieldMap.getKey(fieldName));
		row.set("FIELD_NAME", fieldName);
		row.set("DEFAULT_VALUE", fieldValue == null ? null : fieldValue.toString());
		templateDO.addRow(row);
	}
}
