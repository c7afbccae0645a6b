/*
 * Provides one shared serial channel for sending framed commands to a module and reading its
 * framed replies. Callers take the object from getInstance(), and execute() (or translate(), which
 * wraps it with the CommandState.busy flag) first runs login(). login() opens the port at a rate
 * chosen by device model and checks link readiness, power-cycling the module and trying other
 * rates if that fails. Each command gets a rolling sequence number and is encoded by FrameCodec,
 * then written, and readResponse() checks the reply's start and end markers before FrameCodec
 * decodes it. A read timeout closes the port and clears loggedIn, so the next call that logs in
 * reconnects, and direct mode replaces the rate search with a single open at directBaudRate.
 */
package com.evretec.command;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.serialport.SerialPort;
import android.util.Log;

import com.evretec.command.b.a.CommandState;
import com.evretec.command.device2.TerminalCommand;
import com.evretec.exception.SDKException;
import com.evretec.k21gpio.K21GpioController;
import com.evretec.utils.StringUtil;
import com.evretec.utils.log4j.Log4jUtil;

import java.io.File;
import java.io.IOException;

public class SerialCommandPort extends SerialPort {
	private final String logTag = "Transfer";
	private Context context = null;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Static, so the counter is shared by sendCommand() and execute() and survives
	 * resetInstance(). It is incremented before use, so the first frame carries 1, and after 255
	 * the next frame carries 1 again, never 0.
	 */
	private static int sequence = 0;
	/**
	 * Volatile so the unsynchronized first check in getInstance() sees a fully built object;
	 * resetInstance() sets it back to null.
	 */
	private static volatile SerialCommandPort instance = null;
	private FrameCodec frameCodec;
	// 串口波特率配置
	private final int baudRateLow = 115200;
	private final int baudRateMid = 1500000;
	private final int baudRateHigh = 3000000;
	private final long readTimeoutMs = 1000;
	// 登录状态标记（true=已成功登录通信链路，false=未登录）
	private boolean loggedIn = false;

	// 设备型号常量（对应不同硬件使用不同串口）
	private final String modelP990XD = "P990-XD"; // 走 /dev/ttyHSL1
	private final String modelHi96 = "HI96"; // 走 /dev/ttyS1
	private final String modelZwDt200 = "ZW-DT200"; // 走 /dev/ttyS1
	private final String modelZwWt200 = "ZW-WT200"; // 走 /dev/ttyS1
	private final String modelX990 = "X990"; // 走 /dev/ttyHSL1
	private final String modelA9 = "A9"; // 走 /dev/ttyHSL1
	private final String modelI80 = "i80"; // 走 /dev/ttyHSL1
	// 串口设备路径
	private final String ttyS1Path = "/dev/ttyS1";
	private final String ttyHslPath = "/dev/ttyHSL1";

	// 直接通信模式：true=启用，登录时只按指定波特率打开串口
	public boolean directMode = false;
	// 直接模式下的波特率配置
	public int directBaudRate = baudRateLow;

	/**
	 * 单例模式：获取串口指令通信实例（双重校验锁）
	 * 
	 * @return 唯一SerialCommandPort实例
	 */
	public static SerialCommandPort getInstance() {
		if (instance == null) {
			synchronized (SerialCommandPort.class) {
				if (instance == null) {
					instance = new SerialCommandPort();
				}
			}
		}
		return instance;
	}

	/**
	 * 私有构造函数：初始化帧编解码器
	 */
	private SerialCommandPort() {
		frameCodec = new FrameCodec();
	}

	/**
	 * 阻塞读取串口响应帧（超时/异常处理）
	 * 
	 * @param command 请求指令（关联解码时使用）
	 * @param timeoutMs 响应超时时间（毫秒），最小300
	 * @param decodeMode 解码模式：1=不关联请求指令解码，其他=关联请求指令解码
	 * @return 解码后的响应结果
	 * @throws SDKException 通信异常（超时/读取失败/帧格式错误）
	 */
	private CommandResponse readResponse(byte[] command, int timeoutMs,
			int decodeMode) throws SDKException, IOException {
		byte[] stx = new byte[1];
		// Short timeouts are raised to 300 ms, so 100 becomes 300 while 5000 stays 5000; this wait
		// applies only to the STX byte.
		int waitTime = (timeoutMs < 300) ? 300 : timeoutMs;
		int result = read(stx, stx.length, waitTime);
		// 处理读帧返回码：0=成功，2=超时，4=IO异常，3=读取被停止
		if (result != 0) {
			// Only a timeout drops the login and closes the port; IO and stop errors leave the
			// port open and loggedIn unchanged.
			if (result == 2) {
				loggedIn = false;
				closeSerialPort();
				throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
			} else if (result == 4) {
				throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
			} else if (result == 3) {
				throw new SDKException(SDKException.COMMUNICATE_ERROR_STOP);
			}
		}
		// A single leading 0x00 is skipped by reading one more byte with a 1000 ms wait; a second
		// 0x00 then fails the STX check below.
		if(stx[0]==0x00){
			Log.d(logTag, "stx 首字节读到0");
			result = read(stx, stx.length, 1000);
			if (result != 0) {
				if (result == 2) {
					loggedIn = false;
					closeSerialPort();
					throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
				} else if (result == 4) {
					throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
				} else if (result == 3) {
					throw new SDKException(SDKException.COMMUNICATE_ERROR_STOP);
				}
			}
		}
		// 验证STX（帧起始字符）
		if (stx[0] != 0x02) {
			throw new SDKException(SDKException.COMMUNICATE_ERROR_STX_ERROR);
		}
		// 读取长度字节并计算数据区长度
		byte[] len = new byte[2];
		// The length and data reads use a fixed 2000 ms, not the caller's timeout. Any failure
		// here is reported as a timeout, drops the login and closes the port.
		result = read(len, len.length, 2000);
		if (result != 0) {
			loggedIn = false;
			closeSerialPort();
			throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
		}
		// Integer.valueOf parses the string returned by StringUtil.byte2HexStr as base 10. A
		// NumberFormatException is not caught here and reaches the caller of execute() or
		// sendCommand() unchanged.
		int dataLen = Integer.valueOf(StringUtil.byte2HexStr(len));
		// 分配缓冲区：数据区 + 末尾2字节
		byte[] data = new byte[dataLen + 2];

		// 读取数据区及末尾2字节
		result = read(data, data.length, 2000);
		if (result != 0) {
			loggedIn = false;
			closeSerialPort();
			throw new SDKException(SDKException.COMMUNICATE_ERROR_TIMEOUT);
		}
		// 验证ETX（倒数第二个字节）
		byte etxLrc = data[data.length - 2];
		// With a length of 10 the buffer holds 12 bytes, so ETX must sit at index 10; the byte at
		// index 11 is not checked here and goes to FrameCodec with the rest.
		if (etxLrc != 0x03) {
			throw new SDKException(SDKException.COMMUNICATE_ERROR_ETX_ERROR);
		}
		// 根据解码模式选择解码方法
		if (decodeMode == 1) {
			// 不关联请求指令解码
			return frameCodec.decodeResponse(data);
		} else {
			// 结合请求指令解码
			return frameCodec.decodeResponseForRequest(data, command);
		}
	}

	/**
	 * 设置Android上下文（用于获取WakeLock）
	 * 
	 * @param context 安卓上下文（Activity/Service）
	 */
	private void setContext(Context context) {
		this.context = context;
	}

	/**
	 * 串口登录初始化（通信链路建立）
	 * 
	 * @throws SDKException 登录失败异常
	 */
	private void login() throws SDKException {
		// Both the direct path and the rate search run only while loggedIn is false, so once a
		// link is up each later call just logs and returns.
		synchronized (this) {
			Log.d(logTag, "login: executed");
			if (!loggedIn) {
				// Logging is configured on every attempt made while not logged in, not only on the
				// first.
				Log4jUtil l4 = new Log4jUtil();
				l4.configure();
				if (directMode) {
					// Direct mode counts a successful open as logged in, with no isReady() check
					// and no power cycle.
					if (SerialCommandPort.getInstance().openPort(directBaudRate)) {
						loggedIn = true;
					}
					if (!loggedIn) {
						throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER);
					}
					return;
				}
				// 先以机型默认波特率尝试打开串口
				if (SerialCommandPort.getInstance().openPort(getModelBaudRate()) && isReady()) {
					loggedIn = true;
					return;
				}

				// 失败则给模块重新上电后依次尝试各波特率
				new K21GpioController().K21PowerOff();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
				new K21GpioController().K21PowerOn();
				String model = android.os.Build.MODEL;
				if (model.equalsIgnoreCase(modelP990XD) || model.equalsIgnoreCase("i80")) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
					}
				} else {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
					}
				}
				long loopStartMs = System.currentTimeMillis();
				final int loginTimeMs = 1000;
				// By default only baudRateHigh is tried. modelP990XD tries baudRateMid and then
				// baudRateLow, and the three ttyS1 models try baudRateMid and then baudRateHigh.
				int[] baudRates = new int[] {baudRateHigh};
				if (model.equalsIgnoreCase(modelP990XD)) {
					baudRates = new int[] {baudRateMid, baudRateLow};
				} else if (model.equalsIgnoreCase(modelHi96) || model.equalsIgnoreCase(modelZwWt200) || model.equalsIgnoreCase(modelZwDt200)) {
					baudRates = new int[] {baudRateMid, baudRateHigh};
				} 
				// Passes repeat until one second has elapsed since loopStartMs, and a failed open
				// moves to the next rate without sleeping. For example, if both modelP990XD rates
				// open but isReady() fails, each pass spends at least 400 ms in sleeps, which
				// allows about three passes.
				while (System.currentTimeMillis() - loopStartMs < loginTimeMs) {
					for (int i = 0; i < baudRates.length && !loggedIn; i++) {
						if (SerialCommandPort.getInstance().openPort(baudRates[i])) {
							// 串口打开后还需确认通信链路就绪
							loggedIn = isReady();
							if (!loggedIn) {
								SerialCommandPort.getInstance().closeSerialPort();
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
					if (loggedIn) {
						break;
					}
				}

				// 所有波特率尝试均失败
				if (!loggedIn) {
					// Reached when the one-second search finds no rate at which the port opens and
					// isReady() holds.
					throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER);
				}
			}
		}
	}

	/**
	 * 释放WakeLock
	 */
	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * 根据设备型号自动匹配波特率
	 * 
	 * @return 适配当前设备的串口波特率
	 */
	public int getModelBaudRate() {
		int currentBaudRate;
		String model = android.os.Build.MODEL;
		// Three models get baudRateMid; the other listed models and any unlisted model get
		// baudRateHigh, so the last three branches give the same result.
		if (model.equalsIgnoreCase(modelHi96)) {
			currentBaudRate = baudRateMid;
		} else if (model.equalsIgnoreCase(modelP990XD)) {
			currentBaudRate = baudRateMid;
		} else if (model.equalsIgnoreCase(modelZwWt200) || model.equalsIgnoreCase(modelZwDt200)) {
			currentBaudRate = baudRateMid;
		} else if (model.equalsIgnoreCase(modelX990)) {
			currentBaudRate = baudRateHigh;
		} else if (model.equalsIgnoreCase(modelA9)) {
			currentBaudRate = baudRateHigh;
		} else if (model.equalsIgnoreCase(modelI80)) {
			currentBaudRate = baudRateHigh;
		} else {
			currentBaudRate = baudRateHigh;
		}
		return currentBaudRate;
	}

	/**
	 * 发送指令并阻塞读取响应（不执行登录）
	 * 
	 * @param command 指令包结构
	 * @param param 指令参数
	 * @param timeOut 超时时间（毫秒）
	 * @return 解析后的响应结果
	 * @throws SDKException 通信异常（发送失败/超时/校验失败）
	 */
	public synchronized CommandResponse sendCommand(byte[] command, byte[] param, int timeOut) throws SDKException {
		// Never calls login(), so it relies on the port already being open; it draws from the same
		// static counter as execute().
		sequence++;
		if (sequence > 255)
			sequence = 1;
		byte[] frame = frameCodec.encodeCommand((byte) sequence, command, param);
		CommandResponse result;
		try {
			write(frame);
			// decodeMode 0 lets FrameCodec decode the reply against the request command.
			result = readResponse(command, timeOut, 0);
			int ret = result.getExecuteId();
			// 0 means success, -1 and -2 map to their own error codes, and any other value,
			// including the CommandResponse default of -9999, maps to COMMUNICATE_ERROR_OTHER.
			if (ret != 0) {
				if (ret == -1) {
					throw new SDKException(SDKException.COMMUNICATE_ERROR_BACK_CMD_ERROR);
				} else if (ret == -2) {
					throw new SDKException(SDKException.COMMUNICATE_ERROR_LRC_ERROR);
				}
				throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
		}
		return result;
	}

/**
 * 执行不同模式的底层指令通信
 * @param command 指令包结构（模式0/1/3发送时使用）
 * @param param 指令参数（模式0/1/3发送时使用）
 * @param timeOut 超时时间（毫秒）
 * @param mode 执行模式：0=标准发送（阻塞读），1=只发送（不读响应），2=只读取，3=跳过登录的标准发送
 * @return 响应结果（只发送模式返回执行结果0，未知模式返回null）
 * @throws SDKException 通信异常（登录失败/发送失败/超时/校验失败等）
 */
public synchronized CommandResponse execute(byte[] command, byte[] param, int timeOut, int mode) throws SDKException {
    // 登录校验（模式3跳过）
    if (mode != 3) {
        // If login() throws, the sequence does not advance and nothing is sent.
        login();
    }
    // The sequence advances in every mode, including read-only mode 2 and unknown modes that send
    // nothing.
    sequence++;
    if (sequence > 255) {
        sequence = 1;
    }
    CommandResponse result;
    // 分模式处理核心逻辑
    switch (mode) {
        // Mode 3 differs from mode 0 only in skipping the login above.
        case 0:
        case 3:{
            // 标准发送模式：编码帧 → 发送 → 阻塞读解码 → 状态校验
            byte[] frame = frameCodec.encodeCommand((byte) sequence, command, param);
            try {
                write(frame);
                result = readResponse(command, timeOut, 0);
                int ret = result.getExecuteId();
                if (ret != 0) {
                    if (ret == -1) {
                        throw new SDKException(SDKException.COMMUNICATE_ERROR_BACK_CMD_ERROR); // 设备返回指令错误
                    } else if (ret == -2) {
                        throw new SDKException(SDKException.COMMUNICATE_ERROR_LRC_ERROR); // 校验失败
                    }
                    throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER); // 其他指令错误
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
            }
            break;
        }
        case 1: {
            // 只发送模式：编码帧 → 发送（不读取响应）
            byte[] frame = frameCodec.encodeDirect((byte) sequence, command, param);
            try {
                write(frame);
                result = new CommandResponse();
                result.setExecuteId(0); // 发送成功即视为成功
            } catch (IOException e) {
                e.printStackTrace();
                throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
            }
            break;
        }
        case 2: {
            // 只读取模式：阻塞读 → 不关联请求指令解码 → 状态校验
            try {
                // No request is written, so there is nothing to match the reply against;
                // decodeMode 1 decodes the frame on its own with a null command.
                result = readResponse(null, timeOut, 1);
                int ret = result.getExecuteId();
                if (ret != 0) {
                    if (ret == -1) {
                        throw new SDKException(SDKException.COMMUNICATE_ERROR_BACK_CMD_ERROR);
                    } else if (ret == -2) {
                        throw new SDKException(SDKException.COMMUNICATE_ERROR_LRC_ERROR);
                    }
                    throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER);
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new SDKException(SDKException.COMMUNICATE_ERROR_IO_ERROR);
            }
            break;
        }
        // An unknown mode has still run login() and advanced the sequence before null is returned
        // to the caller.
        default: {
            // 非法模式兜底
            result = null;
        }
    }
    return result;
}
/**
	 * 重置单例实例
	 */
	public void resetInstance() {
		// The old object releases its wake lock, closes its port and clears its loggedIn flag
		// before the static reference is cleared, and the next getInstance() builds a new one
		// with loggedIn false.
		synchronized (this) {
			releaseWakeLock();
			loggedIn = false;
			closeSerialPort();
		}
		// sequence is static and is not reset here, so frame numbering carries on in the new
		// instance.
		instance = null;
	}

	/**
	 * 判断通信链路是否就绪（委托终端命令管理器判断连接状态）
	 * 
	 * @return true=就绪，false=未就绪
	 */
	public boolean isReady() {
		// Readiness comes from TerminalCommand rather than from this port, and login() treats
		// false as a failed rate.
		return TerminalCommand.getInstance().isConnected();
	}


	/**
	 * 打开串口（根据设备型号自动切换串口路径）
	 * 
	 * @param baud 串口波特率
	 * @return true=打开成功，false=失败
	 */
	public boolean openPort(int baud) {
		// modelHi96, modelZwWt200 and modelZwDt200 use ttyS1Path; every other model, listed or
		// not, uses ttyHslPath, so the inner branches leave the path unchanged.
		try {
			String path = ttyHslPath;
			String model = android.os.Build.MODEL;
			if(model.equalsIgnoreCase(modelHi96) || model.equalsIgnoreCase(modelZwWt200) || model.equalsIgnoreCase(modelZwDt200)) {
				path = ttyS1Path;
			} else {
				if (model.equalsIgnoreCase(modelX990) || model.equalsIgnoreCase(modelA9) || model.equalsIgnoreCase(modelI80)) {
					path = ttyHslPath;
				} else if (model.equalsIgnoreCase(modelP990XD)) {
					path = ttyHslPath;
				}
			}
			// A SecurityException or IOException from the open is printed and turned into a false
			// return.
			return openSerialPort(new File(path), baud);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 开启直接通信模式
	 */
	public void enableDirectMode() {
		// Clearing loggedIn makes the next login() reopen at directBaudRate; the port that is
		// currently open is not closed here.
		directMode = true;
		loggedIn = false;
	}

	/**
	 * 关闭直接通信模式
	 */
	public void disableDirectMode() {
		directMode = false;
		loggedIn = false;
	}

	public CommandResponse translate(byte[] command, byte[] param, int timeOut, int mode) throws SDKException {
		// The flag is cleared in finally, so it drops even when execute() throws.
		CommandState.busy = true;
		try {
			return execute(command, param, timeOut, mode);
		} finally {
			CommandState.busy = false;
		}
	}

	public CommandResponse translateForEcho(byte[] command, byte[] param, int timeOut) throws SDKException {
		// Goes straight to sendCommand(), so there is no login() and no busy flag.
		return sendCommand(command, param, timeOut);
	}

	public boolean connect(int baud) {
		// Opens the port without login() or isReady() and leaves loggedIn unchanged.
		return openPort(baud);
	}

	public void setCustomBaudrateModel() {
		enableDirectMode();
	}

	public void setNormalBaudrateModel() {
		disableDirectMode();
	}

	public void bindService(Context context) {
		// Must run before acquireWakeLock(), which does nothing while context is null.
		setContext(context);
	}

	/**
	 * 获得休眠锁：通过PowerManager.WakeLock申请PARTIAL_WAKE_LOCK，保证CPU不休眠
	 */
	public void acquireWakeLock() {
		if (context != null) {
			// Any lock this object already holds is released first, so it holds at most one. The
			// new lock has no timeout and is released only by resetInstance() or the next call
			// here.
			releaseWakeLock();
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DPA");
			wakeLock.acquire();
		}
	}
}
