// Stand-in for the host's import utilities: cells of an import sheet's row.
package com.calvodex.servicedesk.imports;

import java.util.Vector;

public class ImportUtil {
	private static ImportUtil instance = null;

	public static ImportUtil getInstance() {
		if (instance == null) {
			instance = new ImportUtil();
		}
		return instance;
	}

	/** The row's cell under the column header, or null when the sheet has no such column or cell. */
	public String getCellValueFromRow(Vector header, String columnName, Vector rowData) {
		int index = header.indexOf(columnName);
		return index < 0 || index >= rowData.size() || rowData.get(index) == null ? null : rowData.get(index).toString();
	}
}
