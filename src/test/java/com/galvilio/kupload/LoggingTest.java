/*
 * These tests drive RAONKHandler.logAdd after settingVo.setDebugMode picks where lines go: type
 * "L" with a logback.xml sends them to the file that configuration names, and type "C" prints them
 * to System.out. Both tests pass an EventClass whose logger listener can rewrite a line or stop it
 * from being written. The first test changes the process-wide logging setup and the second
 * replaces System.out, so each puts its change back in a finally block.
 */
package com.galvilio.kupload;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.event.LoggerEventListener;
import com.galvilio.kupload.util.EventVo;
import com.galvilio.kupload.util.LogBackConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The handler's log: type "L" goes to the file the log configuration names (through the slf4j
 * binding present, here logback), type "C" to the console, and a logger listener sees each line
 * and can change or drop it.
 */
public class LoggingTest {

	/**
	 * Builds a fresh event whose one listener first replaces "secret" with "***" and then clears
	 * the write flag when the rewritten text contains "drop". For example, "a secret line" is
	 * written as "a *** line", and "drop me" is not written at all.
	 */
	private static EventClass rewriting() {
		EventClass event = new EventClass();
		event.addLoggerEventListener(new LoggerEventListener() {
			public void loggerEvent(EventVo e) {
				e.setLogText(e.getLogText().replace("secret", "***"));
				e.setLogWriteFlag(!e.getLogText().contains("drop"));
			}
		});
		return event;
	}

	@Test
	public void logTypeLWritesToTheConfiguredFile() throws Exception {
		File dir = Files.createTempDirectory("kuploadlog").toFile();
		File log = new File(dir, "k.log");
		File config = new File(dir, "logback.xml");
		// The pattern writes only the level and the message, so the asserts can match "INFO line
		// one" exactly; the root level INFO lets both INFO and ERROR through.
		Files.write(config.toPath(), ("<configuration><appender name=\"F\" class=\"ch.qos.logback.core.FileAppender\">"
				+ "<file>" + log.getAbsolutePath() + "</file><encoder><pattern>%level %msg%n</pattern></encoder></appender>"
				+ "<root level=\"INFO\"><appender-ref ref=\"F\"/></root></configuration>").getBytes("UTF-8"));
		try {
			RAONKHandler upload = new RAONKHandler();
			upload.settingVo.setDebugMode(true, "L", config.getPath());
			assertTrue(upload.settingVo.getIsDebugMode());
			upload.logAdd("INFO", "line one");
			upload.logAdd("ERROR", "a secret line", rewriting());
			upload.logAdd("INFO", "drop me", rewriting());
			String strLog = new String(Files.readAllBytes(log.toPath()), "UTF-8");
			assertTrue(strLog, strLog.contains("INFO line one"));
			assertTrue(strLog, strLog.contains("ERROR a *** line"));
			// An absent "drop" shows that the cleared write flag kept the whole line out, not just
			// changed its text.
			assertFalse(strLog, strLog.contains("drop"));
		} finally {
			// Loading logback-test.xml again keeps the temporary file configuration from carrying
			// over to later tests.
			new LogBackConfiguration(new File(getClass().getResource("/logback-test.xml").toURI()).getPath());
		}
	}

	@Test
	public void logTypeCPrintsToTheConsole() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is captured in a UTF-8 buffer with autoflush on, and the real console is restored
		// before the buffer is read, even if logAdd throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			RAONKHandler upload = new RAONKHandler();
			// The two-argument form sets console logging and needs no configuration file.
			upload.settingVo.setDebugMode(true, "C");
			upload.logAdd("WARN", "console secret", rewriting());
			upload.logAdd("WARN", "drop this", rewriting());
		} finally {
			System.setOut(console);
		}
		String strOut = out.toString("UTF-8");
		assertTrue(strOut, strOut.contains("WARN console ***"));
		assertFalse(strOut, strOut.contains("drop"));
	}
}
