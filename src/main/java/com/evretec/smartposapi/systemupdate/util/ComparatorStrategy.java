package com.evretec.smartposapi.systemupdate.util;

import java.util.Comparator;

/**
 * Orders update tasks by the order they were stored in.
 */
public class ComparatorStrategy implements Comparator<Strategy> {
	@Override
	public int compare(Strategy a, Strategy b) {
		return a.getId() - b.getId();
	}
}
