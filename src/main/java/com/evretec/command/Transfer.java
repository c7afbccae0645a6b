package com.evretec.command;

/**
 * The name under which the command classes reach the serial command port: the one
 * SerialCommandPort, whose translate, translateForEcho, connect, setCustomBaudrateModel,
 * setNormalBaudrateModel and bindService are its execute, sendCommand, openPort,
 * enableDirectMode, disableDirectMode and setContext.
 */
public class Transfer {
	public static SerialCommandPort getInstance() {
		return SerialCommandPort.getInstance();
	}
}
