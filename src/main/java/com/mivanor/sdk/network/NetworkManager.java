/*
 * Runs one HTTP or HTTPS request on its own thread, set up through public fields (URL, body,
 * method and format flags, content type, trust-store choice) that must be filled in before start()
 * or a direct httpRequest() call. httpRequest opens the connection and may install a TLS socket
 * factory built from a bundled BKS trust store. It then writes a plain body or a multipart form
 * built by the getBoundary helpers, reads the response, and maps failures to numeric codes and
 * message strings from Constants. The result goes either to the overridable three-argument parse
 * hook or, as a Message, to a Handler, unless cancel() has cleared the delivery flag.
 */
package com.mivanor.sdk.network;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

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

public class NetworkManager extends Thread {

	public static String mStrSaltValue = "YOUR_SALT_VALUE";
	/**
	 * Recreated at the start of each httpRequest call and filled only on failure or a non-200
	 * status; its text is delivered as the error message unless the final code is between 801 and
	 * 805.
	 */
	private StringBuffer ERROR_MESSAGE;

	/**
	 * isPost chooses POST over GET; isREST also changes how non-200 responses are read, since only
	 * REST calls read the body of those responses.
	 */
	public boolean isPost = false;
	public boolean isSoap = false;
	public boolean isREST = false;
	public boolean isMultiPart = false;
	public boolean isGET = false;

	public KeyStoreType mKeyStoreType = KeyStoreType.MIVANOR;

	public ContentType mContentType = ContentType.SOAP_XML;

	public String mRequestUrl = "";
	public String mPostData = "";

	private boolean m_trucking = true;
	/**
	 * Volatile because cancel() is called from another thread than the one running httpRequest; it
	 * is checked once, just before the result is delivered.
	 */
	private volatile boolean m_runHttpMethod = true;
	private Handler networkHandler = null;
	private Context mContext = null;

	/*
	 * Multi Part Variables
	 */
	public Hashtable<String, String> mHeaderMessageParams = new Hashtable<String, String>();
	/**
	 * Text fields for a multipart POST; each entry becomes its own form-data part ahead of the
	 * images.
	 */
	public Hashtable<String, String> mUploadMessageParams = new Hashtable<String, String>();
	/**
	 * Image payloads for a multipart POST, sent in list order as parts fileUpload1, fileUpload2
	 * and so on; null entries still get a part header but no data.
	 */
	public ArrayList<byte[]> mUploadImageByteArray = new ArrayList<byte[]>();
	private String twoHyphens = "--";
	private String lineEnd = "\r\n";

	/**
	 * The context is needed to open the raw trust-store resource, to look up strings through
	 * Constants and to check connectivity.
	 */
	public NetworkManager(Context _context) {
		mContext = _context;
}

	/**
	 * Set this before the thread starts; if it stays null the result is handed to parse() on the
	 * request thread instead.
	 */
	public void setNetworkHandler(Handler _handler) {
		networkHandler = _handler;
	}

	public void run() {
		httpRequest();
	}

	/**
	 * Flags are cleared first so a request that finishes anyway delivers nothing; any exception
	 * from stop() is ignored, which leaves the flag as the way the result is suppressed.
	 */
	public void cancel() {
		m_runHttpMethod = false;
		m_trucking = false;
		try {
			stop();
		} catch (Exception ex) {
			;
		}
	}

	/**
	 * Runs synchronously on the calling thread; run() simply calls it, so the fields must not
	 * change while it runs.
	 */
	public void httpRequest() {
		HttpURLConnection connection = null;
		ERROR_MESSAGE = new StringBuffer();
		StringBuffer response = new StringBuffer();

		byte[] bytesOut = null;

		int responseCode = 0;
		String responseMessage = "";
		InputStream responseStream = null;
		OutputStream outputStream = null;

		try {

			URL url = new URL(mRequestUrl);

			// This system property applies to the whole process, so keep-alive is off for every
			// later URL connection, not just this one.
			System.setProperty("http.keepAlive", "false");

			URLConnection urlConnection = url.openConnection();

			if (!(urlConnection instanceof URLConnection)) {
				ERROR_MESSAGE.append(Constants.getString(mContext, 10006));
				responseCode = 0;
			} else {

				// Lower-casing the protocol lets an upper-case scheme such as "HTTPS" also take
				// the trust-store path.
				if (url.getProtocol().toLowerCase().equals("https")) {

					if (mKeyStoreType == KeyStoreType.MIVANOR) {
						// The trust store is loaded from a raw resource, so the socket factory
						// built below trusts only the certificates in that file instead of the
						// system ones.
						KeyStore trustStore = KeyStore.getInstance("BKS");
						InputStream in = mContext.getResources().openRawResource(R.raw.mivanor);
						trustStore.load(in, "KEYSTORE_PASSWORD".toCharArray());
						in.close();

						TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
						tmf.init(trustStore);

						SSLContext sslContext = SSLContext.getInstance("TLS");
						// Null key managers mean no client certificate is offered. The resulting
						// factory is wrapped in TLSSocketFactory on API levels up to KitKat and
						// used directly above that.
						sslContext.init(null, tmf.getTrustManagers(), null);

						((HttpsURLConnection) urlConnection).setSSLSocketFactory(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? new TLSSocketFactory(sslContext.getSocketFactory()) : sslContext.getSocketFactory());

					} else if (mKeyStoreType == KeyStoreType.MSWIPEAPI) {
						KeyStore trustStore = KeyStore.getInstance("BKS");
						InputStream in = mContext.getResources().openRawResource(R.raw.mivanor);
						trustStore.load(in, "KEYSTORE_PASSWORD".toCharArray());
						in.close();

						TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
						tmf.init(trustStore);

						SSLContext sslContext = SSLContext.getInstance("TLS");
						sslContext.init(null, tmf.getTrustManagers(), null);

						((HttpsURLConnection) urlConnection).setSSLSocketFactory(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? new TLSSocketFactory(sslContext.getSocketFactory()) : sslContext.getSocketFactory());

					}

					// Only MIVANOR and MSWIPEAPI install the bundled trust store. Every other
					// KeyStoreType uses the platform's default HTTPS socket factory.
					connection = (HttpsURLConnection) urlConnection;
				} else {
					connection = (HttpURLConnection) urlConnection;
				}

				// A connect timeout surfaces as SocketTimeoutException and becomes code 803 below;
				// a read timeout is told apart by its message and becomes 804.
				connection.setConnectTimeout(15 * 1000); // 15 seconds
				connection.setReadTimeout(60 * 1000); // 60 seconds

				// All headers must be set before connect() or before the output stream is opened,
				// because the connection refuses header changes after that.
				if (!isPost) {
					connection.setAllowUserInteraction(false);
					connection.setRequestMethod("GET");
					if (isREST) connection.setRequestProperty("Content-Type", "application/json");
					connection.setInstanceFollowRedirects(true);
					connection.connect();
				} else {

					connection.setDoOutput(true);
					connection.setDoInput(true);

					if (isMultiPart) {

						// The boundary in this header must be the same one written before each
						// part and in the closing line, which is why every part calls
						// getBoundaryString().
						connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + getBoundaryString());

						OutputStream multiPartStream = connection.getOutputStream();

						StringBuffer strMessage = new StringBuffer();
						// Body order is all text fields first, then each image part, then the
						// closing delimiter.
						String strTextData = getBoundaryTextData(getBoundaryString());
						strMessage.append(strTextData);
						multiPartStream.write(strTextData.getBytes());

						for (int i = 0; i < mUploadImageByteArray.size(); i++) {
							byte[] byteImage = mUploadImageByteArray.get(i);
							String strImageHeader = getBoundaryImageData(i);
							multiPartStream.write(strImageHeader.getBytes());
							strMessage.append(strImageHeader);

							int iCurrentIndex = 0;
							// Image bytes are written in 1024-byte chunks. For a 2500-byte image,
							// chunks start at 0 and 1024, and at 2048 the step shrinks to 452, so
							// the loop ends exactly at 2500. The step is reset to 1024 for each
							// image.
							int iStepSize = 1 * 1024;

							if (byteImage != null) {
								for (iCurrentIndex = 0; iCurrentIndex < byteImage.length; iCurrentIndex += iStepSize) {
									try {
										if (iCurrentIndex + iStepSize > byteImage.length) {
											iStepSize = byteImage.length - iCurrentIndex;
										}

										multiPartStream.write(byteImage, iCurrentIndex, iStepSize);

										if (iCurrentIndex >= byteImage.length) {
											break;
										}
									} catch (Exception ex) {
										break;
									}
								}
							}

							// The CRLF after the image data ends the part so the next boundary
							// starts on its own line.
							String str = this.lineEnd;
							multiPartStream.write(str.getBytes());
							strMessage.append(str);

						}

						// The final delimiter is the boundary with two hyphens before and after
						// it, which marks the end of the multipart body.
						strTextData = twoHyphens + getBoundaryString() + twoHyphens + lineEnd;
						multiPartStream.write(strTextData.getBytes());
						strMessage.append(strTextData);

						// Closing the stream completes the request body before getResponseCode()
						// below waits for the reply.
						multiPartStream.close();

					} else {

						// Header choice runs in order: REST gets JSON plus any custom headers; any
						// non-SOAP request is form-urlencoded; SOAP requests then pick by
						// mContentType (XML, JSON with custom headers); otherwise REST JSON, else
						// soap+xml.
						if (isPost && isREST) {
							connection.setRequestProperty("Content-Type", "application/json");
							if (mHeaderMessageParams != null && mHeaderMessageParams.size() > 0) {
								for (Map.Entry<String, String> entry : mHeaderMessageParams.entrySet()) {
									connection.setRequestProperty(entry.getKey(), entry.getValue());
								}
							}
						} else if (!isSoap) {
							connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						} else if (mContentType == ContentType.XML){
							connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8;");
							connection.setRequestProperty( "Accept", "application/xml;");
						} else if (mContentType == ContentType.JSON) {
							connection.setRequestProperty("accept-language", "en-US,en;q=0.8");
							connection.setRequestProperty("content-type", "application/json");
							connection.setRequestProperty("accept", "*/*");
							if (mHeaderMessageParams != null) {
								for (Map.Entry<String, String> entry : mHeaderMessageParams.entrySet()) {
									connection.setRequestProperty(entry.getKey(), entry.getValue());
								}
							}
						} else if (isREST) {
							connection.setRequestProperty("Content-Type", "application/json");
						} else {
							connection.setRequestProperty("Content-Type", "application/soap+xml;");
						}

						// Fixed-length streaming needs the exact UTF-8 byte count before the
						// output stream is opened, so it sends a Content-Length header and avoids
						// buffering the whole body.
						bytesOut = mPostData.getBytes("UTF-8");
						connection.setFixedLengthStreamingMode(bytesOut.length);
						outputStream = new BufferedOutputStream(connection.getOutputStream());
						outputStream.write(bytesOut);
						outputStream.flush();
						outputStream.close();
						// the request body is fully sent; errors while reading the response leave it alone
						outputStream = null;
					}
				}

				// This blocks until the status line arrives, and any network failure here is
				// caught below like one raised while connecting.
				responseCode = connection.getResponseCode();
				responseMessage = connection.getResponseMessage();

				if (responseCode == HttpsURLConnection.HTTP_OK) {

					InputStream inStream = connection.getInputStream();

					responseStream = new BufferedInputStream(inStream);

					int len = 0;

					byte[] buffer = new byte[1024];

					ByteArrayBuffer inputBuffer = new ByteArrayBuffer(1024);

					while ((len = responseStream.read(buffer)) != -1) {
						inputBuffer.append(buffer, 0, len);
					}

					// On 200 the body is decoded as UTF-8 and responseCode is reset to 0.
					// Receivers therefore see "0" for success, but a malformed URL also ends with
					// 0, so the error text must be checked too.
					response.append(new String(inputBuffer.toByteArray(), "UTF-8"));

					inputBuffer.clear();
					responseStream.close();
					responseCode = 0;


				} else {


					// For REST, 2xx and 3xx bodies come from getInputStream and others from
					// getErrorStream. The error stream can be null, which the read loop guards
					// against, and the result is then an empty string.
					if (isREST) {
						InputStream inStream = null;

						if (responseCode >= 200 && responseCode < 400) {
							inStream = connection.getInputStream();
						} else {
							inStream = connection.getErrorStream();
						}

						responseStream = new BufferedInputStream(inStream);

						int len = 0;

						byte[] buffer = new byte[1024];

						ByteArrayBuffer inputBuffer = new ByteArrayBuffer(1024);

						while (inStream != null && (len = responseStream.read(buffer)) != -1) {
							inputBuffer.append(buffer, 0, len);
						}

						response.append(new String(inputBuffer.toByteArray(), "UTF-8"));


						inputBuffer.clear();
						responseStream.close();

						// A 204 gives an empty body, so a text note is added while the code stays
						// 204.
						if (responseCode == 204) {
							ERROR_MESSAGE.append("no data found");
						}

					} else if (responseCode == 201 || responseCode == 401) {
						response.append(connection.getResponseMessage());
						ERROR_MESSAGE.append(responseMessage);
					} else if (responseCode == 400) {
						response.append(connection.getResponseMessage());
						ERROR_MESSAGE.append(responseMessage);
					} else {
						// For any other status, the error text is string 10001 followed by the
						// code and reason, for example 10001 text + "500 Internal Server Error".
						ERROR_MESSAGE.append(Constants.getString(mContext, 10001) + responseCode + " " + responseMessage);
					}
				}
			}
		} catch (MalformedURLException ex) {
			// The specific IOException subclasses are caught before the general IOException, as
			// Java requires. Each catch closes streams and disconnects, and the outer finally
			// repeats this; errors during cleanup are ignored.
			responseCode = 0;
			try{
				ex.printStackTrace();
				responseCode = 0;
				ERROR_MESSAGE.append(Constants.getString(mContext, 10001)
						+ ((ex.getLocalizedMessage() == null) ? "" : ", " + ex.getLocalizedMessage()));
			}finally {
				if (responseStream != null) {
					try {
						responseStream.close();
					} catch (Exception r) {

					}
				}

				if (outputStream != null) {
					try {
						outputStream.flush();
						outputStream.close();
					} catch (Exception r) {

					}
				}

				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception r) {

					}
				}
			}
		} catch (UnknownHostException ex) {
			responseCode = 0;
			try{
				// A host that can't be resolved gives code 801 when the connectivity check fails,
				// and code 805 otherwise.
				if (!Constants.checkInternetConnection(mContext)) {
					ERROR_MESSAGE.append(Constants.getString(mContext, 10001) + " (801), " + Constants.getString(mContext, 801));
					responseCode = 801;
				} else {
					ERROR_MESSAGE.append(Constants.getString(mContext, 10001) + " (805), " + Constants.getString(mContext, 805));
					responseCode = 805;
				}
				ex.printStackTrace();
			}finally {
				if (responseStream != null) {
					try {
						responseStream.close();
					} catch (Exception r) {

					}
				}

				if (outputStream != null) {
					try {
						outputStream.flush();
						outputStream.close();
					} catch (Exception r) {

					}
				}

				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception r) {

					}
				}
			}
		} catch (SocketTimeoutException ex) {
			responseCode = 0;
			try{
				ex.printStackTrace();
				// Timeouts are told apart only by message text. "read timed out" gives 804, and
				// any other timeout message, such as a connect timeout, gives 803.
				if (ex.getLocalizedMessage() != null
						&& ex.getLocalizedMessage().toLowerCase().contains("read timed out")) {
					ERROR_MESSAGE.append(Constants.getString(mContext, 10001) + " (804)"
							+ ((ex.getLocalizedMessage() == null) ? "" : ", " + ex.getLocalizedMessage()));
					responseCode = 804;
				} else {
					ERROR_MESSAGE.append(Constants.getString(mContext, 10001) + " (803)"
							+ ((ex.getLocalizedMessage() == null) ? "" : ", " + ex.getLocalizedMessage()));
					responseCode = 803;
				}
			}finally {
				if (responseStream != null) {
					try {
						responseStream.close();
					} catch (Exception r) {

					}
				}

				if (outputStream != null) {
					try {
						outputStream.flush();
						outputStream.close();
					} catch (Exception r) {

					}
				}

				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception r) {

					}
				}
			}

		} catch (ConnectException e) {
			responseCode = 0;
			try{
				// A refused connection follows the same connectivity check: 801 when offline, 802
				// otherwise.
				if (!Constants.checkInternetConnection(mContext)) {
					ERROR_MESSAGE.append(Constants.getString(mContext, 10001) + " (801), " + Constants.getString(mContext, 801));
					responseCode = 801;
				} else {
					ERROR_MESSAGE.append(Constants.getString(mContext, 10001) + " (802), "  + Constants.getString(mContext, 802));
					e.printStackTrace();
					responseCode = 802;
				}
			}finally {
				if (responseStream != null) {
					try {
						responseStream.close();
					} catch (Exception ra) {

					}
				}

				if (outputStream != null) {
					try {
						outputStream.flush();
						outputStream.close();
					} catch (Exception r) {

					}
				}


				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception ra) {

					}
				}
			}
		} catch (IOException ex) {
			responseCode = 0;
			try{
				ex.printStackTrace();
				ERROR_MESSAGE.append(Constants.getString(mContext, 10001) + " (701)"
						+ ((ex.getLocalizedMessage() == null) ? "" : ", " + ex.getLocalizedMessage()));
				// Any other I/O failure, including errors while loading the trust store or writing
				// the body, gives 701.
				responseCode = 701;
			}finally {
				if (responseStream != null) {
					try {
						responseStream.close();
					} catch (Exception r) {

					}
				}

				if (outputStream != null) {
					try {
						outputStream.flush();
						outputStream.close();
					} catch (Exception r) {

					}
				}


				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception r) {

					}
				}
			}
		} catch (Exception ex) {
			responseCode = 0;
			try {
				ex.printStackTrace();
				ERROR_MESSAGE.append(Constants.getString(mContext, 10001) + " (700)"
						+ ((ex.getLocalizedMessage() == null) ? "" : ", " + ex.getLocalizedMessage()));
				// Failures that are not IOExceptions, such as key store, trust manager or TLS
				// context setup exceptions, end here with 700.
				responseCode = 700;
			} finally {
				if (responseStream != null) {
					try {
						responseStream.close();
					} catch (Exception e) {
						;
					}
				}

				if (outputStream != null) {
					try {
						outputStream.flush();
						outputStream.close();
					} catch (Exception e) {
						;
					}
				}

				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception e) {
						;
					}
				}
			}
		} finally {
			if (responseStream != null) {
				try {
					responseStream.close();
				} catch (Exception ex) {
					;
				}
			}

			if (outputStream != null) {
				try {
					outputStream.flush();
					outputStream.close();
				} catch (Exception ex) {
					;
				}
			}


			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception ex) {
					;
				}
			}
		}

		String strResponseMessage = ERROR_MESSAGE.toString();

		// For codes 801 to 805 the collected text is replaced by that code's Constants string,
		// formatted with the code itself. For example, 803 gives String.format(string 803, "803").
		if (responseCode == 801) {
			strResponseMessage = String.format(Constants.getString(mContext, 801), responseCode + "");
		} else if (responseCode == 802) {
			strResponseMessage = String.format(Constants.getString(mContext, 802), responseCode + "");
		} else if (responseCode == 803) {
			strResponseMessage = String.format(Constants.getString(mContext, 803), responseCode + "");
		} else if (responseCode == 804) {
			strResponseMessage = String.format(Constants.getString(mContext, 804), responseCode + "");
		} else if (responseCode == 805) {
			strResponseMessage = String.format(Constants.getString(mContext, 805), responseCode + "");
		}

		// Unless cancelled, the result goes out exactly once. With no handler, the three-argument parse() runs on
		// this thread. Otherwise a Message with what 0 and keys "httperror", "networkErrCode" and
		// "responsedata" is posted to the handler.
		if (!m_runHttpMethod) return;
		if (networkHandler == null) {
			parse(response.toString(), strResponseMessage, responseCode + "");
		} else {
			Message message = new Message();
			Bundle data = new Bundle();
			message.what = 0;
			data.putString("httperror", strResponseMessage);
			data.putString("networkErrCode", responseCode + "");
			data.putString("responsedata", response.toString());
			message.setData(data);
			networkHandler.sendMessage(message);
		}
	}

	protected void parse(String response, String httpError) {

	}

	/**
	 * Hook for subclasses: it receives the body, the error text and the code as a string. It runs
	 * on the request thread and only when no handler is set; the default does nothing.
	 */
	protected void parse(String response, String httpError, String networkErrCode) {

	}

	/**
	 * Returns one form-data part per text field, each written as boundary line,
	 * Content-Disposition line, blank line, value, CRLF. Hashtable key order is not defined, so
	 * field order can vary between calls. An empty map gives an empty string.
	 */
	String getBoundaryTextData(String BOUNDARY) {
		StringBuffer textData = new StringBuffer();
		String textFieldName;
		String textFieldData;

		for (Enumeration<String> e = mUploadMessageParams.keys(); e.hasMoreElements(); ) {
			textFieldName = e.nextElement();
			textFieldData = mUploadMessageParams.get(textFieldName);

			textData.append(this.twoHyphens + this.getBoundaryString() + this.lineEnd);
			textData.append("Content-Disposition: form-data; name=\"");
			textData.append(textFieldName);
			textData.append("\"\r\n");
			textData.append("\r\n");
			textData.append(textFieldData);
			textData.append("\r\n");
		}

		return textData.toString();
	}

	/**
	 * Builds only the part header for image idx with 1-based names, so idx 0 gives field
	 * fileUpload1 and file filename1.jpg. Every part is declared image/jpg whatever the bytes
	 * contain.
	 */
	String getBoundaryImageData(int idx) {
		String imageFieldName = "fileUpload" + (idx + 1);
		String imageffilename = "filename" + (idx + 1) + ".jpg";

		StringBuffer imageData = new StringBuffer();

		imageData.append(this.twoHyphens + this.getBoundaryString() + this.lineEnd);
		imageData.append("Content-Disposition: form-data; name=\"" + imageFieldName + "\"; filename=\"" + imageffilename + "\"" + this.lineEnd);
		imageData.append("Content-Type: image/jpg" + this.lineEnd);
		imageData.append(this.lineEnd);

		return imageData.toString();
	}

	/**
	 * One fixed boundary is used for the header and every part, so it must never appear inside an
	 * uploaded field value or image.
	 */
	String getBoundaryString() {
		return "----V2ymHFg03ehbqgZCaKO6jy";
	}

	/**
	 * Read only for POST requests that are not REST or multipart and that have isSoap set; it
	 * picks among the XML, JSON and default SOAP header sets.
	 */
	public enum ContentType {
		SOAP_XML,
		XML,
		JSON,
		NONE
	}

	public enum KeyStoreType {
		MIVANOR,
		MSWIPEOTASTORE,
		F2A2MSWIPEOTASTORE,
		MCHARGEMSWIPEOTASTORE,
		MCARDAPI,
		MSWIPEAPI,
		MSWIPETECHCOIN,
		NONE
	}

}
