/*
 * Processes one cloud upload request and returns the client response string. It first checks the
 * request expiry value and User-Agent, and when monitoring is on it checks that a transfer key
 * file exists in the temp folder. It then asks the cloud connector for an object key, which
 * before-upload event hooks may change, and checks the path and name. Next it streams the file
 * part to the bucket, reads back the stored size and deletes the object if a size limit is broken.
 * Last it runs the after-upload hook and builds the encrypted [OK] or [FAIL] response.
 */
package com.galvilio.kupload.upload;

import com.galvilio.kcloud.connector.RAONKHandler;
import com.galvilio.kcloud.connector.util.ParameterVo;
import com.galvilio.kcloud.connector.util.RAONKParameterVo;
import com.galvilio.kupload.common.CustomError;
import com.galvilio.kupload.common.MonitorGetServerId;
import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.upload.multipartrequest.FilePart;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.EventVo;
import com.galvilio.kupload.util.RaonFileUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

/**
 * One instance serves one request: the constructor stores the request state and Run performs the
 * whole upload. All helpers such as logExec, checkFilePath and getEncryptStringCommon come from
 * CommonUtils.
 */
public class CloudIntegratedUploadRequest extends CommonUtils{
	private HttpServletRequest hsRequest = null;
	private HttpServletResponse hsResponse = null;
	private EventClass hsEvent = null;
	private SettingVo settingVo = null;
	/**
	 * Request parameters keyed by short codes such as "krv", "km00" and "k12", plus "objPart",
	 * "secureMode" and "secureKey". Run writes into this map in the POC test branch, so the
	 * caller's map is changed too.
	 */
	private HashMap<String, Object> hmParameter = null;
	
	/**
	 * Only stores the references; nothing is checked until Run.
	 */
	public CloudIntegratedUploadRequest(HttpServletRequest pRequest, HttpServletResponse pResponse, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter) {
		hsRequest = pRequest;
		hsResponse = pResponse;
		hsEvent = pEvent;
		settingVo = pSettingVo;
		hmParameter = pParameter;
	}
	
	/**
	 * Every exit returns a string built by CommonUtils.getResponseString. Failures carry "[FAIL]"
	 * plus an encrypted "code|message" text. Any exception thrown inside is caught at the end and
	 * turned into a 500 response rather than propagated.
	 */
	public String Run() throws Exception {
		try {
			// "krv" is an expiry stamp compared with CommonUtils.getDateUTC(). When it is absent,
			// the request is refused only if forced validation is configured.
			String krv_strRequestValidation = (String) hmParameter.get("krv");
			if(RaonUtils.getNullOrEmpty(krv_strRequestValidation) == false) {
				String strUserAgent = hsRequest.getHeader("User-Agent");
				// indexOf(...) != 0 requires the upper-cased agent to start with "RAONKDEXT5". So
				// "raonkdext5 x" passes, while "Mozilla RAONKDEXT5" fails because the match is at
				// index 8. A missing header fails with code 400.
				if(RaonUtils.getNullOrEmpty(strUserAgent) == true || strUserAgent.toUpperCase().indexOf("RAONKDEXT5") != 0) {
					logExec(hsEvent, settingVo, "ERROR", "UserAgent Check - strUserAgent : " + strUserAgent + " , strRequestValidation : " + krv_strRequestValidation);
					return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("400|Upload request validation failed", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
				}
				
				String strNowDate = CommonUtils.getDateUTC();
				// Both values are parsed as longs, so a non-numeric krv throws and ends as a 500
				// response. With krv 100 and now 150 the request has expired and gets code 401;
				// when they are equal it passes.
				if(Long.parseLong(krv_strRequestValidation) < Long.parseLong(strNowDate)) {
					logExec(hsEvent, settingVo, "ERROR", "Request Validation Check - strRequestValidation : " + krv_strRequestValidation + " , strNowDate : " + strNowDate);
					return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("401|Upload request validation failed", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
				}
			} else {
				// Without krv, the request fails with code 402 only when the setting forces
				// validation; otherwise it goes on unchecked.
				if(settingVo.getUseForceRequestValidation() == true) {
					logExec(hsEvent, settingVo, "ERROR", "Request Validation Server Force - strRequestValidation : " + krv_strRequestValidation);
					return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("402|Upload request validation failed", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
				}
			}
			
		    // The same connector instance serves every Process call below. Each call gets a fresh
		    // ParameterVo carrying the same cloud region, endpoint, credentials, protocol, bucket
		    // and ACL.
		    RAONKHandler connector = new RAONKHandler();
		    ParameterVo parameterVo = null;
		    
		    RAONKParameterVo raonkParameterVo = new RAONKParameterVo();
		    // Debug and log settings are copied only when configured; otherwise the connector gets
		    // a RAONKParameterVo with default values.
		    if(settingVo.getRAONKParameterVo() != null) {
		    	raonkParameterVo.setIsDebugMode(settingVo.getRAONKParameterVo().getIsDebugMode());
		    	raonkParameterVo.setLogType(settingVo.getRAONKParameterVo().getLogType());
		    	raonkParameterVo.setLogLevel(settingVo.getRAONKParameterVo().getLogLevel());
		    	raonkParameterVo.setLogConfigPath(settingVo.getRAONKParameterVo().getLogConfigPath());
		    } 
		    
		    HashMap<String, Object> hmResult = new HashMap<String, Object>();
			String strKCloudConnectorResult = "";
			
			String strPathChar = settingVo.getPathChar();
			
			boolean bNtlmUse = settingVo.getNtlmUse();
			NtlmPasswordAuthentication ntlmAuth = settingVo.getNtlmAuth();
			String strShareValue = "";
			
			String strTempPath = settingVo.getTempPath();
			// Monitoring mode resolves a server id and then requires a key file named after that
			// id and the transfer id "km00". A request whose key file is missing is refused with
			// 210.
			if(settingVo.getUseMonitor() == true) {
				String strServerId = settingVo.getMonitorServerId();
				// When no server id is set, the default is "[basic]". It is replaced by
				// MonitorGetServerId only if the monitor DBManager class can be loaded and returns
				// a non-empty id. Any failure falls back to "[basic]".
				if(RaonUtils.getNullOrEmpty(strServerId) == true) {
					strServerId = "[basic]";
					
					try {
						Class<?> monitorDBManagerClass = Class.forName("com.galvilio.kupload.monitor.db.DBManager");
					    if(monitorDBManagerClass != null) {
					    	strServerId = new MonitorGetServerId().Run();
					    	if(RaonUtils.getNullOrEmpty(strServerId) == true) {
								strServerId = "[basic]";
							}
					    }
					} catch(ClassNotFoundException e1) {
						strServerId = "[basic]";
					} catch (Exception e2) {
						strServerId = "[basic]";
					} 
		        } else {
		        	// The placeholders "[hostname]" and "#hostname#" are replaced by the local
		        	// host name, or by "[basic]" if the lookup throws.
		        	if(strServerId.equals("[hostname]") || strServerId.equals("#hostname#")) {
		        		try {
			        		strServerId = InetAddress.getLocalHost().getHostName();
						} catch (Exception e) {
							strServerId = "[basic]";
						}
			        }
		        }
				
				String strTransferId = (String) hmParameter.get("km00");
				// Example: temp path "/tmp", path char "/", server "[basic]" and transfer "abc"
				// give the folder "/tmp/[basic].abc". The file is then
				// "/tmp/[basic].abc/[basic].abc" followed by StaticVariables.strTempSuffix. A null
				// transfer id is concatenated as "null".
				String strValidKeyFolderPath = strTempPath + strPathChar + strServerId + "." + strTransferId;
				String strValidKeyFilePath = strValidKeyFolderPath + strPathChar + strServerId + "." + strTransferId + StaticVariables.strTempSuffix;
				// A '/' or '\' in the transfer id rejects the request before any lookup, so the id
				// cannot lead the path out of the key folder.
				boolean bTransferIdHasSeparator = strTransferId != null && (strTransferId.indexOf('/') >= 0 || strTransferId.indexOf('\\') >= 0);
				// NTLM mode checks existence through an SmbFile with the configured
				// authentication; otherwise it uses a local File. On failure the X-raon-err header
				// is also set.
				if(bTransferIdHasSeparator == true ||
				(bNtlmUse == true && RaonFileUtils.getExist(new SmbFile(strValidKeyFilePath, ntlmAuth)) == false) ||
				(bNtlmUse == false && RaonFileUtils.getExist(new File(strValidKeyFilePath)) == false)) {
					logExec(hsEvent, settingVo, "ERROR", "The current transfer request is an invalid transfer request - ServerId : " + strServerId + ", TrasnferId : " + strTransferId);
					hsResponse.addHeader("X-raon-err","210|The current transfer request is an invalid transfer request");
					return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("210|The current transfer request is an invalid transfer request - ServerId : " + strServerId, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
				}
			}
			
			boolean bPocTestFlag = false;
			// POC mode is on only when the configured parameter name is set and present in the map
			// with a non-empty value. That value then replaces the GUID "k12", the name rule "k15"
			// is forced to "GUID", and later the file name part of the object key is replaced too.
			if(RaonUtils.getNullOrEmpty(settingVo.getPocTestParameterName()) == false && hmParameter.containsKey(settingVo.getPocTestParameterName()) == true && RaonUtils.getNullOrEmpty(hmParameter.get(settingVo.getPocTestParameterName())) == false) {
				bPocTestFlag = true;

				hmParameter.remove("k12");
				hmParameter.put("k12", (String) hmParameter.get(settingVo.getPocTestParameterName()));			
				
				hmParameter.remove("k15");
				hmParameter.put("k15", "GUID");
			}
			
			String k12_strGuid = (String) hmParameter.get("k12");
			
			// The start position is parsed and logged only; it is not passed to the connector. A
			// non-numeric value throws and yields a 500 response.
			String k19_strFileStartPos = (String) hmParameter.get("k19");
			long k19_lFileStartPos = 0;
			if(RaonUtils.getNullOrEmpty(k19_strFileStartPos) == false) {
				k19_lFileStartPos = Long.parseLong(k19_strFileStartPos);
			}
			logExec(hsEvent, settingVo, "INFO", "lFileStartPos : " + k19_lFileStartPos);
			
			String k26_strObjectKey = (String) hmParameter.get("k26");
			logExec(hsEvent, settingVo, "INFO", "strObjectKey : " + k26_strObjectKey);
			
			String strNewObjectKey = "";
			
			String strBeforeNewObjectKey = "";
			CustomError objCustomError = null;
			
			String k14_strOriginalFileName = (String) hmParameter.get("k14");
			String k20_strFileIndex = (String) hmParameter.get("k20");
			String k21_strCustomValue = (String) hmParameter.get("k21");
			String k17_strFolderNameRule = (String) hmParameter.get("k17");
			// Server settings take precedence: the client's "k15" and "k16" rules are used only
			// when the matching setting is null.
			String strFileNameRule = settingVo.getFileNameRule();
			if(strFileNameRule == null) {
				strFileNameRule = (String) hmParameter.get("k15");
			}
			
			String strFileNameRuleEx = settingVo.getFileNameRuleEx();
			if(strFileNameRuleEx == null) {
				strFileNameRuleEx = (String) hmParameter.get("k16");
			}
			
			String strCommand = "";
			
			// The cloud type picks the connector command prefix. Any other type leaves the prefix
			// empty, so the command becomes plain "eachupload". A null cloud type throws and
			// yields a 500 response.
			if(settingVo.getCloudType().toLowerCase().equals("s3") == true) {
				strCommand = "s3.sdk.";
			} else if(settingVo.getCloudType().toLowerCase().equals("s3v2") == true) {
				strCommand = "s3v2.sdk.";
			} else if(settingVo.getCloudType().toLowerCase().equals("azure") == true) {
				strCommand = "azure.sdk.";
			}
			
			// The first connector call ("getobjectkey") computes the target key from the folder
			// and file name rules, the GUID and the original file name. The key is not supplied by
			// the client.
			parameterVo = new ParameterVo();
			parameterVo.setCommand(strCommand + "eachupload");
			parameterVo.setDebugMode(raonkParameterVo);
			parameterVo.setMode("getobjectkey");
			parameterVo.setRegion(settingVo.getCloudRegion());
			parameterVo.setEndPoint(settingVo.getCloudEndPoint());
			parameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
			parameterVo.setSecretKey(settingVo.getCloudSecretKey());
			parameterVo.setProtocolType(settingVo.getCloudProtocolType());
			parameterVo.setBucketName(settingVo.getCloudBucket());
			parameterVo.setS3Acl(settingVo.getCloudS3Acl());
			
			parameterVo.setUploadFolderNameRule(k17_strFolderNameRule);
			parameterVo.setUploadFileNameRule(strFileNameRule);
			parameterVo.setUploadFileNameRuleEx(strFileNameRuleEx);
			
			parameterVo.setGuid(k12_strGuid);
            parameterVo.setOriginalFileName(k14_strOriginalFileName);
            
			hmResult = connector.Process(parameterVo);
			
			strKCloudConnectorResult = (String) hmResult.get("strResult");
			// A result starting with "[FAIL]" stops the upload with code 005. A missing
			// "strResult" entry throws and is reported as 500.
			if(strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
				logExec(hsEvent, settingVo, "ERROR", "The file location is null or empty - NewObjectKey : " + strKCloudConnectorResult);
				return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("005|The file location is null or empty", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
			} 
			
			// On success, the first four characters of the connector result are the status prefix;
			// the rest is the key.
			strNewObjectKey = strKCloudConnectorResult.substring(4);
			
			// The before-upload hook runs only when an event handler is present. It may change the
			// object key, set a custom error, or set a share value that is later handed to the
			// after-upload hook.
			if(hsEvent != null) {
				// Keeps the connector's key so that a change made by the hook can be detected.
				strBeforeNewObjectKey = strNewObjectKey;
	    		try {
	    			if(k21_strCustomValue == null) {
	    				k21_strCustomValue = "";
	    			}
	    			
	    			EventVo eventVo = new EventVo();
	    			eventVo.setUpload(settingVo.getUpload());
	    			eventVo.setRequest(hsRequest);
	    			eventVo.setResponse(hsResponse);
	    			eventVo.setObjectKey(strNewObjectKey);
	    			eventVo.setCustomValue(k21_strCustomValue);
	    			eventVo.setFileIndex(k20_strFileIndex);
	    			eventVo.setCustomObject(settingVo.getCustomObject());
	    			eventVo.setOriginalFileName(k14_strOriginalFileName);
	    			eventVo.setGuid(k12_strGuid);

	    			hsEvent.beforeUploadEventExec(eventVo);
	    			strNewObjectKey = eventVo.getObjectKey();
	    			objCustomError = eventVo.getCustomError();
	    			strShareValue = eventVo.getShareValue();
				} catch (Exception ex) {
					logExec(hsEvent, settingVo, "ERROR", "beforeUploadEvent Exception : " + ex.toString());
					String sTempResponseText = "100|beforeUploadEvent Exception : " + ex.getMessage();
					return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
				}
	    		
	    		// A key changed by the hook is passed back to the connector in
	    		// "getobjectkeyforbeforeevent" mode with name rule "i". The connector's returned
	    		// key is what gets uploaded.
	    		if(strBeforeNewObjectKey.equals(strNewObjectKey) == false) {
	    			parameterVo = new ParameterVo();
	    			parameterVo.setCommand(strCommand + "eachupload");
	    			parameterVo.setDebugMode(raonkParameterVo);
	    			parameterVo.setMode("getobjectkeyforbeforeevent");
	    			parameterVo.setRegion(settingVo.getCloudRegion());
	    			parameterVo.setEndPoint(settingVo.getCloudEndPoint());
	    			parameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
	    			parameterVo.setSecretKey(settingVo.getCloudSecretKey());
	    			parameterVo.setProtocolType(settingVo.getCloudProtocolType());
	    			parameterVo.setBucketName(settingVo.getCloudBucket());
	    			parameterVo.setS3Acl(settingVo.getCloudS3Acl());
	    			
	    			parameterVo.setUploadFileNameRuleEx("i");
	    			parameterVo.setObjectKey(strNewObjectKey);
	    			
	    			hmResult = connector.Process(parameterVo);
	    			
	    			strKCloudConnectorResult = (String) hmResult.get("strResult");
	    			if(strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
	    				logExec(hsEvent, settingVo, "ERROR", "The file location is null or empty - NewObjectKey : " + strKCloudConnectorResult);
	    				return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("005|The file location is null or empty", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
	    			} 
	    			
	    			strNewObjectKey = strKCloudConnectorResult.substring(4);
	    		}
	    		
	    		// The custom error is checked after the key has been resolved again, so a
	    		// connector failure (005) is reported in preference to the hook's error.
	    		if(objCustomError != null) {
	    			String sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
	    			logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);
	    			
	    			sTempResponseText = "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
	    			return CommonUtils.getResponseString(hsRequest, hmParameter, sTempResponseText);
	    		}
			}
			
			if(bPocTestFlag == true) {
				String strPocTestParameteValue = (String) hmParameter.get(settingVo.getPocTestParameterName());
				// The POC value becomes the file name, keeping the folder part and the key's
				// extension. For "dir/sub/abc.txt" with value "X1", the result is "dir/sub/" +
				// "X1" + getFileExtensionEx of the old key.
				String strExtension = RaonUtils.getFileExtensionEx(strNewObjectKey);
		        
				int iIndexTemp1 = strNewObjectKey.lastIndexOf("\\");
		        int iIndexTemp2 = strNewObjectKey.lastIndexOf("/");
		        // The separator that occurs later wins. With neither present, both indexes are -1,
		        // substring(0, 0) is empty, and the key becomes just the value plus the extension.
		        if(iIndexTemp1 > iIndexTemp2) {
		        	strNewObjectKey = strNewObjectKey.substring(0, iIndexTemp1 + 1) + strPocTestParameteValue + strExtension;
		        } else {
		        	strNewObjectKey = strNewObjectKey.substring(0, iIndexTemp2 + 1) + strPocTestParameteValue + strExtension;
		        }
			}
			
			// Three checks run in order on the final key: path, file name, then allowed directory
			// (mode "U"). The first non-empty message returned is sent back as the failure text.
			String strCheckFilePathReturnValue = checkFilePath(hsEvent, settingVo, strNewObjectKey);
			if(RaonUtils.getNullOrEmpty(strCheckFilePathReturnValue) == false) {
				return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(strCheckFilePathReturnValue, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
			}
			
			// Only '/' is treated as the separator here. A key such as "a\b.txt" is checked as a
			// whole.
			String strFileName = strNewObjectKey.substring(strNewObjectKey.lastIndexOf("/") + 1, strNewObjectKey.length());
			String strCheckFileNameReturnValue = checkUploadFileName(hsEvent, settingVo, strFileName);
			if(RaonUtils.getNullOrEmpty(strCheckFileNameReturnValue) == false) {
				return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(strCheckFileNameReturnValue, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
			}
			
			String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(hsEvent, settingVo, strNewObjectKey, "U");
			if(RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue) == false) {
				return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(strAllowDirectoryPathCheckReturnValue, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
			}
			
			logExec(hsEvent, settingVo, "INFO", "strNewObjectKey : " + strNewObjectKey);

			// The uploaded multipart part must be present under "objPart"; if it is null,
			// getInputStream throws and the request ends as a 500 response.
			FilePart filePart = (FilePart) hmParameter.get("objPart");
			
			String strResultMessage = "";
			
			// "single" mode streams the part's input stream to the bucket under the resolved key.
			parameterVo = new ParameterVo();
			parameterVo.setCommand(strCommand + "eachupload");
			parameterVo.setDebugMode(raonkParameterVo);
			parameterVo.setRegion(settingVo.getCloudRegion());
			parameterVo.setEndPoint(settingVo.getCloudEndPoint());
			parameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
			parameterVo.setSecretKey(settingVo.getCloudSecretKey());
			parameterVo.setProtocolType(settingVo.getCloudProtocolType());
			parameterVo.setBucketName(settingVo.getCloudBucket());
			parameterVo.setS3Acl(settingVo.getCloudS3Acl());
			
			parameterVo.setGuid(k12_strGuid);
			parameterVo.setObjectKey(strNewObjectKey);
			parameterVo.setMode("single");
            parameterVo.setOriginalFileName(k14_strOriginalFileName);
            parameterVo.setUploadInputStream(filePart.getInputStream());
    			
			hmResult = connector.Process(parameterVo);
			
			strKCloudConnectorResult = (String) hmResult.get("strResult");
			// An upload failure does not return at once. It stores response 301, which makes the
			// following block skip and is then returned at the end.
			if(strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
				logExec(hsEvent, settingVo, "ERROR", "Error occured on the server side - single Fail : " + strKCloudConnectorResult);
				strResultMessage = CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("301|Error occured on the server side", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
			} 
			
			if(RaonUtils.getNullOrEmpty(strResultMessage) == true) {
				String strFileSize = "";
				
				parameterVo = new ParameterVo();
				parameterVo.setCommand(strCommand + "eachupload");
				parameterVo.setDebugMode(raonkParameterVo);
				// The stored size is read back from the cloud rather than taken from the request.
				// It drives the limit checks below and is reported in the success response.
				parameterVo.setMode("getobjectsize");
				parameterVo.setRegion(settingVo.getCloudRegion());
				parameterVo.setEndPoint(settingVo.getCloudEndPoint());
				parameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
				parameterVo.setSecretKey(settingVo.getCloudSecretKey());
				parameterVo.setProtocolType(settingVo.getCloudProtocolType());
				parameterVo.setBucketName(settingVo.getCloudBucket());
				parameterVo.setS3Acl(settingVo.getCloudS3Acl());
				
                parameterVo.setObjectKey(strNewObjectKey);
        			
				hmResult = connector.Process(parameterVo);
				
				strKCloudConnectorResult = (String) hmResult.get("strResult");
				if(strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
					logExec(hsEvent, settingVo, "ERROR", "Error occured on the server side - getobjectsize Fail : " + strKCloudConnectorResult);
					return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("302|Error occured on the server side", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
				} 
				
				strFileSize = strKCloudConnectorResult.substring(4);
	            
				String k24_strAllowedZeroFileSize = (String) hmParameter.get("k24");
				// "k24" equal to "0" means empty files are refused. A 0-byte object is then
				// deleted with code 019. If the delete itself fails, 303 is returned instead of
				// 019.
				if(RaonUtils.getNullOrEmpty(k24_strAllowedZeroFileSize) == false && k24_strAllowedZeroFileSize.equals("0") == true && Long.parseLong(strFileSize) == 0) {
					parameterVo = new ParameterVo();
					parameterVo.setCommand(strCommand + "eachupload");
					parameterVo.setDebugMode(raonkParameterVo);
					parameterVo.setMode("deleteobject");
					parameterVo.setRegion(settingVo.getCloudRegion());
					parameterVo.setEndPoint(settingVo.getCloudEndPoint());
					parameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
					parameterVo.setSecretKey(settingVo.getCloudSecretKey());
					parameterVo.setProtocolType(settingVo.getCloudProtocolType());
					parameterVo.setBucketName(settingVo.getCloudBucket());
					parameterVo.setS3Acl(settingVo.getCloudS3Acl());
					parameterVo.setObjectKey(strNewObjectKey);
    				parameterVo.setErrorCode("019");
    				parameterVo.setErrorMessage("0 byte files can not be transferred");
        			
					hmResult = connector.Process(parameterVo);
					
					strKCloudConnectorResult = (String) hmResult.get("strResult");
					if(strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
						logExec(hsEvent, settingVo, "ERROR", "Error occured on the server side - deleteobject Fail : " + strKCloudConnectorResult);
						return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("303|Error occured on the server side", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
					} 
					logExec(hsEvent, settingVo, "ERROR", "0 byte files can not be transferred");
					return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("019|0 byte files can not be transferred", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
				}
				
				String k40_strHtml4LimitFileSize = (String) hmParameter.get("k40");
				// Per-file limit: a stored size of 5000 against k40 4096 deletes the object and
				// returns 020; a size equal to the limit is accepted. A failed delete returns 304.
				if(RaonUtils.getNullOrEmpty(k40_strHtml4LimitFileSize) == false && Long.parseLong(strFileSize) > Long.parseLong(k40_strHtml4LimitFileSize)) {
					parameterVo = new ParameterVo();
					parameterVo.setCommand(strCommand + "eachupload");
					parameterVo.setDebugMode(raonkParameterVo);
					parameterVo.setMode("deleteobject");
					parameterVo.setRegion(settingVo.getCloudRegion());
					parameterVo.setEndPoint(settingVo.getCloudEndPoint());
					parameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
					parameterVo.setSecretKey(settingVo.getCloudSecretKey());
					parameterVo.setProtocolType(settingVo.getCloudProtocolType());
					parameterVo.setBucketName(settingVo.getCloudBucket());
					parameterVo.setS3Acl(settingVo.getCloudS3Acl());
					parameterVo.setObjectKey(strNewObjectKey);
    				parameterVo.setErrorCode("020");
    				parameterVo.setErrorMessage("Files larger than " + k40_strHtml4LimitFileSize + " can not be uploaded");
        			
					hmResult = connector.Process(parameterVo);
					
					strKCloudConnectorResult = (String) hmResult.get("strResult");
					if(strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
						logExec(hsEvent, settingVo, "ERROR", "Error occured on the server side - deleteobject Fail : " + strKCloudConnectorResult);
						return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("304|Error occured on the server side", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
					} 
					
					logExec(hsEvent, settingVo, "ERROR", "Files larger than " + k40_strHtml4LimitFileSize + " can not be uploaded");
					return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("020|Files larger than " + k40_strHtml4LimitFileSize + " can not be uploaded", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
				}
				
				String k41_strHtml4LimitTotalFileSize = (String) hmParameter.get("k41");
				String k42_strHtml4PreTotalFileSize = (String) hmParameter.get("k42");
				// Total limit: both "k41" and "k42" must be present. A size of 300 plus a previous
				// total of 800 gives 1100, which is above a limit of 1000, so the object is
				// deleted and 022 is returned (305 if the delete fails).
				if(RaonUtils.getNullOrEmpty(k41_strHtml4LimitTotalFileSize) == false && RaonUtils.getNullOrEmpty(k42_strHtml4PreTotalFileSize) == false && Long.parseLong(strFileSize) + Long.parseLong(k42_strHtml4PreTotalFileSize) > Long.parseLong(k41_strHtml4LimitTotalFileSize)) {
					parameterVo = new ParameterVo();
					parameterVo.setCommand(strCommand + "eachupload");
					parameterVo.setDebugMode(raonkParameterVo);
					parameterVo.setMode("deleteobject");
					parameterVo.setRegion(settingVo.getCloudRegion());
					parameterVo.setEndPoint(settingVo.getCloudEndPoint());
					parameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
					parameterVo.setSecretKey(settingVo.getCloudSecretKey());
					parameterVo.setProtocolType(settingVo.getCloudProtocolType());
					parameterVo.setBucketName(settingVo.getCloudBucket());
					parameterVo.setS3Acl(settingVo.getCloudS3Acl());
					parameterVo.setObjectKey(strNewObjectKey);
    				parameterVo.setErrorCode("022");
    				parameterVo.setErrorMessage("Total Files larger than " + k41_strHtml4LimitTotalFileSize + " can not be uploaded");
        			
					hmResult = connector.Process(parameterVo);
					
					strKCloudConnectorResult = (String) hmResult.get("strResult");
					if(strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
						logExec(hsEvent, settingVo, "ERROR", "Error occured on the server side - deleteobject Fail : " + strKCloudConnectorResult);
						return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("305|Error occured on the server side", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
					} 
					
					logExec(hsEvent, settingVo, "ERROR", "Total Files larger than " + k41_strHtml4LimitTotalFileSize + " can not be uploaded");
					return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("022|Total Files larger than " + k41_strHtml4LimitTotalFileSize + " can not be uploaded", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
				}
	             
				logExec(hsEvent, settingVo, "INFO", "End Start");
				logExec(hsEvent, settingVo, "INFO", "strNewObjectKey : " + strNewObjectKey);
	            
				// From here only an error set by the after-upload hook decides the outcome.
				objCustomError = null;
				
				String strResponseCustomValue = "";
				String sTempResponseText = "";
				
				// The after-upload hook sees the final key and the share value from the before
				// hook. It may change the key, ask for path encryption, add a response custom
				// value or set a custom error.
				if(hsEvent != null) {
	    			try{
		    			 if(k21_strCustomValue == null) {
		    				k21_strCustomValue = "";
		    			}
		    			
		    			EventVo eventVo = new EventVo();
		    			eventVo.setUpload(settingVo.getUpload());
		    			eventVo.setRequest(hsRequest);
		    			eventVo.setResponse(hsResponse);
		    			eventVo.setObjectKey(strNewObjectKey);
		    			eventVo.setCustomValue(k21_strCustomValue);
		    			eventVo.setFileIndex(k20_strFileIndex);
		    			eventVo.setCustomObject(settingVo.getCustomObject());
		    			eventVo.setOriginalFileName(k14_strOriginalFileName);
		    			eventVo.setGuid(k12_strGuid);
		    			eventVo.setShareValue(strShareValue);

		    			hsEvent.afterUploadEventExec(eventVo);
		    			strNewObjectKey = eventVo.getObjectKey();
		    			
		    			boolean bPathEncrypt = eventVo.getPathEncrypt();
		    			// With path encryption, the key is sent as the encrypted key, "/", the
		    			// plain key and a trailing "|". For key "a/b.txt" that is
		    			// getEncryptString("a/b.txt") + "/a/b.txt|".
		    			if(bPathEncrypt == true) {
		    				strNewObjectKey = com.galvilio.kupload.RAONKHandler.getEncryptString(strNewObjectKey) + "/" + strNewObjectKey + "|";
		    			}
		    			
		    			strResponseCustomValue = eventVo.getResponseCustomValue();
		    			objCustomError = eventVo.getCustomError();
	    			} catch (Exception ex) {
						logExec(hsEvent, settingVo, "ERROR", "afterUploadEvent Exception : " + ex.toString());
						sTempResponseText = "100|afterUploadEvent Exception : " + ex.getMessage();
						return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
					}
	    		}
				
				// A custom error from the after hook yields [FAIL], but the uploaded object is not
				// deleted here.
				if(objCustomError != null) {
					sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
					logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);
					
					strResultMessage = "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
				} else {
					// Success payload layout: original name, ":", key, form feed, custom value,
					// form feed, size. Example: "doc.txt:dir/k.txt" + FF + "" + FF + "120".
					sTempResponseText = k14_strOriginalFileName + ":" + strNewObjectKey + StaticVariables.strFormfeed + strResponseCustomValue + StaticVariables.strFormfeed + strFileSize;
					strResultMessage = "[OK]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
					
					logExec(hsEvent, settingVo, "INFO", "File upload OK");
				}
				
				strResultMessage = CommonUtils.getResponseString(hsRequest, hmParameter, strResultMessage);
			}
			
			return strResultMessage;
		} catch (Exception ex) {
			// The reported location lists up to three top stack frames, outermost first (index 2,
			// then 1, then 0), separated by spaces. With only two frames the text is frame 1
			// followed by frame 0.
			StackTraceElement[] stackFrame = ex.getStackTrace();
			String strAddClassInfo = "";
	    	
	    	if(stackFrame.length > 2) {
	    		strAddClassInfo += stackFrame[2].getClassName() + " " + stackFrame[2].getMethodName() + " line:" + stackFrame[2].getLineNumber();
	    	}
	    	
	    	if(stackFrame.length > 1) {
	    		if(strAddClassInfo.equals("") == false) {
	    			strAddClassInfo += " ";
	    		}
	    		
	    		strAddClassInfo += stackFrame[1].getClassName() + " " + stackFrame[1].getMethodName() + " line:" + stackFrame[1].getLineNumber();
	    	}
	    	
	    	if(stackFrame.length > 0) {
	    		if(strAddClassInfo.equals("") == false) {
	    			strAddClassInfo += " ";
	    		}
	    		
	    		strAddClassInfo += stackFrame[0].getClassName() + " " + stackFrame[0].getMethodName() + " line:" + stackFrame[0].getLineNumber();
	    	}
	    	
			logExec(hsEvent, settingVo, "ERROR", "Cloud Integrated Upload Request Error - " + strAddClassInfo + " - " + ex.toString());
			
			// Any exception, including parse errors and missing parameters, ends as code 500
			// carrying the exception message.
			return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("500|Cloud Integrated Upload Request Error Exception : " + ex.getMessage(), (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
		}
	}
}
