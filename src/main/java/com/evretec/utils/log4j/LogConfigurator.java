package com.evretec.utils.log4j;

/**
 * The update's log set-up. Logger writes to android.util.Log, which keeps its own files, so
 * of these settings configure() applies the root level alone.
 */
public class LogConfigurator {
	private Level rootLevel = Level.DEBUG;

	public void setFileName(String fileName) {
	}

	public void setRootLevel(Level level) {
		this.rootLevel = level;
	}

	public void setLevel(String loggerName, Level level) {
	}

	public void setMaxFileSize(long maxFileSize) {
	}

	public void setMaxBackupSize(int maxBackupSize) {
	}

	public void setUseFileAppender(boolean useFileAppender) {
	}

	public void configure() {
		Logger.rootLevel = rootLevel;
	}
}
