package com.evretec.command;

/**
 * Field helpers of the command classes: LLVAR fields (2-byte BCD length, then the data) and
 * fixed-width fields in the parameter buffers of the co-processor's frames.
 */
public class BaseCommand {
	public static class LLVARBufferQueue {
		public byte[] data;
		public byte[] value;
		/** The offset just past the field. */
		public int offset;
	}

	/** Writes data with its LLVAR length at off; a null data writes nothing. Returns the next offset. */
	protected int appendLLVARBuffer(byte[] dst, int off, byte[] data) {
		if (data == null) {
			return off;
		}
		System.arraycopy(com.evretec.utils.LengthUtil.len2LLVAR(data.length), 0, dst, off, 2);
		System.arraycopy(data, 0, dst, off + 2, data.length);
		return off + 2 + data.length;
	}

	/** Writes data as is at off; a null data writes nothing. Returns the next offset. */
	protected int appandFIXEDBuffer(byte[] dst, int off, byte[] data) {
		if (data == null) {
			return off;
		}
		System.arraycopy(data, 0, dst, off, data.length);
		return off + data.length;
	}

	protected LLVARBufferQueue newBuffer() {
		return new LLVARBufferQueue();
	}

	protected LLVARBufferQueue getLLVARBuffer(byte[] src, int off) {
		return getFIXBuffer(src, com.evretec.utils.LengthUtil.llvar2Len(src[off], src[off + 1]), off + 2);
	}

	protected LLVARBufferQueue getFIXBuffer(byte[] src, int len, int off) {
		LLVARBufferQueue queue = newBuffer();
		queue.data = new byte[len];
		System.arraycopy(src, off, queue.data, 0, len);
		queue.value = queue.data;
		queue.offset = off + len;
		return queue;
	}
}
