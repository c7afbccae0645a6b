/*
 * Wraps a Bouncy Castle triple-DES block cipher, which uses PKCS7 padding by default, to encrypt
 * and decrypt byte arrays or streams under one key per instance. Each constructor sets key first
 * and then calls InitCiphers, which builds an encrypting cipher and a decrypting cipher from that
 * key. All four transform methods pass data through the shared buf and obuf arrays and the two
 * cipher objects, so one instance must not be used by two threads at once. The string constructor
 * lays the caller's bytes over the end of a random key, and getSuppressedKey hands back the random
 * part in front of them.
 */
package com.mivanor.wisepad.sdk.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

public class DESede_BC {
    PaddedBufferedBlockCipher encryptCipher;
    PaddedBufferedBlockCipher decryptCipher;
    /**
     * At most 8 bytes are read per pass, so processBytes or doFinal emits no more than two blocks,
     * far below obuf's 512 bytes.
     */
    byte buf[];
    byte obuf[];
    byte key[];
    /**
     * Holds the number of caller-supplied bytes at the end of key; it is 0 unless the string
     * constructor was used, in which case getSuppressedKey returns the whole key.
     */
    int paddingKeyLen;

    public DESede_BC()
    {
        buf=new byte[8];
        obuf=new byte[512];
        key=null;
        paddingKeyLen=0;
        // Uses a fixed key from a string constant, so every instance built this way shares the
        // same key.
        key = "SECRET_1SECRET_2SECRET_3".getBytes();
        InitCiphers();
    }

    public DESede_BC(String s)
        throws Exception
    {
        buf = new byte[8];
        obuf = new byte[512];
        key = null;
        paddingKeyLen = 0;
        Random rnd = new SecureRandom();
        StringBuffer key = new StringBuffer();
        int intKey;
        int count = 0;
        do {
            if(count >= 24)
                break;
            // nextInt(126) gives 0..125, and only values above 32 are kept, so every character is
            // printable ASCII from 33 to 125. Each therefore encodes to exactly one UTF-8 byte,
            // which makes the key 24 bytes long.
            intKey = rnd.nextInt(126);
            if(intKey > 32)
            {
                key.append((char)intKey);
                count++;
            }
        } while(true);
        try
        {
            this.key = key.toString().getBytes("UTF-8");
        }
        catch(Exception exception) { }
        // A string longer than 24 bytes is rejected. Otherwise its bytes overwrite the end of the
        // random key, so an 8-byte string replaces bytes 16..23 and leaves 16 random bytes in
        // front.
        if(s.getBytes("UTF-8").length > 24)
        {
            throw new Exception("Invalid Key length");
        } else
        {
            byte paddingKeyByte[] = s.getBytes("UTF-8");
            paddingKeyLen = paddingKeyByte.length;
            System.arraycopy(paddingKeyByte, 0, this.key, this.key.length - paddingKeyByte.length, paddingKeyByte.length);
            InitCiphers();
            return;
        }
    }

    /**
     * Copies keyBytes so that later changes to the caller's array do not reach the key;
     * DESedeEngine takes 16- or 24-byte keys and throws from InitCiphers for any other length.
     */
    public DESede_BC(byte keyBytes[])
    {
        buf = new byte[8];
        obuf = new byte[512];
        key = null;
        paddingKeyLen = 0;
        key = new byte[keyBytes.length];
        System.arraycopy(keyBytes, 0, key, 0, keyBytes.length);
        InitCiphers();
    }

    /**
     * With a 24-byte key and an 8-byte string this returns a new array holding the first 16 random
     * bytes.
     */
    public byte[] getSuppressedKey()
    {
        byte d[] = new byte[key.length - paddingKeyLen];
        System.arraycopy(key, 0, d, 0, key.length - paddingKeyLen);
        return d;
    }

    /**
     * Builds a random 24-byte key the same way the string constructor does, ready for the
     * byte-array constructor; it reads and changes no instance state.
     */
    public static byte[] getBytes()
    {
        byte keyBytes[] = null;
        Random rnd = new SecureRandom();
        StringBuffer key = new StringBuffer();
        int intKey;
        int count = 0;
        do {
            if(count >= 24)
                break;
            intKey = rnd.nextInt(126);
            if(intKey > 32)
            {
                key.append((char)intKey);
                count++;
            }
        } while(true);
        try
        {
            keyBytes = key.toString().getBytes("UTF-8");
        }
        catch(Exception exception) { }
        return keyBytes;
    }

    /**
     * Must run after key is set. Each cipher is initialised only here, and doFinal resets it
     * afterwards, so the same instance serves message after message.
     */
    private void InitCiphers()
    {
        encryptCipher = new PaddedBufferedBlockCipher(new DESedeEngine());
        encryptCipher.init(true, new KeyParameter(key));
        decryptCipher = new PaddedBufferedBlockCipher(new DESedeEngine());
        decryptCipher.init(false, new KeyParameter(key));
    }

    /**
     * Drops any partial block left by an unfinished or failed operation, so the next call starts
     * from an empty buffer.
     */
    public void ResetCiphers()
    {
        if(encryptCipher != null)
            encryptCipher.reset();
        if(decryptCipher != null)
            decryptCipher.reset();
    }

    /**
     * Resets the cipher so that a broken stream leaves no buffered bytes behind, then rethrows the
     * I/O failure as an unchecked exception.
     */
    private static void abortStream(PaddedBufferedBlockCipher cipher, IOException e)
    {
        cipher.reset();
        throw new IllegalStateException(e.getMessage(), e);
    }

    public void encrypt(InputStream in, long len, OutputStream out)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException, DataLengthException, IllegalStateException, InvalidCipherTextException
    {
        int bytes_read;
        int bytes_written;
        // Reads until in.read returns -1 and writes each chunk's output as it comes. doFinal then
        // adds the padded last block, and out is flushed but not closed.
        while(true) { 
            try
            {
                if((bytes_read = in.read(buf)) >= 0)
                {
                    bytes_written = encryptCipher.processBytes(buf, 0, bytes_read, obuf, 0);
                    out.write(obuf, 0, bytes_written);
                    continue;
                }
                bytes_written = encryptCipher.doFinal(obuf, 0);
                out.write(obuf, 0, bytes_written);
                out.flush();
                break;
            }
            catch(IOException ioException) { abortStream(encryptCipher, ioException); }
            break;
        }
    }

    public byte[] encrypt(byte plainBytes[])
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException, DataLengthException, IllegalStateException, InvalidCipherTextException
    {
        ByteArrayInputStream bais;
        ByteArrayOutputStream baos;
        bais = null;
        baos = null;
        byte encryptedBytes[] = null;
        try
        {
            bais = new ByteArrayInputStream(plainBytes);
            baos = new ByteArrayOutputStream();
            int bytes_read;
            int bytes_written;
            // The array goes through in 8-byte chunks. Output is always a whole number of blocks
            // and at least one byte longer than the input: 5 bytes give 8, 8 bytes give 16, and an
            // empty array gives 8.
            while((bytes_read = bais.read(buf)) >= 0)
            {
                bytes_written = encryptCipher.processBytes(buf, 0, bytes_read, obuf, 0);
                baos.write(obuf, 0, bytes_written);
            }
            bytes_written = encryptCipher.doFinal(obuf, 0);
            baos.write(obuf, 0, bytes_written);
            encryptedBytes = baos.toByteArray();
            baos.flush();
        }
        catch(IOException ioException) { }
        finally
        {
            try
            {
                if(bais != null)
                    bais.close();
                if(baos != null)
                    baos.close();
            }
            catch(Exception ex)
            {
                return encryptedBytes;
            }
        }
        return encryptedBytes;
    }

    public void decrypt(InputStream in, long len, OutputStream out)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException, DataLengthException, IllegalStateException, InvalidCipherTextException
    {
        int bytes_read;
        int bytes_written;
        // Padding is checked and removed only in doFinal, so the last plaintext bytes appear only
        // once the end of input is reached.
        while(true) { 
            try
            {
                if((bytes_read = in.read(buf)) >= 0)
                {
                    bytes_written = decryptCipher.processBytes(buf, 0, bytes_read, obuf, 0);
                    out.write(obuf, 0, bytes_written);
                    continue;
                }
                bytes_written = decryptCipher.doFinal(obuf, 0);
                out.write(obuf, 0, bytes_written);
                out.flush();
                break;
            }
            catch(IOException ioException) { abortStream(decryptCipher, ioException); }
            break;
        }
    }

    public byte[] decrypt(byte encryptedBytes[])
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException, DataLengthException, IllegalStateException, InvalidCipherTextException
    {
        ByteArrayInputStream bais;
        ByteArrayOutputStream baos;
        bais = null;
        baos = null;
        byte decryptedBytes[] = null;
        try
        {
            bais = new ByteArrayInputStream(encryptedBytes);
            baos = new ByteArrayOutputStream();
            int bytes_read;
            int bytes_written;
            // Input must be whole 8-byte blocks with valid padding under this key. Otherwise
            // doFinal throws DataLengthException or InvalidCipherTextException, and 16 bytes of
            // ciphertext from an 8-byte message give those 8 bytes back.
            while((bytes_read = bais.read(buf)) >= 0)
            {
                bytes_written = decryptCipher.processBytes(buf, 0, bytes_read, obuf, 0);
                baos.write(obuf, 0, bytes_written);
            }
            bytes_written = decryptCipher.doFinal(obuf, 0);
            baos.write(obuf, 0, bytes_written);
            decryptedBytes = baos.toByteArray();
            baos.flush();
        }
        catch(IOException ioException) { }
        finally
        {
            try
            {
                if(bais != null)
                    bais.close();
                if(baos != null)
                    baos.close();
            }
            catch(Exception ex)
            {
                return decryptedBytes;
            }
        }
        return decryptedBytes;
    }
}
