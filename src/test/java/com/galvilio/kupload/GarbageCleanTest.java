/*
 * Puts temp entries backdated by three days and by one day in place, clears the stored clean date,
 * sends one request and waits for the older entry to disappear. settings() turns cleaning on with
 * a two-day limit. For methods whose name starts with "cloud", it also points the cloud settings
 * at a local folder under root.
 */
package com.galvilio.kupload;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvilio.kupload.util.StaticVariables;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/**
 * With useGarbageClean set, the first request of a day starts the clean-up thread: local temp
 * entries older than garbageCleanDay go, newer ones stay; with the cloud map set to ServerDirect
 * the connector cleans its own temp data.
 */
public class GarbageCleanTest extends HandlerTestBase {
	@Rule
	public TestName name = new TestName();

	protected Map<String, String> settings() throws Exception {
		Map<String, String> params = super.settings();
		params.put("useGarbageClean", "true");
		params.put("garbageCleanDay", "2");
		if (name.getMethodName().startsWith("cloud")) {
			new File(root, "cloud/b").mkdirs();
			params.put("CloudType", "s3");
			params.put("CloudAuthMethod", "ServerDirect");
			params.put("CloudEndPoint", new File(root, "cloud").getAbsolutePath());
			params.put("CloudBucket", "b");
			params.put("CloudDatabaseType", "none");
			params.put("CloudDatabaseUrl", "jdbc:none:test");
			params.put("CloudDatabaseUserName", "user");
			params.put("CloudDatabasePassword", "password");
		}
		return params;
	}

	/**
	 * Backdates both the folder and its "part" file, so an age check on either one sees the same
	 * age; 86400000 ms is one day.
	 */
	private static File entry(File pFolder, String pName, long pAge) throws Exception {
		File folder = new File(pFolder, pName);
		folder.mkdirs();
		File file = new File(folder, "part");
		file.createNewFile();
		file.setLastModified(System.currentTimeMillis() - pAge);
		folder.setLastModified(System.currentTimeMillis() - pAge);
		return file;
	}

	private void cleanAndWait(File pOld) throws Exception {
		// The date is a static field, so it carries over between tests; clearing it makes the next
		// request count as the first of the day.
		StaticVariables.strGarbageCleanDate = null;
		get(k00("kc", "c00"));
		// Polls up to 100 times at 50 ms, about five seconds, then returns even if the file
		// remains and leaves the assertions to fail.
		for (int i = 0; i < 100 && pOld.exists(); i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void oldTempFoldersGoNewOnesStay() throws Exception {
		File temp = new File(root, "upload/raonktemp");
		// Three days is past the two-day limit, while one day is within it.
		File old = entry(temp, "old-guid", 3 * 86400000L);
		File fresh = entry(temp, "new-guid", 86400000L);
		cleanAndWait(old);
		// The whole guid folder must be gone, not just the file inside it.
		assertFalse(old.getParentFile().exists());
		assertTrue(fresh.exists());
	}

	@Test
	public void cloudGarbageCleanRunsOnTheConnector() throws Exception {
		File temp = new File(root, "cloud/b/.kcloud-uploads/tmp");
		File old = entry(temp, "old", 3 * 86400000L);
		File fresh = entry(temp, "new", 86400000L);
		cleanAndWait(old);
		assertFalse(old.exists());
		assertTrue(fresh.exists());
	}
}
