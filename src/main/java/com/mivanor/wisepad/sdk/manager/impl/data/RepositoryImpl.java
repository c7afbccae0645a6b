/*
 * Packs the password and the text into one string: the password through a MetaDataImpl, the text
 * through a DataImpl, both built by the ImplementationData factory, followed by the metadata
 * length. extractData splits the string apart again and passes the recovered password bytes to
 * DataImpl.extractData as its key.
 */
package com.mivanor.wisepad.sdk.manager.impl.data;

import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.manager.impl.ImplData;
import com.mivanor.wisepad.sdk.manager.impl.ImplementationData;

public class RepositoryImpl extends ImplData
{
    public static final String log_tab = "RepDataImpl=>";

    public RepositoryImpl()
    {
    }

    public String compressData(String s)
        throws Exception
    {
        String output = null;
        String combined = ImplementationData.getInstance().createImplementation(new MetaDataImpl()).compressData(ApplicationData.mPassword);
        int metaLen = combined.length();
        combined = combined + ImplementationData.getInstance().createImplementation(new DataImpl()).compressData(s);
        String sMetaLen = "";
        // extractData reads this length back from the last two characters.
        if(metaLen > 9)
        {
            sMetaLen = sMetaLen + metaLen;
        } else
        {
            sMetaLen = sMetaLen + '0' + metaLen;
        }
        combined = combined + sMetaLen;
        output = combined;
        return output;
    }

    @Override
    public String extractData(String s, byte[] key) throws Exception
    {
        String output = null;

        try
        {
            // Digits are read as character codes minus 48, so a trailing "37" means the first 37
            // characters are metadata.
            int tens = s.charAt(s.length() - 2) - 48;
            int units = s.charAt(s.length() - 1) - 48;
            int metaLen = units + tens * 10;
            byte metaData[] = new byte[s.length() - s.length() + metaLen];
            for(int k = 0; k < metaData.length; k++)
                metaData[k] = (byte)s.charAt(k);

            com.mivanor.wisepad.sdk.manager.impl.data.MetaDataImpl metaDataImpl = (MetaDataImpl)ImplementationData.getInstance().createImplementation(new MetaDataImpl());
            byte password[] = metaDataImpl.extractData(metaData);
            // The data part lies between the metadata and the two trailing length digits.
            byte data[] = new byte[(s.length() - metaLen) - 2];
            for(int k = 0; k < data.length; k++)
                data[k] = (byte)s.charAt(k + metaLen);

            com.mivanor.wisepad.sdk.manager.impl.data.DataImpl dataImpl = (DataImpl)ImplementationData.getInstance().createImplementation(new DataImpl());
            // The password from the metadata serves as the key; if it is a single byte, DataImpl
            // uses ApplicationData's password instead.
            byte result[] = DataImpl.extractData(data, password);
            output = new String(result);
        }
        catch(Exception e)
        {
            throw e;
        }
        return output;
    }
}
