/*
 * Replaces the active logback configuration with the one read from the XML file at pFilePath; the
 * cast fails unless SLF4J is bound to logback.
 */
package com.galvilio.kupload.util;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import org.slf4j.LoggerFactory;

public class LogBackConfiguration
{

    public LogBackConfiguration(String pFilePath)
    {
        // 지정된 logback XML 파일로 로거 설정을 교체합니다.
        LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(ctx);
        // The reset comes before parsing, so a failed doConfigure leaves the context reset and is
        // rethrown as IllegalStateException.
        ctx.reset();
        try {
            configurator.doConfigure(pFilePath);
        } catch (JoranException e) {
            throw new IllegalStateException(e);
        }
    }
}
