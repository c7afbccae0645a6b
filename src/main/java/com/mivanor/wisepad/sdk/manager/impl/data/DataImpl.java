/*
 * Encrypts text with a triple-DES key that has six password bytes spliced in at a random position,
 * and hides the rest of that key material in the cipher text, wrapped under a stored key chosen by
 * index. compressData builds the layout head, wrapped key, tail, nibble-coded header, header
 * length. The static extractData reads that layout from the end backwards, unwraps the key
 * material, re-inserts the password bytes and decrypts. compressKeyData is the wrap and unwrap
 * step both directions share, and the string extractData only converts characters to bytes and
 * decodes the result as UTF-8.
 */
package com.mivanor.wisepad.sdk.manager.impl.data;

import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.manager.generators.KeySedGenerator;
import com.mivanor.wisepad.sdk.manager.impl.ImplData;
import com.mivanor.wisepad.sdk.manager.params.KeyGenerationParameters;
import com.mivanor.wisepad.sdk.util.DESede_BC;

import java.util.Random;

import org.bouncycastle.util.encoders.Base64;

public class DataImpl extends ImplData
{
    public static final String log_tab = "DataImpl=>";

    public DataImpl()
    {
    }

    /**
     * Encrypts when encrypt is 1 and decrypts for any other value, under the UTF-8 bytes of the
     * stored key at keyIndex; generateKey(int) reads only the index, not the random source or
     * strength passed in.
     */
    public static byte[] compressKeyData(byte data[], int keyIndex, int encrypt)
        throws Exception
    {
        byte result[] = null;

        try
        {
            KeyGenerationParameters kgparam = new KeyGenerationParameters(new Random(), 24, "");
            KeySedGenerator skgen = new KeySedGenerator();
            skgen.init(kgparam);
            byte sedKey[] = skgen.generateKey(keyIndex);
            result = encrypt == 1 ? (new DESede_BC(sedKey)).encrypt(data) : (new DESede_BC(sedKey)).decrypt(data);
        }
        catch(Exception e)
        {
            throw e;
        }
        return result;
    }

    @Override
    public String compressData(String s)
        throws Exception
    {
        String output = null;

        try
        {
            // The last six bytes are dropped to form keyPart; key keeps its length and is refilled
            // below as keyPart plus the six password bytes.
            byte key[] = DESede_BC.getBytes();
            // key material without the six password bytes
            byte keyPart[] = new byte[key.length - 6 + key.length * 0];
            System.arraycopy(key, 0, keyPart, 0, keyPart.length);
            long seed = System.currentTimeMillis();
            Random r = new Random(seed);
            // passwordPos lies from 0 to keyPart.length - 8; for example a 24-byte key gives an
            // 18-byte keyPart and a position from 0 to 10.
            int passwordPos = r.nextInt(keyPart.length - 7 + keyPart.length * 0);

            // Only the first six characters are used, each narrowed to its low byte, so the
            // password needs at least six characters.
            String password = ApplicationData.mPassword;
            byte passwordBytes[] = new byte[key.length * 0 + 6];
            for(int k = 0; k < passwordBytes.length; k++)
                passwordBytes[k] = (byte)password.charAt(k);

            // splice the password bytes into the full key at the random position
            System.arraycopy(keyPart, 0, key, 0, passwordPos);
            System.arraycopy(passwordBytes, 0, key, passwordPos, passwordBytes.length);
            // The three copies refill key as keyPart before passwordPos, the six password bytes,
            // then the rest of keyPart, which is the order extractData rebuilds.
            System.arraycopy(keyPart, passwordPos, key, passwordPos + passwordBytes.length, keyPart.length - passwordPos);
            byte encodedKeyPart[] = Base64.encode(keyPart);
            // keyIndex runs from 0 to 98, so it always fits the two-digit header field.
            int keyIndex = r.nextInt(99);
            // The key material is Base64 encoded, encrypted under the stored key and Base64
            // encoded again; extractData undoes these steps in reverse order.
            byte wrappedKey[] = Base64.encode(compressKeyData(encodedKeyPart, keyIndex, 1));

            DESede_BC des = new DESede_BC(key);
            byte data[] = s.getBytes("UTF-8");

            data = Base64.encode(des.encrypt(data));
            Random r1 = new Random(System.currentTimeMillis());
            // splitLen is raised to at least 1, so tail holds 1 to data.length - 5 bytes and head
            // the rest; head.length is where the wrapped key starts in the output.
            int splitLen = r1.nextInt(data.length - 4 + keyPart.length * 0);

            if(splitLen == 0)
                splitLen = 1;
            // the wrapped key is inserted between these two parts of the cipher text
            byte head[] = new byte[data.length - splitLen];
            System.arraycopy(data, 0, head, 0, head.length);
            byte tail[] = new byte[data.length - data.length + splitLen];
            System.arraycopy(data, head.length, tail, 0, tail.length);

            String sKeyIndex = "";
            // Each numeric field is written as at least two digits, with a leading zero for 0 to
            // 9; larger values keep their own digit count.
            if(keyIndex > 9)
            {
                sKeyIndex = sKeyIndex + keyIndex;
            } else
            {
                sKeyIndex = sKeyIndex + '0' + keyIndex;
            }

            String sWrappedKeyLen = "";
            if(wrappedKey.length > 9)
            {
                sWrappedKeyLen = sWrappedKeyLen + wrappedKey.length;
            } else
            {
                sWrappedKeyLen = sWrappedKeyLen + '0' + wrappedKey.length;
            }

            String sHeadLen = "";
            if(head.length > 9)
            {
                sHeadLen = sHeadLen + head.length;
            } else
            {
                sHeadLen = sHeadLen + '0' + head.length;
            }

            String sPasswordPos = "";
            if(passwordPos > 9)
            {
                sPasswordPos = sPasswordPos + passwordPos;
            } else
            {
                sPasswordPos = sPasswordPos + '0' + passwordPos;
            }

            // fields is built only to measure its length, which becomes the last header field.
            String fields = sPasswordPos + sWrappedKeyLen + sHeadLen;
            String sFieldsLen = "";
            if(fields.length() > 9)
            {
                sFieldsLen = sFieldsLen + fields.length();
            } else
            {
                sFieldsLen = sFieldsLen + '0' + fields.length();
            }

            // The header order is keyIndex, passwordPos, wrapped key length, head length, fields
            // length; extractData reads the first three at fixed offsets and takes the head length
            // from the digits between them and the last two.
            String header = sKeyIndex + sPasswordPos + sWrappedKeyLen + sHeadLen + sFieldsLen;
            // each header character is written as its high and low nibble
            StringBuffer sb = new StringBuffer();
            for(int k = 0; k < header.length(); k++)
            {
                // Header characters are digits 0x30 to 0x39, so each becomes the high nibble 3
                // followed by its digit value; '7' becomes "37", doubling the header's length.
                byte b = (byte)header.charAt(k);
                sb.append((byte)(b >>> 4));
                sb.append((byte)(b & 0xf));
            }

            String sHeaderLen = "";
            if(sb.length() > 9)
            {
                sHeaderLen = sHeaderLen + sb.length();
            } else
            {
                sHeaderLen = sHeaderLen + '0' + sb.length();
            }

            // Every part is ASCII with one character per byte, which matches the per-character
            // narrowing in extractData.
            output = new String(head) + new String(wrappedKey) + new String(tail) + sb.toString() + sHeaderLen;
        }
        catch(Exception e)
        {
            throw e;
        }
        return output;
    }

    @Override
    public String extractData(String encData, byte[] key) throws Exception
    {
        String output = null;

        try
        {
            // Each character is narrowed to its low byte, matching the ASCII layout compressData
            // writes.
            byte data[] = new byte[encData.length()];
            for(int k = 0; k < data.length; k++)
                data[k] = (byte)encData.charAt(k);

            byte result[] = extractData(data, key);
            output = new String(result, "UTF-8");
        }
        catch(Exception e)
        {
            throw e;
        }
        return output;
    }

    public static byte[] extractData(byte data[], byte key[])
        throws Exception
    {
        byte result[] = null;

        try
        {
            // The last two bytes are digit characters giving the nibble-coded header length;
            // subtracting 48 gives a digit's value, so a trailing "22" means 22 characters and an
            // 11-byte header.
            int headerLen = data[data.length - 1] - 48 + (data[data.length - 2] - 48) * 10;
            byte header[] = new byte[headerLen >> 1];
            // rebuild each header character from its two nibble digits
            for(int k = 0; k < headerLen; k += 2)
            {
                // A digit character such as '3' shifted left four bits keeps 0x30, and '7' masked
                // with 0xf gives 7, so the pair "37" rebuilds '7'.
                byte high = (byte)(data[data.length - 2 - headerLen + k] << 4);
                byte low = (byte)(data[(data.length - 2 - headerLen + k) + 1] & 0xf);
                header[k / 2] = (byte)(high | low);
            }

            byte prefix[] = new byte[2];
            // keyIndex, passwordPos and the wrapped key length are the two-digit fields at header
            // offsets 0, 2 and 4.
            int keyIndex = (header[1] - 48) + (header[0] - 48) * 10;
            System.arraycopy(header, 0, prefix, 0, prefix.length);
            int passwordPos = (header[prefix.length + 1] - 48) + (header[prefix.length + 0] - 48) * 10;
            int wrappedKeyLen = (header[prefix.length * 2 + 1] - 48) + (header[prefix.length * 2 + 0] - 48) * 10;
            int wrappedKeyPos = 0;
            // The digits from offset 6 up to the final two-digit fields length form the head
            // length, read right to left with growing powers of ten; for header "07124412007", i
            // runs 8, 7, 6, giving 0 + 20 + 100 = 120.
            for(int i = header.length - 3; i > prefix.length * 3 - 1; i--)
            {
                int k = (1 + header.length - 3) - i;
                int product = 1;
                for(; k > 1; k--)
                    product *= 10;
                wrappedKeyPos += product * (header[i] - 48);
            }

            KeyGenerationParameters kgparam = new KeyGenerationParameters(new Random(), 24, "");
            KeySedGenerator skgen = new KeySedGenerator();
            skgen.init(kgparam);
            byte sedKey[] = skgen.generateKey(keyIndex);
            byte keyPart[] = new byte[wrappedKeyLen];
            System.arraycopy(data, wrappedKeyPos, keyPart, 0, keyPart.length);
            // Undoes the wrapping in compressData: Base64 decode, decrypt under the stored key at
            // keyIndex, Base64 decode again, leaving the key material without the password bytes.
            keyPart = Base64.decode(keyPart);
            keyPart = (new DESede_BC(sedKey)).decrypt(keyPart);
            keyPart = Base64.decode(keyPart);
            String password = ApplicationData.mPassword;
            byte fullKey[] = new byte[keyPart.length + 6 + keyPart.length * 0];
            byte passwordBytes[] = null;
            // A one-byte key selects the password from ApplicationData; any longer key supplies
            // its own first six bytes, so it needs at least six.
            if(key.length == 1)
            {
                passwordBytes = new byte[keyPart.length * 0 + 6];
                for(int k = 0; k < passwordBytes.length; k++)
                    passwordBytes[k] = (byte)password.charAt(k);

            }
            else
            {
                passwordBytes = new byte[keyPart.length * 0 + 6];
                System.arraycopy(key, 0, passwordBytes, 0, passwordBytes.length);
            }
            // This is the same splice as in compressData, so passwordPos must be the value stored
            // in the header.
            System.arraycopy(keyPart, 0, fullKey, 0, passwordPos);
            System.arraycopy(passwordBytes, 0, fullKey, passwordPos, passwordBytes.length);
            System.arraycopy(keyPart, passwordPos, fullKey, passwordPos + passwordBytes.length, keyPart.length - passwordPos);
            // The cipher text is data minus the wrapped key, the nibble header and its two-digit
            // length: the head bytes before wrappedKeyPos joined to the tail bytes after the
            // wrapped key.
            byte cipher[] = new byte[data.length - wrappedKeyLen - 2 - headerLen];
            System.arraycopy(data, 0, cipher, 0, wrappedKeyPos);
            System.arraycopy(data, wrappedKeyPos + wrappedKeyLen, cipher, wrappedKeyPos, data.length - wrappedKeyLen - 2 - headerLen - wrappedKeyPos);
            cipher = Base64.decode(cipher);
            DESede_BC des = new DESede_BC(fullKey);
            result = des.decrypt(cipher);
        }
        catch(Exception e)
        {
            throw e;
        }
        return result;
    }
}
