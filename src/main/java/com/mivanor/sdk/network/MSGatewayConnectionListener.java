package com.mivanor.sdk.network;

/**
 * Told of the gateway websocket's connection state.
 */
public interface MSGatewayConnectionListener {
	void Connecting(String msg);

	void Connected(String msg);

	void disConnect(String msg);
}
