package com.galvilio.kupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The NTLM storage branch: physicalPath is a share of Debian's Samba, started here on 127.0.0.1
 * and a free port with its own smb.conf (SMB1, the dialect jcifs 1.3.17 speaks), and the servlet
 * is subclassed as an integrator's start sets the NTLM credentials.
 */
public class NtlmStorageTest extends HandlerTestBase {
	private static File sambaRoot;
	private static Process smbd;
	private static int iSmbPort;

	/** The start as an integrator subclasses it: init-params first, then the credentials. */
	public static class NtlmServlet extends TestServlet {
		private static final long serialVersionUID = 1L;

		protected void applySettings(RAONKHandler pUpload) throws Exception {
			super.applySettings(pUpload);
			pUpload.settingVo.setNtlmAuthentication("WORKGROUP", System.getProperty("user.name"), "ntlm-test-pw");
		}
	}

	@BeforeClass
	public static void startSamba() throws Exception {
		sambaRoot = Files.createTempDirectory("kupload-samba").toFile();
		for (String strDir : new String[] {"private", "lock", "state", "cache", "pid", "share"}) {
			new File(sambaRoot, strDir).mkdirs();
		}
		new File(sambaRoot, "share").setWritable(true, false);
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		iSmbPort = socket.getLocalPort();
		socket.close();

		String strRoot = sambaRoot.getAbsolutePath();
		File conf = new File(sambaRoot, "smb.conf");
		Files.write(conf.toPath(), ("[global]\n\tserver role = standalone server\n\tinterfaces = 127.0.0.1\n\tbind interfaces only = yes\n"
				+ "\tsmb ports = " + iSmbPort + "\n\tserver min protocol = NT1\n\tntlm auth = ntlmv1-permitted\n"
				+ "\tpassdb backend = tdbsam:" + strRoot + "/private/passdb.tdb\n\tprivate dir = " + strRoot + "/private\n"
				+ "\tlock directory = " + strRoot + "/lock\n\tstate directory = " + strRoot + "/state\n"
				+ "\tcache directory = " + strRoot + "/cache\n\tpid directory = " + strRoot + "/pid\n"
				+ "\tlog file = " + strRoot + "/smbd.log\n\tload printers = no\n\tdisable spoolss = yes\n\tprintcap name = /dev/null\n"
				+ "[share]\n\tpath = " + strRoot + "/share\n\tread only = no\n").getBytes("UTF-8"));

		Process passwd = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-s", "-a", System.getProperty("user.name"))
				.redirectErrorStream(true).redirectOutput(new File(sambaRoot, "smbpasswd.out")).start();
		OutputStream in = passwd.getOutputStream();
		in.write("ntlm-test-pw\nntlm-test-pw\n".getBytes("UTF-8"));
		in.close();
		assertEquals(0, passwd.waitFor());

		smbd = new ProcessBuilder("smbd", "--foreground", "--debug-stdout", "-s", conf.getPath())
				.redirectErrorStream(true).redirectOutput(new File(sambaRoot, "smbd.out")).start();
		for (int i = 0; i < 200; i++) {
			try (Socket probe = new Socket()) {
				probe.connect(new InetSocketAddress("127.0.0.1", iSmbPort), 100);
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("smbd did not start: " + new String(Files.readAllBytes(new File(sambaRoot, "smbd.out").toPath()), "UTF-8"));
	}

	@AfterClass
	public static void stopSamba() throws Exception {
		if (smbd != null) {
			smbd.destroy();
			smbd.waitFor();
		}
	}

	protected RAONKServlet servlet() {
		return new NtlmServlet();
	}

	protected Map<String, String> settings() throws Exception {
		Map<String, String> params = super.settings();
		params.put("physicalPath", "smb://127.0.0.1:" + iSmbPort + "/share/up");
		return params;
	}

	@Test
	public void chunkedUploadLandsOnTheShareAndComesBack() throws Exception {
		byte[] first = "stored on the share, ".getBytes("UTF-8");
		byte[] second = "through jcifs".getBytes("UTF-8");
		String[] prepared = decode(get(k00("kc", "c01", "k12", "guid-smb", "k13", String.valueOf(first.length + second.length), "k14", "smb.txt", "k05", "0", "k17", "")).text());
		assertEquals("[OK]", prepared[0]);
		String strPath = prepared[1];
		assertTrue(strPath, strPath.startsWith("smb://127.0.0.1:" + iSmbPort + "/share/up/"));

		for (int i = 0; i < 2; i++) {
			String strCoded = coded("kc", "c02", "k12", "guid-smb", "k26", strPath, "k19", String.valueOf(i == 0 ? 0 : first.length), "k27", String.valueOf(i + 1));
			assertEquals("<RAONK>[OK]</RAONK>", multipart(null, new String[] {"k00", strCoded}, i == 0 ? first : second, null).text());
		}
		assertEquals("[OK]", decode(get(k00("kc", "c03", "k12", "guid-smb")).text())[0]);
		File stored = new File(sambaRoot, "share/up/" + strPath.substring(strPath.lastIndexOf('/') + 1));
		assertEquals("stored on the share, through jcifs", new String(Files.readAllBytes(stored.toPath()), "UTF-8"));

		Answer download = get(k00("kc", "c11", "k26", strPath, "k31", "smb.txt", "k12", "smb-d"));
		assertEquals(200, download.status);
		assertArrayEquals(Files.readAllBytes(stored.toPath()), download.body);

		String strFolder = strPath.substring(0, strPath.lastIndexOf('/') + 1);
		String strAnswer = get(k00("kc", "c25", "k45", strFolder)).text();
		String strList = getDecryptStringCommon(strAnswer.replace("<RAONK>[OK]", "").replace("</RAONK>", ""), "1", null);
		assertTrue(strList, java.util.Arrays.asList(strList.split("\f")).contains(stored.getName() + "\u000B" + strPath + "\u000B" + stored.length()));
	}
}
