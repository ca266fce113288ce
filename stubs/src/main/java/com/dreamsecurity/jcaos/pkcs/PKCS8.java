// Stand-in for the outside crypto library (JCAOS), which can't be had here.
// It hands the work to BouncyCastle (PKCS#8 EncryptedPrivateKeyInfo decryption: PBES2 with
// PBKDF2 and any cipher BouncyCastle knows, e.g. AES, ARIA or SEED in CBC mode, and the PKCS#12 PBE schemes).
package com.dreamsecurity.jcaos.pkcs;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

/**
 * Decrypts password-protected PKCS#8 private keys (EncryptedPrivateKeyInfo).
 */
public final class PKCS8 {

	private static final Provider BC_PROVIDER = new BouncyCastleProvider();

	private final char[] password;

	/**
	 * @param pPassword the key's password
	 */
	public PKCS8(String pPassword) {
		password = pPassword == null ? new char[0] : pPassword.toCharArray();
	}

	/**
	 * @param pPassword the key's password as bytes in the platform's default charset
	 *        (what String.getBytes() gives)
	 */
	public PKCS8(byte[] pPassword) {
		this(pPassword == null ? null : new String(pPassword));
	}

	/**
	 * Decrypts an encrypted PKCS#8 private key with the password given to the constructor.
	 *
	 * @param pEncryptedKey the EncryptedPrivateKeyInfo as DER, or as text: PEM
	 *        ("-----BEGIN ENCRYPTED PRIVATE KEY-----") or bare Base64
	 * @return the decrypted key
	 * @throws GeneralSecurityException when pEncryptedKey is missing or unreadable, its scheme is
	 *         unknown, or the password is wrong
	 */
	public PKCS8PrivateKeyInfo decrypt(byte[] pEncryptedKey) throws GeneralSecurityException {
		byte[] bDer = PKCS8PrivateKeyInfo.toDer(pEncryptedKey);
		byte[] bPlain;
		try {
			PKCS8EncryptedPrivateKeyInfo encryptedInfo = new PKCS8EncryptedPrivateKeyInfo(bDer);
			bPlain = encryptedInfo.decryptPrivateKeyInfo(
				new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC_PROVIDER).build(password)).getEncoded();
		} catch (PKCSException | IOException | RuntimeException ex) {
			throw new InvalidKeyException("cannot decrypt the PKCS#8 private key (wrong password or unknown scheme?): " + ex, ex);
		}
		return PKCS8PrivateKeyInfo.getInstance(bPlain);
	}
}
