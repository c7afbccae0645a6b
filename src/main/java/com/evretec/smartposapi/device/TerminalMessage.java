package com.evretec.smartposapi.device;

import com.evretec.exception.SDKException;
import com.evretec.smartposapi.terminal.TerminalManager;

/**
 * Only the Android version, product name, firmware version and model number getters fill their
 * field. Every other getter returns its field as stored, and nothing in this class assigns those
 * fields, so they return null.
 */
public class TerminalMessage {
	private String android_ver;// android version
	private String sdk_ver;// SDK version
	private String product_name;// product name
	private String model_num;// product model
	private String firmware_ver;// firmware version
	private String cpu_clock_speed;// CPU clock
	private String ram_total;// Total RAM
	private String ram_available;// RAM available
	private String rom_total;// ROM total
	private String rom_available;// ROM available
	private String sd_total;//External SD card total capacity
	private String sd_available;//The available capacity of the external SD card
	private String tf_total;//The total capacity of the external TF card
	private String tf_available;//TF card available capacity
	private String kernel_ver;// kernel version
	private String baseband_ver;// baseband version
	private String buetooth_opend_counts;// Opening Bluetooth number
	private String rf_counts;//RFID calls
	private String ic_counts;//IC card to call number
	private String magneti_counts;//Magnetic card to call number
	private String frontcamera_opend_counts;//Front camera use number
	private String rearcamera_opend_counts;//The number of opening post camera
	private String flashlamp_counts;//The number of opening flashlights
	private String running_time;//Time running
	private String communication_mode;//communication mode
	private String ip_address;// local IP address
	private String mobilenetwork_flow;// mobile network total traffic
	private String mac_bluetooth;// Bluetooth mac address
	private String mac_wlan;// wifi mac address
	private String mac_ether;// ether mac address	
	private String screen_info;//Screen resolution information
	private String front_camera;//Front camera pixels
	private String rear_camera;//Rear camera pixels
	private String cycle_counts;// duty cycle
	private String cycle_time;//On duty time
	private String print_paper_len;//Cut paper length
	private String boot_ver;// Boot version
	private String imei;//IMEI
	private String meid;// meid

	private String boot_counts;//Boot count

	public String getAndroid_ver() {
		// Read fresh from the platform on every call, so the field always matches the running
		// system.
		android_ver = android.os.Build.VERSION.RELEASE;
		return android_ver;
	}

	public String getBaseband_ver() {
		return baseband_ver;
	}

	public String getBoot_counts() {
		return boot_counts;
	}

	public String getBoot_ver() {
		return boot_ver;
	}

	public String getBuetooth_opend_counts() {
		return buetooth_opend_counts;
	}

	public String getCommunication_mode() {
		return communication_mode;
	}

	public String getCpu_clock_speed() {
		return cpu_clock_speed;
	}
	public String getCycle_counts() {
		return cycle_counts;
	}

	public String getCycle_time() {
		return cycle_time;
	}

	/**
	 * Queried from the terminal on every call. On SDKException the trace is printed and the
	 * previously cached value is returned, which is null if no earlier call succeeded.
	 */
	public String getFirmware_ver() {
		try {
			firmware_ver = TerminalManager.getInstance().getDeviceInfo().getFirmwareVersion();
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return firmware_ver;
	}

	public String getFlashlamp_counts() {
		return flashlamp_counts;
	}

	public String getFront_camera() {
		return front_camera;
	}

	public String getFrontcamera_opend_counts() {
		return frontcamera_opend_counts;
	}

	public String getIc_counts() {
		return ic_counts;
	}

	public String getImei() {
		return imei;
	}

	public String getIp_address() {
		return ip_address;
	}

	public String getKernel_ver() {
		return kernel_ver;
	}

	public String getMac_bluetooth() {
		return mac_bluetooth;
	}

	public String getMac_ether() {
		return mac_ether;
	}

	public String getMac_wlan() {
		return mac_wlan;
	}

	public String getMagneti_counts() {
		return magneti_counts;
	}

	public String getMeid() {
		return meid;
	}

	public String getMobilenetwork_flow() {
		return mobilenetwork_flow;
	}

	/**
	 * Same pattern as the firmware version: each call re-queries the terminal, and a failed query
	 * leaves the last good value in place rather than clearing it.
	 */
	public String getModel_num() {
		try {
			this.model_num = TerminalManager.getInstance().getProductCmd((byte) 1);
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return this.model_num;
	}

    public String getPrint_paper_len() {
		return print_paper_len;
	}

	public String getProduct_name() {
		// Uses the platform model string, not the terminal query used for the model number.
		product_name = android.os.Build.MODEL;
		return product_name;
	}

	public String getRam_available() {
		return ram_available;
	}

	public String getRam_total() {
		return ram_total;
	}

	public String getRear_camera() {
		return rear_camera;
	}

	public String getRearcamera_opend_counts() {
		return rearcamera_opend_counts;
	}

	public String getRf_counts() {
		return rf_counts;
	}

	public String getRom_available() {
		return rom_available;
	}

	public String getRom_total() {
		return rom_total;
	}

	public String getRunning_time() {
		return running_time;
	}

	public String getScreen_info() {
		return screen_info;
	}

	public String getSd_available() {
		return sd_available;
	}

	public String getSd_total() {
		return sd_total;
	}

	public String getSdk_ver() {
		return sdk_ver;
	}

	public String getTf_available() {
		return tf_available;
	}

	public String getTf_total() {
		return tf_total;
	}
	
}
