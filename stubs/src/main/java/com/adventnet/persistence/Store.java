// Stand-in for the host's database: an in-memory H2 store created on first use from
// schema.sql. Every statement runs prepared, its values as parameters. A write drops the cached
// values of the table it writes.
package com.adventnet.persistence;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.cache.CacheManager;

public final class Store {
	private static final String URL = "jdbc:h2:mem:servicedesk;DB_CLOSE_DELAY=-1;NON_KEYWORDS=KEY,VALUE,USER,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,INTERVAL";
	private static Connection connection;

	private Store() {
	}

	public static synchronized Connection getConnection() {
		try {
			if (connection == null) {
				connection = DriverManager.getConnection(URL, "sa", "");
				runSchema();
			}
			return connection;
		} catch (Exception e) {
			throw new IllegalStateException("The store could not be created", e);
		}
	}

	/** Drops every table and builds the schema again: an empty store. */
	public static synchronized void reset() {
		try (Statement st = getConnection().createStatement()) {
			connection.setAutoCommit(true);
			st.execute("DROP ALL OBJECTS");
			runSchema();
			CacheManager.getCacheRepository().clear();
		} catch (Exception e) {
			throw new IllegalStateException("The store could not be reset", e);
		}
	}

	private static void runSchema() throws Exception {
		try (InputStream in = Store.class.getResourceAsStream("/schema.sql"); Statement st = connection.createStatement()) {
			for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
				if (!sql.replaceAll("(?m)^\\s*--.*$", "").isBlank()) {
					st.execute(sql);
				}
			}
			st.execute("CREATE SEQUENCE IF NOT EXISTS ROW_KEYS START WITH 100000");
		}
	}

	/** Starts a transaction unless one is open; true when this call started it. */
	public static synchronized boolean begin() throws SQLException {
		boolean outermost = getConnection().getAutoCommit();
		connection.setAutoCommit(false);
		return outermost;
	}

	/** Commits the transaction that the matching begin started. */
	public static synchronized void commit(boolean outermost) throws SQLException {
		if (outermost) {
			connection.commit();
			connection.setAutoCommit(true);
		}
	}

	/** Undoes the open transaction's writes; nothing when none is open. */
	public static synchronized void rollback() {
		try {
			if (!getConnection().getAutoCommit()) {
				connection.rollback();
				CacheManager.getCacheRepository().clear();
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Adds a row to the store: column names and values in turn. */
	public static Row insert(String tableName, Object... columnsAndValues) throws DataAccessException {
		Row row = new Row(tableName);
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		DataObject dataObject = new DataObject();
		dataObject.addRow(row);
		write(dataObject);
		return row;
	}

	static synchronized void assignGeneratedKey(Row row) {
		try {
			for (String col : columns(row.getTableName(), "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? AND IS_IDENTITY = 'YES'")) {
				try (Statement st = getConnection().createStatement(); ResultSet rs = st.executeQuery("VALUES NEXT VALUE FOR ROW_KEYS")) {
					rs.next();
					row.set(col, rs.getLong(1));
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<String> columns(String tableName, String sql) throws SQLException {
		List<String> cols = new ArrayList<>();
		try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
			ps.setString(1, tableName.toUpperCase());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					cols.add(rs.getString(1));
				}
			}
		}
		return cols;
	}

	private static List<String> primaryKey(String tableName) throws SQLException {
		return columns(tableName, "SELECT K.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS C JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K ON C.CONSTRAINT_NAME = K.CONSTRAINT_NAME WHERE C.TABLE_NAME = ? AND C.CONSTRAINT_TYPE = 'PRIMARY KEY' ORDER BY K.ORDINAL_POSITION");
	}

	/** The table's column names, upper-cased. */
	public static synchronized List<String> getColumnNames(String tableName) throws SQLException {
		return columns(tableName, "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ?");
	}

	private static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
		PreparedStatement ps = getConnection().prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			Object value = params.get(i);
			// JSON values (a section's field attributes ...) are kept as their text.
			ps.setObject(i + 1, value instanceof org.json.JSONObject || value instanceof org.json.JSONArray ? value.toString() : value);
		}
		return ps;
	}

	static synchronized DataObject select(SelectQueryImpl query) throws DataAccessException {
		List<Object> params = new ArrayList<>();
		String sql = query.toSQL(params, true);
		DataObject result = new DataObject();
		Map<String, Row> seen = new HashMap<>();
		try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			List<Table> tables = query.getTableList();
			int[] counts = new int[tables.size()];
			for (int t = 0; t < tables.size(); t++) {
				counts[t] = getColumnNames(tables.get(t).getTableName()).size();
			}
			while (rs.next()) {
				Map<String, Row> record = new LinkedHashMap<>();
				int index = 1;
				for (int t = 0; t < tables.size(); t++) {
					Map<String, Object> values = new LinkedHashMap<>();
					boolean allNull = true;
					for (int c = 0; c < counts[t]; c++, index++) {
						Object value = rs.getObject(index);
						values.put(md.getColumnName(index).toUpperCase(), value);
						allNull &= value == null;
					}
					if (allNull) {
						continue;
					}
					Table table = tables.get(t);
					String key = table.getTableName().toUpperCase() + values;
					Row row = seen.get(key);
					if (row == null) {
						row = new Row(table.getTableName(), values);
						seen.put(key, row);
						result.addRow(row);
					}
					record.put(table.getTableAlias().toUpperCase(), row);
				}
				result.addRecord(record);
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage() + " in " + sql, e);
		}
		return result;
	}

	static synchronized void write(DataObject dataObject) throws DataAccessException {
		try {
			for (Row row : dataObject.deleted) {
				deleteReferences(row);
				List<Object> params = new ArrayList<>();
				try (PreparedStatement ps = prepare("DELETE FROM " + row.getTableName() + " WHERE " + where(row, params), params)) {
					ps.executeUpdate();
				}
				CacheManager.getCacheRepository().tableWritten(row.getTableName());
			}
			dataObject.deleted.clear();
			for (List<Row> rows : dataObject.rows.values()) {
				for (Row row : rows) {
					if (row.isNew()) {
						List<Object> params = new ArrayList<>(row.values.values());
						String marks = String.join(",", java.util.Collections.nCopies(params.size(), "?"));
						try (PreparedStatement ps = prepare("INSERT INTO " + row.getTableName() + " (" + String.join(",", row.values.keySet()) + ") VALUES (" + marks + ")", params)) {
							ps.executeUpdate();
						}
						CacheManager.getCacheRepository().tableWritten(row.getTableName());
					} else if (!row.values.equals(row.original)) {
						List<Object> params = new ArrayList<>();
						List<String> sets = new ArrayList<>();
						for (Map.Entry<String, Object> e : row.values.entrySet()) {
							sets.add(e.getKey() + " = ?");
							params.add(e.getValue());
						}
						String where = where(row, params);
						try (PreparedStatement ps = prepare("UPDATE " + row.getTableName() + " SET " + String.join(", ", sets) + " WHERE " + where, params)) {
							ps.executeUpdate();
						}
						CacheManager.getCacheRepository().tableWritten(row.getTableName());
					}
					row.original = new LinkedHashMap<>(row.values);
				}
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	/**
	 * Before a row is deleted, its references (the data dictionary's TableReference rows naming its
	 * table): a row referred to without CASCADE is not deleted; the CASCADE ones go with it.
	 */
	private static void deleteReferences(Row row) throws SQLException, DataAccessException {
		List<String> key = primaryKey(row.getTableName());
		if (key.size() != 1) {
			return;
		}
		List<Object> id = java.util.Collections.singletonList(row.original.get(key.get(0)));
		try (PreparedStatement ps = prepare("SELECT TABLENAME, COLUMNNAME, ONDELETE FROM TableReference WHERE UPPER(REFTABLE) = ? ORDER BY ONDELETE DESC", List.of(row.getTableName().toUpperCase())); ResultSet refs = ps.executeQuery()) {
			while (refs.next()) {
				String from = " FROM " + refs.getString(1) + " WHERE " + refs.getString(2) + " = ?";
				if ("CASCADE".equals(refs.getString(3))) {
					try (PreparedStatement delete = prepare("DELETE" + from, id)) {
						delete.executeUpdate();
					}
					CacheManager.getCacheRepository().tableWritten(refs.getString(1));
				} else if (count(prepare("SELECT COUNT(*)" + from, id)) > 0) {
					throw DataAccessException.referenced(row.getTableName() + " " + id + " is referred to by " + refs.getString(1));
				}
			}
		}
	}

	private static long count(PreparedStatement ps) throws SQLException {
		try (ps; ResultSet rs = ps.executeQuery()) {
			rs.next();
			return rs.getLong(1);
		}
	}

	private static String where(Row row, List<Object> params) throws SQLException {
		List<String> keys = primaryKey(row.getTableName());
		if (keys.isEmpty()) {
			keys = new ArrayList<>(row.original.keySet());
		}
		List<String> conds = new ArrayList<>();
		for (String key : keys) {
			Object value = row.original.get(key);
			if (value == null) {
				conds.add(key + " IS NULL");
			} else {
				conds.add(key + " = ?");
				params.add(value);
			}
		}
		return String.join(" AND ", conds);
	}

	static synchronized int delete(String tableName, Criteria criteria) throws DataAccessException {
		List<Object> params = new ArrayList<>();
		String sql = "DELETE FROM " + tableName + (criteria == null ? "" : " WHERE " + criteria.toSQL(params));
		CacheManager.getCacheRepository().tableWritten(tableName);
		try (PreparedStatement ps = prepare(sql, params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage() + " in " + sql, e);
		}
	}

	/** Runs whole SQL text, as the host's own SQL utilities do, and gives the first value. */
	public static synchronized Object firstValue(String sql) throws DataAccessException {
		try (Statement st = getConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getObject(1) : null;
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage() + " in " + sql, e);
		}
	}
}
