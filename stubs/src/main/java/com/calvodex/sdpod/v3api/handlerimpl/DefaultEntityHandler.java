// Stand-in for the host's v3 API framework: the plain handler of an entity, with no rules of its
// own. It maps the bean to and from the entity's row (table and id column from the joining data;
// each other simple value to its field's column). handleAPICall is the host's one request entry.
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.ArrayList;
import java.util.Iterator;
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
import com.adventnet.persistence.Store;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;

public class DefaultEntityHandler {
	protected static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());
	protected Entity entity;

	public DefaultEntityHandler(Entity entity) {
		this.entity = entity;
	}

	/**
	 * The host's request entry: serves the request by its operation, as the host's request filter
	 * does (the request and its URI on the thread, the parent's bean on the navigation), in one
	 * store transaction that a failure rolls back. The response is the request's result.
	 */
	public void handleAPICall(APIRequest apiRequest) throws Exception {
		APIContext.setAPIRequest(apiRequest);
		APIContext.setURIContext(new URIParseResult(entity.getName(), apiRequest.entityId));
		NavigationInfo nav = apiRequest.navigationInfo;
		if (nav != null && nav.getParentBean() == null && nav.getParentId() != null) {
			nav.setParentBean(nav.getParentEntity().getHandlerInstance().getEntity(new APIRequest(nav.getParentEntity().getName(), EntityOperation.GET, nav.getParentId(), null, null)));
		}
		boolean outermost = Store.begin();
		try {
			apiRequest.result = serve(apiRequest);
			Store.commit(outermost);
		} catch (Exception e) {
			Store.rollback();
			Store.commit(outermost);
			throw e;
		}
	}

	private APIResult serve(APIRequest r) throws Exception {
		String op = r.convenienceOperationName;
		if ("_metainfo".equals(op)) {// No I18N
			return response(getMetaDataFor(r));
		}
		if ("_allowed_values".equals(op)) {// No I18N
			return response(getAllowedValues(r));
		}
		if ("_history".equals(op)) {// No I18N
			return response(getHistory(r));
		}
		if (op != null && !op.isEmpty()) {
			String operations = ServiceDeskUtil.getJoinedValue("entity." + entity.getName() + ".operations");
			if (operations != null && Class.forName(operations).getMethod("getOperation", APIRequest.class).invoke(null, r) == null) {
				throw new SDPAPIException("sdp.api.operation.unsupported", 4000, op);
			}
			return handleOperation(r);
		}
		if (r.operation == EntityOperation.GET && r.entityId == null) {
			return response(getList(r));
		}
		DataObject dobj = r.entityId == null ? null : DataAccessUtil.getInstance().get(getSelectQueryForEntityGet(r.entityId));
		EntityBeanObject oldBean = dobj == null ? null : convertToJSON(r, dobj);
		if (dobj != null && !dobj.containsTable(entity.getTableName())) {
			throw new SDPAPIException(4007, "id");// No I18N
		}
		r.authInfo.oldBean = oldBean;
		r.authInfo.parentInfo = r.navigationInfo;
		JSONObject input = r.inputData.getInputJSON().optJSONObject(entity.getName());
		EntityBeanObject newBean = r.operation == EntityOperation.GET || r.operation == EntityOperation.DELETE ? oldBean : EntityBeanObject.getNewBeanObject(entity, input == null ? new JSONObject() : input);
		if (r.operation == EntityOperation.UPDATE) {
			newBean.put("id", r.entityId);
		}
		r.inputData.setCurrentBeanObject(newBean);
		r.navigationInfo = modifyNavigationInfo(r.entityId, r.navigationInfo);
		if (!isAuthorized(r.authInfo, null, newBean, r)) {
			throw new SDPAPIException(4002);
		}
		EntityListener listener = entity.getListenerInstance();
		if (r.operation == EntityOperation.DELETE) {
			EntityEvent event = new EntityEvent(EventType.DELETE, r, null, oldBean);
			try {
				handleDelete(dobj, r, oldBean);
			} catch (Exception e) {
				if (listener == null || !listener.isNotificationNeededForDeleteFailure()) {
					throw e;
				}
				event.getEntityMessages().addFailure(e);
			}
			r.er = new EntityOrRelationshipResponse(entity.getName());
			r.er.addMessages(event.getEntityMessages());
			if (listener != null) {
				listener.afterDBEvent(event);
			}
			return new APIResult(r.er);
		}
		if (r.operation != EntityOperation.GET) {
			validate(r, oldBean, newBean);
			r.inputData.getInputJSON().put(entity.getName(), newBean);
			EntityEvent event = new EntityEvent(r.operation == EntityOperation.ADD ? EventType.ADD : EventType.UPDATE, r, newBean, oldBean);
			if (listener != null) {
				listener.beforeDBEvent(event);
			}
			if (dobj == null) {
				dobj = convertToDO(r);
				DataAccessUtil.getInstance().add(dobj);
			} else {
				updateDOForEdit(r, dobj);
				DataAccessUtil.getInstance().update(dobj);
			}
			Long id = r.entityId != null ? r.entityId : (Long) dobj.getFirstValue(entity.getTableName(), entity.getIdColumn());
			// The stored bean, with the values of the input that have no column of their own.
			event.new_beanobj = convertToJSON(r, DataAccessUtil.getInstance().get(getSelectQueryForEntityGet(id)));
			for (String key : newBean.keySet()) {
				event.new_beanobj.putOpt(key, event.new_beanobj.has(key) ? event.new_beanobj.get(key) : newBean.get(key));
			}
			if (listener != null) {
				listener.afterDBEvent(event);
			}
			newBean = event.new_beanobj;
		}
		entity.getTransformerInstance().transformEntityJSON(newBean, null, null, r.navigationInfo);
		return response(newBean);
	}

	private APIResult response(Object data) {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		er.setData(data);
		return new APIResult(er);
	}

	/** The entity's validator on the new bean. */
	protected void validate(APIRequest apiRequest, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		entity.getValidatorInstance().validateAndPreProcess(oldBean, newBean);
	}

	/**
	 * A list: the entity's rows (under the navigation's parent, joined through the table and column
	 * the joining data names as entity.NAME.parentlink) with the search criteria of the request's
	 * list_info and the scoping rules, each row's bean transformed.
	 */
	private JSONArray getList(APIRequest r) throws Exception {
		String table = entity.getTableName();
		if (r.inputData.listInfoObj == null) {
			r.inputData.listInfoObj = new ListInfo(r.inputData.getInputJSON().optJSONObject("list_info"));// No I18N
		}
		r.authInfo.isGetList = true;
		SelectQuery sq = getSelectQueryWithoutSelectColumns();
		sq.addSelectColumn(Column.getColumn(table, "*"));
		String parentLink = ServiceDeskUtil.getJoinedValue("entity." + entity.getName() + ".parentlink");
		if (r.navigationInfo != null && parentLink != null) {
			String[] link = parentLink.split("\\.");
			if (!link[0].equals(table)) {
				sq.addJoin(new com.adventnet.ds.query.Join(table, link[0], new String[] { entity.getIdColumn() }, new String[] { entity.getIdColumn() }, com.adventnet.ds.query.Join.INNER_JOIN));
			}
			sq.setCriteria(new Criteria(Column.getColumn(link[0], link[1]), r.navigationInfo.getParentId(), 0));
		}
		sq.setCriteria(getSearchCriteria(r.inputData.listInfoObj, sq));
		applyScopingRulesForSelectQuery(sq, r);
		sq.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn(table, entity.getIdColumn()), true));
		JSONArray list = new JSONArray();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(sq).getRows(table);
		while (rows.hasNext()) {
			EntityBeanObject bean = beanOf(entity, rows.next());
			entity.getTransformerInstance().transformEntityJSON(bean, r.inputData.listInfoObj, null, r.navigationInfo);
			list.put(bean);
		}
		return list;
	}

	/**
	 * The ids a reference field of this entity (the "field" param) may take: the rows of the
	 * entity it refers to (the "refer_entity" param, else the field's name) under the host's base
	 * limit and the entity's reference hook, given the field's value in the input.
	 */
	private JSONArray getAllowedValues(APIRequest r) throws Exception {
		Field field = EntityFields.getFieldByName(entity, r.inputData.getParams().get("field")[0]);// No I18N
		Entity referred = getReferredEntity(r, field);
		JSONObject input = r.inputData.getInputJSON().optJSONObject(entity.getName());
		if (input != null) {
			r.inputData.setCurrentBeanObject(new EntityBeanObject(entity.getName(), input));
		}
		ArrayList<com.adventnet.ds.query.Join> joins = new ArrayList<>();
		Criteria base = getBaseCriteriaForReferEntity(field, referred, input, joins);
		return idsOf(referred, getReferEntityCriteria(base, referred, field, input == null ? null : input.optJSONObject(field.getName()), joins, r), joins);
	}

	/** The criteria of the allowed values after the entity's reference hook (modifyCriteriaForReferEntityAllowedValues). */
	protected Criteria getReferEntityCriteria(Criteria base, Entity referred, Field field, JSONObject referData, ArrayList<com.adventnet.ds.query.Join> joins, APIRequest r) throws Exception {
		return modifyCriteriaForReferEntityAllowedValues(base, referred, r.entityId, field, referData, null, r);
	}

	/** The host's own limit on the values of a reference field, with the joins it needs: none here. */
	protected Criteria getBaseCriteriaForReferEntity(Field field, Entity referred, JSONObject input, java.util.List<com.adventnet.ds.query.Join> joins) throws Exception {
		return null;
	}

	private static Entity getReferredEntity(APIRequest r, Field field) {
		String[] referName = r.inputData.getParams().get("refer_entity");// No I18N
		return Entity.getByName(referName == null ? field.getName() : referName[0]);
	}

	/** The ids of the entity's rows that match the criteria, with the joins. */
	private static JSONArray idsOf(Entity referred, Criteria crit, java.util.List<com.adventnet.ds.query.Join> joins) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable(referred.getTableName()));
		sq.addSelectColumn(Column.getColumn(referred.getTableName(), "*"));
		if (joins != null) {
			joins.forEach(sq::addJoin);
		}
		sq.setCriteria(crit);
		JSONArray ids = new JSONArray();
		DataAccessUtil.getInstance().get(sq).getRows(referred.getTableName()).forEachRemaining(row -> ids.put(((Row) row).get(referred.getIdColumn())));
		return ids;
	}

	/** The entity's history (EntityHistory rows), each change as transformHistoryDiffRow shows it; hidden ones left out. */
	private JSONArray getHistory(APIRequest r) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("EntityHistory", "ENTITYNAME"), entity.getName(), 0).and(new Criteria(Column.getColumn("EntityHistory", "ENTITYID"), r.entityId, 0));// No I18N
		JSONArray history = new JSONArray();
		Iterator<Row> rows = DataAccessUtil.getInstance().get("EntityHistory", crit).getRows("EntityHistory");// No I18N
		while (rows.hasNext()) {
			Row row = rows.next();
			Object diff = transformHistoryDiffRow(row, row.getString("OPERATION"), row.getString("FIELDNAME"), row.get("PREVIOUSVALUE"), row.get("CURRENTVALUE"), false);
			if (diff != null) {
				history.put(diff);
			}
		}
		return history;
	}

	/** The bean of an entity's row: its id and each column under its field's name. */
	public static EntityBeanObject beanOf(Entity entity, Row row) throws Exception {
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
		for (String col : row.getColumns()) {
			bean.put(col.equalsIgnoreCase(entity.getIdColumn()) ? "id" : entity.getFieldFor(col), row.get(col) == null ? JSONObject.NULL : row.get(col));
		}
		return bean;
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

	/** The query with the rows of each table that holds more of the entity's data, joined on the column. */
	protected SelectQuery withRowsOf(SelectQuery query, String column, String... tables) {
		for (String table : tables) {
			query.addJoin(new com.adventnet.ds.query.Join(entity.getTableName(), table, new String[] { column }, new String[] { column }, com.adventnet.ds.query.Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		return query;
	}

	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
	}

	/** The scoping rules of the request being served on this thread. */
	protected void applyEntityScope(SelectQuery query) throws Exception {
		applyScopingRulesForSelectQuery(query, APIContext.getAPIRequest());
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
		String names = ServiceDeskUtil.getJoinedValue("entity." + entity.getName() + ".fields");
		for (String name : names == null ? new String[0] : names.split(",")) {
			Field field = EntityFields.getFieldByName(entity, name.replace("*", ""));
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

	/** Each simple value of the input's entity object that has a column of the row's table. */
	private void copyInput(APIRequest apiRequest, Row row) throws Exception {
		JSONObject input = apiRequest.inputData.getInputJSON().optJSONObject(entity.getName());
		if (input == null) {
			return;
		}
		java.util.List<String> columns = Store.getColumnNames(row.getTableName());
		for (String key : input.keySet()) {
			Object value = input.get(key);
			if (!"id".equals(key) && !(value instanceof JSONObject) && !(value instanceof JSONArray) && columns.contains(entity.getColumnFor(key).toUpperCase())) {
				row.set(entity.getColumnFor(key), value == JSONObject.NULL ? null : value);
			}
		}
	}

	/** The bean of the entity's first row. */
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		Row row = dobj.getFirstRow(entity.getTableName());
		return row == null ? EntityBeanObject.getNewBeanObject(entity) : beanOf(entity, row);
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
