// Stand-in for com.codebutler.android_websockets.WebSocketClient (not served): the same calls and
// listener, handed on to nv-websocket-client. Error codes given to the listener: 802 connect
// error, 803 connect timeout, 805 unknown host, 0 anything else.
package com.codebutler.android_websockets;

import android.content.Context;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import org.apache.http.message.BasicNameValuePair;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Builds an nv-websocket-client socket on connect() with a 15-second connect timeout, any extra
 * headers and, when trust managers are given, a TLS context made from them, then opens it
 * asynchronously and relays its events to the Listener. The Context argument is never used. Close
 * code and reason come from the side that closed, or 0 and an empty reason without a frame, and
 * later socket errors are passed on only while the socket is open.
 */
public class WebSocketClient {

	public interface Listener {
		void onConnect();

		void onMessage(String message);

		void onMessage(byte[] data);

		void onDisconnect(int code, String reason);

		void onError(Exception error, int code);
	}

	private final URI mURI;
	private final Listener mListener;
	private final List<BasicNameValuePair> mExtraHeaders;
	private final TrustManager[] mTrustManagers;
	private WebSocket mSocket;

	public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders, TrustManager[] trustManagers, Context context) {
		mURI = uri;
		mListener = listener;
		mExtraHeaders = extraHeaders;
		mTrustManagers = trustManagers;
	}

	public WebSocketClient(URI uri, Listener listener, List extraHeaders, Context context) {
		this(uri, listener, extraHeaders, null, context);
	}

	public void connect() throws Exception {
		WebSocketFactory factory = new WebSocketFactory().setConnectionTimeout(15 * 1000);
		if (mTrustManagers != null) {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, mTrustManagers, null);
			factory.setSSLContext(sslContext);
		}
		mSocket = factory.createSocket(mURI);
		if (mExtraHeaders != null)
			for (BasicNameValuePair header : mExtraHeaders)
				mSocket.addHeader(header.getName(), header.getValue());
		mSocket.addListener(new WebSocketAdapter() {
			@Override
			public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
				mListener.onConnect();
			}

			@Override
			public void onConnectError(WebSocket websocket, WebSocketException exception) {
				Throwable cause = exception.getCause();
				mListener.onError(exception, cause instanceof UnknownHostException ? 805 : cause instanceof SocketTimeoutException ? 803 : 802);
			}

			@Override
			public void onTextMessage(WebSocket websocket, String text) {
				mListener.onMessage(text);
			}

			@Override
			public void onBinaryMessage(WebSocket websocket, byte[] binary) {
				mListener.onMessage(binary);
			}

			@Override
			public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
				WebSocketFrame frame = closedByServer ? serverCloseFrame : clientCloseFrame;
				mListener.onDisconnect(frame == null ? 0 : frame.getCloseCode(), frame == null ? "" : frame.getCloseReason());
			}

			@Override
			public void onError(WebSocket websocket, WebSocketException cause) {
				if (websocket.isOpen())
					mListener.onError(cause, 0);
			}
		});
		mSocket.connectAsynchronously();
	}

	public void disconnect() {
		if (mSocket != null)
			mSocket.disconnect();
	}

	public boolean isConnected() {
		return mSocket != null && mSocket.isOpen();
	}

	public void send(String message) {
		mSocket.sendText(message);
	}

	public void send(byte[] data) {
		mSocket.sendBinary(data);
	}
}
