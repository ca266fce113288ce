/*
 * Answers a client's poll for the status of one download, identified by the guid in parameter k12.
 * The status text comes from an application-scope servlet-context attribute or from
 * downloadStatusInfoReadWrite in the temp directory, depending on the configured download status
 * save mode. A status whose first letter is C, E or F is deleted after it is read, so it is
 * reported only once. Every reply goes through getResponseString: "[OK]" alone, "[OK]" plus the
 * encrypted status, or "[FAIL]" plus an encrypted "code|message".
 */
package com.galvilio.kupload.download;

import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Holds the request context passed to the constructor; Run reads it and keeps no other state.
 */
public class DownloadStatus extends CommonUtils {
	
	private HttpServletRequest hsRequest = null;
	private ServletContext scApplication = null;
	private EventClass hsEvent = null;
	private SettingVo settingVo = null;	
	/**
	 * Request parameters keyed by short codes; secureMode and secureKey from this map encrypt
	 * every reply.
	 */
	private HashMap<String, Object> hmParameter = null;
	
	/** 
	 * Download Status
	 *
	 * @param	HttpServletRequest		pRequest
	 * @param	ServletContext			pApplication
	 * @param	EventClass				pEvent
	 * @param	SettingVo				pSettingVo
	 * @param	HashMap<String, Object>	pParameter
	 */
	public DownloadStatus( HttpServletRequest pRequest, ServletContext pApplication, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter ) {
		
		this.hsRequest = pRequest;
		this.scApplication = pApplication;
		this.hsEvent = pEvent;
		this.settingVo = pSettingVo;
		this.hmParameter = pParameter;
	}
	
	/** 
	 * Run
	 *
	 * @return  String
	 * @throws  Exception
	 * 
	 */
	public String Run() throws Exception {
		
		try {
			
			String strResult = "";
			
			String k12_strGuid = (String) hmParameter.get("k12");					// Guid
			String strTempPath = settingVo.getTempPath();							// Temp Save Directory Path
			// A mode other than "session" or "file" skips the lookup, so the reply is a bare
			// "[OK]"; a null mode throws inside equals and ends in the 500 reply.
			String strDownloadStatusSave = settingVo.getDownloadStatusSave();		// Download Status Temp Save Type (file, session)
			
			// Null Or Empty Check
			if( RaonUtils.getNullOrEmpty(k12_strGuid) ) {
				logExec(hsEvent, settingVo, "ERROR", "Download status guid is null - Guid : " + k12_strGuid);
				// Returns code 020 before touching any storage, so an empty guid never becomes a
				// lookup key.
				return getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("020|Download status guid is null", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
			}
			
			// Get Guid Download Status
			if( strDownloadStatusSave.equals("session") ) {
				// ServletContext attributes are application-wide, so every client that sends the
				// same guid sees this value.
				strResult = (String) scApplication.getAttribute(k12_strGuid);
			} else if( strDownloadStatusSave.equals("file") ) {
				strResult = downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "R", k12_strGuid, "");
			}		
			
			// A missing attribute gives null, which becomes "" and so a bare "[OK]".
			if( strResult == null ) {
				strResult = "";
			}
			// Status starting with C, E or F: remove the stored status
			else if( !RaonUtils.getNullOrEmpty(strResult) && ( strResult.substring(0, 1).equals("C") || strResult.substring(0, 1).equals("E") || strResult.substring(0, 1).equals("F") ) ) {
				// Only C, E and F statuses are removed; any other status stays stored, so later
				// polls see it again. Example: "C..." is returned once, and the next poll gets
				// "[OK]".
				if( strDownloadStatusSave.equals("session") ) {
					scApplication.removeAttribute(k12_strGuid);
				} else if( strDownloadStatusSave.equals("file") ) {
					downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "D", k12_strGuid, "");
				}
			}
			
			// Result Status
			if( RaonUtils.getNullOrEmpty(strResult) ) {
				strResult = "[OK]";
			} else {
				strResult = "[OK]" + getEncryptStringCommon(strResult, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
			}
			
			logExec(hsEvent, settingVo, "INFO", "Download Status OK");
			return getResponseString(hsRequest, hmParameter, strResult);
		}
		// Exception
		catch( Exception ex ) {
			// Builds a location summary from up to three top stack frames, in the order frame 2,
			// 1, 0, separated by spaces.
			StackTraceElement[] stackFrame = ex.getStackTrace();
			String strAddClassInfo = "";
			if( stackFrame.length > 2 )	{ strAddClassInfo += stackFrame[2].getClassName() + " " + stackFrame[2].getMethodName() + " line:"+ stackFrame[2].getLineNumber(); }
			if( stackFrame.length > 1 )	{ if( !strAddClassInfo.equals("") ) { strAddClassInfo += " "; } strAddClassInfo += stackFrame[1].getClassName() + " " + stackFrame[1].getMethodName() + " line:"+ stackFrame[1].getLineNumber(); }
			if( stackFrame.length > 0 )	{ if( !strAddClassInfo.equals("") ) { strAddClassInfo += " "; } strAddClassInfo += stackFrame[0].getClassName() + " " + stackFrame[0].getMethodName() + " line:"+ stackFrame[0].getLineNumber(); }
			
			logExec(hsEvent, settingVo, "ERROR", "Download Status Error - " + strAddClassInfo + " - " + ex.toString());
			// The exception message goes into a code-500 failure, so callers always receive a
			// formatted reply and not a thrown exception.
			return getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("500|Download Status Error Exception : " + ex.getMessage(), (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
		}
	}
	
}
