/*
 * Constructing an instance replaces the configuration of the current Log4j 2 logger context with
 * the XML file at the given path; the object keeps no state.
 */
package com.galvilio.kupload.util;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

public class Log4j2XmlConfiguration
{

    public Log4j2XmlConfiguration(String pFilePath)
    {
        // 지정된 log4j2 XML 파일로 로거 설정을 교체합니다.
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        File log4j2XmlFile = new File(pFilePath);
        ctx.setConfigLocation(log4j2XmlFile.toURI());
    } 
}
