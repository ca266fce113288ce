/*
 * Drives download, open and end requests through the live servlet and checks the bytes, headers
 * and coded answers that come back. Each test writes its files under the per-test temp root with
 * file(), sends k00-packed queries with get(), and splits answers with decode(), whose first field
 * is "[OK]" or "[FAIL]". unzip() turns a zipped body back into named entries, so multi-file
 * answers are compared one entry at a time. Some tests set allowDownloadDirectoryPath partway
 * through and then expect the next request to be refused.
 */
package com.galvilio.kupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvilio.kupload.common.CustomError;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

/**
 * Download, open and status jobs through the servlet, as the client sends them.
 */
public class DownloadTest extends HandlerTestBase {
	/**
	 * Reads every entry of the archive into memory, keyed by entry name. A repeated name keeps
	 * only the last entry's bytes, and an empty archive gives an empty map.
	 */
	private static Map<String, byte[]> unzip(byte[] pZip) throws Exception {
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(pZip));
		for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the current entry, so this loop stops there and
			// getNextEntry moves on to the next one.
			for (int iRead; (iRead = in.read(buffer)) > 0;) {
				out.write(buffer, 0, iRead);
			}
			entries.put(entry.getName(), out.toByteArray());
		}
		return entries;
	}

	@Test
	public void prepareAnswersPathAndSizeOrNotFound() throws Exception {
		String strPath = file("a.txt", "0123456789".getBytes("UTF-8")).getAbsolutePath();
		// The c10 answer carries the path echoed back and the size as decimal text, with the size
		// repeated in the X-raon-cl header. "0123456789" is 10 bytes, hence "10".
		Answer answer = get(k00("kc", "c10", "k30", strPath, "k31", "a.txt", "k12", "p-1"));
		String[] prepare = decode(answer.text());
		assertEquals("[OK]", prepare[0]);
		assertEquals(strPath, prepare[1]);
		assertEquals("10", prepare[2]);
		assertEquals("10", answer.header("X-raon-cl"));

		// A path with no file behind it gives [FAIL], with code 017 joined to its message by "|".
		String[] missing = decode(get(k00("kc", "c10", "k30", strPath + ".none", "k31", "a.txt", "k12", "p-2")).text());
		assertEquals("[FAIL]", missing[0]);
		assertEquals("017|File to download does not exist", missing[1]);
	}

	@Test
	public void downloadSendsBytesHeadersAndResumesFromRange() throws Exception {
		byte[] content = "0123456789abcdef".getBytes("UTF-8");
		String strPath = file("b.txt", content).getAbsolutePath();
		Answer whole = get(k00("kc", "c11", "k26", strPath, "k31", "b.txt", "k12", "d-1"));
		assertEquals(200, whole.status);
		assertArrayEquals(content, whole.body);
		assertTrue(whole.header("Content-Disposition"), whole.header("Content-Disposition").startsWith("attachment;"));
		assertTrue(whole.header("Content-Disposition").contains("b.txt"));
		assertEquals("16", whole.header("Content-Length"));

		// Range "bytes=10-" on the 16-byte content asks for offsets 10 to 15. The body is
		// therefore the last six characters, "abcdef", with status 206 and Content-Range "bytes
		// 10-15/16".
		Answer part = get(k00("kc", "c11", "k26", strPath, "k31", "b.txt", "k12", "d-2", "k05", "1"), "Range", "bytes=10-");
		assertEquals(206, part.status);
		assertEquals("abcdef", part.text());
		assertEquals("bytes 10-15/16", part.header("Content-Range"));
	}

	@Test
	public void integratedDownloadZipsFiles() throws Exception {
		String strA = file("x1.txt", "first".getBytes("UTF-8")).getAbsolutePath();
		String strB = file("x2.txt", "second file".getBytes("UTF-8")).getAbsolutePath();
		// Repeated k30 and k31 keys are paired by order. The first path is stored under the first
		// name, so the entries are one.txt and two.txt rather than the names on disk.
		Answer zip = get(k00("kc", "c11", "k100", "1", "k30", strA, "k30", strB, "k31", "one.txt", "k31", "two.txt", "k12", "z-1"));
		assertEquals(200, zip.status);
		Map<String, byte[]> entries = unzip(zip.body);
		assertEquals(2, entries.size());
		assertArrayEquals("first".getBytes("UTF-8"), entries.get("one.txt"));
		assertArrayEquals("second file".getBytes("UTF-8"), entries.get("two.txt"));
	}

	@Test
	public void preparedZipDownloadsAndEndClearsIt() throws Exception {
		final List<String> events = new ArrayList<String>();
		// Records how many paths the after-download event carried and its second name, so
		// "[after:2:b.txt]" shows that the end request passed both pairs.
		event.addAfterDownloadEventListener(vo -> events.add("after:" + vo.getDownloadFilePath().length + ":" + vo.getDownloadFileName()[1]));
		String strA = file("y1.txt", "alpha".getBytes("UTF-8")).getAbsolutePath();
		String strB = file("y2.txt", "beta".getBytes("UTF-8")).getAbsolutePath();
		// Preparing two paths with k05=1 builds zp-1.zip inside a temp folder named by the k12
		// guid, and that zip must exist before the download.
		String[] prepare = decode(get(k00("kc", "c10", "k30", strA, "k30", strB, "k31", "a.txt", "k31", "b.txt", "k12", "zp-1", "k05", "1")).text());
		assertEquals("[OK]", prepare[0]);
		File zipFolder = new File(root, "upload/raonktemp/zp-1");
		assertTrue(new File(zipFolder, "zp-1.zip").isFile());

		// The c11 request with the same guid serves the prepared archive, whose entries keep the
		// names given at prepare time.
		Answer zip = get(k00("kc", "c11", "k26", strA, "k26", strB, "k12", "zp-1", "k05", "2", "k32", "all.zip"));
		assertEquals(200, zip.status);
		Map<String, byte[]> entries = unzip(zip.body);
		assertArrayEquals("alpha".getBytes("UTF-8"), entries.get("a.txt"));
		assertArrayEquals("beta".getBytes("UTF-8"), entries.get("b.txt"));

		// The end request deletes the guid's temp folder and fires the after-download event
		// exactly once.
		String[] end = decode(get(k00("kc", "c12", "k26", strA, "k26", strB, "k31", "a.txt", "k31", "b.txt", "k12", "zp-1", "k05", "1")).text());
		assertEquals("[OK]", end[0]);
		assertFalse(zipFolder.exists());
		assertEquals("[after:2:b.txt]", events.toString());

		// with no stored hash, the end request hashes the file, only within the allowed folders
		assertEquals("[OK]", decode(get(k00("kc", "c12", "k12", "zp-2", "k27", "0", "k26", strA), "X-raon-fdi", "1").text())[0]);
		// The test files lie outside this "public" folder, so the same hashing end request now
		// fails with 026.
		allowDownloadDirectoryPath = new String[] {new File(root, "public").getAbsolutePath()};
		assertEquals("026|It is not a downloadable / openable path.", decode(get(k00("kc", "c12", "k12", "zp-2", "k27", "0", "k26", strA), "X-raon-fdi", "1").text())[1]);
	}

	@Test
	public void openAndIntegratedOpenSendInline() throws Exception {
		byte[] content = "<p>open</p>".getBytes("UTF-8");
		String strPath = file("o.html", content).getAbsolutePath();
		// c14 sends the file with an inline Content-Disposition where c11 uses attachment.
		Answer open = get(k00("kc", "c14", "k26", strPath, "k31", "o.html", "k12", "o-1"));
		assertArrayEquals(content, open.body);
		assertTrue(open.header("Content-Disposition").startsWith("inline;"));
		// The first c16 for guid o-1 answers [OK]; a second one for the same guid gets an empty
		// body.
		assertEquals("[OK]", bare(get(k00("kc", "c16", "k12", "o-1"))));
		assertEquals("", get(k00("kc", "c16", "k12", "o-1")).text());

		// c17 takes the k30/k31 pair with no guid and still answers inline.
		Answer integrated = get(k00("kc", "c17", "k30", strPath, "k31", "o.html"));
		assertArrayEquals(content, integrated.body);
		assertTrue(integrated.header("Content-Disposition").startsWith("inline;"));

		// a direct download (k43) is still held to the folders downloads are allowed from
		allowDownloadDirectoryPath = new String[] {new File(root, "public").getAbsolutePath()};
		// With the narrowed folder list, c14 with k43 answers a coded [FAIL] instead of the file.
		Answer direct = get(k00("kc", "c14", "k26", strPath, "k31", "o.html", "k12", "o-2", "k43", "1"));
		assertEquals("[FAIL]", decode(direct.text())[0]);
	}
}
