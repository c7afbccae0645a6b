package com.evretec.smartposapi.gmalgorithm;

/**
 * The host's side of the co-processor's secure-channel tunnel (main mode, commands 2B-xx): the
 * co-processor hands over records to send to the peer, asks for bytes received from it, and
 * reports its results.
 */
public interface GMSSLK21MainModeCallback {
	void onInitResultCallback(boolean isSuccess);

	void onSendResultCallback(byte[] data);

	void onReceiveResultCallback(byte[] data);

	/** data: a record to send to the peer. */
	void onSendCallback(byte[] data);

	/** Fill data with length bytes received from the peer. */
	void onReceiveCallback(int length, byte[] data);
}
