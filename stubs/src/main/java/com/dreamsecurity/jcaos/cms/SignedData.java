// Stand-in for the outside crypto library (JCAOS), which can't be had here.
// It hands the work to BouncyCastle (CMSSignedData / CMSSignedDataParser and its
// signer-information verifier).
package com.dreamsecurity.jcaos.cms;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Collection;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

/**
 * A CMS (PKCS#7) SignedData, used to check a detached signature.
 */
public final class SignedData {

	private static final Provider BC_PROVIDER = new BouncyCastleProvider();

	private final byte[] encoded;

	private SignedData(byte[] pEncoded) {
		encoded = pEncoded;
	}

	/**
	 * Reads a CMS SignedData.
	 *
	 * @param pEncoded the DER ContentInfo holding the SignedData
	 * @return the SignedData
	 * @throws IOException when pEncoded is null or is not a CMS SignedData
	 */
	public static SignedData getInstance(byte[] pEncoded) throws IOException {
		if (pEncoded == null) {
			throw new IOException("no signed data given");
		}
		try {
			new CMSSignedData(pEncoded);
		} catch (CMSException | RuntimeException ex) {
			throw new IOException("not a CMS SignedData: " + ex, ex);
		}
		return new SignedData(pEncoded.clone());
	}

	/**
	 * Checks the signature over the bytes of pContent (read to its end, not closed). Every
	 * signer must verify with its certificate carried in the SignedData; the certificate is not
	 * checked against any trust anchor.
	 *
	 * @param pContent the signed content (the signature is detached from it)
	 * @throws IOException when pContent cannot be read
	 * @throws GeneralSecurityException (a SignatureException) when the signature does not verify,
	 *         there is no signer, or a signer's certificate is missing
	 */
	@SuppressWarnings("unchecked")
	public void verify(InputStream pContent) throws IOException, GeneralSecurityException {
		if (pContent == null) {
			throw new IOException("no content given to verify");
		}
		try {
			CMSSignedDataParser parser = new CMSSignedDataParser(
				new JcaDigestCalculatorProviderBuilder().setProvider(BC_PROVIDER).build(), new CMSTypedStream(pContent), encoded);
			parser.getSignedContent().drain();
			Store<X509CertificateHolder> certStore = parser.getCertificates();
			Collection<SignerInformation> signers = parser.getSignerInfos().getSigners();
			if (signers.isEmpty()) {
				throw new SignatureException("the signed data has no signer");
			}
			for (SignerInformation signer : signers) {
				Collection<X509CertificateHolder> certs = certStore.getMatches(signer.getSID());
				if (certs.isEmpty()) {
					throw new SignatureException("the signer's certificate is not in the signed data");
				}
				X509CertificateHolder cert = certs.iterator().next();
				if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC_PROVIDER).build(cert))) {
					throw new SignatureException("the signature does not verify");
				}
			}
		} catch (CMSException | OperatorCreationException | CertificateException | RuntimeException ex) {
			throw new SignatureException("the signature does not verify: " + ex, ex);
		}
	}
}
