package com.galvilio.kupload;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Log type "L" where the slf4j binding present is log4j2 (a test run of its own, without
 * logback, log4j 1 through log4j 2's bridge): a log4j2 XML file or a log4j 1 properties file
 * given to the handler sends its log lines to the file it names.
 */
public class Log4j2LoggingTest {

	@Test
	public void logTypeLWritesThroughLog4j2() throws Exception {
		File dir = Files.createTempDirectory("kuploadlog4j2").toFile();
		File log = new File(dir, "k.log");
		File config = new File(dir, "log4j2.xml");
		Files.write(config.toPath(), ("<Configuration><Appenders><File name=\"F\" fileName=\"" + log.getAbsolutePath() + "\" immediateFlush=\"true\">"
				+ "<PatternLayout pattern=\"%level %msg%n\"/></File></Appenders>"
				+ "<Loggers><Root level=\"info\"><AppenderRef ref=\"F\"/></Root></Loggers></Configuration>").getBytes("UTF-8"));

		RAONKHandler upload = new RAONKHandler();
		upload.settingVo.setDebugMode(true, "L", config.getPath());
		assertTrue(upload.settingVo.getIsDebugMode());
		upload.logAdd("INFO", "log4j2 line");
		upload.logAdd("DEBUG", "below the level");

		String strLog = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(strLog, strLog.contains("INFO log4j2 line"));
		assertFalse(strLog, strLog.contains("below the level"));
	}

	@Test
	public void logTypeLWritesThroughALog4j1PropertiesFile() throws Exception {
		File dir = Files.createTempDirectory("kuploadlog4j").toFile();
		File log = new File(dir, "k.log");
		File config = new File(dir, "log4j.properties");
		Files.write(config.toPath(), ("log4j.rootLogger=INFO, F\nlog4j.appender.F=org.apache.log4j.FileAppender\n"
				+ "log4j.appender.F.File=" + log.getAbsolutePath() + "\nlog4j.appender.F.layout=org.apache.log4j.PatternLayout\n"
				+ "log4j.appender.F.layout.ConversionPattern=%p %m%n\n").getBytes("UTF-8"));

		RAONKHandler upload = new RAONKHandler();
		upload.settingVo.setDebugMode(true, "L", config.getPath());
		assertTrue(upload.settingVo.getIsDebugMode());
		upload.logAdd("WARN", "log4j 1 line");

		String strLog = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(strLog, strLog.contains("WARN log4j 1 line"));
	}
}
