/*
 * A HandlerTestBase subclass that runs the basic server round trip through the servlet. It checks
 * the plain check requests and the c00 greeting, the error codes for a missing or unknown kc, and
 * one small file that goes through prepare (c01), a single chunk (c02) and end (c03) and is then
 * downloaded (c11). Each later request uses the path, and where the server gives one the GUID,
 * taken from the prepare answer.
 */
package com.galvilio.kupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvilio.kupload.util.StaticVariables;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The start: the servlet answers the check requests, a small file goes through prepare, upload
 * and end into the upload folder and comes back through download, and bad commands fail.
 */
public class ServerStartTest extends HandlerTestBase {

	@Test
	public void checkRequestsAnswer() throws Exception {
		// "r=check" and "r=test" are sent as plain query strings, not coded into k00, and their
		// answers are not wrapped in RAONK tags.
		assertEquals("[OK]", get("r=check").text());
		assertEquals("", get("r=test").text());

		// The expected greeting includes StaticVariables.strServerVersion, so this assert follows
		// that constant.
		assertEquals("<RAONK>Hello RAONK 2018-" + StaticVariables.strServerVersion + "</RAONK>", get(k00("kc", "c00")).text());
	}

	@Test
	public void missingAndUnknownCommandsFail() throws Exception {
		// With no kc, code 001 comes back both in the answer body and in the X-raon-err header.
		Answer missing = get(k00("k12", "abc"));
		assertEquals("001|Command value is null", decode(missing.text())[1]);
		assertEquals("001|Command value is null", missing.header("X-raon-err"));
		assertEquals("002|Wrong command value", decode(get(k00("kc", "c99")).text())[1]);
	}

	@Test
	public void uploadedFileLandsAndDownloads() throws Exception {
		byte[] content = "hello kupload".getBytes("UTF-8");
		String strGuid = "guid-start-1";

		String[] prepare = decode(get(k00("kc", "c01", "k12", strGuid, "k13", String.valueOf(content.length), "k14", "hello.txt", "k05", "0", "k17", "")).text());
		assertEquals("[OK]", prepare[0]);
		String strPath = prepare[1];
		// A value other than "-" in the fourth field is a GUID the server chose, and c02 and c03
		// must then use it in place of the client's.
		if (!prepare[3].equals("-")) {
			strGuid = prepare[3];
		}

		Answer upload = multipart(null, new String[] {"k00", coded("kc", "c02", "k12", strGuid, "k26", strPath, "k19", "0", "k27", "1")}, content, null);
		assertEquals("[OK]", bare(upload));

		String[] end = decode(get(k00("kc", "c03", "k12", strGuid)).text());
		assertEquals("[OK]", end[0]);
		File uploaded = new File(strPath);
		// Canonical paths resolve ".." and links, so this proves the file sits inside root/upload.
		assertTrue(uploaded.getCanonicalPath().startsWith(new File(root, "upload").getCanonicalPath()));
		assertArrayEquals(content, Files.readAllBytes(uploaded.toPath()));

		Answer download = get(k00("kc", "c11", "k26", strPath, "k31", "hello.txt", "k12", "dl-1"));
		assertEquals(200, download.status);
		assertArrayEquals(content, download.body);
	}
}
