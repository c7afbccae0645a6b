/*
 * Wraps the scanner command singleton in a lazily created singleton of its own and offers a
 * blocking QR read and a polled read with a deadline. The polled read calls the non-blocking read
 * over and over, and closes the non-blocking session before it returns or throws.
 */
package com.evretec.controller;

import android.content.Context;

import com.evretec.command.scanner.ScannerCommand;
import com.evretec.exception.SDKException;

public class ScannerController {
	/**
	 * Set only when the first getInstance call is the one taking a Context; later calls return the
	 * existing instance unchanged.
	 */
	private Context context=null;
	private static ScannerController scannerController;
	
	private ScannerController(){}

	private ScannerController(Context context){
		this.context=context;
	}
	
	private byte[] QRCodeNonblock() throws SDKException{
		return ScannerCommand.getInstance().readQRCodeNonblock();
	}
	
	private boolean QRcodeNonblockClose() throws SDKException{
		return ScannerCommand.getInstance().closeQRCodeNonblock();
	}
	
	public static ScannerController getInstance(){
		if(scannerController==null){
			synchronized (ScannerController.class) {
				if(scannerController==null){
					scannerController=new ScannerController();
				}
			}
		}
		return scannerController;
	}
	
	public static ScannerController getInstance(Context context){
		if(scannerController==null){
			synchronized (ScannerController.class) {
				if(scannerController==null){
					scannerController=new ScannerController(context.getApplicationContext());
				}
			}
		}
		return scannerController;
	}
	
	/**
	 * @param time
	 *            超时时间
	 */
	public byte[] QRCode(byte time) throws SDKException {
			return ScannerCommand.getInstance().readQRCode(time);
	}

	/**
	 * 轮询读取二维码, 超时抛出异常
	 * @param time 超时时间 单位（秒）
	 */
	public byte[] QRCode2(byte time) throws SDKException {
			// Turns seconds into milliseconds; a negative byte such as -1 gives -1000, so the loop
			// never runs and the timeout is thrown at once.
			long t1 = time * 1000;
			long t2 = System.currentTimeMillis();
			while (System.currentTimeMillis() - t2 < t1) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Restores the interrupt flag and leaves the loop, which then ends in the same
					// close-and-timeout path.
					Thread.currentThread().interrupt();
					break;
				}
				byte[] bs = QRCodeNonblock();
				if (bs != null) {
					QRcodeNonblockClose();
					return bs;
				}
			}
			System.out.println("超时啦");
			QRcodeNonblockClose();
			throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
	}

}
