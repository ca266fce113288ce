/*
 * The upload protocol as the client runs it, driven through the servlet by HandlerTestBase
 * helpers. A c01 prepare creates the target and a per-GUID temp folder under upload/raonktemp and
 * answers the path. c02 chunks then carry a start offset, a part number and an optional HMAC, and
 * c03 ends the upload, removes the temp folder and fires the after-upload listeners. Other tests
 * cover the one-shot upload, empty files and folders, cancel, resume and before-upload listeners
 * that move, refuse or skip a file. Listeners are added to the shared event before the requests
 * they should affect.
 */
package com.galvilio.kupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The upload jobs as the client runs them: prepare (c01), chunks (c02), end (c03), the one-shot
 * upload (c02 + k100), empty file and folder (c05 / c04), cancel (c07) and the upload events.
 */
public class UploadJobsTest extends HandlerTestBase {

	private File upload() {
		return new File(root, "upload");
	}

	/**
	 * The per-GUID temp folder that prepare creates and that end or cancel remove.
	 */
	private File temp(String pGuid) {
		return new File(upload(), "raonktemp/" + pGuid);
	}

	/** c01 for a new file in the upload folder; pMore adds or overrides parameters. */
	private String[] prepare(String pGuid, String pName, long pSize, String... pMore) throws Exception {
		// A LinkedHashMap lets a key in pMore replace a default value in its place and appends new
		// keys. For example, prepare(..., "k05", "1", "k11", "1") keeps k05 fifth with the value 1
		// and adds k11 at the end.
		Map<String, String> params = new LinkedHashMap<String, String>();
		String[] all = {"kc", "c01", "k12", pGuid, "k13", String.valueOf(pSize), "k14", pName, "k05", "0", "k17", ""};
		for (String[] pairs : new String[][] {all, pMore}) {
			for (int i = 0; i < pairs.length; i += 2) {
				params.put(pairs[i], pairs[i + 1]);
			}
		}
		// The map is flattened back into key/value order for k00.
		List<String> list = new ArrayList<String>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			list.add(entry.getKey());
			list.add(entry.getValue());
		}
		return decode(get(k00(list.toArray(new String[0]))).text());
	}

	/** One c02 chunk; pHash (may be null) goes in the field after the file. */
	private String chunk(String pGuid, String pPath, long pStart, int pPart, byte[] pBytes, String pHash, String... pHeaders) throws Exception {
		// With a hash, k03=1 goes into the coded parameters and the hash goes in a k03v field
		// after the file part. pHeaders, such as RAONK-Encoded, are passed to multipart.
		String strCoded = pHash == null ? coded("kc", "c02", "k12", pGuid, "k26", pPath, "k19", String.valueOf(pStart), "k27", String.valueOf(pPart))
				: coded("kc", "c02", "k12", pGuid, "k26", pPath, "k19", String.valueOf(pStart), "k27", String.valueOf(pPart), "k03", "1");
		return multipart(null, new String[] {"k00", strCoded}, pBytes, pHash == null ? null : new String[] {"k03v", pHash}, pHeaders).text();
	}

	/** The integrity hash the client sends with k03=1: hex HMAC-SHA256, key from the server version. */
	static String hmac(byte[] pBytes) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("2018.154851".getBytes("UTF-8"), "HmacSHA256"));
		// Each MAC byte becomes two lowercase hex digits, so the 32-byte SHA-256 MAC gives 64
		// characters.
		StringBuilder sb = new StringBuilder();
		for (byte b : mac.doFinal(pBytes)) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	@Test
	public void fileInTwoChunksLandsWholeAndEndRunsAfterUpload() throws Exception {
		final List<String> after = new ArrayList<String>();
		event.addAfterUploadEventListener(e -> after.add(e.getNewFileLocation() + "|" + e.getOriginalFileName()));
		byte[] first = "first half, ".getBytes("UTF-8");
		byte[] second = "second half".getBytes("UTF-8");
		String[] prepared = prepare("guid-chunks", "two.txt", first.length + second.length);
		assertEquals("[OK]", prepared[0]);
		String strPath = prepared[1];
		assertEquals(new File(upload(), "two.txt").getPath(), new File(strPath).getPath());
		// Prepare creates <guid>.raon.tmp before any chunk arrives, and end must remove it along
		// with its folder.
		assertTrue(new File(temp("guid-chunks"), "guid-chunks.raon.tmp").isFile());

		assertEquals("<RAONK>[OK]</RAONK>", chunk("guid-chunks", strPath, 0, 1, first, hmac(first)));
		// k19 is the start offset of a chunk: 0 for part 1, then 12, the length of "first half, ",
		// for part 2.
		assertEquals("<RAONK>[OK]</RAONK>", chunk("guid-chunks", strPath, first.length, 2, second, hmac(second)));

		String[] end = decode(get(k00("kc", "c03", "k12", "guid-chunks")).text());
		assertEquals("[OK]", end[0]);
		// End answers "name:path" followed by a form feed for each file.
		assertEquals("two.txt:" + strPath + "\f", end[1]);
		assertEquals("first half, second half", new String(Files.readAllBytes(new File(strPath).toPath()), "UTF-8"));
		// The after-upload listener ran exactly once, with the final path and the original name.
		assertEquals(Arrays.asList(strPath + "|two.txt"), after);
		assertFalse(temp("guid-chunks").exists());
	}

	@Test
	public void chunkChecksHashAndDecodesBase64() throws Exception {
		byte[] content = "checked content".getBytes("UTF-8");
		String strPath = prepare("guid-hash", "hash.txt", content.length)[1];
		// A hash of other bytes fails the chunk with 014.
		String[] wrong = decode(chunk("guid-hash", strPath, 0, 1, content, hmac("other".getBytes("UTF-8"))));
		assertEquals("[FAIL]", wrong[0]);
		assertTrue(wrong[1], wrong[1].startsWith("014|"));

		// With the RAONK-Encoded header set to 1, the body is Base64 and the stored bytes equal
		// the raw content. This also shows part 1 can be sent again after the hash failure.
		assertEquals("<RAONK>[OK]</RAONK>", chunk("guid-hash", strPath, 0, 1, Base64.getEncoder().encode(content), null, "RAONK-Encoded", "1"));
		assertArrayEquals(content, Files.readAllBytes(new File(strPath).toPath()));

		// A GUID that never went through prepare has no temp file, so the chunk fails with 029
		// even though the path exists.
		String[] noTemp = decode(chunk("guid-none", strPath, 0, 1, content, null));
		assertEquals("029|Not found temp file on server", noTemp[1]);
	}

	@Test
	public void resumedPrepareRunsBeforeResumeAndAnswersPosition() throws Exception {
		final List<String> resumed = new ArrayList<String>();
		event.addBeforeResumeUploadEventListener(e -> resumed.add(e.getGuid() + "|" + e.getNewFileLocation()));
		String strPath = prepare("guid-again", "resume.txt", 20)[1];
		// A resume file in the temp folder makes the second prepare, with k05=1 and k11=1, answer
		// "1|8" in its fifth field, the numbers in that file name.
		assertTrue(new File(temp("guid-again"), "resume.1^8.resumeraon.tmp").createNewFile());

		String[] again = prepare("guid-again", "resume.txt", 20, "k05", "1", "k11", "1");
		// The fields are status, the same path, the size 20, "-" meaning the client GUID is kept,
		// and the resume position.
		assertEquals(Arrays.asList("[OK]", strPath, "20", "-", "1|8"), Arrays.asList(again));
		assertEquals(Arrays.asList("guid-again|" + strPath), resumed);

		// This second listener runs along with the first. Clearing the resume flag makes the third
		// field "0" instead of the size.
		event.addBeforeResumeUploadEventListener(e -> e.setResumeFlag(false));
		String[] refused = prepare("guid-again", "resume.txt", 20, "k05", "1", "k11", "1");
		assertEquals("[OK]", refused[0]);
		assertEquals("0", refused[2]);
	}

	@Test
	public void integratedUploadWritesWholeFileOrNoneOnBadHash() throws Exception {
		byte[] content = "one request".getBytes("UTF-8");
		// With k100=1, no prepare comes first: the whole file is written in one request.
		String strCoded = coded("kc", "c02", "k100", "1", "k12", "guid-one", "k14", "one.txt", "k17", "", "k03", "1");
		String[] ok = decode(multipart(null, new String[] {"k00", strCoded}, content, new String[] {"k03v", hmac(content)}).text());
		assertEquals("[OK]", ok[0]);
		File landed = new File(upload(), "one.txt");
		// The absolute path is swapped for the plain one so the compare holds whichever form the
		// server answers.
		assertEquals("one.txt:" + landed.getPath() + "\f", ok[1].replace(landed.getAbsolutePath(), landed.getPath()));
		assertArrayEquals(content, Files.readAllBytes(landed.toPath()));

		strCoded = coded("kc", "c02", "k100", "1", "k12", "guid-two", "k14", "bad.txt", "k17", "", "k03", "1");
		// A hash of "00" fails with 014, and no partial bad.txt is left behind.
		String[] bad = decode(multipart(null, new String[] {"k00", strCoded}, content, new String[] {"k03v", "00"}).text());
		assertTrue(bad[1], bad[1].startsWith("014|"));
		assertFalse(new File(upload(), "bad.txt").exists());
	}

	@Test
	public void emptyFileAndFolderAreCreated() throws Exception {
		// c05 and c04 create an empty file and a folder directly, with no prepare or chunks.
		String[] empty = decode(get(k00("kc", "c05", "k12", "guid-e", "k14", "empty.txt", "k17", "")).text());
		assertEquals("[OK]", empty[0]);
		File file = new File(upload(), "empty.txt");
		assertTrue(file.isFile());
		assertEquals(0, file.length());

		String[] folder = decode(get(k00("kc", "c04", "k12", "guid-f", "k14", "folder", "k17", "")).text());
		assertEquals("[OK]", folder[0]);
		assertTrue(new File(upload(), "folder").isDirectory());
	}

	@Test
	public void deleteRemovesTheCancelledUpload() throws Exception {
		String strPath = prepare("guid-cancel", "cancel.txt", 10)[1];
		// Prepare has already created the target file, and cancel (c07) removes it together with
		// the temp folder.
		assertTrue(new File(strPath).exists());
		assertEquals("<RAONK>[OK]</RAONK>", get(k00("kc", "c07", "k12", "guid-cancel")).text());
		assertFalse(new File(strPath).exists());
		assertFalse(temp("guid-cancel").exists());
	}

	@Test
	public void beforeUploadMovesFailsOrSkips() throws Exception {
		final File moved = new File(upload(), "moved/elsewhere.txt");
		// The original name picks the outcome: move the target, return a custom error, or skip.
		event.addBeforeUploadEventListener(e -> {
			if (e.getOriginalFileName().equals("move.txt")) {
				e.setNewFileLocation(moved.getPath());
			} else if (e.getOriginalFileName().equals("refuse.txt")) {
				e.setCustomError("901", "refused by page");
			} else {
				e.setSkipFlag(true);
			}
		});
		String[] move = prepare("guid-move", "move.txt", 5);
		assertEquals(moved.getPath(), new File(move[1]).getPath());
		// The moved file already has the declared size of 5 right after prepare, before any chunk
		// is sent.
		assertEquals(5, moved.length());

		// setCustomError's code and message come back joined as "901|refused by page".
		assertEquals(Arrays.asList("[FAIL]", "901|refused by page"), Arrays.asList(decode(get(k00("kc", "c01", "k12", "guid-r", "k13", "3", "k14", "refuse.txt", "k05", "0", "k17", "")).text())));
		assertFalse(new File(upload(), "refuse.txt").exists());

		Files.write(new File(upload(), "keep.txt").toPath(), "kept".getBytes("UTF-8"));
		// A skipped file answers "FESKIP" in the sixth field, and the existing keep.txt keeps its
		// content.
		String[] skip = prepare("guid-skip", "keep.txt", 9, "k16", "");
		assertEquals("FESKIP", skip[5]);
		assertEquals("kept", new String(Files.readAllBytes(new File(upload(), "keep.txt").toPath()), "UTF-8"));
	}
}
