/*
 * Reports the sizes of cloud objects named in a download request. Run reads the k30 keys and lets
 * the before-download event handler rewrite or decrypt them and set a zip password. It then asks
 * the cloud connector for object info on each key under the download root. Sizes are joined with
 * form feeds in key order and returned encrypted after "[OK]". A key with a parent segment, a
 * handler exception or a connector failure ends the whole request with an encrypted 309 error.
 */
package com.galvilio.kupload.common;

import com.galvilio.kcloud.connector.RAONKHandler;
import com.galvilio.kcloud.connector.util.ParameterVo;
import com.galvilio.kcloud.connector.util.RAONKParameterVo;
import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.EventVo;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CloudGetFileSize extends CommonUtils {
	
	private HttpServletRequest hsRequest = null;
	private HttpServletResponse hsResponse = null;
	private EventClass hsEvent = null;
	private SettingVo settingVo = null;
	/**
	 * Request, response and event go to the before-download handler; hmParameter supplies k30 plus
	 * the secureMode and secureKey used to encrypt every reply.
	 */
	private HashMap<String, Object> hmParameter = null;
	
	public CloudGetFileSize(HttpServletRequest pRequest, HttpServletResponse pResponse, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter) {
		this.hsRequest = pRequest;
		this.hsResponse = pResponse;
		this.hsEvent = pEvent;
		this.settingVo = pSettingVo;
		this.hmParameter = pParameter;
	}
	
	@SuppressWarnings("unchecked")
	public String Run() throws Exception {
		
		RAONKHandler connector = new RAONKHandler();
		ParameterVo parameterVo = null;
		RAONKParameterVo raonkParameterVo = new RAONKParameterVo();
		if(this.settingVo.getRAONKParameterVo() != null) {
			raonkParameterVo.setIsDebugMode(this.settingVo.getRAONKParameterVo().getIsDebugMode());
			raonkParameterVo.setLogType(this.settingVo.getRAONKParameterVo().getLogType());
			raonkParameterVo.setLogLevel(this.settingVo.getRAONKParameterVo().getLogLevel());
			raonkParameterVo.setLogConfigPath(this.settingVo.getRAONKParameterVo().getLogConfigPath());
		}
		
		HashMap<String, Object> hmResult = new HashMap<String, Object>();
		String strKCloudConnectorResult = "";

		// k30 may hold several object keys, and each one produces exactly one position in the
		// returned size list.
		String[] k30_aryFilePath = getParameterValue(hmParameter, "k30");
		// The before-download handler may replace the keys, ask for them to be decrypted in place,
		// or set a zip password. If it throws, the error is logged and the request fails with 309.
		if(this.hsEvent != null) {
			try {
				EventVo eventVo = new EventVo();
				eventVo.setUpload(this.settingVo.getUpload());
				eventVo.setRequest(this.hsRequest);
				eventVo.setResponse(this.hsResponse);
				eventVo.setDownloadFileObjectKey(k30_aryFilePath);
				eventVo.setCustomObject(this.settingVo.getCustomObject());
				this.hsEvent.beforeDownloadEventExec(eventVo);
				k30_aryFilePath = eventVo.getDownloadFileObjectKey();
				boolean bPathDecrypt = eventVo.getPathDecrypt();
				// If the handler asks for decryption but returns no keys, reading the length
				// throws and the request fails with 309 through the catch below.
				if (bPathDecrypt) {
					int aryFileVirtualPathLength = k30_aryFilePath.length;

					for (int i = 0; i < aryFileVirtualPathLength; i++) {
						// Written fully qualified because the imported RAONKHandler is the cloud
						// connector, a different class.
						k30_aryFilePath[i] = com.galvilio.kupload.RAONKHandler.getDecryptString(k30_aryFilePath[i]);
					}
				}
				
				String strZipFilePassword = eventVo.getZipFilePassword();
				if(!RaonUtils.getNullOrEmpty(strZipFilePassword)) {
					this.settingVo.setZipFilePassword(strZipFilePassword);
				}
			} catch(Exception ex) {
				logExec(this.hsEvent, this.settingVo, "ERROR", "beforeDownloadEvent Exception : " + ex.toString());
				return "[FAIL]" + getEncryptStringCommon("309|Error occured on the server side", (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true);
			}
		}
		
		String strCommand = "";
		// Any other cloud type leaves the prefix empty, so the command sent becomes plain
		// eachdownload.
		if(this.settingVo.getCloudType().toLowerCase().equals("s3")) {
			strCommand = "s3.sdk.";
		} else if(this.settingVo.getCloudType().toLowerCase().equals("s3v2")) {
			strCommand = "s3v2.sdk.";
		} else if(this.settingVo.getCloudType().toLowerCase().equals("azure")) {
			strCommand = "azure.sdk.";
		}
		
		String strFileSize = "";
		if(!RaonUtils.getNullOrEmpty(k30_aryFilePath)) {
			int iFilePathLength = k30_aryFilePath.length;
			for(int i=0; i < iFilePathLength; i++) {
				logExec(this.hsEvent, this.settingVo, "INFO", "Before DownloadObjectKey - " + k30_aryFilePath[i]);
				if(!RaonUtils.getNullOrEmpty(k30_aryFilePath[i])) {
					String strDownloadRootPath = this.settingVo.getDownloadRootPath();
					// A single key with a .. segment rejects the whole request, even when earlier
					// keys were already sized.
					if(hasParentSegment(k30_aryFilePath[i])) {
						logExec(this.hsEvent, this.settingVo, "ERROR", "Invalid DownloadObjectKey - " + k30_aryFilePath[i]);
						return "[FAIL]" + getEncryptStringCommon("309|Error occured on the server side", (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true);
					}
					logExec(this.hsEvent, this.settingVo, "INFO", "After DownloadObjectKey - " + strDownloadRootPath + k30_aryFilePath[i]);
					
					parameterVo = new ParameterVo();
					// Command Dispatcher : 반드시 atype.bsdk.operation 형식 준수
					parameterVo.setCommand(strCommand + "eachdownload");
					parameterVo.setDebugMode(raonkParameterVo);
					parameterVo.setMode("getObjectInfo");

					// 클라우드 연결 설정
					parameterVo.setRegion(this.settingVo.getCloudRegion());
					parameterVo.setEndPoint(this.settingVo.getCloudEndPoint());
					parameterVo.setAccessKey(this.settingVo.getCloudAccessKeyId());
					parameterVo.setSecretKey(this.settingVo.getCloudSecretKey());
					parameterVo.setProtocolType(this.settingVo.getCloudProtocolType());
					parameterVo.setBucketName(this.settingVo.getCloudBucket());
					parameterVo.setS3Acl(this.settingVo.getCloudS3Acl());
					
					// The root path and the key are joined by plain concatenation, with no
					// separator inserted between them.
					parameterVo.setDownloadObjectKey(strDownloadRootPath + k30_aryFilePath[i]);
					
					// 쿼리 수행
					hmResult = connector.Process(parameterVo);
					strKCloudConnectorResult = (String) hmResult.get("strResult");
					
					if(strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
						logExec(this.hsEvent, this.settingVo, "ERROR", "Error occured on the server side - getObjectInfo Fail: " + strKCloudConnectorResult);
						return "[FAIL]" + getEncryptStringCommon("309|Error occured on the server side", (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true);
					} else {
						// A non-failure reply is read as a four-character prefix followed by a
						// true/false flag and a size separated by |; parsing the size drops
						// leading zeros (00512 becomes 512), and a non-numeric size throws out of
						// Run.
						strKCloudConnectorResult = strKCloudConnectorResult.substring(4);
						String[] arrKCloudConnectorResult = strKCloudConnectorResult.split("\\|");
						// Only keys reported true add a size. Skipped or empty keys leave an empty
						// entry, so output positions match input positions.
						if(Boolean.parseBoolean(arrKCloudConnectorResult[0])) {
							strFileSize += Long.toString(Long.parseLong(arrKCloudConnectorResult[1]));
						}
					}
				}
				// Separators go only between entries: keys a, empty and c with sizes 10 and 30
				// give 10, form feed, form feed, 30.
				if(i != iFilePathLength - 1) {
					strFileSize += StaticVariables.strFormfeed;
				}
			}			
		}
		
		// The list is empty only when nothing was sized and no separator was added, as with a
		// single key reported false; two keys both reported false give one form feed, which is
		// still encrypted and sent.
		if(!RaonUtils.getNullOrEmpty(strFileSize)) {
			logExec(this.hsEvent, this.settingVo, "INFO", "FileSize : " + strFileSize);
			return  CommonUtils.getResponseString(this.hsRequest, this.hmParameter, "[OK]" + getEncryptStringCommon(strFileSize, (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true));
		} else {
			return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, "[OK]");
		}
	}
	
	private static boolean hasParentSegment(String pObjectKey) {
		// The character class holds both / and \, so either separator splits; trimming makes a/ ..
		// /b count as a parent segment, while a/..b does not.
		String[] arrSegment = pObjectKey.split("[/\\\\]");
		for(int i=0; i < arrSegment.length; i++) {
			if(arrSegment[i].trim().equals("..")) {
				return true;
			}
		}
		return false;
	}
}
