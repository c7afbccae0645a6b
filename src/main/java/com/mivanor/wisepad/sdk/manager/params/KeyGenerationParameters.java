/*
 * Carries a Random and a strength for key generators; both are set once in the constructor and
 * afterwards only read through the getters.
 */
package com.mivanor.wisepad.sdk.manager.params;

import java.util.Random;

public class KeyGenerationParameters
{
    private Random random;
    private int strength;

    public KeyGenerationParameters(Random random, int strength, String seed)
    {
        this.random = random;
        this.strength = strength;
    }

    public Random getRandom()
    {
        return random;
    }

    public int getStrength()
    {
        return strength;
    }
}
