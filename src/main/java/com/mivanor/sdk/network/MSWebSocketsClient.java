/*
 * Keeps one process-wide WebSocket connection and runs one request/response exchange over it at a
 * time, reporting the result to a registered Handler. Callers use getSharedInstance, setHandler,
 * then writeToSocket. openWriteSocketConnecton has ConnectionSocket.socketConnetion build or reuse
 * the client, then either sends the payload at once or parks it in mPostData/mPostByteData until
 * WebSocketImplementation.onConnect sends it. Replies arrive in onMessage, which drops the first
 * message after each connect and forwards the next one through handleMessage as a Bundle with
 * httperror, errorcode and responsedata keys. All state is static and shared by the outer class
 * and both nested classes, and link-state changes are posted to an optional
 * MSGatewayConnectionListener.
 */
package com.mivanor.sdk.network;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.codebutler.android_websockets.WebSocketClient;
import com.mivanor.wisepad.sdk.util.Constants;
import com.mivanor.wisepad.sdk.R;

import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;

import org.apache.http.message.BasicNameValuePair;

public class MSWebSocketsClient {

    private static final String log_tab = "POSMSWebSocketsClient=>";
    public static Context mContext;
    private static MSWebSocketsClient mMSWebSockets;
    /**
     * Bound to the Looper of the thread that first loads this class; connecting, connected and
     * disconnected post listener callbacks through it.
     */
    public static Handler handler = new Handler();
    public static String mResponseData = "";
    		/**
    		 * Receives every result Message; each reporting path checks it for null and drops the
    		 * result when it is unset.
    		 */
    		private static Handler mNetworkhandler;
    private static WebSocketClient mSocket;
    /**
     * True from writeToSocket until handleMessage delivers a result or a send error is reported;
     * getSocketStatus exposes it.
     */
    private static boolean isSocketProcessingData = false;
    /**
     * Marks that a payload has gone out and its reply is awaited; onMessage forwards a message to
     * handleMessage only while this is true.
     */
    private static boolean isWriteSocketStarted = true;
    /**
     * Set in onConnect so that the first message after each connection is dropped instead of being
     * taken as the reply.
     */
    private static boolean isIgnoreWelcomeMessage = false;

    /**
     * Counts SocketExceptions during one write; the socket is closed only on the first one.
     */
    private static int iReconnect = 0;
    /**
     * Set to 1 by socketConnetion when it starts connect and back to 0 in onConnect;
     * openWriteSocketConnecton sends at once only while it is 0.
     */
    private static int iConnecting = 0;
    /**
     * 1 while a payload waits in mPostData or mPostByteData for onConnect to send it.
     */
    private static int iWaitForWritingAfterconnection = 0;
    /**
     * Error text of the current attempt; if it is non-empty after the try block in
     * openWriteSocketConnecton, failure is reported.
     */
    private static String mstConnectionErrDesc = "";
    private static String mPostData = "";
    private static byte[] mPostByteData;
    private static String errorCode = "";

    public boolean getSocketStatus()
    {
        return isSocketProcessingData;
    }

    public void setHandler(Handler _handler)
    {
    	mNetworkhandler=_handler;
    }

    /**
     * Lazily creates the singleton; only the first call here stores the context, so later calls
     * keep the earlier one.
     */
    public static MSWebSocketsClient getSharedInstance(Context sendcontext) {
        if (mMSWebSockets == null) {
            mContext = sendcontext;
            mMSWebSockets = new MSWebSocketsClient();
        }
        return mMSWebSockets;
    }

    /**
     * Opens the connection before any write: resets the counters and clears isWriteSocketStarted,
     * so an early message is not taken as a reply. Failures are printed and reported to the
     * listener as disconnected, not rethrown.
     */
    public static void tempconnect(Context sendcontext) {
        mContext = sendcontext;

        try {
            connecting();
            iReconnect =iConnecting=0;
            mstConnectionErrDesc = "";
            isWriteSocketStarted = false;
            ConnectionSocket.socketConnetion();
        } catch (Exception e) {
            disconnected();
            e.printStackTrace();
        }

    }



    /**
     * Same steps as tempconnect, reachable only from inside this class.
     */
    private static void connect(Context sendcontext) {
        mContext = sendcontext;

        try {
            connecting();
            iReconnect =iConnecting=0;
            mstConnectionErrDesc = "";
            isWriteSocketStarted = false;
            ConnectionSocket.socketConnetion();
        } catch (Exception e) {
            disconnected();
            e.printStackTrace();
        }
    }

    /**
     * Starts one exchange with a text payload: marks processing, clears counters and the previous
     * error, then hands off with no byte payload.
     */
    protected void writeToSocket(String postData) {
        isSocketProcessingData = true;
        iReconnect =iConnecting=iWaitForWritingAfterconnection=0;
        mstConnectionErrDesc = "";
        isWriteSocketStarted = false;
        openWriteSocketConnecton(postData,null);
    }

    /**
     * Byte-array variant; because postData is null, openWriteSocketConnecton sends the bytes.
     */
    protected void writeToSocket(byte[] byteData) {

        isSocketProcessingData = true;
        iReconnect = iConnecting=iWaitForWritingAfterconnection=0;
        mstConnectionErrDesc = "";
        isWriteSocketStarted = false;
        openWriteSocketConnecton(null,byteData);

    }


    /**
     * Sends the data right away when the socket is connected; otherwise keeps it
     * to be sent once the connection is established.
     */
    private static void openWriteSocketConnecton(String postData,byte[] byteData) {
        try {
            mstConnectionErrDesc = "";
            // Holding the class lock keeps this check-and-send from interleaving with onConnect,
            // which takes the same lock before sending a parked payload.
            synchronized (MSWebSocketsClient.class) {
            // Creates the client if mSocket is null and starts connecting if it is not connected;
            // starting connect sets iConnecting to 1, so the else branch below parks the payload.
            ConnectionSocket.socketConnetion();
            if(mSocket!=null&&mSocket.isConnected()&&iConnecting==0)
            {
            	iConnecting=iWaitForWritingAfterconnection=0;
            	isWriteSocketStarted = true;
            	mResponseData ="";
            	// Text is sent when given, otherwise the byte array, so only one of the two
            	// arguments is used.
            	if(postData!=null)
            	mSocket.send(postData);
            	else
                mSocket.send(byteData);
            }
            else
            {
            	// Both are stored, the unused one as null; onConnect sends the string if it is
            	// non-blank, else the bytes.
            	mPostData = postData;
            	mPostByteData = byteData;
            	iWaitForWritingAfterconnection=1;
            }
            }
        }catch (SocketException ex) {
            iReconnect += 1;
            ex.printStackTrace();
            iWaitForWritingAfterconnection =0;
            if (iReconnect == 1) {
                close();
            }
            // The message looked up with id 10001 is prefixed to the exception text.
            mstConnectionErrDesc = Constants.getString(mContext, 10001) + ex.getMessage();
        } catch (SocketTimeoutException ex) {
            mstConnectionErrDesc = Constants.getString(mContext, 10001) + ex.getMessage();
            ex.printStackTrace();
        } catch (Exception ex) {
            mstConnectionErrDesc = Constants.getString(mContext, 10001) + ex.getMessage();
            ex.printStackTrace();
        }

        // Every catch above leaves a non-empty description, so failure is reported here with the
        // same Bundle keys handleMessage uses and an empty responsedata.
        if(mstConnectionErrDesc.length()!=0)
        {
        	
            isSocketProcessingData = false;
            if(mNetworkhandler!=null)
   		 {
   			 Message msg1 = new Message();

   			 Bundle bundle = new Bundle();
   			 bundle.putString("httperror", mstConnectionErrDesc);
   			 bundle.putString("errorcode", errorCode);
   			 bundle.putString("responsedata", "");
   			 msg1.setData(bundle);
   			    	mNetworkhandler.sendMessage(msg1);

   		 	}

        }
    }

    /**
     * Ends the exchange by clearing isSocketProcessingData and sends the three strings to
     * mNetworkhandler as one Message; the flag is cleared even when no handler is set, and the
     * result is then dropped.
     */
    private static void handleMessage(String httpError,String responsedata,String errorCode)
    {
        isSocketProcessingData = false;
    	if(mNetworkhandler!=null)
   	 {
    	 Message msg1 = new Message();

 		 Bundle bundle = new Bundle();
 		 bundle.putString("httperror", httpError);
 		 bundle.putString("errorcode", errorCode);
 		 bundle.putString("responsedata", responsedata);

 			 msg1.setData(bundle);
 			    	mNetworkhandler.sendMessage(msg1);

 		 	}
    }

    /**
     * The finally block drops the reference even when disconnect throws, so the next
     * socketConnetion builds a fresh client.
     */
    private static void close() {
        isWriteSocketStarted = false;
        try {
            if (mSocket != null) {
                mSocket.disconnect();
            }
            mSocket = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            mSocket = null;
        }
    }

    /**
     * Public counterpart of close for callers outside this class.
     */
    public static void tempclose() {
        isWriteSocketStarted = false;
        try {
            if (mSocket != null) {
                mSocket.disconnect();
            }
            mSocket = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            mSocket = null;
        }
    }

    /**
     * Runnable wrapper that runs socketConnetion and only prints its exception.
     */
    private static class ConnectionSocket implements Runnable {
        public void run() {
            try {
                socketConnetion();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Returns the shared client, creating it when mSocket is null from the URL stored in
         * shared preferences. Any failure reports disconnected, nulls mSocket, stores the message
         * in mstConnectionErrDesc and rethrows, so openWriteSocketConnecton reports it.
         */
        public static WebSocketClient socketConnetion() throws Exception {
            try {
                isWriteSocketStarted = false;
                String socketUrl = mContext.getSharedPreferences("mswipeprefrences", 0)
                        .getString("4406161100111", "");

                // An existing client is reused; the headers and the trust store are built only
                // when a new one is needed.
                if (mSocket == null) {
                    List headers = Arrays.asList(new BasicNameValuePair[]{new BasicNameValuePair("Cookie", "session=abcd")});
                    URI socketURI = new URI(socketUrl);
                    // Schemes other than wss and https get the plain constructor; a URL with no
                    // scheme makes getScheme() return null and equals throw, which the generic
                    // catch below handles.
                    if ((socketURI.getScheme().equals("wss") || socketURI.getScheme().equals("https"))) {
                            // Secure connection: trust the certificates of the bundled trust store
                            KeyStore localTrustStore = KeyStore.getInstance("BKS");
                            InputStream in = mContext.getResources().openRawResource(R.raw.mivanor);

                            localTrustStore.load(in, "changeit".toCharArray());
                        in.close();
                        TrustManagerFactory tmf = TrustManagerFactory
                                .getInstance("X509");
                        tmf.init(localTrustStore);
                        mSocket = new WebSocketClient(new URI(socketUrl), new WebSocketImplementation(), headers,
                                tmf.getTrustManagers(),mContext);
                    } else {
                        mSocket = new WebSocketClient(new URI(socketUrl), new WebSocketImplementation(), headers,mContext);
                    }
                }
                // An already connected client fires the connected callback at once; otherwise
                // iConnecting becomes 1 and connect is started, and onConnect later sends any
                // parked payload.
                if (mSocket.isConnected()) {
                    connected();
                } else {
                    connecting();
                    iConnecting=1;
                    mSocket.connect();
                }

            } catch (URISyntaxException ex) {
                disconnected();
                ex.printStackTrace();
                mSocket = null;
                mstConnectionErrDesc = ex.getMessage();
                StringBuffer str = new StringBuffer();
                str.append(ex.getMessage() + "\n");
                for (StackTraceElement ste : ex.getStackTrace()) {
                    str.append(ste.toString() + "\n");
                }
                throw ex;
            } catch (Exception ex) {
                disconnected();
                ex.printStackTrace();
                mSocket = null;

                StringBuffer str = new StringBuffer();
                str.append(ex.getMessage() + "\n");
                for (StackTraceElement ste : ex.getStackTrace()) {
                    str.append(ste.toString() + "\n");
                }
                mstConnectionErrDesc = ex.getMessage();
                throw ex;
            }
            return mSocket;
        }
    }

    /**
     * Listener for the client's events; each callback reads and writes the outer class's static
     * state.
     */
    private static class WebSocketImplementation implements WebSocketClient.Listener {
        private static final String log_tab = "WebSocketImplementation => ";

        /**
         * Reports connected, then under the class lock clears the connecting flag and, if a
         * payload was parked, sends it and marks its reply as awaited.
         */
        public void onConnect() {
             connected();
            synchronized (MSWebSocketsClient.class) {
            iConnecting = 0;
            isWriteSocketStarted = false;

                // The first message after connecting is the server's welcome message
                isIgnoreWelcomeMessage = true;
                if(iWaitForWritingAfterconnection==1)
                {
                	isWriteSocketStarted = true;
                	mResponseData ="";
                	// The string is preferred when non-blank; a blank string falls through to the
                	// byte array, and if that is null nothing is sent.
                	if(mPostData!=null&&mPostData.trim().length()!=0)
                	{
                		mSocket.send(mPostData);
                		// Clearing the parked payload keeps a later reconnect from sending it
                		// again.
                		mPostData="";
                	}else if(mPostByteData!=null)
                	{
                		mSocket.send(mPostByteData);
                		mPostByteData=null;
                	}
                }
                iWaitForWritingAfterconnection=0;
                }
        }

        /**
         * The first message after a connect is swallowed. After that, a message counts as the
         * reply only while isWriteSocketStarted is set, and clearing the flag makes later messages
         * be ignored until the next write.
         */
        public void onMessage(String message) {
            if(isIgnoreWelcomeMessage)
            {
                isIgnoreWelcomeMessage = false;
              return;
            }
            iConnecting=iWaitForWritingAfterconnection=0;
            if(isWriteSocketStarted)
            {
            	mstConnectionErrDesc = "";
            	isWriteSocketStarted = false;
            	handleMessage("",message,"");
            }
            isWriteSocketStarted = false;
        }

        /**
         * Same rule for binary frames; the bytes become text using the platform default charset
         * before delivery.
         */
        public void onMessage(byte[] data) {
            if(isIgnoreWelcomeMessage)
            {
                isIgnoreWelcomeMessage = false;
              return;
            }
            iConnecting=iWaitForWritingAfterconnection=0;
            if(isWriteSocketStarted)
            {
            	mstConnectionErrDesc = "";
            	isWriteSocketStarted = false;
            	handleMessage("",new String(data),"");
            }
            isWriteSocketStarted = false;
        }

        /**
         * Marks the link down and drops the client so the next write reconnects, then reports the
         * reason. The description is message 10001 plus the reason, replaced for codes 801 to 805
         * by that code's message formatted with the code as text; for example, code 803 gives
         * String.format(message 803, "803").
         */
        public void onDisconnect(int code, String reason) {
            disconnected();
            mSocket = null;
            iConnecting=iWaitForWritingAfterconnection=0;
            if(!isWriteSocketStarted && iWaitForWritingAfterconnection!=1)
            {
            	mstConnectionErrDesc = Constants.getString(mContext,10001)+reason;
                if(code == 801) {
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 801), code + "");
                }else if(code == 802){
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 802), code + "");
                }else if(code == 803){
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 803), code + "");
                }else if(code == 804){
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 804), code + "");
                }else if(code == 805){
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 805), code + "");
                }
                if(mNetworkhandler!=null)
                	handleMessage(mstConnectionErrDesc,reason,""+code);
            }else
            {
            	mstConnectionErrDesc = Constants.getString(mContext,10001)+reason;
            	if(code == 801) {
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 801), code + "");
                }else if(code == 802){
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 802), code + "");
                }else if(code == 803){
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 803), code + "");
                }else if(code == 804){
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 804), code + "");
                }else if(code == 805){
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 805), code + "");
                }
            	isWriteSocketStarted = false;
            	if(mNetworkhandler!=null)
                	handleMessage(mstConnectionErrDesc,reason, ""+code);
            }
            isWriteSocketStarted = false;
        }

        /**
         * Handles errors the same way as onDisconnect, using the exception's localized message as
         * both the suffix and the responsedata value.
         */
        public void onError(Exception error,int code) {
            disconnected();
            mSocket = null;
            iConnecting=iWaitForWritingAfterconnection=0;
            if(!isWriteSocketStarted && iWaitForWritingAfterconnection!=1)
            {
            	mstConnectionErrDesc = Constants.getString(mContext,10001)+error.getLocalizedMessage();
                if(code == 801) {
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 801), code + "");
                }else if(code == 802){
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 802), code + "");
                }else if(code == 803){
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 803), code + "");
                }else if(code == 804){
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 804), code + "");
                }else if(code == 805){
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 805), code + "");
                }
                if(mNetworkhandler!=null)
                	handleMessage(mstConnectionErrDesc,error.getLocalizedMessage(), ""+code);
            }else
            {
            	mstConnectionErrDesc = Constants.getString(mContext,10001)+error.getLocalizedMessage();
            	if(code == 801) {
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 801), code + "");
                }else if(code == 802){
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 802), code + "");
                }else if(code == 803){
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 803), code + "");
                }else if(code == 804){
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 804), code + "");
                }else if(code == 805){
                    mstConnectionErrDesc = String.format(Constants.getString(mContext, 805), code + "");
                }
            	isWriteSocketStarted = false;
            	if(mNetworkhandler!=null)
                	handleMessage(mstConnectionErrDesc,error.getLocalizedMessage(), ""+code);
            }
            isWriteSocketStarted = false;

        }
    }
    /**
     * Registers the listener that connecting, connected and disconnected notify; they read it
     * through getSharedInstance, so it must be set on the shared instance to be seen.
     */
    public void setConnectionStatusDelegate(MSGatewayConnectionListener connectionStatusDelegate) {
        mMswipeWisePadGatewayConnectionListener = connectionStatusDelegate;
    }
    MSGatewayConnectionListener mMswipeWisePadGatewayConnectionListener = null;
    private static void sendWebSocketConnectionState(String data) {
    }

    /**
     * Posts the Connecting callback to handler instead of calling it directly, so the listener
     * runs on handler's thread whichever thread raised the socket event.
     */
    private static void connecting()
	{
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if (getSharedInstance(mContext).mMswipeWisePadGatewayConnectionListener != null) {
					getSharedInstance(mContext).mMswipeWisePadGatewayConnectionListener
							.Connecting("host connecting");
				}
			}
		});
	}


    private static void connected()
   	{
   		handler.post(new Runnable() {
   			
   			@Override
   			public void run() {
   				if (getSharedInstance(mContext).mMswipeWisePadGatewayConnectionListener != null) {
   					getSharedInstance(mContext).mMswipeWisePadGatewayConnectionListener
   							.Connected("host connected");
   				}
   			}
   		});
   	}
    /**
     * Starts a short-lived thread that only posts to handler, so disConnect runs on handler's
     * thread like the other two callbacks.
     */
    private static void disconnected()
   	{
   		new Thread(new Runnable() {
   			
   			@Override
   			public void run() {
   				handler.post(new Runnable() {
   					
   					@Override
   					public void run() {
   						if (getSharedInstance(mContext).mMswipeWisePadGatewayConnectionListener != null) {
   							getSharedInstance(mContext).mMswipeWisePadGatewayConnectionListener
   									.disConnect("host disconnected");
   						}
   					}
   				});
   			}
   		}).start();
   	}

}
