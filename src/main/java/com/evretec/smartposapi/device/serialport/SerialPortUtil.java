package com.evretec.smartposapi.device.serialport;

import android.serialport.SerialPort;

import java.io.File;
import java.io.IOException;

/**
 * Singleton wrapper around the serial port.
 */
public final class SerialPortUtil {

    /**
     * Separate singleton from SerialPortManager. A port opened through one class is not seen as
     * open by the other.
     */
    private static SerialPortUtil self = null;
    private boolean isWriting = false;
    private boolean isReading = false;
    private boolean isConnecting = false;
    private SerialPort mSerialPort = new SerialPort();

    private SerialPortUtil() {

    }

    public static synchronized SerialPortUtil getIntance() {
        if (self == null) {
            self = new SerialPortUtil();
        }
        return self;
    }

    /**
     * <p>Description: clear the cache in the serial port.</p>.
     * @throws IOException
     */
    public void clrBuffer() throws IOException {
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
     * <p>Description: Connect to the filePath and baudrate.</p>.
     * @param filePath input, serial port device path.
     * @param baudrate input, baud rate.
     * @return whether connect successfully or not.
     * @throws IOException
     */
    public boolean connect(String filePath, int baudrate) throws IOException {
        if ((!isConnecting) && (!isWriting) && (!isReading)) {
            // The rate goes straight to openSerialPort without the 9600 fallback that
            // SerialPortManager applies.
            boolean bResult = mSerialPort.openSerialPort(new File(filePath), baudrate);
            if (bResult) {
                isConnecting = true;
            }
            return bResult;
        } else {
            return false;
        }
    }

    /**
     * <p>Description: disConnect the serialport.</p>.
     * @return whether disConnect successfully or not.
     */
    public boolean disConnect() {
        // Only isConnecting is reset here. Like SerialPortManager, this closes the port even if it
        // was never connected.
        if (!isReading && !isWriting) {
            mSerialPort.closeSerialPort();
            isConnecting = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * <p>Description: judging serial port is empty.</p>.
     * @param ifCheckInput
     * @return whether empty or not.
     * @throws IOException
     */
    public boolean isBufferEmpty(boolean ifCheckInput) throws IOException {
        // With ifCheckInput false this always reports empty, because the output stream is never
        // inspected.
        if (ifCheckInput && mSerialPort.getInputStream() != null) {
            if (mSerialPort.getInputStream().available() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * <p>Description: read data from serial port.</p>.
     * @param inputBuffer input, length of buffer is the acquired data.
     * @param inputBufferLen input, length of data
     * @return number of data actually obtained.
     * @throws IOException
     */
    public int recv(byte[] inputBuffer, int inputBufferLen) throws IOException {
        isReading = true;
        try {
            return mSerialPort.read(inputBuffer, inputBufferLen);
        } finally {
            isReading = false;
        }
    }
    
    /**
     * <p>Description: read data from serial port with timeout.</p>.
     * @param inputBuffer input, length of buffer is the acquired data.
     * @param inputBufferLen input, length of data
     * @param timeout input, read timeout; 0 means no limit.
     * @return number of data actually obtained.
     * @throws IOException
     */
    public int recv(byte[] inputBuffer, int inputBufferLen, long timeout) throws IOException {
        // 0 becomes Long.MAX_VALUE, so the read waits with no practical limit.
        if (timeout == 0) {
            timeout = Long.MAX_VALUE;
        }
        // isReading is set here and cleared in a finally block once read returns or throws.
        isReading = true;
        try {
            return mSerialPort.read(inputBuffer, inputBufferLen, timeout);
        } finally {
            isReading = false;
        }
    }
    

    /**
     * <p>Description: send.</p>.
     * @param outData the data to send
     * @throws IOException
     */
    public void send(byte[] outData) throws IOException {
        isWriting = true;
        try {
            mSerialPort.write(outData);
        } finally {
            isWriting = false;
        }
    }
}
