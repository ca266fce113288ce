/*
 * Finds a config XML file, reads it once, encrypts its text and keeps the encrypted result in the
 * shared StaticVariables.hmConfigXml map, keyed by full path, so later calls for the same path do
 * not touch the disk. Run takes the full path from the settings when one is set; otherwise it
 * joins the configured directory with the request's k14 value. It then checks that the file
 * exists, reads it line by line and returns "[OK]" followed by the encrypted contents. Problems
 * found before reading return "[FAIL]" with an encrypted, coded message, while read errors are
 * logged and rethrown.
 */
package com.galvilio.kupload.common;

import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.RaonFileUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class ConfigXml extends CommonUtils {
	private HttpServletRequest hsRequest = null;
	private EventClass hsEvent = null;
	private SettingVo settingVo = null;
	private HashMap<String, Object> hmParameter = null;
	
	public ConfigXml(HttpServletRequest pRequest, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter){
		hsRequest = pRequest;
		hsEvent = pEvent;
		settingVo = pSettingVo;
		hmParameter = pParameter;
	}
	
	public String Run() throws Exception{
		String strPathChar = StaticVariables.strPathChar;
		String strConfigPhysicalPath = this.settingVo.getConfigPhysicalPath();
		// k14 is only used when no full path is configured.
		String strConfigFileName = (String)this.hmParameter.get("k14");
		String strConfigPhysicalFullPath = this.settingVo.getConfigPhysicalFullPath();
		
		//출력용 Config Xml Full Path
		String strConfigXmlFullPath = "";
		
		//Config Physical Full Path가 없는 경우 Config Physical Path와 k14 파일명으로 경로 조합
		if(RaonUtils.getNullOrEmpty(strConfigPhysicalFullPath)){
			logExec(this.hsEvent, this.settingVo, "INFO", new StringBuilder("ConfigFIleName - ").append(strConfigFileName).toString());
			
			// Both the directory and the file name are required; without them code 003 is returned
			// before any file access. Secure mode "1" is fixed here rather than taken from the
			// request parameters.
			if(RaonUtils.getNullOrEmpty(strConfigPhysicalPath)|| RaonUtils.getNullOrEmpty(strConfigFileName)){
				logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("Config physical path is null or empty").append(" - ConfigPhysicalPath : ").append(strConfigPhysicalPath).append(", ConfigFileName : ").append(strConfigFileName).toString());
    	    	return new StringBuilder("[FAIL]").append(getEncryptStringCommon("003|Config physical path is null or empty", "1", (String)this.hmParameter.get("secureKey"), true)).toString();
			}
			
			// The pattern strips backslash, slash, colon, asterisk, question mark, double quote,
			// angle brackets and pipe, so k14 cannot add folders or a drive to the path; e.g.
			// "../a/b.xml" becomes "..ab.xml".
			String strRegex = "\\\\|/|:|\\*|\\?|\"|<|>|\\|";
    	    strConfigFileName = strConfigFileName.replaceAll(strRegex, "");
    		
			strConfigXmlFullPath = new StringBuilder(strConfigPhysicalPath).append(strPathChar).append(strConfigFileName).toString();
		}
		//Config Physical Full Path가 있는 경우 그대로 사용
		else{
			strConfigXmlFullPath = strConfigPhysicalFullPath;
		}
		
		logExec(this.hsEvent, this.settingVo, "INFO", new StringBuilder("ConfigXmlFullPath - ").append(strConfigXmlFullPath).toString());
		
		//이전에 이미 Config Xml을 읽어 들였으면 그 값읋 그대로 전달
		String strXmlContents = "";
		// The key is the final path string, so the same file reached through a different string is
		// read and stored again. A cached entry is returned even if the file has changed or been
		// removed since.
		if(StaticVariables.hmConfigXml.containsKey(strConfigXmlFullPath)){
			strXmlContents = StaticVariables.hmConfigXml.get(strConfigXmlFullPath);
		}else{
    	    if(!RaonFileUtils.getExist(new File(strConfigXmlFullPath))){
    	    	logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("The config xml file does not exist in that location").append(" - ConfigXmlFullPath : ").append(strConfigXmlFullPath).toString());
    	    	return new StringBuilder("[FAIL]").append(getEncryptStringCommon("004|The config xml file does not exist in that location", "1", (String)this.hmParameter.get("secureKey"), true)).toString();
        	}
    	    
    	    StringBuilder sbXmlContents = new StringBuilder();
    	    InputStream is = null;
    	    try{
    	    	is = new FileInputStream(new File(strConfigXmlFullPath));
    	    	BufferedReader br = new BufferedReader(new InputStreamReader(is, getEncodingType(this.hsRequest, this.settingVo, strConfigXmlFullPath, null)));
    	    	try{
    	    		String strLine = null;
    	    		while((strLine = br.readLine()) != null){
    	    			// The newline goes only between lines, so there is no trailing newline,
    	    			// and trimming each line drops indentation and trailing blanks.
    	    			if(sbXmlContents != null && sbXmlContents.length() > 0){
    	    				sbXmlContents.append("\n");
    	    			}
    	    			sbXmlContents.append(strLine.trim());
    	    		}
    	    	}finally{
    	    		br.close();
    				is.close();
    	    	}
    	    }catch(Exception ex){
    	    	if(is != null){
    	    		try{ is.close(); }catch(Exception e){}
    	    	}
    	    	logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("Error - ").append(ex.toString()).append(" - ConfigXmlFullPath : ").append(strConfigXmlFullPath).toString());
    	    	ex.printStackTrace();
    	    	throw ex;
    	    }
    	    
    	    // The cache holds the encrypted string, so a cache hit returns exactly what the first
    	    // read returned.
    	    strXmlContents = getEncryptStringCommon(sbXmlContents.toString(), "1", (String)this.hmParameter.get("secureKey"), true);
    	    
    	    //Hash Map에 Config Xml 저장
    	    StaticVariables.hmConfigXml.put(strConfigXmlFullPath, strXmlContents);
		}
		
		return new StringBuilder("[OK]").append(strXmlContents).toString();
	}
}
