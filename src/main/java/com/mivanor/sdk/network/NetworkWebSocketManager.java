/*
 * Sends one request at a time, as text or bytes, through a shared WebSocket client on its own
 * handler thread, then waits for a single result message or a read timeout.
 * setNetworkRequestHandler creates the static thread and handler and registers the handler with
 * the client. While that thread exists a request is in flight, so further calls are refused
 * through parse. The first message the handler receives, whether reply or timeout, cancels the
 * timeout, calls parse, detaches the handler from the client and quits the thread, which admits
 * the next request.
 */
package com.mivanor.sdk.network;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.mivanor.sdk.network.data.ApplicationData;
import com.mivanor.wisepad.sdk.util.Constants;

/**
 * NetworkWebSocketManager processes the request to server over WebSockets
 */
public class NetworkWebSocketManager {
    Context mContext = null;
    /**
     * Guards creation and teardown of the static thread and handler, so only one request holds
     * them at a time.
     */
    static Object locknetworkrequest = new Object();
    private static Handler mHandlerNetwork = null;
    private static HandlerThread mThreadNetwork = null;
    private Runnable mRunnableReadTimeOut = null;
    /**
     * Set when a request is sent and cleared only when its result message is handled; together
     * with the socket status it refuses overlapping requests.
     */
    private static boolean isDataRequested = false;

    public NetworkWebSocketManager(Context context) {
        mContext = context;
    }

    /**
     * Writes the request to the WebSocket on the network thread and schedules a read timeout
     *
     * @param stRequestData the request to send
     */

    public void processNetworkRequest(final String stRequestData) {
        // False means an earlier request's thread is still alive, so a request is already in
        // flight.
        boolean isNewHandler = setNetworkRequestHandler();
        boolean ss = MSWebSocketsClientFin.getSharedInstance(mContext).getSocketStatus();
        if (!isNewHandler || (ss && isDataRequested)) {
            // The refusal goes through parse, which only closes the client when its socket status
            // is false.
            parse("", Constants.getString(mContext, 10005), "");
            return;
        }

        isDataRequested = true;
        mRunnableReadTimeOut = new Runnable() {
            @Override
            public void run() {
                setreadTimeOut();
            }
        };

        // A zero timeout would fire at once, so it falls back to 1000 * 90 = 90 000 ms; the
        // default is written back to the shared field and kept for later requests.
        if(ApplicationData.SOCKET_READ_TIMEOUT == 0) {
            ApplicationData.SOCKET_READ_TIMEOUT = 1000 * 90;
        }

        // The timeout runs on the same thread as the write and the reply, so whichever comes first
        // ends the request. It is posted before the write, as a quick reply takes the handler down.
        mHandlerNetwork.postDelayed(mRunnableReadTimeOut,ApplicationData.SOCKET_READ_TIMEOUT);
        mHandlerNetwork.post(new Runnable() {
            @Override
            public void run() {
                MSWebSocketsClientFin.getSharedInstance(mContext).writeToSocket(stRequestData);
            }
        });
    }

    /**
     * Same flow as the String overload, for binary payloads.
     */
    public void processNetworkRequest(final byte[] stRequestData) {
        boolean isNewHandler = setNetworkRequestHandler();
        boolean ss = MSWebSocketsClientFin.getSharedInstance(mContext).getSocketStatus();
        if (!isNewHandler || (ss && isDataRequested)) {
            parse("", Constants.getString(mContext, 10005), "");
            return;
        }

        isDataRequested = true;
        mRunnableReadTimeOut = new Runnable() {
            @Override
            public void run() {
                setreadTimeOut();
            }
        };

        if(ApplicationData.SOCKET_READ_TIMEOUT == 0) {
            ApplicationData.SOCKET_READ_TIMEOUT = 1000 * 90;
        }

        mHandlerNetwork.postDelayed(mRunnableReadTimeOut,ApplicationData.SOCKET_READ_TIMEOUT);
        mHandlerNetwork.post(new Runnable() {
            @Override
            public void run() {
                MSWebSocketsClientFin.getSharedInstance(mContext).writeToSocket(stRequestData);
            }
        });
    }

    /**
     * Returns true only when it built a fresh thread and handler; the handler is given to the
     * client before returning, so it is in place before the write is posted.
     */
    public boolean setNetworkRequestHandler() {
        synchronized (locknetworkrequest) {
            if (mThreadNetwork == null) {
                mThreadNetwork = new HandlerThread("websocket-thread");
                mThreadNetwork.start();
                mHandlerNetwork = new Handler(mThreadNetwork.getLooper()) {
                    public void handleMessage(Message msg) {
                        Bundle b = msg.getData();
                        String httpError = b.getString("httperror");
                        String errorCode = b.getString("errorcode");
                        String responseData = b.getString("responsedata");
                        boolean readTimeoutTermination = b.getBoolean("readTimeoutTermination",false);
                        // Whichever message arrives first ends the request, so the pending timeout
                        // is removed here to stop it posting a second result.
                        try{
                            if(mHandlerNetwork!=null)
                                mHandlerNetwork.removeCallbacks(mRunnableReadTimeOut);
                        }catch (Exception e){}

                        parse(responseData.toString(), httpError, errorCode);
                        // With the field cleared, a later setreadTimeOut finds no handler and
                        // drops its message.
                        mHandlerNetwork = null;

                        // Only a timeout closes the client; a normal reply leaves the connection
                        // open.
                        if(readTimeoutTermination) {
                            MSWebSocketsClientFin.getSharedInstance(mContext);
                            MSWebSocketsClientFin.tempclose();
                        }

                        MSWebSocketsClientFin.getSharedInstance(mContext).setHandler(null);
                        // Flag and thread are reset together under the lock, so
                        // setNetworkRequestHandler never sees one without the other; after this
                        // the next call creates a new thread.
                        synchronized (locknetworkrequest) {
                            isDataRequested = false;
                            mThreadNetwork.quit();
                            mThreadNetwork = null;
                        }
                    }
                };

                MSWebSocketsClientFin.getSharedInstance(mContext).setHandler(mHandlerNetwork);
                return true;
            } else {
                return false;
            }
        }
    }

    class NetWrokThread extends Thread {
        public void run() {
            try {
                synchronized (locknetworkrequest) {
                    Looper.prepare();
                    mHandlerNetwork = new Handler() {
                        public void handleMessage(Message msg) {
                            mThreadNetwork.notifyAll();
                        }
                    };
                    wait();
                }
            } catch (Exception e) {

            }
        }
    }

    private void setreadTimeOut() {
        Message msg = new Message();
        Bundle b = new Bundle();

        // Code 804 marks the read timeout, and readTimeoutTermination makes the handler close the
        // client after parsing.
        b.putString("httperror", String.format(Constants.getString(mContext, 804), "804"));
        b.putString("errorcode", "804");
        b.putString("responsedata", "");
        b.putBoolean("readTimeoutTermination",true);
        msg.setData(b);

        // Reads the static field once, so the null check and the send use the same handler.
        Handler handler = mHandlerNetwork;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * Closes the client when its socket status reports false and does nothing else.
     */
    public void parse(String stResponse, String stError, String stErrorCode) {
        if(!MSWebSocketsClientFin.getSharedInstance(mContext).getSocketStatus()) {
            MSWebSocketsClientFin.tempclose();
        }
    }
}
