/*
 * Serialises an EmvAid back into a TLV packet, using the same tags that AidParamConvert reads. The
 * constructor builds the whole Tlv eagerly, and packet() then encodes it. Some fields are always
 * written, some only when non-null, so a parse-then-pack round trip can add tags that the original
 * packet did not contain.
 */
package evretec.middleware.emvl2lib.emvl2convert;

import com.welbera.middleware.emvl2lib.EmvAid;
import evretec.middleware.tlv.Tlv;
import evretec.middleware.tlv.TlvUnit;

public class AidParamPacket {
	private Tlv tlv = null;

	/**
	 * 打包数据打包AID结构数据，获得打包结果
	 * @param aid 客制化的aid参数
	 */
	public AidParamPacket(EmvAid aid)
	{
		tlv = new Tlv();
		
		
        
        // The AID, version, the three TACs, floor limit and threshold are added unconditionally,
        // so these getters must return non-null arrays or reading length throws a
        // NullPointerException.
        tlv.add(new TlvUnit(0x9F06, aid.getAid().length, aid.getAid()));
        
        byte data[] = new byte[1];
        data[0] = aid.getAppSelIndicator();
        tlv.add(new TlvUnit(0xDF01, data.length, data));
        
		tlv.add(new TlvUnit(0x9F09, aid.getAppVer().length, aid.getAppVer()));
		tlv.add(new TlvUnit(0xDF11, aid.getTacDefault().length, aid.getTacDefault()));
		tlv.add(new TlvUnit(0xDF12, aid.getTacOnline().length, aid.getTacOnline()));
		tlv.add(new TlvUnit(0xDF13, aid.getTacDenial().length, aid.getTacDenial()));
		tlv.add(new TlvUnit(0x9F1B, aid.getFloorLimit().length, aid.getFloorLimit()));
		tlv.add(new TlvUnit(0xDF15, aid.getThresholdValue().length, aid.getThresholdValue()));
		
		// These optional fields are skipped when null, which matches the null defaults left by the
		// parser, so absent tags stay absent.
		if(aid.getEcLimit() != null)
			tlv.add(new TlvUnit(0x9F7B, aid.getEcLimit().length, aid.getEcLimit()));
		
		if(aid.getClOfflineLimit() != null)
			tlv.add(new TlvUnit(0xDF19, aid.getClOfflineLimit().length, aid.getClOfflineLimit()));
		
		if(aid.getClLimit() != null)
			tlv.add(new TlvUnit(0xDF20, aid.getClLimit().length, aid.getClLimit()));
		
		if(aid.getCvmLimit() != null)
			tlv.add(new TlvUnit(0xDF21, aid.getCvmLimit().length, aid.getCvmLimit()));
		
		if(aid.getTranscurrcode() != null)
			tlv.add(new TlvUnit(0x5F2A, aid.getTranscurrcode().length, aid.getTranscurrcode()));
		
		if(aid.getTermcountrycode() != null)
			tlv.add(new TlvUnit(0x9F1A, aid.getTermcountrycode().length, aid.getTermcountrycode()));
		
		if(aid.getCap() != null)
			tlv.add(new TlvUnit(0x9F33, aid.getCap().length, aid.getCap()));
		
		if(aid.getAddcap() != null)
			tlv.add(new TlvUnit(0x9F40, aid.getAddcap().length, aid.getAddcap()));
		
		if(aid.gettermTTQ() != null)
			tlv.add(new TlvUnit(0x9F66, aid.gettermTTQ().length, aid.gettermTTQ()));
		
		// Terminal type, both percentages and the online PIN flag are always written as one byte;
		// for example, a missing DF16 is parsed as 0 and emitted here as DF16 with value 0.
		data = new byte[1];
		data[0] = aid.getType();
		tlv.add(new TlvUnit(0x9F35, data.length, data));
		

		
		
		data = new byte[1];
		data[0] = aid.getMaxTargetPercent();
		tlv.add(new TlvUnit(0xDF16, data.length, data));
		
		data = new byte[1];
		data[0] = aid.getTargetPerent();
		tlv.add(new TlvUnit(0xDF17, data.length, data));
		
		
		// The DDOL and risk data must be non-null here, although the parser leaves them unset when
		// their tags are absent.
		tlv.add(new TlvUnit(0xDF14, aid.getDefaultDDOL().length, aid.getDefaultDDOL()));
		
		data = new byte[1];
		data[0] = aid.getIsSupportOnlinePin();
		tlv.add(new TlvUnit(0xDF18, data.length, data));
		
		tlv.add(new TlvUnit(0x9F1D, aid.getRiskManaData().length, aid.getRiskManaData()));
		

	}
	
	/**
	 * 获得打包结果
	 * @return  紧凑型结构数据
	 */
	public byte[] packet() {
		// Encodes the Tlv built in the constructor each time it is called.
		return tlv.packet();
	}	
	
}
