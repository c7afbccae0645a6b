package com.evretec.smartposapi.systemupdate.util;

import java.util.List;

/**
 * The update tasks kept in the strategy table.
 */
public interface StrategyDao {
	boolean save(Strategy strategy);

	boolean update(Strategy strategy);

	boolean delete(Strategy strategy);

	List<Strategy> get();

	/** Tasks whose downloaded flag is the one given: "2" still to download, "0" downloaded. */
	List<Strategy> getAppTask(String downloaded);

	boolean isStrategyExists(String programid, String version, String md5);
}
