package com.galvilio.kupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Status, service, custom-request and viewer jobs through the servlet.
 */
public class ServiceTest extends HandlerTestBase {

	protected Map<String, String> settings() throws Exception {
		Map<String, String> params = super.settings();
		params.put("configPhysicalPath", new File(root, "config").getAbsolutePath());
		params.put("useExternalDownload", "true");
		params.put("useExternalDownloadIgnoreSSL", "true");
		return params;
	}

	@Test
	public void statusFollowsDownload() throws Exception {
		byte[] content = new byte[32 * 1024 * 1024];
		String strPath = file("big.bin", content).getAbsolutePath();
		String[] referer = {"Referer", "http://localhost/page"};
		HttpURLConnection conn = (HttpURLConnection) new URL(strHandlerUrl + "?" + k00("kc", "c11", "k26", strPath, "k31", "big.bin", "k12", "st-1")).openConnection();
		conn.setRequestProperty(referer[0], referer[1]);
		InputStream in = conn.getInputStream();
		assertTrue(in.read(new byte[1024]) > 0);
		String[] during = decode(get(k00("kc", "c15", "k12", "st-1"), referer).text());
		for (int i = 0; i < 50 && during[1].isEmpty(); i++) {
			Thread.sleep(20);
			during = decode(get(k00("kc", "c15", "k12", "st-1"), referer).text());
		}
		assertEquals("[OK]", during[0]);
		String[] parts = during[1].split("\\|");
		assertEquals(String.valueOf(content.length), parts[0]);
		assertTrue(during[1], Long.parseLong(parts[1]) < content.length);

		byte[] buffer = new byte[65536];
		while (in.read(buffer) > 0) {
		}
		in.close();
		assertEquals("E|" + content.length, decode(get(k00("kc", "c15", "k12", "st-1"), referer).text())[1]);
		assertEquals("[OK]", bare(get(k00("kc", "c15", "k12", "st-1"), referer)));
	}

	@Test
	public void configFileAnswersItsContents() throws Exception {
		File config = new File(root, "config/kupload.xml");
		config.getParentFile().mkdirs();
		Files.write(config.toPath(), "<config>\n  <a>1</a>\n</config>".getBytes("UTF-8"));
		String[] answer = decode(get(k00("kc", "c21", "k14", "kupload.xml")).text());
		assertEquals("[OK]", answer[0]);
		assertEquals("<config>\n<a>1</a>\n</config>", answer[1]);

		String[] missing = decode(get(k00("kc", "c21", "k14", "none.xml")).text());
		assertEquals("[FAIL]", missing[0]);
		assertEquals("004|The config xml file does not exist in that location", missing[1]);
	}

	@Test
	public void fileSizesAndFolderListing() throws Exception {
		File a = file("list/a.txt", "abc".getBytes("UTF-8"));
		File b = file("list/sub/b.txt", "hello".getBytes("UTF-8"));
		String[] sizes = decode(get(k00("kc", "c22", "k30", a.getAbsolutePath(), "k30", b.getAbsolutePath())).text());
		assertEquals("[OK]", sizes[0]);
		assertEquals("3\f5", sizes[1]);
		// an empty path keeps its place, empty
		assertEquals("\f3", decode(get(k00("kc", "c22", "k30", "", "k30", a.getAbsolutePath())).text())[1]);
		// the certificate checks go off for that https connection only, not for the whole server
		javax.net.ssl.SSLSocketFactory factory = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
		get(k00("kc", "c22", "k30", "https://localhost:1/x.txt"));
		assertSame(factory, javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory());

		String strAnswer = get(k00("kc", "c25", "k45", a.getParentFile().getAbsolutePath())).text();
		String strList = getDecryptStringCommon(strAnswer.replace("<RAONK>[OK]", "").replace("</RAONK>", ""), "1", null);
		java.util.List<String> entries = java.util.Arrays.asList(strList.split("\f"));
		assertEquals(2, entries.size());
		assertTrue(strList, entries.contains("a.txt\u000B" + a.getCanonicalPath() + "\u000B3"));
		assertTrue(strList, entries.contains("b.txt\u000B" + b.getCanonicalPath() + "\u000B5"));
		assertEquals("031|Folder path does not exist", decode(get(k00("kc", "c25", "k45", a.getAbsolutePath() + "x")).text())[1]);
		// a folder outside those downloads are allowed from is not listed
		allowDownloadDirectoryPath = new String[] {b.getParent()};
		assertEquals("026|It is not a downloadable / openable path.", decode(get(k00("kc", "c25", "k45", a.getParentFile().getAbsolutePath())).text())[1]);
	}

	@Test
	public void emptyImageAndSilentCommands() throws Exception {
		Answer image = get(k00("kc", "c23"));
		assertEquals("image/jpeg", image.header("Content-Type"));
		BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image.body));
		assertNotNull(picture);
		assertEquals(10, picture.getWidth());

		assertEquals("", get(k00("kc", "c20")).text());
		assertEquals("", get(k00("kc", "c24")).text());
	}

	@Test
	public void customRequestListenerWritesAnswer() throws Exception {
		event.addCustomRequestEventListener(vo -> {
			try {
				vo.getResponse().getWriter().write("custom:" + vo.getUpload().getParameterValue("k21")[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals("custom:mine", get(k00("kc", "c900", "k21", "mine")).text());
	}

	@Test
	public void viewerPageBuildsBothSteps() throws Exception {
		String strK00 = coded("k01", "0", "k31", "photo.png", "k12", "v-1", "k34", "1", "k35", strViewerUrl, "k36", "blue", "k38", strHandlerUrl);
		String strQuery = "k00=" + URLEncoder.encode(strK00, "UTF-8") + "&k21=" + URLEncoder.encode("a b", "UTF-8");
		String strStep1 = send(strViewerUrl + "?" + strQuery, null, null).text();
		assertTrue(strStep1, strStep1.contains("<form id='raonkForm' method='post' target='_self' action=\"" + strViewerUrl + "\">"));
		assertTrue(strStep1, strStep1.contains("name='k00' value=\"" + strK00.replace("+", "%2B") + "\""));
		assertTrue(strStep1, strStep1.contains("name='k21' value=\"a+b\""));
		assertTrue(strStep1, strStep1.contains("name='vc' value=\"1\""));

		String strStep2 = send(strViewerUrl, "application/x-www-form-urlencoded", (strQuery + "&vc=1").getBytes("UTF-8")).text();
		String strDownloadUrl = strHandlerUrl + "?k00=" + strK00.replace("+", "%2B") + "&k21=a+b";
		assertTrue(strStep2, strStep2.contains("<img id='raonkObj' src=\"" + strDownloadUrl.replace("&", "&amp;") + "\""));
		assertTrue(strStep2, strStep2.contains("var extension = 'png';"));
		assertTrue(strStep2, strStep2.contains("<strong id='header' style='visibility:hidden;' class='skin_blue'>photo.png</strong>"));
	}
}
