package com.galvilio.kupload;

import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;

/**
 * Starts the real servlet (RAONKServlet) in an embedded Jetty on a free port and talks to it the
 * way the browser client does: parameters packed in k00 and answers decoded with the code's own
 * codec (secure mode 1). Extends CommonUtils only to reach that codec.
 */
public abstract class HandlerTestBase extends CommonUtils {
	/** The event object the servlet hands to the handler; tests add their listeners to it. */
	protected static EventClass event = new EventClass();

	protected Server server;
	protected String strHandlerUrl;
	protected String strViewerUrl;
	protected File root;

	/** A servlet as an integrator's start would subclass it, with the test's listeners. */
	public static class TestServlet extends RAONKServlet {
		private static final long serialVersionUID = 1L;

		protected EventClass createEventClass() {
			return event;
		}
	}

	/**
	 * Init-params of the servlet; physicalPath points at a fresh folder by default. The garbage
	 * clean is off (its thread removes empty temp folders while other jobs fill them) but where a
	 * test turns it on.
	 */
	protected Map<String, String> settings() throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("physicalPath", new File(root, "upload").getAbsolutePath());
		params.put("useGarbageClean", "false");
		return params;
	}

	/** The folders downloads are allowed from, set as an integrator's start sets them. */
	protected String[] allowDownloadDirectoryPath;

	/** The servlet under test; a test with settings of its own gives a subclass. */
	protected RAONKServlet servlet() {
		return new TestServlet() {
			private static final long serialVersionUID = 1L;

			protected void applySettings(RAONKHandler pUpload) throws Exception {
				super.applySettings(pUpload);
				pUpload.settingVo.setAllowDownloadDirectoryPath(allowDownloadDirectoryPath);
			}
		};
	}

	@Before
	public void startServer() throws Exception {
		event = new EventClass();
		root = Files.createTempDirectory("kupload").toFile();
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.setResourceBase(root.getAbsolutePath());
		ServletHolder handler = new ServletHolder(servlet());
		ServletHolder viewer = new ServletHolder(servlet());
		for (Map.Entry<String, String> entry : settings().entrySet()) {
			handler.setInitParameter(entry.getKey(), entry.getValue());
			viewer.setInitParameter(entry.getKey(), entry.getValue());
		}
		viewer.setInitParameter("entry", "Viewer");
		context.addServlet(handler, "/handler/raonkhandler");
		context.addServlet(viewer, "/handler/raonkviewer");
		server.setHandler(context);
		server.start();
		int iPort = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		strHandlerUrl = "http://127.0.0.1:" + iPort + "/handler/raonkhandler";
		strViewerUrl = "http://127.0.0.1:" + iPort + "/handler/raonkviewer";
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/** An HTTP answer. */
	protected static class Answer {
		public int status;
		public Map<String, List<String>> headers;
		public byte[] body;

		public String text() throws Exception {
			return new String(body, "UTF-8");
		}

		public String header(String pName) {
			List<String> values = headers.get(pName);
			return values == null ? null : values.get(0);
		}
	}

	/** k00 as a URL query or form body: the coded parameter, URL-encoded. */
	protected static String k00(String... pKeyValues) throws Exception {
		return "k00=" + URLEncoder.encode(coded(pKeyValues), "UTF-8");
	}

	/** Packs key/value pairs the way the client does: coded "key\fvalue\u000B…" (a form field). */
	protected static String coded(String... pKeyValues) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pKeyValues.length; i += 2) {
			if (i > 0) {
				sb.append("\u000B");
			}
			sb.append(pKeyValues[i]).append("\f").append(pKeyValues[i + 1]);
		}
		return getEncryptStringCommon(sb.toString(), "1", null, false);
	}

	/** A file of the test's own under its temp root. */
	protected File file(String pName, byte[] pContent) throws Exception {
		File file = new File(root, pName);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), pContent);
		return file;
	}

	/** An answer without its <RAONK> tags. */
	protected static String bare(Answer pAnswer) throws Exception {
		return pAnswer.text().replace("<RAONK>", "").replace("</RAONK>", "");
	}

	/** Decodes an answer "<RAONK>[OK]coded</RAONK>" into its fields; [0] is "[OK]" or "[FAIL]". */
	protected static String[] decode(String pAnswer) throws Exception {
		String strText = pAnswer.replace("<RAONK>", "").replace("</RAONK>", "");
		String strState = strText.startsWith("[OK]") ? "[OK]" : strText.startsWith("[FAIL]") ? "[FAIL]" : "";
		String strPayload = getDecryptStringCommon(strText.substring(strState.length()), "1", null);
		String[] fields = strPayload.split("\u000B", -1);
		String[] result = new String[fields.length + 1];
		result[0] = strState;
		System.arraycopy(fields, 0, result, 1, fields.length);
		return result;
	}

	protected Answer get(String pQuery, String... pHeaders) throws Exception {
		return send(strHandlerUrl + "?" + pQuery, null, null, pHeaders);
	}

	/** A POST of a urlencoded form body. */
	protected Answer post(String pBody, String... pHeaders) throws Exception {
		return send(strHandlerUrl, "application/x-www-form-urlencoded", pBody.getBytes("UTF-8"), pHeaders);
	}

	/**
	 * A multipart POST as the client sends an upload: pQuery on the URL, pFieldsBefore as form
	 * fields, then the file part, then pFieldsAfter (the integrity hash).
	 */
	protected Answer multipart(String pQuery, String[] pFieldsBefore, byte[] pFile, String[] pFieldsAfter, String... pHeaders) throws Exception {
		String strBoundary = "----kuploadtestboundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		addFields(body, strBoundary, pFieldsBefore);
		body.write(("--" + strBoundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"blob\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(pFile);
		body.write("\r\n".getBytes("UTF-8"));
		addFields(body, strBoundary, pFieldsAfter);
		body.write(("--" + strBoundary + "--\r\n").getBytes("UTF-8"));
		return send(strHandlerUrl + (pQuery == null ? "" : "?" + pQuery), "multipart/form-data; boundary=" + strBoundary, body.toByteArray(), pHeaders);
	}

	private static void addFields(ByteArrayOutputStream pBody, String pBoundary, String[] pFields) throws Exception {
		for (int i = 0; pFields != null && i < pFields.length; i += 2) {
			pBody.write(("--" + pBoundary + "\r\nContent-Disposition: form-data; name=\"" + pFields[i] + "\"\r\n\r\n"
					+ pFields[i + 1] + "\r\n").getBytes("UTF-8"));
		}
	}

	protected static Answer send(String pUrl, String pContentType, byte[] pBody, String... pHeaders) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(pUrl).openConnection();
		for (int i = 0; i < pHeaders.length; i += 2) {
			conn.setRequestProperty(pHeaders[i], pHeaders[i + 1]);
		}
		if (pBody != null) {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", pContentType);
			OutputStream out = conn.getOutputStream();
			out.write(pBody);
			out.close();
		}
		Answer answer = new Answer();
		answer.status = conn.getResponseCode();
		answer.headers = conn.getHeaderFields();
		InputStream in = answer.status < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			int iRead;
			while ((iRead = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, iRead);
			}
			in.close();
		}
		answer.body = bytes.toByteArray();
		return answer;
	}
}
