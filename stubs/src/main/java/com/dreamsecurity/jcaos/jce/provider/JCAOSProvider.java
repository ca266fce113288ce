// Stand-in for the outside crypto library (JCAOS), which can't be had here.
// It hands the work to BouncyCastle: the RSA transformations and the ARIA and SEED
// ciphers below are BouncyCastle's own CipherSpi classes, served under the names
// the callers ask for.
package com.dreamsecurity.jcaos.jce.provider;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jcajce.provider.symmetric.ARIA;
import org.bouncycastle.jcajce.provider.symmetric.SEED;

/**
 * JCE provider named "JCAOS". It serves:
 * <ul>
 * <li>"RSA/ECB/PKCSV1_5Padding": RSA with PKCS#1 v1.5 padding;</li>
 * <li>"RSA/NONE/OAEP": RSA-OAEP with the JCE default parameters (SHA-1, MGF1 with SHA-1);</li>
 * <li>"ARIA" and "SEED" (any mode and padding BouncyCastle knows, e.g. "ARIA/CBC/PKCS5Padding").</li>
 * </ul>
 * The JDK has neither ARIA nor SEED, so once this provider is registered the provider-less
 * Cipher.getInstance("ARIA/CBC/PKCS5Padding") and Cipher.getInstance("SEED/CBC/PKCS5Padding")
 * find them here. Nothing else is served, so AES and the rest still come from the JDK.
 */
public final class JCAOSProvider extends Provider {

	private static final String PROVIDER_NAME = "JCAOS";

	private static final long serialVersionUID = 1L;

	private JCAOSProvider() {
		super(PROVIDER_NAME, 1.0, "JCAOS stand-in (RSA PKCS#1 v1.5 and OAEP, ARIA, SEED; work done by BouncyCastle)");
		// Full transformation names: Cipher.getInstance looks these up before the bare algorithm.
		put("Cipher.RSA/ECB/PKCSV1_5Padding", "org.bouncycastle.jcajce.provider.asymmetric.rsa.CipherSpi$PKCS1v1_5Padding");
		put("Cipher.RSA/NONE/OAEP", "org.bouncycastle.jcajce.provider.asymmetric.rsa.CipherSpi$OAEPPadding");
		put("Cipher.ARIA", AriaCipher.class.getName());
		put("Cipher.SEED", SeedCipher.class.getName());
	}

	/**
	 * Registers the "JCAOS" provider with java.security.Security, first in the provider list so
	 * that a provider-less request for ARIA or SEED gets this provider's ciphers even when
	 * BouncyCastle itself is registered too. Calling it again while the provider is registered
	 * does nothing.
	 *
	 * @param pFlag accepted for the callers' sake; the stand-in does not use it
	 */
	public static void installProvider(boolean pFlag) {
		synchronized (JCAOSProvider.class) {
			if (Security.getProvider(PROVIDER_NAME) == null) {
				Security.insertProviderAt(new JCAOSProvider(), 1);
			}
		}
	}

	/**
	 * BouncyCastle's ARIA cipher, except that update returns an empty array instead of null
	 * when no whole block comes out (the callers read the length of what update returns).
	 */
	public static final class AriaCipher extends ARIA.ECB {

		@Override
		protected byte[] engineUpdate(byte[] pInput, int pOffset, int pLength) {
			byte[] bOut = super.engineUpdate(pInput, pOffset, pLength);
			return bOut == null ? new byte[0] : bOut;
		}
	}

	/**
	 * BouncyCastle's SEED cipher, except that update returns an empty array instead of null
	 * when no whole block comes out (the callers read the length of what update returns).
	 */
	public static final class SeedCipher extends SEED.ECB {

		@Override
		protected byte[] engineUpdate(byte[] pInput, int pOffset, int pLength) {
			byte[] bOut = super.engineUpdate(pInput, pOffset, pLength);
			return bOut == null ? new byte[0] : bOut;
		}
	}
}
