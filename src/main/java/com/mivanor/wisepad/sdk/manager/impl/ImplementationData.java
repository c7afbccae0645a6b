/*
 * A replaceable singleton factory that builds a fresh ImplData of the same kind as a given
 * prototype; setInstance swaps the factory that every later getInstance call returns.
 */
package com.mivanor.wisepad.sdk.manager.impl;

import com.mivanor.wisepad.sdk.manager.impl.data.DataImpl;
import com.mivanor.wisepad.sdk.manager.impl.data.MetaDataImpl;
import com.mivanor.wisepad.sdk.manager.impl.data.RepositoryImpl;

public class ImplementationData
{
    private static ImplementationData instance = new ImplementationData();

    protected ImplementationData()
    {
    }

    public static ImplementationData getInstance()
    {
        return instance;
    }

    public static void setInstance(ImplementationData id)
    {
        instance = id;
    }

    /**
     * The checks run in the order RepositoryImpl, MetaDataImpl, DataImpl, and the first match
     * wins; any other ImplData, or null, yields null.
     */
    public ImplData createImplementation(ImplData implData)
    {
        ImplData impl = null;
        if(implData instanceof RepositoryImpl)
            impl = new RepositoryImpl();
        else
        if(implData instanceof MetaDataImpl)
            impl = new MetaDataImpl();
        else
        if(implData instanceof DataImpl)
            impl = new DataImpl();
        return impl;
    }
}
