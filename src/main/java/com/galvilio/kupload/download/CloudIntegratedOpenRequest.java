/*
 * Serves a download of cloud-stored objects, sending only the first requested file to the client.
 * Run reads object keys (k30), file names (k31), custom values (k21), a direct-download flag (k43)
 * and extra headers (k44) from the parameter map. When an EventClass is present it runs four hooks
 * in order: before download, execute download, download end, and after download. Between the hooks
 * it checks object existence through RAONKHandler getObjectInfo and validates paths. It then calls
 * cloudSendFileToClient with either an object key or a stream the event supplied. Hooks can change
 * the shared SettingVo (zip password, extra headers, custom object), and later steps read those
 * changes.
 */
package com.galvilio.kupload.download;

import com.galvilio.kcloud.connector.RAONKHandler;
import com.galvilio.kcloud.connector.util.ParameterVo;
import com.galvilio.kcloud.connector.util.RAONKParameterVo;
import com.galvilio.kupload.common.CustomError;
import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CloudCommonUtils;
import com.galvilio.kupload.util.EventVo;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds the request, response, servlet context, event handler, settings and parsed parameters
 * given to the constructor. Run reads all of them and reports its outcome through the response
 * status code.
 */
public class CloudIntegratedOpenRequest extends CloudCommonUtils {
	private HttpServletRequest hsRequest = null;
	private HttpServletResponse hsResponse = null;
	private ServletContext scApplication = null;
	private EventClass hsEvent = null;
	private SettingVo settingVo = null;
	/**
	 * Values in this map may be a single String or a String array, as the k44 handling shows; k30,
	 * k31 and k21 are read as arrays through getParameterValue.
	 */
	private HashMap<String, Object> hmParameter = null;
	
	public CloudIntegratedOpenRequest(HttpServletRequest pRequest, HttpServletResponse pResponse, ServletContext pApplication, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter) {
		hsRequest = pRequest;
		hsResponse = pResponse;
		hsEvent = pEvent;
		scApplication = pApplication;
		settingVo = pSettingVo;
		hmParameter = pParameter;
	}
	
	/**
	 * Returns an empty string on every path, including success. Failures are signalled only by
	 * setting status 500 (errors) or 404 (missing file) on the response and logging through
	 * logExec.
	 */
	public String Run() throws Exception {
		String[] k30_aryFileVirtualPath = getParameterValue(hmParameter, "k30");
		String[] k31_aryFileName = getParameterValue(hmParameter, "k31");
		String[] k21_aryCustomValue = getParameterValue(hmParameter, "k21");
		
		try {
			String strCommand = "";
			// A missing k30 makes this throw a NullPointerException, which the outer catch logs
			// with "FilePath - NULL" before setting 500.
			int iFileCount = k30_aryFileVirtualPath.length;
			boolean bIsStreamDownload = false;
			boolean bIsStreamLengthSetting = false;
			CustomError objCustomError = null;
			// Any non-empty k43 counts as a direct download. Such requests skip the file path,
			// extension and directory checks and go to the external download checks instead.
			String k43_strDirectDownload = (String) hmParameter.get("k43");
			ArrayList<String> k44_alHttpHeader = new ArrayList<String>();
			// Normalises k44 into a String array. A single String becomes one element, an array is
			// copied in order, and an absent key yields an empty array. The result is passed only
			// in the object-key send at the end; the stream send passes null.
			if (hmParameter.get("k44") != null) {
				if (!(hmParameter.get("k44") instanceof String)) {
					String[] strHttpHeader = (String[]) hmParameter.get("k44");
					
					int iHttpHeaderLength = strHttpHeader.length;
					for (int i = 0; i < iHttpHeaderLength; i++) {
						k44_alHttpHeader.add(strHttpHeader[i]);
					}
				} else {
					k44_alHttpHeader.add((String) hmParameter.get("k44"));
				}
			}
			String[] k44_strHttpHeader = (String[]) k44_alHttpHeader.toArray(new String[k44_alHttpHeader.size()]);
			
			RAONKHandler connector = new RAONKHandler();
			ParameterVo parameterVo = null;
			// Copies debug and logging settings from settingVo when it has them; otherwise the
			// connector runs with a fresh RAONKParameterVo.
			RAONKParameterVo raonkParameterVo = new RAONKParameterVo();
			if (settingVo.getRAONKParameterVo() != null) {
				raonkParameterVo.setIsDebugMode(settingVo.getRAONKParameterVo().getIsDebugMode());
				raonkParameterVo.setLogType(settingVo.getRAONKParameterVo().getLogType());
				raonkParameterVo.setLogLevel(settingVo.getRAONKParameterVo().getLogLevel());
				raonkParameterVo.setLogConfigPath(settingVo.getRAONKParameterVo().getLogConfigPath());
			}
			HashMap<String, Object> hmResult = new HashMap<String, Object>();
			String strKCloudConnectorResult = "";
			
			// The before-download hook may replace the object keys, ask for them to be decrypted,
			// set a custom error, or supply a zip password, extra HTTP headers, stream lengths or
			// streams.
			if (hsEvent != null) {
				try {
					EventVo eventVo = new EventVo();
					eventVo.setUpload(settingVo.getUpload());
					eventVo.setRequest(hsRequest);
					eventVo.setResponse(hsResponse);
					eventVo.setDownloadFileObjectKey(k30_aryFileVirtualPath);
					eventVo.setDownloadFileName(k31_aryFileName);
					eventVo.setDownloadCustomValue(k21_aryCustomValue);
					//Custom Object
					eventVo.setCustomObject(settingVo.getCustomObject());
					
					hsEvent.beforeDownloadEventExec(eventVo);
					
					// The keys are replaced by whatever the hook left in the EventVo. Decryption,
					// when requested, overwrites each entry of that array in place.
					k30_aryFileVirtualPath = eventVo.getDownloadFileObjectKey();
					boolean bPathDecrypt = eventVo.getPathDecrypt();
					if (bPathDecrypt) {
						int aryFileVirtualPathLength = k30_aryFileVirtualPath.length;
						for (int i = 0; i < aryFileVirtualPathLength; i++) {
							k30_aryFileVirtualPath[i] = com.galvilio.kupload.RAONKHandler.getDecryptString(k30_aryFileVirtualPath[i]);
						}
					}
					// The custom error is only stored here; it is acted on after the try block so
					// that it ends the request with status 500.
					objCustomError = eventVo.getCustomError();
					
					String strZipFilePassword = eventVo.getZipFilePassword();			
					if (!RaonUtils.getNullOrEmpty(strZipFilePassword)) {
						settingVo.setZipFilePassword(strZipFilePassword);
					}
					
					// 이벤트에서 추가 HTTP 헤더를 지정한 경우 설정에 반영
					HashMap hmAddHttpHeader = eventVo.getAddHttpHeader();
					if (hmAddHttpHeader != null) {
						settingVo.setAddHttpHeader(hmAddHttpHeader);
					}
					
					// Stream lengths count only when there is exactly one per file. For example,
					// three keys with three lengths set the flag, while three keys with two
					// lengths leave it false. Either this flag or bIsStreamDownload skips the
					// existence loop below.
					long[] lDownloadFileStreamLength = eventVo.getDownloadFileStreamLength();
					if (lDownloadFileStreamLength != null && iFileCount == lDownloadFileStreamLength.length) {
						bIsStreamLengthSetting = true;
					}
					
					
					InputStream[] aryDownloadFileStream = eventVo.getDownloadFileStream();
					// A single stream without matching lengths marks the request as a stream
					// download, and the streams from this hook are closed here. The streams that
					// are actually sent come from the execute-download hook later.
					if (!bIsStreamLengthSetting && aryDownloadFileStream != null && aryDownloadFileStream.length == 1) {
						bIsStreamDownload = true;
						for (int i = 0; i < aryDownloadFileStream.length; i++) {
							aryDownloadFileStream[i].close();
						}
					}

				} catch (Exception ex) {
					// Any exception from the hook ends the request with 500 before the cloud is
					// contacted.
					logExec(hsEvent, settingVo, "ERROR", "beforeDownloadEvent Exception : " + ex.toString());
					hsResponse.setStatus(500);
					return "";
				}
			}
			
			if (objCustomError != null) {
				String sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
				logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);
				hsResponse.setStatus(500);
				return "";
			}
			
			// Chooses the connector command prefix from the cloud type, compared
			// case-insensitively. Any other type leaves the prefix empty, so the command becomes
			// just "eachdownload".
			if (settingVo.getCloudType().toLowerCase().equals("s3")) {
				strCommand = "s3.sdk.";
			} else if (settingVo.getCloudType().toLowerCase().equals("s3v2")) {
				strCommand = "s3v2.sdk.";
			} else if (settingVo.getCloudType().toLowerCase().equals("azure")) {
				strCommand = "azure.sdk.";
			}
			
			// Runs only when the event supplied neither matching stream lengths nor a single
			// stream. Each key is checked with getObjectInfo and rewritten to its full object key.
			if (!bIsStreamLengthSetting && !bIsStreamDownload) {
				for (int i = 0; i < iFileCount; i++) {
				
					String strFilePath = k30_aryFileVirtualPath[i];
					
					boolean bFileCheck = false;
					// kcloud connector getObjectInfo
					String strDownloadRootPath = settingVo.getDownloadRootPath();
					
					
					parameterVo = new ParameterVo();
					parameterVo.setCommand(strCommand + "eachdownload");
					parameterVo.setDebugMode(raonkParameterVo);
					parameterVo.setMode("getObjectInfo");
					parameterVo.setRegion(settingVo.getCloudRegion());
					parameterVo.setEndPoint(settingVo.getCloudEndPoint());
					parameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
					parameterVo.setSecretKey(settingVo.getCloudSecretKey());
					parameterVo.setProtocolType(settingVo.getCloudProtocolType());
					parameterVo.setBucketName(settingVo.getCloudBucket());
					parameterVo.setS3Acl(settingVo.getCloudS3Acl());
					// The object key is the root path joined directly to the virtual path, with no
					// separator added. For example, root "files/" and path "a.txt" give
					// "files/a.txt".
					parameterVo.setDownloadObjectKey(strDownloadRootPath + strFilePath);
					hmResult = connector.Process(parameterVo);
					
					strKCloudConnectorResult = (String) hmResult.get("strResult");
					// A connector result that begins with "[FAIL]" aborts the whole request with
					// 500, even when other files exist.
					if (strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
						logExec(hsEvent, settingVo, "ERROR", "Error occured on the server side - getObjectInfo Fail: " + strKCloudConnectorResult);
						hsResponse.setStatus(500);
						return "";
					}

					
					// Drops the first four characters of the result and splits the rest on '|'.
					// Field 0 is read with Boolean.parseBoolean, so any value other than a
					// case-insensitive "true" counts as missing.
					strKCloudConnectorResult = strKCloudConnectorResult.substring(4);
					String[] arrKCloudConnectorResult = strKCloudConnectorResult.split("\\|");
					
					if (Boolean.parseBoolean(arrKCloudConnectorResult[0])) {
						// Existing objects keep the root-prefixed key, so the later checks and
						// cloudSendFileToClient work with the full object key.
						strFilePath = strDownloadRootPath + strFilePath;
					}else {
						boolean bZipFailFileAllow = settingVo.getZipFailFileAllow();
						
						// A missing object gives 404 when only one file is requested or when
						// zip-fail allowance is off. For example, with three files and the
						// allowance on, the missing entry becomes an empty path and the loop
						// continues.
						if (iFileCount <= 1 || !bZipFailFileAllow) {
							logExec(hsEvent, settingVo, "ERROR", "File to download does not exist - FilePath : " + strFilePath);
							hsResponse.setStatus(404);
							return "";
						} else {
							//iFileCount 가 1보다 크고 ZipFailFileAllow 가 True 인 경우 빈 경로로 넘긴다.
							strFilePath = "";
						}
					}
					
					
					//파일여부 체크
					if (bFileCheck) {
						// 다이렉트 다운로드가 아닌 경우
						if (RaonUtils.getNullOrEmpty(k43_strDirectDownload)) {
							// 외부주소도 아닌 경우
							if (!strFilePath.startsWith("http")) {
								String strCheckFilePathReturnValue = checkFilePath(hsEvent, settingVo, strFilePath);
								if (!RaonUtils.getNullOrEmpty(strCheckFilePathReturnValue)) {
									hsResponse.setStatus(500);
									return "";
								}
	
								String strCheckDownloadFileExtensionReturnValue = checkDownloadFileExtension(hsEvent, settingVo,strFilePath);
								if (!RaonUtils.getNullOrEmpty(strCheckDownloadFileExtensionReturnValue)) {
									hsResponse.setStatus(500);
									return "";
								}
								
								String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(hsEvent, settingVo, strFilePath, "D");
								if (!RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue)) {
	    							hsResponse.setStatus(500);
									return "";
								}
							}
						}
					}
					
					// Writes the resolved key, or the empty path, back so later phases and the
					// events see it.
					k30_aryFileVirtualPath[i] = strFilePath;
				} // for (int i = 0; i < iFileCount; i++)
			}
			
			
			logExec(hsEvent, settingVo, "INFO", "File Prepare OK");
			
			// Builds a fresh connector and debug parameters for the send phase, and clears the
			// earlier result and custom error so stale values from the first phase cannot leak
			// into it.
			connector = new RAONKHandler();
			parameterVo = null;
			raonkParameterVo = new RAONKParameterVo();
			if (settingVo.getRAONKParameterVo() != null) {
				raonkParameterVo.setIsDebugMode(settingVo.getRAONKParameterVo().getIsDebugMode());
				raonkParameterVo.setLogType(settingVo.getRAONKParameterVo().getLogType());
				raonkParameterVo.setLogLevel(settingVo.getRAONKParameterVo().getLogLevel());
				raonkParameterVo.setLogConfigPath(settingVo.getRAONKParameterVo().getLogConfigPath());
			}
			hmResult = new HashMap<String, Object>();
			strKCloudConnectorResult = "";
			// One stream slot and one length slot per requested file, filled from the execute
			// hook. The skip flag stays true unless the hook overrides it.
			InputStream[] aryFileStream = new InputStream[iFileCount];
			String[] aryFileStreamLength = new String[iFileCount];
			boolean bDownloadFileStreamSkip = true;
			objCustomError = null;
			
			// The execute-download hook receives the resolved paths and the requested byte range.
			// Streams it returns take the place of fetching from the cloud.
			if (hsEvent != null) {
				try {
					EventVo eventVo = new EventVo();
					eventVo.setRequest(hsRequest);
					eventVo.setResponse(hsResponse);
					eventVo.setDownloadFilePath(k30_aryFileVirtualPath);
					eventVo.setDownloadCustomValue(k21_aryCustomValue);
					//Custom Object
					eventVo.setCustomObject(settingVo.getCustomObject());
					
					//Header range
					String strRange = hsRequest.getHeader("Range");
					
					
					// range 변수로 start, end 설정할 시 사용
					String k77_strRange = (String) hmParameter.get("k77");
					// k77 overrides the Range header and is given without the unit. For example,
					// k77 "0-99" becomes "bytes=0-99".
					if (!RaonUtils.getNullOrEmpty(k77_strRange)) {
						strRange = "bytes=" + k77_strRange;
					}
					
					String[] aryRange = null;
					long lStartPosition = 0;
					long lEndPosition = -1;
					if (!RaonUtils.getNullOrEmpty(strRange)) {
						logExec(hsEvent, settingVo, "INFO", "Range : " + strRange);
						
						// Splits on '=' or '-'. "bytes=100-200" gives bytes, 100 and 200, so start
						// is 100 and end is 200. "bytes=100-" gives only two parts because
						// trailing empties are dropped, so end stays -1. A non-numeric part throws
						// and ends in 500.
						aryRange = strRange.split("=|-");
						//bytes=337133901- -> 0, 337133901
						//bytes=337133901-337133900 -> 0, 337133901, 337133900;
						
						// start Position만 넘어 올 경우 endPosition 은 -1 로 유지
						lStartPosition = aryRange[1].length() > 0 ? Long.parseLong(aryRange[1]) : 0;
						// Clamps the start position so it is never negative.
						if (lStartPosition < 0) {
							lStartPosition = 0;
						}
						
						logExec(hsEvent, settingVo, "INFO", "startPosition : " + lStartPosition);
						
						// The end is read only when there are three parts and a start was given.
						// For example, "bytes=-500" gives start 0 and leaves end at -1.
						if (aryRange.length == 3 && aryRange[1].length() > 0) {
							lEndPosition = Long.parseLong(aryRange[2]);
							logExec(hsEvent, settingVo, "INFO", "endPosition : " + lEndPosition);
						}
					}
					eventVo.setStartPositionByHeader(lStartPosition);
					eventVo.setEndPositionByHeader(lEndPosition);
					hsEvent.executeDownloadEventExec(eventVo);
					objCustomError = eventVo.getCustomError();
					
					InputStream[] aryDownloadFileStream = eventVo.getDownloadFileStream();
	
					// Copies at most iFileCount streams from the hook. Any extra entries the hook
					// returned are not copied.
					if (aryDownloadFileStream != null && aryDownloadFileStream.length > 0) {
						for (int i = 0; i < iFileCount && i < aryDownloadFileStream.length; i++) {
							aryFileStream[i] = aryDownloadFileStream[i];
						}
					}
	
					long[] aryDownloadFileStreamLength = eventVo.getDownloadFileStreamLength();
					if (aryDownloadFileStreamLength != null && aryDownloadFileStreamLength.length > 0) {
						for (int i = 0; i < iFileCount && i < aryDownloadFileStreamLength.length; i++) {
							// Lengths are kept as strings because cloudSendFileToClient takes the
							// length of the stream it sends as a String.
							aryFileStreamLength[i] = Long.toString(aryDownloadFileStreamLength[i]);
						}
					}
					
					
					// The skip flag is passed unchanged to cloudSendFileToClient.
					bDownloadFileStreamSkip = eventVo.getDownloadFileStreamSkip();
					
					String strZipFilePassword = eventVo.getZipFilePassword();
					if (!RaonUtils.getNullOrEmpty(strZipFilePassword)) {
						settingVo.setZipFilePassword(strZipFilePassword);
					}
					
					// 이벤트에서 추가 HTTP 헤더를 지정한 경우 설정에 반영
					HashMap hmAddHttpHeader = eventVo.getAddHttpHeader();
					if (hmAddHttpHeader != null) {
						settingVo.setAddHttpHeader(hmAddHttpHeader);
					}
					
					//Custom Object
					settingVo.setCustomObject(eventVo.getCustomObject());
	
				} catch (Exception ex) {
					logExec(hsEvent, settingVo, "ERROR", "executeDownloadEvent Exception : " + ex.toString());
					hsResponse.setStatus(500);
					return "";
				}
			}
			
			// On a custom error, any streams already taken are closed before responding 500.
			if (objCustomError != null) {
				for (int i = 0; i < iFileCount; i++) {
					if (aryFileStream[i] != null) {
						aryFileStream[i].close();
					}
				}
				String sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
				logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);
				hsResponse.setStatus(500);
				return "";
			}
			
			// Only the first slot decides the mode: without a stream there, every path is
			// validated and the file is fetched by key.
			if (aryFileStream[0] == null) {
				// Internal keys pass through checkFilePath, checkDownloadFileExtension and
				// allowDirectoryPathCheck in mode "D". Any non-empty message returned by these
				// checks means rejection and status 500.
				for (int i = 0; i < iFileCount; i++) {
				
					// 다이렉트 다운로드여부 체크
					if (RaonUtils.getNullOrEmpty(k43_strDirectDownload) && !k30_aryFileVirtualPath[i].startsWith("http")) {
						// 다이렉트다운로드가 아니고 외부주소도 아닌 경우의 내부주소 checkFilePath, checkDownloadFileExtension 체크
						String strCheckFilePathReturnValue = checkFilePath(hsEvent, settingVo, k30_aryFileVirtualPath[i]);
						if (!RaonUtils.getNullOrEmpty(strCheckFilePathReturnValue)) {
							hsResponse.setStatus(500);
							return "";
						}

						String strCheckDownloadFileExtensionReturnValue = checkDownloadFileExtension(hsEvent, settingVo,k30_aryFileVirtualPath[i]);
						if (!RaonUtils.getNullOrEmpty(strCheckDownloadFileExtensionReturnValue)) {
							hsResponse.setStatus(500);
							return "";
						}
						
						String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(hsEvent, settingVo, k30_aryFileVirtualPath[i], "D");
						if (!RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue)) {
	    					hsResponse.setStatus(500);
							return "";
						}
						
					} else {
						// 다이렉트다운로드이거나 외부주소인 경우 외부연계 다운로드 처리 사용 여부 체크

						// 사용안함이면 Error
						if (!settingVo.getUseExternalDownload()) {
							// Direct downloads and http addresses are refused with 404 when
							// external download is disabled in the settings.
							logExec(hsEvent, settingVo, "ERROR", "File to download does not exist - FilePath : " + k30_aryFileVirtualPath[i]);
							hsResponse.setStatus(404);
							return "";
						}
						
						// allowExternalDownloadUrl 경로체크
						String strScheme = hsRequest.getScheme();
						String strServerName = hsRequest.getServerName();
						String strServerPort = Integer.toString(hsRequest.getServerPort());

						String strDomain = strScheme + "://" + strServerName;
						if (!(strScheme.equals("http") && !strServerPort.equals("") && strServerPort.equals("80")) && !(strScheme.equals("https") && !strServerPort.equals("") && strServerPort.equals("443"))) {
							strDomain += ":" + strServerPort;
						}


						logExec(hsEvent, settingVo, "INFO", "strDomain : " + strDomain);

						// The external URL check receives the path, this origin and the k43 value,
						// and any non-empty message it returns rejects the request.
						String strAllowExternalDownloadUrlCheckReturnValue = allowExternalDownloadUrlCheck(hsEvent, settingVo, k30_aryFileVirtualPath[i], strDomain, k43_strDirectDownload);
						if (!RaonUtils.getNullOrEmpty(strAllowExternalDownloadUrlCheckReturnValue)) {
    						hsResponse.setStatus(500);
							return "";
						}
					}
				}
	
			}
			
	
			String k31_strFileOriginalName = (String) hmParameter.get("k31");
			// With no k31 name, the download name is a generated unique key plus the extension of
			// the first path; otherwise getHeaderFileName builds the header name.
			if (RaonUtils.getNullOrEmpty(k31_strFileOriginalName)) {
				String strFileExtEx = RaonUtils.getFileExtensionEx(k30_aryFileVirtualPath[0]);
				k31_strFileOriginalName = RaonUtils.generateUniqueKey(false, true) + strFileExtEx;
			} else {
				k31_strFileOriginalName = getHeaderFileName(hsRequest, settingVo, k31_strFileOriginalName);
			}
			
			logExec(hsEvent, settingVo, "INFO", "headerFileName : " + k31_strFileOriginalName);
			
			// The size stays 0 unless the getObjectInfo call below supplies it; stream downloads
			// pass 0.
			long lFileSize = 0;
			// A second getObjectInfo runs only for the first key, which is already root-prefixed,
			// and only when the request is neither a direct download nor an http address. It both
			// confirms existence and returns the size to send.
			if (aryFileStream[0] == null) {
				// 다이렉트다운로드가 아닌 경우의 내부주소면 KCLOUD connector 로 파일 존재여부 체크
				// eachdownload getObjectInfo 를 이용하여 파일의 사이즈를 구해서 공급한다.
				if ( RaonUtils.getNullOrEmpty(k43_strDirectDownload) && !k30_aryFileVirtualPath[0].startsWith("http")) {
					
					boolean bFileExists = false;
	
	
	
					// kcloud connector getObjectInfo
					parameterVo = new ParameterVo();
					parameterVo.setCommand(strCommand + "eachdownload");
					parameterVo.setDebugMode(raonkParameterVo);
					parameterVo.setMode("getObjectInfo");
					parameterVo.setRegion(settingVo.getCloudRegion());
					parameterVo.setEndPoint(settingVo.getCloudEndPoint());
					parameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
					parameterVo.setSecretKey(settingVo.getCloudSecretKey());
					parameterVo.setProtocolType(settingVo.getCloudProtocolType());
					parameterVo.setBucketName(settingVo.getCloudBucket());
					parameterVo.setS3Acl(settingVo.getCloudS3Acl());
					parameterVo.setDownloadObjectKey(k30_aryFileVirtualPath[0]);
					hmResult = connector.Process(parameterVo);
					
					strKCloudConnectorResult = (String) hmResult.get("strResult");
					// A "[FAIL]" result here also ends the request with 500.
					if (strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
						logExec(hsEvent, settingVo, "ERROR", "Error occured on the server side - getObjectInfo Fail: " + strKCloudConnectorResult);
						hsResponse.setStatus(500);
						return "";
					}
	
					
					strKCloudConnectorResult = strKCloudConnectorResult.substring(4);
					String[] arrKCloudConnectorResult = strKCloudConnectorResult.split("\\|");
					
					// Field 1 is the object size. For example, a remainder of "true|2048" sets
					// bFileExists and a size of 2048.
					if (Boolean.parseBoolean(arrKCloudConnectorResult[0])) {
						bFileExists = true;
						lFileSize = Long.parseLong(arrKCloudConnectorResult[1]);
					} 
	
	
					// An object reported as absent gives 404 before anything is sent.
					if (!bFileExists) {
						logExec(hsEvent, settingVo, "ERROR", "File to download does not exist - FilePath : " + k30_aryFileVirtualPath[0]);
						hsResponse.setStatus(404);
						return "";
					}
				}
	
	
				// Sends by object key, passing no stream, the first custom value or "" when k21 is
				// absent, the k44 headers and the looked-up size.
				cloudSendFileToClient(hsRequest, hsResponse, scApplication, settingVo, hmParameter, k30_aryFileVirtualPath[0], null, k21_aryCustomValue == null ? "" : k21_aryCustomValue[0], k31_strFileOriginalName, true, null, bDownloadFileStreamSkip, hsEvent, k44_strHttpHeader, lFileSize);
			} else {
				// Sends the first stream with its length string and no k44 headers. Streams in the
				// other slots are then closed, since only the first is sent.
				cloudSendFileToClient(hsRequest, hsResponse, scApplication, settingVo, hmParameter, null, aryFileStream[0], k21_aryCustomValue == null ? "" : k21_aryCustomValue[0], k31_strFileOriginalName, true, aryFileStreamLength[0], bDownloadFileStreamSkip, hsEvent, null, lFileSize);
				for (int i = 1; i < iFileCount; i++) {
					if (aryFileStream[i] != null) {
						aryFileStream[i].close();
					}
				}
			}
			
			
			
			// The download-end hook runs after sending and receives the resolved keys.
			if (hsEvent != null) {
				
				try {
					EventVo eventVo = new EventVo();
					eventVo.setRequest(hsRequest);
					eventVo.setResponse(hsResponse);
					eventVo.setDownloadFileObjectKey(k30_aryFileVirtualPath);
					eventVo.setDownloadCustomValue(k21_aryCustomValue);
					//Custom Object
					eventVo.setCustomObject(settingVo.getCustomObject());
	
					hsEvent.executeDownloadEndEventExec(eventVo);
	
				} catch (Exception ex) {
					// An exception from the end hook still sets status 500 and returns.
					logExec(hsEvent, settingVo, "ERROR", "executeDownloadEndEvent Exception : " + ex.toString());
					hsResponse.setStatus(500);
					return "";
				}
			}
			
			logExec(hsEvent, settingVo, "INFO", "File download OK");
			
			String strResultMessage = "";
			
			objCustomError = null;
			// The after-download hook can report a result through a custom error, which is logged
			// and turns into status 500.
			if (hsEvent != null) {
				try {
					EventVo afterParameterVo = new EventVo();
					afterParameterVo.setUpload(settingVo.getUpload());
					afterParameterVo.setRequest(hsRequest);
					afterParameterVo.setResponse(hsResponse);
					afterParameterVo.setDownloadFileObjectKey(k30_aryFileVirtualPath);
					afterParameterVo.setDownloadFileName(k31_aryFileName);
					afterParameterVo.setDownloadCustomValue(k21_aryCustomValue);
					//Custom Object
					afterParameterVo.setCustomObject(settingVo.getCustomObject());
		
					hsEvent.afterDownloadEventExec(afterParameterVo);
		
					// 이벤트쪽에서 결과값 반환 처리
					objCustomError = afterParameterVo.getCustomError();
		
		
				}  catch (Exception ex) {
					logExec(hsEvent, settingVo, "ERROR", "afterDownloadEvent Exception : " + ex.toString());
					hsResponse.setStatus(500);
					return "";
				}
				
			}
			// Both outcomes return an empty string; only the status code and log entry differ.
			if (objCustomError == null) {
				return "";
			} else {
				strResultMessage = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
				logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + strResultMessage);
				hsResponse.setStatus(500);
				return "";
			}
			
		} catch (Exception ex) {
			// Builds a location string from up to three top stack frames, in the order frame 2,
			// frame 1, frame 0, separated by spaces. Each gives the class, method and line.
			StackTraceElement[] stackFrame = ex.getStackTrace();
			String strAddClassInfo = "";
			if (stackFrame.length > 2) {
				strAddClassInfo += stackFrame[2].getClassName() + " " + stackFrame[2].getMethodName() + " line:" + stackFrame[2].getLineNumber();
			}
			if (stackFrame.length > 1) {
				if (!strAddClassInfo.equals("")) {
					strAddClassInfo += " ";
				}
				strAddClassInfo += stackFrame[1].getClassName() + " " + stackFrame[1].getMethodName() + " line:" + stackFrame[1].getLineNumber();
			}
			if (stackFrame.length > 0) {
				if (!strAddClassInfo.equals("")) {
					strAddClassInfo += " ";
				}
				strAddClassInfo += stackFrame[0].getClassName() + " " + stackFrame[0].getMethodName() + " line:" + stackFrame[0].getLineNumber();
			}
	
	
			// Logs the keys with Arrays.toString, showing any values the hooks or loops rewrote,
			// or NULL when k30 was never supplied.
			if (k30_aryFileVirtualPath != null) {
				logExec(hsEvent, settingVo, "ERROR", "Cloud Integrated Open Request Error - " + strAddClassInfo + " - " + ex.toString() + " : FilePath - " + Arrays.toString(k30_aryFileVirtualPath));
			} else {
				logExec(hsEvent, settingVo, "ERROR", "Cloud Integrated Open Request Error - " + strAddClassInfo + " - " + ex.toString() + " : FilePath - NULL");
			}
	
			hsResponse.setStatus(500);
			return "";
		}
	}
}
