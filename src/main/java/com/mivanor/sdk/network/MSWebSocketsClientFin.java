/*
 * Keeps one process-wide WebSocket connection, all in static state, that sends one request payload
 * at a time and hands the reply or an error to an Android Handler as a Message whose Bundle
 * carries httperror, errorcode and responsedata. A write goes through openWriteSocketConnecton,
 * which either sends on the open socket or parks the payload and lets
 * ConnectionSocket.socketConnetion create the socket from a URL kept in shared preferences and
 * connect on a background thread. WebSocketImplementation.onConnected then sends the parked
 * payload. Replies arrive in onTextMessage or onBinaryMessage and reach the handler only while
 * isWriteSocketStarted marks a request in flight, and the first message of each connection is
 * dropped. Connect, read and frame failures are mapped to numeric codes with localized text from
 * Constants, and connection state changes are posted to an optional MSGatewayConnectionListener
 * held on the shared instance.
 */
package com.mivanor.sdk.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mivanor.wisepad.sdk.util.Constants;
import com.mivanor.wisepad.sdk.R;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketError;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class MSWebSocketsClientFin {
    /**
     * Lazily created by getSharedInstance; the static state-change helpers read the listener from
     * this instance only.
     */
    private static MSWebSocketsClientFin mMSWebSockets = null;
    /**
     * Receives every result and error Message; it is static, so setHandler on any instance
     * replaces it. When null, results are dropped but isSocketProcessingData is still cleared.
     */
    private static Handler mNetworkhandler = null;
    /**
     * Created when the class initializes, so it posts connection-state callbacks to the looper of
     * the thread that first touches this class.
     */
    public static Handler handler = new Handler();

    /**
     * iConnecting is 1 from the start of a connect until onConnected, a disconnect or an error
     * resets it, and it stops socketConnetion from starting a second connect thread. iReconnect
     * counts socket failures within one write.
     */
    private static int iConnecting, iReconnect = 0;
    /**
     * 1 while a payload is parked for onConnected to send.
     */
    private static int iWaitForWritingAfterconnection = 0;
    /**
     * True from writeToSocket until a result or error goes through handleMessage or the write
     * fails at once; getSocketStatus exposes it.
     */
    private static boolean isSocketProcessingData = false;
    private static String mstConnectionErrDesc = "";
    private static String errorCode = "";
    /**
     * Payload parked until the connection opens; a write sets one of this pair and passes null for
     * the other.
     */
    private static String mPostData = "";
    private static byte[] mPostByteData = null;
    /**
     * Cleared before each send.
     */
    public static String mResponseData = "";
    /**
     * Current socket; null until socketConnetion creates it, and set back to null on disconnect,
     * close or any connect failure so the next write builds a new one.
     */
    private static WebSocket mSocket;
    /**
     * True after a payload has been sent and until its reply, an error or a disconnect; the reply
     * handlers deliver a message only while it is true.
     */
    private static boolean isWriteSocketStarted = true;
    /**
     * Set in socketConnetion and consumed by whichever of onTextMessage or onBinaryMessage fires
     * first.
     */
    private static boolean isIgnoreWelcomeMessage = false;
    private static final String log_tab = "MSWebSocketsClientFin=>";
    /**
     * Set through setConnectionStatusDelegate; connecting, connected and disconnected read it from
     * the shared instance, so a listener set on another instance is not called.
     */
    MSGatewayConnectionListener mMswipeWisePadGatewayConnectionListener = null;
    /**
     * Read only when socketConnetion builds a new socket, so a change takes effect after the
     * current socket is closed or lost.
     */
    public static  KeyStoreType mKeyStoreType = KeyStoreType.MIVANOR;

    public  enum KeyStoreType{
        MIVANOR,
        MSWIPEOTASTORE,
        MSWIPETECHCOIN,
        F2A2MSWIPEOTASTORE,
        MCHARGEMSWIPEOTASTORE,
        NONE
    }
    /**
     * Used for preferences, raw resources and strings; replaced by every tempconnect or connect
     * call, while getSharedInstance sets it only when it creates the instance.
     */
    public static Context mContext;

    public MSWebSocketsClientFin() {
    }

    public boolean getSocketStatus() {
        return isSocketProcessingData;
    }

    public void setHandler(Handler handler) {
        mNetworkhandler = handler;
    }

    /**
     * Later calls return the existing instance and leave mContext as it is.
     */
    public static MSWebSocketsClientFin getSharedInstance(Context context) {
        if (mMSWebSockets == null) {
            mMSWebSockets = new MSWebSocketsClientFin();
            mContext = context;
        }
        return mMSWebSockets;
    }

    /**
     * Resets the counters and error text, then starts a connection without parking any payload, so
     * onConnected sends nothing unless a write has parked one. Failures inside socketConnetion are
     * reported by it through handleMessage.
     */
    public static void tempconnect(Context context) {
        mContext = context;
        try {
            connecting();
            iReconnect = 0;
            iConnecting = 0;
            mstConnectionErrDesc = "";
            isWriteSocketStarted = false;
            ConnectionSocket.socketConnetion();
        } catch (Exception e) {
            disconnected();
            e.printStackTrace();
        }
    }

    /**
     * Same steps as tempconnect.
     */
    private static void connect(Context context) {
        mContext = context;
        try {
            connecting();
            iReconnect = 0;
            iConnecting = 0;
            mstConnectionErrDesc = "";
            isWriteSocketStarted = false;
            ConnectionSocket.socketConnetion();
        } catch (Exception e) {
            disconnected();
            e.printStackTrace();
        }
    }

    /**
     * Marks a request in flight and clears the per-write failure count before the text is sent or
     * parked.
     */
    protected void writeToSocket(String data) {
        isSocketProcessingData = true;
        iReconnect = 0;
        mstConnectionErrDesc = "";
        isWriteSocketStarted = false;
        openWriteSocketConnecton(data, null);
    }

    /**
     * Binary counterpart; the payload goes to sendBinary or is parked in mPostByteData.
     */
    protected void writeToSocket(byte[] data) {
        isSocketProcessingData = true;
        iReconnect = 0;
        mstConnectionErrDesc = "";
        isWriteSocketStarted = false;
        openWriteSocketConnecton(null, data);
    }

    /**
     * Both writeToSocket overloads pass exactly one non-null payload, and that choice picks
     * sendText or sendBinary below.
     */
    private static void openWriteSocketConnecton(String data, byte[] byteData) {
        try {
            mstConnectionErrDesc = "";
            // Sends at once only when the socket is open and no connect is in progress. Otherwise
            // the payload is parked in mPostData or mPostByteData and onConnected sends it. Only
            // one payload can be parked, so a second write before the connection opens replaces
            // the first. It is parked before the connect starts, which may open at once.
            boolean isParked;
            synchronized (MSWebSocketsClientFin.class) {
                isParked = mSocket == null || !mSocket.isOpen() || iConnecting != 0;
                if (isParked) {
                    mPostData = data;
                    mPostByteData = byteData;
                    iWaitForWritingAfterconnection = 1;
                }
            }
            // Called in both cases: when parked it creates the socket if needed and starts the
            // connect thread, and when open it only posts a connected callback. Its own failures
            // are caught and reported inside it, not here.
            ConnectionSocket.socketConnetion();
            // Rechecks the socket after socketConnetion, which may have cleared it. Example:
            // socket open and iConnecting 0, so isParked is false and the data goes out now, with
            // isWriteSocketStarted set so the reply is delivered.
            if (!isParked && mSocket != null && mSocket.isOpen() && iConnecting==0) {
                iConnecting = 0;
                iWaitForWritingAfterconnection = 0;
                isWriteSocketStarted = true;
                mResponseData = "";
                if (data != null) {
                    mSocket.sendText(data, true);
                }else{
                    mSocket.sendBinary(byteData, true);
                }
            }
        } catch (SocketException e) {
            // Both writeToSocket overloads set iReconnect to 0 before calling here, so it reaches
            // 1 and close drops the socket; the next write then builds a new one.
            iReconnect = iReconnect + 1;
            e.printStackTrace();
            iWaitForWritingAfterconnection = 0;
            if (iReconnect == 1) {
                close();
            }
            // A non-empty description marks the failure for the report below.
            mstConnectionErrDesc = Constants.getString(mContext, 10001) + e.getMessage();
        } catch (SocketTimeoutException e) {
            mstConnectionErrDesc = Constants.getString(mContext, 10001) + e.getMessage();
            e.printStackTrace();
        } catch (Exception e) {
            mstConnectionErrDesc = Constants.getString(mContext, 10001) + e.getMessage();
            e.printStackTrace();
        }
        // Reports failures caught above, using the errorCode field instead of a numeric code, and
        // clears the busy flag.
        if (mstConnectionErrDesc.length() != 0) {
            isSocketProcessingData = false;
            if (mNetworkhandler != null) {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("httperror", mstConnectionErrDesc);
                bundle.putString("errorcode", errorCode);
                bundle.putString("responsedata", "");
                message.setData(bundle);
                mNetworkhandler.sendMessage(message);
            }
        }
    }

    /**
     * Single exit for results and errors, which clears the busy flag before posting, even without
     * a handler. A reply has an empty error and empty code; disconnects and failures carry a
     * description and a number as text.
     */
    private static void handleMessage(String error, String data, String code) {
        isSocketProcessingData = false;
        if (mNetworkhandler != null) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("httperror", error);
            bundle.putString("errorcode", code);
            bundle.putString("responsedata", data);
            message.setData(bundle);
            mNetworkhandler.sendMessage(message);
        }
    }

    /**
     * Listener added to each socket that socketConnetion creates; all the state it touches is the
     * outer class's statics.
     */
    private static class WebSocketImplementation extends WebSocketAdapter {
        private final static String log_tab = "WebSocketImplementation => ";

        /**
         * 801: No connection established
         * 802: Error during connect
         * 803: connection time out
         * 804: read time out
         * 805: Error during connect: unknown host
         */


        @Override
        public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
            // Reported as 802, with the localized 802 text appended after the 10001 text.
            mstConnectionErrDesc = Constants.getString(mContext, 10001) + " (802), "+Constants.getString(mContext, 802);
            handleMessage(mstConnectionErrDesc, "", 802+"");
        }

        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
            // Posts the connected callback, then sends under the same lock that
            // openWriteSocketConnecton parks with, so a write racing this callback either parks
            // before the check and is sent here, or sees iConnecting 0 and sends itself.
            connected();
            synchronized (MSWebSocketsClientFin.class) {
                isWriteSocketStarted = false;
                iConnecting = 0;
                if (iWaitForWritingAfterconnection == 1) {
                    isWriteSocketStarted = true;
                    mResponseData = "";
                    // Text wins when both are set; blank text is not sent, and a parked byte array
                    // is sent instead if there is one. Each is cleared after sending so a later
                    // connection does not resend it.
                    if (mPostData != null && mPostData.trim().length() != 0) {
                        mSocket.sendText(mPostData, true);
                        mPostData = "";
                    } else if (mPostByteData != null) {
                        mSocket.sendBinary(mPostByteData, true);
                        mPostByteData = null;
                    }
                }
                // Cleared whether or not anything was sent.
                iWaitForWritingAfterconnection = 0;
            }
        }

        @Override
        public void onDisconnected(WebSocket websocket,
                                   WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame,
                                   boolean closedByServer) throws Exception {
            // Ignores a disconnect from a socket that has been replaced. When close has already
            // set mSocket to null, the event still passes and is reported.
            if (mSocket != null && websocket != mSocket) {
                return;
            }
            disconnected();
            // Dropping the socket makes the next write build a new one.
            mSocket = null;
            iConnecting = 0;
            iWaitForWritingAfterconnection = 0;
            // With iWaitForWritingAfterconnection just set to 0, the branch rests only on
            // isWriteSocketStarted; both branches report the same description with code 0 when a
            // handler is set.
            if (!isWriteSocketStarted && iWaitForWritingAfterconnection!=1) {
                mstConnectionErrDesc = Constants.getString(mContext, 10001) + "";
                if (mNetworkhandler != null) {
                    handleMessage(mstConnectionErrDesc, "", 0 + "");
                }
            }else{
                mstConnectionErrDesc = Constants.getString(mContext, 10001) + "";
                isWriteSocketStarted = false;
                if (mNetworkhandler != null) {
                    handleMessage(mstConnectionErrDesc, "", 0 + "");
                }
            }
            isWriteSocketStarted = false;
        }

        @Override
        public void onTextMessage(WebSocket websocket, String text)
                throws Exception {
            // The first message after each connect is consumed here and never reaches the handler.
            if(isIgnoreWelcomeMessage){
                isIgnoreWelcomeMessage = false;
                return;
            }
            iConnecting = 0;
            iWaitForWritingAfterconnection = 0;
            // Only a reply to a request in flight is delivered; other server messages are
            // discarded. Clearing the flag first means a second message for the same request is
            // dropped.
            if (isWriteSocketStarted) {
                mstConnectionErrDesc = "";
                isWriteSocketStarted = false;
                handleMessage("", text, "");
            }
            isWriteSocketStarted = false;
        }

        @Override
        public void onBinaryMessage(WebSocket websocket, byte[] data) throws Exception {
            if(isIgnoreWelcomeMessage){
                isIgnoreWelcomeMessage = false;
                return;
            }
            iConnecting = 0;
            iWaitForWritingAfterconnection = 0;
            if (isWriteSocketStarted) {
                mstConnectionErrDesc = "";
                isWriteSocketStarted = false;
                // The bytes are turned into text with the platform default charset before
                // delivery.
                handleMessage("", new String(data), "");
            }
            isWriteSocketStarted = false;
        }

        @Override
        public void handleCallbackError(WebSocket websocket, Throwable cause) throws Exception {
        }

        @Override
        public void onContinuationFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            // Sent from the server
        }

        @Override
        public void onTextFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            // Sent from the server
        }

        @Override
        public void onBinaryFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            // Sent from the server
        }

        @Override
        public void onCloseFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            // Sent from the server
        }

        @Override
        public void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            // Sent from the server
        }

        @Override
        public void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            // Sent from the server
        }

        @Override
        public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) throws Exception {
            // These error callbacks, like the others that pass 700 below, report the 10001 text,
            // code 700 and the exception's message.
            onError(cause,700);
        }

        @Override
        public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
            onError(cause,700);
        }

        @Override
        public void onUnexpectedError(WebSocket websocket, WebSocketException cause) throws Exception {
            onError(cause,700);
        }

        @Override
        public void onError(WebSocket websocket, WebSocketException exception) throws Exception {
            int iCode = 0;
            // Example: IO_ERROR_IN_READING gives 803, and onError below replaces this description
            // with the localized 803 text formatted with 803. Other error kinds keep code 0 and
            // the exception's message.
            if(exception.getError()== WebSocketError.INTERRUPTED_IN_READING){
                iCode = 804;
                mstConnectionErrDesc = Constants.getString(mContext, 10001) + " (804), read time out";
            }else if(exception.getError()== WebSocketError.IO_ERROR_IN_READING){
                iCode = 803;
                mstConnectionErrDesc = Constants.getString(mContext, 10001) + " (803), connection time out";
            }
            onError(exception,iCode);
        }

        /**
         * Shared by all error callbacks: drops the socket, clears the connect and park flags, and
         * reports. Codes 801 to 805 use the localized format string filled with the code; any
         * other code, such as 0 or 700, keeps the 10001 text, the code in brackets and the
         * exception's message, which is also sent as responsedata.
         */
        public void onError(Exception exception, int iCode) {
            disconnected();
            mSocket = null;
            iConnecting = 0;
            iWaitForWritingAfterconnection = 0;
            // As in onDisconnected, both branches report the same text; the else also clears
            // isWriteSocketStarted first.
            if (!isWriteSocketStarted && iWaitForWritingAfterconnection!=1) {
                mstConnectionErrDesc = Constants.getString(mContext, 10001) + " (" + iCode + "), " + exception.getLocalizedMessage();
                if(iCode==801){
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 801),iCode+"");
                }else if(iCode==802) {
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 802),iCode+"");
                }else if(iCode==803) {
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 803),iCode+"");
                }else if(iCode==804) {
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 804),iCode+"");
                }else if(iCode==805) {
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 805),iCode+"");
                }
                if (mNetworkhandler != null) {
                    handleMessage(mstConnectionErrDesc, exception.getLocalizedMessage(), iCode+"");
                }
            }else{
                mstConnectionErrDesc = Constants.getString(mContext, 10001) + " (" + iCode + "), " + exception.getLocalizedMessage();
                isWriteSocketStarted = false;
                if(iCode==801){
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 801),iCode+"");
                }else if(iCode==802) {
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 802),iCode+"");
                }else if(iCode==803) {
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 803),iCode+"");
                }else if(iCode==804) {
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 804),iCode+"");
                }else if(iCode==805) {
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 805),iCode+"");
                }
                if (mNetworkhandler != null) {
                    handleMessage(mstConnectionErrDesc, exception.getLocalizedMessage(), iCode+"");
                }
            }
            isWriteSocketStarted = false;
        }

        @Override
        public void onStateChanged(WebSocket websocket, WebSocketState state) {
        }

        @Override
        public void onSendingFrame(WebSocket websocket, WebSocketFrame frame) {
        }

        @Override
        public void onSendingHandshake(WebSocket websocket,String requestLine, List<String[]> headers) {
        }

        @Override
        public void onFrame(WebSocket websocket, WebSocketFrame frame) {
        }

        @Override
        public void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) throws Exception {
            onError(cause,700);
        }

        @Override
        public void onMessageDecompressionError(WebSocket websocket, WebSocketException cause, byte[] compressed) throws Exception {
            onError(cause,700);
        }

        @Override
        public void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
            int iCode = 0;
            if(cause.getError()== WebSocketError.INTERRUPTED_IN_READING){
                iCode = 804;
                mstConnectionErrDesc = Constants.getString(mContext, 10001) + " (804), read time out";
            }else if(cause.getError()== WebSocketError.IO_ERROR_IN_READING){
                iCode = 803;
                mstConnectionErrDesc = Constants.getString(mContext, 10001) + " (803), connection time out";
            }
            onError(cause,iCode);
        }

        @Override
        public void onFrameSent(WebSocket websocket, WebSocketFrame frame) throws Exception {
        }

        @Override
        public void onFrameUnsent(WebSocket websocket, WebSocketFrame frame) throws Exception {
        }
    }

    /**
     * Disconnects and drops the current socket. When the library later calls onDisconnected,
     * mSocket is null or a newer socket, so the check there reports it or ignores it.
     */
    public static void tempclose() {
        isWriteSocketStarted = false;
        try {
            if (mSocket!=null) {
                mSocket.disconnect();
            }
            mSocket = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mSocket = null;
        }
    }

    /**
     * Same steps as tempclose; used after a SocketException in openWriteSocketConnecton.
     */
    private static void close() {
        isWriteSocketStarted = false;
        try {
            if (mSocket!=null) {
                mSocket.disconnect();
            }
            mSocket = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mSocket = null;
        }
    }

    /**
     * Runnable wrapper around the static connect routine; run prints and swallows any exception.
     */
    private static class ConnectionSocket implements Runnable {

        public ConnectionSocket() {
            super();
        }

        @Override
        public void run() {
            try {
                socketConnetion();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Creates the socket when there is none, then either posts connected when it is already
         * open or starts one background connect. Returns the current socket, which may still be
         * connecting or be null after a failure.
         */
        public static WebSocket socketConnetion() throws Exception {
            try {
                isWriteSocketStarted = false;
                SharedPreferences loSharedPreferences = mContext.getSharedPreferences(
                        "mswipeprefrences", Context.MODE_PRIVATE);
                // A malformed URL throws from the URI constructor, and one without a scheme fails
                // at the equals call; both end in the outer catch as code 700.
                final String loURLPath = loSharedPreferences.getString("4406161100111", "");
                if (mSocket == null) {
                    URI uri = new URI(loURLPath);
                    String scheme = uri.getScheme();
                    // The https scheme gets the same trust setup as wss.
                    boolean isSecure = scheme.equals("wss") || scheme.equals("https");
                    if(isSecure) {
                        // Only MIVANOR trusts the bundled BKS keystore. Every other type, and
                        // every plain ws or http URL, uses a default WebSocketFactory.
                        if(mKeyStoreType == KeyStoreType.MIVANOR) {
                            KeyStore keyStore = KeyStore.getInstance("BKS");
                            InputStream in = mContext.getResources()
                                    .openRawResource(R.raw.mivanor);
                            keyStore.load(in, "mswipe".toCharArray());
                            in.close();

                            TrustManagerFactory tmFactory = TrustManagerFactory
                                    .getInstance("X509");
                            tmFactory.init(keyStore);

                            SSLContext sslContext = SSLContext.getInstance("TLS");
                            sslContext.init(null, tmFactory.getTrustManagers(), null);

                            WebSocketFactory factory = new WebSocketFactory();
                            final int sdkVersion = Build.VERSION.SDK_INT;
                            // On API level 19 and lower the TLS socket factory is wrapped in
                            // TLSSocketFactory; newer levels use it as is.
                            if (sdkVersion <= 19) {
                                factory.setSSLSocketFactory(new TLSSocketFactory(sslContext.getSocketFactory()));
                            } else {
                                factory.setSSLSocketFactory(sslContext.getSocketFactory());
                            }
                            // 15 * 1000 = 15000 ms limit on opening the connection, the same in
                            // every branch.
                            factory.setConnectionTimeout(15 * 1000);
                            mSocket = factory.createSocket(loURLPath);
                        }else{
                            WebSocketFactory factory = new WebSocketFactory();
                            factory.setConnectionTimeout(15 * 1000);
                            mSocket = factory.createSocket(loURLPath);
                        }
                    }else{
                        WebSocketFactory factory = new WebSocketFactory();
                        factory.setConnectionTimeout(15 * 1000);
                        mSocket = factory.createSocket(loURLPath);
                    }
                    // Added only to a newly created socket, so each socket has one listener.
                    mSocket.addListener(new WebSocketImplementation());
                }
                if (mSocket.isOpen()) {
                    connected();
                } else {
                    // A second call while a connect is pending does nothing, so a parked payload
                    // waits for the pending connect.
                    if (iConnecting == 0) {
                        connecting();
                        iConnecting = 1;
                        // The first text or binary message after every connect is dropped by
                        // onTextMessage or onBinaryMessage. It is armed before connecting, since
                        // the reading thread may deliver that message before onConnected runs.
                        isIgnoreWelcomeMessage = true;
                        Runnable connectTask = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // connect blocks until the handshake ends, so it runs on its
                                    // own thread; success is handled in onConnected and failure
                                    // below.
                                    mSocket.connect();
                                } catch (WebSocketException e) {
                                    disconnected();
                                    e.printStackTrace();
                                    mSocket = null;
                                    // Holds the library message first, since the timeout case
                                    // below tests it.
                                    mstConnectionErrDesc = e.getMessage();
                                    iConnecting = 0;
                                    iWaitForWritingAfterconnection = 0;
                                    WebSocketError error = e.getError();
                                    // The cause checks run in this order: an EOF cause gives 701
                                    // whatever the error kind, then an SSL handshake failure gives
                                    // 702.
                                    if(e.getCause() instanceof java.io.EOFException){
                                        mstConnectionErrDesc = Constants.getString(mContext, 10001)+" (701), "+(e.getLocalizedMessage()==null?"connection closed exception":e.getLocalizedMessage());
                                        handleMessage(mstConnectionErrDesc, "", "701");
                                    }else if(error == WebSocketError.SSL_HANDSHAKE_ERROR){
                                        mstConnectionErrDesc = Constants.getString(mContext, 10001)+" (702), "+(e.getLocalizedMessage()==null?"SSL error exception":e.getLocalizedMessage());
                                        handleMessage(mstConnectionErrDesc, "", "702");
                                    }else if(error == WebSocketError.SOCKET_CONNECT_ERROR && e.getCause() instanceof SocketException){
                                        if(!Constants.checkInternetConnection(mContext)){
                                            mstConnectionErrDesc = String.format(Constants.getString(mContext, 801), 801+"");
                                            handleMessage(mstConnectionErrDesc, "", "801");
                                        }else {
                                            mstConnectionErrDesc = String.format(Constants.getString(mContext, 802), 802+"");
                                            handleMessage(mstConnectionErrDesc, "", "802");
                                        }
                                    }else if(error == WebSocketError.SOCKET_CONNECT_ERROR && e.getCause() instanceof SocketTimeoutException){
                                        int errorcode = 803;
                                        // Example: a library message containing read timed out, in
                                        // any letter case, gives 804; any other timeout message
                                        // gives 803.
                                        if(mstConnectionErrDesc.toLowerCase().contains("read timed out")){
                                            errorcode = 804;
                                            mstConnectionErrDesc = String.format(Constants.getString(mContext, 804), 804+"");
                                        }else{
                                            errorcode = 803;
                                            mstConnectionErrDesc = String.format(Constants.getString(mContext, 803), 803+"");
                                        }

                                        handleMessage(mstConnectionErrDesc, "", errorcode+"");
                                    }else if(error == WebSocketError.SOCKET_CONNECT_ERROR && e.getCause() instanceof java.net.UnknownHostException){
                                        if(!Constants.checkInternetConnection(mContext)){
                                            mstConnectionErrDesc = String.format(Constants.getString(mContext, 801), 801+"");
                                            handleMessage(mstConnectionErrDesc, "", "801");
                                        }else {
                                            mstConnectionErrDesc = String.format(Constants.getString(mContext, 805), 805+"");
                                            handleMessage(mstConnectionErrDesc, "", "805");
                                        }
                                    }else{
                                        // Any other failure is reported as 700 with the library's
                                        // raw message.
                                        handleMessage(mstConnectionErrDesc, "", "700");
                                    }
                                }
                            }
                        };
                        new Thread(connectTask).start();
                    }
                }
            } catch (Exception e) {
                // Covers failures while building the socket, such as a bad URL or keystore;
                // reports 700, then clears the description so openWriteSocketConnecton does not
                // report the same failure a second time.
                disconnected();
                e.printStackTrace();
                mSocket = null;
                mstConnectionErrDesc = e.getMessage();
                handleMessage(mstConnectionErrDesc, e.getLocalizedMessage(), "700");
                mstConnectionErrDesc = "";
            }
            return mSocket;
        }

    }

    private static void sendWebSocketConnectionState(String state) {
    }

    /**
     * Posts the connecting callback to handler's thread; the listener is read from the shared
     * instance when the post runs.
     */
    private static void connecting(){
        handler.post(new Runnable(){
            @Override
            public void run() {
                if(MSWebSocketsClientFin.getSharedInstance(mContext).mMswipeWisePadGatewayConnectionListener!=null)
                    MSWebSocketsClientFin.getSharedInstance(mContext).mMswipeWisePadGatewayConnectionListener.Connecting("host connecting");
            }
        });
    }
    private static void connected(){
        handler.post(new Runnable(){
            @Override
            public void run() {
                if(MSWebSocketsClientFin.getSharedInstance(mContext).mMswipeWisePadGatewayConnectionListener!=null)
                    MSWebSocketsClientFin.getSharedInstance(mContext).mMswipeWisePadGatewayConnectionListener.Connected("host connected");
            }
        });
    }
    /**
     * Goes through a short-lived thread, but the callback still runs on handler's thread like the
     * other two.
     */
    private static void disconnected(){
        new Thread(new Runnable() {
            public void run() {
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        if(MSWebSocketsClientFin.getSharedInstance(mContext).mMswipeWisePadGatewayConnectionListener!=null)
                            MSWebSocketsClientFin.getSharedInstance(mContext).mMswipeWisePadGatewayConnectionListener.disConnect("host disconnected");

                    }
                });
            }
        }).start();
    }
    /**
     * Only the instance returned by getSharedInstance is consulted by the state callbacks.
     */
    public void setConnectionStatusDelegate(MSGatewayConnectionListener MswipeWisePadGatewayConnectionListener){
        mMswipeWisePadGatewayConnectionListener= MswipeWisePadGatewayConnectionListener;
    }
}
