/*
 * IOException subtype that carries only a message string and no other state.
 */
package com.galvilio.kupload.rt;

import java.io.IOException;

public class CEFormatException extends IOException
{
    public CEFormatException(String s)
    {
        super(s);
    }
}
