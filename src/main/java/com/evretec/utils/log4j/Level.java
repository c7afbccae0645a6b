package com.evretec.utils.log4j;

/**
 * Log levels, ordered from most to least verbose.
 */
public enum Level {
	DEBUG, INFO, WARN, ERROR
}
