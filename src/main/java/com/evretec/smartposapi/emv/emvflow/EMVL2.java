/*
 * Wraps one shared EMV level-2 kernel handle and drives PBOC card transactions through it. init
 * and setParam load the terminal configuration. beginExecuteProcess starts an asynchronous kernel
 * flow: each kernel question is saved as a pending handler and forwarded to the caller's
 * EMVL2Callback as a Bundle, and the matching answer method (inputPin, chooseAid, cardNoCheck,
 * identityCheck, riskManage, confirmEC, confirmTransType) completes that handler and clears it.
 * The inProcess, resetPboc and temp fields let a new transaction or parameter set arrive mid-flow:
 * pending questions are cancelled, and the old flow's processResult restarts the kernel with the
 * cached work. Other methods read tags, manage AID and CAPK lists, read card logs and query
 * electronic-cash balances.
 */
package com.evretec.smartposapi.emv.emvflow;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.CardTimerTask;
import com.evretec.smartposapi.emv.emvl2.EMVL2Callback;
import com.evretec.smartposapi.emv.emvl2.ICCardLog;
import com.evretec.smartposapi.emv.emvl2.PBOCData;
import com.welbera.smartposapi.emv2.TwiceAuthorResult;
import com.welbera.smartposapi.emv2.AsyncEmvCallback;
import com.welbera.smartposapi.emv2.EmvL2;
import com.welbera.smartposapi.emv2.EmvOnlineResult;
import com.welbera.smartposapi.emv2.SyncEmvCallback;
import com.evretec.smartposapi.icc.Icc;
import com.evretec.smartposapi.ped.Ped;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.CommonUtil;
import com.evretec.utils.FileUtils;
import com.evretec.utils.HexUtil;
import com.evretec.utils.StringUtil;
import com.evretec.utils.TlvUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.welbera.middleware.emvl2lib.EmvAid;
import com.welbera.middleware.emvl2lib.EmvAidCandidate;
import com.welbera.middleware.emvl2lib.EmvApi;
import com.welbera.middleware.emvl2lib.EmvCallbackGetPinResult;
import com.welbera.middleware.emvl2lib.EmvCapk;
import com.welbera.middleware.emvl2lib.EmvRiskManageResult;
import com.welbera.middleware.emvl2lib.EmvStartProcessParam;
import com.welbera.middleware.emvl2lib.EmvTermConfig;
import evretec.middleware.emvl2lib.emvl2convert.AidParamConvert;
import evretec.middleware.emvl2lib.emvl2convert.AidParamPacket;
import evretec.middleware.emvl2lib.emvl2convert.CapkConvert;
import evretec.middleware.emvl2lib.emvl2convert.CapkPacket;
import evretec.middleware.tlv.Tlv;
import evretec.middleware.tlv.TlvUnit;

/**
 * One instance is reached through getInstance; per-transaction state lives in instance fields,
 * while the kernel handle is static.
 */
public class EMVL2 {
	private static final String TAG = "EMVL2";
	/**
	 * Two-character result codes, produced by escape from kernel return values and reported in tag
	 * DF75 of the first result, by twiceAuthorization and by getTranLog.
	 */
	public static final String RESULT_CODE_SUCCESS = "00";
	public static final String RESULT_CODE_SUCCESS_EC_OFFLINE_ACCEPT = "0D";
	public static final String RESULT_CODE_SUCCESS_EC_OFFLINE_REFUSE = "0E";
	public static final String RESULT_CODE_REFUSE = "02";//交易被拒绝,成功交易结束;单/双
	
	public static final String RESULT_CODE_SUCCESS_CARDLOG = "09";
	
	public static final String RESULT_CODE_SUCCESS_RF_BALANCE="11";
	public static final String RESULT_CODE_ACCEPT="01";//交易被接受,成功交易结束;单/双
	public static final String RESULT_CODE_SUCCESS_IC_BALANCE="0C";
	public static final String RESULT_CODE_AAC="04";//交易被拒绝,成功交易结束(参卡专用) 双
	public static final String RESULT_CODE_RF_PBOC_ONLINE="0A";//交易成功，需联机交易，后继由应用处理，重新写入卡内数据
	public static final String RESULT_CODE_IC_ONLINE="03";//接触式交易,流程暂停,由应用进一步处理,单独联机数据仅限二磁道和55域，不重新写入卡内数据
	public static final String RESULT_CODE_RF_QPBOC_ONLINE="0F";//交易成功,需联机交易,后继由应用处理,单独联机数据仅限二磁道和55域，不重新写入卡内 单
	public static final String RESULT_CODE_SCRIPT_FAIL="F1";//终端发送脚本命令失败
	public static final String RESULT_CODE_GPO_FAIL="F0";//终端发送gpo时卡片返回不支持
	public static final String RESULT_CODE_APP_BLOCK="F7";//交易终止,卡片应用被阻锁
	public static final String RESULT_CODE_APP_INEFFECT="F5";//交易终止,卡片应用未生效
	public static final String RESULT_CODE_APP_EXPIRED="F4";//交易终止,卡片应用已过期
	public static final String RESULT_CODE_AUTH_FAIL="F6";//发卡行认证失败
	public static final String RESULT_CODE_PARA_ERR="F9";//交易参数未设置,交易终止
	public static final String RESULT_CODE_CARD_BLOCK="FA";//交易终止,卡片被冻结
	public static final String RESULT_CODE_CARD_REMOVED="FD";//交易终止,IC卡被取走
	public static final String RESULT_CODE_OTHER_INTERFACE="FE";//请使用其他接口卡
	public static final String RESULT_CODE_FAILD="FF";//交易失败
	public static final String RESULT_CODE_CVM_FAIL="F3";//持卡人验证失败
	public static final String RESULT_CODE_CANCEL="FC";//交易被取消
	public static final String RESULT_CODE_ARPC_FAIL="F2";//发卡行认证失败
	public static final String RESULT_CODE_CANDIDATELIST_EMPTY="F8";//没有候选列表情况下
	
	public static final String RESULT_CODE_COMMAND_FAIL = "FB";//指令格式错误
	public static final String RESULT_INVALID_SEQ="E1";
	
	/**
	 * Bundle keys that the callbacks below use to pass data to the caller's EMVL2Callback.
	 */
	public static final String KEY_IS_FIRST = "key_is_first";			//  是否第一次选择
	public static final String KEY_RESP_TPYE = "key_resp_type";			//  日志读取返回的状态
	public static final String KEY_ID_CHECK = "key_id_check";			//  持卡人证书
	public static final String KEY_DEFAULT_TRANS_TYPE = "key_default_transtype";
	public static final String KEY_AID = "key_aid";
	public static final String KEY_FIRST_RESULT = "key_first_result";	//  交易结果
	public static final String KEY_PIN_TYPE = "key_pin_type";
	public static final String KEY_PIN_TIMEOUT = "key_pin_timeout";			//  输入PIN超时
	public static final String KEY_LEFT_TIME = "key_left_times";			//  剩余次数
	public static final String KEY_RISK_MANAGE = "key_risk_manage";
	public static final String KEY_GET_CARDLOG = "key_get_cardlog";
	public static final String KEY_CHOOSE_APP = "key_choose_app";		//  候选应用信息
	public static final String KEY_CHOOSE_APP_AID = "key_choose_app_aid";
	public static final String KEY_CARDNO_CHECK = "key_cardno_check";		// 校验卡号
	public static final String KEY_FIRST_RESULT_NUMBER = "key_first_result_number";

	/**
	 * First argument of EMVL2Callback.callback. It tells the caller which Bundle keys to read and
	 * which answer method the kernel is waiting on; for example CHOOSE_AID expects chooseAid and
	 * INPUT_PIN expects inputPin.
	 */
	public static final int CALLBACKRESULT_CODE_FIRST_RESULT = 0;
	public static final int CALLBACKRESULT_CODE_CHOOSE_AID = 1;
	public static final int CALLBACKRESULT_CODE_CARDNO_CHECK = 2;
	public static final int CALLBACKRESULT_CODE_INPUT_PIN = 3;
	public static final int CALLBACKRESULT_CODE_ID_CHECK = 4;			//  持卡人证书
	public static final int CALLBACKRESULT_CODE_RISK_MANAGE = 5;
	public static final int CALLBACKRESULT_CODE_GET_CARDLOG = 6;
	
	public static final int CALLBACKRESULT_CODE_USE_EC = 7;
	public static final int CALLBACKRESULT_CODE_CONFIRM_TRANS_TYPE = 8;
	
	/**
	 * The PIN type codes match what getPin sends: the kernel's numeric code is formatted as two
	 * digits, so code 3 arrives as "03", which is also the case that marks the PIN as online.
	 */
	public static final String PINTYPE_CODE_OFFLINE ="01";//01	脱机密码
	public static final String PINTYPE_CODE_LASTOFFLINE="02";//02	最后一次脱机密码
	public static final String PINTYPE_CODE_ONLINE="03";//03	联机密码
	public static final String PINTYPE_CODE_EC_ONLINE="04";//04	电子现金圈存
	
	/**
	 * Null until init runs; most public methods check it and return early with null, false or -1
	 * while it is unset.
	 */
	private static EmvL2 mEmvL2;
	private static EMVL2 self;
	private String packageName = null;
	private Context context = null;

	/**
	 * Set by resetPboc() when a running flow is cancelled. The next processResult then resets the
	 * kernel instead of reporting a result to the caller.
	 */
	private boolean resetPboc = false;
	
	/**
	 * Each handler is the kernel's continuation for one pending question. A callback stores it,
	 * and the answer method calls it once and sets it to null, so a second answer, or an answer
	 * with nothing pending, does nothing.
	 */
	private EmvL2.PanConfirmHandler panConfirmHandler = null;
	private EmvL2.GetPinHandler getPinHandler = null;
	private EmvL2.AidSelectHandler aidSelectHandler = null;
	private EmvL2.TermRiskManageHandler termRiskManageHandler = null;
	private EmvL2.LcdMsgHandler lcdMsgHandler = null;
	private EmvL2.CertConfirmHandler certConfirmHandler = null;
	private EmvL2.AccountTypeSelectHandler accountTypeSelectHandler = null;
	private EmvL2.IssuerReferenceHandler issuerReferenceHandler = null;
	private EmvL2.ConfirmEcHandler confirmEcHandler = null;
	private EmvL2.ConfirmTransTypeHandler confirmTransTypeHandler = null;
	private boolean mIsSupportEC;
	
	/**
	 * onlinePin becomes true when the kernel asks for PIN type 3. inputPin then stores the PIN
	 * block in encryptPin, and processResult reports it in tag DF36.
	 */
	private boolean onlinePin = false;
	private String encryptPin = null;

	/**
	 * True from startNewProcess until the kernel reports processResult. While it is true, setParam
	 * and beginExecuteProcess cache their input instead of acting on it.
	 */
	private boolean inProcess = false;

	/**
	 * 上次pboc 
	 */
	private PBOCData tempPbocdata = null;
	/**
	 * A transaction requested while another was running. The old flow's processResult starts it
	 * when tempProcess is set.
	 */
	private EMVL2Callback tempEmvl2Callback = null;
	private boolean tempProcess = false;
	/**
	 * Copied from PBOCData at each start. They decide whether the electronic-cash and
	 * transaction-type questions go to the caller or are answered at once inside the callbacks.
	 */
	private boolean callBackEC=false;
	private boolean callbackConfirmTransType=false;
	/**
	 * The transaction type the kernel proposed. resetPboc confirms this value when it cancels a
	 * pending type question, and resets it to -1.
	 */
	private int oldTransType = -1;
	/**
	 * setParam 传入参数 tlv
	 */
	private byte[] tempParam = null;
	
	/**
	 * keepMap holds up to five tags from the last setParam, which override PBOCData in the next
	 * startNewProcess and are then dropped. balanceMap carries the result of getECBalance out of
	 * its kernel callback.
	 */
	private Map<String,String> keepMap = null;
	private Map<String,String> balanceMap = null;


	private EMVL2() {
	}

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static EMVL2 getInstance() {
		if (self == null) {
			self = new EMVL2();
		}

		return self;
	}

	/**
	 * Stores context and packageName, because setParam, operateAID and operateRID call init again
	 * after changing kernel data. The return value is the kernel's init code, and callers treat
	 * only 0 as success.
	 */
	public int init(Context context, String packageName) {
		this.packageName = packageName;
		this.context = context;

		// The files are moved before the kernel handle is fetched and initialised.
		copyAbc(packageName);

		mEmvL2 = EmvL2.getInstance(context, packageName);
		return mEmvL2.init();
	}



	/**
	 * For each of two file names, a file found at packageName joined directly to the name is
	 * copied into the packageName directory. The source is deleted only if the copy succeeded, so
	 * a failed copy is retried on the next init. Example: packageName "/x" moves "/xca.pk" to
	 * "/x/ca.pk".
	 */
	private void copyAbc(String packageName) {

		String filePpath = packageName + "ca.pk";
		if (FileUtils.isFileExists(filePpath)) {
			if (FileUtils.copyFile(filePpath, packageName + "/ca.pk")) {
				FileUtils.deleteFile(filePpath);
			}
		}

		filePpath = packageName + "kernel_52.app";
		if (FileUtils.isFileExists(filePpath)) {
			if (FileUtils.copyFile(filePpath, packageName + "/kernel_52.app")) {
				FileUtils.deleteFile(filePpath);
			}
		}

	}

	/**
	 * 设置终端参数
	 * 
	 * @param param 终端参数 tlv
	 * @return
	 */
	public boolean setParam(byte[] param) {
		// Returns false when the kernel is not initialised or param is null. During a transaction
		// the TLV is only cached and true is returned. Otherwise the TLV is parsed into a terminal
		// config, the kernel is re-initialised, and the result reflects that init.
		if(mEmvL2 == null){
			Log.e(TAG, "setParam mEmvL2 not inined");
			return false;
		}
		if (param == null) {
			return false;
		}

		// The cached TLV is applied in processResult only when a cancelled flow also has a queued
		// transaction (tempProcess) to start.
		if (inProcess) {
			// 交易中调用的话 缓存这次参数 在processResult执行
			tempParam = param;
			return true;
		}
		
		// Runs first so that the five kept tags also override the PBOCData values of the next
		// transaction, not just the terminal config.
		keepParam(param);
		
		int ret = -1;

		// Tag values are looked up by their hex tag name, and each value is hex text converted
		// back to bytes below.
		Map<String, String> paraMap = TlvUtil.tlvToMap(param);

		EmvTermConfig config = new EmvTermConfig();

		/*
		 * 国家代码
		 */
		config.setCountryCode(StringUtil.hexStr2Bytes("0156")); 

		/*
		 * 终端能力 9F33
		 */
		String cap = paraMap.get("9F33");
		config.setCapability(StringUtil.hexStr2Bytes(cap));

		/*
		 * Merchant Category Code 9F15
		 */
		String cateCode = paraMap.get("9F15");
		config.setMerchCateCode(StringUtil.hexStr2Bytes(cateCode));

		/*
		 * 商户标识 9F16
		 */
		String id = paraMap.get("9F16");
		// Merchant id, merchant name and terminal id are applied only when present and non-empty;
		// otherwise the config keeps its default.
		if (!TextUtils.isEmpty(id)) {
			config.setMerchId(StringUtil.hexStr2Bytes(id));
		}

		/*
		 * 商户名称 9F4E
		 */
		String name = paraMap.get("9F4E");
		if (!TextUtils.isEmpty(name)) {
			config.setMerchName(StringUtil.hexStr2Bytes(name));
		}

		/*
		 * 终端标识 9F1C
		 */
		String tid = paraMap.get("9F1C");
		if (!TextUtils.isEmpty(tid)) {
			config.setTermId(StringUtil.hexStr2Bytes(tid));
		}

		/*
		 * 终端类型 9F35
		 */
		String type = paraMap.get("9F35");
		byte[] tempType = StringUtil.hexStr2Bytes(type);
		// Only the first byte of the 9F35 value is used as the terminal type.
		if (!TextUtils.isEmpty(type)) {
			byte termType = tempType[0];
			config.setTermType(termType);
		}

		/*
		 * 终端参考货币代码 9F3C
		 */
		String czhb = paraMap.get("9F3C");
		config.setReferCurrCode(StringUtil.hexStr2Bytes(czhb));

		/*
		 * 终端参考货币指数 9F3D
		 */
		String czhbzs = paraMap.get("9F3D");
		// The exponent is parsed as decimal text, so "02" gives 2. The same rule applies to 5F36
		// below.
		if (!TextUtils.isEmpty(czhbzs)) {
			config.setReferCurrExp(Integer.valueOf(czhbzs));
		}

		/*
		 * 交易货币代码 5F2A
		 */
		String jyhb = paraMap.get("5F2A");
		config.setTransCurrCode(StringUtil.hexStr2Bytes(jyhb));

		/*
		 * 交易货币指数 5F36
		 */
		String jyhbzs = paraMap.get("5F36");
		if (!TextUtils.isEmpty(jyhbzs)) {
			config.setTransCurrExp(Integer.valueOf(jyhbzs));
		}
		
		String countryCode = paraMap.get("9F1A");
		config.setCountryCode(StringUtil.hexStr2Bytes(countryCode));
		
		/*
		 * 终端扩展能力 9F40
		 */
		String expCap = paraMap.get("9F40");
		config.setExtCapability(StringUtil.hexStr2Bytes(expCap));

		Log.d(TAG, "setTermConfig:" + config.toString());
		mEmvL2.setTermConfig(config); 

		// Without a prior init, context or packageName is null and ret stays -1. The config is
		// still handed to the kernel, but the method then returns false.
		if (context != null && packageName != null) {
			ret = init(context, packageName);
		}

		if (ret != 0) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Replaces keepMap with only those of the five tags that are present and non-empty in the new
	 * TLV, so tags left out do not survive from an earlier call.
	 */
	private void keepParam(byte[] tlv) {
		Map<String,String> map = TlvUtil.tlvToMap(tlv);
		keepMap = new HashMap<String, String>();
		setMapValue(map, keepMap, "9F35");
		setMapValue(map, keepMap, "9F33");
		setMapValue(map, keepMap, "9F40");
		setMapValue(map, keepMap, "5F2A");
		setMapValue(map, keepMap, "9F1A");
	}
	
	/**
	 * Drops the kept tags, so the next transaction takes currency, country, capabilities and
	 * terminal type from its PBOCData.
	 */
	public void cleanTempParam(){
		keepMap = null;
	}
	
	/**
	 * Copies a tag only when it has a non-empty value, so a missing tag never overrides with an
	 * empty string.
	 */
	private void setMapValue(Map<String,String> srcMap,Map<String,String> desMap ,String tag){
		String value = srcMap.get(tag);
		if(!TextUtils.isEmpty(value)){
			desMap.put(tag,value);
		}
	}
	
	/**
	 * 是否处于交易中
	 * 
	 * @return
	 */
	public boolean getProcessState() {
		return inProcess;
	}
	
	
	/**
	 * 设置内核调试标志
	 * 
	 * @param value
	 */
	public void setDebugFlag(byte value) {
		if (mEmvL2 == null) {
			Log.e(TAG, "mEmvL2 not inited");
			return;
		}
		mEmvL2.setDebugFlag(value);
	}


	/**
	 * 启动PBOC交易
	 * 
	 * @param pbocData 交易数据
	 * @param callback
	 */
	public void beginExecuteProcess(PBOCData pbocData,EMVL2Callback callback) {
		// If the kernel is missing, the method logs and returns without ever calling the callback.
		// A null pbocData throws.
		if (mEmvL2 == null) {
			Log.e(TAG, "beginExecuteProcess mEmvL2 not inited");
			return;
		}
		
		if(pbocData==null){
			throw new RuntimeException("pbocData not null");
		}

		boolean resetResult = inProcess;
		Log.d(TAG, "beginExecuteProcess inProcess=" + inProcess);
		// A running flow cannot take a second start. The request is queued, the pending questions
		// are cancelled, and the old flow's processResult starts the queued transaction.
		if (resetResult) {
			//如果是处于交易中的话，缓存本次交易，重启内核后在processResult中启动
			tempPbocdata = pbocData;
			tempEmvl2Callback = callback;
			tempProcess = true;
			
			resetPboc();
		} else {
			// Cleared so that this flow's own processResult reports a result instead of treating
			// the flow as cancelled.
			resetPboc = false;
			startNewProcess(pbocData, callback);
		}
	}
	
	/**
	 * 启动新的交易
	 * @param pbocData
	 * @param callback
	 */
	private void startNewProcess(PBOCData pbocData,EMVL2Callback callback){
		// Per-transaction state is reset before the kernel starts, so a PIN block or flag from the
		// previous transaction cannot leak into this one.
		inProcess = true;
		onlinePin = false;
		encryptPin = null;
		callBackEC = false;
		callbackConfirmTransType=false;
		oldTransType = -1;
		
		Log.d(TAG,"startNewProcess resetPboc = "+resetPboc);
		
		Log.d(TAG, "startNewProcess");
		Log.d(TAG, "isSupportEC:" + pbocData.isSupportEC());
		Log.d(TAG, "mTransAmt:" + pbocData.getAmount());
		Log.d(TAG, "mTransType:" + pbocData.getProcessType());
		Log.d(TAG, "mTag9CValue:" + pbocData.getTransType());
		
		EmvStartProcessParam param = new EmvStartProcessParam();
		param.mCashbackAmt = pbocData.getOtherAmount();
		// Input type 2 maps to channel 0 and every other value to 1. The same value 2 also skips
		// the FF68 timer check in panCofirm.
		param.mChannelType = pbocData.getInputType() == 2 ? 0:1;
		param.mIsQpbocForceOnline = pbocData.isMandatoryOnline();
		param.mIsSupportEC = pbocData.isSupportEC();
		param.mProcType = pbocData.getTransFlow();
		param.mTransAmt = pbocData.getAmount();
		param.mTransDate = StringUtil.hexStr2Bytes(pbocData.getTradeDate());
		param.mTransTime = StringUtil.hexStr2Bytes(pbocData.getTradeTime());
		param.mTransType = pbocData.getProcessType();
		param.mTag9CValue = pbocData.getTransType();
		param.mSeqNo = pbocData.getSerialNumber();
		param.mSupportSM = pbocData.isSupportGM() ? (byte)1 : (byte)0;
		param.mIsPbocForceOnline = pbocData.isPbocForceOnline();
		param.mIfdSerialNum = pbocData.getIfdSerialNum();
		
		callBackEC = pbocData.isCallbackEC();
		callbackConfirmTransType = pbocData.isCallbackConfirmTransType();
		
		// When keepMap holds tags, each of the five fields comes only from keepMap. A tag missing
		// there leaves that field at the EmvStartProcessParam default rather than falling back to
		// PBOCData.
		if(keepMap == null || keepMap.isEmpty()){
			//如果TLV没有通过配置重设 则使用传递过来的参数
			param.mTransCurrCode = pbocData.getmTransCurrCode();
			param.mTermCountryCode = pbocData.getmTermCountryCode();
			param.mCap = pbocData.getmCap();
			param.mAddCap = pbocData.getmAddCap();
			param.mType = pbocData.getmType();
		}else{
			Log.d(TAG, "keepMap no empty");
			String transCurrCode = keepMap.get("5F2A");
			if(!TextUtils.isEmpty(transCurrCode)){
				param.mTransCurrCode = StringUtil.hexStr2Bytes(transCurrCode);
			}
			
			String countryCode = keepMap.get("9F1A");
			if(!TextUtils.isEmpty(countryCode)){
				param.mTermCountryCode = StringUtil.hexStr2Bytes(countryCode);
			}
			
			String cap = keepMap.get("9F33");
			if(!TextUtils.isEmpty(cap)){
				param.mCap = StringUtil.hexStr2Bytes(cap);
			}
			
			String addCap = keepMap.get("9F40");
			if(!TextUtils.isEmpty(addCap)){
				param.mAddCap = StringUtil.hexStr2Bytes(addCap);
			}
			
			String type = keepMap.get("9F35");
			if(!TextUtils.isEmpty(type)){
				param.mType = StringUtil.hexStr2Bytes(type);
			}
			// Cleared so the overrides apply to one transaction only.
			keepMap = null;
		}

		mIsSupportEC = pbocData.isSupportEC();
		// Each callback below captures pbocData and callback. Callbacks that ask the caller store
		// their handler first, so the matching answer method or resetPboc can complete it.
		mEmvL2.startProcess(param, new AsyncEmvCallback() {

			@Override
			public void panCofirm(byte[] panData, EmvL2.PanConfirmHandler handler) {
				panConfirmHandler = handler;
				
				// For any input type except 2, FF68 is read from the kernel. When the returned TLV
				// equals the fixed string, CardTimerTask is started with 30000 ms and argument 4.
				if(pbocData.getInputType() != 2){
					
					byte[] value = getTag(StringUtil.hexStr2Bytes("FF68"), 1);
					Log.d("emv","value = "+StringUtil.byte2HexStr(value));
					if(value != null && "FF680402FF0000".equalsIgnoreCase(StringUtil.byte2HexStr(value))){
						CardTimerTask.TIME = 30000;
						CardTimerTask.start(CardTimerTask.TIME, 4);
					}
				}
				
				if (callback != null) {
					Bundle bundle = new Bundle();
					
					// The PAN is sent as hex with every 'F' removed, wherever it appears. For
					// example, bytes 12 34 5F give "12345F", which is sent as "12345".
					String cardnoCheck = "";
					if(panData != null){
						cardnoCheck = StringUtil.byte2HexStr(panData);
						cardnoCheck = cardnoCheck.replace("F", "");
					}
					bundle.putString(KEY_CARDNO_CHECK, cardnoCheck);
					
					// The caller answers through cardNoCheck, which passes its flag to the kernel.
					callback.callback(EMVL2.CALLBACKRESULT_CODE_CARDNO_CHECK, bundle);
				}
			}


			@Override
			public void aidSelect(EmvAidCandidate[] aids, int times,EmvL2.AidSelectHandler handler) {

				// Builds a display string with each candidate's preferred name, else its label,
				// else its raw AID bytes, each followed by "|". Two labelled candidates A and B
				// give "A|B|". The hex AIDs go in a separate list.
				aidSelectHandler = handler;
				
				if (callback != null) {
					Bundle bundle = new Bundle();

					StringBuffer buffer = new StringBuffer();
					
					ArrayList<String> aidList = new ArrayList<String>();
					
					for (int i = 0; i < aids.length; i++) {

						if (aids[i].mPreferredName != null) {
							buffer.append(new String(aids[i].mPreferredName)
									+ "|");
						} else if (aids[i].mLabel != null) {
							buffer.append(new String(aids[i].mLabel) + "|");
						} else if (aids[i].mAid != null) {
							buffer.append(new String(aids[i].mAid) + "|");
						}
						
						aidList.add(StringUtil.byte2HexStr(aids[i].mAid));
					}
					
					bundle.putStringArrayList(KEY_CHOOSE_APP_AID, aidList);

					bundle.putString(KEY_CHOOSE_APP, buffer.toString());
					
					// times of 0 marks the first selection; later calls are reselections.
					if (times == 0) {
						bundle.putBoolean(KEY_IS_FIRST, true);
					} else {
						bundle.putBoolean(KEY_IS_FIRST, false);
					}

					// The caller answers through chooseAid: flag 1 with an index selects that
					// candidate, and any other flag cancels.
					callback.callback(EMVL2.CALLBACKRESULT_CODE_CHOOSE_AID, bundle);

				}
			}

			@Override
			public void certConfirm(int certType, byte[] certNumber,EmvL2.CertConfirmHandler handler) {
				// The certificate type is sent as decimal text under 9F62 and the number as hex
				// under 9F61, packed into one TLV string. The caller answers through
				// identityCheck.
				certConfirmHandler = handler;
				
				if (callback != null) {
					Bundle bundle = new Bundle();
					Map<String, String> map = new HashMap<String, String>();
					map.put("9F62", certType + "");// 证书类型
					map.put("9F61", StringUtil.byte2HexStr(certNumber));// 证书号

					bundle.putString(KEY_ID_CHECK, TlvUtil.mapToTlvStr(map));

					callback.callback(EMVL2.CALLBACKRESULT_CODE_ID_CHECK, bundle);
				}

			}

			@Override
			public void confirmEC(EmvL2.ConfirmEcHandler handler) {
				// When callBackEC is false, the question is answered at once: 0 if PBOCData
				// supports electronic cash, 1 if not. This is the same mapping
				// confirmEC(true/false) uses.
				confirmEcHandler = handler;
				if(callBackEC){
					Bundle bundle = new Bundle();
					callback.callback(EMVL2.CALLBACKRESULT_CODE_USE_EC, bundle);
				}else{
					confirmEcHandler.onConfirmEc(mIsSupportEC ? 0 : 1);
					confirmEcHandler = null;
				}
			}

			@Override
			public void processResult(int resultCode) {
				Log.d(TAG, "processResult,inProcess：" + inProcess + "");
				Log.d(TAG, "processResult,tempProcess：" + tempProcess + "");
				Log.d(TAG, "processResult,resetPboc：" + resetPboc + "");

				// Cleared first, so the setParam and startNewProcess calls below act immediately
				// instead of caching their input again.
				inProcess = false;

				// A cancelled flow never reaches the caller. The kernel is reset, the reader is
				// closed with argument 4 as endPBOC does, and any queued parameters and
				// transaction are started.
				if (resetPboc) {
					resetPboc = false;
					mEmvL2.resetProcess();

					try {
						Icc.getInstance().close((byte) 4);
					} catch (SDKException e) {
						e.printStackTrace();
					}

					if (tempProcess) {

						if (tempParam != null) {
							setParam(tempParam);
						}

						startNewProcess(tempPbocdata, tempEmvl2Callback);

						tempProcess = false;
					}

				} else {
					Log.d(TAG, "processResult-ret:" + resultCode);
					// Normal end: DF75 carries the escaped code, DF36 the PIN block when one was
					// captured, and 5F34 the PSN when the kernel has one. The raw code goes in
					// KEY_FIRST_RESULT_NUMBER. For example, code 3 gives DF75 "03", after which
					// the caller goes online and calls twiceAuthorization.
					String result = escape(resultCode);

					Bundle bundle = new Bundle();
					Map<String, String> map = new HashMap<String, String>();
					map.put("DF75", result);

					if (encryptPin != null) {
						map.put("DF36", encryptPin);
					}

					byte[] value = getTag(StringUtil.hexStr2Bytes("5F34"), 1);
					if (value != null) {
						
						Map<String, String> valueMap = TlvUtil.tlvToMap(value);
						String psn = valueMap.get("5F34");

						if (!TextUtils.isEmpty(psn)) {
							map.put("5F34", psn);
						}
					}

					bundle.putString(KEY_FIRST_RESULT,TlvUtil.mapToTlvStr(map));
					bundle.putInt(KEY_FIRST_RESULT_NUMBER, resultCode);

					callback.callback(EMVL2.CALLBACKRESULT_CODE_FIRST_RESULT, bundle);
				}
			}

			@Override
			public void issuerReference(byte[] referParam,EmvL2.IssuerReferenceHandler handler) {
				// Issuer referral, account type and display messages are answered with 1 at once
				// and never reach the caller.
				issuerReferenceHandler = handler;
				issuerReferenceHandler.onIssuerReference(1);
			}

			@Override
			public void accountTypeSelect(EmvL2.AccountTypeSelectHandler handler) {

				accountTypeSelectHandler = handler;
				accountTypeSelectHandler.onAccountType(1);
			}

			@Override
			public void confirmTransType(byte[] aid, int transType,EmvL2.ConfirmTransTypeHandler handler) {
				
				// The proposed type is kept so that resetPboc can confirm it if the flow is
				// cancelled while this question is pending.
				oldTransType = transType;
				confirmTransTypeHandler = handler;
				
				if(callbackConfirmTransType){
					Bundle bundle = new Bundle();
					bundle.putInt(KEY_DEFAULT_TRANS_TYPE, transType);
					bundle.putByteArray(KEY_AID, aid);
					callback.callback(EMVL2.CALLBACKRESULT_CODE_CONFIRM_TRANS_TYPE, bundle);
				}else{
					confirmTransTypeHandler.onConfirmTransType(transType);
					confirmTransTypeHandler = null;
				}
				
				
			}
			
			@Override
			public void termRiskManager(byte[] pan, int panSn,EmvL2.TermRiskManageHandler handler) {
				// The caller answers through riskManage, whose amount and result reach the kernel
				// in that order.
				termRiskManageHandler = handler;
				
				if (callback != null) {
					Bundle bundle = new Bundle();
					Map<String, String> map = new HashMap<String, String>();
					map.put("5A", StringUtil.byte2HexStr(pan));// PAN
					// PSN is sent only when the kernel supplies one (panSn >= 0), as two decimal
					// digits: 1 becomes "01".
					if(panSn >= 0){
						map.put("5F34", String.format(Locale.US, "%02d", panSn));// PSN
					}

					bundle.putString(KEY_RISK_MANAGE,TlvUtil.mapToTlvStr(map));

					callback.callback(EMVL2.CALLBACKRESULT_CODE_RISK_MANAGE,bundle);
				}
			}

			@Override
			public void lcdMsg(byte[] title, byte[] msg, boolean isLargeContent, int timeout,EmvL2.LcdMsgHandler handler) {
				lcdMsgHandler = handler;
				lcdMsgHandler.onLcdMsg(1);
			}

			@Override
			public void getPin(int pinTypeCode, int offlinePinRetryCount, EmvL2.GetPinHandler handler) {
				// Type code 3 marks the PIN as online so that inputPin produces a PIN block. The
				// caller gets the two-digit type, a fixed 60 second timeout and the kernel's retry
				// count, and answers through inputPin.
				getPinHandler = handler;

				if (callback != null) {
					// 03 联机密码
					if(pinTypeCode == 3){
						onlinePin = true;
					}
					Bundle bundle = new Bundle();
					String pinType = String.format(Locale.US, "%02d", pinTypeCode);
					
					bundle.putString(KEY_PIN_TYPE,pinType);
					
					bundle.putInt(KEY_PIN_TIMEOUT, 60);
					bundle.putInt(KEY_LEFT_TIME, offlinePinRetryCount);
					callback.callback(EMVL2.CALLBACKRESULT_CODE_INPUT_PIN,bundle);
				}
			}

			@Override
			public int onVerifyOfflinePin(byte pinTypeCode, int offlinePinRetryCount) {
				// Sends the caller the same PIN request as getPin but stores no handler and
				// returns 0 straight away, so inputPin only reaches the kernel if a getPin handler
				// is pending.
				if (callback != null) {
					if(pinTypeCode == 3){
						onlinePin = true;
					}
					Bundle bundle = new Bundle();
					String pinType = String.format(Locale.US, "%02d", pinTypeCode);
					
					bundle.putString(KEY_PIN_TYPE,pinType);
					
					bundle.putInt(KEY_PIN_TIMEOUT, 60);
					bundle.putInt(KEY_LEFT_TIME, offlinePinRetryCount);
					callback.callback(EMVL2.CALLBACKRESULT_CODE_INPUT_PIN, bundle);
				}

				return 0;
			}

			
		});
	}

	/**
	 * Maps the host response code for the kernel: "00" becomes 1, "01" becomes 3, "FFFF" becomes
	 * 0, and anything else 2. The code's GBK bytes are also stored as tag 8A ("00" becomes hex
	 * "3030"), replacing any 8A in replyTlv. Returns null when the kernel is missing.
	 */
	public TwiceAuthorResult twiceAuthorization(String responseCode, String replyTlv) {
		TwiceAuthorResult twiceAuthorResult = new TwiceAuthorResult();
		
		if(mEmvL2 == null){
			return null;
		}
		
		int authRespCode = 2;//拒绝

		if("00".equals(responseCode)){
			authRespCode = 1;//批准
		}else if("01".equals(responseCode)){
			authRespCode = 3;//要求参考
		}else if("FFFF".equals(responseCode)){
			authRespCode = 0;//未联机
		}
		
		Map<String,String> paraMap = new HashMap<String, String>();
		if(!StringUtil.isEmpty(replyTlv)){
			 paraMap = TlvUtil.tlvToMap(replyTlv);
		}
		
		try {
			paraMap.put("8A", StringUtil.byte2HexStr(responseCode.getBytes("GBK")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}


		byte[] hostEmvData = TlvUtil.mapToTlv(paraMap);
		
		
		int ret=mEmvL2.getEmvApi().onlineProcess(authRespCode,hostEmvData);
		

		// After online processing, a fixed set of tags is read from the kernel (mode 1) and
		// returned as hex, together with the raw and escaped results.
		byte[] emvTlv = getTag(StringUtil.hexStr2Bytes(
				"9F33959F379F1E9F109F269F3682DF319F1A9A5F344F9B9F79509F129F279C9F025F2A9F039F359F34849F098A9F74917172"), 1);
		
		twiceAuthorResult.setResult(ret);
		twiceAuthorResult.setStatus(escape(ret));
		twiceAuthorResult.setTlv(StringUtil.byte2HexStr(emvTlv));

		return twiceAuthorResult;

	}

	/**
	 * 输入PIN密码
	 * 
	 * @param bGroupIdx
	 * @param bKeyIdx
	 * @param bMaxPinLen
	 * @param aNumber
	 * @param outPin
	 * @param state
	 * @return
	 * @throws SDKException
	 */
	public boolean inputPin(byte bGroupIdx, byte bKeyIdx, byte bMaxPinLen,
			String aNumber, String outPin, byte state) throws SDKException {
		// Returns false, without answering the kernel, when bMaxPinLen is outside 0..9. Otherwise
		// returns true, even when no PIN request is pending. State 1 with a PIN answers 0; state 1
		// without a PIN, or state 2, answers -2; state 3 and any other state answer -7. outPin is
		// always passed as GBK bytes.
		if (bMaxPinLen < 0 || bMaxPinLen > 9) {
			return false;
		}

		if (getPinHandler != null) {

			int errorcode = 0;
			switch (state) {
			case 1: {
				if (!TextUtils.isEmpty(outPin)) {

					// For an online PIN, length 8 stores no block and 9 treats outPin as an
					// existing block. Any other length is encrypted by the Ped with the given
					// group and key and aNumber; if that fails, encryptPin stays null but the
					// kernel still gets 0.
					if (onlinePin) {
						if (bMaxPinLen == 8) {
							// 不加密
						} else if (bMaxPinLen == 9) {
							// 密码已加密 无需主动加密
							encryptPin = outPin;
						} else {
							try {
								encryptPin = Ped.getInstance().encryptPIN(bGroupIdx,bKeyIdx,bMaxPinLen,aNumber.getBytes(),outPin);
							} catch (PINPADException e) {
								e.printStackTrace();
							}
						}
					}

				} else {
					errorcode = -2;
				}

				break;
			}
			case 2: {
				// 跳过密码
				errorcode = -2;
				break;
			}
			case 3: {
				errorcode = -7;
				break;
			}
			default:
				errorcode = -7;
				break;
			}
			getPinHandler.onGetPin(errorcode, StringUtil.str2bytesGBK(outPin));
			
			getPinHandler = null;
		}

		return true;
	}

	/**
	 * 重启内核
	 */
	private void resetPboc() {
		Log.d(TAG, "resetPboc");
		resetPboc = true;
		if (panConfirmHandler != null) {
			panConfirmHandler.onPanConfirm(-1);
			panConfirmHandler = null;
		}

		/* 密码 */
		if (getPinHandler != null) {
			getPinHandler.onGetPin(-7, null);
			getPinHandler = null;
		}

		/* 选择应用 */
		if (aidSelectHandler != null) {
			aidSelectHandler.onAidSelect(-1);
			aidSelectHandler = null;
		}

		/* 选择账户类型 */
		if (accountTypeSelectHandler != null) {
			accountTypeSelectHandler.onAccountType(-1);
			accountTypeSelectHandler = null;
		}

		/* 等待发卡行交易确认 */
		if (issuerReferenceHandler != null) {
			issuerReferenceHandler.onIssuerReference(-1);
			issuerReferenceHandler = null;
		}

		/* 电子现金交易确认 */
		if (confirmEcHandler != null) {
			confirmEcHandler.onConfirmEc(-1);
			confirmEcHandler = null;
		}

		/* 确认交易类型 */
		if (confirmTransTypeHandler != null) {
			confirmTransTypeHandler.onConfirmTransType(oldTransType);
			oldTransType = -1;
			confirmTransTypeHandler = null;
		}
	}

	/**
	 * 证书验证
	 */
	public boolean identityCheck(byte flag) {

		// Flag 0 is sent to the kernel as 1, and any other flag is passed unchanged. Returns true
		// whether or not a request was pending.
		if (certConfirmHandler != null) {
			if (flag == 0) {
				certConfirmHandler.onCertConfirm(1);
			} else {
				certConfirmHandler.onCertConfirm(flag);
			}

			certConfirmHandler = null;
		}

		return true;
	}

	/**
	 * 风险控制
	 */
	public boolean riskManage(byte bResult, long data) {
		// The kernel handler takes the amount first and the result second, the reverse of this
		// method's parameters.
		if (termRiskManageHandler != null) {
			termRiskManageHandler.onTermRiskManager(data, bResult);
			termRiskManageHandler = null;
		}
		return true;
	}

	/**
	 * 选择应用
	 */
	public boolean chooseAid(byte flag, int index) {

		// Flag 1 selects the candidate at index; any other flag sends -1, which cancels selection.
		if (aidSelectHandler != null) {
			if (flag == 1) {
				aidSelectHandler.onAidSelect(index);

			} else {
				aidSelectHandler.onAidSelect(-1);
			}

			aidSelectHandler = null;
		}

		return true;

	}

	/**
	 * 卡号确认
	 */
	public boolean cardNoCheck(byte flag) {

		if (panConfirmHandler != null) {
			panConfirmHandler.onPanConfirm(flag);

			panConfirmHandler = null;
		}

		return true;

	}

	/**
	 * Runs a card-log read with mode 3. unuse is ignored. Selection picks the first candidate,
	 * electronic cash is declined with -1 and the transaction type is echoed; other questions get
	 * no answer. KEY_RESP_TPYE holds the low byte of the code in hex, so 9 gives "09" and -1 gives
	 * "FF".
	 */
	public boolean getTransferenceLog(byte logType, byte unuse,
			final EMVL2Callback callback) {
		if (callback == null) {
			return false;
		}

		mEmvL2.startGetIccLogProcess(logType, 3, new AsyncEmvCallback() {

			@Override
			public void accountTypeSelect(EmvL2.AccountTypeSelectHandler handler) {

			}

			@Override
			public void aidSelect(EmvAidCandidate[] aids, int times,
					EmvL2.AidSelectHandler handler) {
				handler.onAidSelect(0);

			}

			@Override
			public void certConfirm(int certType, byte[] certNumber,
					EmvL2.CertConfirmHandler handler) {

			}

			@Override
			public void confirmEC(EmvL2.ConfirmEcHandler handler) {
				handler.onConfirmEc(-1);
			}

			@Override
			public void confirmTransType(byte[] aid, int transType,
					EmvL2.ConfirmTransTypeHandler handler) {

				handler.onConfirmTransType(transType);
			}

			@Override
			public void getPin(int pinTypeCode, int offlinePinRetryCount, EmvL2.GetPinHandler handler) {

			}

			@Override
			public void issuerReference(byte[] referParam, EmvL2.IssuerReferenceHandler handler) {
			}

			@Override
			public void lcdMsg(byte[] title, byte[] msg, boolean isLargeContent, int timeout,
					EmvL2.LcdMsgHandler handler) {

			}

			@Override
			public int onVerifyOfflinePin(byte pinTypeCode, int offlinePinRetryCount) {
				return 0;
			}

			@Override
			public void panCofirm(byte[] pan, EmvL2.PanConfirmHandler handler) {
			}

			@Override
			public void processResult(int resultCode) {
				Bundle bundle = new Bundle();
				bundle.putString(KEY_RESP_TPYE, StringUtil.byte2HexStr(new byte[]{(byte) resultCode}));

				// 09 读日志成功
				if (resultCode == 9) {
					
					
					List<ICCardLog> list = new ArrayList<ICCardLog>();
					
					// Only result 9 reads the logs: each of type 39 is fetched by index and parsed
					// with parseLog.
					int logMum = mEmvL2.getIccLogNumber(39);
					
					for (int i = 0; i < logMum; i++) {
						byte[] log = mEmvL2.getIccLogWithIndex(39, i);
						
						list.add(parseLog(log));
						
					}
					
					bundle.putSerializable(KEY_GET_CARDLOG, (Serializable) list);
				}

				callback.callback(EMVL2.CALLBACKRESULT_CODE_GET_CARDLOG, bundle);
			}

			@Override
			public void termRiskManager(byte[] pan, int panSn,
					EmvL2.TermRiskManageHandler handler) {
			}

		});

		return true;
	}

	public boolean getTranLog(int index, byte bReserved,
			final EMVL2Callback callback) {
		if (callback == null) {
			return false;
		}

		// Like getTransferenceLog, but uses mode 2 and log type 10. AID selection is forwarded to
		// the caller and stored, so chooseAid answers it. The response type goes through escape,
		// so unknown codes become "FF" instead of their raw byte.
		mEmvL2.startGetIccLogProcess(index, 2, new AsyncEmvCallback() {

			@Override
			public void accountTypeSelect(EmvL2.AccountTypeSelectHandler handler) {

			}

			@Override
			public void aidSelect(EmvAidCandidate[] aids, int times,
					EmvL2.AidSelectHandler handler) {
				
				aidSelectHandler = handler;
				
				Bundle bundle = new Bundle();

				StringBuffer buffer = new StringBuffer();

				for (int i = 0; i < aids.length; i++) {

					if (aids[i].mPreferredName != null) {
						buffer.append(new String(aids[i].mPreferredName) + "|");
					} else if (aids[i].mLabel != null) {
						buffer.append(new String(aids[i].mLabel) + "|");
					} else if (aids[i].mAid != null) {
						buffer.append(new String(aids[i].mAid) + "|");
					}
				}

				bundle.putString(KEY_CHOOSE_APP, buffer.toString());

				if (times == 0) {
					bundle.putBoolean(KEY_IS_FIRST, true);
				} else {
					bundle.putBoolean(KEY_IS_FIRST, false);
				}

				callback.callback(EMVL2.CALLBACKRESULT_CODE_CHOOSE_AID, bundle);
			}

			@Override
			public void certConfirm(int certType, byte[] certNumber,
					EmvL2.CertConfirmHandler handler) {

			}

			@Override
			public void confirmEC(EmvL2.ConfirmEcHandler handler) {
				
				handler.onConfirmEc(-1);
			}

			@Override
			public void confirmTransType(byte[] aid, int transType,
					EmvL2.ConfirmTransTypeHandler handler) {
				handler.onConfirmTransType(transType);
			}

			@Override
			public void getPin(int pinTypeCode, int offlinePinRetryCount, EmvL2.GetPinHandler handler) {

			}

			@Override
			public void issuerReference(byte[] referParam, EmvL2.IssuerReferenceHandler handler) {

			}

			@Override
			public void lcdMsg(byte[] title, byte[] msg, boolean isLargeContent, int timeout,
					EmvL2.LcdMsgHandler handler) {

			}

			@Override
			public int onVerifyOfflinePin(byte pinTypeCode, int offlinePinRetryCount) {
				return 0;
			}

			@Override
			public void panCofirm(byte[] pan, EmvL2.PanConfirmHandler handler) {

			}

			@Override
			public void processResult(int resultCode) {
				Bundle bundle = new Bundle();
				bundle.putString(KEY_RESP_TPYE, escape(resultCode));

				// 09 读日志成功
				if (resultCode == 9) {

					
					List<ICCardLog> list = new ArrayList<ICCardLog>();
					
					int logMum = mEmvL2.getIccLogNumber(10);
					
					for (int i = 0; i < logMum; i++) {
						byte[] log = mEmvL2.getIccLogWithIndex(10, i);
						
						list.add(parseLog(log));
						
					}
					
					bundle.putSerializable(KEY_GET_CARDLOG, (Serializable) list);

				}

				callback.callback(EMVL2.CALLBACKRESULT_CODE_GET_CARDLOG, bundle);
			}

			@Override
			public void termRiskManager(byte[] pan, int panSn,
					EmvL2.TermRiskManageHandler handler) {
			}

		});
		return true;
	}

	/**
	 * 
	 * 清电子现金日志
	 * 
	 * @return
	 */
	public boolean clearLog() {

		return true;
	}

	/**
	 * 确认是否使用电子现金
	 */
	public boolean confirmEC(boolean flag) {

		// true is sent as 0 (use electronic cash) and false as 1.
		if (confirmEcHandler != null) {
			
			confirmEcHandler.onConfirmEc(flag == false ? 1 : 0);
			confirmEcHandler = null;
		}

		return true;

	}

	/**
	 * 确认交易类型
	 */
	public boolean confirmTransType(int type) {

		if (confirmTransTypeHandler != null) {
		
			confirmTransTypeHandler.onConfirmTransType(type);
			confirmTransTypeHandler = null;
		}

		return true;

	}

	public void setCallback(EMVL2Callback emv2Callback) {

	}

	/**
	 * 结束交易
	 * 
	 * @return
	 * @throws SDKException
	 */
	public boolean endPBOC() throws SDKException {

		if(mEmvL2 == null){
			return false;
		}
		
		// During a transaction this only cancels pending questions; the kernel reset and reader
		// close then happen in processResult. Otherwise both happen here, and closing the reader
		// can throw SDKException.
		if (inProcess) {

			resetPboc();

		} else {
			inProcess = false;

			mEmvL2.resetProcess();

			Icc.getInstance().close((byte) 4);
		}

		return true;
	}
	
	public ICCardLog getICCardMedelWithIndex(int eEmvLogType, int nLogIndex) {

		if (mEmvL2 == null) {
			Log.e(TAG, "mEmvL2 not inited");
			return null;
		}

		return mEmvL2.getICCardMedelWithIndex(eEmvLogType, nLogIndex);
	}
	
	/**
	 * 获取指定类型的交易记录数
	 */
	public int getIccLogNumber(int eEmvLogType) {

		if (mEmvL2 == null) {
			Log.e(TAG, "mEmvL2 not inited");
			return -1;
		}

		return mEmvL2.getIccLogNumber(eEmvLogType);
	}

	/**
	 * 获取流程数据
	 * 
	 * @param pTag
	 * @param nMode 0 从卡片读取 1 从内核读取 2 读取终端配置
	 */
	public byte[] getTag(byte[] pTag, int nMode) {
		// pTag is a run of tags split by Tlv.getAllTag. Mode 0 reads each tag from the card, wraps
		// it as TLV and appends it, skipping tags the card lacks and returning null if none were
		// found. Mode 1 asks the kernel for all tags at once with a 1024 byte limit. Mode 2 hands
		// the whole pTag to getTermConfig. Other modes return null.
		if(mEmvL2 == null){
			Log.e(TAG, "getTag mEmvL2 not inited");
			return null;
		}
		
		if(pTag == null){
			return null;
		}
		
		List<Integer> tagIntList = Tlv.getAllTag(pTag);

		byte[] data = null;
		
		if(nMode == 0){

			for (int i = 0; i < tagIntList.size(); i++) {

				int tag = tagIntList.get(i);

				byte[] value = mEmvL2.getEmvApi().getDataFromIcc(tag);

				if (value != null) {

					Tlv tlv = new Tlv();

					tlv.add(new TlvUnit(tag, value.length, value));

					byte[] tlvData = tlv.packet();

					data = ByteUtil.append(data, tlvData);
				}
			}
		}else if (nMode == 1) {
			
			int tags[] = new int[tagIntList.size()];
			
			for (int i = 0; i < tagIntList.size(); i++) {

				int tag = tagIntList.get(i);
				
				tags[i] = tag;
			}
			
			byte[] value = mEmvL2.getEmvApi().getKernelData(tags,1024);
			
			data = value;
			
		}else if(nMode == 2) {
			
			return getTermConfig(pTag);
		}

		return data;
	}
	
	/**
	 * 获取TLV数据 按DF35中的标签读取
	 * @param vValue
	 * @return
	 */
	public byte[] getTLVData(byte[] vValue){
		// DF35 in the input TLV holds the tags to read, and they are read from the kernel (mode
		// 1).
		Map<String, String> map = TlvUtil.tlvToMap(vValue);
		String tag = map.get("DF35");
		byte[] tagData = StringUtil.hexStr2Bytes(tag);
		return getTag(tagData, 1);
	}
	
	/**
	 * 设置TLV数据
	 */
	public boolean setTag(byte[] vTag, byte[] vValue) {
		// The same vValue is written to every listed tag, stopping at the first non-zero kernel
		// return. An empty tag list leaves errcode at -1 and returns false.
		List<Integer> tagIntList = Tlv.getAllTag(vTag);

		if (tagIntList == null) {
			return false;
		}

		int errcode = -1;
		for (int j = 0; j < tagIntList.size(); j++) {
			byte[] value = vValue;
			int tag = tagIntList.get(j);
			int ret = getEmvApi().setKernelData(tag, value);

			errcode = ret;

			if (errcode != 0) {
				break;
			}
		}

		return errcode == 0 ? true : false;
	}

	/**
	 * 获取AID
	 */
	public String[] getAID() {

		if (mEmvL2 == null) {
			return null;
		}

		// Each stored AID is packed by AidParamPacket and returned as hex. Returns null when there
		// are no AIDs or no kernel.
		int nAids = mEmvL2.getEmvApi().getAidsNum();

		if (nAids <= 0) {
			return null;
		}

		String[] names = new String[nAids];

		for (int i = 0; i < nAids; i++) {

			EmvAid aid = mEmvL2.getEmvApi().getAid(i);

			AidParamPacket packet = new AidParamPacket(aid);

			byte[] aidpacket = packet.packet();

			names[i] = StringUtil.byte2HexStr(aidpacket);
		}

		return names;
	}

	/**
	 * 获取RID
	 */
	public String[] getRID() {

		if (mEmvL2 == null) {
			return null;
		}

		// Same as getAID for CAPKs, each packed by CapkPacket.
		int nAids = mEmvL2.getEmvApi().getCapksNum();

		if (nAids <= 0) {
			return null;
		}

		String[] names = new String[nAids];

		for (int i = 0; i < names.length; i++) {

			EmvCapk capk = mEmvL2.getEmvApi().getCapk(i);

			CapkPacket packet = new CapkPacket(capk);

			byte[] capkpacket = packet.packet();

			names[i] = StringUtil.byte2HexStr(capkpacket);
		}

		return names;
	}
	

	/**
	 * 操作aid 
	 * 1 清空 2 添加 3 删除
	 */
	public boolean operateAID(byte isClear, String vValue) throws SDKException {

		if (mEmvL2 == null) {
			return false;
		}

		// Mode 2 (add) with an empty value throws. Mode 1 clears, mode 2 parses vValue with
		// AidParamConvert, and mode 3 deletes the AID given as hex. Any other mode returns false.
		if(isClear == 2 && StringUtil.isEmpty(vValue)){
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);//参数错误
		}
		
		boolean ret = false;

		int errCode = 0;

		switch (isClear) {
		case 0x01: {// 清空
			errCode = mEmvL2.clearAids();

			break;
		}
		case 0x02: {// vValue 添加
			AidParamConvert aidConvert = new AidParamConvert(vValue);
			EmvAid aid = aidConvert.getData();
			errCode = mEmvL2.addAid(aid);

			break;
		}
		case 0x03: {// vValue 删除
			if (StringUtil.isEmpty(vValue)) {
				return false;
			}

			byte[] value = StringUtil.hexStr2Bytes(vValue);
			errCode = mEmvL2.getEmvApi().deleteAid(value);

			break;
		}
		default:
			return false;
		}
		

		// 操作成功后重新初始化内核
		if (errCode == 0) {
			if (context == null || packageName == null) {
				return false;
			}
			errCode = init(context, packageName);
		}
		
		if (errCode != 0) {
			ret = false;
		} else {
			ret = true;
		}

		return ret;
	}

	/**
	 * 操作RID
	 * 1 清空 2 添加 3 删除
	 */
	public boolean operateRID(byte isClear, String vValue) throws SDKException{

		// Modes match operateAID. Mode 3 needs a TLV holding both 9F06 (RID) and 9F22 (index). An
		// unknown mode leaves errCode at -1 and returns false.
		if (mEmvL2 == null) {
			return false;
		}
		
		if(isClear == 2 && StringUtil.isEmpty(vValue)){
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);//参数错误
		}
		
		int errCode = -1;

		switch (isClear) {
		case 0x01: {// 清空
			errCode = mEmvL2.clearCapks();

			break;
		}
		case 0x02: {
			CapkConvert capkConvert = new CapkConvert(vValue);
			EmvCapk capk = capkConvert.getCapk();
			errCode = mEmvL2.addCapk(capk);

			break;
		}
		case 0x03: {// vValue 9F06 9F22

			if (StringUtil.isEmpty(vValue)) {
				return false;
			}

			Map<String, String> map = TlvUtil.tlvToMap(vValue);
			String strRid = map.get("9F06");
			String strIndex = map.get("9F22");

			if (TextUtils.isEmpty(strRid) || TextUtils.isEmpty(strIndex)) {
				return false;
			}

			byte[] rid = StringUtil.hexStr2Bytes(strRid);
			// The index is parsed as decimal text: "09" gives 9, while a hex digit such as "0A"
			// makes Integer.valueOf throw NumberFormatException.
			int index = Integer.valueOf(strIndex);
			errCode = mEmvL2.getEmvApi().deleteCapk(rid, index);
			break;
		}
		default:
			break;
		}

		// 操作成功后重新初始化内核
		if (errCode == 0) {
			if (context == null || packageName == null) {
				return false;
			}
			errCode = init(context, packageName);
		}
		
		return errCode == 0 ? true : false;
	}

	/**
	 * 内核返回值转换为结果码
	 */
	private String escape(int ret) {
		// Codes not listed fall back to "FF". For example, -7 gives "FC", 3 gives "03" and -2
		// gives "FF".
		String code = RESULT_CODE_FAILD;
		switch (ret) {
		case -3312:
			code = RESULT_INVALID_SEQ;
			break;
		case -3310:
		case -1703:
		case -1326:
		case -13:
		case -7:
			code = RESULT_CODE_CANCEL;
			break;
		case -2105:
		case -14:
			code = RESULT_CODE_OTHER_INTERFACE;
			break;
		case -1904:
			code = RESULT_CODE_SCRIPT_FAIL;
			break;
		case -1504:
			code = RESULT_CODE_COMMAND_FAIL;
			break;
		case -1444:
			code = RESULT_CODE_GPO_FAIL;
			break;
		case -1333:
			code = RESULT_CODE_APP_BLOCK;
			break;
		case -1332:
			code = RESULT_CODE_CARD_BLOCK;
			break;
		case -1328:
		case -1322:
			code = RESULT_CODE_CANDIDATELIST_EMPTY;
			break;
		case -1321:
			code = RESULT_CODE_CARD_REMOVED;
			break;
		case -3:
			code = RESULT_CODE_PARA_ERR;
			break;
		case -1:
			code = RESULT_CODE_FAILD;
			break;
		case 0:
			code = RESULT_CODE_SUCCESS;
			break;
		case 1:
			code = RESULT_CODE_ACCEPT;
			break;
		case 2:
			code = RESULT_CODE_REFUSE;
			break;
		case 3:
			code = RESULT_CODE_IC_ONLINE;
			break;
		case 9:
			code = RESULT_CODE_SUCCESS_CARDLOG;
			break;
		case 12:
			code = RESULT_CODE_SUCCESS_IC_BALANCE;
			break;
		case 13:
			code = RESULT_CODE_SUCCESS_EC_OFFLINE_ACCEPT;
			break;
		case 14:
			code = RESULT_CODE_SUCCESS_EC_OFFLINE_REFUSE;
			break;
		case 15:
			code = RESULT_CODE_RF_QPBOC_ONLINE;
			break;
		case 17:
			code = RESULT_CODE_SUCCESS_RF_BALANCE;
			break;
		default:
			break;
		}
		return code;
	}

	/**
	 * 获取终端配置
	 * @param pTag
	 * @return 标签对应的tlv 未设置时返回null
	 */
	private byte[] getTermConfig(byte[] pTag){
		// Matches the whole pTag, as hex and ignoring case, against a single tag and returns a
		// one-entry TLV of the stored value. Returns null for an unknown tag or an empty value.
		if(mEmvL2 == null){
			Log.e(TAG, "mEmvL2 not inited");
			return null;
		}
		EmvTermConfig termConfig = mEmvL2.getEmvApi().getTermConfig();
		String temp = StringUtil.byte2HexStr(pTag);
		Map<String,String> map = new HashMap<String, String>();
		
		Log.d(TAG,"getTermConfig:"+termConfig.toString());
		Log.d(TAG,"configTag:"+temp);
		if(termConfig != null){
			/*
			 * 国家代码
			 */ 
			if ("9F1A".equalsIgnoreCase(temp)) {
				String countryCode = "";
				byte[] value = termConfig.getCountryCode();
				if(value != null){
					countryCode = StringUtil.byte2HexStr(value);
				}
				
				if (!TextUtils.isEmpty(countryCode)) {
					map.put("9F1A", countryCode);
					return TlvUtil.mapToTlv(map);
				}

			}
			
			/*
			 * 终端能力 9F33
			 */
			else if ("9F33".equalsIgnoreCase(temp)) {
				String capability = "";
				byte[] value = termConfig.getCapability();
				if(value != null){
					capability = StringUtil.byte2HexStr(value);
				}
				
				if (!TextUtils.isEmpty(capability)) {
					map.put("9F33", capability);
					return TlvUtil.mapToTlv(map);
				}

			}
			
			/*
			 * Merchant Category Code 9F15
			 */
			else if ("9F15".equalsIgnoreCase(temp)) {
				String cateCode = "";
				byte[] value = termConfig.getMerchCateCode();
				if(value != null){
					cateCode = StringUtil.byte2HexStr(value);
				}
				
				if (!TextUtils.isEmpty(cateCode)) {
					map.put("9F15", cateCode);
					return TlvUtil.mapToTlv(map);
				}

			}

			/*
			 * 商户标识 9F16
			 */
			else if ("9F16".equalsIgnoreCase(temp)) {
				String id = "";
				byte[] value = termConfig.getMerchId();
				if(value != null){
					id = StringUtil.byte2HexStr(value);
				}
				
				if (!TextUtils.isEmpty(id)) {
					map.put("9F16", id);
					return TlvUtil.mapToTlv(map);
				}

			}

			/*
			 * 商户名称 9F4E
			 */
			else if ("9F4E".equalsIgnoreCase(temp)) {
				String name = "";
				byte[] value = termConfig.getMerchName();
				if(value != null){
					name = StringUtil.byte2HexStr(value);
				}
				
				if (!TextUtils.isEmpty(name)) {
					map.put("9F4E", name);
					return TlvUtil.mapToTlv(map);
				}

			}
			
			/*
			 * 终端标识 9F1C
			 */
			else if ("9F1C".equalsIgnoreCase(temp)) {
				String tid = "";
				byte[] value = termConfig.getTermId();
				if(value != null){
					tid = StringUtil.byte2HexStr(value);
				}
				
				if (!TextUtils.isEmpty(tid)) {
					map.put("9F1C", tid);
					return TlvUtil.mapToTlv(map);
				}

			}
			
			/*
			 * 终端类型 9F35
			 */
			else if ("9F35".equalsIgnoreCase(temp)) {
				// The terminal type and the two exponents are numbers turned into decimal text, so
				// they are never empty and are always returned.
				String type = termConfig.getTermType()+"";
				
				if (!TextUtils.isEmpty(type)) {
					map.put("9F35", type);
					return TlvUtil.mapToTlv(map);
				}

			}

			
			/*
			 * 终端参考货币代码 9F3C
			 */
			else if ("9F3C".equalsIgnoreCase(temp)) {
				String czhb = "";
				byte[] value = termConfig.getReferCurrCode();
				if(value != null){
					czhb = StringUtil.byte2HexStr(value);
				}
				
				if (!TextUtils.isEmpty(czhb)) {
					map.put("9F3C", czhb);
					return TlvUtil.mapToTlv(map);
				}

			}

			/*
			 * 终端参考货币指数 9F3D
			 */
			else if ("9F3D".equalsIgnoreCase(temp)) {
				String czhbzs = "";
				int value = termConfig.getReferCurrExp();
				
				czhbzs += value;
				
				if (!TextUtils.isEmpty(czhbzs)) {
					map.put("9F3D", czhbzs);
					return TlvUtil.mapToTlv(map);
				}

			}

			/*
			 * 交易货币代码 5F2A
			 */
			else if ("5F2A".equalsIgnoreCase(temp)) {
				String jyhb = "";
				byte[] value = termConfig.getTransCurrCode();
				if(value != null){
					jyhb = StringUtil.byte2HexStr(value);
				}
				
				if (!TextUtils.isEmpty(jyhb)) {
					map.put("5F2A", jyhb);
					return TlvUtil.mapToTlv(map);
				}

			}
			
			/*
			 * 交易货币指数 5F36
			 */
			else if ("5F36".equalsIgnoreCase(temp)) {
				String jyhbzs = "";
				int value = termConfig.getTransCurrExp();
				jyhbzs += value;
				
				if (!TextUtils.isEmpty(jyhbzs)) {
					map.put("5F36", jyhbzs);
					return TlvUtil.mapToTlv(map);
				}

			}

			/*
			 * 终端扩展能力 9F40
			 */
			else if ("9F40".equalsIgnoreCase(temp)) {
				String expCap = "";
				byte[] value = termConfig.getExtCapability();
				if(value != null){
					expCap = StringUtil.byte2HexStr(value);
				}
				
				if (!TextUtils.isEmpty(expCap)) {
					map.put("9F40", expCap);
					return TlvUtil.mapToTlv(map);
				}

			}
		}

		return null;
	}
	
	/**
	 * Returns null while the kernel is uninitialised; setTag calls it without checking.
	 */
	public EmvApi getEmvApi() {
		if (mEmvL2 != null) {
			return mEmvL2.getEmvApi();
		}
		return null;
	}
	
	/**
	 * 解析一条卡片日志
	 */
	public ICCardLog parseLog(byte[] data){
		// 9F02 and 9F03 go through CommonUtil.unformatAmount. Date, time, country, currency and
		// counter are kept as hex text. The first byte of 9C becomes the type. For the merchant
		// name, every "00" is removed from the hex, and the rest is converted by BCD and decoded
		// as GBK.
		ICCardLog log = new ICCardLog();
		Map<String,String> map = new HashMap<String, String>();
		
		map = TlvUtil.tlvToMap(data);
		
		String amount = map.get("9F02");
		log.setTransAmount(CommonUtil.unformatAmount(amount));
		
		String amout = map.get("9F03");
		log.setOtherAmount(CommonUtil.unformatAmount(amout));
		
		log.setTransDate(map.get("9A"));
		log.setTransTime(map.get("9F21"));
		log.setTermCountryCode(map.get("9F1A"));
		log.setTransCurrencyCode(map.get("5F2A"));
		log.setTransCount(map.get("9F36"));
		
		String strType = map.get("9C");
		
		byte[] type = null;
		if(strType != null){
			type = StringUtil.hexStr2Bytes(strType);
		}
		
		log.setTransTypeInt(type[0]);
		
		String name = map.get("9F4E").replace("00", "");
		if(!StringUtil.isEmpty(name)){
			byte[] bsNameByte = HexUtil.toBCD(name);
			name = StringUtil.byteToGBK(bsNameByte);
		}else {
			name = "";
		}
		log.setMerchantName(name);
		
		return log;
	}

	/**
	 * 查询电子现金余额
	 * 
	 * @return 9F79/9F51 第一电子现金余额及货币代码，DF79/DF71 第二电子现金余额及货币代码，无余额时为null
	 */
	public Map<String, String> getECBalance(byte type) {
		
		
		// The kernel runs with a synchronous callback, and the method returns whatever
		// processResult left in balanceMap. Results 17 and 12 fill it; a negative balance means
		// that purse is absent; an empty map becomes null. Balances are twelve zero-padded digits,
		// so 1500 gives "000000001500".
		balanceMap = null;
		mEmvL2.startQueryECBalanceProcess(type, new SyncEmvCallback() {
			
			@Override
			public void processResult(int resultCode) {
				
				if (resultCode == 17 || resultCode == 12) {
					balanceMap = new HashMap<String, String>();
					long balance = mEmvL2.getECBalance(false);

					if (balance >= 0) {
						byte[] currency = mEmvL2.getCurrencyCode(false);

						String value = String.format(Locale.US, "%012d", balance);// 金额
						
						balanceMap.put("9F79", value);
						balanceMap.put("9F51",StringUtil.byte2HexStr(currency));//货币代码
					} else {
						Log.d("", "第一电子现金不存在");
					}
					
					// 第二电子现金余额
					balance = mEmvL2.getECBalance(true);
					
					if (balance >= 0) {
						String value1 = String.format(Locale.US, "%012d", balance);// 金额
						byte[] currency = mEmvL2.getCurrencyCode(true);
						
						balanceMap.put("DF79", value1);
						balanceMap.put("DF71",StringUtil.byte2HexStr(currency));
					} else {
						Log.d("", "第二电子现金不存在");
					}
				}
				
				if(balanceMap != null && balanceMap.isEmpty()){
					balanceMap = null;
				}
			}
			
			// Every other kernel question gets a fixed answer (0 or null) and is never passed to a
			// caller.
			@Override
			public int onVerifyOfflinePin(byte pinTypeCode, int offlinePinRetryCount) {
				return 0;
			}
			
			@Override
			public EmvOnlineResult onOnlineProc() {
				return null;
			}
			
			@Override
			public EmvCallbackGetPinResult getPin(int pinTypeCode, int offlinePinRetryCount) {
				return null;
			}
			
			@Override
			public int confirmEC() {
				return 0;
			}
			
			@Override
			public int certConfirm(int certType, byte[] certNumber) {
				return 0;
			}
			
			@Override
			public int aidSelect(EmvAidCandidate[] aids, int times) {
				return 0;
			}
			
			@Override
			public int accountTypeSelect() {
				return 0;
			}
			
			@Override
			public EmvRiskManageResult termRiskManager(byte[] pan, int panSn) {
				return null;
			}
			
			@Override
			public int panCofirm(byte[] pan) {
				return 0;
			}
			
			@Override
			public int lcdMsg(byte[] title, byte[] msg, boolean isLargeContent, int timeout) {
				return 0;
			}
			
			@Override
			public int issuerReference(byte[] referParam) {
				return 0;
			}
		});
		
		return balanceMap;
	}
}
