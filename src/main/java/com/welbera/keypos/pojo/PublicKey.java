/*
 * Holds a public key's parts as strings of two characters per byte and packs them into byte arrays
 * for adding or deleting that key. Callers fill the parts through the setters, then call one of
 * the three to...Data methods. Each method checks the string lengths first. On a failed check it
 * returns null and leaves the reason in errorMessage; otherwise it returns a newly allocated,
 * filled array. Nothing resets errorMessage, so it holds the last failure, not the outcome of the
 * last call.
 */
package com.welbera.keypos.pojo;

import com.welbera.keypos.Util.Util;

public class PublicKey {
  /**
   * Every string starts empty rather than null, so the length checks below need no null tests; rid
   * must be exactly 10 characters (5 bytes) to pass.
   */
  private String rid = "";
  private byte publicKeyIndex = 0;
  private String publicKeyModulus = "";
  private String publicKeyExponent = "";
  private String hash = "";
  private String expire = "";
  private String errorMessage = "";

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setHash(String hash) {
    this.hash = hash;
  }

  public void setPublicKeyExponent(String exp) {
    publicKeyExponent = exp;
  }

  public void setPublicKeyIndex(byte index) {
    publicKeyIndex = index;
  }

  public void setPublicKeyModulus(String modulus) {
    publicKeyModulus = modulus;
  }

  public void setRID(String rid) {
    this.rid = rid;
  }

  /**
   * Layout: rid, key index, two-byte count of the bytes that follow, the fixed bytes 0x01 and
   * 0x01, modulus length byte and modulus, exponent length byte and exponent, expire, then hash.
   */
  public byte[] toAddAPublicKeyData() {
    // len is computed before validation with integer division; for a 10-character rid,
    // 256-character modulus, 2-character exponent and 40-character hash it is
    // 5+1+2+1+1+1+128+1+1+20 = 161.
    int len = rid.length() / 2 + 1 + 2 + 1 + 1 + 1 + publicKeyModulus.length() / 2 + 1
        + publicKeyExponent.length() / 2 + hash.length() / 2;
    byte[] data = new byte[len];
    if (rid.length() != 10) {
      errorMessage = "rid length should be 10";
      return null;
    }
    // Odd lengths are refused because every copy below halves the character count, which would
    // drop the last character.
    if (publicKeyModulus.length() == 0 || publicKeyModulus.length() % 2 == 1) {
      errorMessage = "publicKeyModulus length error";
      return null;
    }
    if (publicKeyExponent.length() == 0 || publicKeyExponent.length() % 2 == 1) {
      errorMessage = "publicKeyExponent length error";
      return null;
    }
    if (hash.length() != 40) {
      errorMessage = "hash length should be 40";
      return null;
    }
    int index = 0;
    // rid
    System.arraycopy(Util.StringToBytes(rid), 0, data, index, rid.length() / 2);
    index = index + rid.length() / 2;
    // publicKeyIndex
    data[index++] = publicKeyIndex;
    // data length
    data[index++] = Util.getNumHigh(len - 4 - 4);
    data[index++] = Util.getNumLow(len - 4 - 4);
    // algorithmIndicator
    data[index++] = 0x01;
    // shaIndicator
    data[index++] = 0x01;
    // publicKeyModulus length
    data[index++] = Util.getNumLow(publicKeyModulus.length() / 2);
    System.arraycopy(Util.StringToBytes(publicKeyModulus), 0, data, index,
        publicKeyModulus.length() / 2);
    index = index + publicKeyModulus.length() / 2;
    // CAPPublicKeyExp_Length
    data[index++] = Util.getNumLow(publicKeyExponent.length() / 2);
    System.arraycopy(Util.StringToBytes(publicKeyExponent), 0, data, index,
        publicKeyExponent.length() / 2);
    index = index + publicKeyExponent.length() / 2;
    // expire starts empty and this class has no setter for it, so as shown this copies nothing and
    // index stays in step with len.
    System.arraycopy(Util.StringToBytes(expire), 0, data, index, expire.length() / 2);
    index = index + expire.length() / 2;
    // hash
    System.arraycopy(Util.StringToBytes(hash), 0, data, index, hash.length() / 2);
    index = index + hash.length() / 2;
    // Confirms the bytes written fill the array exactly as sized in len.
    if (index != len) {
      errorMessage = "data length error";
      return null;
    }
    return data;
  }

  /**
   * Same layout as toAddAPublicKeyData without the expire copy; while expire is empty both methods
   * return equal arrays for the same input.
   */
  public byte[] toAddAPublicKeyDataNew() {
    int len = rid.length() / 2 + 1 + 2 + 1 + 1 + 1 + publicKeyModulus.length() / 2 + 1
        + publicKeyExponent.length() / 2 + hash.length() / 2;
    byte[] data = new byte[len];
    if (rid.length() != 10) {
      errorMessage = "rid length should be 10";
      return null;
    }
    if (publicKeyModulus.length() == 0 || publicKeyModulus.length() % 2 == 1) {
      errorMessage = "publicKeyModulus length error";
      return null;
    }
    if (publicKeyExponent.length() == 0 || publicKeyExponent.length() % 2 == 1) {
      errorMessage = "publicKeyExponent length error";
      return null;
    }
    if (hash.length() != 40) {
      errorMessage = "hash length should be 40";
      return null;
    }
    int index = 0;
    // rid
    System.arraycopy(Util.StringToBytes(rid), 0, data, index, rid.length() / 2);
    index = index + rid.length() / 2;
    // publicKeyIndex
    data[index++] = publicKeyIndex;
    // data length
    data[index++] = Util.getNumHigh(len - 4 - 4);
    data[index++] = Util.getNumLow(len - 4 - 4);
    // algorithmIndicator
    data[index++] = 0x01;
    // shaIndicator
    data[index++] = 0x01;
    // publicKeyModulus length
    data[index++] = Util.getNumLow(publicKeyModulus.length() / 2);
    System.arraycopy(Util.StringToBytes(publicKeyModulus), 0, data, index,
        publicKeyModulus.length() / 2);
    index = index + publicKeyModulus.length() / 2;
    // CAPPublicKeyExp_Length
    data[index++] = Util.getNumLow(publicKeyExponent.length() / 2);
    System.arraycopy(Util.StringToBytes(publicKeyExponent), 0, data, index,
        publicKeyExponent.length() / 2);
    index = index + publicKeyExponent.length() / 2;
    // hash
    System.arraycopy(Util.StringToBytes(hash), 0, data, index, hash.length() / 2);
    index = index + hash.length() / 2;
    if (index != len) {
      errorMessage = "data length error";
      return null;
    }
    return data;
  }

  /**
   * Produces 6 bytes, the 5 rid bytes followed by the key index; the array is allocated before the
   * rid check and dropped on failure.
   */
  public byte[] toDeleteAPublicKeyData() {
    byte[] data = new byte[6];
    if (rid.length() != 10) {
      errorMessage = "rid length should be 10";
      return null;
    }
    System.arraycopy(Util.StringToBytes(rid), 0, data, 0, rid.length() / 2);
    data[0 + rid.length() / 2] = publicKeyIndex;
    return data;
  }
}
