/*
 * Runs the cloud storage commands through the servlet and checks the answers and the objects left
 * under root/cloud/bucket. settings() adds init-params whose names start with Cloud, which
 * RAONKServlet gathers into the one map for setCloudInfo. restart stops and starts the server so
 * that a changed strCloudType or strAuthMethod reaches the servlet. Tests compare the fields of
 * the decoded answer, where field 0 is [OK] or [FAIL], or the raw body, headers and status.
 */
package com.galvilio.kupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galvilio.kupload.util.StaticVariables;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

/**
 * Cloud storage jobs (k46=2, CloudAuthMethod ServerDirect) through the servlet, with the
 * connector stand-in keeping the objects in a local folder (end point) under "bucket".
 */
public class CloudStorageTest extends HandlerTestBase {
	/**
	 * These are read by settings(); a test changes one and then calls restart. JUnit creates a new
	 * instance for each test, so a change does not carry over into other tests.
	 */
	protected String strCloudType = "s3";
	protected String strAuthMethod = "ServerDirect";

	protected Map<String, String> settings() throws Exception {
		Map<String, String> params = super.settings();
		// The end point is a local folder under root, and object() looks for stored files in its
		// bucket subfolder, so the two must agree on cloud/bucket.
		File endPoint = new File(root, "cloud");
		endPoint.mkdirs();
		// Every name here starts with Cloud, so applySettings collects them all into the cloud map
		// instead of looking for SettingVo setters.
		params.put("CloudType", strCloudType);
		params.put("CloudAuthMethod", strAuthMethod);
		params.put("CloudEndPoint", endPoint.getAbsolutePath());
		params.put("CloudBucket", "bucket");
		params.put("CloudAccessKeyId", "id");
		params.put("CloudSecretKey", "secret");
		return params;
	}

	/** Restarts the servlet with another cloud type. */
	protected void restart(String pCloudType) throws Exception {
		// strCloudType changes between the stop and the start, so the settings built for the new
		// start carry the new type.
		stopServer();
		strCloudType = pCloudType;
		startServer();
	}

	/**
	 * Maps an object key to its file, for example key docs/big.bin to
	 * root/cloud/bucket/docs/big.bin.
	 */
	protected File object(String pKey) {
		return new File(root, "cloud/bucket/" + pKey);
	}

	/** c01, the chunks (c02, split at pSplit) and c03; returns the c03 payload. */
	protected String[] upload(String pGuid, String pName, byte[] pContent, int pSplit) throws Exception {
		// The first request sends the content length in k13 and the name in k14; field 1 of its
		// decoded answer is the key that each chunk request must echo in k26.
		String[] prepare = decode(get(k00("kc", "c01", "k46", "2", "k12", pGuid, "k13", String.valueOf(pContent.length), "k14", pName, "k05", "0", "k17", "")).text());
		assertEquals("[OK]", prepare[0]);
		String strKey = prepare[1];
		// The offsets split the content in two. With 18 bytes and pSplit 7, chunk 1 is bytes 0 to
		// 6 at offset 0 and chunk 2 is bytes 7 to 17 at offset 7, numbered 1 and 2 in k27, with
		// lengths 7 and 11 in k48.
		int[] offsets = {0, pSplit, pContent.length};
		for (int i = 0; i < 2; i++) {
			byte[] part = java.util.Arrays.copyOfRange(pContent, offsets[i], offsets[i + 1]);
			Answer chunk = multipart(null, new String[] {"k00", coded("kc", "c02", "k46", "2", "k12", pGuid, "k26", strKey, "k19", String.valueOf(offsets[i]), "k27", String.valueOf(i + 1), "k48", String.valueOf(part.length))}, part, null);
			assertEquals("<RAONK>[OK]</RAONK>", chunk.text());
		}
		// Only this last request returns the joined result; each chunk answer is just the wrapped
		// [OK].
		return decode(get(k00("kc", "c03", "k46", "2", "k12", pGuid)).text());
	}

	@Test
	public void chunkedUploadJoinsObjectForS3AndAzure() throws Exception {
		byte[] content = "hello cloud upload".getBytes("UTF-8");
		// Each type gets a restart and its own guid, so every pass writes a separate object, named
		// after the guid with the original extension.
		for (String strType : new String[] {"s3", "s3v2", "azure"}) {
			restart(strType);
			String[] end = upload("guid-" + strType, "hello.txt", content, 7);
			assertEquals(strType, "[OK]", end[0]);
			// Field 1 pairs the original name with the stored key, joined by a colon and ended by
			// a form feed.
			assertEquals("hello.txt:guid-" + strType + ".txt\f", end[1]);
			assertArrayEquals(strType, content, Files.readAllBytes(object("guid-" + strType + ".txt").toPath()));
		}
	}

	@Test
	public void integratedAndEmptyUploadsStoreObjects() throws Exception {
		byte[] content = "whole file at once".getBytes("UTF-8");
		// k100 1 sends the whole file in one multipart request with no prepare step; the answer
		// carries the stored key and then, after two form feeds, the content length.
		Answer whole = multipart(null, new String[] {"k00", coded("kc", "c02", "k46", "2", "k100", "1", "k12", "guid-whole", "k14", "whole.txt", "k17", "")}, content, null);
		assertEquals("whole.txt:guid-whole.txt\f\f" + content.length, decode(whole.text())[1]);
		assertArrayEquals(content, Files.readAllBytes(object("guid-whole.txt").toPath()));

		// Empty uploads are expected under a yyyy/MM/dd folder for the current date, so the
		// expected key is built with the same pattern.
		String strToday = new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date());
		// c05 and c04 must each leave a zero-length object at that dated key.
		for (String strCommand : new String[] {"c05", "c04"}) {
			String[] empty = decode(get(k00("kc", strCommand, "k46", "2", "k12", "guid-" + strCommand, "k14", strCommand + ".txt")).text());
			assertEquals("[OK]", empty[0]);
			assertEquals(strCommand + ".txt:" + strToday + "/" + strCommand + ".txt\f", empty[1]);
			assertEquals(0, Files.size(object(strToday + "/" + strCommand + ".txt").toPath()));
		}
	}

	@Test
	public void deleteCancelsPendingUpload() throws Exception {
		for (String strType : new String[] {"s3", "azure"}) {
			restart(strType);
			// The prepare sets k13 to 4, and the single chunk then sends all four bytes, so a
			// pending upload exists before the delete request.
			String strKey = decode(get(k00("kc", "c01", "k46", "2", "k12", "guid-del", "k13", "4", "k14", "del.txt", "k05", "0", "k17", "")).text())[1];
			multipart(null, new String[] {"k00", coded("kc", "c02", "k46", "2", "k12", "guid-del", "k26", strKey, "k19", "0", "k27", "1", "k48", "4")}, "abcd".getBytes("UTF-8"), null);
			// After the delete, finishing the same guid must fail and no object may exist at the
			// key, for both s3 and azure.
			assertEquals(strType, "<RAONK>[OK]</RAONK>", get(k00("kc", "c07", "k46", "2", "k12", "guid-del")).text());
			assertEquals(strType, "[FAIL]", decode(get(k00("kc", "c03", "k46", "2", "k12", "guid-del")).text())[0]);
			assertFalse(strType, object(strKey).exists());
		}
	}

	/** Puts an object into the bucket folder as the stand-in keeps it. */
	protected byte[] putObject(String pKey, int pSize) throws Exception {
		byte[] content = new byte[pSize];
		// Seeding Random with the size makes the content the same on every run for a given size.
		new java.util.Random(pSize).nextBytes(content);
		object(pKey).getParentFile().mkdirs();
		Files.write(object(pKey).toPath(), content);
		return content;
	}

	@Test
	public void downloadPrepareSendRangeZipAndEnd() throws Exception {
		// 300000 bytes, so the range request starting at 262000 gets back a tail of 38000 bytes.
		byte[] content = putObject("docs/big.bin", 300000);
		putObject("docs/small.bin", 1000);

		// The prepare answer echoes the key in field 1 and the size in field 2; a key with no
		// object gives [FAIL].
		String[] prepare = decode(get(k00("kc", "c10", "k46", "2", "k30", "docs/big.bin", "k31", "big.bin", "k12", "dl-1")).text());
		assertEquals("docs/big.bin", prepare[1]);
		assertEquals("300000", prepare[2]);
		assertEquals("[FAIL]", decode(get(k00("kc", "c10", "k46", "2", "k30", "docs/none.bin", "k12", "dl-1")).text())[0]);

		Answer whole = get(k00("kc", "c11", "k46", "2", "k26", "docs/big.bin", "k31", "big.bin", "k12", "dl-1"));
		assertEquals(200, whole.status);
		assertArrayEquals(content, whole.body);
		// bytes=262000- asks for everything from that offset to the end of the object.
		Answer range = get(k00("kc", "c11", "k46", "2", "k26", "docs/big.bin", "k31", "big.bin", "k12", "dl-1"), "Range", "bytes=262000-");
		assertArrayEquals(java.util.Arrays.copyOfRange(content, 262000, content.length), range.body);

		// k100 1 with two k30/k31 pairs returns a single zip whose entries follow the request
		// order under the k31 names.
		Answer zip = get(k00("kc", "c11", "k46", "2", "k100", "1", "k30", "docs/big.bin", "k30", "docs/small.bin", "k31", "big.bin", "k31", "small.bin", "k12", "dl-2"));
		java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip.body));
		assertEquals("big.bin", zin.getNextEntry().getName());
		assertEquals("small.bin", zin.getNextEntry().getName());

		get(k00("kc", "c11", "k46", "2", "k26", "docs/small.bin", "k31", "small.bin", "k12", "dl-3", "k27", "0", "k03", "1"));
		// The expected field is an HMAC-SHA256 of the whole object, keyed with the first 11
		// characters of strServerVersion and written as 64 lower-case hex digits; %064x keeps any
		// leading zeros.
		javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
		mac.init(new javax.crypto.spec.SecretKeySpec(StaticVariables.strServerVersion.substring(0, 11).getBytes("UTF-8"), "HmacSHA256"));
		String strHash = String.format("%064x", new java.math.BigInteger(1, mac.doFinal(Files.readAllBytes(object("docs/small.bin").toPath()))));
		assertEquals(strHash, decode(get(k00("kc", "c12", "k46", "2", "k12", "dl-3", "k27", "0"), "X-raon-fdi", "1").text())[1]);
		final String[] ended = new String[1];
		// The listener is added after the earlier requests, so only the following c12 reaches it;
		// it keeps the first object key that the event carries.
		event.addAfterDownloadEventListener(e -> ended[0] = e.getDownloadFileObjectKey()[0]);
		assertEquals("<RAONK>[OK]</RAONK>", get(k00("kc", "c12", "k46", "2", "k12", "dl-1", "k26", "docs/big.bin", "k31", "big.bin")).text());
		assertEquals("docs/big.bin", ended[0]);
	}

	@Test
	public void openIntegratedOpenAndFileSizes() throws Exception {
		byte[] content = putObject("docs/view.txt", 300000);
		putObject("docs/other.txt", 12);

		// c14 streams the object; c16 with the same guid must then answer the wrapped [OK], and
		// c17 returns the object again by key.
		Answer open = get(k00("kc", "c14", "k46", "2", "k26", "docs/view.txt", "k31", "view.txt", "k12", "open-1"));
		assertArrayEquals(content, open.body);
		assertEquals("<RAONK>[OK]</RAONK>", get(k00("kc", "c16", "k12", "open-1")).text());
		assertArrayEquals(content, get(k00("kc", "c17", "k46", "2", "k30", "docs/view.txt", "k31", "view.txt")).body);

		// Sizes come back in request order, joined by form feeds.
		assertEquals("300000\f12", decode(get(k00("kc", "c22", "k46", "2", "k30", "docs/view.txt", "k30", "docs/other.txt")).text())[1]);
		// a key with no object keeps its place, empty
		assertEquals("\f12", decode(get(k00("kc", "c22", "k46", "2", "k30", "docs/none.txt", "k30", "docs/other.txt")).text())[1]);
	}

	@Test
	public void compressCheckFindsArchiveByContent() throws Exception {
		// A 1024-byte block with ustar at offset 257, where a tar header keeps its magic, so the
		// content reads as an archive whatever its name.
		byte[] tar = new byte[1024];
		System.arraycopy("ustar".getBytes("UTF-8"), 0, tar, 257, 5);
		for (String strType : new String[] {"s3", "azure"}) {
			restart(strType);
			object("docs").mkdirs();
			Files.write(object("docs/packed.bin").toPath(), tar);
			Files.write(object("docs/plain.bin").toPath(), "plain text, well compressible".getBytes("UTF-8"));
			// With k04 1 and k28 50, the tar object must report 0 both in the X-raon-civ header
			// and in field 3, while the plain text object reports 1.
			Answer packed = get(k00("kc", "c10", "k46", "2", "k30", "docs/packed.bin", "k12", "dl-1", "k04", "1", "k28", "50"));
			assertEquals(strType, "0", packed.header("X-raon-civ"));
			assertEquals(strType, "0", decode(packed.text())[3]);
			assertEquals(strType, "1", get(k00("kc", "c10", "k46", "2", "k30", "docs/plain.bin", "k12", "dl-1", "k04", "1", "k28", "50")).header("X-raon-civ"));
		}
	}

	@Test
	public void clientSideCloudCommandsAnswerWhatEventsSupply() throws Exception {
		// The listeners supply what the client-side commands return, and the StringBuilder records
		// the after events in the order they fire.
		final StringBuilder seen = new StringBuilder();
		event.addBeforeUploadEventListener(e -> {
			e.setPresignedUrl("http://localhost/put/" + e.getObjectKey());
			e.setObjectKeyTitleOnly(e.getObjectKeyTitleOnly() + "-1");
			e.setTempAccessKeyId("tmpId");
			e.setTempSecretKey("tmpSecret");
			e.setSessionToken("tmpToken");
		});
		event.addAfterUploadEventListener(e -> {
			seen.append("up:" + e.getObjectKey() + ":" + e.getStatus() + ":" + e.getFailMessage() + ";");
			e.setResponseCustomValue("done");
		});
		event.addBeforeDownloadEventListener(e -> e.setPresignedUrl("http://localhost/get/" + e.getObjectKey()));
		event.addAfterDownloadEventListener(e -> seen.append("down:" + e.getObjectKey() + ":" + e.getStatus() + ";"));

		// With kg00 0 the answer gives the key as renamed by the listener plus the presigned URL;
		// the URL was built from the key before the rename, so it still holds dir/a.txt.
		String[] presigned = decode(get(k00("kc", "c70", "k14", "a.txt", "kg00", "0", "kg01", "dir/a.txt", "kg02", "5", "kg03", "0")).text());
		assertEquals("dir/a-1.txt\fhttp://localhost/put/dir/a.txt", presigned[1]);
		// With kg00 2 and kg03 2 the answer gives the original key followed by the temporary
		// credentials the listener set, not the renamed key.
		String[] keys = decode(get(k00("kc", "c70", "k14", "a.txt", "kg00", "2", "kg01", "dir/a.txt", "kg02", "5", "kg03", "2")).text());
		assertEquals("dir/a.txt\ftmpId\ftmpSecret\ftmpToken", keys[1]);
		// kg05 1\bnetwork reaches the after-upload listener as status 1 with fail message network,
		// and the custom value the listener sets becomes field 1.
		assertEquals("done", decode(get(k00("kc", "c71", "k14", "a.txt", "kg01", "dir/a-1.txt", "kg02", "5", "kg03", "5", "kg05", "1\bnetwork")).text())[1]);

		assertEquals("http://localhost/get/dir/a-1.txt", decode(get(k00("kc", "c72", "k14", "a.txt", "kg00", "0", "kg01", "dir/a-1.txt", "kg02", "5", "kg03", "0")).text())[1]);
		assertEquals("[OK]", decode(get(k00("kc", "c73", "k14", "a.txt", "kg01", "dir/a-1.txt", "kg02", "5", "kg03", "5", "kg05", "0")).text())[0]);
		// The record shows each after listener ran once, upload before download, in request order.
		assertEquals("up:dir/a-1.txt:1:network;down:dir/a-1.txt:0;", seen.toString());
	}

	@Test
	public void resumedUploadFallsBackToConfiguredKeys() throws Exception {
		// With no listener setting temporary credentials, the answer falls back to
		// CloudAccessKeyId and CloudSecretKey from settings(), followed by an empty last field.
		String[] keys = decode(get(k00("kc", "c70", "k14", "a.txt", "kg00", "2", "kg01", "dir/a.txt", "kg02", "5", "kg03", "2")).text());
		assertEquals("dir/a.txt\fid\fsecret\f", keys[1]);
	}

	@Test
	public void checkHandsCloudSettingsToClientUnlessServerDirect() throws Exception {
		// The restart is needed so that the servlet starts with Presigned in place of ServerDirect
		// before the check request.
		strAuthMethod = "Presigned";
		restart("s3");
		// The answer is split once, at the first form feed, into the greeting and an encrypted
		// block.
		String[] answer = bare(get(k00("kc", "c00"))).split("\f", 2);
		assertEquals("Hello RAONK 2018-" + StaticVariables.strServerVersion, answer[0]);
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(StaticVariables.strCipherTransformation);
		byte[] key = getKeyBytes(StaticVariables.strServerVersion.substring(0, 12), "1");
		// The key is built from the first 12 characters of strServerVersion and also serves as the
		// IV; %2B is turned back into + before RaonCipher.decode, as its callers require.
		cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, StaticVariables.strAesEncryptionAlgorithm), new javax.crypto.spec.IvParameterSpec(key));
		String[] info = new String(cipher.doFinal(com.galvilio.kupload.util.RaonCipher.decode(answer[1].replace("%2B", "+"))), "UTF-8").split("\f", -1);
		// Fields 0, 1, 5 and 6 of the decrypted text must be the cloud type, auth method, end
		// point and bucket set in settings().
		assertEquals("s3", info[0]);
		assertEquals("Presigned", info[1]);
		assertEquals(new File(root, "cloud").getAbsolutePath(), info[5]);
		assertEquals("bucket", info[6]);
	}
}
