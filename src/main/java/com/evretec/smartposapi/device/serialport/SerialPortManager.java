package com.evretec.smartposapi.device.serialport;

import android.serialport.SerialPort;

import java.io.File;
import java.io.IOException;

/**
 * Singleton wrapper around the serial port.
 */
public class SerialPortManager {

	/**
	 * Lazily created by getIntance. It owns its own SerialPort, separate from the one in
	 * SerialPortUtil, so the busy flags of the two classes are not shared.
	 */
	private static SerialPortManager self = null;
	private boolean isWriting = false;
	private boolean isReading = false;
	private boolean isConnecting = false;
	private SerialPort mSerialPort = new SerialPort();
	private String path = null;
	private int baudrate = 0;

	private SerialPortManager() {

	}

	public static synchronized SerialPortManager getIntance() {
		if (self == null) {
			self = new SerialPortManager();
		}
		return self;
	}

	/**
	 * <p>Description: clear the cache in the serial port.</p>.
	 * @throws IOException
	 */
	public void clrBuffer() throws IOException {
		// Drains bytes already received one at a time until available() reports 0. Flushing the
		// output only pushes out buffered bytes and discards nothing.
		if (mSerialPort.getInputStream() != null) {
			while (mSerialPort.getInputStream().available() > 0) {
				mSerialPort.getInputStream().read();
			}
		}
		if (mSerialPort.getOutputStream() != null) {
			mSerialPort.getOutputStream().flush();
		}
	}

	/**
	 * <p>
	 * Description: Connect to the filePath and baudrate.
	 * 
	 * @param filePath
	 *            input, serial port device path.
	 * @param baudrate
	 *            input, baud rate.
	 * @return whether connect successfully or not.
	 * @throws IOException
	 */
	public boolean connect(String filePath, int baudrate) throws IOException {
		// A second connect is refused while a port is open or a transfer is running. It returns
		// false without touching the current port.
		if ((!isConnecting) && (!isWriting) && (!isReading)) {
			// Path and rate are stored before the open attempt, so they hold the requested values
			// even when opening fails.
			this.path = filePath;
			this.baudrate = baudrate;
			// Unsupported rates are mapped to 9600 first, so a request for 14400 opens at 9600 and
			// still returns true.
			boolean bResult = mSerialPort.openSerialPort(new File(filePath),
					getBaudrate(baudrate));
			if (bResult) {
				isConnecting = true;
			}

			return bResult;
		} else {
			return false;
		}
	}

	/**
	 * <p>
	 * Description: disConnect the serialport.
	 * </p>
	 * .
	 * 
	 * @return whether disConnect successfully or not.
	 */
	public boolean disConnect() {
		// Refused only while a read or write is running. It does not check isConnecting, so it
		// also closes a port that was never opened.
		if (!isReading && !isWriting) {
			mSerialPort.closeSerialPort();
			isConnecting = false;
			isWriting = false;
			isReading = false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * <p>Description: get baudrate; unsupported values fall back to 9600.</p>.
	 * @param BAUDRATE
	 * @return baudrate int.
	 */
	public int getBaudrate(int BAUDRATE) {
		switch (BAUDRATE) {

		case 0:
			return 0;
		case 50:
			return 50;
		case 75:
			return 75;
		case 110:
			return 110;
		case 134:
			return 134;
		case 150:
			return 150;
		case 200:
			return 200;
		case 300:
			return 300;
		case 600:
			return 600;
		case 1200:
			return 1200;
		case 1800:
			return 1800;
		case 2400:
			return 2400;
		case 4800:
			return 4800;
		case 9600:
			return 9600;
		case 19200:
			return 19200;
		case 38400:
			return 38400;
		case 57600:
			return 57600;
		case 115200:
			return 115200;
		case 230400:
			return 230400;
		case 460800:
			return 460800;
		case 500000:
			return 500000;
		case 576000:
			return 576000;
		case 921600:
			return 921600;
		case 1000000:
			return 1000000;
		case 1152000:
			return 1152000;
		case 1500000:
			return 1500000;
		case 2000000:
			return 2000000;
		case 2500000:
			return 2500000;
		case 3000000:
			return 3000000;
		case 3500000:
			return 3500000;
		case 4000000:
			return 4000000;
		default:
			return 9600;
		}
	}

	/**
	 * <p>Description: judging serial port is empty.</p>.
	 * @param ifCheckInput
	 * @return whether empty or not.
	 * @throws IOException
	 */
	public boolean isBufferEmpty(boolean ifCheckInput) throws IOException {
		// With ifCheckInput false this always returns true, because the output side is never
		// checked.
		if (ifCheckInput && mSerialPort.getInputStream() != null) {
			if (mSerialPort.getInputStream().available() > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * <p>
	 * Description: read data from serial port.
	 * 
	 * @param buffer
	 *            input, length of buffer is the acquired data.
	 * @param bufferSize
	 *            input, length of data
	 * @param timeout
	 *            input, read timeout; 0 means no limit.
	 * @return number of data actually obtained.
	 * @throws IOException
	 */
	public int recv(byte[] buffer, int bufferSize, long timeout)
			throws IOException {
		// A timeout of 0 becomes Long.MAX_VALUE, which means the read waits with no practical
		// limit.
		if (timeout == 0) {
			timeout = Long.MAX_VALUE;
		}
		isReading = true;
		try {
			return mSerialPort.read2(buffer, bufferSize, timeout);
		} catch (IOException e) {
			e.printStackTrace();
			// The rethrown exception has no message or cause, so the original error appears only
			// in the printed stack trace.
			throw new IOException();
		} finally {
			// Cleared in finally so that a failed read does not leave connect and disConnect
			// refusing calls.
			isReading = false;
		}
	}

	/**
	 * Clears every flag and drops both streams without closing the port.
	 */
	public void reset() {
		isConnecting = false;
		isReading = false;
		isWriting = false;
		if (mSerialPort != null) {
			mSerialPort.setmFileInputStream(null);
			mSerialPort.setmFileOutputStream(null);
		}
	}

	/**
	 * <p>
	 * Description: send.
	 * 
	 * @param btData
	 *            the data to send
	 * @throws IOException
	 */
	public void send(byte[] btData) throws IOException {
		isWriting = true;
		try {
			mSerialPort.write(btData);
		} catch (IOException e) {
			e.printStackTrace();
			// Same as recv: only the printed trace keeps the original error, and the flag is
			// cleared in finally.
			throw new IOException();
		} finally {
			isWriting = false;
		}
	}

}
