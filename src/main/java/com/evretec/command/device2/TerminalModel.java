package com.evretec.command.device2;

/**
 * TerminalCommand.getTerminalModelInfo's name for TerminalInfo.
 */
public class TerminalModel extends TerminalInfo {
}
