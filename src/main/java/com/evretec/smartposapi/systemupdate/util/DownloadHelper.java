/*
 * Downloads an application package from a socket server into a local file and can resume a partial
 * download. The constructor sets the resume offset from any partial file already saved. connect
 * opens the socket and wraps its streams. send writes a length-prefixed TLV request that carries
 * the offset, and receive reads the reply, streams the file bytes into the save file and returns a
 * ResultLog. Calls must run connect, send, then receive, because send and receive give up when
 * their stream is null; once past that check, receive closes everything in its finally block.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;

import com.evretec.smartposapi.systemupdate.DevFactory;
import com.evretec.smartposapi.systemupdate.OnSysUpdateCallback;
import com.evretec.smartposapi.systemupdate.tlv.TagBinaryValue;
import com.evretec.smartposapi.systemupdate.tlv.TagHexValue;
import com.evretec.smartposapi.systemupdate.tlv.Tlv;
import com.evretec.smartposapi.systemupdate.tlv.TlvUtil;
import com.evretec.utils.log4j.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 下载帮助类
 */
public class DownloadHelper {
	private final Logger logger = Logger.getLogger(DownloadHelper.class);
	
	private Context context = null;
	private Strategy strategy = null;
	private String ip = null;
	private int port = 0;
	private int timeout = 0;
	private DataInputStream input;
	private DataOutputStream output;
	private Socket socket ;
	
	private ResultLog resultLog = null;
	
	private OnSysUpdateCallback mCallback;
	private RandomAccessFile randomFile;
	/**
	 * Byte position in the save file where writing resumes. It is sent to the server as tag 9F2B
	 * and grows by each chunk written in receive.
	 */
	private int offset = 0;

	/**
	 * 构造方法
	 */
	public DownloadHelper(String ip, int port, int timeout, Strategy strategy, Context context,OnSysUpdateCallback callback){
		this.strategy = strategy;
		this.ip = ip;
		this.port = port;
		this.timeout = timeout;
		this.resultLog = new ResultLog();
		this.context = context;
		this.mCallback = callback;
		this.resultLog.setSavePath(CommonConst.getAppPackagePath(strategy));
		File fileSave = new File(resultLog.getSavePath());
		logger.info("文件位置：" + resultLog.getSavePath());
		if (!fileSave.getParentFile().exists()) {
			if (!CommonHelper.makeDir(fileSave.getParent())) {
				logger.error("创建下载保存目录失败，目录：" + fileSave.getParent());
			}
		}
		// 如果存在这个文件，根据文件的大小设置断点位置
		if (fileSave.exists()) {
			offset = new Long(fileSave.length()).intValue();
			logger.info("已有的文件大小：" + offset);
			// Resuming steps back one 2048-byte buffer. For example, a 10000-byte partial file
			// gives offset 10000 - 2048 = 7952, so its last 2048 bytes are fetched again and
			// overwritten. A file of 2048 bytes or less resumes at its full length.
			if (offset > 2048) {
				offset = offset - 2048;
			}
			
		}
		logger.info("文件断点位置：" + offset);
	}
	
	/**
	 * 关闭Socket 及输入输出流
	 */
	public boolean close(){
		// Resources are released file first, then the streams, then the socket. Each field is
		// nulled, so a repeated call does nothing. An exception partway returns false and leaves
		// the later resources as they were.
		try {
			if (randomFile != null) {
				randomFile.close();
				randomFile = null;
			}
			if (input != null) {
				input.close();
				input = null;
			}
			if (output != null) {
				output.close();
				output = null;
			}
			if (socket != null) {
				socket.close();
				socket = null;
			}
			return true;
		} catch (Exception e) {
			logger.error("下载线程关闭Socket及输入输出流异常", e);
			return false;
		}
	}
	
	/**
	 * 与下载服务器连接
	 */
	public boolean connect(){
		boolean flag = false;
		// An invalid IP or port skips the attempt and returns false without creating a socket.
		if(CommonHelper.isIpValid(ip) && CommonHelper.isPortValid(port)) {
			try{
				logger.info("开始连接下载服务器");  
				logger.info("下载服务器IP地址："+ip+"    下载使用端口："+port);  
		        InetSocketAddress socAddress = new InetSocketAddress(ip,port); 
		        socket = new Socket(); 
		        // The same timeout bounds both the connect and every later blocking read, so a
		        // stalled server makes reads in receive throw.
		        socket.setSoTimeout(timeout); 
		        socket.connect(socAddress, timeout); 
		        if(socket != null  && socket.isConnected()){
		        	input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
					output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		        	logger.info("已经连接下载服务器");
		        	flag = true;
		        } else{
		        	// 关闭socket以及输入输出流
					close();
		        	logger.error("连接下载服务器失败");
		        }
			}catch(Exception e){
				// 关闭socket以及输入输出流
				close();
				logger.error("连接下载服务器异常",e);
			}
		}else{
			logger.error("服务平台IP地址和端口有误，ip地址："+ip+"，端口："+port);
		}
		return flag;
	}
	
	/**
	 * 发送下载请求报文
	 */
	public boolean send(){
		if (output == null) {
			logger.error("socket的输出流句柄是空指针");
			return false;
		}
		try {
			Map sendData = new HashMap();
			String terminalIdStr = DevFactory.getIBaseSysDev(context).getTmSerialNum(
					context);
			String batchNumberStr = DevFactory.getIBaseSysDev(context)
					.getBandNum();
			
			Tlv serialNum = new TagBinaryValue();
			// Each setTag/setValue/put cycle on this one Tlv object stores a separate entry in
			// sendData, so one instance builds all five binary tags. Tag 9F30 carries the fixed
			// text "04".
			serialNum.setTag("9F30").setValue(BytesUtil.getBytes("04")).put(sendData); 
			serialNum.setTag("9F3E").setValue(BytesUtil.getBytes(terminalIdStr)).put(sendData); 
			serialNum.setTag("9F07").setValue(BytesUtil.getBytes(batchNumberStr)).put(sendData);
			
			serialNum.setTag("9F3F").setValue(BytesUtil.getBytes(strategy.getProgramid())).put(sendData);   
			serialNum.setTag("9F32").setValue(BytesUtil.getBytes(strategy.getVersion())).put(sendData); 
			Tlv blockIdStr = new TagHexValue();
			// The resume offset goes out as a hex-valued tag, which lets the server start sending
			// from that byte.
			blockIdStr.setTag("9F2B").setValue(offset).put(sendData);
			byte[] bodyArray = TlvUtil.encodingTLV(sendData);
			
			ByteArrayOutputStream reqOut = new ByteArrayOutputStream();
			byte[] headArray = BytesUtil.getBytes(Constant.getRequestHead()); // 报文头
			reqOut.write(headArray);
			logger.info("应用下载请求报文:" + BytesUtil.bcdToString(bodyArray));
			logger.info("应用下载请求报文tlv格式:" + TlvUtil.printLogStr(bodyArray));
			reqOut.write(bodyArray);
			byte[] send = reqOut.toByteArray();
			reqOut.reset();
			reqOut.close();

			// The frame is a two-byte length of header plus body, followed by those bytes. The
			// flush is needed because output is buffered.
			output.write(BytesUtil.shortToBytes(send.length));
			output.write(send);
			output.flush();
			logger.info("【下载应用】 发送长度" + send.length + "  内容："
					+ BytesUtil.bcdToString(send));
			return true;
		} catch (Exception e) {
			// After a write failure the connection is closed, so a retry must call connect again.
			close();
			logger.error("发送下载请求异常", e);
			return false;
		}
	}
	
	/**
	 * 接收应用下载响应报文
	 */
	public ResultLog receive(){
		if (input == null) {
			logger.error("socket的输入流句柄是空指针");
			return null;
		}
		try {
			// 解析返回报文
			int packageLen = 0;
			byte[] lenbyte = new byte[2];
			input.readFully(lenbyte);
			logger.info("总报文长度：" + DataConverter.bytesToHexString(lenbyte));
			
			short s = BytesUtil.getShort(lenbyte);
			// Masking with 0xFFFF reads the prefix as unsigned, so bytes FF FE give 65534 rather
			// than a negative array size.
			packageLen = s & 0xFFFF;
			logger.info("预计接收的有效报文长度：" + packageLen);
			byte[] data = new byte[packageLen];
			
			input.readFully(data);
			logger.info("实际接收的报文长度：" + data.length + "实际接收的报文内容："
					+ BytesUtil.bcdToString(data));
			if (data.length < 11) {
				logger.error("报文长度错误");
				return null;
			}

			// The first 11 bytes (5 + 4 + 2) of the payload are skipped as header before TLV
			// decoding. For example, a 40-byte payload leaves a 29-byte body.
			byte[] requestBody = new byte[data.length - 5 - 4 - 2];
			System.arraycopy(data, 11, requestBody, 0, requestBody.length);
			
			// 交易返回数据域
			logger.info("报文体内容：" + BytesUtil.bcdToString(requestBody));
			Map resultMap = TlvUtil.decodingTLV(requestBody);
			String tlvListStr = TlvUtil.printLogStr(requestBody);// 返回数据tlvlog
			logger.info("服务端应答日志:" + tlvListStr);
			
			Tlv hex = new TagBinaryValue();
			String resultCode = new String((byte[])hex.setTag("9F0F").getValue(resultMap));
			// Any result code other than "00" marks the log as failed. Codes D1, D2, 01 and 16
			// also delete the package's parent directory, trying once more if the first delete
			// fails, and set the save path to "-1".
			if(!"00".equals(resultCode)){
				// 交易失败
				resultLog.setResult("1");
				logger.error("下载失败,返回码为：" + resultCode);
				if("D1".equals(resultCode) || "D2".equals(resultCode) || "01".equals(resultCode) || "16".equals(resultCode)){
					boolean result = FileOptUtil.deleteDir(new File(CommonConst.getAppPackagePath(strategy)).getParentFile());
					if(!result){
						FileOptUtil.deleteDir(new File(CommonConst.getAppPackagePath(strategy)).getParentFile());
					}
					resultLog.setSavePath("-1");
				}
				return resultLog;
			}
			
			String fileType = new String((byte[])hex.setTag("9F24").getValue(resultMap));// 文件类型
			Tlv iso = new TagHexValue();
			// Total size (9F25), content length (9F2D) and block start (9F2B) are parsed with
			// Integer.parseInt from each decoded value's string form. A non-numeric value throws
			// and is recorded as a failure by the outer catch.
			int size = Integer.parseInt(iso.setTag("9F25").getValue(resultMap).toString());// 文件总大小
			int len = Integer.parseInt(iso.setTag("9F2D").getValue(resultMap).toString());
			int blockId = Integer.parseInt(iso.setTag("9F2B").getValue(resultMap).toString());
			
			resultLog.setFileType(new String(fileType).trim());
			
			logger.info("offset:" + offset);
			logger.info("下载起始位置:" + blockId);
			logger.info("预计文件的总大小size:" + size);
			logger.info("下载内容长度:" + len);
			logger.info("文件后缀名称:" + fileType);
			resultLog.setBegintime(CommonUtils.getCurrentDate("yyyyMMddHHmmss"));
			logger.info("应用将要下载的路径："+resultLog.getSavePath());
			// Mode "rwd" writes file content to storage on each write, so bytes saved before a
			// dropped connection remain for the next resume.
			randomFile = new RandomAccessFile(resultLog.getSavePath(), "rwd");
			byte[] buffer = new byte[2048];
			int tempLen = 0;
			
			DecimalFormat df = new DecimalFormat("0.00");
			
			sendMessage(102,
					"正在下载应用程序..." + 0.0 + "%");	
			
			// Bytes are streamed only while offset is below the total size and the server reported
			// a nonzero length. Otherwise nothing is read, and the outcome depends only on whether
			// offset already equals size.
			if (offset < size && len != 0) {
				randomFile.seek(offset);
				logger.info("开始下载....");
				
				// The raw file bytes follow the framed reply on the same stream. The loop ends at
				// end of stream, once offset reaches size, or on any read or write exception.
				// Progress is reported as a percentage: offset 5000 of size 20000 shows 25.00%.
				while (true) {
					try {
						tempLen = input.read(buffer);
						if (tempLen == -1) {
							break;
						}
						randomFile.write(buffer, 0, tempLen);
						offset += tempLen;
						
						sendMessage(102,
								"正在下载应用程序..."
										+ df.format((double) offset * 100 / size)
										+ "%");	
						
						logger.debug(offset);
						if (offset >= size) {
							logger.info("equal");
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						logger.error(e.toString());
						break;
					}
				}
				logger.info("下载结束....");
				logger.info("应用最后的累计长度：" + offset);
			} else {
				if (offset > size) {
					logger.error("下载的起始位置大于总大小");
				}
			}
			
			// 结束时间
			resultLog.setEndtime(CommonUtils.getCurrentDate("yyyyMMddHHmmss"));
			// Success requires offset to equal size exactly; any other final offset is recorded as
			// result "1".
			if (offset == size) {
				resultLog.setResult("0");
				System.out.println("下载成功");
				logger.info("应用下载成功");
			} else {
				resultLog.setResult("1");
				logger.info("应用下载失败");
			}
			return resultLog;
		} catch (Exception e) {
			logger.error("下载文件内容异常", e);
			resultLog.setResult("1");
			return resultLog;
		} finally{
			// 关闭Socket及输入输出流
			close();
		}
	}

	/**
	 * 发送信息到UI
	 * 
	 * @param message
	 *            信息
	 */
	public void sendMessage(int tag, String message) {
		// The tag argument is not used. Only the text reaches the callback, and nothing is sent
		// when no callback was given.
		if (mCallback != null) {
			mCallback.onProgressMessage(message);
		}
	}
}
