/*
 * Calls RAONKHandler's static encryption helpers directly, and reaches its instance helpers from
 * listeners that the servlet fires during live requests. Listener results are put into a map and
 * asserted only after the request returns. Any exception inside a listener is stored under
 * "exception" and checked first.
 */
package com.galvilio.kupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvilio.kupload.event.BeforeUploadEventListener;
import com.galvilio.kupload.event.CustomRequestEventListener;
import com.galvilio.kupload.util.EventVo;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * RAONKHandler's public helpers as an integrator calls them (the instance ones from event code,
 * on the handler the event hands over), and the monitor's key-file check.
 */
public class HandlerApiTest extends HandlerTestBase {

	@Test
	public void stringsAndFilesComeBackAfterEncryption() throws Exception {
		// Non-ASCII text round-trips with an explicit key longer than sixteen characters, and the
		// one-argument pair round-trips with no key given.
		String strCoded = RAONKHandler.getEncryptString("한글 text", "a key longer than sixteen");
		assertFalse(strCoded.isEmpty());
		assertEquals("한글 text", RAONKHandler.getDecryptString(strCoded, "a key longer than sixteen"));
		assertEquals("plain", RAONKHandler.getDecryptString(RAONKHandler.getEncryptString("plain")));

		// A repeating byte pattern of (i * 31) mod 256, so the encrypted file can be compared byte
		// for byte with the original.
		byte[] content = new byte[70000];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) (i * 31);
		}
		for (String strMode : new String[] {"aes128", "aes256"}) {
			File file = new File(root, strMode + ".bin");
			Files.write(file.toPath(), content);
			// Both modes take the same 32-character key. encryptFile rewrites the file in place,
			// which the inequality check below confirms.
			assertEquals("[OK]", RAONKHandler.encryptFile(strMode, "0123456789abcdef0123456789abcdef", file.getPath()));
			assertFalse(java.util.Arrays.equals(content, Files.readAllBytes(file.toPath())));
			File copy = new File(root, strMode + ".copy");
			// The four-argument decryptFile writes the plain bytes to a separate copy; the
			// three-argument form then decrypts the file in place.
			assertEquals("[OK]", RAONKHandler.decryptFile(strMode, "0123456789abcdef0123456789abcdef", file.getPath(), copy.getPath()));
			assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
			assertEquals("[OK]", RAONKHandler.decryptFile(strMode, "0123456789abcdef0123456789abcdef", file.getPath()));
			assertArrayEquals(content, Files.readAllBytes(file.toPath()));
		}
	}

	@Test
	public void eventCodeReachesTheHandlerHelpers() throws Exception {
		final File file = new File(root, "abc.txt");
		Files.write(file.toPath(), "abc".getBytes("UTF-8"));
		final Map<String, String> seen = new HashMap<String, String>();
		event.addCustomRequestEventListener(new CustomRequestEventListener() {
			public void customRequestEvent(EventVo e) {
				try {
					RAONKHandler upload = e.getUpload();
					seen.put("param", upload.getParameterValue("k14")[0]);
					seen.put("custom", upload.getCustomValue()[0]);
					seen.put("mode", upload.getRequestMode());
					// "1" and "2" pick the hash kind, and the expected values below are fixed
					// digests of the three bytes "abc".
					seen.put("md5", upload.hashValueExtract(file.getPath(), "1"));
					seen.put("hmac", upload.hashValueExtract(file.getPath(), "2", "testkey"));
					seen.put("error", upload.getCustomErrorMessage("901", "no entry"));
					// The returned URL is fetched with nothing added, so it must carry everything
					// the download needs.
					seen.put("url", upload.getDownloadUrl(strHandlerUrl, "g-1", file.getPath(), "c.k_1", "127.0.0.1"));
					upload.logAdd("INFO", "from event");
				} catch (Exception ex) {
					seen.put("exception", ex.toString());
				}
			}
		});
		get(k00("kc", "c900", "k14", "name.txt", "k21", "custom value"));

		assertEquals(null, seen.get("exception"));
		assertEquals("name.txt", seen.get("param"));
		assertEquals("custom value", seen.get("custom"));
		// A c900 request reports an empty request mode.
		assertEquals("", seen.get("mode"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", seen.get("md5"));
		assertEquals("18d4b626110a0888a07326e49a70a259029542fc9b4a91e977c5b5ddac6cc710", seen.get("hmac"));
		String[] error = decode(seen.get("error"));
		assertEquals("[FAIL]", error[0]);
		assertEquals("901|no entry", error[1]);

		String strUrl = seen.get("url");
		// The cache key is URL-encoded with '.' and '_' escaped as well, giving %2E and %5F.
		assertTrue(strUrl, strUrl.startsWith(strHandlerUrl + "?cache_key=c%2Ek%5F1&k00="));
		Answer download = send(strUrl, null, null);
		assertEquals(200, download.status);
		assertArrayEquals("abc".getBytes("UTF-8"), download.body);
	}

	@Test
	public void monitorChecksTheTransferKeyFile() throws Exception {
		byte[] content = "monitored".getBytes("UTF-8");
		final Map<String, String> seen = new HashMap<String, String>();
		event.addBeforeUploadEventListener(new BeforeUploadEventListener() {
			public void beforeUploadEvent(EventVo e) {
				seen.put("mode", e.getUpload().getRequestMode());
			}
		});
		String[] prepare = decode(get(k00("kc", "c01", "k12", "guid-mon", "k13", String.valueOf(content.length), "k14", "m.txt", "k05", "0", "k17", "")).text());
		String strPath = prepare[1];
		// A "-" in the fourth field means the server kept the client's guid.
		String strGuid = prepare[3].equals("-") ? "guid-mon" : prepare[3];
		// km00=t1 ties the chunk and the later downloads to the file [basic].t1.raon.tmp under the
		// temp folder.
		String[] fields = new String[] {"k00", coded("kc", "c02", "k12", strGuid, "k26", strPath, "k19", "0", "k27", "1", "km00", "t1")};

		// Before that file exists, the chunk is refused with code 210 and the download with HTTP
		// 401.
		String strMissing = multipart(null, fields, content, null).text();
		assertTrue(decode(strMissing)[1], decode(strMissing)[1].startsWith("210|"));
		Answer download = get(k00("kc", "c11", "k26", strPath, "k31", "m.txt", "k12", "dl-m", "km00", "t1"));
		assertEquals(401, download.status);

		File key = new File(root, "upload/raonktemp/[basic].t1/[basic].t1.raon.tmp");
		key.getParentFile().mkdirs();
		// An empty file is enough for the same chunk, end request and download to succeed.
		key.createNewFile();
		assertEquals("[OK]", bare(multipart(null, fields, content, null)));
		assertEquals("[OK]", decode(get(k00("kc", "c03", "k12", strGuid)).text())[0]);
		assertArrayEquals(content, get(k00("kc", "c11", "k26", strPath, "k31", "m.txt", "k12", "dl-m", "km00", "t1")).body);
		// The before-upload listener saw mode "Upload" on the accepted chunk.
		assertEquals("Upload", seen.get("mode"));
	}
}
