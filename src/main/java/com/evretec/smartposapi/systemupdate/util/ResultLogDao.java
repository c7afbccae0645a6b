package com.evretec.smartposapi.systemupdate.util;

/**
 * The download and install outcomes kept in the resultlog table.
 */
public interface ResultLogDao {
	boolean save(ResultLog resultLog);

	boolean update(ResultLog resultLog);

	/** The oldest log of that program, type and version, or null. */
	ResultLog getFirstLogByProAndType(String programid, String type, String version);
}
