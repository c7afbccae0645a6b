/*
 * Declares the pair of string transforms each data implementation provides: compressData, and
 * extractData, which also takes key bytes.
 */
package com.mivanor.wisepad.sdk.manager.impl;

public abstract class ImplData
{

    public ImplData()
    {
    }

    public abstract String compressData(String s)
        throws Exception;

    public abstract String extractData(String s, byte key[])
        throws Exception;
}
