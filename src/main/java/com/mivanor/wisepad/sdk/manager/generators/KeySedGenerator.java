/*
 * Returns the inherited key array's entry at a given index as UTF-8 bytes; init stores the
 * parameters, but generateKey(int) does not read them.
 */
package com.mivanor.wisepad.sdk.manager.generators;

import com.mivanor.wisepad.sdk.manager.params.KeyGenerationParameters;

public class KeySedGenerator extends KeyGenerator
{

    public KeySedGenerator()
    {
    }

    public void init(KeyGenerationParameters keygenparam)
    {
        super.params = keygenparam;
    }

    /**
     * Any exception, such as an index outside the array, is swallowed and null is returned.
     */
    public byte[] generateKey(int index)
    {
        byte key[] = null;
        try
        {
            key = super.key[index].getBytes("UTF-8");
        }
        catch(Exception e)
        {
        }
        return key;
    }
}
