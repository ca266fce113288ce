// Stand-in for the outside crypto library (JCAOS), which can't be had here.
// It hands the work to BouncyCastle's org.bouncycastle.util.encoders.Base64.
package com.dreamsecurity.jcaos.util.encoders;

/**
 * Base64 decoding.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * Decodes Base64 text; whitespace (line breaks included) is skipped.
	 *
	 * @param pData Base64 text
	 * @return the decoded bytes
	 * @throws IllegalArgumentException when pData is null
	 * @throws org.bouncycastle.util.encoders.DecoderException (unchecked) when pData is not Base64
	 */
	public static byte[] decode(String pData) {
		if (pData == null) {
			throw new IllegalArgumentException("Base64.decode: no data (null)");
		}
		return org.bouncycastle.util.encoders.Base64.decode(pData);
	}
}
