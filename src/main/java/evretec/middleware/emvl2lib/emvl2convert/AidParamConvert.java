/*
 * Turns a TLV-encoded AID parameter block, given either as raw bytes or as a hex string, into an
 * EmvAid object. Both constructors end in AidParamConvertEx, which parses the buffer once and
 * builds the EmvAid from the AID, selection indicator and version tags. It then passes the same
 * parsed Tlv to four private helpers, each of which reads one group of tags and hands them to a
 * single EmvAid setter. The helpers call methods on the aid field, so they can only run after that
 * object has been created. getData returns the result.
 */
package evretec.middleware.emvl2lib.emvl2convert;

import com.welbera.middleware.emvl2lib.EmvAid;
import evretec.middleware.tlv.Tlv;
import evretec.middleware.tlv.TlvUnit;
import evretec.middleware.util.HexDump;

public class AidParamConvert {
	private EmvAid aid = null;
	
	
	/**
	 * 构造函数
	 * @param aidParStr 十六进制字符串格式的AID参数
	 */
	public AidParamConvert(String aidParStr){
		// The hex string is converted to bytes first, so both constructors share one parsing path.
		byte[] aidPar = HexDump.hexStringToByteArray(aidParStr);
		AidParamConvertEx(aidPar);

	}
	
	public AidParamConvert(byte[] aidParBuff)
	{
		AidParamConvertEx(aidParBuff);
	}
	
	private void setLimit(Tlv aidTlv)
	{
		byte[] floor = null;
		byte[] ecLimit = null;
		byte[] clOfflinelimit = null;
		byte[] clLimit = null;
		byte[] cvmLimit = null;
		TlvUnit unit;
		
		// Every tag is optional: when find returns null the local keeps its null default, and
		// EmvAid receives null for that slot.
		unit = aidTlv.find(0x9F1B);//终端最低限额
		if(unit != null)
			floor = unit.getValue();
		
		unit = aidTlv.find(0x9F7B);//电子现金脱机累计余额上限
		if(unit != null)
			ecLimit = unit.getValue();
		
		
		unit = aidTlv.find(0xDF19);//非接脱机交易限额
		if(unit != null)
			clOfflinelimit = unit.getValue();
		
		unit = aidTlv.find(0xDF20);//非接触交易限额
		if(unit != null)
			clLimit = unit.getValue();
		
		unit = aidTlv.find(0xDF21);//非接触cvm限额
		if(unit != null)
			cvmLimit = unit.getValue();
		
		
		// The argument order differs from the lookup order: the contactless limit (DF20) comes
		// before the contactless offline limit (DF19).
		aid.setLimit(floor, ecLimit, clLimit, clOfflinelimit, cvmLimit);
	}
	
	private void setRandomTransactionParam(Tlv aidTlv)
	{
		byte[] thresholdValue = null;
		// Both percentages default to 0 when their tags are absent, and only the first byte of
		// each value is used.
		byte maxTargetPercent = 0;
		byte tarPerent = 0;
		TlvUnit unit;
		
		unit = aidTlv.find(0xDF15);//阀值
		if(unit != null)
			thresholdValue = unit.getValue();
		
		unit = aidTlv.find(0xDF16);//最大目标百分数
		if(unit != null)
			maxTargetPercent = unit.getValue()[0];
		
		unit = aidTlv.find(0xDF17);//目标百分数
		if(unit != null)
			tarPerent = unit.getValue()[0];
		
		aid.setRandomTransactionParam(thresholdValue, maxTargetPercent, tarPerent);
		
	}
	
	private void setTac(Tlv aidTlv)
	{
		byte[] denial  = null;
		byte[] tacDefault = null;
		byte[] tacOnline = null;
		TlvUnit unit;
		
		unit = aidTlv.find(0xDF11);//默认tac
		if(unit != null)
			tacDefault = unit.getValue();
		
		unit = aidTlv.find(0xDF12);//联机tac
		if(unit != null)
			tacOnline = unit.getValue();
		
		unit = aidTlv.find(0xDF13);//拒绝tac
		if(unit != null)
			denial = unit.getValue();
		
		// The arguments go in the order default, online, denial, which is not the DF11, DF12, DF13
		// lookup order.
		aid.setTac(tacDefault, tacOnline, denial);
		
	}
	
	private void setTermAbilities(Tlv aidTlv)
	{
		byte[] transcurrcode = null;
		byte[] termcountrycode = null;
		byte[] cap = null;
		byte[] addcap = null;
		// Terminal type defaults to 0, and only the first value byte of 9F35 is kept.
		byte type = 0;
		byte[] termTtq = null;
		TlvUnit unit;

		unit = aidTlv.find(0x5F2A);//交易货币代码
		if(unit != null)
			transcurrcode = unit.getValue();

		unit = aidTlv.find(0x9F1A);//终端国家代码
		if(unit != null)
			termcountrycode = unit.getValue();
		
		unit = aidTlv.find(0x9F33);//终端能力
		if(unit != null)
			cap = unit.getValue();
		
		unit = aidTlv.find(0x9F40);//终端附加能力
		if(unit != null)
			addcap = unit.getValue();
		
		unit = aidTlv.find(0x9F35);//终端类型
		if(unit != null)
			type = unit.getValue()[0];
		
		unit = aidTlv.find(0x9F66);//非接触终端交易属性
		if(unit != null)
			termTtq = unit.getValue();
		
		aid.setTermAbilities(transcurrcode, termcountrycode, cap, addcap, type, termTtq);

	}
	
	/**
	 * 解析AID参数数据包
	 * @param aidParBuff AID参数数据包
	 */
	public void AidParamConvertEx(byte[] aidParBuff)
	{
		byte[] aidValue = null;
		byte appSelInd = 0;
		byte[] appVer = null;
		// Online PIN support defaults to 1, so the setter receives 1 even when DF18 is missing.
		byte isOnlinePin = 1;
		
		byte[] defaultNetOldVer = new byte[]{0x00,0x00,0x00,0x10,0x00,0x00};
		
		
		Tlv aidTlv = new Tlv();
		aidTlv.parse(aidParBuff);
		

		TlvUnit unit;

		unit = aidTlv.find(0x9F06);//AID
		if(unit != null)
			aidValue = unit.getValue();

		unit = aidTlv.find(0xDF01);//APP选择标识符
		// The selection indicator is read only when the value has at least one byte; otherwise it
		// stays 0.
		if(unit != null && unit.getLen() >= 1)
			appSelInd = unit.getValue()[0];
		
		
		unit = aidTlv.find(0x9F09);//应用版本号
		if(unit != null)
			appVer = unit.getValue();

		// The EmvAid must exist at this point because every helper below calls setters on it.
		aid = new EmvAid(aidValue, appSelInd, appVer);
	
		
		setLimit(aidTlv);
		setTac(aidTlv);
		setRandomTransactionParam(aidTlv);
		setTermAbilities(aidTlv);
		
		// The DDOL and risk data setters run only when their tags are present, unlike the online
		// PIN flag, which is always set.
		unit = aidTlv.find(0xDF14);//默认ddol
		if(unit != null)
			aid.setDDOL(unit.getValue());
		
		unit = aidTlv.find(0xDF18);//是否支持联机pin
		if(unit != null)
			isOnlinePin = unit.getValue()[0];
		aid.setIsSupportOnlinePin(isOnlinePin);
		
		
		unit = aidTlv.find(0x9F1D);//风险管理数据
		if(unit != null)
			aid.setRiskManaData(unit.getValue());

		
	}
	
	/**
	 * 获得AId参数emv格式数据结构，操作emv参数流程的需要emv格式
	 * @return 返回EmvAid对象
	 */
	public EmvAid getData() {
		// Returns the object built during construction; a later public call to AidParamConvertEx
		// replaces it.
		return aid;
	}


	
}
