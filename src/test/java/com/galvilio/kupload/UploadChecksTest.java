/*
 * Tests that each check refuses a file with its own three-digit code and leaves nothing on disk.
 * Prepare (c01) is tested against extension, black-word, name, location and path rules, and a
 * one-shot HTML4 c02 upload against content and size checks. Two helpers build the coded k00
 * requests: prepareFails asserts [FAIL] and returns only the code, and html4 returns the second
 * answer field. In the first test, settings are applied from a before-upload listener on each
 * request.
 */
package com.galvilio.kupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The checks the upload jobs make before a file is written: names and extensions the settings
 * refuse, paths that leave the upload folder, sizes over the limit and content that does not
 * match the extension. Each answers its [FAIL] code.
 */
public class UploadChecksTest extends HandlerTestBase {

	private File upload() {
		return new File(root, "upload");
	}

	/**
	 * Builds c01 for guid-check with declared size 4, k05=0 and an empty k17, then appends the
	 * pMore pairs. It returns the first three characters of the message, so "024|..." gives "024".
	 */
	private String prepareFails(String pName, String... pMore) throws Exception {
		// Twelve slots hold the six fixed key/value pairs.
		String[] params = new String[12 + pMore.length];
		System.arraycopy(new String[] {"kc", "c01", "k12", "guid-check", "k13", "4", "k14", pName, "k05", "0", "k17", ""}, 0, params, 0, 12);
		System.arraycopy(pMore, 0, params, 12, pMore.length);
		String[] answer = decode(get(k00(params)).text());
		assertEquals("[FAIL]", answer[0]);
		return answer[1].substring(0, 3);
	}

	/** A one-shot HTML4 upload (k23=1) of pBytes as pName. */
	private String html4(String pName, byte[] pBytes, String... pMore) throws Exception {
		// Ten slots hold the five fixed pairs. The returned field is either the error message or,
		// on success, "name:path".
		String[] params = new String[10 + pMore.length];
		System.arraycopy(new String[] {"kc", "c02", "k23", "1", "k12", "guid-h4", "k14", pName, "k17", ""}, 0, params, 0, 10);
		System.arraycopy(pMore, 0, params, 10, pMore.length);
		return decode(multipart(null, new String[] {"k00", coded(params)}, pBytes, null).text())[1];
	}

	@Test
	public void refusedNamesAndPathsStayOut() throws Exception {
		// Settings are applied here: only txt and png extensions are allowed, names containing
		// "secret" are refused, and uploads are limited to root/upload. out.txt is moved outside
		// that folder so the location check fires.
		event.addBeforeUploadEventListener(e -> {
			e.getUpload().settingVo.setUploadCheckFileExtension(1, new String[] {"txt", "png"});
			e.getUpload().settingVo.setFileBlackWordList(new String[] {"secret"});
			e.getUpload().settingVo.setAllowUploadDirectoryPath(new String[] {upload().getPath()});
			if (e.getOriginalFileName().equals("out.txt")) {
				e.setNewFileLocation(new File(root, "out.txt").getPath());
			}
		});
		File kept = file("upload/my-secret.txt", "kept".getBytes("UTF-8"));
		assertEquals("024", prepareFails("run.exe"));
		assertEquals("023", prepareFails("my-secret.txt"));
		// the refused name does not cost the file already there
		assertTrue(kept.exists());
		// Codes in order: 024 extension not allowed, 023 black word, 027 a name with "%00", 025
		// location outside the allowed folder, 006 a k18 path that climbs out.
		assertEquals("027", prepareFails("a%00.txt"));
		assertEquals("025", prepareFails("out.txt"));
		assertEquals("006", prepareFails("in.txt", "k18", "..\\..\\etc"));
		assertFalse(new File(root, "out.txt").exists());
		assertFalse(new File(upload(), "run.exe").exists());

		String[] folder = decode(get(k00("kc", "c04", "k12", "guid-f", "k14", "..", "k17", "")).text());
		assertEquals("006", folder[1].substring(0, 3));

		// A k17 of "../../x" does not fail prepare, but the path in the answer is still
		// upload/in.txt.
		String[] rule = decode(get(k00("kc", "c01", "k12", "guid-rule", "k13", "4", "k14", "in.txt", "k05", "0", "k17", "../../x")).text());
		assertEquals(new File(upload(), "in.txt").getPath(), new File(rule[1]).getPath());
	}

	@Test
	public void html4UploadChecksSizeAndContent() throws Exception {
		byte[] text = "plain text, not an image".getBytes("UTF-8");
		// k29=1 asks for the content check, and text sent under .png gets 021 with no file
		// written.
		assertTrue(html4("fake.png", text, "k29", "1").startsWith("021|"));
		assertFalse(new File(upload(), "fake.png").exists());

		// A k40 of 10 refuses the 24-byte text with 020.
		assertTrue(html4("big.txt", text, "k40", "10").startsWith("020|"));
		assertFalse(new File(upload(), "big.txt").exists());

		assertTrue(html4("zero.txt", new byte[0], "k24", "0").startsWith("019|"));

		byte[] png = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13};
		// The 12 bytes pass both the k29 content check and a k40 of 100. The answer starts with
		// "name:", and the stored length equals the bytes sent.
		assertTrue(html4("real.png", png, "k29", "1", "k40", "100").startsWith("real.png:"));
		assertEquals(png.length, new File(upload(), "real.png").length());

		// This byte sequence passes the content check under the .mp4 extension.
		byte[] mp4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm'};
		assertTrue(html4("clip.mp4", mp4, "k29", "1").startsWith("clip.mp4:"));
	}
}
