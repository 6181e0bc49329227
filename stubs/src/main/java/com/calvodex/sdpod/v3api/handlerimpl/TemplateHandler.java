// Stand-in for the host's v3 API framework: the plain handler of a template. A template is a
// TemplateDefinition row; the default values it gives the templated entity's fields are
// TemplateFieldValues rows, as text (an object's JSON text is read back as an object); a field of
// a fields holder (accountudf_fields) is named "holder.field" and read back inside the holder.
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.Iterator;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.TemplatingEntityValidator;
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
		return withRowsOf(super.getSelectQueryForEntityGet(id), "TEMPLATE_ID", "TemplateFieldValues");// No I18N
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
			String[] name = row.getString("FIELD_NAME").split("\\.", 2);
			if (name.length > 1) {
				values.put(name[0], values.optJSONObject(name[0]) == null ? new JSONObject() : values.get(name[0]));
			}
			(name.length > 1 ? values.getJSONObject(name[0]) : values).put(name[name.length - 1], value == null ? JSONObject.NULL : value.startsWith("{") ? new EntityBeanObject(row.getString("FIELD_NAME"), new JSONObject(value)) : value);
		}
		bean.put(entityName, values);
		return bean;
	}

	/** The templated entity's field checks on the template's values, then the template's own validator. */
	@Override
	protected void validate(APIRequest apiRequest, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		String name = getEntityNameForTemplate();
		Object validator = Entity.getByName(name).getValidatorInstance();
		if (validator instanceof TemplatingEntityValidator && newBean.optJSONObject(name) != null) {
			((TemplatingEntityValidator) validator).validateFields(oldBean == null ? null : oldBean.getEntityBeanObject(name), newBean.getEntityBeanObject(name));
		}
		super.validate(apiRequest, oldBean, newBean);
	}

	/** The template's row, and a default value (setDefaultValueInDO) for each value of the templated entity in the input. */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		setDefaultValues(apiRequest, dobj);
		return dobj;
	}

	/** The input's values of the templated entity replace the template's defaults of those fields. */
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		setDefaultValues(apiRequest, dobj);
	}

	private void setDefaultValues(APIRequest apiRequest, DataObject dobj) throws Exception {
		JSONObject values = apiRequest.inputData.getInputJSON().getJSONObject(entity.getName()).optJSONObject(getEntityNameForTemplate());
		for (String field : values == null ? new java.util.HashSet<String>() : values.keySet()) {
			JSONObject holder = new com.calvodex.sdpod.v3api.entity.Field(field, null, null).isUDFFieldHolder() ? values.optJSONObject(field) : null;
			for (String name : holder == null ? java.util.Set.of(field) : holder.keySet()) {
				Object value = (holder == null ? values : holder).get(name);
				dobj.deleteRows("TemplateFieldValues", new com.adventnet.ds.query.Criteria(Column.getColumn("TemplateFieldValues", "FIELD_NAME"), holder == null ? name : field + "." + name, 0));// No I18N
				setDefaultValueInDO(dobj, name, value == JSONObject.NULL ? null : value, new LayoutField(name, holder == null ? getEntityNameForTemplate() : field), null);
			}
		}
	}

	/** Adds the field's default value to the template's data object. */
	protected void setDefaultValueInDO(DataObject templateDO, String fieldName, Object fieldValue, LayoutField layouField, BidiMap<Long, String> entityFieldMap) throws DataAccessException {
		Row row = new Row("TemplateFieldValues");// No I18N
		row.set("TEMPLATE_ID", templateDO.getFirstValue(entity.getTableName(), entity.getIdColumn()));
		row.set("FIELD_ID", entityFieldMap == null ? null : entityFieldMap.getKey(fieldName));
		row.set("FIELD_NAME", layouField != null && layouField.getContext().endsWith("udf_fields") ? layouField.getContext() + "." + fieldName : fieldName);// No I18N
		row.set("DEFAULT_VALUE", fieldValue == null ? null : fieldValue.toString());
		templateDO.addRow(row);
	}
}
