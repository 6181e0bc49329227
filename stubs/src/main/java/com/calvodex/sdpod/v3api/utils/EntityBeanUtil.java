// Stand-in for the host's v3 API framework: beans of entities read from the store.
package com.calvodex.sdpod.v3api.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public class EntityBeanUtil {
	public static EntityBeanObject getTempObject(String entityName, Long id) throws Exception {
		return getTempObject(Entity.getByName(entityName), id);
	}

	/** The bean of the entity's row with the id (DefaultEntityHandler.beanOf); null when there is none; the id alone for an entity with no table. */
	public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception {
		String table = entity.getTableName();
		if (table == null) {
			return new EntityBeanObject(entity.getName(), new JSONObject().put("id", id));
		}
		Row row = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, entity.getIdColumn()), id, QueryConstants.EQUAL)).getFirstRow(table);
		return row == null ? null : com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler.beanOf(entity, row);
	}

	/** The fields of the new bean whose value differs from the old bean's (every field when there is no old bean). */
	public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) {
		Map<String, FieldDiff> diff = new LinkedHashMap<>();
		for (String key : newBean.keySet()) {
			Object oldValue = oldBean == null ? null : oldBean.opt(key);
			Object newValue = newBean.get(key);
			if (oldValue == null || !String.valueOf(oldValue).equals(String.valueOf(newValue))) {
				diff.put(key, new FieldDiff(oldValue, newValue));
			}
		}
		return diff;
	}
}
