/*
 * Drives downloads through the servlet with listeners attached to the shared event object, and
 * checks both what the listeners see and what the answers say. settings() turns on
 * useExecutingDownloadEvent, which RAONKServlet passes as a boolean to the SettingVo setter of
 * that name. Refusals come back as code|message in field 1 of the decoded answer, or, for a c11
 * request, in the X-raon-err header with status 500.
 */
package com.galvilio.kupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Download events and the checks the download code makes on paths, extensions and URLs.
 */
public class DownloadEventsTest extends HandlerTestBase {

	protected Map<String, String> settings() throws Exception {
		Map<String, String> params = super.settings();
		params.put("useExecutingDownloadEvent", "true");
		return params;
	}

	@Test
	public void eventsFireInOrderWithFileDetails() throws Exception {
		// Each listener appends one line, so the list records both which events fired and their
		// order.
		final List<String> events = new ArrayList<String>();
		event.addBeforeDownloadEventListener(vo -> events.add("before " + vo.getDownloadFilePath()[0] + " " + vo.getDownloadFileName()[0] + " " + vo.getDownloadCustomValue()[0]));
		event.addExecuteDownloadEventListener(vo -> events.add("execute " + vo.getDownloadFilePath()[0] + " " + vo.getStartPositionByHeader()));
		event.addExecutingDownloadEventListener(vo -> events.add("executing " + vo.getDownloadStatus() + " " + vo.getDownloadTotalFileLength() + " " + vo.getDownloadedFileLength()));
		event.addExecuteDownloadEndEventListener(vo -> events.add("end " + vo.getDownloadFilePath()[0]));
		event.addAfterDownloadEventListener(vo -> events.add("after " + vo.getDownloadFilePath()[0] + " " + vo.getDownloadFileName()[0]));
		String strPath = file("files/e.txt", "events!".getBytes("UTF-8")).getAbsolutePath();

		assertEquals("[OK]", decode(get(k00("kc", "c10", "k30", strPath, "k31", "e.txt", "k21", "cv", "k12", "ev-1")).text())[0]);
		// k77 4- starts at byte 4 of the 7-byte file, so the body is ts!, and the executing event
		// reports status I, a total of 7 and 3 bytes sent.
		assertArrayEquals("ts!".getBytes("UTF-8"), get(k00("kc", "c11", "k26", strPath, "k31", "e.txt", "k12", "ev-1", "k77", "4-")).body);
		assertEquals("[OK]", decode(get(k00("kc", "c12", "k26", strPath, "k31", "e.txt", "k12", "ev-1")).text())[0]);

		assertEquals("[before " + strPath + " e.txt cv, execute " + strPath + " 4, executing I 7 3, end " + strPath + ", after " + strPath + " e.txt]", events.toString());
	}

	@Test
	public void beforeDownloadRefusesWithCustomError() throws Exception {
		// A custom error set in the before-download listener stops the prepare and comes back as
		// code|message.
		event.addBeforeDownloadEventListener(vo -> vo.setCustomError("901", "not for you"));
		String strPath = file("files/r.txt", "x".getBytes("UTF-8")).getAbsolutePath();
		String[] answer = decode(get(k00("kc", "c10", "k30", strPath, "k31", "r.txt", "k12", "rf-1")).text());
		assertEquals("[FAIL]", answer[0]);
		assertEquals("901|not for you", answer[1]);
	}

	@Test
	public void checksRefusePathExtensionAndUrl() throws Exception {
		final File allowed = new File(root, "allowed");
		event.addBeforeDownloadEventListener(vo -> {
			// Settings are changed inside the listener, through the handler the EventVo carries,
			// because each request builds a new RAONKHandler from the init-params.
			vo.getUpload().settingVo.setAllowDownloadDirectoryPath(new String[] {allowed.getAbsolutePath()});
			vo.getUpload().settingVo.setDownloadCheckFileExtension(0, new String[] {"exe"});
		});
		String strInside = file("allowed/in.txt", "in".getBytes("UTF-8")).getAbsolutePath();
		String strOutside = file("other/out.txt", "out".getBytes("UTF-8")).getAbsolutePath();
		String strExe = file("allowed/run.exe", "MZ".getBytes("UTF-8")).getAbsolutePath();
		// allowed2 starts with the same text as allowed, so its refusal shows that the path rule
		// is not a plain string prefix match.
		String strSibling = file("allowed2/in.txt", "in".getBytes("UTF-8")).getAbsolutePath();

		assertEquals("[OK]", decode(get(k00("kc", "c10", "k30", strInside, "k31", "in.txt")).text())[0]);
		assertEquals("026|It is not a downloadable / openable path.", decode(get(k00("kc", "c10", "k30", strOutside, "k31", "out.txt")).text())[1]);
		assertEquals("026|It is not a downloadable / openable path.", decode(get(k00("kc", "c10", "k30", strSibling, "k31", "in.txt")).text())[1]);
		assertEquals("024|exe is not allowed file extension", decode(get(k00("kc", "c10", "k30", strExe, "k31", "run.exe")).text())[1]);
		// A URL is refused at prepare, and c11 reports the same refusal through the header and the
		// status instead of the body.
		assertEquals("028|It is not a downloadable / openable url.", decode(get(k00("kc", "c10", "k30", "http://localhost:1/x.txt", "k31", "x.txt")).text())[1]);

		Answer url = get(k00("kc", "c11", "k26", "http://localhost:1/x.txt", "k31", "x.txt"));
		assertEquals(500, url.status);
		assertEquals("028|It is not a downloadable / openable url.", url.header("X-raon-err"));
	}
}
