// Stand-in for the outside crypto library (JCAOS), which can't be had here.
// It hands the work to BouncyCastle's org.bouncycastle.util.encoders.Hex.
package com.dreamsecurity.jcaos.util.encoders;

/**
 * Hex decoding (upper or lower case digits).
 */
public final class Hex {

	private Hex() {
	}

	/**
	 * Decodes hex text; whitespace is skipped.
	 *
	 * @param pData hex text
	 * @return the decoded bytes
	 * @throws IllegalArgumentException when pData is null
	 * @throws org.bouncycastle.util.encoders.DecoderException (unchecked) when pData is not hex
	 *         or has an odd number of digits
	 */
	public static byte[] decode(String pData) {
		if (pData == null) {
			throw new IllegalArgumentException("Hex.decode: no data (null)");
		}
		return org.bouncycastle.util.encoders.Hex.decode(pData);
	}

	/**
	 * Decodes hex digits given as ASCII bytes; whitespace is skipped.
	 *
	 * @param pData hex digits as ASCII bytes
	 * @return the decoded bytes
	 * @throws IllegalArgumentException when pData is null
	 * @throws org.bouncycastle.util.encoders.DecoderException (unchecked) when pData is not hex
	 *         or has an odd number of digits
	 */
	public static byte[] decode(byte[] pData) {
		if (pData == null) {
			throw new IllegalArgumentException("Hex.decode: no data (null)");
		}
		return org.bouncycastle.util.encoders.Hex.decode(pData);
	}
}
