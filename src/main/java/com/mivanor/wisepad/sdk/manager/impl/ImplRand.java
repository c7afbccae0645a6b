/*
 * Declares a source of random integers and random byte sequences.
 */
package com.mivanor.wisepad.sdk.manager.impl;

public abstract class ImplRand
{

    public ImplRand()
    {
    }

    public abstract int getRand(int i);

    public abstract byte[] getRandSequnce(int i);
}
