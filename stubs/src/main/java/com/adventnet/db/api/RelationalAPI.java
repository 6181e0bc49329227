// Stand-in for the host's persistence layer: whole SQL text of a select, its values rendered
// as literals (strings quoted, quotes doubled), for callers that run SQL text.
package com.adventnet.db.api;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;

public class RelationalAPI {
	private static final RelationalAPI INSTANCE = new RelationalAPI();

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	public String getSelectSQL(SelectQuery query) {
		List<Object> params = new ArrayList<>();
		String sql = ((SelectQueryImpl) query).toSQL(params, false);
		StringBuilder sb = new StringBuilder();
		int param = 0;
		for (char c : sql.toCharArray()) {
			if (c == '?') {
				Object value = params.get(param++);
				sb.append(value instanceof Number || value instanceof Boolean ? value.toString() : "'" + String.valueOf(value).replace("'", "''") + "'");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
