/*
 * Runs one HTTP or HTTPS request at a time on a shared background thread and reports the result to
 * subclasses through parse(). start() creates a static HandlerThread and its Handler only when
 * none exists, posts httpRequest() to it and schedules a read-timeout message on it. httpRequest()
 * builds a GET, form, SOAP/XML, JSON or multipart POST from the public fields, then sends the
 * body, error text and error code back to that Handler as a Bundle. The Handler calls parse() on
 * the same thread, then quits the thread and clears the static state, so the next start() can
 * proceed.
 */
package com.mivanor.sdk.network;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.mivanor.sdk.network.data.ApplicationData;
import com.mivanor.wisepad.sdk.util.Constants;
import com.mivanor.wisepad.sdk.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.util.ByteArrayBuffer;

public class NetworkManagerSerialRequest {
	
	/**
	 * Guards the check-and-create of the static thread and handler in setNetworkRequestHandler().
	 */
	static Object locknetworkrequest = new Object();
	
	/**
	 * With the default type, HTTPS requests trust only the bundled raw key store; with any other
	 * type the platform default trust applies.
	 */
	public enum KeyStoreType{MIVANOR, MSWIPEOTASTORE, NONE};
	
	/**
	 * Request options; mContentType selects the XML, SOAP_XML or JSON headers of a SOAP request.
	 */
	
	public boolean isPost = false;
	public boolean isSoap = false;
	public boolean isMultiPart = false;
	public KeyStoreType mKeyStoreType = KeyStoreType.MIVANOR;
	public enum ContentType {SOAP_XML,XML,JSON,NONE};
	/**
	 * Static, so every instance shares one worker thread; it is null whenever no request is in
	 * flight.
	 */
	private static HandlerThread mThreadNetwork = null;
	public ContentType mContentType = ContentType.SOAP_XML;
	public String mRequestUrl = "";
	public String mPostData = ""; //not used for multipart upload.
	/**
	 * Static busy flag, set by start() and cleared only by the handler after it delivers a result.
	 */
	private static boolean isDataRequested = false;
	private boolean m_trucking = true;
	private boolean m_runHttpMethod = true;
	private Handler networkHandler = null;
	/**
	 * Static handler on the worker thread; httpRequest() posts its result here, or calls parse()
	 * directly when it is null.
	 */
	private static Handler mHandlerNetwork = null;
	public Hashtable<String, String> mHeaderMessageParams = new Hashtable<String, String>();
	public Hashtable<String, String> mUploadMessageParams = new Hashtable<String, String>();
	public ArrayList<byte[]> mUploadImageByteArray = new ArrayList<byte[]>();
	/**
	 * Recreated at the start of each httpRequest() and appended to by the status and exception
	 * branches.
	 */
	private StringBuffer ERROR_MESSAGE;
	private String twoHyphens = "--"; //for multipart upload related
	private String lineEnd = "\r\n"; 
	private Context mContext = null;
	/**
	 * Kept so that the handler can remove it once a result arrives.
	 */
	private Runnable mRunnableReadTimeOut = null;

	
	
	/**
	 * The context supplies string resources, the raw key store and the connectivity check.
	 */
	public NetworkManagerSerialRequest(Context mContext)
	{
		this.mContext = mContext;
	}
	
	public void setNetworkHandler(Handler handler){
		networkHandler = handler;
	}
	
	
	public void start(){
		
		// Proceeds only when a new worker thread was just created and no request is marked busy;
		// otherwise a request is already running.
		if(setNetworkRequestHandler() && isDataRequested==false)
		{
			isDataRequested = true;
			
			mHandlerNetwork.post(new Runnable() {
	            public void run() {
	        		
	                httpRequest();
	            }
	        });
			
			// Posted on the same looper as httpRequest(), so it runs only once that runnable has
			// returned.
			mRunnableReadTimeOut = new Runnable(){
				
				public void run(){
					
					setreadTimeOut();
				}
			};
			
			// A configured value of zero becomes 90000 ms, and that value is written back for
			// later requests.
			if (ApplicationData.SOCKET_READ_TIMEOUT == 0) ApplicationData.SOCKET_READ_TIMEOUT = 90000;
			mHandlerNetwork.postDelayed(mRunnableReadTimeOut, ApplicationData.SOCKET_READ_TIMEOUT);

		} else {
			// Busy case: parse() receives empty output, the text of resource 10005 and an empty
			// error code.
			parse("", Constants.getString(mContext, 10005), "");
		}
	}
	
	
	private void setreadTimeOut(){
		
		// Builds the same Bundle keys that httpRequest() sends, with code 804 and empty response
		// data.
		Message oMsg = new Message();
		Bundle data = new Bundle();
		data.putString("httperror", String.format(Constants.getString(mContext,804),"804"));
		data.putString("errorcode","804");
		data.putString("responsedata","");
		data.putBoolean("readTimeoutTermination",true);
		oMsg.setData(data);
		if(mHandlerNetwork!=null) mHandlerNetwork.sendMessage(oMsg);  //the handler is gone once a response has been delivered
		
	}
	
	
	/**
	 * Returns true only when it created a new thread and handler; it returns false while a
	 * previous request still holds them.
	 */
	public boolean setNetworkRequestHandler(){

		synchronized (locknetworkrequest) {
			
			if(mThreadNetwork==null){
				mThreadNetwork = new HandlerThread("websocket-thread");
				mThreadNetwork.start();

				mHandlerNetwork = new Handler(mThreadNetwork.getLooper()){

					@Override
					public void handleMessage(Message msg) {

						Bundle oBundle = msg.getData();
						String httperror = oBundle.getString("httperror");
						String errorcode = oBundle.getString("errorcode");
						String responsedata = oBundle.getString("responsedata");
						boolean readTimeoutTermination = oBundle.getBoolean("readTimeoutTermination",false);
						
						try {

							// Removing the pending timeout keeps a second message from reaching
							// the handler after this one.
							if(mHandlerNetwork!=null) mHandlerNetwork.removeCallbacks(mRunnableReadTimeOut);
							
						} catch (Exception e) {
						}
						
						// parse() runs on the worker thread, not on the thread that called
						// start().
						parse(responsedata.toString(),httperror,errorcode);
						
						// Clearing the handler, the thread and the flag lets the next start()
						// create a fresh thread; quit() comes after parse(), so the current
						// message completes first.
						mHandlerNetwork = null;
						mThreadNetwork.quit();
						mThreadNetwork = null;
						isDataRequested = false;
					}

				};
				
				return true;
				
			}
			
			return false;
		}
	}
	

	public void cancel(){
		m_runHttpMethod = false;
		m_trucking = false;
	}
	
	
	
	/**
	 * Runs the configured request on the calling thread and reports the result
	 * through parse() or the network handler.
     */
    public void httpRequest() 
    {
        
    	HttpURLConnection connection = null;
        InputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        int errorvalue = 0; 
        
        ERROR_MESSAGE = new StringBuffer();
        
        StringBuffer sbResults = new StringBuffer();
        
		request:
		try {
			
			// A bad URL string raises MalformedURLException, which is caught below.
			URL url = new URL(mRequestUrl);
			
			if (android.os.Build.VERSION.SDK_INT < 8) {
				System.setProperty("http.keepAlive", "false");
			}
			System.setProperty("http.keepAlive", "false");
			
			URLConnection urlConn = url.openConnection();
			
			if (urlConn instanceof URLConnection) 
			{
				
				if (url.getProtocol().toLowerCase().equals("https")) 
				{
					
					// Loads the BKS store from the raw resource and uses it as the sole trust
					// source for this connection's SSL socket factory.
					if(mKeyStoreType == KeyStoreType.MIVANOR)
					{
						KeyStore trusted = KeyStore.getInstance("BKS");
						InputStream in = mContext.getResources().openRawResource(R.raw.mivanor);
						trusted.load(in, "changeit".toCharArray());
						in.close();
						
						TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
						tmf.init(trusted);
						SSLContext context = SSLContext.getInstance("TLS");
						context.init(null,  tmf.getTrustManagers(), null);
						
						connection = (HttpsURLConnection) urlConn;
						((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
					}
					else
					{
						connection = (HttpsURLConnection) urlConn;
					}

				} else {	
					connection = (HttpURLConnection) urlConn;
				}

				// Fixed 15 s connect and 60 s read timeouts; exceeding them raises
				// SocketTimeoutException.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(60000);
				
			} else {

				ERROR_MESSAGE.append(Constants.getString(mContext,10006));
				
				// skip the request and report the error
				break request;
			}
			
			if (!isPost) 
			{
				connection.setAllowUserInteraction(false);
				connection.setRequestMethod("GET");
				connection.setInstanceFollowRedirects(true); 
				connection.connect();
				
			} 
			else 
			{
				connection.setDoOutput(true);
				connection.setDoInput(true);
				
				if(isMultiPart) //multipart upload
				{
					// The boundary in this header must match the delimiters written below, so all
					// of them use getBoundaryString().
					connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + getBoundaryString());
					
					OutputStream uploadStream = connection.getOutputStream();
					// Form fields go first, then one part for each image in list order.
					uploadStream.write(getBoundaryTextData(getBoundaryString()).getBytes());
					
					int counterIndex = 0;
					
					while(uploadStream!=null && true)
					{
						if(counterIndex >= mUploadImageByteArray.size())
						{
							// After the last image, the closing delimiter "--boundary--" ends the
							// multipart body. An empty image list writes only this line after the
							// form fields.
							uploadStream.write((twoHyphens + getBoundaryString()+ twoHyphens + lineEnd).getBytes());
							break;
						}

						byte[] byBitmap = mUploadImageByteArray.get(counterIndex);
						// Part names come from the index: filename0, filename1, and so on, with
						// .jpg appended by getBoundaryImageData().
						uploadStream.write(getBoundaryImageData("filename"+counterIndex).getBytes()); 

						if (byBitmap!=null) { //if image exist load as a part of multipart, written chunk by chunk
							// Worked example for 2500 bytes: it writes 1024 bytes at offset 0,
							// then 1024 at 1024, then leftover 572 gives stride 452 at offset
							// 2048, and offset 3072 ends the loop. An empty array writes zero
							// bytes once and stops.
							int maxBufferSize = 1024;	       
							int offset = 0;	
							int stride = maxBufferSize;
							
							while (stride > 0) {
								int leftover = (offset + maxBufferSize) - byBitmap.length;
								if(leftover > 0) stride = maxBufferSize - leftover; 
								try {
									uploadStream.write(byBitmap, offset, stride);
								} catch (Exception oException) {
									stride = -1; // stop writing this image after a failed chunk
								}
								offset+=maxBufferSize;
								if (offset >= byBitmap.length) stride = -1;
							}
						}						
						// A line break ends each part's bytes. The next delimiter comes from
						// getBoundaryImageData() or the closing delimiter.
						uploadStream.write(lineEnd.getBytes());	
						
						counterIndex++;
					}

					uploadStream.close();
					
				} else {  // not multipart
					// Without isSoap a POST is sent as a URL-encoded form; with isSoap,
					// mContentType selects the headers, and both SOAP_XML and NONE fall through to
					// soap+xml.
					if(!isSoap) {
						connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");//for form
						
					} 
					else 
					{
						if (mContentType == ContentType.XML) {
							connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8;"); //for soap v1.1
							connection.setRequestProperty("Accept", "application/xml;");

						} else if (mContentType == ContentType.JSON) {
							connection.setRequestProperty("accept-language", "en-US,en;q=0.8");
							connection.setRequestProperty("content-type", "application/json");
							connection.setRequestProperty("accept", "*/*");
							
							// Custom headers apply only to JSON requests; they are set after the
							// defaults, so one with the same key replaces that default.
							if(mHeaderMessageParams!= null)
							{  
								for (Map.Entry<String, String> entry : mHeaderMessageParams.entrySet()) 
								{
								    connection.setRequestProperty(entry.getKey(), entry.getValue());
								}
							} 

						}else {
							connection.setRequestProperty("Content-Type","application/soap+xml;");
						}
					} //end of else

					// The fixed length counts UTF-8 bytes, not characters: "é" counts as 2.
					byte[] bytesToWrite = mPostData.getBytes("UTF-8");
					connection.setFixedLengthStreamingMode(bytesToWrite.length);
					outputStream = new BufferedOutputStream(connection.getOutputStream());
					outputStream.write(bytesToWrite);
					outputStream.flush();
					outputStream.close();
					outputStream = null;

				}   // end of else  --not multipart

			} // end of else of POST and GET

			// 200 carries the response body; 201 and 401 report only the status message
			
			int statusCode = connection.getResponseCode();
			// Only 200 gets an input stream; 201 and 401 record the status message, and any other
			// status records resource 10001 text with the code.
			connection.getResponseMessage();

			if (statusCode == HttpURLConnection.HTTP_OK) 
			{
				inputStream = new BufferedInputStream(connection.getInputStream());
				
			} 
			else 
			{	
				if(statusCode == HttpURLConnection.HTTP_CREATED || statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
				{
					sbResults.append(connection.getResponseMessage());
					ERROR_MESSAGE.append(connection.getResponseMessage());
					errorvalue = statusCode;
				} 
				else 
				{
					ERROR_MESSAGE.append(Constants.getString(mContext,10001)+ connection.getResponseCode() + " " + connection.getResponseMessage());
					errorvalue = statusCode;
					// Disconnected and nulled here, so the finally block does not disconnect it
					// again.
					connection.disconnect();
					connection = null;	
				}
			}


			//Read the data returned by the server
			if(inputStream!=null)
			{
				// Collects the whole body in 1024-byte reads, then decodes it once as UTF-8, so a
				// multi-byte character split across reads is not broken.
				int currentRead = -1;
				byte[] tmpBuf = new byte[1024];
				ByteArrayBuffer dBuf = new ByteArrayBuffer(1024);
				
				while((currentRead = inputStream.read(tmpBuf))!= -1)
				{
					dBuf.append(tmpBuf, 0, currentRead);
				}
				sbResults.append(new String(dBuf.toByteArray(), "UTF-8"));
				dBuf.clear();
				
				inputStream.close();
			}
			
		}
		 catch(MalformedURLException oException) 
		{
			oException.printStackTrace();
			
			ERROR_MESSAGE.append(Constants.getString(mContext,10001) + ((oException.getLocalizedMessage()!=null) ? ", " + oException.getLocalizedMessage() : ""));
				
		} catch(UnknownHostException oException) {
			
			// An unknown host gives code 801 when the connectivity check fails, otherwise 805.
			if(!Constants.checkInternetConnection(mContext))
			{
				ERROR_MESSAGE.append(Constants.getString(mContext,10001) + " (801), " + Constants.getString(mContext, 801));	
				errorvalue = 801;
			} else {
				ERROR_MESSAGE.append(Constants.getString(mContext,10001) + " (805), " + Constants.getString(mContext, 805));	
				errorvalue = 805;
			}
			oException.printStackTrace();
			
		} catch(SocketTimeoutException oException) {
				
			oException.printStackTrace();
			
			String errtext = (oException.getLocalizedMessage()!=null) ? ", " + oException.getLocalizedMessage() : "";
			
			// Case-insensitive match: a message containing "read timed out" gives 804, and any
			// other timeout, such as a connect timeout, gives 803.
			if (oException.getLocalizedMessage()!=null && oException.getLocalizedMessage().toLowerCase().contains("read timed out")) {
				ERROR_MESSAGE.append(Constants.getString(mContext,10001) + " (804)" + errtext);
				errorvalue = 804; 

			} else {
				ERROR_MESSAGE.append(Constants.getString(mContext,10001) + " (803)" + errtext);
				errorvalue = 803;
			}
				
		} catch(ConnectException oException) {
			
			// A refused connection gives 801 when the connectivity check fails, otherwise 802.
			if(!Constants.checkInternetConnection(mContext))
			{
				ERROR_MESSAGE.append(Constants.getString(mContext,10001) + " (801), " + Constants.getString(mContext, 801));
				errorvalue = 801;
				
			} else {
				ERROR_MESSAGE.append(Constants.getString(mContext,10001) + " (802), " + Constants.getString(mContext, 802));
				oException.printStackTrace();
				errorvalue = 802;
			}
			
		} catch(IOException oException) {
			
			String errtext = (oException.getLocalizedMessage()!=null) ? ", " + oException.getLocalizedMessage() : "";

			ERROR_MESSAGE.append(Constants.getString(mContext,10001) + " (701)" + errtext);
			oException.printStackTrace();
			errorvalue = 701;
				
		} catch(Exception oException) {
			
			String errtext = (oException.getLocalizedMessage()!=null) ? ", " + oException.getLocalizedMessage() : "";

			ERROR_MESSAGE.append(Constants.getString(mContext,10001) + " (700)" + errtext);
			oException.printStackTrace();
			errorvalue = 700;
		} 
		finally {	
			
			// Each close runs in its own try, so one failure does not skip the next.
			try {
				if(inputStream!=null) inputStream.close();
			} catch (Exception e) {
			}
			
			try {
				if(outputStream!=null)
				{
					outputStream.flush();
					outputStream.close();
				}
			} catch(Exception e) {
			}
			
			
			try {
				if (connection !=null) connection.disconnect();
				
			} catch(Exception oException) {
			}
		}
		
		// For codes 801 to 805 the collected text is replaced by the matching resource string
		// formatted with the code; codes 0, 700, 701 and HTTP statuses keep the collected text.
		String errmsg_final = ERROR_MESSAGE.toString(); 
		
		if (errorvalue == 801)
		{
			errmsg_final = String.format(Constants.getString(mContext,801),""+errorvalue);
			
		} else if (errorvalue == 802) {
			errmsg_final = String.format(Constants.getString(mContext,802),""+errorvalue);
			
		} else if (errorvalue == 803) {
			errmsg_final = String.format(Constants.getString(mContext,803),""+errorvalue);
			
		} else if (errorvalue == 804) {
			errmsg_final = String.format(Constants.getString(mContext,804),""+errorvalue);
		
		} else if (errorvalue == 805) {
			errmsg_final = String.format(Constants.getString(mContext,805),""+errorvalue);
		}	
		
		
		
		// When httpRequest() is called without start() and no handler exists, parse() runs right
		// away on the calling thread; otherwise the result goes to handleMessage().
		if(mHandlerNetwork==null) parse(sbResults.toString(),errmsg_final,""+errorvalue); 
		else {
			
			Message oMsg = new Message();
			Bundle data = new Bundle();
			oMsg.what = 0;
			data.putString("httperror", errmsg_final);
			data.putString("errorcode", ""+errorvalue);
			data.putString("responsedata", sbResults.toString());
			oMsg.setData(data);
			mHandlerNetwork.sendMessage(oMsg);
		}

    }
	
	 /**
	  * Writes a delimiter line before every form field and ends each field with a line break.
	  * Hashtable enumeration gives no fixed field order.
	  */
	 String getBoundaryTextData(String boundary)
	 {
		// Example for key "id" with value "7" and boundary B: --B, CRLF, Content-Disposition:
		// form-data; name="id", CRLF, a blank line, 7, CRLF.
		StringBuffer sb = new StringBuffer();

		Enumeration<String> keys = mUploadMessageParams.keys();

		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			String values = mUploadMessageParams.get(key);
			
			sb.append("--");
			sb.append(boundary);
			sb.append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"");
			sb.append(key);
			sb.append("\"\r\n");
			sb.append("\r\n");
			sb.append(values);
			sb.append("\r\n");
		}

		return sb.toString();
	}

	String getBoundaryImageData(String filename) {

		// Every image part gets the same field name, fileUpload, and a .jpg file name; the blank
		// line at the end separates the part headers from the image bytes.
		String filewithtype = filename+".jpg";

        StringBuffer sb  = new StringBuffer();

		sb.append(twoHyphens + getBoundaryString() + lineEnd);
		sb.append("Content-Disposition: form-data; name=\"fileUpload\"; filename=\"" + filewithtype + "\"" + lineEnd);
		sb.append("Content-Type: image/jpg" + lineEnd);
		sb.append(lineEnd);

		return sb.toString();

	} 

	/**
	 * One constant boundary is used for the Content-Type header, every part delimiter and the
	 * closing delimiter.
	 */
	String getBoundaryString() {
		return "----V2ymHFg03ehbqgZCaKO6jy";
	}

	
	/**
	 * Subclass hook; httpRequest() and the handler call only the three-argument form below.
	 */
	protected void parse(String output,String error) 
	{  
		//To implement by childrens
	}
	
	/**
	 * Subclass hook that receives the response body, the error text and the error code as a
	 * string, for example "0" after a 200 response.
	 */
	protected void parse(String output,String error,String errcode) 
	{  
		//To implement by childrens
	}

}
