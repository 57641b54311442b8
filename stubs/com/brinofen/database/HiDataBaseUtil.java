// Stand-in for the transaction platform's class, which loads these components; not part of this project.
package com.brinofen.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

import com.brinofen.exception.HiException;

/**
 * 数据库访问，JDBC 连接给定的 URL
 */
public class HiDataBaseUtil {
	private final String url;
	private Connection conn;

	public HiDataBaseUtil(String url) {
		this.url = url;
	}

	public Connection getConnection() throws HiException {
		try {
			if (conn == null || conn.isClosed()) {
				conn = DriverManager.getConnection(url);
				conn.setAutoCommit(false);
			}
			return conn;
		} catch (SQLException e) {
			throw new HiException("DB Connect Error!", url, e);
		}
	}

	public void commit() throws HiException {
		try {
			getConnection().commit();
		} catch (SQLException e) {
			throw new HiException("DB Commit Error!", "", e);
		}
	}

	public void close() throws HiException {
		try {
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
			throw new HiException(e);
		}
	}

	/** 每个 %s 为一个绑定参数，返回首行：大写列名 -> 值 */
	public HashMap<String, String> readRecord(String sql, String... values)
			throws HiException {
		HashMap<String, String> rec = new HashMap<String, String>();
		try (PreparedStatement ps = getConnection().prepareStatement(
				sql.replace("%s", "?"))) {
			for (int i = 0; i < values.length; i++)
				ps.setString(i + 1, values[i]);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				ResultSetMetaData md = rs.getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++)
					rec.put(md.getColumnLabel(i).toUpperCase(), rs.getString(i));
			}
		} catch (SQLException e) {
			throw new HiException("DB Oper Error!", sql, e);
		}
		return rec;
	}
}
