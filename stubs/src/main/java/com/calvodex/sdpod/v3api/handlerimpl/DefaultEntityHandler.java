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
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.Store;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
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
		// The thread's per-request values, as they were before this request, come back when it ends.
		APIRequest caller = APIContext.getAPIRequest();
		URIParseResult callerURI = APIContext.getURIContext();
		java.util.HashMap accountMap = new java.util.HashMap(MSPThreadLocal.get());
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
		} finally {
			APIContext.setAPIRequest(caller);
			APIContext.setURIContext(callerURI);
			MSPThreadLocal.set(accountMap);
		}
	}

	private APIResult serve(APIRequest r) throws Exception {
		String op = r.convenienceOperationName;
		if (r.inputData.listInfoObj == null) {
			r.inputData.listInfoObj = new ListInfo(r.inputData.getInputJSON().optJSONObject("list_info"));// No I18N
		}
		if ("metainfo".equals(op)) {// No I18N
			authorize(r, null);
			return response(getMetaDataFor(r));
		}
		if ("allowed_values".equals(op)) {// No I18N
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
		JSONObject input = r.inputData.getInputJSON().optJSONObject(entity.getName());
		EntityBeanObject inputBean = EntityBeanObject.getNewBeanObject(entity, input == null ? new JSONObject() : input);
		// The input's bean is on the request before the stored bean is read.
		r.inputData.setCurrentBeanObject(inputBean);
		DataObject dobj = r.entityId == null ? null : DataAccessUtil.getInstance().get(getSelectQueryForEntityGet(r.entityId));
		EntityBeanObject oldBean = dobj == null ? null : convertToJSON(r, dobj);
		if (dobj != null && !dobj.containsTable(entity.getTableName())) {
			throw new SDPAPIException(4007, "id");// No I18N
		}
		r.authInfo.oldBean = oldBean;
		EntityBeanObject newBean = inputBean;
		if (r.operation == EntityOperation.GET || r.operation == EntityOperation.DELETE) {
			newBean = oldBean;
		} else if (r.operation == EntityOperation.UPDATE) {
			// The stored bean with the input's values over it.
			newBean = EntityBeanObject.getNewBeanObject(entity, oldBean);
			for (String key : inputBean.keySet()) {
				newBean.put(key, inputBean.get(key));
			}
			newBean.put("id", r.entityId);
		}
		r.inputData.setCurrentBeanObject(newBean);
		r.navigationInfo = modifyNavigationInfo(r.entityId, r.navigationInfo);
		authorize(r, newBean);
		EntityListener listener = entity.getListenerInstance();
		if (r.operation == EntityOperation.DELETE) {
			EntityEvent event = new EntityEvent(EventType.DELETE, r, null, oldBean);
			try {
				handleDelete(dobj, r, oldBean);
			} catch (Exception e) {
				// A row that others refer to is not deleted: 4005, as the host's store says.
				Exception failure = e instanceof DataAccessException && ((DataAccessException) e).isReferenced() ? new SDPAPIException(4005) : e;
				if (listener == null || !listener.isNotificationNeededForDeleteFailure()) {
					throw failure;
				}
				event.getEntityMessages().addFailure(failure);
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
			// An entity added under a parent is linked to it: in its own row, or by a row of the link table.
			String[] link = r.entityId == null ? parentLink(r.navigationInfo) : null;
			if (dobj == null) {
				dobj = convertToDO(r);
				if (link != null && link[0].equals(entity.getTableName())) {
					dobj.getFirstRow(link[0]).set(link[1], r.navigationInfo.getParentId());
				}
				DataAccessUtil.getInstance().add(dobj);
			} else {
				updateDOForEdit(r, dobj);
				DataAccessUtil.getInstance().update(dobj);
			}
			Long id = r.entityId != null ? r.entityId : (Long) dobj.getFirstValue(entity.getTableName(), entity.getIdColumn());
			if (link != null && !link[0].equals(entity.getTableName())) {
				Store.insert(link[0], entity.getIdColumn(), id, link[1], r.navigationInfo.getParentId());
			}
			// The stored bean, with the values of the input that have no column of their own.
			event.new_beanobj = storedBean(r, id);
			for (String key : newBean.keySet()) {
				event.new_beanobj.putOpt(key, event.new_beanobj.has(key) ? event.new_beanobj.get(key) : newBean.get(key));
			}
			if (listener != null) {
				listener.afterDBEvent(event);
			}
			// The response gives the record as a GET of it would, with the input's fields that it has no key for.
			newBean = storedBean(r, id);
			for (String key : inputBean.keySet()) {
				if (!newBean.has(key) && event.new_beanobj.has(key)) {
					newBean.put(key, event.new_beanobj.get(key));
				}
			}
		}
		entity.getTransformerInstance().transformEntityJSON(newBean, null, null, r.navigationInfo);
		return response(newBean);
	}

	/** Asks isAuthorized for the request (its parent, the bean); 4002 when it refuses. */
	private void authorize(APIRequest r, EntityBeanObject bean) throws Exception {
		r.authInfo.parentInfo = r.navigationInfo;
		if (!isAuthorized(r.authInfo, null, bean, r)) {
			throw new SDPAPIException(4002);
		}
	}

	/** The entity's stored bean, as a GET of it gives it. */
	private EntityBeanObject storedBean(APIRequest r, Long id) throws Exception {
		return convertToJSON(r, DataAccessUtil.getInstance().get(getSelectQueryForEntityGet(id)));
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
	 * list_info and the scoping rules, each row's bean as a GET gives it, transformed.
	 */
	private JSONArray getList(APIRequest r) throws Exception {
		String table = entity.getTableName();
		r.authInfo.isGetList = true;
		authorize(r, null);
		SelectQuery sq = getSelectQueryWithoutSelectColumns();
		sq.addSelectColumn(Column.getColumn(table, "*"));
		String[] link = parentLink(r.navigationInfo);
		if (link != null) {
			if (!link[0].equals(table)) {
				sq.addJoin(new com.adventnet.ds.query.Join(table, link[0], new String[] { entity.getIdColumn() }, new String[] { entity.getIdColumn() }, com.adventnet.ds.query.Join.INNER_JOIN));
			}
			sq.setCriteria(new Criteria(Column.getColumn(link[0], link[1]), r.navigationInfo.getParentId(), QueryConstants.EQUAL));
		}
		sq.setCriteria(getSearchCriteria(r.inputData.listInfoObj, sq));
		applyScopingRulesForSelectQuery(sq, r);
		sq.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn(table, entity.getIdColumn()), true));
		JSONArray list = new JSONArray();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(sq).getRows(table);
		while (rows.hasNext()) {
			// Each row's bean as a GET of it gives it (its rows joined as the GET joins them), under the list's scope.
			Long id = rows.next().getLong(entity.getIdColumn());
			SelectQuery get = getSelectQueryForEntityGet(id);
			get.setCriteria(new Criteria(Column.getColumn(table, entity.getIdColumn()), id, QueryConstants.EQUAL));
			EntityBeanObject bean = convertToJSON(r, DataAccessUtil.getInstance().get(get));
			entity.getTransformerInstance().transformEntityJSON(bean, r.inputData.listInfoObj, null, r.navigationInfo);
			list.put(bean);
		}
		return list;
	}

	/**
	 * The table and column that link a row of this entity to the navigation's parent:
	 * entity.NAME.parentlink.PARENT in the joining data, else entity.NAME.parentlink; null when
	 * there is no parent or no link.
	 */
	private String[] parentLink(NavigationInfo nav) {
		if (nav == null) {
			return null;
		}
		String key = "entity." + entity.getName() + ".parentlink";// No I18N
		String link = ServiceDeskUtil.getJoinedValue(key + "." + nav.getParentEntity().getName());
		link = link == null ? ServiceDeskUtil.getJoinedValue(key) : link;
		return link == null ? null : link.split("\\.");
	}

	/**
	 * The ids a reference field of this entity (the "field" param) may take, once the request is
	 * authorized for that field: the referred entity's (the "refer_entity" param, else the field's
	 * name) allowed values for it, under the host's base limit and this entity's reference hook,
	 * given the field's value in the input.
	 */
	private JSONArray getAllowedValues(APIRequest r) throws Exception {
		Field field = EntityFields.getFieldByName(entity, r.inputData.getParams().get("field")[0]);// No I18N
		Entity referred = getReferredEntity(r, field);
		JSONObject input = r.inputData.getInputJSON().optJSONObject(entity.getName());
		r.inputData.setCurrentBeanObject(input == null ? null : EntityBeanObject.getNewBeanObject(entity, input));
		// On an existing record (an UPDATE form) the host hands its stored bean too.
		r.authInfo.oldBean = r.entityId == null ? null : storedBean(r, r.entityId);
		r.authInfo.referringField = field;
		authorize(r, r.inputData.getCurrentBeanObject());
		ArrayList<com.adventnet.ds.query.Join> joins = new ArrayList<>();
		Criteria base = getBaseCriteriaForReferEntity(field, referred, input, joins);
		return new JSONArray(referred.getHandlerInstance().getAllowedValues(entity, field, r.entityId, r, joins, base, input == null ? null : input.optJSONObject(field.getName())));
	}

	/**
	 * The ids of this entity's rows that a reference field of another entity may take: the
	 * allowed-values query under its base criteria and the referring limit, then the referring
	 * entity's reference hook, with the joins they need.
	 */
	public ArrayList<Long> getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, APIRequest apiRequest, java.util.List<com.adventnet.ds.query.Join> joins, Criteria referringLimit, JSONObject referData) throws Exception {
		SelectQuery sq = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, null, apiRequest);
		Criteria base = getBaseCriteriaForAllowedValues(sq.getCriteria(), referringEntity, referringField, referringEntityId, null, null, apiRequest);
		base = base == null ? referringLimit : referringLimit == null ? base : base.and(referringLimit);
		ArrayList<com.adventnet.ds.query.Join> allJoins = new ArrayList<>(joins);
		sq.setCriteria(referringEntity.getHandlerInstance().getReferEntityCriteria(base, entity, referringField, referData, allJoins, apiRequest));
		allJoins.forEach(sq::addJoin);
		ArrayList<Long> ids = new ArrayList<>();
		DataAccessUtil.getInstance().get(sq).getRows(entity.getTableName()).forEachRemaining(row -> ids.add(((Row) row).getLong(entity.getIdColumn())));
		return ids;
	}

	/** The rows the allowed values are read from: the entity's table. */
	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable(entity.getTableName()));
		sq.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
		return sq;
	}

	/** The entity's own limit on the values a field of another entity may take: the criteria as given. */
	protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		return toReturn;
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

	/** The entity's history (EntityHistory rows), each change as transformHistoryDiffRow shows it; hidden ones left out. */
	private JSONArray getHistory(APIRequest r) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("EntityHistory", "ENTITYNAME"), entity.getName(), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("EntityHistory", "ENTITYID"), r.entityId, QueryConstants.EQUAL));// No I18N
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
			String field = col.equalsIgnoreCase(entity.getIdColumn()) ? "id" : entity.getFieldFor(col);// No I18N
			Object value = row.get(col);
			// A field named after an entity with a table refers to that entity's row: {"id"}.
			bean.put(field, value == null ? JSONObject.NULL : Entity.getByName(field).getTableName() != null ? new JSONObject().put("id", value) : value);// No I18N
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
		query.setCriteria(new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), id, QueryConstants.EQUAL));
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

	/** A new row of the entity's table from the input's entity object, with the rows kept beside it. */
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row(entity.getTableName());
		copyInput(apiRequest, row);
		dobj.addRow(row);
		addRowsBeside(apiRequest, dobj, (Long) row.get(entity.getIdColumn()));
		return dobj;
	}

	/** The entity's row with the input's values set on it, with the rows kept beside it. */
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		Row row = dobj.getFirstRow(entity.getTableName());
		copyInput(apiRequest, row);
		dobj.updateRow(row);
		addRowsBeside(apiRequest, dobj, apiRequest.entityId);
	}

	/** The rows an entity keeps beside its own (its account, settings, billing rows ...), written with it: none here. */
	protected void addRowsBeside(APIRequest apiRequest, DataObject dobj, Long id) throws Exception {
	}

	/**
	 * Each column of the row's table but the id from the input's entity object: its field's simple
	 * value, as the transformer stores it (getValueToStore), where the input has the field or the
	 * transformer gives a value for it.
	 */
	private void copyInput(APIRequest apiRequest, Row row) throws Exception {
		JSONObject input = apiRequest.inputData.getInputJSON().optJSONObject(entity.getName());
		if (input == null) {
			return;
		}
		com.calvodex.sdpod.v3api.transformer.DefaultEntityTransformer transformer = entity.getTransformerInstance();
		for (String column : Store.getColumnNames(row.getTableName())) {
			String key = entity.getFieldFor(column);
			Object value = input.opt(key);
			// A reference ({"id"}: a row of another entity, a media file ...) is stored as its id.
			value = value instanceof JSONObject && ((JSONObject) value).has("id") ? ((JSONObject) value).get("id") : value;// No I18N
			if (column.equalsIgnoreCase(entity.getIdColumn()) || value instanceof JSONObject || value instanceof JSONArray) {
				continue;
			}
			Object stored = transformer.getValueToStore(EntityFields.getFieldByName(entity, key), value);
			if (value != null || stored != null) {
				row.set(column, stored == JSONObject.NULL ? null : stored);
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
