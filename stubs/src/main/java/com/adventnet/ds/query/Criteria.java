// Stand-in for the host's persistence layer: a condition on store columns. It renders to
// parameterised SQL and also matches rows held in memory.
package com.adventnet.ds.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.adventnet.persistence.Row;

public class Criteria {
	private Column column;
	private Object value;
	private int comparator;
	private boolean caseSensitive = true;
	private Criteria leftCriteria;
	private Criteria rightCriteria;
	private String operator;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
	}

	private Criteria(Criteria left, String operator, Criteria right) {
		this.leftCriteria = left;
		this.operator = operator;
		this.rightCriteria = right;
	}

	public Criteria and(Criteria other) {
		return other == null ? this : new Criteria(this, " AND ", other);
	}

	public Criteria or(Criteria other) {
		return other == null ? this : new Criteria(this, " OR ", other);
	}

	public Column getColumn() {
		return column;
	}

	public Object getValue() {
		return value;
	}

	public String getOperator() {
		return operator;
	}

	public Criteria getLeftCriteria() {
		return leftCriteria;
	}

	public Criteria getRightCriteria() {
		return rightCriteria;
	}

	private List<Object> values() {
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		if (value instanceof Collection) {
			return new ArrayList<>((Collection<?>) value);
		}
		if (value instanceof long[]) {
			List<Object> list = new ArrayList<>();
			for (long l : (long[]) value) {
				list.add(l);
			}
			return list;
		}
		return Arrays.asList(value);
	}

	public String toSQL(List<Object> params) {
		if (operator != null) {
			return "(" + leftCriteria.toSQL(params) + operator + rightCriteria.toSQL(params) + ")";
		}
		String col = caseSensitive ? column.toSQL() : "UPPER(" + column.toSQL() + ")";
		if (value == null) {
			return column.toSQL() + (comparator == QueryConstants.NOT_EQUAL || comparator == QueryConstants.NOT_IN ? " IS NOT NULL" : " IS NULL");
		}
		if (value instanceof DerivedColumn) {
			String sub = ((SelectQueryImpl) ((DerivedColumn) value).getSubQuery()).toSQL(params, false);
			return column.toSQL() + (comparator == QueryConstants.NOT_EQUAL || comparator == QueryConstants.NOT_IN ? " NOT IN (" : " IN (") + sub + ")";
		}
		if (value instanceof Column) {
			return column.toSQL() + (comparator == QueryConstants.NOT_EQUAL ? " <> " : " = ") + ((Column) value).toSQL();
		}
		if (comparator == QueryConstants.IN || comparator == QueryConstants.NOT_IN) {
			List<Object> vals = values();
			if (comparator == QueryConstants.IN && vals.contains(null)) {
				// A null among the values also matches an empty column.
				vals = new ArrayList<>(vals);
				vals.removeIf(java.util.Objects::isNull);
				return "(" + new Criteria(column, vals.toArray(), comparator, caseSensitive).toSQL(params) + " OR " + column.toSQL() + " IS NULL)";
			}
			if (vals.isEmpty()) {
				return comparator == QueryConstants.IN ? "1=0" : "1=1";
			}
			StringBuilder sb = new StringBuilder(col).append(comparator == QueryConstants.IN ? " IN (" : " NOT IN (");
			for (int i = 0; i < vals.size(); i++) {
				sb.append(i == 0 ? "" : ",").append(caseSensitive ? "?" : "UPPER(?)");
				params.add(vals.get(i));
			}
			return sb.append(")").toString();
		}
		if (comparator == QueryConstants.LIKE) {
			params.add(value.toString().replace('*', '%'));
			return col + (caseSensitive ? " LIKE ?" : " LIKE UPPER(?)");
		}
		params.add(value);
		return col + (comparator == QueryConstants.NOT_EQUAL ? " <> " : " = ") + (caseSensitive ? "?" : "UPPER(?)");
	}

	/** Whether a row matches, its columns read from the row of the column's table. */
	public boolean matches(Row row) {
		return matches(Map.of(row.getTableName().toUpperCase(), row));
	}

	/** Matches a joined record: one row for each table of the query that gave it. */
	public boolean matches(Map<String, Row> record) {
		if (operator != null) {
			return operator.trim().equals("AND") ? leftCriteria.matches(record) && rightCriteria.matches(record) : leftCriteria.matches(record) || rightCriteria.matches(record);
		}
		Row row = rowFor(record, column);
		if (row == null) {
			return false;
		}
		Object actual = row.get(column.getColumnName());
		Object expected = value;
		if (value instanceof Column) {
			Row other = rowFor(record, (Column) value);
			expected = other == null ? null : other.get(((Column) value).getColumnName());
		}
		boolean negate = comparator == QueryConstants.NOT_EQUAL || comparator == QueryConstants.NOT_IN;
		if (expected == null) {
			return negate ? actual != null : actual == null;
		}
		boolean found = false;
		for (Object v : (value instanceof Column ? Arrays.asList(expected) : values())) {
			if (comparator == QueryConstants.LIKE) {
				String pattern = v.toString().replace("*", ".*").replace("%", ".*");
				found |= actual != null && (caseSensitive ? actual.toString().matches(pattern) : actual.toString().toUpperCase().matches(pattern.toUpperCase()));
			} else {
				found |= same(actual, v);
			}
		}
		return negate ? !found : found;
	}

	private static Row rowFor(Map<String, Row> record, Column col) {
		if (col.getTableAlias() == null) {
			return record.size() == 1 ? record.values().iterator().next() : null;
		}
		return record.get(col.getTableAlias().toUpperCase());
	}

	private boolean same(Object actual, Object expected) {
		if (actual == null || expected == null) {
			return actual == expected;
		}
		if (actual instanceof Number && expected instanceof Number) {
			return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
		}
		if (actual instanceof Number || expected instanceof Number || actual instanceof Boolean || expected instanceof Boolean) {
			return actual.toString().equalsIgnoreCase(expected.toString());
		}
		return caseSensitive ? actual.toString().equals(expected.toString()) : actual.toString().equalsIgnoreCase(expected.toString());
	}

	@Override
	public String toString() {
		List<Object> params = new ArrayList<>();
		String sql = toSQL(params);
		return sql + " " + params;
	}
}
