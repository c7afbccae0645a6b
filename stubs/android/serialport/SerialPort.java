// Stand-in for android.serialport.SerialPort (a JNI serial port library that no registry serves).
// The co-processor's ports (coprocessor.CoProcessor.PATHS) reach the in-process co-processor
// stand-in; any other path is opened as a file, read and written through file streams.
package android.serialport;

import coprocessor.CoProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
	private InputStream mFileInputStream;
	private OutputStream mFileOutputStream;
	private volatile boolean stopped;

	public SerialPort() {
	}

	public boolean openSerialPort(File device, int baudrate) throws SecurityException, IOException {
		closeSerialPort();
		if (CoProcessor.PATHS.contains(device.getPath())) {
			CoProcessor k21 = CoProcessor.get();
			mFileInputStream = k21.input();
			mFileOutputStream = k21.output();
		} else {
			mFileOutputStream = new FileOutputStream(device, true);
			mFileInputStream = new FileInputStream(device);
		}
		stopped = false;
		return true;
	}

	public void closeSerialPort() {
		stopped = true;
		try {
			if (mFileInputStream != null) mFileInputStream.close();
			if (mFileOutputStream != null) mFileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mFileInputStream = null;
		mFileOutputStream = null;
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public void setmFileInputStream(InputStream in) {
		mFileInputStream = in;
	}

	public void setmFileOutputStream(OutputStream out) {
		mFileOutputStream = out;
	}

	public void write(byte[] buffer) throws IOException {
		if (mFileOutputStream == null) throw new IOException("port not open");
		mFileOutputStream.write(buffer);
		mFileOutputStream.flush();
	}

	/** Fills len bytes of b within mis ms: 0 done, 2 timeout, 3 stopped by close, 4 IO error. */
	public int read(byte[] b, int len, long mis) throws IOException {
		int n = read2(b, len, mis);
		return n == len ? 0 : n < 0 ? -n : 2;
	}

	public int read(byte[] buffer, long mis) throws IOException {
		return read(buffer, buffer.length, mis);
	}

	/** The count of bytes read into b within mis ms, or -3 when stopped, -4 on an IO error. */
	public int read2(byte[] b, int len, long mis) throws IOException {
		long waited = 0; // counted in 1 ms sleeps: Robolectric stops the clock of android.* classes
		int n = 0;
		try {
			while (n < len) {
				InputStream in = mFileInputStream;
				if (stopped || in == null) return -3;
				if (in.available() > 0) {
					int r = in.read(b, n, Math.min(len - n, in.available()));
					if (r > 0) n += r;
				} else if (waited++ >= mis) {
					break;
				} else {
					Thread.sleep(1);
				}
			}
		} catch (IOException e) {
			return -4;
		} catch (InterruptedException e) {
			return -3;
		}
		return n;
	}
}
