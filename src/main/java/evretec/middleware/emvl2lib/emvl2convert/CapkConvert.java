package evretec.middleware.emvl2lib.emvl2convert;

import com.welbera.middleware.emvl2lib.EmvCapk;
import com.welbera.middleware.emvl2lib.EmvRsaPubkey;
import com.welbera.middleware.emvl2lib.EmvSm2Pubkey;
import evretec.middleware.tlv.Tlv;
import evretec.middleware.tlv.TlvUnit;
import evretec.middleware.util.HexDump;

/**
 * Turns a TLV-encoded CA public key (hex, the tags CapkPacket writes) into an EmvCapk. DF07 = 4
 * marks an SM2 key, anything else RSA. The RID, index and key are required: without them getCapk
 * returns null.
 */
public class CapkConvert {
	private EmvCapk capk = null;

	public CapkConvert(String capkStr) {
		Tlv tlv = new Tlv();
		tlv.parse(HexDump.hexStringToByteArray(capkStr));
		TlvUnit rid = tlv.find(0x9F06), index = tlv.find(0x9F22), key = tlv.find(0xDF02);
		if (rid == null || index == null || index.getLen() < 1 || key == null) {
			return;
		}
		TlvUnit alg = tlv.find(0xDF07);
		boolean sm2 = alg != null && alg.getLen() >= 1 && alg.getValue()[0] == EmvCapk.CAPK_PK_ALGORITHM_SM2;
		TlvUnit exp = tlv.find(0xDF04);
		byte[] expValue = exp == null ? new byte[] { 0x03 } : exp.getValue();
		capk = new EmvCapk(value(tlv, 0xDF05), rid.getValue(), index.getValue()[0],
				sm2 ? new EmvSm2Pubkey(key.getValue(), expValue) : new EmvRsaPubkey(key.getValue(), expValue),
				value(tlv, 0xDF03));
	}

	private static byte[] value(Tlv tlv, int tag) {
		TlvUnit unit = tlv.find(tag);
		return unit == null ? new byte[0] : unit.getValue();
	}

	public EmvCapk getCapk() {
		return capk;
	}
}
