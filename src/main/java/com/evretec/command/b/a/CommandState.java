package com.evretec.command.b.a;

/**
 * The serial command layer's busy flag: true while a command frame is out and its reply not yet
 * read. Callers that must not interleave with a command poll it.
 */
public class CommandState {
	public static volatile boolean busy = false;
}
