// Stand-in for the host's v3 API framework: the plain handler of an entity, with no rules of its
// own. It maps the bean to and from the entity's row (table and id column from the joining data;
// each other simple value to the column of its upper-cased key).
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class DefaultEntityHandler {
	protected static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());
	protected Entity entity;

	public DefaultEntityHandler(Entity entity) {
		this.entity = entity;
	}

	/** A convenience operation the host does not know is refused. */
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		throw new SDPAPIException("sdp.api.operation.unsupported", 4000, apiRequest.convenienceOperationName);
	}

	/** No rule of its own: allowed. */
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		return true;
	}

	public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		return new SelectQueryImpl(Table.getTable(entity.getTableName()));
	}

	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		SelectQuery query = getSelectQueryWithoutSelectColumns();
		query.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
		query.setCriteria(new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), id, 0));
		return query;
	}

	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
	}

	/** The scoping rules of the request being served on this thread. */
	protected void applyEntityScope(SelectQuery query) throws Exception {
		applyScopingRulesForSelectQuery(query, com.calvodex.sdpod.v3api.APIContext.getAPIRequest());
	}

	/** The criteria the query already has. */
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		return sq.getCriteria();
	}

	public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {
		return info;
	}

	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		return baseCrit;
	}

	/**
	 * The entity's meta data: {"metainfo": {"name", "fields"}}, a field for each name of
	 * entity.NAME.fields in the joining data (a trailing * marks it mandatory) that
	 * includeFieldInMetainfo keeps.
	 */
	protected JSONObject getMetaDataFor(APIRequest apiRequest) throws Exception {
		JSONObject fields = new JSONObject();
		String names = com.adventnet.servicedesk.utils.ServiceDeskUtil.getJoinedValue("entity." + entity.getName() + ".fields");
		for (String name : names == null ? new String[0] : names.split(",")) {
			Field field = com.calvodex.sdpod.v3api.entity.EntityFields.getFieldByName(entity, name.replace("*", ""));
			if (includeFieldInMetainfo(field, apiRequest.inputData, apiRequest.navigationInfo)) {
				fields.put(field.getName(), new JSONObject().put("name", field.getName()).put("mandatory", name.endsWith("*")));
			}
		}
		return new JSONObject().put("metainfo", new JSONObject().put("name", entity.getName()).put("fields", fields));
	}

	protected boolean includeFieldInMetainfo(Field field, com.calvodex.sdpod.v3api.InputData inputData, NavigationInfo parentInfo) {
		return true;
	}

	/** A new row of the entity's table from the input's entity object. */
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row(entity.getTableName());
		copyInput(apiRequest, row);
		dobj.addRow(row);
		return dobj;
	}

	/** The entity's row with the input's values set on it. */
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		Row row = dobj.getFirstRow(entity.getTableName());
		copyInput(apiRequest, row);
		dobj.updateRow(row);
	}

	private void copyInput(APIRequest apiRequest, Row row) {
		JSONObject input = apiRequest.inputData.getInputJSON().optJSONObject(entity.getName());
		if (input == null) {
			return;
		}
		for (String key : input.keySet()) {
			Object value = input.get(key);
			if (!"id".equals(key) && !(value instanceof JSONObject) && !(value instanceof JSONArray)) {
				row.set(key, value == JSONObject.NULL ? null : value);
			}
		}
	}

	/** The bean of the entity's first row: its id and each column under its lower-cased name. */
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = new EntityBeanObject(entity.getName(), new JSONObject());
		Row row = dobj.getFirstRow(entity.getTableName());
		if (row != null) {
			for (String col : row.getColumns()) {
				bean.put(col.equals(entity.getIdColumn()) ? "id" : col.toLowerCase(), row.get(col) == null ? JSONObject.NULL : row.get(col));
			}
		}
		return bean;
	}

	/** A GET of one entity: its row read by the request's id, as a bean; null when there is none. */
	public EntityBeanObject getEntity(APIRequest apiRequest) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get(getSelectQueryForEntityGet(apiRequest.entityId));
		return dobj.containsTable(entity.getTableName()) ? convertToJSON(apiRequest, dobj) : null;
	}

	/** A history row's change as shown: the field with its previous and current value. */
	protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
		return new JSONObject().put("field", fieldOrColumnName).put("previous_value", previousValue == null ? JSONObject.NULL : previousValue).put("current_value", currentValue == null ? JSONObject.NULL : currentValue);// No I18N
	}

	/** Deletes the entity's rows that the data object holds. */
	public void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		entityDO.deleteRows(entity.getTableName(), null);
		DataAccessUtil.getInstance().update(entityDO);
	}
}
