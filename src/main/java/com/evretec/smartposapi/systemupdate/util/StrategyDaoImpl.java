/*
 * Maps each StrategyDao call onto a DBHelper bound to Strategy. Lists come back oldest first
 * because DBHelper.query sorts by id.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;

import java.util.List;

/**
 * StrategyDao over the update database.
 */
public class StrategyDaoImpl implements StrategyDao {
	private final DBHelper<Strategy> db;

	public StrategyDaoImpl(Context context) {
		db = new DBHelper<Strategy>(context, Strategy.class);
	}

	@Override
	public boolean save(Strategy strategy) {
		return db.save(strategy);
	}

	@Override
	public boolean update(Strategy strategy) {
		return db.update(strategy);
	}

	@Override
	public boolean delete(Strategy strategy) {
		return db.delete(strategy);
	}

	@Override
	public List<Strategy> get() {
		return db.query(null);
	}

	@Override
	public List<Strategy> getAppTask(String downloaded) {
		// The flag is compared as exact text, so "2" and "02" count as different values.
		return db.query("downloaded=?", downloaded);
	}

	@Override
	public boolean isStrategyExists(String programid, String version, String md5) {
		// A task counts as present only when program id, version and md5 all match, so the same
		// program and version with a different md5 counts as a new task.
		return !db.query("programid=? and version=? and md5=?", programid, version, md5).isEmpty();
	}
}
