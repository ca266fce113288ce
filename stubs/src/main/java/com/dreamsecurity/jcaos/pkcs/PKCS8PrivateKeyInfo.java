// Stand-in for the outside crypto library (JCAOS), which can't be had here.
// It hands the work to BouncyCastle (PKCS#8 parsing, PEM reading) and the JDK (KeyFactory).
package com.dreamsecurity.jcaos.pkcs;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * An unencrypted PKCS#8 private key (PrivateKeyInfo).
 */
public final class PKCS8PrivateKeyInfo {

	private final PrivateKey privateKey;

	private PKCS8PrivateKeyInfo(PrivateKey pPrivateKey) {
		privateKey = pPrivateKey;
	}

	/**
	 * Reads an unencrypted PKCS#8 private key.
	 *
	 * @param pKey the key as DER, or as text: PEM ("-----BEGIN PRIVATE KEY-----") or bare Base64
	 * @return the key
	 * @throws InvalidKeySpecException when pKey is null or is not a PKCS#8 private key the JDK can load
	 */
	public static PKCS8PrivateKeyInfo getInstance(byte[] pKey) throws InvalidKeySpecException {
		byte[] bDer = toDer(pKey);
		try {
			PrivateKeyInfo keyInfo = PrivateKeyInfo.getInstance(bDer);
			return new PKCS8PrivateKeyInfo(new JcaPEMKeyConverter().getPrivateKey(keyInfo));
		} catch (IOException | RuntimeException ex) {
			throw new InvalidKeySpecException("not a PKCS#8 private key: " + ex, ex);
		}
	}

	/**
	 * @return the key as a JDK private key (e.g. an RSA key, algorithm "RSA")
	 */
	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/**
	 * Key material as DER: bytes starting with a SEQUENCE tag are taken as DER; anything else is
	 * read as text, PEM (its first block) or bare Base64.
	 */
	static byte[] toDer(byte[] pKey) throws InvalidKeySpecException {
		if (pKey == null || pKey.length == 0) {
			throw new InvalidKeySpecException("no key data given");
		}
		if (pKey[0] == 0x30) {
			return pKey;
		}
		String strText = new String(pKey, StandardCharsets.US_ASCII);
		try {
			if (strText.contains("-----BEGIN ")) {
				PemReader pemReader = new PemReader(new StringReader(strText));
				try {
					PemObject pemObject = pemReader.readPemObject();
					if (pemObject == null) {
						throw new InvalidKeySpecException("no PEM block in the key text");
					}
					return pemObject.getContent();
				} finally {
					pemReader.close();
				}
			}
			return org.bouncycastle.util.encoders.Base64.decode(strText);
		} catch (IOException | RuntimeException ex) {
			throw new InvalidKeySpecException("key text is neither PEM nor Base64: " + ex, ex);
		}
	}
}
