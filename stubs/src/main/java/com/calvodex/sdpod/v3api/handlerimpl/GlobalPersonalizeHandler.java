// Stand-in for the host's v3 API framework: the global_personalization entity's handler. Each of a
// list request's search_fields (list_info) adds the criteria getCriteria builds for it.
package com.calvodex.sdpod.v3api.handlerimpl;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

public class GlobalPersonalizeHandler extends DefaultEntityHandler {
	public GlobalPersonalizeHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		Criteria crit = sq.getCriteria();
		JSONObject fields = input.getListInfo().optJSONObject("search_fields");
		if (fields != null) {
			for (String name : fields.keySet()) {
				Object val = fields.get(name);
				Field field = new Field(name, entity.getTableName(), name.toUpperCase(), val instanceof String ? "string" : null);
				Criteria fieldCrit = getCriteria(field, Column.getColumn(entity.getTableName(), field.getColumnName()), val);
				crit = crit == null ? fieldCrit : crit.and(fieldCrit);
			}
		}
		return crit;
	}

	/** The field's column equal to the value. */
	protected Criteria getCriteria(Field field, Column col, Object val) {
		return new Criteria(col, val, QueryConstants.EQUAL);
	}
}
