/*
 * Reports the health of the terminal's peripherals as DeviceState objects, each holding a
 * two-character state code, a message and the device type constant it was asked for.
 * getDeviceState sends a type constant to one private check, and getAllDeviceStates runs that
 * dispatch for ten types in a fixed order. Some checks return a fixed result. The camera checks
 * ask Camera.getNumberOfCameras, the printer check queries PrinterCommand, and the SD card check
 * needs the Context stored by init, so init must run before SD card state is requested.
 */
package com.evretec.smartposapi;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import com.evretec.command.Transfer;
import com.evretec.command.printer.PrinterCommand;
import com.evretec.command.device2.TerminalCommand;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.printer.PrintRespCode;
import com.evretec.utils.SdcardUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Platform Services 接口类
 * <p/>
 */
public class DeviceMaster {
    private static DeviceMaster self;

    /**
     * Device type constants accepted by getDeviceState and stamped onto each returned state;
     * paired devices share a high digit (0x21/0x22, 0x41/0x42, 0x61/0x62).
     */
    public static final int ICCARDREADER_SLOT1          = 0x21;//IC卡 卡槽1  
    public static final int ICCARDREADER_SLOT2          = 0x22;//IC卡 卡槽2  
    public static final int PINPAD                      = 0x51;//密码键盘
    public static final int PRINTER                     = 0x11;//打印机
    public static final int RFCARDREADER                = 0x31;//RF卡读卡器
    public static final int SAMCARDREADER_SLOT1         = 0x41;//SAM卡 卡槽1
    public static final int SAMCARDREADER_SLOT2         = 0x42;//SAM卡 卡槽2
    public static final int CAMERA_FRONT                = 0x61;   //前置摄像头
    public static final int CAMERA_REAR                 = 0x62;   //后置摄像头  
    public static final int SDCARD                      = 0x71;  //sd卡

    /**
     * Set by init and read only by getSdcardState; while it is null the SD card state is null.
     */
    private Context mContext = null;



    private final String TAG = DeviceState.class.getSimpleName();

    private DeviceMaster() {

    }

    /**
     * 获取IC读卡器 某个卡槽的状态
     *
     * @param slot 卡槽
     * @return 该卡槽的状态，参见{@link DeviceState}
     */
    private DeviceState getIcCardReaderState(int slot) {
        DeviceState deviceState;
        // 仅卡槽1报告为正常
        if (slot == 1) {
            deviceState = new DeviceState().setStateCode("00").setStateMsg(MSG_DEVICE_OK);
        } else {
            // Any other slot, including slot 2 requested through getDeviceState, gets code "80".
            deviceState = new DeviceState().setStateCode("80").setStateMsg(MSG_DEVICE_ERROR);
        }
        return deviceState;
    }

    /**
     * Double-checked creation: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each building one.
     */
    public static DeviceMaster getInstance() {
        if (self == null) {
            synchronized (DeviceMaster.class) {
                if (self == null) {
                    self = new DeviceMaster();
                    
                }
            }
        }
        return self;
    }

    /**
     * Read from SdkBuildInfo, while the version name below is a literal string.
     */
    public int getApiVersionCode() {
        return SdkBuildInfo.VERSION_CODE;
    }

    public String getApiVersionName() {
        return "V1.0.1";
    }
    
    public Context getContext() {
        return mContext;
    }
    /**
     * 获取密码键盘的状态
     *
     * @return 密码键盘的状态
     */
    private DeviceState getPinpadState() {
        // Reports normal without querying any hardware.
        return new DeviceState().setStateCode("00").setStateMsg(MSG_DEVICE_OK);
    }

    /**
     * 获取前置摄像头状态
     * 
     * @return 前置摄像头的状态
     */
    private DeviceState getCameraFrontState() {
        DeviceState deviceState = new DeviceState();
        // Needs more than one camera, so a device with exactly one camera reports the front camera
        // as "80".
        int num = Camera.getNumberOfCameras();
        if (num > 1) {
            deviceState.setStateCode("00").setStateMsg(MSG_DEVICE_OK);
        }
        else {
            deviceState.setStateCode("80").setStateMsg(MSG_DEVICE_ERROR);
        }
        return deviceState;
    }
    
    /**
     * 获取后置摄像头状态
     * 
     * @return 后置摄像头的状态
     */
    private DeviceState getCameraRearState() {
        DeviceState deviceState = new DeviceState();
        int num = Camera.getNumberOfCameras();
        // Any camera at all counts, so one camera gives "00" here but "80" for the front camera.
        if (num != 0) {
            deviceState.setStateCode("00").setStateMsg(MSG_DEVICE_OK);
        }
        else {
            deviceState.setStateCode("80").setStateMsg(MSG_DEVICE_ERROR);
        }
        return deviceState;
    }

    /**
     * 获取打印机状态
     *
     * @return 打印机状态
     */
    private DeviceState getPrinterState() {
        DeviceState deviceState = new DeviceState();
        // Starts as error, so an SDKException or a status the switch does not match leaves code
        // "80".
        deviceState.setStateCode("80").setStateMsg(MSG_DEVICE_ERROR);
        try {
            PrintRespCode printRespCode = PrinterCommand.getInstance().getPrintStatus();
            switch (printRespCode) {
                case Print_Success:
                    deviceState.setStateCode("00").setStateMsg(MSG_DEVICE_OK);
                    break;
                case Printer_PaperLack:
                    deviceState.setStateCode("41").setStateMsg(MSG_PRINTER_OUTPAPER);
                    break;
                case Printre_TooHot:
                    deviceState.setStateCode("43").setStateMsg(MSG_PRINTER_OVERHEAT);
                    break;
                case Printer_Vol_TooLow:
                    deviceState.setStateCode("44").setStateMsg(MSG_PRINTER_LOWVOLTAGE);
                    break;
            }
        } catch (SDKException e) {
            e.printStackTrace();
        }

        return deviceState;
    }

    private DeviceState getRfCardReaderState() {
        // The RF and both SAM reader checks return a fixed normal state without touching hardware.
        DeviceState deviceState = new DeviceState().setStateCode("00").setStateMsg(MSG_DEVICE_OK);
        return deviceState;
    }

    private DeviceState getSamCard1ReaderState() {
        DeviceState deviceState = new DeviceState().setStateCode("00").setStateMsg(MSG_DEVICE_OK);
        return deviceState;
    }

    private DeviceState getSamCard2ReaderState() {
        DeviceState deviceState = new DeviceState().setStateCode("00").setStateMsg(MSG_DEVICE_OK);
        return deviceState;
    }
   
    //获取sd卡状态
    private DeviceState getSdcardState() {
        // Stays null when init has not stored a Context; getDeviceState then skips setStateType,
        // and getAllDeviceStates adds the null to its list.
        DeviceState deviceState = null;
        if(mContext!=null) {
            deviceState = new DeviceState();
            long sd = SdcardUtil.getSDAvailableSizeNumber(mContext);
            // Bytes to whole MiB, truncated; e.g. 200 * 1024 * 1024 bytes gives m = 200, which
            // falls in the 100 to 299 band and yields "51".
            int m = (int) (sd/(1024*1024));
            Log.d(TAG, "getSDAvailableSizeNumber = " + sd);
            Log.d(TAG, "m = " + m);
            // 300 MiB or more is normal, 100 to 299 MiB is low ("51"), and below 100 MiB is "81".
            if(m>=300) {
                deviceState.setStateCode("00").setStateMsg(MSG_DEVICE_OK);
            }else if (m>=100) {
                deviceState.setStateCode("51").setStateMsg(MSG_SDCARD_NOISENOUGH);
            }else {
                deviceState.setStateCode("81").setStateMsg(MSG_SDCARD_NOISEMPTY);
            }
        }
        return deviceState;
    }
    
    public String get_storage_space(){
       // Returns the terminal command layer's string unparsed.
       String str =  TerminalCommand.getInstance().getFlashCapacity();
       
       return str;
    }
    
    public String get_RAM_status(){
     String str =  TerminalCommand.getInstance().getRamCapacity();
    
     return str;
    }

    /**
     * 获取所有硬件状态（sd卡，密码键盘，摄像头，打印机，读卡器，卡槽）
     *
     * @return 返回所有硬件状态
     */
    public List<DeviceState> getAllDeviceStates() {

        // The list order is SD card, PIN pad, front and rear camera, printer, IC slots 1 and 2, RF
        // reader, and SAM slots 1 and 2; the SD card entry can be null.
        List<DeviceState> dsList = new ArrayList<>();
        dsList.add(DeviceMaster.getInstance().getDeviceState(SDCARD));
        dsList.add(DeviceMaster.getInstance().getDeviceState(PINPAD));
        dsList.add(DeviceMaster.getInstance().getDeviceState(CAMERA_FRONT));
        dsList.add(DeviceMaster.getInstance().getDeviceState(CAMERA_REAR));
        dsList.add(DeviceMaster.getInstance().getDeviceState(PRINTER));
        dsList.add(DeviceMaster.getInstance().getDeviceState(ICCARDREADER_SLOT1));
        dsList.add(DeviceMaster.getInstance().getDeviceState(ICCARDREADER_SLOT2));
        dsList.add(DeviceMaster.getInstance().getDeviceState(RFCARDREADER));
        dsList.add(DeviceMaster.getInstance().getDeviceState(SAMCARDREADER_SLOT1));
        dsList.add(DeviceMaster.getInstance().getDeviceState(SAMCARDREADER_SLOT2));
        return dsList;
    }

    /**
     * 获取各个硬件的状态KEY:硬件类型; VALUE: 硬件类型所对应的状态
     *
     * @param deviceType DeviceMaster中定义
     * @return 硬件状态
     */
    public DeviceState getDeviceState(int deviceType) {
        DeviceState deviceState = null;
        // A deviceType matching no constant falls through every case, and the method returns null.
        switch (deviceType) {
            case PINPAD:
                deviceState = getPinpadState();
                break;
            case PRINTER:
                deviceState = getPrinterState();
                break;
            case RFCARDREADER:
                deviceState = getRfCardReaderState();
                break;
            case ICCARDREADER_SLOT1:
                deviceState = getIcCardReaderState(1);
                break;
            case ICCARDREADER_SLOT2:
                deviceState = getIcCardReaderState(2);
                break;
            case SAMCARDREADER_SLOT1:
                deviceState = getSamCard1ReaderState();
                break;
            case SAMCARDREADER_SLOT2:
                deviceState = getSamCard2ReaderState();
                break;
            case CAMERA_FRONT:
                deviceState = getCameraFrontState();
                break;
            case CAMERA_REAR:
                deviceState = getCameraRearState();
                break;
            case SDCARD:
                deviceState = getSdcardState();
                break;
        }
        
        // Stamping the type here means each non-null result carries the constant it was requested
        // with.
        if (deviceState != null) {
            deviceState.setStateType(deviceType);
        }
        return deviceState;
    }

    /**
     * Messages paired with the codes: "00" normal, "80" error, "41"/"43"/"44" printer conditions,
     * and "51"/"81" SD card space.
     */
    private static final String MSG_DEVICE_ERROR = "设备异常";
    private static final String MSG_DEVICE_OK = "设备正常";
    private static final String MSG_PRINTER_OUTPAPER = "打印机缺纸";
    private static final String MSG_PRINTER_OVERHEAT = "打印机过热";
    private static final String MSG_PRINTER_LOWVOLTAGE = "打印机低电压";
    private static final String MSG_SDCARD_NOISENOUGH = "SD卡剩余空间不足";
    private static final String MSG_SDCARD_NOISEMPTY = "SD卡剩余空间已满";

    /**
     * Stores the Context for the SD card check and has Transfer bind its service with it; returns
     * true without checking the binding.
     */
    public boolean init(Context context) {
    	mContext = context;
        Transfer.getInstance().bindService(context);
		return true;
	}
    
}
