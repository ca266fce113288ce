package com.galvilio.kupload.util;

import org.apache.commons.codec.binary.Base64;

/**
 * Text form of the AES output of secure modes 2 and 4 and of the c00 answers: Base64, written in
 * the alphabet charSetBody + charSetBody in lower case + charSetTail (StaticVariables) in place of
 * A-Z a-z 0-9 + / =. The callers escape '+' as %2B after encode and undo it before decode.
 */
public class RaonCipher {
	private static final String strBase64CharSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

	public static String encode(byte[] pBytes) {
		return translate(Base64.encodeBase64String(pBytes), strBase64CharSet, getCharSet());
	}

	public static byte[] decode(String pText) {
		return Base64.decodeBase64(translate(pText, getCharSet(), strBase64CharSet));
	}

	private static String getCharSet() {
		return StaticVariables.charSetBody + StaticVariables.charSetBody.toLowerCase() + StaticVariables.charSetTail;
	}

	private static String translate(String pText, String pFrom, String pTo) {
		StringBuilder sbResult = new StringBuilder(pText.length());
		for (int i = 0; i < pText.length(); i++) {
			int iIndex = pFrom.indexOf(pText.charAt(i));
			sbResult.append(iIndex < 0 ? pText.charAt(i) : pTo.charAt(iIndex));
		}
		return sbResult.toString();
	}
}
