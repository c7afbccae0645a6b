/*
 * Produces a key of random bytes whose length is the parameters' strength, drawn from the
 * parameters' random source; init must run before generateKey.
 */
package com.mivanor.wisepad.sdk.manager.generators;

import com.mivanor.wisepad.sdk.manager.params.KeyGenerationParameters;

public class KeyGenerator extends BasicKeyGenerator
{
    public KeyGenerator()
    {
    }

    public void init(KeyGenerationParameters keygenparam)
    {
        super.params = keygenparam;
    }

    public byte[] generateKey()
    {
        byte key[] = new byte[super.params.getStrength()];
        super.params.getRandom().nextBytes(key);
        return key;
    }
}
