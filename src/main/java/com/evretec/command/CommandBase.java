package com.evretec.command;

/**
 * The field helpers of BaseCommand for the classes that read their fields as a Buffer.
 */
public class CommandBase extends BaseCommand {
	public static class Buffer extends LLVARBufferQueue {
	}

	@Override
	protected Buffer newBuffer() {
		return new Buffer();
	}

	@Override
	protected Buffer getLLVARBuffer(byte[] src, int off) {
		return (Buffer) super.getLLVARBuffer(src, off);
	}

	@Override
	protected Buffer getFIXBuffer(byte[] src, int len, int off) {
		return (Buffer) super.getFIXBuffer(src, len, off);
	}
}
