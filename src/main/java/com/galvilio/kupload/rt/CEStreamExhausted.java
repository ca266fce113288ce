/*
 * IOException subtype with no message or state, told apart from others only by its type.
 */
package com.galvilio.kupload.rt;

import java.io.IOException;

public class CEStreamExhausted extends IOException
{
    public CEStreamExhausted()
    {
    }
}
