/*
 * Owns the single serial link to the terminal and runs the exchanges over it. openPort picks the
 * device path and baud rate and opens the port once. transceive then writes a frame from
 * ProtocolHandler.buildRequest and reads one reply, receiveFrame only waits for a frame, sendFrame
 * only writes, and transceiveRaw writes bytes unframed and reads back the same count. The framed
 * reads fetch STX, then the length, then the body, and turn read status codes and parse results
 * into SDKException codes.
 */
package com.evretec.command.protocol;

import android.os.Build;
import android.serialport.SerialPort;
import android.util.Log;

import com.evretec.exception.SDKException;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SerialTransfer extends SerialPort{

	/**
	 * 保证只有一个SerialTransfer实例
	 */
	
	private static SerialTransfer instance;

	private final String tag = "SSLTransfer";
	private String portName = null;
	/**
	 * Kept for the three models that use ttyS1; openPort sets every other model to 1500000, and an
	 * enabled custom rate overrides both.
	 */
	public int baudRate = 115200;
	/**
	 * Set by a successful openPort and cleared by closeSerialPort; while it is true, openPort
	 * returns at once without reopening.
	 */
	public boolean opened = false;
	public boolean customBaudrateEnabled = false;
	/**
	 * Used only when customBaudrateEnabled is true and the port is not yet open.
	 */
	public int customBaudrate = 1500000;
	private ProtocolHandler protocolHandler = null;

	private SerialTransfer() {
		super();
		this.protocolHandler = new ProtocolHandler();
	}

	/**
	 * 延时读取阻塞
	 * @return
	 * @throws SDKException 
	 * @throws IOException 
	 */
	private RespResult readResponse(byte[] params, int timeout) throws SDKException, IOException{
		RespResult resp = new RespResult();
		// Starts at a value that is neither STX nor 0x00, so a read that leaves it untouched,
		// including one that returns an unlisted non-zero code, ends in the STX error.
		byte[] stx = new byte[]{0x33};
		// Example: a timeout of 5 gives a wait of 7000 for the STX byte; the length and body reads
		// each get a fixed 2000.
		int error = this.read(stx, stx.length, (timeout+2)*1000);
		Log.i("SerialPort","readDataK21MainMode stxRet:"+error);

		if (error != 0) {
			if (error == 2) {
				// 超时
				throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
			} else if (error == 4) {
				// IO错误
				throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
			} else if (error == 3) {
				// 主动停止
				throw new SDKException(SDKException.COMMUNICATE_ERROR_STOP);
			}
		}
		if (stx[0] == 0x02) {
			byte[] lengthBuffer = new byte[2];
			if (this.read(lengthBuffer, lengthBuffer.length, 2 * 1000) != 0) {
				throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
			}
			// The declared length covers the command and parameters, and two more bytes hold LRC
			// and ETX. Example: length 5 reads 7 bytes, which parseResponse splits into two
			// command bytes, three params, LRC and ETX.
			byte[] buffer = new byte[ByteUtil.bytesToIntWhereByteLengthEquals2(lengthBuffer) + 2];   //长度+校验位+结束符
			error = this.read(buffer, buffer.length, 2 * 1000);
			if (error != 0) {
				throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);      //2秒超时
			}
			if (buffer[buffer.length-1] != 0x03) {
				throw new SDKException(SDKException.COMMUNICATE_ERROR_ETX_ERROR);    //标识符错误
			} else {
                resp = protocolHandler.parseResponse(buffer);
				if (resp.getExecuteId() == 0) {
					byte[] rawbuf = new byte[buffer.length + 3];
					rawbuf[0] = stx[0];
					System.arraycopy(lengthBuffer, 0, rawbuf, 1, lengthBuffer.length);
					System.arraycopy(buffer, 0, rawbuf, 1+lengthBuffer.length, buffer.length);
					resp.setRawFrame(rawbuf);
					Log.d("SerialPort", "原始接收数据:"+ StringUtil.byte2HexStr(resp.getRawFrame()));
				}
			}
		} else if (stx[0] == 0x00) {
			// 接收字节错误
			throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
		} else {
			// 数据头错误
			throw new SDKException(SDKException.COMMUNICATE_ERROR_STX_ERROR);
		}
		return resp;
	}

	/**
	 * 获取串口实例
	 * 
	 * @return
	 */
	public static synchronized SerialTransfer getInstance() {
		// Created lazily under the class lock, so concurrent first calls share one object.
		if (instance == null) {
			instance = new SerialTransfer();
		}
		return instance;
	}

	/**
	 * 延时读取阻塞
	 * @return
	 * @throws SDKException 
	 * @throws IOException 
	 */
	private RespResult readResponseChecked(byte[] params, int timeout) throws SDKException, IOException{
		// Same read sequence as readResponse, but the body goes to parseReply, so params include
		// the command bytes and cmd stays unset.
		RespResult resp = new RespResult();
		byte[] stx = new byte[]{0x33};
		int error = this.read(stx, stx.length, (timeout+2)*1000);
		if (error != 0) {
			if (error == 2) {
				// 超时
				throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
			} else if (error == 4) {
				// IO错误
				throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
			} else if (error == 3) {
				// 主动停止
				throw new SDKException(SDKException.COMMUNICATE_ERROR_STOP);
			}
		}
		if (stx[0] == 0x02) {
			byte[] lengthBuffer = new byte[2];
			if (this.read(lengthBuffer, lengthBuffer.length, 2 * 1000) != 0) {
				throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
			}
			byte[] buffer = new byte[ByteUtil.bytesToIntWhereByteLengthEquals2(lengthBuffer) + 2];   //长度+校验位+结束符
			error = this.read(buffer, buffer.length, 2 * 1000);
			if (error != 0) {
				throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);      //2秒超时
			}
			byte[] rawbuf = new byte[buffer.length + 3];
			rawbuf[0] = stx[0];
			System.arraycopy(lengthBuffer, 0, rawbuf, 1, lengthBuffer.length);
			System.arraycopy(buffer, 0, rawbuf, 1+lengthBuffer.length, buffer.length);

			if (buffer[buffer.length-1] != 0x03) {
				throw new SDKException(SDKException.COMMUNICATE_ERROR_ETX_ERROR);    //标识符错误
			} else {
                resp = protocolHandler.parseReply(buffer, params);
				if (resp.getExecuteId() == 0) {
					resp.setRawFrame(rawbuf);
				}
			}
		} else if (stx[0] == 0x00) {
			// 接收字节错误
			throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
		} else {
			// 数据头错误
			throw new SDKException(SDKException.COMMUNICATE_ERROR_STX_ERROR);
		}
		return resp;
	}

	/**
	 * 延时读取阻塞 (纯接受模式)
	 * @return
	 * @throws SDKException 
	 */
	public synchronized RespResult receiveFrame(int timeout) throws SDKException {
		RespResult respResult = null;
		try {
			// No request is sent; this waits for one frame. Results are mapped to exceptions, so a
			// returned result always has executeId 0.
			respResult = this.readResponse(null, timeout);
			if (respResult.getExecuteId() == 0) {
				// 接收数据完整
			} else if (respResult.getExecuteId() == -1) {
				// 回传命令字无效
				throw new SDKException(SDKException.COMMUNICATE_ERROR_BACK_CMD_ERROR);
			} else if (respResult.getExecuteId() == -2) {
				// 回传数据LRC校验失败
				throw new SDKException(SDKException.COMMUNICATE_ERROR_LRC_ERROR);
			}else{
				throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);     //发送错误
		}
		return respResult;
	}

	/**
	 * 将通信和报文解析作为同步事件，加上同步锁
     * @param cmd
     * @param params
     * @param timeout
	 * @return
	 * @throws SDKException 
	 */
	public synchronized RespResult transceive(byte[] cmd, byte[] params, int timeout) throws SDKException{
		RespResult respResult = null;
		// The write and the reply read run under the same lock as the other exchange methods, so
		// no other exchange can come between them; only executeId 0 is returned.
		byte[] cmdPayload = this.protocolHandler.buildRequest(cmd, params);
		try {
			this.write(cmdPayload);
			respResult = this.readResponseChecked(cmd, timeout);
			if (respResult.getExecuteId() == 0) {
				// 接收数据完整
			} else if (respResult.getExecuteId() == -1) {
				// 回传命令字无效
				throw new SDKException(SDKException.COMMUNICATE_ERROR_BACK_CMD_ERROR);
			} else if (respResult.getExecuteId() == -2) {
				// 回传数据LRC校验失败
				throw new SDKException(SDKException.COMMUNICATE_ERROR_LRC_ERROR);
			}else{
				throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);     //发送错误
		}
		return respResult;
	}
	
	public void releaseInstance() {
		// Only drops the static reference; the port is not closed here, and the next getInstance
		// builds a new object whose opened flag is false.
		instance = null;
	}
	
	/**
	 * 打开串口
	 * @return
	 */
	public boolean openPort(){
		// The default path serves every model except three, which use ttyS1 and keep the current
		// baud rate.
		String deviceName = "/dev/ttyHSL1";
		try {
			if (Build.MODEL.equalsIgnoreCase("HI96")
					|| Build.MODEL.equalsIgnoreCase("ZW-DT200")
					|| Build.MODEL.equalsIgnoreCase("ZW-WT200")) {
					deviceName = "/dev/ttyS1";
			} else {
				if (Build.MODEL.equalsIgnoreCase("X990")
						|| Build.MODEL.equalsIgnoreCase("P990")
						|| Build.MODEL.equalsIgnoreCase("i80")
						|| Build.MODEL.equalsIgnoreCase("A9")) {
					deviceName = "/dev/ttyHSL1";
				} else {
					deviceName = "/dev/ttyHSL1";
				}
				baudRate = 1500000;
			}
			// portName records only the first path chosen; the open below uses deviceName.
			if (portName == null) {
				portName = deviceName;
			}

			//如果串口已经连接，则不会继续执行下面
			if (this.opened) {
				return true;
			} else if(this.customBaudrateEnabled){
				baudRate = this.customBaudrate;
			}
			Log.i("SerialPort","isCustomBaudrate : "+this.customBaudrateEnabled);
			Log.i("SerialPort","customBaudrate : "+this.customBaudrate);
			boolean bool = this.openSerialPort(new File(deviceName), this.baudRate);
			if(bool) {
				this.opened=true;
			}
			return bool;
		} catch (SecurityException | IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 将通信和报文解析作为同步事件，加上同步锁
     * @param cmd
     * @param params
	 * @return
	 * @throws SDKException 
	 */
	public synchronized boolean sendFrame (byte[] cmd, byte[] params) throws SDKException{
		// Writes the frame without reading a reply; it returns true, and failures surface as
		// SDKException.
		byte[] cmdPayload = this.protocolHandler.buildFrame(cmd, params);
		try {
			this.write(cmdPayload);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);     //发送错误
		}
		return true;
	}

    /**
     * 以原始形式发送数据（数据原样发送），并读取与发送数据等长的返回数据
     */
	public synchronized byte[] transceiveRaw (byte[] data, int timeout) throws SDKException{
		byte[] backBuffer = null;
		try {
			this.write(data);

			backBuffer = new byte[data.length];
			// The read is sized to the sent data. Any non-zero status throws, and codes other than
			// 2, 3 and 4 map to COMMUNICATE_ERROR_OTHER, since there is no STX check here.
			int error = this.read(backBuffer, (timeout+2)*1000);
			if (error != 0) {
				if (error == 2) {
					// 超时
					throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
				} else if (error == 4) {
					// IO错误
					throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
				} else if (error == 3) {
					// 主动停止
					throw new SDKException(SDKException.COMMUNICATE_ERROR_STOP);
				} else{
					throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);     //发送错误
		}
		return backBuffer;
	}


	public void flushOutput() throws IOException{
		this.getOutputStream().flush();
	}

	@Override
	public void closeSerialPort() {
		super.closeSerialPort();
		// Clearing the flag lets a later openPort open the device again.
		this.opened=false;
	}

	@Override
	public InputStream getInputStream() {
		return super.getInputStream();
	}

	@Override
	public int read(byte[] b, int len, long mis) throws IOException {
		return super.read(b, len, mis);
	}

	@Override
	public int read(byte[] buffer, long mis) throws IOException {
		return super.read(buffer, mis);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		super.write(buffer);
	}

}
