// Stand-in for the host's v3 API framework: the additional fields a fields holder carries, as the
// UDFDefinition rows define them.
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Field;

public class UDFValueHandler {
	public static Map<String, Field> getDynamicFields(Field holder) throws Exception {
		Map<String, Field> fields = new LinkedHashMap<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get("UDFDefinition", new Criteria(Column.getColumn("UDFDefinition", "FIELDHOLDER"), holder.getName(), QueryConstants.EQUAL)).getRows("UDFDefinition");// No I18N
		while (rows.hasNext()) {
			Row row = rows.next();
			fields.put(row.getString("NAME"), new DynamicField(row.getString("NAME"), row.getString("TABLENAME"), row.getString("COLUMNNAME"), row.getString("DISPLAYTYPE")));
		}
		return fields;
	}
}
