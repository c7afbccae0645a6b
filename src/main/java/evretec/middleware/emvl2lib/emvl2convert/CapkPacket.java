/*
 * Serialises an EmvCapk into a TLV packet: the RID, key index, expiry, hash, and the two algorithm
 * bytes, followed by key material whose meaning depends on the key type.
 */
package evretec.middleware.emvl2lib.emvl2convert;

import com.welbera.middleware.emvl2lib.EmvCapk;
import com.welbera.middleware.emvl2lib.EmvPubkeyType;
import evretec.middleware.tlv.Tlv;
import evretec.middleware.tlv.TlvUnit;

public class CapkPacket {
	private Tlv tlv = null;

	/**
	 * 打包数据打包CAPK结构数据，获得打包结果
	 * @param capk 客制化的capk参数
	 */
	public CapkPacket(EmvCapk capk)
	{
		tlv = new Tlv();
		
        // The RID uses tag 9F06, the same tag that AidParamPacket uses for the AID.
        tlv.add(new TlvUnit(0x9F06, capk.getRid().length, capk.getRid()));
        
        byte data[] = new byte[1];
        data[0] = capk.getIndex();
        tlv.add(new TlvUnit(0x9F22, data.length, data));
        
        tlv.add(new TlvUnit(0xDF05, capk.getExpiredDate().length, capk.getExpiredDate()));
        
        tlv.add(new TlvUnit(0xDF03, capk.getHashValue().length, capk.getHashValue()));
        
        data = new byte[1];
        data[0] = capk.getPkAlgorithm();
        tlv.add(new TlvUnit(0xDF07, data.length, data));
        
        data = new byte[1];
        data[0] = capk.getHashAlgorithm();
        tlv.add(new TlvUnit(0xDF06, data.length, data));
        
        
        // Tags DF02 and DF04 are shared: for RSA they carry the modulus and exponent, while any
        // other key type takes the SM2 branch and stores the public point and the curve parameter
        // flag.
        if (capk.getPubkey().getEmvType().equals(EmvPubkeyType.EMV_PK_RSA)) {
        	//RSA
        	tlv.add(new TlvUnit(0xDF02, capk.getRsaModulus().length, capk.getRsaModulus()));
        	
        	tlv.add(new TlvUnit(0xDF04, capk.getRsaExp().length, capk.getRsaExp()));
        	

        }else {
        	//SM2
			tlv.add(new TlvUnit(0xDF02, capk.getSm2KeyXY().length, capk.getSm2KeyXY()));
			
			tlv.add(new TlvUnit(0xDF04, capk.getSm2EccParamFlag().length, capk.getSm2EccParamFlag()));
        }
		
		
	}
	
	/**
	 * 获得打包结果
	 * @return  紧凑型结构数据
	 */
	public byte[] packet() {
		return tlv.packet();
	}	
}
