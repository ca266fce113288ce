package com.galvilio.kupload.util;

import org.apache.commons.codec.binary.Base64;

/**
 * Text form of the AES output of secure modes 2 and 4: plain padded Base64. The callers escape
 * '+' as %2B after encode and undo it before decode.
 */
public class RaonCipher {
	public static String encode(byte[] pBytes) {
		return Base64.encodeBase64String(pBytes);
	}

	public static byte[] decode(String pText) {
		return Base64.decodeBase64(pText);
	}
}
