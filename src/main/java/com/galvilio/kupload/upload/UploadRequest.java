/*
 * Handles one upload request for a single file part and returns the response text. It first checks
 * the krv expiry value and agent header, then, in monitor mode, requires a transfer key file, and
 * then resolves where the bytes go. In HTML4 mode (k23 "1") it computes a final location and runs
 * the before-upload event; otherwise it requires an existing guid temp file and writes to the k26
 * path at offset k19. After the path, name and directory checks, the part is streamed through
 * optional Base64 decoding, AES decryption, decompression and HMAC-SHA256, and resume marker files
 * are kept up to date. The method then either checks sizes and runs the after-upload event (HTML4)
 * or compares the HMAC with the client's integrity part. Every exit is an "[OK]" or "[FAIL]"
 * prefix plus an encrypted "code|message" text, and almost all of them go through
 * getResponseString.
 */
package com.galvilio.kupload.upload;

import com.galvilio.kupload.RAONKHandler;
import com.galvilio.kupload.common.CustomError;
import com.galvilio.kupload.common.MonitorGetServerId;
import com.galvilio.kupload.event.EventClass;
import org.apache.commons.codec.binary.Base64InputStream;
import com.galvilio.kupload.upload.multipartrequest.FilePart;
import com.galvilio.kupload.upload.multipartrequest.MultipartParser;
import com.galvilio.kupload.upload.multipartrequest.ParamPart;
import com.galvilio.kupload.upload.multipartrequest.Part;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.EventVo;
import com.galvilio.kupload.util.FileExtensionDetector;
import com.galvilio.kupload.util.RaonFileUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbRandomAccessFile;

/**
 * @brief Multipart upload Upload Request Create class
 *
 */
public class UploadRequest extends CommonUtils{
	/**
	 * The request supplies headers, the session and the servlet context. The response gets an
	 * error header on the monitor path and is handed to both upload events.
	 */
	private HttpServletRequest hsRequest = null;
	private HttpServletResponse hsResponse = null;
	/**
	 * The event hook may be null. When it is, the before- and after-upload event blocks are
	 * skipped, but it is still passed to every logExec call.
	 */
	private EventClass hsEvent = null;
	/**
	 * Supplies every server-side option Run consults: paths, NTLM use and credentials, the
	 * monitor, the hash checks, the suffix and extension handling, and the physical or virtual
	 * path.
	 */
	private SettingVo settingVo = null;
	/**
	 * Parameters keyed by short names such as k12, k19 or km00, plus the caller-placed objPart
	 * file part and objParser parser. Run mutates it only in POC test mode, where it overwrites
	 * k12 and k15.
	 */
	private HashMap<String, Object> hmParameter = null;
	
	/**
	 * @param pRequest HttpServletReqeust
	 * @param pResponse HttpServletResponse
	 * @param pEvent kupload EventClass
	 * @param pSettingVo kupload SettingVo
	 * @param pParameter multipart trasnfer parameter
	 * @brief UploadRequest Constructor
	 */
	public UploadRequest(HttpServletRequest pRequest , HttpServletResponse pResponse
						, EventClass pEvent , SettingVo pSettingVo
						, HashMap<String, Object> pParameter)
	{
		// Only stores references with no checks. A null argument surfaces later inside Run, where
		// the outer catch turns it into a 500 failure.
		this.hsRequest = pRequest;
		this.hsResponse = pResponse;
		this.hsEvent = pEvent;
		this.settingVo = pSettingVo;
		this.hmParameter = pParameter;
	}
	
	/**
	 * @return String - multiple upload response text
	 * @throws Exception Unexpected exception
	 * @brief uplod file parameter event to kupload event
	 */	
	public String Run() throws Exception{
		// One outer try covers the whole method, so any exception not handled inside becomes a
		// "[FAIL]" 500 response with stack details in the log.
		try{
	        // When krv is present it is treated as a numeric expiry stamp and, in agent runtime,
	        // also triggers the User-Agent check. When it is absent, the request is refused only
	        // if forced validation is enabled.
	        String krv_strRequestValidation = (String) hmParameter.get("krv");
			if(!RaonUtils.getNullOrEmpty(krv_strRequestValidation)) {
				/**
				 * Client 정보중 User Agent를 체크한다.
				 * Direct -> browser, Agent -> RaonKDext
				 */
				String strUserAgent = hsRequest.getHeader("User-Agent");
				// In "agent" runtime the User-Agent must begin with a fixed prefix, compared after
				// upper-casing so case does not matter. A missing header or any other start yields
				// failure 400.
				if(settingVo.getRuntimes().equals("agent") &&
						(RaonUtils.getNullOrEmpty(strUserAgent) || !(strUserAgent.toUpperCase().indexOf("RAONKDEXT5") == 0))) {
					logExec(hsEvent,settingVo, "ERROR", "UserAgent Check - strUserAgent : " + strUserAgent + " , strRequestValidation : " + krv_strRequestValidation);
					return CommonUtils.getResponseString(hsRequest,hmParameter,"[FAIL]" + getEncryptStringCommon("400|Upload request validation failed", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
				}
				
				/**
				 * 업로드 요청에 File Validation값을 체크한다.
				 * 서버의 현재 날짜가 File Validation값보다 클때 오류 처리한다.
				 */
				String strNowDate = CommonUtils.getDateUTC();
				// Both values are parsed as longs and compared numerically; for example, krv 100
				// against a current stamp of 150 fails with 401. A non-numeric krv throws
				// NumberFormatException and ends in the outer 500 handler.
				if (Long.parseLong(krv_strRequestValidation) < Long.parseLong(strNowDate)) {
					logExec(hsEvent,settingVo, "ERROR", "Request Validation Check - strRequestValidation : " + krv_strRequestValidation + " , strNowDate : " + strNowDate);
					return CommonUtils.getResponseString(hsRequest,hmParameter,"[FAIL]" + getEncryptStringCommon("401|Upload request validation failed", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
				}
			}else {
				// With no krv, the request continues unless forced validation is configured, in
				// which case it is refused with 402.
				if(settingVo.getUseForceRequestValidation()) {
					logExec(hsEvent,settingVo, "ERROR", "Request Validation Server Force - strRequestValidation : " + krv_strRequestValidation);
					return CommonUtils.getResponseString(hsRequest,hmParameter,"[FAIL]" + getEncryptStringCommon("402|Upload request validation failed", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
				}
			}
			
			// settingVo 변수 초기화
			/**
			 * Temp 폴더가 로컬일경우와 공용인 경우, Monitor를 사용할경우와 사용하지 않을경우에 대해서
			 * 제어로직을 수행한다.
			 * 
			 */
			String strPathChar = settingVo.getPathChar();
			// The NTLM flag chooses SmbFile or File for every file operation below. Each SMB
			// branch has a local twin, so a change to one must be mirrored in the other.
			boolean bNtlmUse = settingVo.getNtlmUse();
			NtlmPasswordAuthentication ntlmAuth = settingVo.getNtlmAuth();
			String strTempPath = settingVo.getTempPath();
			// Filled only by the before-upload event in HTML4 mode and handed unchanged to the
			// after-upload event.
			String strShareValue = "";
			// Monitor mode resolves a server id, then requires a key file named from that id and
			// km00 before any data is accepted.
			if (settingVo.getUseMonitor()) {
				String strServerId = settingVo.getMonitorServerId();
				if (RaonUtils.getNullOrEmpty(strServerId)) {
					// ServerId가 설정되지 않았으면 모니터 클래스가 있는지 체크하고,
					// 있을경우 MonitorGetServerId로 Server Id를 찾아본다.
					strServerId = "[basic]";
					try {
						// Class.forName throws rather than returning null, so reaching the null
						// check means the monitor class is on the classpath.
						Class monitorDBManagerClass = Class.forName("com.galvilio.kupload.monitor.db.DBManager");
						if (monitorDBManagerClass != null) {
							strServerId = new MonitorGetServerId().Run();
							if (RaonUtils.getNullOrEmpty(strServerId)) {
								strServerId = "[basic]";
							}
						}
					} catch (ClassNotFoundException ex) {
						strServerId = "[basic]";
					} catch (Exception ex) {
						strServerId = "[basic]";
					}
				} else if (strServerId.equals("[hostname]") || strServerId.equals("#hostname#")) {
					try {
						strServerId = InetAddress.getLocalHost().getHostName();
					} catch (Exception ex) {
						strServerId = "[basic]";
					}
				}
				
				String strTransferId = (String) hmParameter.get("km00");
				// Example: temp path "/tmp", separator "/", server id "[basic]" and km00 "abc"
				// give the folder "/tmp/[basic].abc" and the file "/tmp/[basic].abc/[basic].abc"
				// followed by the temp suffix.
				String strValidKeyFolderPath = strTempPath + strPathChar + strServerId + "." + strTransferId;
				String strValidKeyFilePath = strValidKeyFolderPath + strPathChar +
							strServerId + "." + strTransferId + StaticVariables.strTempSuffix;
				
				// A missing key file fails with 210. The same code and message are also set in an
				// error response header, so clients that only read headers still see the cause.
				if ((bNtlmUse && !RaonFileUtils.getExist(new SmbFile(strValidKeyFilePath, ntlmAuth))) ||
						(!bNtlmUse && !RaonFileUtils.getExist(new File(strValidKeyFilePath)))) {
					logExec(hsEvent, settingVo, "ERROR", "The current transfer request is an invalid transfer request - ServerId : " + strServerId + ", TrasnferId : " + strTransferId);
					hsResponse.addHeader("X-raon-err", "210|The current transfer request is an invalid transfer request");
					return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("210|The current transfer request is an invalid transfer request - ServerId : " + strServerId,
							(String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
				}
			}
			String k23_strHtml4Flag = (String) hmParameter.get("k23");
			// POC-TEST 모드 이면, 새로운 Guid를 설정한다.
			boolean bPocTestFlag = false;
			// POC test mode needs a configured parameter name whose value is present and non-empty
			// in the request. That value then becomes the guid k12, and in HTML4 mode k15 is set
			// to "GUID".
			if (!RaonUtils.getNullOrEmpty(settingVo.getPocTestParameterName()) &&
					hmParameter.containsKey(settingVo.getPocTestParameterName()) &&
					!RaonUtils.getNullOrEmpty(hmParameter.get(settingVo.getPocTestParameterName()))) {
				bPocTestFlag = true;
				hmParameter.remove("k12");
				hmParameter.put("k12", (String) hmParameter.get(settingVo.getPocTestParameterName()));
				if (!RaonUtils.getNullOrEmpty(k23_strHtml4Flag) && k23_strHtml4Flag.equals("1")) {
					hmParameter.remove("k15");
					hmParameter.put("k15", "GUID");
				}
			}
			// Read after the POC override, so the temp file and rewrite names below use the
			// replaced guid.
			String k12_strGuid = (String) hmParameter.get("k12");
			
			String k04_strCompressMode = (String) hmParameter.get("k04");
			// Any non-empty k04 sets the flag, but only modes that parse to less than 10 are
			// buffered and decompressed; higher values are written as received. A non-numeric k04
			// throws at the first Integer.parseInt.
			boolean bCompressFlag = false;
			if (!RaonUtils.getNullOrEmpty(k04_strCompressMode)) {
				bCompressFlag = true;
			}
            String k19_strFileStartPos = (String) hmParameter.get("k19");
            long k19_lFileStartPos = 0;
            // Byte offset at which this chunk is written into the target; it defaults to 0 when
            // k19 is absent.
            if (!RaonUtils.getNullOrEmpty(k19_strFileStartPos)) k19_lFileStartPos = Long.parseLong(k19_strFileStartPos);
            logExec(hsEvent, settingVo, "INFO", "lFileStartPos : " + k19_lFileStartPos);
			
            String k27_strPartNumber = (String) hmParameter.get("k27");
            String k26_strFilePath = (String) hmParameter.get("k26");
			// In POC mode the file name in k26 is replaced by the POC value, keeping the directory
			// and the extension from getFileExtensionEx. The split point is whichever separator
			// occurs last. Example: "dir/a.txt" with value "p1" becomes "dir/p1" plus that
			// extension.
			if (bPocTestFlag) {
				String strPocTestParameteValue = (String) hmParameter.get(settingVo.getPocTestParameterName());
				String strExtension = RaonUtils.getFileExtensionEx(k26_strFilePath);
				int iIndexTemp1 = k26_strFilePath.lastIndexOf("\\");
				int iIndexTemp2 = k26_strFilePath.lastIndexOf("/");
				if (iIndexTemp1 > iIndexTemp2) {
					k26_strFilePath = k26_strFilePath.substring(0, iIndexTemp1 + 1) + strPocTestParameteValue + strExtension;
				} else {
					k26_strFilePath = k26_strFilePath.substring(0, iIndexTemp2 + 1) + strPocTestParameteValue + strExtension;
				}
			}
			logExec(hsEvent, settingVo, "INFO", "strFilePath : " + k26_strFilePath);
			
			String strTempFolder = "";
			// Only the chunked mode (k23 empty or "0") gets a temp folder. In HTML4 mode
			// strTempFolder stays "", so the temp, rewrite and resume names built from it have no
			// folder part.
			if (RaonUtils.getNullOrEmpty(k23_strHtml4Flag) || k23_strHtml4Flag.equals("0")) {
				strTempFolder = getTempFolder(hsEvent, settingVo, strTempPath, k12_strGuid) + strPathChar;
			}
			// The guid temp file, for example folder + "g1" + temp suffix. In chunked mode it must
			// already exist, as checked below.
			String strTempFilePath = strTempFolder + k12_strGuid + StaticVariables.strTempSuffix;
			
			/**
			 * Html4일 경우 저장 위치를 구하고 beforeUploadEvent를 수행한다.
			 * 그 외에는 서버에 업로드된 임시파일이 존재하는지 확인한다.
			 */
			String strNewFileLocation = "";
			CustomError objCustomError = null;
			String k14_strOriginalFileName = (String) hmParameter.get("k14");
			String k20_strFileIndex = (String) hmParameter.get("k20");
			String k21_strCustomValue = (String) hmParameter.get("k21");
			// "1" means the location lookup found an existing target. Together with bSkipFlag from
			// the event, it decides whether that file is deleted and whether the write phase runs.
			String strExistFlag = "0";
			boolean bSkipFlag = false;
			// Only k23 "1" computes a location and runs the event. Other non-"0" values fall
			// through with an empty location, which then goes to checkFilePath.
			if (!RaonUtils.getNullOrEmpty(k23_strHtml4Flag) && !k23_strHtml4Flag.equals("0")) {
				if (k23_strHtml4Flag.equals("1")) {
					// getFileLocationInfo returns the location and the exist flag joined by the
					// vertical separator; both are split out here.
					strNewFileLocation = getFileLocationInfo(hsEvent, settingVo, hmParameter, hsRequest, true, k12_strGuid);
					strExistFlag = strNewFileLocation.split(StaticVariables.strVertical)[1];
					strNewFileLocation = strNewFileLocation.split(StaticVariables.strVertical)[0];
					if (RaonUtils.getNullOrEmpty(strNewFileLocation)) {
						logExec(hsEvent, settingVo, "ERROR", "The file location is null or empty - NewFileLocation : " + strNewFileLocation);
						return CommonUtils.getResponseString(hsRequest , hmParameter , "[FAIL]" + getEncryptStringCommon("005|The file location is null or empty", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
					}else if (strNewFileLocation.indexOf("error") == 0) {
						String[] ErrorInfo = strNewFileLocation.split("\\|");
						logExec(hsEvent,settingVo, "ERROR", "Error : " + ErrorInfo[2]);
						return CommonUtils.getResponseString(hsRequest,hmParameter,"[FAIL]" + getEncryptStringCommon(ErrorInfo[1] + "|" + ErrorInfo[2], (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
					}
					logExec(hsEvent, settingVo, "INFO", "strNewFileLocation : " + strNewFileLocation);
					
					// The location is converted to the platform separator before the event sees
					// it. The original is kept so a change made by the event can be detected.
					if(hsEvent != null) {
						String strBeforeNewfilelocation = strNewFileLocation;
						if( StaticVariables.strPathChar.equals("/") ){
							strNewFileLocation = strNewFileLocation.replaceAll("\\\\", "/");	
						}else if( StaticVariables.strPathChar.equals("\\")) {
							strNewFileLocation = getBackslashReplace(strNewFileLocation);
						}	
						try {
							// A missing custom value is passed as "" so the event never receives
							// null for it.
							if (k21_strCustomValue == null) k21_strCustomValue = "";
							
							EventVo parameterVo = new EventVo();
							parameterVo.setUpload(settingVo.getUpload());
							parameterVo.setRequest(hsRequest);
							parameterVo.setResponse(hsResponse);
							parameterVo.setNewFileLocation(strNewFileLocation);
							parameterVo.setCustomValue(k21_strCustomValue);
							parameterVo.setFileIndex(k20_strFileIndex);
							parameterVo.setCustomObject(settingVo.getCustomObject());
							parameterVo.setOriginalFileName(k14_strOriginalFileName);
							parameterVo.setGuid(k12_strGuid);
							
							// The event can rewrite the location and can set a custom error, the
							// skip flag and a share value. All four are read back right after the
							// call.
							hsEvent.beforeUploadEventExec(parameterVo);
							strNewFileLocation = parameterVo.getNewFileLocation();
							objCustomError = parameterVo.getCustomError();
							bSkipFlag = parameterVo.getSkipFlag();
							strShareValue = parameterVo.getShareValue();
						} catch (Exception ex) {
							logExec(hsEvent,settingVo, "ERROR","beforeUploadEvent Exception : " + ex.toString());
							String sTempResponseText = "100|beforeUploadEvent Exception : " + ex.getMessage();
							return CommonUtils.getResponseString(hsRequest,hmParameter,"[FAIL]" + getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
						}
						// Here "\\\\" in indexOf is a literal double backslash, meaning a UNC
						// path. Only non-UNC paths have every single backslash, matched by the
						// regex, turned into "/".
						if ( strNewFileLocation.indexOf("\\\\") != 0 ){ 
							strNewFileLocation = strNewFileLocation.replaceAll("\\\\", "/");
						}
						// Only a location changed by the event is re-resolved.
						// beforeUploadEventPathChange again returns "location|existFlag", so the
						// exist flag is refreshed too.
						if (!strBeforeNewfilelocation.equals(strNewFileLocation)) {
							strNewFileLocation = beforeUploadEventPathChange(settingVo, hmParameter, strNewFileLocation, true);
							strExistFlag = strNewFileLocation.split(StaticVariables.strVertical)[1];
							strNewFileLocation = strNewFileLocation.split(StaticVariables.strVertical)[0];
						}
						// With extension removal on, the path is cut at its last "." so the
						// existence delete below targets the extension-less file. For example,
						// "/d/a.txt" becomes "/d/a".
						if (settingVo.getRemoveUploadedFileExtension()) {
							int iExtensionGubun = strNewFileLocation.lastIndexOf(".");
							if (iExtensionGubun > -1) {
								strNewFileLocation = strNewFileLocation.substring(0, iExtensionGubun);
							}
						}
						// An existing target is deleted so the upload replaces it, unless the
						// event set the skip flag, which keeps the file and also suppresses the
						// write phase.
						if (strExistFlag.equals("1") && !bSkipFlag) {
							if (bNtlmUse) {
								RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
							} else {
								RaonFileUtils.execDelete(new File(strNewFileLocation));
							}
						}
						// The extension of the original name k14 is put back so data is written
						// under the full name. The final rename after the after-upload event
						// strips it again.
						if (settingVo.getRemoveUploadedFileExtension()) {
							strNewFileLocation = strNewFileLocation + RaonUtils.getFileExtensionEx(k14_strOriginalFileName);
						}
						// A custom error from the before-upload event aborts here, after any
						// deletion of the existing target has already happened.
						if( objCustomError != null) {
							String sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
							logExec(hsEvent,settingVo, "ERROR","Custom Error : " + sTempResponseText);
							sTempResponseText = "[FAIL]" +getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
							return CommonUtils.getResponseString(hsRequest, hmParameter, sTempResponseText);
						}
					}
				}
			} else {
				// In chunked mode a temp file named from the guid must exist, otherwise the
				// request fails with 029. The target is the client-supplied k26 path.
				if ((bNtlmUse && !(new SmbFile(strTempFilePath, ntlmAuth).exists())) ||
						(!bNtlmUse && !(new File(strTempFilePath).exists()))) {
					logExec(hsEvent,settingVo, "ERROR", "Not found temp file on server - strTempFilePath : " + strTempFilePath);
					return CommonUtils.getResponseString(hsRequest,hmParameter,"[FAIL]" + getEncryptStringCommon("029|Not found temp file on server", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
				}
				strNewFileLocation = k26_strFilePath;
			}
			
	        // 임시파일 존재여부 확인 작업 끝.
			
			/**
			 *  File Path Validation Check(경로), File Name Check(파일명), 허용되지 않는 경로명 체크
			 */
			String strCheckFilePathReturnValue = checkFilePath(hsEvent, settingVo, strNewFileLocation);
			if (!RaonUtils.getNullOrEmpty(strCheckFilePathReturnValue)){
				return CommonUtils.getResponseString(hsRequest,hmParameter,"[FAIL]" + getEncryptStringCommon(strCheckFilePathReturnValue, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
			}
			// Only the last path component is checked by the name validator; the full path was
			// checked just above.
			String strFileName = "";
			if (bNtlmUse) {
				strFileName = new SmbFile(strNewFileLocation, ntlmAuth).getName();
			} else {
				strFileName = new File(strNewFileLocation).getName();
			}
			String strCheckFileNameReturnValue = checkUploadFileName(hsEvent , settingVo , strFileName);
			if (!RaonUtils.getNullOrEmpty(strCheckFileNameReturnValue)) {
				return CommonUtils.getResponseString(hsRequest,hmParameter,"[FAIL]" + getEncryptStringCommon( strCheckFileNameReturnValue, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
			}
			// The "U" argument selects the upload mode of the allowed-directory check.
			String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(hsEvent, settingVo, strNewFileLocation, "U");
			if (!RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue)) {
				return CommonUtils.getResponseString(hsRequest,hmParameter,"[FAIL]" + getEncryptStringCommon(strAllowDirectoryPathCheckReturnValue, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
			}
			
			/**
			 *  Transfer Encoding form-data 처리 [START]
			 */
			String strResultMessage = "";
			// Hex of the HMAC over the bytes as written. It is compared with the client's
			// integrity value after the write phase.
			String strHashMac = "";
			Mac sha256_HMAC = null;
			byte[] buffer = new byte[StaticVariables.iBufferSize];
			int iBufferLength = StaticVariables.iBufferSize;
			
			// The first 11 characters of the server version string, or of secureKey when it is
			// given, key both AES and HMAC. A secureKey shorter than 11 characters makes substring
			// throw, which ends in the outer 500 handler.
			String strSecret = StaticVariables.strServerVersion.substring(0, 11);
			if (!RaonUtils.getNullOrEmpty((String)hmParameter.get("secureKey"))) {
				strSecret = ((String)hmParameter.get("secureKey")).substring(0, 11);
			}
			
			// Number of bytes this chunk put into the target. After decompression it holds the
			// decompressed size, and it bounds the hash re-reads at the end.
			long lMultipartLength = 0;
			// Writing is skipped only when HTML4 mode, an existing target (flag "1") and the skip
			// flag all hold. In that case the length stays 0 and the existing file goes straight
			// to the HTML4 checks.
			if((RaonUtils.getNullOrEmpty(k23_strHtml4Flag) || k23_strHtml4Flag.equals("0")) ||
					!strExistFlag.equals("1") || !bSkipFlag) {
				// Html4일 경우 저장할 폴더를 생성한다.
				if (!RaonUtils.getNullOrEmpty(k23_strHtml4Flag) && k23_strHtml4Flag.equals("1")) {
					// The parent folder is cut at the last "/" for normal paths or at the last
					// backslash for UNC paths. It is created when missing and then checked again,
					// failing with 008 if it still does not exist.
					String strNewFolderLocation = "";
					if (strNewFileLocation.indexOf("\\\\") != 0) {
						strNewFolderLocation = strNewFileLocation.substring(0, strNewFileLocation.lastIndexOf("/"));
					} else {
						strNewFolderLocation = strNewFileLocation.substring(0, strNewFileLocation.lastIndexOf("\\"));
					}
					if (bNtlmUse) {
						SmbFile fRealFilePath = new SmbFile(strNewFolderLocation, ntlmAuth);
						if (!RaonFileUtils.getExist(fRealFilePath)) {
							RaonFileUtils.execMakeFolder(fRealFilePath);
						}
					} else {
						File fRealFilePath = new File(strNewFolderLocation);
						if (!RaonFileUtils.getExist(fRealFilePath)) {
							RaonFileUtils.execMakeFolder(fRealFilePath);
						}
					}
					if (bNtlmUse) {
						SmbFile file = new SmbFile(strNewFolderLocation, ntlmAuth);
						if (!RaonFileUtils.getExist(file)) {
							logExec(hsEvent, settingVo, "ERROR", "Not found directory on server - NewFolderLocation : " + strNewFolderLocation);
							return CommonUtils.getResponseString(hsRequest,hmParameter,"[FAIL]" + getEncryptStringCommon("error|008|Not found directory on server", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
						}
					} else {
						File file = new File(strNewFolderLocation);
						if (!RaonFileUtils.getExist(file)) {
							logExec(hsEvent, settingVo, "ERROR", "Not found directory on server - NewFolderLocation : " + strNewFolderLocation);
							return CommonUtils.getResponseString(hsRequest,hmParameter,"[FAIL]" + getEncryptStringCommon("error|008|Not found directory on server", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
						}
					}
				}
				// In chunked mode, when the uploading suffix is enabled, data is written to the
				// target name plus the temp suffix instead of the final name.
				if (settingVo.getUseUploadingFileNameSuffixAdd() &&
						(RaonUtils.getNullOrEmpty(k23_strHtml4Flag) || k23_strHtml4Flag.equals("0"))) {
					strNewFileLocation = strNewFileLocation + StaticVariables.strTempSuffix;
				}
				// The file part placed in the parameters by the caller; its input stream is the
				// only source of file bytes.
				FilePart filePart = (FilePart) hmParameter.get("objPart");
				boolean bRaonkEncoded = false;
				// Any non-empty value of the encoded-marker header makes the part body be read
				// through a Base64 decoder.
				if (!RaonUtils.getNullOrEmpty(hsRequest.getHeader("RAONK-Encoded"))) {
					logExec(hsEvent, settingVo, "INFO", "Header : RAONK-Encoded - " + hsRequest.getHeader("RAONK-Encoded"));
					bRaonkEncoded = true;
				}
		        String k05_strResumeMode = (String) hmParameter.get("k05");
				// Only an IOException sets bIsCancel, and it skips closing the input. Any
				// exception sets bIsCatch, which turns resume handling into writing a marker
				// instead of deleting one.
				boolean bIsCancel = false, bIsCatch = false;
				
				String k02_strFileDateEncrypt = (String) hmParameter.get("k02");
				Cipher cipher = null;
				// For k02 "1" or "2" a decrypting cipher is built. Its key bytes come from the
				// secret and the mode, and its IV comes from the secret alone.
				if (!RaonUtils.getNullOrEmpty(k02_strFileDateEncrypt) &&
						(k02_strFileDateEncrypt.equals("1") || k02_strFileDateEncrypt.equals("2"))) {
			        cipher = Cipher.getInstance(StaticVariables.strCipherTransformation);
			        byte[] bKeyBytes = getKeyBytes(strSecret, k02_strFileDateEncrypt);
			        byte[] bBlockBytes = getBlockBytes(strSecret);
			        SecretKeySpec secretKeySpecyEncrypt = new SecretKeySpec(bKeyBytes, StaticVariables.strAesEncryptionAlgorithm);
			        IvParameterSpec ivParameterSpec = new IvParameterSpec(bBlockBytes);
			        cipher.init(Cipher.DECRYPT_MODE, secretKeySpecyEncrypt, ivParameterSpec);
				}
				String k03_strFileDateIntegrity = (String) hmParameter.get("k03");
				// When k03 is "1", the written bytes are authenticated with HMAC-SHA256 keyed by
				// the UTF-8 bytes of the secret.
				if (!RaonUtils.getNullOrEmpty(k03_strFileDateIntegrity) && k03_strFileDateIntegrity.equals("1")) {
			        sha256_HMAC = Mac.getInstance("HmacSHA256");
					SecretKeySpec secretKeySpecyIntegrity = new SecretKeySpec(strSecret.getBytes("UTF-8"), "HmacSHA256");
					sha256_HMAC.init(secretKeySpecyIntegrity);
					
					// 이어받기일경우 서버 파일 해쉬 처리
					if (!RaonUtils.getNullOrEmpty(hmParameter.get("k19x"))) {
			            // On a resumed chunk, the bytes already in the target from k19x up to k19
			            // - 1 are hashed first so the MAC covers the whole range. Example: k19x 0
			            // and k19 1000 give end 999 and 1000 bytes hashed.
			            long lResumeFileStartPos = Long.parseLong((String) hmParameter.get("k19x"));
						if (k19_lFileStartPos > lResumeFileStartPos) {
							long lResumeFileEndPos = k19_lFileStartPos - 1;
							long lResumeFileTotalSize = lResumeFileEndPos - lResumeFileStartPos + 1;
							SmbFileInputStream sfis_rhash = null;
							FileInputStream fis_rhash = null;
							InputStream is_rhash = null;
							try {
								if (bNtlmUse) {
									SmbFile file = new SmbFile(strNewFileLocation, ntlmAuth);
									sfis_rhash = new SmbFileInputStream(file);
									is_rhash = sfis_rhash;
								} else {
									File file = new File(strNewFileLocation);
									fis_rhash = new FileInputStream(file);
									is_rhash = fis_rhash;
								}
								// Positions the reader at k19x in the existing target before
								// hashing the earlier bytes.
								is_rhash.skip(lResumeFileStartPos);
					            byte[] buffer_rhash = null;			// 버퍼
					            buffer_rhash = new byte[StaticVariables.iBufferSize];
					            int iBufferLength_rhash = StaticVariables.iBufferSize;
					            int iReadBytes_rhash = 0;
					            long lReadTotalBytes_rhash = 0;			// 총 읽은양
								while(true) {
									// Caps the last read so exactly the total is hashed. Example:
									// with 1000 bytes left and a larger buffer, one read of 1000
									// is made, and the next pass sees length 0 and stops.
									if (lResumeFileTotalSize - lReadTotalBytes_rhash < iBufferLength_rhash) {
										iBufferLength_rhash = (int)(lResumeFileTotalSize - lReadTotalBytes_rhash);
									}
									if (iBufferLength_rhash == 0 || ((iReadBytes_rhash = is_rhash.read(buffer_rhash, 0, iBufferLength_rhash)) == -1)) {
										break;
									}
									lReadTotalBytes_rhash += iReadBytes_rhash;
									sha256_HMAC.update(buffer_rhash, 0, iReadBytes_rhash);
								}
							} catch (Exception ex) {
								logExec(hsEvent, settingVo, "ERROR", "Error : " + ex.toString());
								strResultMessage = "[FAIL]" + getEncryptStringCommon("500|" + ex.toString(), (String) hmParameter.get("secureMode"),
										(String) hmParameter.get("secureKey"), true);
							} finally {
								if (is_rhash != null) is_rhash.close();
								if (bNtlmUse) {
									if (sfis_rhash != null) sfis_rhash.close();
								} else {
									if (fis_rhash != null) fis_rhash.close();
								}
							}
						}
					}
				}
				
				// The write phase runs only when the resume pre-hash did not fail.
				if (RaonUtils.getNullOrEmpty(strResultMessage)) {
					long lWriteMultipartLength = 0;
					SmbRandomAccessFile sraf = null;
					RandomAccessFile raf = null;
					FileOutputStream fos = null;
					Base64InputStream b64in = null;
					BufferedInputStream bin = null;
					BufferedOutputStream bout = null;
					SmbRandomAccessFile sraf_rewrite = null;
					RandomAccessFile raf_rewrite = null;
					FileOutputStream fos_rewrite = null;
					BufferedOutputStream bout_rewrite = null;
					// Over SMB a random-access file is written directly. Locally, a
					// RandomAccessFile is wrapped in a buffered FileOutputStream. Only chunked
					// mode seeks to k19; HTML4 mode writes from offset 0.
					if (bNtlmUse) {
						SmbFile file = new SmbFile(strNewFileLocation, ntlmAuth);
						sraf = new SmbRandomAccessFile(file, "rw");
						if (RaonUtils.getNullOrEmpty(k23_strHtml4Flag) || k23_strHtml4Flag.equals("0"))
							sraf.seek(k19_lFileStartPos);
						// With HMAC, real-file check and rewrite all enabled, a copy of this
						// chunk's bytes also goes to "rewrite.<guid>.<k19>" in the temp folder. It
						// is verified after the transfer.
						if (sha256_HMAC != null && settingVo.getHashRealFileCheck() && settingVo.getHashFailFileReWrite()) {
							String strRewriteLocation = strTempFolder + "rewrite." + k12_strGuid + "." + Long.toString(k19_lFileStartPos);
							file = new SmbFile(strRewriteLocation, ntlmAuth);
							sraf_rewrite = new SmbRandomAccessFile(file, "rw");
						}
					} else {
						File file = new File(strNewFileLocation);
						raf = new RandomAccessFile(file, "rw");
						if (RaonUtils.getNullOrEmpty(k23_strHtml4Flag) || k23_strHtml4Flag.equals("0"))
							raf.seek(k19_lFileStartPos);
						// The FileOutputStream shares the RandomAccessFile's descriptor and
						// therefore its position, so buffered writes start at the seek offset.
						fos = new FileOutputStream(raf.getFD());
						bout = new BufferedOutputStream(fos);
						if (sha256_HMAC != null && settingVo.getHashRealFileCheck() && settingVo.getHashFailFileReWrite()) {
							String strRewriteLocation = strTempFolder + "rewrite." + k12_strGuid + "." + Long.toString(k19_lFileStartPos);
							file = new File(strRewriteLocation);
							raf_rewrite = new RandomAccessFile(file, "rw");
							fos_rewrite = new FileOutputStream(raf_rewrite.getFD());
							bout_rewrite = new BufferedOutputStream(fos_rewrite);
						}
					}
					
					// In compress modes below 10 the whole payload is collected in memory, because
					// the decompress helpers take one complete byte array.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] cipherBuffer = null;
					// The output buffer is sized by getOutputSize for one full read, so each
					// update, and the final doFinal, fits into it.
					if(cipher != null) cipherBuffer = new byte[cipher.getOutputSize(iBufferLength)];
					
					try {
						if(bRaonkEncoded) {
							b64in = new Base64InputStream(filePart.getInputStream());
							bin = new BufferedInputStream(b64in);
						}else {
							bin = new BufferedInputStream(filePart.getInputStream());
						}
			            
			            int iCipherBytes = 0;
			            int iReadBytes = 0;				// 읽은 바이트
						// Read-ahead loop: the first read happens before the loop and the next one
						// at its end. A -1 result runs the end-of-data handling and then breaks
						// out.
						iReadBytes = bin.read(buffer, 0, iBufferLength);
						while(true) {
							if(iReadBytes == -1) {
								// At end of data, doFinal emits what the cipher still holds. That
								// output goes to the memory buffer or to the target (and the
								// rewrite copy), and the local streams are flushed.
								if (cipher != null) {
									iCipherBytes = cipher.doFinal(cipherBuffer, 0);
									lMultipartLength = lMultipartLength + iCipherBytes;
									if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
										baos.write(cipherBuffer, 0, iCipherBytes);
									} else {
										if (bNtlmUse) {
											sraf.write(cipherBuffer, 0, iCipherBytes);
											if (sha256_HMAC != null && settingVo.getHashRealFileCheck() &&
													settingVo.getHashFailFileReWrite()) {
												sraf_rewrite.write(cipherBuffer, 0, iCipherBytes);
											}
										} else {
											bout.write(cipherBuffer, 0, iCipherBytes);
											bout.flush();
											if (sha256_HMAC != null && settingVo.getHashRealFileCheck() &&
													settingVo.getHashFailFileReWrite()) {
												bout_rewrite.write(cipherBuffer, 0, iCipherBytes);
												bout_rewrite.flush();
											}
										}
										if (sha256_HMAC != null) sha256_HMAC.update(cipherBuffer, 0, iCipherBytes);
									}
									lWriteMultipartLength += (long) iCipherBytes;
								}
								// 압축일경우 처리
								if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
				                	// The buffered payload is decompressed as a whole: mode "1"
				                	// inflate, "2" gzip, "3" zip. The result is written once to
				                	// the target and the rewrite copy and added to the HMAC.
				                	byte[] decompressBuffer = null;
									if (k04_strCompressMode.equals("1")) {			// inflate
										decompressBuffer = decompressByteArrayInflate(hsEvent, settingVo, baos.toByteArray());
									} else if (k04_strCompressMode.equals("2")) {	// gzip
										decompressBuffer = decompressByteArrayGZip(hsEvent, settingVo, baos.toByteArray());
									} else if (k04_strCompressMode.equals("3")) {	// zip
										decompressBuffer = decompressByteArrayZip(hsEvent, settingVo, baos.toByteArray());
									}
									int iDecompressBytes = decompressBuffer.length;
									// Replaces the compressed count with the decompressed size, so
									// the later hash re-read covers what is actually stored.
									lMultipartLength = iDecompressBytes;
									if (bNtlmUse) {
										sraf.write(decompressBuffer, 0, iDecompressBytes);
										if (sha256_HMAC != null && settingVo.getHashRealFileCheck() &&
												settingVo.getHashFailFileReWrite()) {
											sraf_rewrite.write(decompressBuffer, 0, iDecompressBytes);
										}
									} else {
										bout.write(decompressBuffer, 0, iDecompressBytes);
										if (sha256_HMAC != null && settingVo.getHashRealFileCheck() &&
												settingVo.getHashFailFileReWrite()) {
											bout_rewrite.write(decompressBuffer, 0, iDecompressBytes);
										}
									}
									if (sha256_HMAC != null) sha256_HMAC.update(decompressBuffer, 0, iDecompressBytes);
									decompressBuffer = null;
								}
								break;
							}
							
				            // In plain mode each read is counted and written, or buffered when
				            // compressed. lWriteMultipartLength counts the processed bytes used
				            // for resume markers.
				            if (cipher == null) {
								lMultipartLength = lMultipartLength + iReadBytes;
								if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
									baos.write(buffer, 0, iReadBytes);
								}else {
									if (bNtlmUse) {
										sraf.write(buffer, 0, iReadBytes);
										if (sha256_HMAC != null && settingVo.getHashRealFileCheck() &&
												settingVo.getHashFailFileReWrite()) {
											sraf_rewrite.write(buffer, 0, iReadBytes);
										}
									} else {
										bout.write(buffer, 0, iReadBytes);
										if (sha256_HMAC != null && settingVo.getHashRealFileCheck() &&
												settingVo.getHashFailFileReWrite()) {
											bout_rewrite.write(buffer, 0, iReadBytes);
										}
									}
									if (sha256_HMAC != null) sha256_HMAC.update(buffer, 0, iReadBytes);
								}
								lWriteMultipartLength += (long) iReadBytes;
				            } else {
				            	// update may return fewer bytes than were read because it holds
				            	// back a partial block; all counts use its return value, not the
				            	// read length.
				            	iCipherBytes = cipher.update(buffer, 0, iReadBytes, cipherBuffer);
								lMultipartLength = lMultipartLength + iCipherBytes;
								if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
									baos.write(cipherBuffer, 0, iCipherBytes);
								}else {
									if (bNtlmUse) {
										sraf.write(cipherBuffer, 0, iCipherBytes);
										if (sha256_HMAC != null && settingVo.getHashRealFileCheck() &&
												settingVo.getHashFailFileReWrite()) {
											sraf_rewrite.write(cipherBuffer, 0, iCipherBytes);
										}
									} else {
										bout.write(cipherBuffer, 0, iCipherBytes);
										if (sha256_HMAC != null && settingVo.getHashRealFileCheck() &&
												settingVo.getHashFailFileReWrite()) {
											bout_rewrite.write(cipherBuffer, 0, iCipherBytes);
										}
									}
									if (sha256_HMAC != null) sha256_HMAC.update(cipherBuffer, 0, iCipherBytes);
								}
								lWriteMultipartLength += (long) iCipherBytes;
				            }
				            iReadBytes = bin.read(buffer, 0, iBufferLength);
						}
					}catch(IOException ex) {
						// catch는 Data 전송중단 등의 통신장애의 경우에 발생한다.
						bIsCatch = true;
						// Cancle되었음을 플래그로 알린다.
						bIsCancel = true;
						// An interrupted transfer is reported as 777. In compress mode a
						// collection is requested because the in-memory buffer may be large.
						if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
							System.gc();
						}
						logExec(hsEvent,settingVo, "ERROR", "Cancel - unexpected end of part - " + ex.toString());
						strResultMessage = "[FAIL]" + getEncryptStringCommon("777|Unexpected end of part", (String) hmParameter.get("secureMode"),
				                (String) hmParameter.get("secureKey"), true);
					} catch (Exception ex) {
						// Any other error gives 500. It marks bIsCatch but not bIsCancel, so the
						// input stream is still closed below.
						bIsCatch = true;
						logExec(hsEvent,settingVo, "ERROR", "Error : " + ex.toString());
						strResultMessage = "[FAIL]" + getEncryptStringCommon("500|" + ex.toString(), (String) hmParameter.get("secureMode"),
				                (String) hmParameter.get("secureKey"), true);
					}finally {
						// Local handles close in the order buffer, stream, then file, so buffered
						// bytes reach the descriptor before it closes. The rewrite handles close
						// only under the same condition that opened them.
						if (bNtlmUse) {
							sraf.close();
							if (sha256_HMAC != null && settingVo.getHashRealFileCheck() &&
									settingVo.getHashFailFileReWrite()) {
								sraf_rewrite.close();
							}
						} else {
							bout.close();
							fos.close();
							raf.close();
							if (sha256_HMAC != null && settingVo.getHashRealFileCheck() &&
									settingVo.getHashFailFileReWrite()) {
								bout_rewrite.close();
								fos_rewrite.close();
								raf_rewrite.close();
							}
						}
						if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
							baos.close();
							baos = null;
						}
						// After an IOException the part input is left open; otherwise it is closed
						// along with the Base64 wrapper when one was used.
						if (!bIsCancel) {
							bin.close();
						}
						if (bRaonkEncoded) {
							b64in.close();
						}
						buffer = null;
						if (cipher != null) cipherBuffer = null;
						// 이어받기 모드일 경우 resume 파일을 갱신하거나 삭제한다.
						if (!RaonUtils.getNullOrEmpty(k05_strResumeMode) && k05_strResumeMode.equals("1")) {
							// Resume markers live in the temp folder as
							// "resume.<partNumber>^<bytes><suffix>". The search strips the
							// 7-character "resume." prefix, splits on "^" and matches the first
							// field against k27.
							int iResumeIndex = -1;
							if (bNtlmUse) {
								// An SMB directory URL needs a trailing "/", which is appended
								// when the temp folder does not already end with one.
								SmbFile[] resumeSmbFiles = RaonFileUtils.getListFiles(
										new SmbFile(strTempFolder + (strTempFolder.substring(strTempFolder.length() - 1).equals("/") ? "" : "/"), ntlmAuth), "resume.");
								if (resumeSmbFiles != null) {
									int iSmbChildFileLength = resumeSmbFiles.length;
									for(int iResumeSmb = 0; iResumeSmb < iSmbChildFileLength; iResumeSmb++) {
								        if(resumeSmbFiles[iResumeSmb].isFile()){
								            String resumeSmbName = resumeSmbFiles[iResumeSmb].getName();
								            resumeSmbName = resumeSmbName.substring(7);
								            String[] resumeSmbParts = resumeSmbName.split("\\^");
								            if (resumeSmbParts[0].equals(k27_strPartNumber)) {
								            	iResumeIndex = iResumeSmb;
								            	break;
								            }
								        }
									}
								}
								// On failure the written count is reduced by a correction constant
								// and, for a resumed chunk, increased by k19 - k19x. Example: 5000
								// written, k19x 0, k19 1000 gives 6000 minus the correction. A
								// positive result replaces the old marker; on success the marker
								// is deleted.
								if (bIsCatch) {
									lWriteMultipartLength -= StaticVariables.iBufferSizeResumeCorrection;
									if (!RaonUtils.getNullOrEmpty(hmParameter.get("k19x"))) {
										lWriteMultipartLength += k19_lFileStartPos - Long.parseLong((String) hmParameter.get("k19x"));
									}
									if (0 < lWriteMultipartLength) {
										if (iResumeIndex != -1) resumeSmbFiles[iResumeIndex].delete();
										SmbFile resumeSmbFile = new SmbFile(strTempFolder + "resume." + k27_strPartNumber + "^" +
												lWriteMultipartLength + StaticVariables.strResumeTempSuffix, ntlmAuth);
										SmbRandomAccessFile resumeSmbRaf = null;
										try {
											// The marker is left empty (length 0) because its name
											// carries the byte count. Any error is rethrown as a
											// new Exception and ends in the outer handler.
											resumeSmbRaf = new SmbRandomAccessFile(resumeSmbFile, "rw");;
											resumeSmbRaf.setLength(0);
										} catch (Exception ex) {
											throw new Exception(ex.toString());
										} finally {
											if (resumeSmbRaf != null)  resumeSmbRaf.close();
										}
									}
								} else {
									if (iResumeIndex != -1) resumeSmbFiles[iResumeIndex].delete();
								}
							} else {
								// Local-file version of the marker search, with the same name
								// layout as the SMB branch.
								File[] resumeFiles = RaonFileUtils.getListFiles(new File(strTempFolder),"resume.");
								if (resumeFiles != null) {
									int iResumeCount = resumeFiles.length;
									for(int iResumeFile = 0; iResumeFile < iResumeCount; iResumeFile++) {
								        if(resumeFiles[iResumeFile].isFile()){
								            String resumeName = resumeFiles[iResumeFile].getName();
								            resumeName = resumeName.substring(7);
								            String[] resumeParts = resumeName.split("\\^");
								            if (resumeParts[0].equals(k27_strPartNumber)) {
								            	iResumeIndex = iResumeFile;
								            	break;
								            }
								        }
									}
								}
								// Same correction, replacement and deletion rules as the SMB
								// branch.
								if (bIsCatch) {
									lWriteMultipartLength -= StaticVariables.iBufferSizeResumeCorrection;
									if (!RaonUtils.getNullOrEmpty(hmParameter.get("k19x"))) {
										lWriteMultipartLength += k19_lFileStartPos - Long.parseLong((String) hmParameter.get("k19x"));
									}
									if (0 < lWriteMultipartLength) {
										if (iResumeIndex != -1) resumeFiles[iResumeIndex].delete();
										File resumeFile = new File(strTempFolder + "resume." + k27_strPartNumber + "^" +
												lWriteMultipartLength + StaticVariables.strResumeTempSuffix);
										RandomAccessFile resumeRaf = null;
										try {
											resumeRaf = new RandomAccessFile(resumeFile, "rw");;
											resumeRaf.setLength(0);
										} catch (Exception ex) {
											throw new Exception(ex.toString());
										} finally {
											if (resumeRaf != null)  resumeRaf.close();
										}
									}
								} else {
									if (iResumeIndex != -1) resumeFiles[iResumeIndex].delete();
								}
							}
						}
					}
				}
			}
			// Final stage, reached when nothing above set a failure. HTML4 mode validates the
			// stored file and runs the after-upload event; chunked mode verifies integrity.
			if (RaonUtils.getNullOrEmpty(strResultMessage)) {
				if (!RaonUtils.getNullOrEmpty(k23_strHtml4Flag) && !k23_strHtml4Flag.equals("0")) {			// Html4일 경우
					if (k23_strHtml4Flag.equals("1")) {
						// 파일사이즈 체크 등등... 부분 수행(0변 파일제한, 최대 파일사이즈, 확장자 검증, 총 파일사이즈)
						String k24_strAllowedZeroFileSize = (String) hmParameter.get("k24");
						// When k24 is "0", empty files are refused: a zero-byte target is deleted
						// and 019 returned.
						if (!RaonUtils.getNullOrEmpty(k24_strAllowedZeroFileSize) &&
								k24_strAllowedZeroFileSize.equals("0") &&
								((bNtlmUse && RaonFileUtils.getSize(new SmbFile(strNewFileLocation, ntlmAuth)) == 0) ||
								(!bNtlmUse && RaonFileUtils.getSize(new File(strNewFileLocation)) == 0))) {
							if (bNtlmUse) {
								RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
							} else {
								RaonFileUtils.execDelete(new File(strNewFileLocation));
							}
							logExec(hsEvent,settingVo, "ERROR","0 byte files can not be transferred");
							return CommonUtils.getResponseString(hsRequest,hmParameter,"[FAIL]" + getEncryptStringCommon("019|0 byte files can not be transferred", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
						}
						// k40 is a per-file byte limit. Example: k40 "1000" and a stored size of
						// 1001 make the target be deleted and 020 returned.
						String k40_strHtml4LimitFileSize = (String) hmParameter.get("k40");
						if (!RaonUtils.getNullOrEmpty(k40_strHtml4LimitFileSize) && (
								(bNtlmUse && RaonFileUtils.getSize(new SmbFile(strNewFileLocation, ntlmAuth)) > Long.parseLong(k40_strHtml4LimitFileSize)) ||
								(!bNtlmUse && RaonFileUtils.getSize(new File(strNewFileLocation)) > Long.parseLong(k40_strHtml4LimitFileSize)))) {
							if (bNtlmUse) {
								RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
							} else {
								RaonFileUtils.execDelete(new File(strNewFileLocation));
							}
							logExec(hsEvent,settingVo, "ERROR","Files larger than " + k40_strHtml4LimitFileSize + " can not be uploaded");
							return CommonUtils.getResponseString(hsRequest,hmParameter,"[FAIL]" + getEncryptStringCommon("020|Files larger than " + k40_strHtml4LimitFileSize + " can not be uploaded", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
						}
						String k29_strFileExtensionDetector = (String) hmParameter.get("k29");
						// Any non-empty k29 enables the content-versus-extension check. A result
						// of 0 deletes the target and returns 021.
						if (!RaonUtils.getNullOrEmpty(k29_strFileExtensionDetector) &&
								(new FileExtensionDetector()).checkFileExtension(strNewFileLocation, "", bNtlmUse, ntlmAuth) == 0) {
							if (bNtlmUse) {
								RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
							} else {
								RaonFileUtils.execDelete(new File(strNewFileLocation));
							}
							logExec(hsEvent,settingVo, "ERROR","This file is an extension of falsification has been detected");
							return CommonUtils.getResponseString(hsRequest,hmParameter,"[FAIL]" + getEncryptStringCommon("021|This file is an extension of falsification has been detected", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
						}
						String k41_strHtml4LimitTotalFileSize = (String) hmParameter.get("k41");
						String k42_strHtml4PreTotalFileSize = (String) hmParameter.get("k42");
						// k42 is the size already uploaded and k41 the total limit. Example: 600 +
						// 500 > 1000 deletes the target and returns 022.
						if (!RaonUtils.getNullOrEmpty(k41_strHtml4LimitTotalFileSize) && !RaonUtils.getNullOrEmpty(k42_strHtml4PreTotalFileSize) && (
								(bNtlmUse && RaonFileUtils.getSize(new SmbFile(strNewFileLocation, ntlmAuth)) + Long.parseLong(k42_strHtml4PreTotalFileSize) > Long.parseLong(k41_strHtml4LimitTotalFileSize)) ||
								(!bNtlmUse && RaonFileUtils.getSize(new File(strNewFileLocation)) + Long.parseLong(k42_strHtml4PreTotalFileSize) > Long.parseLong(k41_strHtml4LimitTotalFileSize)))) {
							if (bNtlmUse) {
								RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
							} else {
								RaonFileUtils.execDelete(new File(strNewFileLocation));
							}
							logExec(hsEvent,settingVo, "ERROR","Total Files larger than " + k41_strHtml4LimitTotalFileSize + " can not be uploaded");
							return CommonUtils.getResponseString(hsRequest,hmParameter,"[FAIL]" + getEncryptStringCommon("022|Total Files larger than " + k41_strHtml4LimitTotalFileSize + " can not be uploaded", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
						}
						logExec(hsEvent, settingVo, "INFO", "End Start");
						logExec(hsEvent, settingVo, "INFO", "strNewFileLocation : " + strNewFileLocation);
						// The response path is the stored location itself when a physical path is
						// configured. For a virtual path, it is mapped back under the virtual
						// prefix.
						String strPhysicalPath = settingVo.getPhysicalPath();
						String strVirtualPath = settingVo.getVirtualPath();
						objCustomError = null;
						String strResponseFileServerPath = "";
						String sTempResponseText = "";
						
						// With OS paths enabled on a backslash platform, the location is converted
						// by getBackslashReplace before it is reported.
						if (settingVo.getUseUploadOsPath() && StaticVariables.strPathChar.equals("\\")) {
							strNewFileLocation = getBackslashReplace(strNewFileLocation);
						}
						
						if (!RaonUtils.getNullOrEmpty(strPhysicalPath)) {			// PhysicalPath일 경우
							logExec(hsEvent, settingVo, "INFO", "PhysicalPath Upload");
							strResponseFileServerPath = strNewFileLocation;
							logExec(hsEvent, settingVo, "INFO", "responseFileServerPath : " + strResponseFileServerPath);
						} else if (!RaonUtils.getNullOrEmpty(strVirtualPath)) {
							logExec(hsEvent, settingVo, "INFO", "VirtualPath Upload");
							if (strVirtualPath.endsWith("/")) strVirtualPath = strVirtualPath.substring(0, strVirtualPath.length() - 1);
							// Example: virtual "/files/" trimmed to "/files", real path
							// "/srv/app/files", location "/srv/app/files/a.txt". Removing the real
							// path and prefixing "/files" gives "/files/a.txt".
							String strRealVirtualPath = hsRequest.getSession().getServletContext().getRealPath(strVirtualPath);
							strRealVirtualPath = strRealVirtualPath.replaceAll("\\\\", "/");
							strResponseFileServerPath = strNewFileLocation.replaceAll("\\\\","/");
							strResponseFileServerPath = strVirtualPath + strResponseFileServerPath.replace(strRealVirtualPath, "");
							logExec(hsEvent, settingVo, "INFO", "responseFileServerPath : " + strResponseFileServerPath);
							String strContextPath = settingVo.getContextPath();
							String strMakeContextpath = "";

							// The context path is normalised to start and end with "/", then
							// replaces the first character of the response path. Example: "app"
							// plus "/files/a.txt" gives "/app/files/a.txt".
							if ( !strContextPath.equals("") ){
								logExec(hsEvent, settingVo, "INFO", "responseFileServerPath(Context Path-Y-Pre) : " + strResponseFileServerPath);
								if ( strContextPath.indexOf("/") == 0 )
									strMakeContextpath = strContextPath;
								else 
									strMakeContextpath = "/" + strContextPath;

								if ( strContextPath.lastIndexOf("/") != strContextPath.length() -1 )
									strMakeContextpath +="/";

								strResponseFileServerPath = strMakeContextpath + strResponseFileServerPath.substring(1, strResponseFileServerPath.length());
								logExec(hsEvent, settingVo, "INFO", "responseFileServerPath(Context Path-Y-After) : " + strResponseFileServerPath);
							}else{
								logExec(hsEvent, settingVo, "INFO", "responseFileServerPath(Context Path-N-After) : " + strResponseFileServerPath);
							}
						}
						String strResponseCustomValue = "";
						// Hash Value Extract
						String k06_strHashExtract = (String) hmParameter.get("k06");
						// 실제 서버에 저장된 파일의 해쉬값을 추출해 내기 위한 값					
						String strHashValue = "";
						// When k06 is present and not "0", a client-sent k25 hash is used as is.
						// Otherwise the hash of the stored file is computed, keyed by secureKey or
						// "".
						if (!RaonUtils.getNullOrEmpty(k06_strHashExtract) && !k06_strHashExtract.equals("0")) {
							// kupload 자체적으로 해쉬값을 추출할때
							strHashValue = (String) hmParameter.get("k25");
							if (RaonUtils.getNullOrEmpty(strHashValue)) {
								String strHashKey = "";
								if(!RaonUtils.getNullOrEmpty((String)hmParameter.get("secureKey"))) strHashKey = (String)hmParameter.get("secureKey");
								strHashValue = CommonUtils.hashValueExtract(hsEvent,settingVo,strNewFileLocation,k06_strHashExtract,strHashKey);
							}
						}
                        // afterUploadEvent Here
                        if(hsEvent!=null) {
                            // The after-upload event receives the final location, response path,
                            // hash and share value. It can replace the response path, request path
                            // encryption, and set a response custom value or a custom error.
                            try {
								if (k21_strCustomValue == null) k21_strCustomValue = "";
                            	
								EventVo parameterVo = new EventVo();
								parameterVo.setUpload(settingVo.getUpload());
								parameterVo.setRequest(hsRequest);
								parameterVo.setResponse(hsResponse);
								parameterVo.setNewFileLocation(strNewFileLocation);
								parameterVo.setResponseFileServerPath(strResponseFileServerPath);
								parameterVo.setCustomValue(k21_strCustomValue);
								parameterVo.setFileIndex(k20_strFileIndex);
								parameterVo.setCustomObject(settingVo.getCustomObject());
								parameterVo.setOriginalFileName(k14_strOriginalFileName);
								parameterVo.setGuid(k12_strGuid);
								parameterVo.setHashValue(strHashValue);
								parameterVo.setShareValue(strShareValue);
								
                                hsEvent.afterUploadEventExec(parameterVo);
								strResponseFileServerPath = parameterVo.getResponseFileServerPath();
								
                                boolean bPathEncrypt = parameterVo.getPathEncrypt();
                                // The file name after the last separator is kept in clear text.
                                // Example: "/files/a.txt" becomes the encrypted full path +
                                // "/a.txt|".
                                if (bPathEncrypt) {
                                    String strResponseFileName = "";
                                    int iTempIndex1 = strResponseFileServerPath.lastIndexOf("/");
                                    int iTempIndex2 = strResponseFileServerPath.lastIndexOf("\\");
                                    if (iTempIndex1 != -1 && iTempIndex1 > iTempIndex2) {
                                    	strResponseFileName = strResponseFileServerPath.substring(iTempIndex1 + 1);
                                    } else if (iTempIndex2 != -1 && iTempIndex2 > iTempIndex1) {
                                    	strResponseFileName = strResponseFileServerPath.substring(iTempIndex2 + 1);
                                    }
                                	strResponseFileServerPath = RAONKHandler.getEncryptString(strResponseFileServerPath) + "/" + strResponseFileName + "|";
                                }
								strResponseCustomValue = parameterVo.getResponseCustomValue();
								objCustomError = parameterVo.getCustomError();
                            } catch (Exception ex) {
                                logExec(hsEvent,settingVo, "ERROR","afterUploadEvent Exception : " + ex.toString());
                                sTempResponseText = "100|afterUploadEvent Exception : " + ex.getMessage();
								return CommonUtils.getResponseString(hsRequest,hmParameter,"[FAIL]" + getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
                            }
                        }
						/**
						 * CustomError가 있으면 실패로 응답한다.
						 */
                        if( objCustomError != null) {
							// A custom error from the after-upload event fails the request, but
							// the stored file is left in place.
							sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
							logExec(hsEvent,settingVo, "ERROR","Custom Error : " + sTempResponseText);
							strResultMessage = "[FAIL]" +getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
                        } else {
							// With extension removal, the stored file is renamed without its last
							// extension and the response path is trimmed the same way. For
							// example, "/d/a.txt" becomes "/d/a".
							if (settingVo.getRemoveUploadedFileExtension()) {
								String strNewFileLocationEx = strNewFileLocation;
								int iExtensionGubun = strNewFileLocationEx.lastIndexOf(".");
								if (iExtensionGubun > -1) {
									strNewFileLocationEx = strNewFileLocationEx.substring(0, iExtensionGubun);
									RaonFileUtils.fileMove(strNewFileLocation, strNewFileLocationEx, true);
									strNewFileLocation = strNewFileLocationEx;
									int iExtensionGubunEx = strResponseFileServerPath.lastIndexOf(".");
									if (iExtensionGubunEx > -1) {
										strResponseFileServerPath = strResponseFileServerPath.substring(0, iExtensionGubunEx);
									}
								}
							}
							// The success text is the original name, ":", the response path, a
							// form feed, the custom value, a form feed, and the stored size. When
							// a hash was extracted, "hash::" is put in front.
							sTempResponseText = k14_strOriginalFileName + ":" + strResponseFileServerPath +
									StaticVariables.strFormfeed + strResponseCustomValue + StaticVariables.strFormfeed +
									(bNtlmUse ? RaonFileUtils.getSize(new SmbFile(strNewFileLocation, ntlmAuth)) : RaonFileUtils.getSize(new File(strNewFileLocation)));
							if (!RaonUtils.getNullOrEmpty(k06_strHashExtract) && !k06_strHashExtract.equals("0")) {
								sTempResponseText = strHashValue + "::" + sTempResponseText;
							}
							strResultMessage = "[OK]" +getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
							logExec(hsEvent,settingVo, "INFO", "File upload OK");
                        }
					}
				} else {
					// Chunked mode with HMAC enabled: the next multipart part is expected to carry
					// the client's integrity value as text.
					if (sha256_HMAC != null) {
						MultipartParser parser = (MultipartParser) hmParameter.get("objParser");
						Part part = parser.readNextPart();
						if (part != null){
							ParamPart paramPart = (ParamPart) part;
							String strFormDataIntegrity = paramPart.getStringValue();
							logExec(hsEvent, settingVo, "INFO", "strFormDataIntegrity : " + strFormDataIntegrity);
							StringBuffer hashString = new StringBuffer();
							byte[] hashByte = sha256_HMAC.doFinal();
							int hashLength = hashByte.length;
							for (int i = 0; i < hashLength; i++) {
								// Adding 0x100 guarantees three hex digits and substring(1) keeps
								// the last two, giving a leading zero. Example: byte 0x0a becomes
								// "10a", then "0a".
								hashString.append(Integer.toString((hashByte[i] & 0xff) + 0x100, 16).substring(1));
							}
							strHashMac = hashString.toString();
							logExec(hsEvent, settingVo, "INFO", "strHashMac : " + strHashMac);
							String strHashRealFileValue = strHashMac;
							// The real-file check re-reads the stored target from k19 for
							// lMultipartLength bytes with a fresh MAC, comparing the bytes on disk
							// rather than those streamed.
							if (settingVo.getHashRealFileCheck()) {
								sha256_HMAC = null;
						        sha256_HMAC = Mac.getInstance("HmacSHA256");
								SecretKeySpec secretKeySpecyIntegrity = new SecretKeySpec(strSecret.getBytes("UTF-8"), "HmacSHA256");
								sha256_HMAC.init(secretKeySpecyIntegrity);
								
								InputStream is = null;
								buffer = new byte[StaticVariables.iBufferSize];
								iBufferLength = StaticVariables.iBufferSize;
								try {
									if (bNtlmUse) {
										SmbFile file = new SmbFile(strNewFileLocation, ntlmAuth);
										is = new SmbFileInputStream(file);
									} else {
										File file = new File(strNewFileLocation);
										is = new FileInputStream(file);
									}
									// Only chunked mode reaches here, so k19 is the same offset
									// the writer sought to.
									is.skip(k19_lFileStartPos);
									int iReadBytes = 0;
									long lReadTotalBytes = 0;
									while(true) {
										if (lMultipartLength - lReadTotalBytes < iBufferLength) {
											iBufferLength = (int)(lMultipartLength - lReadTotalBytes);
										}
										if (iBufferLength == 0 || ((iReadBytes = is.read(buffer, 0, iBufferLength)) == -1)) {
											break;
										}
										lReadTotalBytes += iReadBytes;
										sha256_HMAC.update(buffer, 0, iReadBytes);
									}
								} finally {
									is.close();
									buffer = null;
								}
								hashString = new StringBuffer();
								hashByte = sha256_HMAC.doFinal();
								hashLength = hashByte.length;
								for (int i = 0; i < hashLength; i++) {
									hashString.append(Integer.toString((hashByte[i] & 0xff) + 0x100, 16).substring(1));
								}
								strHashRealFileValue = hashString.toString();
								logExec(hsEvent, settingVo, "INFO", "strHashRealFileValue : " + strHashRealFileValue);
							}
							String strHashRewriteFileValue = strFormDataIntegrity;
							// The rewrite copy is deleted when the streamed MAC differs from the
							// client value or the real-file hash matches it. Otherwise it is
							// hashed, then either deleted on a mismatch or renamed with the hash
							// appended.
							if (settingVo.getHashRealFileCheck() && settingVo.getHashFailFileReWrite() && (!strHashMac.equals(strFormDataIntegrity) || strHashRealFileValue.equals(strFormDataIntegrity))) {
								// 그전에 re-write 파일 삭제처리 한다. 리턴하기전에 처리
								String strRewriteLocation = strTempFolder + "rewrite." + k12_strGuid + "." + Long.toString(k19_lFileStartPos);
								if (bNtlmUse) {
									SmbFile file = new SmbFile(strRewriteLocation, ntlmAuth);
									RaonFileUtils.execDelete(file);
								} else {
									File file = new File(strRewriteLocation);
									RaonFileUtils.execDelete(file);
								}
							} else if (settingVo.getHashRealFileCheck() && settingVo.getHashFailFileReWrite()) {
								// The rewrite copy holds only this chunk, so it is hashed from
								// offset 0 for lMultipartLength bytes.
								String strRewriteLocation = strTempFolder + "rewrite." + k12_strGuid + "." + Long.toString(k19_lFileStartPos);
								sha256_HMAC = null;
						        sha256_HMAC = Mac.getInstance("HmacSHA256");
								SecretKeySpec secretKeySpecyIntegrity = new SecretKeySpec(strSecret.getBytes("UTF-8"), "HmacSHA256");
								sha256_HMAC.init(secretKeySpecyIntegrity);
								
								InputStream is = null;
								try {
									if (bNtlmUse) {
										SmbFile file = new SmbFile(strRewriteLocation, ntlmAuth);
										is = new SmbFileInputStream(file);
									} else {
										File file = new File(strRewriteLocation);
										is = new FileInputStream(file);
									}
									buffer = new byte[StaticVariables.iBufferSize];
									iBufferLength = StaticVariables.iBufferSize;
									int iReadBytes = 0;
									long lReadTotalBytes = 0;
									while(true) {
										if (lMultipartLength - lReadTotalBytes < iBufferLength) {
											iBufferLength = (int)(lMultipartLength - lReadTotalBytes);
										}
										if (iBufferLength == 0 || ((iReadBytes = is.read(buffer, 0, iBufferLength)) == -1)) {
											break;
										}
										lReadTotalBytes += iReadBytes;
										sha256_HMAC.update(buffer, 0, iReadBytes);
									}
								} finally {
									is.close();
									buffer = null;
								}
								hashString = new StringBuffer();
								hashByte = sha256_HMAC.doFinal();
								hashLength = hashByte.length;
								for (int i = 0; i < hashLength; i++) {
									hashString.append(Integer.toString((hashByte[i] & 0xff) + 0x100, 16).substring(1));
								}
								strHashRewriteFileValue = hashString.toString();
								logExec(hsEvent, settingVo, "INFO", "strHashRewriteFileValue : " + strHashRewriteFileValue);
								if (!strHashRewriteFileValue.equals(strFormDataIntegrity)) {
									if (bNtlmUse) {
										SmbFile file = new SmbFile(strRewriteLocation, ntlmAuth);
										RaonFileUtils.execDelete(file);
									} else {
										File file = new File(strRewriteLocation);
										RaonFileUtils.execDelete(file);
									}
								} else {
									RaonFileUtils.fileMove(settingVo, strRewriteLocation, strRewriteLocation + "." + strHashRewriteFileValue, true);
								}
							}
							// 이름은 strHashMac이지만.. 이값은 서버에서 저장된 데이터 해쉬값이다.
							if (!strHashMac.equals(strFormDataIntegrity) || (settingVo.getHashRealFileCheck() && !settingVo.getHashFailFileReWrite() &&
									!strHashRealFileValue.equals(strFormDataIntegrity)) ||
									(settingVo.getHashRealFileCheck() && settingVo.getHashFailFileReWrite() &&
											!strHashRewriteFileValue.equals(strFormDataIntegrity))) {
								// The first mismatch found, checked in the order streamed, real
								// file, rewrite, picks the 014 message. This exit returns the
								// string directly instead of passing it through getResponseString.
								String strErrorMessage = "";
								if (!strHashMac.equals(strFormDataIntegrity)) {
									strErrorMessage = "File data before transfer and file data after transfer do not match";
								} else if (!strHashRealFileValue.equals(strFormDataIntegrity)) {
									strErrorMessage = "File data before transfer and real file data do not match";
								} else if (!strHashRewriteFileValue.equals(strFormDataIntegrity)) {
									strErrorMessage = "File data before transfer and rewritten file data do not match";
								}
								logExec(hsEvent,settingVo, "ERROR", "Error : " + strErrorMessage);
								strResultMessage = "[FAIL]" + getEncryptStringCommon("014|" + strErrorMessage, (String) hmParameter.get("secureMode"),
										(String) hmParameter.get("secureKey"), true);
								return strResultMessage;
							}
						}
					}
					// Reached when HMAC is off or no integrity part follows; the chunk is
					// acknowledged with a bare "[OK]".
					logExec(hsEvent,settingVo, "INFO", "File Save OK");
					strResultMessage = "[OK]";
				}
			}
			// Every path that falls through here is wrapped by getResponseString with the result
			// message, which is "" in HTML4 mode when k23 is neither "0" nor "1".
			return CommonUtils.getResponseString(hsRequest , hmParameter , strResultMessage);
		} catch(Exception ex) {
			// Up to three top stack frames go to the log, listed from frame 2 down to frame 0. The
			// response carries only the exception message with code 500.
			StackTraceElement[] stackFrame = ex.getStackTrace();
			String strAddClassInfo = "";
			if(stackFrame.length > 2) {strAddClassInfo += stackFrame[2].getClassName()+" "+stackFrame[2].getMethodName()+" line:"+stackFrame[2].getLineNumber();}
			if(stackFrame.length > 1) {if(!strAddClassInfo.equals("")) strAddClassInfo += " "; strAddClassInfo += stackFrame[1].getClassName()+" "+stackFrame[1].getMethodName()+" line:"+stackFrame[1].getLineNumber();}
			if(stackFrame.length > 0) {if(!strAddClassInfo.equals("")) strAddClassInfo += " "; strAddClassInfo += stackFrame[0].getClassName()+" "+stackFrame[0].getMethodName()+" line:"+stackFrame[0].getLineNumber();}

			logExec(hsEvent,settingVo, "ERROR", "Upload Request Error - "+strAddClassInfo+" - "+ex.toString());
			return CommonUtils.getResponseString( hsRequest , hmParameter , "[FAIL]" + getEncryptStringCommon("500|Upload Request Error Exception : " + ex.getMessage(), (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
		}
	}
}
