/*
 * Thin wrapper that passes ResultLog rows to a DBHelper over the resultlog table of mtms.db.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;

import java.util.List;

/**
 * ResultLogDao over the update database.
 */
public class ResultLogDaoImpl implements ResultLogDao {
	private final DBHelper<ResultLog> db;

	public ResultLogDaoImpl(Context context) {
		db = new DBHelper<ResultLog>(context, ResultLog.class);
	}

	@Override
	public boolean save(ResultLog resultLog) {
		return db.save(resultLog);
	}

	@Override
	public boolean update(ResultLog resultLog) {
		return db.update(resultLog);
	}

	@Override
	public ResultLog getFirstLogByProAndType(String programid, String type, String version) {
		// All three columns must match exactly. Because query sorts by id, the first element is
		// the earliest log, and an empty result gives null.
		List<ResultLog> list = db.query("programid=? and type=? and version=?", programid, type, version);
		return list.isEmpty() ? null : list.get(0);
	}
}
