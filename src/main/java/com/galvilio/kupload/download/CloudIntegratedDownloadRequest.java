/*
 * Serves a download of one or more cloud-storage objects for a servlet request, choosing S3, S3 v2
 * or Azure commands from the configured cloud type and talking to storage through RAONKHandler.
 * Run checks the request token, runs the before-download event, confirms each object exists and
 * may prebuild a zip. It then checks monitor keys and custom errors, sends a single file, a zip or
 * a previously built zip, runs the end and after events and deletes the temporary zip. Every
 * failure sets an HTTP status and reports "code|message" either in the X-raon-err header or, for
 * the html5 runtime, in a status store keyed by the k12 guid.
 */
package com.galvilio.kupload.download;

import com.galvilio.kcloud.connector.RAONKHandler;
import com.galvilio.kcloud.connector.util.ParameterVo;
import com.galvilio.kcloud.connector.util.RAONKParameterVo;
import com.galvilio.kupload.common.CustomError;
import com.galvilio.kupload.common.MonitorGetServerId;
import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CloudCommonUtils;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.EventVo;
import com.galvilio.kupload.util.RaonFileUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

/**
 * Holds one request's servlet objects, settings and parameter map. The helpers called unqualified
 * (logExec, getParameterValue, checkFilePath, cloudSendFileToClient, downloadStatusInfoReadWrite
 * and others) come from CloudCommonUtils. Run overwrites entries of the k30 array it reads and
 * calls setters on the passed SettingVo, so an instance is built for a request and Run is called
 * on it once.
 */
public class CloudIntegratedDownloadRequest extends CloudCommonUtils {
	private HttpServletRequest hsRequest = null;
	private HttpServletResponse hsResponse = null;
	/**
	 * Used as the html5 status store when the configured download status save mode is "session":
	 * failures are written as an application attribute named by the k12 guid.
	 */
	private ServletContext scApplication = null;
	/**
	 * May be null. Every event call and the path decryption it triggers are skipped in that case,
	 * and the monitor custom-error check also requires it.
	 */
	private EventClass hsEvent = null;
	/**
	 * Run writes into this object the zip password, the added HTTP headers and the custom object
	 * returned by events. Later compression and send calls get the same instance, so they see
	 * those values.
	 */
	private SettingVo settingVo = null;
	/**
	 * Values are read by key. Most keys are cast straight to String, while k44 may be either a
	 * String or a String[], and array keys go through getParameterValue.
	 */
	private HashMap<String, Object> hmParameter = null;

	/**
	 * Stores the references only and validates nothing. A null settingVo or parameter map fails in
	 * Run before its try block and so reaches the caller as an exception instead of an X-raon-err
	 * report.
	 */
	public CloudIntegratedDownloadRequest(HttpServletRequest pRequest, HttpServletResponse pResponse,
			ServletContext pApplication, EventClass pEvent, SettingVo pSettingVo,
			HashMap<String, Object> pParameter) {
		this.hsRequest = pRequest;
		this.hsResponse = pResponse;
		this.hsEvent = pEvent;
		this.scApplication = pApplication;
		this.settingVo = pSettingVo;
		this.hmParameter = pParameter;
	}
	
	/**
	 * Every return statement yields an empty string, so the caller learns the outcome only from
	 * the response status, the headers and body written by the send helpers, and the html5 status
	 * store. Early returns stop the flow at the first failed check, and any exception inside the
	 * try is turned into a 500 report by the final catch.
	 */
	public String Run() throws Exception {
		// These reads sit outside the try, so a null setting or parameter map throws to the
		// caller. Everything after them is reported through the error channels instead.
		String strTempPath = this.settingVo.getTempPath();
		String strRuntimes = this.settingVo.getRuntimes();
		String k12_strGuid = (String) this.hmParameter.get("k12");
		String[] k30_aryFileVirtualPath = getParameterValue(this.hmParameter, "k30");
		String[] k31_aryFileName = getParameterValue(this.hmParameter, "k31");
		String[] k21_aryCustomValue = getParameterValue(this.hmParameter, "k21");
		// When k39 equals "0", html5 failures are not written to the status store at all; only the
		// HTTP status is set.
		String strDownloadSizeCheck = (String) this.hmParameter.get("k39");
		String strDownloadStatusSave = this.settingVo.getDownloadStatusSave();
		
		try {
			// The krv value is a request validation stamp. It is checked only when present, unless
			// forced validation is configured (see the else branch below).
			String krv_strRequestValidation = (String) this.hmParameter.get("krv");
			if (!RaonUtils.getNullOrEmpty(krv_strRequestValidation)) {
				String strUserAgent = this.hsRequest.getHeader("User-Agent");
				// For the agent runtime, the upper-cased User-Agent must start with RAONKDEXT5.
				// For example, "raonkdext5 1.0" passes, while an empty header or one with that
				// text later in the string fails with code 403.
				if (this.settingVo.getRuntimes().equals("agent") && 
						(RaonUtils.getNullOrEmpty(strUserAgent) || strUserAgent.toUpperCase().indexOf("RAONKDEXT5") != 0)) {
					logExec(this.hsEvent, this.settingVo, "ERROR", 
							new StringBuilder("UserAgent Check - strUserAgent : ").append(strUserAgent).append(" , strRequestValidation : ").append(krv_strRequestValidation).toString());
					// The HTTP status is 500 even though the text carries 403. The numeric prefix
					// in the report is an application code, not the HTTP status.
					hsResponse.setStatus(500);
					// Non-html5 runtimes get the report in the X-raon-err header. html5 instead
					// stores it behind an "F|0|" prefix, either as an application attribute or in
					// a status file written with mode "W", depending on the status save setting.
					// Any other save value records nothing.
					if(!strRuntimes.equals("html5")) {
						this.hsResponse.addHeader("X-raon-err", new StringBuilder("403|").append("Download request validation failed").toString());
					} else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
						if(strDownloadStatusSave.equals("session")) {
							this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append("403|").append("Download request validation failed").toString());
						} else if(strDownloadStatusSave.equals("file")) {
							downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append("403|").append("Download request validation failed").toString());
						}
					}
					
					return "";
				}
				
				// Both values are parsed as long and compared numerically. A krv smaller than the
				// current UTC stamp has lapsed and is rejected with code 404. A non-numeric krv
				// throws NumberFormatException, which ends in the final catch as a 500 report.
				String strNowDate = CommonUtils.getDateUTC();
				
				if (Long.parseLong(krv_strRequestValidation) < Long.parseLong(strNowDate)) {
					logExec(this.hsEvent, this.settingVo, "ERROR", 
							new StringBuilder("Request Validation Check - strRequestValidation : ").append(krv_strRequestValidation).append(" , strNowDate : ").append(strNowDate).toString());
					hsResponse.setStatus(500);
					if(!strRuntimes.equals("html5")) {
						this.hsResponse.addHeader("X-raon-err", new StringBuilder("404|").append("Download request validation failed").toString());
					} else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
						if(strDownloadStatusSave.equals("session")) {
							this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append("404|").append("Download request validation failed").toString());
						} else if(strDownloadStatusSave.equals("file")) {
							downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append("404|").append("Download request validation failed").toString());
						}
					}
					
					return "";
				}
			} else if (this.settingVo.getUseForceRequestValidation()){
				logExec(this.hsEvent, this.settingVo, "ERROR", 
						new StringBuilder("Request Validation Server Force - strRequestValidation : ").append(krv_strRequestValidation).toString());
				hsResponse.setStatus(500);
				if(!strRuntimes.equals("html5")) {
					this.hsResponse.addHeader("X-raon-err", new StringBuilder("405|").append("Download request validation failed").toString());
				} else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
					if(strDownloadStatusSave.equals("session")) {
						this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append("405|").append("Download request validation failed").toString());
					} else if(strDownloadStatusSave.equals("file")) {
						downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append("405|").append("Download request validation failed").toString());
					}
				}
				
				return "";
			}
			
			// Resume mode "1" makes multi-file requests build a zip in the temp folder first and
			// delete it after sending. Mode "2" sends an already built zip named by the k12 guid.
			String k05_strResumeMode = (String) this.hmParameter.get("k05");
			// A null k30 array throws here. The final catch then logs the file path as "NULL".
			int iFileCount = k30_aryFileVirtualPath.length;
			boolean bIsStreamDownload = false;
			boolean bIsStreamLengthSetting = false;
			CustomError objCustomError = null;
			// A non-empty k43 makes the code skip the path, extension and directory checks and the
			// object-info lookup for the single-file size.
			String k43_strDirectDownload = (String) this.hmParameter.get("k43");
			
			// k44 arrives as either one String or a String[] and is normalized into an array for
			// the compression and send helpers. Any other type fails the cast and reaches the
			// final catch.
			ArrayList<String> k44_alHttpHeader = new ArrayList<String>();
			if (this.hmParameter.get("k44") != null) {
				if (!(this.hmParameter.get("k44") instanceof String)) {
					String[] strHttpHeader = (String[]) this.hmParameter.get("k44");
					int iHttpHeaderLength = strHttpHeader.length;
					for (int i = 0; i < iHttpHeaderLength; i++) {
						k44_alHttpHeader.add(strHttpHeader[i]);
					}
				} else {
					k44_alHttpHeader.add((String) this.hmParameter.get("k44"));
				}
			}
			String[] k44_strHttpHeader = k44_alHttpHeader.toArray(new String[k44_alHttpHeader.size()]);
			
			// file info
			RAONKHandler connector = new RAONKHandler();
			ParameterVo parameterVo = null;
			RAONKParameterVo raonkParameterVo = new RAONKParameterVo();
			if (this.settingVo.getRAONKParameterVo() != null) {
				raonkParameterVo.setIsDebugMode(this.settingVo.getRAONKParameterVo().getIsDebugMode());
				raonkParameterVo.setLogType(this.settingVo.getRAONKParameterVo().getLogType());
				raonkParameterVo.setLogLevel(this.settingVo.getRAONKParameterVo().getLogLevel());
				raonkParameterVo.setLogConfigPath(this.settingVo.getRAONKParameterVo().getLogConfigPath());
			}

			HashMap<String, Object> hmResult = new HashMap<String, Object>();
			String strKCloudConnectorResult = "";
			
			// Runs the before-download event, which can replace object keys, ask for decryption,
			// supply streams or lengths, set a zip password or headers, or raise a custom error.
			if (this.hsEvent != null) {
				try{
					EventVo eventVo = new EventVo();
					eventVo.setUpload(this.settingVo.getUpload());
					eventVo.setRequest(this.hsRequest);
					eventVo.setResponse(this.hsResponse);
					eventVo.setDownloadFileObjectKey(k30_aryFileVirtualPath);
					eventVo.setDownloadFileName(k31_aryFileName);
					eventVo.setDownloadCustomValue(k21_aryCustomValue);
					eventVo.setCustomObject(this.settingVo.getCustomObject());
					this.hsEvent.beforeDownloadEventExec(eventVo);
					
					// The event's returned keys replace the request's keys, so everything after
					// this point works on what the event left.
					k30_aryFileVirtualPath = eventVo.getDownloadFileObjectKey();
					
					// decrypt paths
					boolean bPathDecrypt = eventVo.getPathDecrypt();
					// Decryption overwrites the array in place, one entry at a time, before any
					// existence check uses the keys.
					if (bPathDecrypt) {
						int aryFileVirtualPathLength = k30_aryFileVirtualPath.length;
						for(int i = 0; i < aryFileVirtualPathLength; i++) {
							k30_aryFileVirtualPath[i] = com.galvilio.kupload.RAONKHandler.getDecryptString(k30_aryFileVirtualPath[i]);
						}
					}
					// The custom error is only captured here. It is acted on after the try, at the
					// objCustomError check, so the remaining event outputs are still applied
					// first.
					objCustomError = eventVo.getCustomError();
					// 파일 압축 시 사용될 압축암호
					String strZipFilePassword = eventVo.getZipFilePassword();
					// The password and headers are stored on settingVo before any compression
					// call, so the zip built at compressionFiles or cloudCompressionFiles uses
					// them.
					if (!RaonUtils.getNullOrEmpty(strZipFilePassword)) {
						this.settingVo.setZipFilePassword(strZipFilePassword);
					}
					// 응답 헤더 추가
					HashMap hmAddHttpHeader = eventVo.getAddHttpHeader();
					if(hmAddHttpHeader != null) {
						this.settingVo.setAddHttpHeader(hmAddHttpHeader);
					}
					
					// Lengths count only if there is exactly one per file. For example, three keys
					// with three lengths set the flag, while three keys with two lengths leave it
					// false.
					long[] lDownloadFileStreamLength = eventVo.getDownloadFileStreamLength();
					if (lDownloadFileStreamLength != null && iFileCount == lDownloadFileStreamLength.length) {
						bIsStreamLengthSetting = true;
					}
						
					InputStream[] aryDownloadFileStream = eventVo.getDownloadFileStream();
					// A single returned stream without matching lengths switches to stream mode,
					// which skips the per-object existence loop below.
					if (!bIsStreamLengthSetting && aryDownloadFileStream != null && aryDownloadFileStream.length == 1) {
						bIsStreamDownload = true;
						// For one file the stream is closed here. The bytes actually sent come
						// from the streams supplied later by the execute-download event.
						if (iFileCount == 1) {
							aryDownloadFileStream[0].close();
						} else {
							if (!k05_strResumeMode.equals("1")) {
								for (int i = 0; i < aryDownloadFileStream.length; i++) {
									aryDownloadFileStream[i].close();
								}
							} else {
								// 압축전송
								String[] k31_aryFileOriginalName = getParameterValue(this.hmParameter, "k31");

								// With resume mode "1" the event streams are compressed directly,
								// using the k31 names as the entry names.
								compressionFiles(this.hsEvent, this.hsRequest, this.settingVo, this.hmParameter, 
										null, aryDownloadFileStream, k31_aryFileOriginalName, null);
							}
						}
					}
				} catch (Exception ex) {
					// Any exception from the event or the stream handling is reported with code
					// 100 and the exception message, and the request stops.
					this.logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("beforeDownloadEvent Exception : ").append(ex.toString()).toString());

					String sTempResponseText = new StringBuilder("100|").append("beforeDownloadEvent Exception : ").append(ex.getMessage()).toString();
					hsResponse.setStatus(500);
					if(!strRuntimes.equals("html5")) {
						this.hsResponse.addHeader("X-raon-err", sTempResponseText);
					} else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
						if(strDownloadStatusSave.equals("session")) {
							this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append(sTempResponseText).toString());
						} else if(strDownloadStatusSave.equals("file")) {
							downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append(sTempResponseText).toString());
						}
					}
					
					return "";
				}
			}
			if (objCustomError != null) {
				// The report text is the error code followed by "|" and the message. For example,
				// code 900 with message "denied" becomes "900|denied".
				String sTempResponseText = new StringBuilder(String.valueOf(objCustomError.getErrorCode())).append("|").append(objCustomError.getErrorMessage()).toString();
				
				this.logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("Custom Error : ").append(sTempResponseText).toString());
				
				hsResponse.setStatus(500);
				if(!strRuntimes.equals("html5")) {
					this.hsResponse.addHeader("X-raon-err", sTempResponseText);
				} else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
					if(strDownloadStatusSave.equals("session")) {
						this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append(sTempResponseText).toString());
					} else if(strDownloadStatusSave.equals("file")) {
						downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append(sTempResponseText).toString());
					}
				}
				
				return "";
			}
			
			String strCommand = "";
			// The cloud type is matched case-insensitively. An unrecognised type leaves the prefix
			// empty, so the command sent is plain "eachdownload".
			if (this.settingVo.getCloudType().toLowerCase().equals("s3")) {
				strCommand = "s3.sdk.";
			} else if(this.settingVo.getCloudType().toLowerCase().equals("s3v2")) {
				strCommand = "s3v2.sdk.";
			} else if(this.settingVo.getCloudType().toLowerCase().equals("azure")) {
				strCommand = "azure.sdk.";
			}
			
			// server type body 영역에 stream 설정이 되지 않았을 경우 실행
			if (!bIsStreamLengthSetting && !bIsStreamDownload) {
				for (int i = 0; i < iFileCount; i++) {
					String strFilePath = k30_aryFileVirtualPath[i];
					boolean bFileCheck = false;
					
					// s3,azure file info
					String strDownloadRootPath = this.settingVo.getDownloadRootPath();
					
					// A new parameter object is built for each file, carrying the region,
					// endpoint, credentials, protocol, bucket and ACL from settings along with the
					// object key.
					parameterVo = new ParameterVo();
					parameterVo.setCommand(strCommand + "eachdownload");
					parameterVo.setDebugMode(raonkParameterVo);
					parameterVo.setMode("getObjectInfo");
					parameterVo.setRegion(this.settingVo.getCloudRegion());
					parameterVo.setEndPoint(this.settingVo.getCloudEndPoint());
					parameterVo.setAccessKey(this.settingVo.getCloudAccessKeyId());
					parameterVo.setSecretKey(this.settingVo.getCloudSecretKey());
					parameterVo.setProtocolType(this.settingVo.getCloudProtocolType());
					parameterVo.setBucketName(this.settingVo.getCloudBucket());
					parameterVo.setS3Acl(this.settingVo.getCloudS3Acl());
					parameterVo.setDownloadObjectKey(strDownloadRootPath + strFilePath);

					hmResult = connector.Process(parameterVo);
					strKCloudConnectorResult = (String)hmResult.get("strResult");

					// A result starting with "[FAIL]" means the lookup itself failed. That is
					// reported as code 309 and is distinct from the object simply not existing.
					if (strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
						this.logExec(hsEvent, this.settingVo, "ERROR", new StringBuilder("Error occured on the server side - getObjectInfo Fail: ").append(strKCloudConnectorResult).toString());
						
						hsResponse.setStatus(500);
						if(!strRuntimes.equals("html5")) {
							this.hsResponse.addHeader("X-raon-err", new StringBuilder("309|").append("Error occured on the server side").toString());
						} else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
							if(strDownloadStatusSave.equals("session")) {
								this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append("309|").append("Error occured on the server side").toString());
							} else if(strDownloadStatusSave.equals("file")) {
								downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append("309|").append("Error occured on the server side").toString());
							}
						}
						
						return "";
					}
					
					// The first four characters are dropped and the rest is split on "|". Field 0
					// is read as the existence flag, and the single-file lookup later reads field
					// 1 as the size.
					strKCloudConnectorResult = strKCloudConnectorResult.substring(4);
					String[] arrKCloudConnectorResult = strKCloudConnectorResult.split("\\|"); 
					// Boolean.parseBoolean accepts only "true" in any case. Any other text,
					// including an empty field, counts as a missing object.
					if (Boolean.parseBoolean(arrKCloudConnectorResult[0])) {
						// The stored key gains the root prefix, so the later zip building and
						// sending address the full object key.
						strFilePath = new StringBuilder(String.valueOf(strDownloadRootPath)).append(strFilePath).toString();
					} else {
						boolean bZipFailFileAllow = this.settingVo.getZipFailFileAllow();
						// With several files and missing files allowed in zips, the missing entry
						// is blanked instead of failing. For example, if the second of three keys
						// is absent, k30[1] becomes "" and the other two still go out.
						if (iFileCount > 1 && bZipFailFileAllow) {
							strFilePath = "";
						} else {
							this.logExec(hsEvent, this.settingVo, "ERROR", new StringBuilder("File to download does not exist - FilePath : ").append(strFilePath).toString());
							
							hsResponse.setStatus(404);
							if(!strRuntimes.equals("html5")) {
								this.hsResponse.addHeader("X-raon-err", new StringBuilder("017|").append("File to download does not exist").toString());
							} else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
								if(strDownloadStatusSave.equals("session")) {
									this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append("017|").append("File to download does not exist").toString());
								} else if(strDownloadStatusSave.equals("file")) {
									downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append("017|").append("File to download does not exist").toString());
								}
							}
							
							return "";
						}
					}
					
					if (bFileCheck && RaonUtils.getNullOrEmpty(k43_strDirectDownload) && !strFilePath.startsWith("http")) {
						String strCheckFilePathReturnValue = checkFilePath(this.hsEvent, this.settingVo, strFilePath);
						if(!RaonUtils.getNullOrEmpty(strCheckFilePathReturnValue)) {
							hsResponse.setStatus(500);
							if(!strRuntimes.equals("html5")) {
								this.hsResponse.addHeader("X-raon-err", strCheckFilePathReturnValue);
							} else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
								if(strDownloadStatusSave.equals("session")) {
									this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append(strCheckFilePathReturnValue).toString());
								} else if(strDownloadStatusSave.equals("file")) {
									downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append(strCheckFilePathReturnValue).toString());
								}
							}
							
							return "";
						}
						
						String strCheckDownloadFileExtensionReturnValue = checkDownloadFileExtension(this.hsEvent, this.settingVo, strFilePath);
						if(!RaonUtils.getNullOrEmpty(strCheckDownloadFileExtensionReturnValue)) {
							hsResponse.setStatus(500);
							if(!strRuntimes.equals("html5")) {
								this.hsResponse.addHeader("X-raon-err", strCheckDownloadFileExtensionReturnValue);
							} else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
								if(strDownloadStatusSave.equals("session")) {
									this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append(strCheckDownloadFileExtensionReturnValue).toString());
								} else if(strDownloadStatusSave.equals("file")) {
									downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append(strCheckDownloadFileExtensionReturnValue).toString());
								}
							}
							
							return "";
						}
						
						String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(this.hsEvent, this.settingVo, strFilePath, "D");
						if(!RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue)) {
							hsResponse.setStatus(500);
							if(!strRuntimes.equals("html5")) {
								this.hsResponse.addHeader("X-raon-err", strAllowDirectoryPathCheckReturnValue);
							} else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
								if(strDownloadStatusSave.equals("session")) {
									this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append(strAllowDirectoryPathCheckReturnValue).toString());
								} else if(strDownloadStatusSave.equals("file")) {
									downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append(strAllowDirectoryPathCheckReturnValue).toString());
								}							
							}
							
							return "";
						}
					}
					// Writes back the root-prefixed key, or the blank for an allowed missing file,
					// so later steps see the resolved keys.
					k30_aryFileVirtualPath[i] = strFilePath;
				}

				// zip 생성
				if (iFileCount > 1 && !RaonUtils.getNullOrEmpty(k05_strResumeMode) && k05_strResumeMode.equals("1")) {
					String[] k31_aryFileOriginalName = getParameterValue(this.hmParameter, "k31");
		
					cloudCompressionFiles(this.hsEvent, this.hsRequest, this.settingVo, this.hmParameter, 
							k30_aryFileVirtualPath, null, k31_aryFileOriginalName, k44_strHttpHeader);
				}
			}
			
			this.logExec(this.hsEvent, this.settingVo, "INFO", "File Prepare OK");
			
			// The path separator and NTLM settings decide whether temp files are reached as local
			// Files or as SmbFile objects, both for the monitor key file and for the zip cleanup.
			String strPathChar = this.settingVo.getPathChar();
			boolean bNtlmUse = this.settingVo.getNtlmUse();
			NtlmPasswordAuthentication ntlmAuth = this.settingVo.getNtlmAuth();
			
			// file info
			connector = new RAONKHandler();
			parameterVo = null;
			raonkParameterVo = new RAONKParameterVo();
			if (this.settingVo.getRAONKParameterVo() != null) {
				raonkParameterVo.setIsDebugMode(this.settingVo.getRAONKParameterVo().getIsDebugMode());
				raonkParameterVo.setLogType(this.settingVo.getRAONKParameterVo().getLogType());
				raonkParameterVo.setLogLevel(this.settingVo.getRAONKParameterVo().getLogLevel());
				raonkParameterVo.setLogConfigPath(this.settingVo.getRAONKParameterVo().getLogConfigPath());
			}

			hmResult = new HashMap<String, Object>();
			strKCloudConnectorResult = "";

			// 모니터 프리패치 사용일때 다운로드 요청이 유효한 요청인지 확인합니다.
			if (this.settingVo.getUseMonitor()) {
		        String km01_strPreFetch = (String) this.hmParameter.get("km01");
		        String km02_strAllowIpList = (String) this.hmParameter.get("km02");
		        if (RaonUtils.getNullOrEmpty(km01_strPreFetch) || !km01_strPreFetch.equals("1") || RaonUtils.getNullOrEmpty(km02_strAllowIpList) || !allowIpCheck(km02_strAllowIpList, getClientIpAddressEx(this.hsRequest))) {
		        	String strServerId = this.settingVo.getMonitorServerId();
		        	// An empty configured server id falls back to "[basic]", or to the id from
		        	// MonitorGetServerId when the monitor DBManager class can be loaded. Any
		        	// failure or empty answer leaves "[basic]".
		        	if (RaonUtils.getNullOrEmpty(strServerId)) {
						strServerId = "[basic]";
						// server id from the monitor module, when it is installed
						try {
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
		        	
			        String strTransferId = (String) this.hmParameter.get("km00");
			        // For example, temp path "/tmp", separator "/", server id "[basic]" and
			        // transfer id "t1" give the folder "/tmp/[basic].t1", and the key file is that
			        // folder plus "/[basic].t1" plus StaticVariables.strTempSuffix.
			        String strValidKeyFolderPath = new StringBuilder(String.valueOf(strTempPath)).append(strPathChar).append(strServerId).append(".").append(strTransferId).toString();
			        String strValidKeyFilePath = new StringBuilder(String.valueOf(strValidKeyFolderPath)).append(strPathChar).append(strServerId).append(".").append(strTransferId).append(StaticVariables.strTempSuffix).toString();
			        
		    		// The request is refused if the transfer id contains a separator or is "." or
		    		// "..", or if the key file is absent on the SMB share or on the local disk,
		    		// whichever NTLM use selects.
		    		if (!isSinglePathName(strTransferId) || bNtlmUse && !RaonFileUtils.getExist(new SmbFile(strValidKeyFilePath, ntlmAuth)) || !bNtlmUse && !RaonFileUtils.getExist(new File(strValidKeyFilePath))) {
						// An IP mismatch is logged separately only when pre-fetch was requested,
						// because that is the case where the allow list decided the outcome.
						if (!RaonUtils.getNullOrEmpty(km01_strPreFetch) && km01_strPreFetch.equals("1")) {
							this.logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("IP not allowed - Client ID : ").append(getClientIpAddressEx(this.hsRequest)).append(", AllowIpList : ").append(km02_strAllowIpList).toString());
						}
		    			this.logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("The current download request is an invalid download request - ServerId : ").append(strServerId).append(", TrasnferId : ").append(strTransferId).toString());
		    			
		    			// This refusal uses HTTP 401 with code 211 and names the server id in the
		    			// report text.
		    			hsResponse.setStatus(401);
		    			if(!strRuntimes.equals("html5")) {
		    				this.hsResponse.addHeader("X-raon-err", new StringBuilder("211|").append("The current download request is an invalid download request - ServerId : ").append(strServerId).toString());
		    			} else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
		    				if(strDownloadStatusSave.equals("session")) {
		    					this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append("211|").append("The current download request is an invalid download request - ServerId : ").append(strServerId).toString());
		    				} else if(strDownloadStatusSave.equals("file")) {
		    					downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append("211|").append("The current download request is an invalid download request - ServerId : ").append(strServerId).toString());
		    				}
		    			}
		    			
		    			return "";
		    		}
		        }
			}
			
			// [CUSTOM ERROR CHECK]
			if(this.settingVo.getUseExecutingDownloadEvent()) {
				if(this.hsEvent != null){
					if(!strRuntimes.equals("html5")) {
						String strResult = CommonUtils.downloadCustomErrorReadWrite(this.hsEvent, this.settingVo, strTempPath, "C", k12_strGuid, ""); //CUSTOM ERROR CHECK
						if (strResult.equals("Y")) {
							hsResponse.setStatus(500);
							this.hsResponse.addHeader("X-raon-err", CommonUtils.downloadCustomErrorReadWrite(this.hsEvent, this.settingVo, strTempPath, "R", k12_strGuid, "")); //CUSTOM ERROR READ
							CommonUtils.downloadCustomErrorReadWrite(this.hsEvent, this.settingVo, strTempPath, "D", k12_strGuid, "");
							return "";
						}
					}
				}
			}
			
			// compressed download resume support
			if (!RaonUtils.getNullOrEmpty(k05_strResumeMode) && k05_strResumeMode.equals("2")) {
				String k32_strZipFileName = (String) this.hmParameter.get("k32");
				// An empty k32 gives "download.zip". Otherwise the name passes through
				// getHeaderFileName so it suits the response header for this request.
				if (RaonUtils.getNullOrEmpty(k32_strZipFileName)) {
					k32_strZipFileName = "download.zip";
				} else {
					k32_strZipFileName = getHeaderFileName(this.hsRequest, this.settingVo, k32_strZipFileName);
				}
				
				// A guid with a path separator or equal to "." or ".." is treated as not found. In
				// this branch only the header is set, and no html5 status is written.
				if (!isSinglePathName(k12_strGuid)) {
					this.logExec(hsEvent, this.settingVo, "ERROR", new StringBuilder("File to download does not exist - Guid : ").append(k12_strGuid).toString());
					
					hsResponse.setStatus(404);
					if(!strRuntimes.equals("html5")) {
						this.hsResponse.addHeader("X-raon-err", new StringBuilder("017|").append("File to download does not exist").toString());
					}
					
					return "";
				}
				
				// For example, temp path "/tmp", separator "/" and guid "g1" give
				// "/tmp/g1/g1.zip". Its size is read from the local file system.
				String strZipFilePath = new StringBuilder(String.valueOf(strTempPath)).append(this.settingVo.getPathChar()).append(k12_strGuid).append(this.settingVo.getPathChar()).append(k12_strGuid).append(".zip").toString();
				cloudSendFileToClient(this.hsRequest, this.hsResponse, this.scApplication, this.settingVo, this.hmParameter, strZipFilePath, null, 
						null, k32_strZipFileName, false, null, true, this.hsEvent, null, RaonFileUtils.getSize(new File(strZipFilePath)));
			} else {
				// One slot per requested file. The execute-download event may fill them with
				// streams and lengths, which then take the place of storage reads.
				InputStream[] aryFileStream = new InputStream[iFileCount];
				String[] aryFileStreamLength = new String[iFileCount];
				
				// Defaults to true when no event runs. When an event runs, its own value replaces
				// this default.
				boolean bDownloadFileStreamSkip = true;
				objCustomError = null;
				
				if (this.hsEvent != null) {
					try {
						EventVo eventVo = new EventVo();
						eventVo.setRequest(this.hsRequest);
						eventVo.setResponse(this.hsResponse);
						eventVo.setDownloadFilePath(k30_aryFileVirtualPath);
						eventVo.setDownloadCustomValue(k21_aryCustomValue);
						eventVo.setCustomObject(this.settingVo.getCustomObject());
						
						String strRange = this.hsRequest.getHeader("Range");

						// resume range passed as a parameter overrides the Range header
						String k77_strRange = (String) hmParameter.get("k77");
						if(!RaonUtils.getNullOrEmpty(k77_strRange)) {
							strRange = new StringBuilder("bytes=").append(k77_strRange).toString();
						}

						String[] aryRange = null;
						long lStartPosition = 0;
						long lEndPosition = -1;
						if (!RaonUtils.getNullOrEmpty(strRange)) {
							this.logExec(this.hsEvent, this.settingVo, "INFO", new StringBuilder("Range : ").append(strRange).toString());
							// The header is split on "=" and "-". For example, "bytes=100-200"
							// gives start 100 and end 200, and "bytes=100-" gives start 100 with
							// end left at -1. "bytes=-500" gives start 0, and because field 1 is
							// empty the end also stays -1.
							aryRange = strRange.split("=|-");
							lStartPosition = aryRange[1].length() > 0 ? Long.parseLong(aryRange[1]) : 0;
							if (lStartPosition < 0) {
								lStartPosition = 0;
							}

							this.logExec(this.hsEvent, this.settingVo, "INFO", new StringBuilder("startPosition : ").append(lStartPosition).toString());

							if (aryRange.length == 3 && aryRange[1].length() > 0) {
								lEndPosition = Long.parseLong(aryRange[2]);
								this.logExec(this.hsEvent, this.settingVo, "INFO", new StringBuilder("endPosition : ").append(lEndPosition).toString());
							}
						}
						// The event receives the parsed start and end, with -1 meaning no end, so
						// it can open its streams at that offset.
						eventVo.setStartPositionByHeader(lStartPosition);
						eventVo.setEndPositionByHeader(lEndPosition);
						this.hsEvent.executeDownloadEventExec(eventVo);
						objCustomError = eventVo.getCustomError();
						InputStream[] aryDownloadFileStream = eventVo.getDownloadFileStream();
						// The first iFileCount entries are copied. An event array shorter than the
						// file count throws ArrayIndexOutOfBoundsException, which is reported
						// through the catch below as code 100.
						if (aryDownloadFileStream != null && aryDownloadFileStream.length > 0) {
							for (int i = 0; i < iFileCount; i++) {
								aryFileStream[i] = aryDownloadFileStream[i];
							}
						}
						long[] aryDownloadFileStreamLength = eventVo.getDownloadFileStreamLength();
						if (aryDownloadFileStreamLength != null && aryDownloadFileStreamLength.length > 0) {
							for (int i = 0; i < iFileCount; i++) {
								// Lengths are kept as decimal strings because the send helpers
								// take them in that form.
								aryFileStreamLength[i] = Long.toString(aryDownloadFileStreamLength[i]);
							}
						}
						// The event's skip flag is passed to the single-file send as
						// bDownloadFileStreamSkip.
						bDownloadFileStreamSkip = eventVo.getDownloadFileStreamSkip();
						// 파일 압축 시 사용될 압축암호
						String strZipFilePassword = eventVo.getZipFilePassword();
						if (!RaonUtils.getNullOrEmpty(strZipFilePassword)) {
							this.settingVo.setZipFilePassword(strZipFilePassword);
						}
						// 응답 헤더 추가
						HashMap hmAddHttpHeader = eventVo.getAddHttpHeader();
						if(hmAddHttpHeader != null) {
							this.settingVo.setAddHttpHeader(hmAddHttpHeader);
						}
						// The event's custom object is copied back to settingVo, so the end and
						// after events receive whatever this event left there.
						this.settingVo.setCustomObject(eventVo.getCustomObject());
					} catch (Exception ex) {
						this.logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("executeDownloadEvent Exception : ").append(ex.toString()).toString());

						String sTempResponseText = new StringBuilder("100|").append("executeDownloadEvent Exception : ").append(ex.getMessage()).toString();
						hsResponse.setStatus(500);
						if(!strRuntimes.equals("html5")) {
							this.hsResponse.addHeader("X-raon-err", sTempResponseText);
						} else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
							if(strDownloadStatusSave.equals("session")) {
								this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append(sTempResponseText).toString());
							} else if(strDownloadStatusSave.equals("file")) {
								downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append(sTempResponseText).toString());
							}
						}
						
						return "";
					}
				}
				// A custom error from the execute event is reported the same way as one from the
				// before event, and the request stops before any data is sent.
				if (objCustomError != null) {
					String sTempResponseText = new StringBuilder(String.valueOf(objCustomError.getErrorCode())).append("|").append(objCustomError.getErrorMessage()).toString();
					
					this.logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("Custom Error : ").append(sTempResponseText).toString());
					
					hsResponse.setStatus(500);
					if(!strRuntimes.equals("html5")) {
						this.hsResponse.addHeader("X-raon-err", sTempResponseText);
					} else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
						if(strDownloadStatusSave.equals("session")) {
							this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append(sTempResponseText).toString());
						} else if(strDownloadStatusSave.equals("file")) {
							downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append(sTempResponseText).toString());
						}
					}
					
					return "";
				}

				// body에 stream 설정을 하지 않을 경우
				if (aryFileStream[0] == null) {
					for (int i = 0; i < iFileCount; i++) {
						// Keys that are not direct downloads and do not start with "http" must
						// pass three checks: the file path check, the extension check and the
						// directory check in mode "D". Each returns a non-empty message on
						// failure, and that message becomes the report text.
						if (RaonUtils.getNullOrEmpty(k43_strDirectDownload) && !k30_aryFileVirtualPath[i].startsWith("http")) {
							String strCheckFilePathReturnValue = checkFilePath(this.hsEvent, this.settingVo, k30_aryFileVirtualPath[i]);
							if(!RaonUtils.getNullOrEmpty(strCheckFilePathReturnValue)) {
								hsResponse.setStatus(500);
								if(!strRuntimes.equals("html5")) {
									this.hsResponse.addHeader("X-raon-err", strCheckFilePathReturnValue);
								} else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
									if(strDownloadStatusSave.equals("session")) {
										this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append(strCheckFilePathReturnValue).toString());
									} else if(strDownloadStatusSave.equals("file")) {
										downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append(strCheckFilePathReturnValue).toString());
									}
								}
								
								return "";
							}
							
							String strCheckDownloadFileExtensionReturnValue = checkDownloadFileExtension(this.hsEvent, this.settingVo, k30_aryFileVirtualPath[i]);
							if(!RaonUtils.getNullOrEmpty(strCheckDownloadFileExtensionReturnValue)) {
								hsResponse.setStatus(500);
								if(!strRuntimes.equals("html5")) {
									this.hsResponse.addHeader("X-raon-err", strCheckDownloadFileExtensionReturnValue);
								} else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
									if(strDownloadStatusSave.equals("session")) {
										this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append(strCheckDownloadFileExtensionReturnValue).toString());
									} else if(strDownloadStatusSave.equals("file")) {
										downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append(strCheckDownloadFileExtensionReturnValue).toString());
									}
								}
								
								return "";
							}
							
							String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(this.hsEvent, this.settingVo, k30_aryFileVirtualPath[i], "D");
							if(!RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue)) {
								hsResponse.setStatus(500);
								if(!strRuntimes.equals("html5")) {
									this.hsResponse.addHeader("X-raon-err", strAllowDirectoryPathCheckReturnValue);
								} else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
									if(strDownloadStatusSave.equals("session")) {
										this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append(strAllowDirectoryPathCheckReturnValue).toString());
									} else if(strDownloadStatusSave.equals("file")) {
										downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append(strAllowDirectoryPathCheckReturnValue).toString());
									}
								}
								
								return "";
							}
						} else {
							// Keys starting with "http", or any key when k43 is set, are refused
							// as not found unless external download is enabled.
							if (!this.settingVo.getUseExternalDownload()) {
								this.logExec(hsEvent, this.settingVo, "ERROR", new StringBuilder("File to download does not exist - FilePath : ").append(k30_aryFileVirtualPath[i]).toString());
								
								hsResponse.setStatus(404);
								if(!strRuntimes.equals("html5")) {
									this.hsResponse.addHeader("X-raon-err", new StringBuilder("017|").append("File to download does not exist").toString());
								} else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
									if(strDownloadStatusSave.equals("session")) {
										this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append("017|").append("File to download does not exist").toString());
									} else if(strDownloadStatusSave.equals("file")) {
										downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append("017|").append("File to download does not exist").toString());
									}
								}
								
								return "";
							} else {
								String strScheme = this.hsRequest.getScheme();
								String strServerName = this.hsRequest.getServerName();
								String strServerPort = Integer.toString(this.hsRequest.getServerPort());
								String strDomain = new StringBuilder(String.valueOf(strScheme)).append("://").append(strServerName).toString();
								if ((!strScheme.equals("http") || strServerPort.equals("") || !strServerPort.equals("80")) && 
										(!strScheme.equals("https") || strServerPort.equals("") || !strServerPort.equals("443"))) {
									strDomain = new StringBuilder(String.valueOf(strDomain)).append(":").append(strServerPort).toString();
								}
								
								this.logExec(this.hsEvent, this.settingVo, "INFO", new StringBuilder("strDomain : ").append(strDomain).toString());
								
								// external download allow url check
								String strAllowExternalDownloadUrlCheckReturnValue = allowExternalDownloadUrlCheck(this.hsEvent, this.settingVo, k30_aryFileVirtualPath[i], strDomain, k43_strDirectDownload);
								if(!RaonUtils.getNullOrEmpty(strAllowExternalDownloadUrlCheckReturnValue)) {
									hsResponse.setStatus(500);
									if(!strRuntimes.equals("html5")) {
										this.hsResponse.addHeader("X-raon-err", strAllowExternalDownloadUrlCheckReturnValue);
									} else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
										if(strDownloadStatusSave.equals("session")) {
											this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append(strAllowExternalDownloadUrlCheckReturnValue).toString());
										} else if(strDownloadStatusSave.equals("file")) {
											downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append(strAllowExternalDownloadUrlCheckReturnValue).toString());
										}
									}
									
									return "";
								}
							}
						}
					}
				}
				
				// download
				if (iFileCount == 1) { 
					// single download
					String k31_strFileOriginalName = (String) this.hmParameter.get("k31");
					// An empty k31 gives a generated unique key plus the extension taken from the
					// object key. For example, "a/report.pdf" yields a random name ending in the
					// extension of ".pdf".
					if (RaonUtils.getNullOrEmpty(k31_strFileOriginalName)) {
						String strFileExtEx = RaonUtils.getFileExtensionEx(k30_aryFileVirtualPath[0]);
						k31_strFileOriginalName = new StringBuilder(String.valueOf(RaonUtils.generateUniqueKey(false, true))).append(strFileExtEx).toString();
					} else {
						k31_strFileOriginalName = getHeaderFileName(this.hsRequest, this.settingVo, k31_strFileOriginalName);
					}
					
					this.logExec(this.hsEvent, this.settingVo, "INFO", new StringBuilder("headerFileName : ").append(k31_strFileOriginalName).toString());
					
					// Remains 0 when a stream is sent or when the key is a direct or http
					// download. In those cases no storage lookup is made.
					long lFileSize = 0;
					if (aryFileStream[0] == null) {
						// The size lookup uses k30[0] as it now stands. That key already carries
						// the root prefix only if the existence loop ran earlier.
						if (RaonUtils.getNullOrEmpty(k43_strDirectDownload) && !k30_aryFileVirtualPath[0].startsWith("http")) {
							boolean bFileExists = false;
							
							parameterVo = new ParameterVo();
							parameterVo.setCommand(strCommand + "eachdownload");
							parameterVo.setDebugMode(raonkParameterVo);
							parameterVo.setMode("getObjectInfo");
							parameterVo.setRegion(this.settingVo.getCloudRegion());
							parameterVo.setEndPoint(this.settingVo.getCloudEndPoint());
							parameterVo.setAccessKey(this.settingVo.getCloudAccessKeyId());
							parameterVo.setSecretKey(this.settingVo.getCloudSecretKey());
							parameterVo.setProtocolType(this.settingVo.getCloudProtocolType());
							parameterVo.setBucketName(this.settingVo.getCloudBucket());
							parameterVo.setS3Acl(this.settingVo.getCloudS3Acl());
							parameterVo.setDownloadObjectKey(k30_aryFileVirtualPath[0]);
							
							hmResult = connector.Process(parameterVo);
							strKCloudConnectorResult = (String)hmResult.get("strResult");

							// A failed lookup here is reported as code 310, which separates it
							// from the 309 failure in the earlier existence loop.
							if (strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
								this.logExec(hsEvent, this.settingVo, "ERROR", new StringBuilder("Error occured on the server side - getObjectInfo Fail: ").append(strKCloudConnectorResult).toString());
								
								hsResponse.setStatus(500);
								if(!strRuntimes.equals("html5")) {
									this.hsResponse.addHeader("X-raon-err", new StringBuilder("310|").append("Error occured on the server side").toString());
								} else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
									if(strDownloadStatusSave.equals("session")) {
										this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append("310|").append("Error occured on the server side").toString());
									} else if(strDownloadStatusSave.equals("file")) {
										downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append("310|").append("Error occured on the server side").toString());
									}
								}
								
								return "";
							}
							
							strKCloudConnectorResult = strKCloudConnectorResult.substring(4);
							String[] arrKCloudConnectorResult = strKCloudConnectorResult.split("\\|"); 
							if (Boolean.parseBoolean(arrKCloudConnectorResult[0])) {
								bFileExists = true;
								// Field 1 of the connector result is the object size. It is parsed
								// as long, so a non-numeric field throws into the final catch.
								lFileSize = Long.parseLong(arrKCloudConnectorResult[1]);
							}
							if (!bFileExists) {
								this.logExec(hsEvent, this.settingVo, "ERROR", new StringBuilder("File to download does not exist - FilePath : ").append(k30_aryFileVirtualPath[0]).toString());
								
								hsResponse.setStatus(404);
								if(!strRuntimes.equals("html5")) {
									this.hsResponse.addHeader("X-raon-err", new StringBuilder("017|").append("File to download does not exist").toString());
								} else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
									if(strDownloadStatusSave.equals("session")) {
										this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append("017|").append("File to download does not exist").toString());
									} else if(strDownloadStatusSave.equals("file")) {
										downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append("017|").append("File to download does not exist").toString());
									}
								}
								
								return "";
							}
						}
						// Storage send: the key and the looked-up size are passed, with the first
						// custom value or "" when k21 is absent. The k44 headers apply to this
						// path only.
						cloudSendFileToClient(this.hsRequest, this.hsResponse, this.scApplication, this.settingVo, this.hmParameter, k30_aryFileVirtualPath[0], 
								null, k21_aryCustomValue == null ? "" : k21_aryCustomValue[0], k31_strFileOriginalName, false, null, 
								bDownloadFileStreamSkip, this.hsEvent, k44_strHttpHeader, lFileSize);
					} else {
						// Stream send: the event stream and its length string are passed instead
						// of a key, and no k44 headers are given.
						cloudSendFileToClient(this.hsRequest, this.hsResponse, this.scApplication, this.settingVo, this.hmParameter, null, aryFileStream[0], 
								k21_aryCustomValue == null ? "" : k21_aryCustomValue[0], k31_strFileOriginalName, false, aryFileStreamLength[0], 
								bDownloadFileStreamSkip, this.hsEvent, null, lFileSize);
					}
				} else {
					// compressed download
					String k32_strZipFileName = (String) this.hmParameter.get("k32");
					if (RaonUtils.getNullOrEmpty(k32_strZipFileName)) {
						k32_strZipFileName = "download.zip";
					} else {
						k32_strZipFileName = getHeaderFileName(this.hsRequest, this.settingVo, k32_strZipFileName);
					}
					
					String[] k31_aryFileOriginalName = getParameterValue(this.hmParameter, "k31");
					if (aryFileStream[0] == null) {
						// Several keys go out as one zip named by k32. The key path passes the k44
						// headers, and the stream path passes the event lengths instead.
						cloudSendZipFileToClient(this.hsEvent, this.hsRequest, this.hsResponse, this.scApplication, this.settingVo, this.hmParameter, k30_aryFileVirtualPath, null, 
								k21_aryCustomValue, k31_aryFileOriginalName, k32_strZipFileName, null, k44_strHttpHeader);
					} else {
						cloudSendZipFileToClient(this.hsEvent, this.hsRequest, this.hsResponse, this.scApplication, this.settingVo, this.hmParameter, null, aryFileStream, 
								k21_aryCustomValue, k31_aryFileOriginalName, k32_strZipFileName, aryFileStreamLength, null);
					}
				}
				
				// The end event runs after the data has been handed to the send helpers. An
				// exception from it still sets status 500 and code 100, although the body may
				// already be written.
				if (this.hsEvent != null) {
					try{
						EventVo eventVo = new EventVo();
						eventVo.setRequest(this.hsRequest);
						eventVo.setResponse(this.hsResponse);
						eventVo.setDownloadFileObjectKey(k30_aryFileVirtualPath);
						eventVo.setDownloadCustomValue(k21_aryCustomValue);
						eventVo.setCustomObject(this.settingVo.getCustomObject());
						this.hsEvent.executeDownloadEndEventExec(eventVo);
					} catch (Exception ex) {
						this.logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("executeDownloadEndEvent Exception : ").append(ex.toString()).toString());

						String sTempResponseText = new StringBuilder("100|").append("executeDownloadEndEvent Exception : ").append(ex.getMessage()).toString();
						hsResponse.setStatus(500);
						if(!strRuntimes.equals("html5")) {
							this.hsResponse.addHeader("X-raon-err", sTempResponseText);
						} else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
							if(strDownloadStatusSave.equals("session")) {
								this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append(sTempResponseText).toString());
							} else if(strDownloadStatusSave.equals("file")) {
								downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append(sTempResponseText).toString());
							}
						}
						
						return "";
					}
				}
			}
			
			this.logExec(this.hsEvent, this.settingVo, "INFO", "File download OK");
			
			String strResultMessage = "";
			
			if(!strRuntimes.equals("html5")) {
				// [CUSTOM ERROR CHECK]
				if(CommonUtils.downloadCustomErrorReadWrite(this.hsEvent, this.settingVo, strTempPath, "C", k12_strGuid, "").equals("Y")) {
					String strResult = CommonUtils.downloadCustomErrorReadWrite(this.hsEvent, this.settingVo, strTempPath, "R", k12_strGuid, "");
					this.logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("Custom Error : ").append(strResult).toString());

					CommonUtils.downloadCustomErrorReadWrite(this.hsEvent, this.settingVo, strTempPath, "D", k12_strGuid, "");
					
					hsResponse.setStatus(500);
					if(!strRuntimes.equals("html5")) {
						this.hsResponse.addHeader("X-raon-err", strResult);
					} else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
						if(strDownloadStatusSave.equals("session")) {
							this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append(strResult).toString());
						} else if(strDownloadStatusSave.equals("file")) {
							downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append(strResult).toString());
						}
					}
					
					return "";
				}
			}
			
			// 압축 다운로드 체크하여 zip 삭제
			if(k30_aryFileVirtualPath.length > 1 && (!RaonUtils.getNullOrEmpty(k05_strResumeMode) && k05_strResumeMode.equals("1") && !RaonUtils.getNullOrEmpty(k12_strGuid) && isSinglePathName(k12_strGuid))) {
				String strZipFolderPath = new StringBuilder(String.valueOf(strTempPath)).append(strPathChar).append(k12_strGuid).toString();
				String strZipFilePath = new StringBuilder(String.valueOf(strTempPath)).append(strPathChar).append(k12_strGuid).append(strPathChar).append(k12_strGuid).append(".zip").toString();

				if (bNtlmUse) {
					RaonFileUtils.execDelete(new SmbFile(strZipFilePath, ntlmAuth));
					RaonFileUtils.execDelete(new SmbFile(strZipFolderPath, ntlmAuth));
				} else {
					RaonFileUtils.execDelete(new File(strZipFilePath));
					RaonFileUtils.execDelete(new File(strZipFolderPath));
				}
			}
			
			objCustomError = null;
			
			// The after event sees the final keys, the k31 names and the custom values. An error
			// it sets is the only thing that can still change the response at this point.
			if (this.hsEvent != null) {
				try{
					EventVo afterParameterVo = new EventVo();
					afterParameterVo.setUpload(this.settingVo.getUpload());
					afterParameterVo.setRequest(this.hsRequest);
					afterParameterVo.setResponse(this.hsResponse);
					afterParameterVo.setDownloadFileObjectKey(k30_aryFileVirtualPath);
					afterParameterVo.setDownloadFileName(k31_aryFileName);
					afterParameterVo.setDownloadCustomValue(k21_aryCustomValue);
					afterParameterVo.setCustomObject(this.settingVo.getCustomObject());
					this.hsEvent.afterDownloadEventExec(afterParameterVo);
					objCustomError = afterParameterVo.getCustomError();
				} catch (Exception ex) {
					this.logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("afterDownloadEvent Exception : ").append(ex.toString()).toString());

					String sTempResponseText = new StringBuilder("100|").append("afterDownloadEvent Exception : ").append(ex.getMessage()).toString();
					hsResponse.setStatus(500);
					if(!strRuntimes.equals("html5")) {
						this.hsResponse.addHeader("X-raon-err", sTempResponseText);
					} else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
						if(strDownloadStatusSave.equals("session")) {
							this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append(sTempResponseText).toString());
						} else if(strDownloadStatusSave.equals("file")) {
							downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append(sTempResponseText).toString());
						}
					}
					
					return "";
				}
			}
			
			// Normal completion: no error from the after event, and the response is left as the
			// send helpers wrote it.
			if (objCustomError == null) {
				return "";
			}
			
			strResultMessage = new StringBuilder(String.valueOf(objCustomError.getErrorCode())).append("|").append(objCustomError.getErrorMessage()).toString();

			this.logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("Custom Error : ").append(strResultMessage).toString());
			
			hsResponse.setStatus(500);
			if(!strRuntimes.equals("html5")) {
				this.hsResponse.addHeader("X-raon-err", strResultMessage);
			} else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
				if(strDownloadStatusSave.equals("session")) {
					this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append(strResultMessage).toString());
				} else if(strDownloadStatusSave.equals("file")) {
					downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append(strResultMessage).toString());
				}
			}
		} catch (Exception ex) {
			String strAddClassInfo = "";
			StackTraceElement[] stackFrame = ex.getStackTrace();

			// Frames are appended outermost first. For example, with three or more frames the text
			// reads "class2 method2 line:n2 class1 method1 line:n1 class0 method0 line:n0", ending
			// with the frame that threw.
			if (stackFrame.length > 2) {
				strAddClassInfo = new StringBuilder(String.valueOf(strAddClassInfo)).append(stackFrame[2].getClassName()).append(" ").append(stackFrame[2].getMethodName()).append(" line:").append(stackFrame[2].getLineNumber()).toString();
			}
			
			if (stackFrame.length > 1) {
				if (!strAddClassInfo.equals("")) {
					strAddClassInfo = new StringBuilder(String.valueOf(strAddClassInfo)).append(" ").toString();
				}
				strAddClassInfo = new StringBuilder(String.valueOf(strAddClassInfo)).append(stackFrame[1].getClassName()).append(" ").append(stackFrame[1].getMethodName()).append(" line:").append(stackFrame[1].getLineNumber()).toString();
			}
			
			if (stackFrame.length > 0) {
				if (!strAddClassInfo.equals("")) {
					strAddClassInfo = new StringBuilder(String.valueOf(strAddClassInfo)).append(" ").toString();
				}
				strAddClassInfo = new StringBuilder(String.valueOf(strAddClassInfo)).append(stackFrame[0].getClassName()).append(" ").append(stackFrame[0].getMethodName()).append(" line:").append(stackFrame[0].getLineNumber()).toString();
			}

			// The log line includes all requested keys when the array was read, and "NULL" when
			// k30 was absent.
			if (k30_aryFileVirtualPath != null) {
				this.logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("Cloud Integrated Download Request Error - ").append(strAddClassInfo).append(" - ").append(ex.toString()).append(" : FilePath - ").append(Arrays.toString(k30_aryFileVirtualPath)).toString());
			} else {
				this.logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("Cloud Integrated Download Request Error - ").append(strAddClassInfo).append(" - ").append(ex.toString()).append(" : FilePath - ").append("NULL").toString());
			}

			String sTempResponseText = new StringBuilder("500|").append("Cloud Integrated Download Request Error Exception : ").append(ex.getMessage()).toString();
			
			hsResponse.setStatus(500);
			if(!strRuntimes.equals("html5")) {
				this.hsResponse.addHeader("X-raon-err", sTempResponseText);
			} else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
				if(strDownloadStatusSave.equals("session")) {
					this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append(sTempResponseText).toString());
				} else if(strDownloadStatusSave.equals("file")) {
					downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append(sTempResponseText).toString());
				}
			}
		}
		
		return "";
	}
	
	/**
	 * True for null and for any name without "/" or "\\" that is neither "." nor "..". For
	 * example, "g1" passes, while "a/b", "..\\x" and ".." fail. It is used on the transfer id and
	 * the guid before they become parts of temp paths.
	 */
	private static boolean isSinglePathName(String strName) {
		return strName == null || (strName.indexOf('/') < 0 && strName.indexOf('\\') < 0 && !strName.equals("..") && !strName.equals("."));
	}
}
