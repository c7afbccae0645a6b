/*
 * Passes each call to a DBHelper bound to AppInfo, so reads and writes go to the appinfo table of
 * mtms.db.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;

import java.util.List;

/**
 * AppInfoDao over the update database.
 */
public class AppInfoDaoImpl implements AppInfoDao {
	private final DBHelper<AppInfo> db;

	public AppInfoDaoImpl(Context context) {
		db = new DBHelper<AppInfo>(context, AppInfo.class);
	}

	@Override
	public List<AppInfo> get() {
		return db.query(null);
	}

	@Override
	public AppInfo getByProgramId(String programid, String type) {
		// Several rows can match one program id and type. Because query sorts by id, the oldest
		// one is returned, and null is returned when there is none.
		List<AppInfo> list = db.query("programid=? and type=?", programid, type);
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public boolean save(AppInfo appInfo) {
		return db.save(appInfo);
	}

	@Override
	public boolean update(AppInfo appInfo) {
		return db.update(appInfo);
	}
}
