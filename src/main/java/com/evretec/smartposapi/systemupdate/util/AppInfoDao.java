package com.evretec.smartposapi.systemupdate.util;

import java.util.List;

/**
 * The installed programs kept in the appinfo table.
 */
public interface AppInfoDao {
	List<AppInfo> get();

	AppInfo getByProgramId(String programid, String type);

	boolean save(AppInfo appInfo);

	boolean update(AppInfo appInfo);
}
