// Stand-in for the framework's table data service ("dataService"): it works on the MariaDB table
// named by the service code. Table and column names must be plain identifiers; every value is a
// statement parameter.
package com.dranenex.rpc.data;

import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.annotation.RpcClass;
import com.dranenex.rpc.db.DBManager;

import org.hibernate.Session;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;

@RpcClass(value = "dataService", desc = "表数据服务")
public class DataService {

	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	/**
	 * Rows of the table: the selects columns (all when none), whereMap equalities joined by AND or
	 * OR, whereExtend as one more condition joined by AND, orderMap order (column -> asc/desc),
	 * and first/pageSize paging. Answers {total: rows matching, datas: the page}.
	 */
	public Map<String, Object> getData(String code, Integer first, Integer pageSize, List<String> selects,
			Map<String, String> whereMap, String whereExtend, LinkedHashMap<String, String> orderMap, Integer oldCount,
			boolean isAnd) throws CustomException {
		List<Object> params = new ArrayList<Object>();
		String where = where(whereMap, whereExtend, isAnd, params);
		StringBuilder columns = new StringBuilder();
		for (String column : selects == null ? new ArrayList<String>() : selects) {
			columns.append(columns.length() == 0 ? "" : ",").append(name(column));
		}
		StringBuilder sql = new StringBuilder("select ").append(columns.length() == 0 ? "*" : columns).append(" from ")
				.append(name(code)).append(where);
		if (orderMap != null && !orderMap.isEmpty()) {
			sql.append(" order by ");
			for (Map.Entry<String, String> order : orderMap.entrySet()) {
				String direction = StringUtils.isStrNull(order.getValue()) ? "asc" : order.getValue().trim().toLowerCase();
				if (!direction.equals("asc") && !direction.equals("desc")) {
					throw new CustomException("50002", "排序方式只能是asc或desc：" + order.getValue());
				}
				sql.append(sql.charAt(sql.length() - 1) == ' ' ? "" : ",").append(name(order.getKey())).append(' ').append(direction);
			}
		}
		List<Object> pageParams = new ArrayList<Object>(params);
		if (pageSize != null && pageSize > 0) {
			sql.append(" limit ? offset ?");
			pageParams.add(pageSize);
			pageParams.add(first == null ? 0 : first);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		List<Map<String, Object>> datas = query(sql.toString(), pageParams);
		result.put("total", query("select count(*) as total from " + name(code) + where, params).get(0).get("total"));
		result.put("datas", datas);
		return result;
	}

	/**
	 * Inserts each row of the list; answers the number of rows inserted.
	 */
	public int insertData(String code, List<Map<String, Object>> insertList) throws CustomException {
		if (insertList == null || insertList.isEmpty()) {
			throw new CustomException("50003", "插入数据为空");
		}
		List<String> sqls = new ArrayList<String>();
		List<List<Object>> params = new ArrayList<List<Object>>();
		for (Map<String, Object> row : insertList) {
			StringBuilder columns = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			for (String column : row.keySet()) {
				columns.append(columns.length() == 0 ? "" : ",").append(name(column));
				marks.append(marks.length() == 0 ? "?" : ",?");
			}
			sqls.add("insert into " + name(code) + " (" + columns + ") values (" + marks + ")");
			params.add(new ArrayList<Object>(row.values()));
		}
		return update(sqls, params);
	}

	/**
	 * Sets the updateDataMap columns on the rows where the conditions hold; answers the number of
	 * rows changed.
	 */
	public int updateData(String code, Map<String, Object> updateDataMap, Map<String, String> whereMap,
			String whereExtend, boolean isAnd) throws CustomException {
		if (updateDataMap == null || updateDataMap.isEmpty()) {
			throw new CustomException("50003", "更新数据为空");
		}
		List<Object> params = new ArrayList<Object>();
		StringBuilder sets = new StringBuilder();
		for (Map.Entry<String, Object> set : updateDataMap.entrySet()) {
			sets.append(sets.length() == 0 ? "" : ",").append(name(set.getKey())).append("=?");
			params.add(set.getValue());
		}
		String sql = "update " + name(code) + " set " + sets + where(whereMap, whereExtend, isAnd, params);
		List<List<Object>> allParams = new ArrayList<List<Object>>();
		allParams.add(params);
		return update(java.util.Collections.singletonList(sql), allParams);
	}

	private static String where(Map<String, String> whereMap, String whereExtend, boolean isAnd, List<Object> params)
			throws CustomException {
		StringBuilder where = new StringBuilder();
		if (whereMap != null) {
			for (Map.Entry<String, String> condition : whereMap.entrySet()) {
				where.append(where.length() == 0 ? "" : isAnd ? " and " : " or ").append(name(condition.getKey())).append("=?");
				params.add(condition.getValue());
			}
		}
		if (!StringUtils.isStrNull(whereExtend)) {
			return where.length() == 0 ? " where " + whereExtend : " where (" + where + ") and (" + whereExtend + ")";
		}
		return where.length() == 0 ? "" : " where " + where;
	}

	private static String name(String identifier) throws CustomException {
		if (identifier == null || !IDENTIFIER.matcher(identifier.trim()).matches()) {
			throw new CustomException("50001", "非法的表名或列名：" + identifier);
		}
		return "`" + identifier.trim() + "`";
	}

	private static List<Map<String, Object>> query(final String sql, final Collection<Object> params)
			throws CustomException {
		EntityManager manager = DBManager.get();
		try {
			return manager.unwrap(Session.class).doReturningWork(connection -> {
				try (PreparedStatement statement = prepare(connection, sql, params); ResultSet rs = statement.executeQuery()) {
					ResultSetMetaData meta = rs.getMetaData();
					List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
					while (rs.next()) {
						Map<String, Object> row = new LinkedHashMap<String, Object>();
						for (int i = 1; i <= meta.getColumnCount(); i++) {
							row.put(meta.getColumnLabel(i), rs.getObject(i));
						}
						rows.add(row);
					}
					return rows;
				}
			});
		} catch (RuntimeException e) {
			throw new CustomException("50004", "查询失败：" + rootMessage(e));
		} finally {
			manager.close();
		}
	}

	private static int update(final List<String> sqls, final List<List<Object>> params) throws CustomException {
		final int[] count = { 0 };
		try {
			DBManager.execute(manager -> manager.unwrap(Session.class).doWork(connection -> {
				for (int i = 0; i < sqls.size(); i++) {
					try (PreparedStatement statement = prepare(connection, sqls.get(i), params.get(i))) {
						count[0] += statement.executeUpdate();
					}
				}
			}));
		} catch (RuntimeException e) {
			throw new CustomException("50004", "更新失败：" + rootMessage(e));
		}
		return count[0];
	}

	private static PreparedStatement prepare(Connection connection, String sql, Collection<Object> params)
			throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		int index = 1;
		for (Object param : params) {
			statement.setObject(index++, param);
		}
		return statement;
	}

	private static String rootMessage(Throwable e) {
		while (e.getCause() != null) {
			e = e.getCause();
		}
		return e.getMessage();
	}
}
