package com.mivanor.wisepad.sdk.manager.impl.data;

import com.mivanor.wisepad.sdk.manager.impl.ImplData;

import java.util.Random;

import org.bouncycastle.util.encoders.Base64;

/**
 * Credential fields: two digits of a key-table index, then the Base64 of the value enciphered
 * under that table key. It needs no password, so it can carry one.
 */
public class MetaDataImpl extends ImplData
{
    public MetaDataImpl()
    {
    }

    @Override
    public String compressData(String s)
        throws Exception
    {
        int keyIndex = new Random().nextInt(99);
        byte data[] = Base64.encode(DataImpl.compressKeyData(s.getBytes("UTF-8"), keyIndex, 1));
        return (keyIndex > 9 ? "" : "0") + keyIndex + new String(data, "US-ASCII");
    }

    @Override
    public String extractData(String s, byte[] key)
        throws Exception
    {
        return new String(extractData(s.getBytes("US-ASCII")), "UTF-8");
    }

    public byte[] extractData(byte data[])
        throws Exception
    {
        int keyIndex = (data[0] - 48) * 10 + (data[1] - 48);
        byte cipher[] = new byte[data.length - 2];
        System.arraycopy(data, 2, cipher, 0, cipher.length);
        return DataImpl.compressKeyData(Base64.decode(cipher), keyIndex, 0);
    }
}
