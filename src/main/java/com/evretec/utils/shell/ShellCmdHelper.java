package com.evretec.utils.shell;

/**
 * Runs the shell commands the update needs.
 */
public class ShellCmdHelper {
	private static ShellCmdHelper instance;

	public static synchronized ShellCmdHelper getInstance() {
		if (instance == null) {
			instance = new ShellCmdHelper();
		}
		return instance;
	}

	/** Makes the path, and all below it, readable, writable and runnable by all. */
	public boolean chmod777(String path) {
		try {
			return Runtime.getRuntime().exec(new String[]{"chmod", "-R", "777", path}).waitFor() == 0;
		} catch (Exception e) {
			return false;
		}
	}
}
