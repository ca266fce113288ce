/*
 * Uploads random content encrypted the way the client does and checks that the server stores the
 * decrypted bytes. settings() gives the server the private half of a class-wide RSA pair, as a DER
 * file or, for methods whose name contains "Password", as AES-encrypted PKCS#8 PEM with its
 * password. Each test fills both the content and the shared keyIv from a seeded Random; body()
 * encrypts with keyIv and k54() wraps keyIv under a public key, so both must run after the same
 * content() call. chunked() and integrated() send the two request forms, and stored() reads back
 * the file named in the answer.
 */
package com.galvilio.kupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/**
 * Encrypted uploads as the encrypting client sends them: k49=1 (hex of SEED/CBC, key in k54 by
 * RSA PKCS#1 v1.5, k53 signature) and k49=2 (ARIA/CBC, key in k54 by RSA-OAEP), each chunked
 * (c01, c02, c03) and in one request (k100; for k49=2 with the RAONK-Encoded header). The hex
 * bodies are larger than the server's read buffer. Key pair, key file and signatures are made here.
 */
public class EncryptedUploadTest extends HandlerTestBase {
	/**
	 * A single provider instance serves the SEED and ARIA ciphers and the PEM encryptor, and it is
	 * passed explicitly to each call.
	 */
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();
	/**
	 * Made once per class. The server's key comes from keyPair, while otherKeyPair wraps keys with
	 * a public key whose private half the server is never given.
	 */
	private static KeyPair keyPair;
	private static KeyPair otherKeyPair;

	@Rule
	public TestName testName = new TestName();

	/**
	 * Bytes 0 to 15 are the symmetric key and bytes 16 to 31 the IV. content() refills them, so
	 * each call changes the key used for everything sent after it.
	 */
	private final byte[] keyIv = new byte[32];
	/**
	 * The after-upload listener appends each signed-data check result in the order the events
	 * arrive.
	 */
	private final List<Integer> signedDataChecks = new ArrayList<Integer>();

	@BeforeClass
	public static void makeKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 2048-bit modulus is 256 bytes. That allows up to 214 bytes under OAEP with SHA-1 and
		// 245 under PKCS#1 v1.5, enough for 32 raw bytes or 64 hex characters.
		generator.initialize(2048);
		keyPair = generator.generateKeyPair();
		otherKeyPair = generator.generateKeyPair();
	}

	/** The server key as a DER key file, or (tests named *Password*) as encrypted PEM text with its password. */
	protected Map<String, String> settings() throws Exception {
		Map<String, String> params = super.settings();
		// The TestName rule wraps the @Before, so the method name is already set when startServer
		// calls settings().
		if (testName.getMethodName().contains("Password")) {
			StringWriter pem = new StringWriter();
			JcaPEMWriter writer = new JcaPEMWriter(pem);
			writer.writeObject(new JcaPKCS8Generator(keyPair.getPrivate(),
					new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_128_CBC).setProvider(BC).setPassword("secret".toCharArray()).build()));
			writer.close();
			params.put("customEncryptKeyString", pem.toString());
			params.put("customEncryptPassword", "secret");
		} else {
			File key = new File(root, "server.key");
			// getEncoded on an RSA private key yields its PKCS#8 DER encoding, the bytes written
			// to server.key.
			Files.write(key.toPath(), keyPair.getPrivate().getEncoded());
			params.put("customEncryptKeyPath", key.getAbsolutePath());
		}
		// Set to SEED for every test, including those that upload with k49=2.
		params.put("customEncryptAlgorithm", "SEED");
		return params;
	}

	@Test
	public void magicJsUploadsStoreDecryptedAndCheckSignature() throws Exception {
		event.addAfterUploadEventListener(e -> signedDataChecks.add(e.getSignedDataCheck()));
		byte[] content = content(300000);

		// 300000 bytes split at 200000. With padding the first chunk encrypts to 200016 bytes,
		// which becomes a hex body of 400032 characters.
		String[] end = chunked("1", content, "k53", sign(content));
		assertEquals("[OK]", end[0]);
		assertArrayEquals(content, stored(end));

		// The signature covers a one-byte array instead of the content, so the answer carries 600,
		// yet the decrypted file is still written to upload/x.bin. signedDataChecks then holds the
		// chunked upload's value followed by this one's: 1, 0.
		String[] whole = integrated("1", k54("1", keyPair.getPublic()), content, false, "k53", sign(new byte[] {1}));
		assertEquals("600|Signed data check error", whole[1]);
		assertArrayEquals(content, Files.readAllBytes(new File(root, "upload/x.bin").toPath()));
		assertEquals("[1, 0]", signedDataChecks.toString());
	}

	@Test
	public void cryptoUploadsStoreDecryptedWithPasswordKey() throws Exception {
		byte[] content = content(300000);

		String[] end = chunked("2", content);
		assertEquals("[OK]", end[0]);
		assertArrayEquals(content, stored(end));

		// With pEncoded true, the ARIA bytes go out Base64-encoded a second time, together with
		// the RAONK-Encoded header.
		String[] whole = integrated("2", k54("2", keyPair.getPublic()), content, true);
		assertEquals("[OK]", whole[0]);
		assertArrayEquals(content, stored(whole));
	}

	@Test
	public void wrongKeyAnswersErrorAndStoresNothing() throws Exception {
		byte[] content = content(1000);
		for (String strMode : new String[] {"1", "2"}) {
			// keyIv is wrapped for the other pair, which the server cannot unwrap, so both modes
			// answer with a 500 code.
			String[] answer = integrated(strMode, k54(strMode, otherKeyPair.getPublic()), content, false);
			assertEquals("[FAIL]", answer[0]);
			assertTrue(answer[1], answer[1].startsWith("500|"));
		}
		// Counts regular files anywhere under upload, temp folders included; zero means neither
		// mode left even a partial file.
		assertEquals(0, Files.walk(root.toPath().resolve("upload")).filter(Files::isRegularFile).count());
	}

	private byte[] content(int pSize) {
		// Seeding with the size makes each size give the same content and keyIv on every run.
		// Content is drawn first, so swapping the two calls changes both values.
		Random random = new Random(pSize);
		byte[] content = new byte[pSize];
		random.nextBytes(content);
		random.nextBytes(keyIv);
		return content;
	}

	/** c01, then two c02 (each chunk encrypted on its own, the first one larger than the server's buffer), then c03. */
	private String[] chunked(String pMode, byte[] pContent, String... pEndParameters) throws Exception {
		// The guid depends only on the mode, so each mode can be chunked once per server.
		String strGuid = "guid-" + pMode;
		String[] prepare = decode(get(k00("kc", "c01", "k12", strGuid, "k13", String.valueOf(pContent.length), "k14", "c.bin", "k05", "0", "k17", "")).text());
		String strPath = prepare[1];
		// For 300000 bytes the chunks are 0–199999 and 200000–299999, sent with k19 set to 0 and
		// then 200000, and k27 set to 1 and then 2.
		int iSplit = 200000;
		for (int i = 0; i < 2; i++) {
			// Each chunk is encrypted on its own with the same key and IV, so each c02 body
			// decrypts independently.
			byte[] chunk = i == 0 ? Arrays.copyOf(pContent, iSplit) : Arrays.copyOfRange(pContent, iSplit, pContent.length);
			Answer upload = multipart(null, new String[] {"k00", coded("kc", "c02", "k49", pMode, "k54", k54(pMode, keyPair.getPublic()), "k12", strGuid, "k26", strPath,
					"k19", String.valueOf(i * iSplit), "k27", String.valueOf(i + 1))}, body(pMode, chunk), null);
			assertEquals("<RAONK>[OK]</RAONK>", upload.text());
		}
		List<String> all = new ArrayList<String>(Arrays.asList("kc", "c03", "k49", pMode, "k12", strGuid));
		all.addAll(Arrays.asList(pEndParameters));
		// Extra end parameters, such as the k53 signature, are appended after the fixed ones.
		return decode(get(k00(all.toArray(new String[0]))).text());
	}

	/** One k100 request with the whole file, Base64 again with the RAONK-Encoded header when pEncoded. */
	private String[] integrated(String pMode, String pK54, byte[] pContent, boolean pEncoded, String... pParameters) throws Exception {
		// The guid and the name x.bin are fixed, so a second integrated call in one test reuses
		// both.
		List<String> all = new ArrayList<String>(Arrays.asList("kc", "c02", "k100", "1", "k49", pMode, "k54", pK54, "k12", "guid-k100", "k14", "x.bin", "k17", ""));
		all.addAll(Arrays.asList(pParameters));
		String[] fields = new String[] {"k00", coded(all.toArray(new String[0]))};
		if (pEncoded) {
			return decode(multipart(null, fields, Base64.getEncoder().encode(body(pMode, pContent)), null, "RAONK-Encoded", "1").text());
		}
		return decode(multipart(null, fields, body(pMode, pContent), null).text());
	}

	/** The stored file named in an end answer "name:path\f...". */
	private static byte[] stored(String[] pAnswer) throws Exception {
		// Takes the text after the first colon up to the first form feed, so for "c.bin:<path>\f…"
		// it returns the path. The name must therefore contain no colon.
		String strPath = pAnswer[1].substring(pAnswer[1].indexOf(':') + 1).split("\f")[0];
		return Files.readAllBytes(new File(strPath).toPath());
	}

	/** k49=1: hex of SEED/CBC; k49=2: ARIA/CBC, raw. */
	private byte[] body(String pMode, byte[] pData) throws Exception {
		// PKCS5Padding with a 16-byte block rounds up to the next multiple of 16 and adds a full
		// block when the length is already aligned, so 1000 bytes become 1008.
		String strAlgorithm = pMode.equals("1") ? "SEED" : "ARIA";
		Cipher cipher = Cipher.getInstance(strAlgorithm + "/CBC/PKCS5Padding", BC);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyIv, 0, 16, strAlgorithm), new IvParameterSpec(keyIv, 16, 16));
		byte[] encrypted = cipher.doFinal(pData);
		// Mode 1 sends the ciphertext as ASCII hex, twice its byte length; mode 2 sends it raw.
		return pMode.equals("1") ? Hex.toHexString(encrypted).getBytes("US-ASCII") : encrypted;
	}

	/** k49=1: Base64 of RSA PKCS#1 v1.5 over hex(key + IV); k49=2: hex of RSA-OAEP over key + IV. */
	private String k54(String pMode, PublicKey pKey) throws Exception {
		Cipher rsa = Cipher.getInstance(pMode.equals("1") ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, pKey);
		if (pMode.equals("1")) {
			// In mode 1 the RSA input is the 64 ASCII hex characters of keyIv, not its 32 raw
			// bytes.
			return Base64.getEncoder().encodeToString(rsa.doFinal(Hex.toHexString(keyIv).getBytes("US-ASCII")));
		}
		return Hex.toHexString(rsa.doFinal(keyIv));
	}

	/** A detached CMS signature over pContent, with its self-signed certificate inside. */
	private static String sign(byte[] pContent) throws Exception {
		X500Name name = new X500Name("CN=kupload test");
		// Self-signed with the same key pair; validity runs from one minute ago to one hour ahead
		// of the current clock.
		X509CertificateHolder cert = new JcaX509v1CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis() - 60000L),
				new Date(System.currentTimeMillis() + 3600000L), name, keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()), cert));
		generator.addCertificate(cert);
		// Passing false makes the signature detached, so the content is not embedded and is
		// checked against the uploaded bytes.
		return Base64.getEncoder().encodeToString(generator.generate(new CMSProcessableByteArray(pContent), false).getEncoded());
	}
}
