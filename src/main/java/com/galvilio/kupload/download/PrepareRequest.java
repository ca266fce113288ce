/*
 * Checks a download request before any file bytes are sent. It validates the krv expiry stamp and,
 * in agent runtime, the User-Agent, then lets the before-download event rewrite paths, supply
 * streams or raise a custom error. Each requested path is then resolved to a physical,
 * context-relative or external file, and the sizes are summed. Local files also pass path,
 * extension and directory checks. The result is "[OK]" plus encrypted paths, total size and an
 * optional compress value, or "[FAIL]" plus an encrypted "code|message"; the total size also goes
 * out in the X-raon-cl header.
 */
package com.galvilio.kupload.download;

import com.galvilio.kupload.RAONKHandler;
import com.galvilio.kupload.common.CustomError;
import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.EventVo;
import com.galvilio.kupload.util.RaonFileUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

/**
 * Holds one request's servlet objects, event hook, settings and parsed parameter map for a single
 * Run call; Run may also write the zip password and extra HTTP headers into settingVo.
 */
public class PrepareRequest extends CommonUtils {
	private HttpServletRequest hsRequest = null;
	private HttpServletResponse hsResponse = null;
	private EventClass hsEvent = null;
	private SettingVo settingVo = null;
	/**
	 * Parameter values may be a single String or a String[]; k44 handling below accepts both
	 * shapes.
	 */
	private HashMap<String, Object> hmParameter = null;
	
	public PrepareRequest(HttpServletRequest pRequest, HttpServletResponse pResponse, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter) {
		hsRequest = pRequest;
		hsResponse = pResponse;
		hsEvent = pEvent;
		settingVo = pSettingVo;
		hmParameter = pParameter;
	}
	
	/**
	 * Returns the full response text; every rejection returns early with an encrypted "[FAIL]"
	 * string rather than throwing, and exceptions from any step end in the 500 branch at the
	 * bottom.
	 */
	public String Run() throws Exception {
		try {
			String krv_strRequestValidation = (String) hmParameter.get("krv");
			// A present krv is a numeric stamp checked against the current UTC stamp; an absent
			// krv is rejected only when force validation is switched on (code 405).
			if (!RaonUtils.getNullOrEmpty(krv_strRequestValidation)) {
				String strUserAgent = hsRequest.getHeader("User-Agent");
				if (settingVo.getRuntimes().equals("agent")) {
					// indexOf must be exactly 0, so the token has to open the upper-cased
					// User-Agent; a missing header or the token found later in the string both
					// fail with 403.
					if (RaonUtils.getNullOrEmpty(strUserAgent) || (strUserAgent.toUpperCase().indexOf("RAONKDEXT5") != 0)) {
						logExec(hsEvent, settingVo, "ERROR", "UserAgent Check - strUserAgent : " + strUserAgent + " , strRequestValidation : " + krv_strRequestValidation);
						return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("403|Download request validation failed", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
					}
				}
					
				String strNowDate = CommonUtils.getDateUTC();
				// A krv smaller than the current stamp is expired (404), while an equal one still
				// passes; a non-numeric krv makes parseLong throw and lands in the 500 branch.
				if (Long.parseLong(krv_strRequestValidation) < Long.parseLong(strNowDate)) {
					logExec(hsEvent, settingVo, "ERROR", "Request Validation Check - strRequestValidation : " + krv_strRequestValidation + " , strNowDate : " + strNowDate);
					return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("404|Download request validation failed", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
				}
			} else if (settingVo.getUseForceRequestValidation()) {
				logExec(hsEvent, settingVo, "ERROR", "Request Validation Server Force - strRequestValidation : "  + krv_strRequestValidation);
				return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("405|Download request validation failed", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
			}
			
			boolean bNtlmUse                              = settingVo.getNtlmUse();
			NtlmPasswordAuthentication ntlmAuth           = settingVo.getNtlmAuth(); // WINDOW WEB SERVER WINDOW SHARE 
			
			String[] k30_aryFileVirtualPath               = getParameterValue(hmParameter, "k30"); 
			String[] k31_aryFileName                      = getParameterValue(hmParameter, "k31");
			String[] k21_aryCustomValue                   = getParameterValue(hmParameter, "k21");
			String 	 k05_strResumeMode                    = (String) hmParameter.get("k05");
			// The count comes from the request's k30 before the event runs, and later loops use
			// this count to index the path array the event may hand back.
			int iFileCount 									= k30_aryFileVirtualPath.length;
			
			long lFileSize                                  = 0;
			String k04_strCompressMode                      = (String) hmParameter.get("k04");
			boolean bCompressFlag                           = false;
			// Any non-empty k04 turns compression on; its numeric value is parsed only later,
			// where a value below 10 asks for a compression-rate check.
			if (!RaonUtils.getNullOrEmpty(k04_strCompressMode)) {
				bCompressFlag = true;
			}
			
			boolean bIsStreamDownload                       = false;
			boolean bIsStreamLengthSetting                  = false;
			CustomError objCustomError                      = null;
			String k43_strDirectDownload                    = (String) hmParameter.get("k43");     
			
			ArrayList<String> k44_alHttpHeader              = new ArrayList<String>();
			// k44 is normalised to a String[] so both a single header and repeated headers reach
			// the external file check and compressionFiles the same way.
			if (hmParameter.get("k44") != null) {
				if (!(hmParameter.get("k44") instanceof String)) {
					String[] strHttpHeader               = (String[]) hmParameter.get("k44");
					int iHttpHeaderLength                   = strHttpHeader.length;
					for (int i = 0; i < iHttpHeaderLength; i++) {
						k44_alHttpHeader.add(strHttpHeader[i]);
					}
				} else {
					k44_alHttpHeader.add((String) hmParameter.get("k44"));
				}
			}
			String[] k44_strHttpHeader             = k44_alHttpHeader.toArray(new String[k44_alHttpHeader.size()]);

			// 다운로드 시작 이벤트 처리         
			if (hsEvent != null) {
				// Any exception from the handler or from reading its streams is turned into a 100
				// failure carrying the exception message.
				try {
					EventVo eventVo = new EventVo();
					eventVo.setUpload(settingVo.getUpload());
					eventVo.setRequest(hsRequest);
					eventVo.setResponse(hsResponse);
					eventVo.setDownloadFilePath(k30_aryFileVirtualPath);
					eventVo.setDownloadFileName(k31_aryFileName);
					eventVo.setDownloadCustomValue(k21_aryCustomValue);
					eventVo.setCustomObject(settingVo.getCustomObject());
					hsEvent.beforeDownloadEventExec(eventVo);
					
					// The handler may replace the paths, and when it sets the decrypt flag each
					// returned entry is decrypted in place before resolution.
					k30_aryFileVirtualPath = eventVo.getDownloadFilePath();
					boolean bPathDecrypt          = eventVo.getPathDecrypt();
					if (bPathDecrypt) {
						int aryFileVirtualPathLength = k30_aryFileVirtualPath.length;
						for (int i = 0; i < aryFileVirtualPathLength; i++) {
							k30_aryFileVirtualPath[i] = RAONKHandler.getDecryptString(k30_aryFileVirtualPath[i]);
						}
					}
					
					objCustomError = eventVo.getCustomError();
					String strZipFilePassword = eventVo.getZipFilePassword();
					if (!RaonUtils.getNullOrEmpty(strZipFilePassword)) {
						settingVo.setZipFilePassword(strZipFilePassword);
					}
					
					HashMap hmAddHttpHeader = eventVo.getAddHttpHeader();
					if (hmAddHttpHeader != null) {
						settingVo.setAddHttpHeader(hmAddHttpHeader);
					}
					
					InputStream[] aryDownloadFileStream = null;
					long[] lDownloadFileStreamLength = eventVo.getDownloadFileStreamLength(); 
					// Handler-supplied lengths count only when there is one per requested file;
					// they are then summed, and the local and external file checks further down
					// are skipped.
					if ((lDownloadFileStreamLength != null) && (iFileCount == lDownloadFileStreamLength.length)) {
						for (int i = 0; i < iFileCount; i++) {
							lFileSize += lDownloadFileStreamLength[i];
						}
						
						bIsStreamLengthSetting = true;
					}
					
					aryDownloadFileStream = eventVo.getDownloadFileStream();
					// The stream branch runs only without supplied lengths and with exactly one
					// stream; the size is found by reading the stream to its end and the stream is
					// closed afterwards.
					if ((!bIsStreamLengthSetting) && (aryDownloadFileStream != null) && (aryDownloadFileStream.length == 1)) {
						bIsStreamDownload  = true; // 스트림 형태로 파일 다운로드이므로 마지막에 파일 크기를 더 이상 더 할 필요가 없다
						byte[] buffer      = new byte[StaticVariables.iBufferSize];
						int iBufferLength  = StaticVariables.iBufferSize;
						int iReadBytes     = 0;

						if (iFileCount == 1) {
							// For one file with compress mode below 10, the first read fills a
							// sample buffer that getCompressRateValue receives along with the full
							// size. k28 is the threshold (0 when absent), so with k28 "30" a value
							// of 42 sends X-raon-civ 1 and a value of 12 sends 0.
							if ((bCompressFlag) && (Integer.parseInt(k04_strCompressMode) < 10)) {
								long lIntelligentCompressValue = 0;
								String k28_strIntelligentCompressValue = (String) hmParameter.get("k28");
								if (!RaonUtils.getNullOrEmpty(k28_strIntelligentCompressValue)) {
									lIntelligentCompressValue = Long.parseLong(k28_strIntelligentCompressValue);
								}																			
								
								byte[] compressRateBuffer      = new byte[StaticVariables.iBufferSizeCompressRate];							
								int iCompressRateBufferLength  = StaticVariables.iBufferSizeCompressRate;
								try {
									// read may return fewer bytes than the buffer holds, so the
									// sample is whatever the first call delivered, and those bytes
									// are counted before the loop continues with the normal
									// buffer.
									iReadBytes = aryDownloadFileStream[0].read(compressRateBuffer, 0, iCompressRateBufferLength);
									if (iReadBytes != -1) {
										lFileSize = lFileSize + (long) iReadBytes;
										
										while ((iReadBytes = aryDownloadFileStream[0].read(buffer, 0, iBufferLength)) != -1) {
											lFileSize = lFileSize + (long) iReadBytes;
										}
									}
								} finally {
									aryDownloadFileStream[0].close();
								}
								
								long lCompressValue = getCompressRateValue(hsEvent, hsRequest, settingVo, k04_strCompressMode, k30_aryFileVirtualPath[0], compressRateBuffer, lFileSize);
								compressRateBuffer = null;
								if (lCompressValue >= lIntelligentCompressValue) {
									hsResponse.addHeader("X-raon-civ", "1");
								} else {
									hsResponse.addHeader("X-raon-civ", "0");
								}
							} else {	
								try {
									while ((iReadBytes = aryDownloadFileStream[0].read(buffer, 0, iBufferLength)) != -1) {
										lFileSize = lFileSize + (long) iReadBytes;
									}
								} finally {
									aryDownloadFileStream[0].close();
									buffer = null;
								}
							}
						} else {
							// With several files and resume mode other than "1", each stream is
							// drained to sum its length; with "1", compressionFiles gets the
							// streams and original names and its return value becomes the size.
							if (!"1".equals(k05_strResumeMode)) {
								for (int i = 0; i < aryDownloadFileStream.length; i++) {
									try {
										while ((iReadBytes = aryDownloadFileStream[i].read(buffer, 0, iBufferLength)) != -1) {
											lFileSize = lFileSize + (long) iReadBytes;
										}
									} finally {
										aryDownloadFileStream[i].close();
										buffer = null;
									}
								}
							} else {
								String[] k31_aryFileOriginalName = getParameterValue(hmParameter, "k31");
								lFileSize = super.compressionFiles(hsEvent, hsRequest, settingVo, hmParameter, null, aryDownloadFileStream, k31_aryFileOriginalName, null);
							}
						}
					}
				} catch (Exception ex) {
					logExec(hsEvent, settingVo, "ERROR", "beforeDownloadEvent Exception : " + ex.toString());
					String sTempResponseText = "100|beforeDownloadEvent Exception : " + ex.getMessage();
					return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
				}
			}
			
			// A custom error set by the handler stops the request here with the handler's own code
			// and message.
			if (objCustomError != null) {
				String sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
				logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);
				return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
			}
			
			String strResponseFilePath = "";
			String strCivValue = "";
			// Paths are resolved only when the handler provided neither lengths nor a stream,
			// because in those cases the size is already known.
			if ((!bIsStreamLengthSetting) && (!bIsStreamDownload)) {    // 사용자 지정으로 파일 존재 체그값을 사용했을경우 체크작업을 하지 않는다
		        for (int i = 0; i < iFileCount; i++) {
					String strFilePath = k30_aryFileVirtualPath[i];
					boolean bFileCheck = false;
					String strDownloadRootPath = settingVo.getDownloadRootPath();
					String strScheme    = hsRequest.getScheme();
			        String strServerName = hsRequest.getServerName();
			        String strServerPort = Integer.toString(hsRequest.getServerPort());
			        String strDomain    = strScheme + "://" + strServerName;
			        if (((!strScheme.equals("http")) || (strServerPort.equals("")) || (!strServerPort.equals("80"))) && ((!strScheme.equals("https")) || (strServerPort.equals("")) || (!strServerPort.equals("443")))) {
			        	strDomain += ":" + strServerPort;
			        }
			        logExec(hsEvent, settingVo, "INFO", "strDomain : " + strDomain);
					logExec(hsEvent, settingVo, "INFO", "strFilePath : " + strFilePath);
					
					String strMakeFilePath = "";
					// 파일 체크를 내부 경로로 체크
					if ((RaonUtils.getNullOrEmpty(k43_strDirectDownload)) && (!strFilePath.startsWith("http")) && (!strFilePath.equals(""))) {
				        logExec(hsEvent, settingVo, "INFO", "physicalpath Check start");
				        strMakeFilePath = strDownloadRootPath + strFilePath;
						logExec(hsEvent, settingVo, "INFO", "strFilePath(After) : " + strMakeFilePath);
						
						// With NTLM enabled the lookup goes through an SmbFile built with the
						// configured credentials; otherwise a local File is used, and both
						// branches add the file length to the running total.
						if (bNtlmUse) {         								// WINDOWS OS NTLM
							SmbFile file = new SmbFile(strMakeFilePath, ntlmAuth);
							if (RaonFileUtils.getExist(file)) {         		// 파일이 존재 한다면...
								bFileCheck    = true;                     		// 파일을 찾았다...
								strFilePath   = strMakeFilePath;			  	// 파일 경로를 반환 파일 경로에 저장한다....
								lFileSize     = lFileSize + file.length();	// 파일 사이즈를 구한다...
							}
						} else {                       							// 일반 안드로이드, 리눅스, 윈도우
							File file = new File(strMakeFilePath);
							if (RaonFileUtils.getExist(file)) {					// 파일이 존재 한다면...
								bFileCheck    = true;                     		// 파일을 찾았다...
								strFilePath   = strMakeFilePath;			  	// 파일 경로를 반환 파일 경로에 저장한다....
								lFileSize     = lFileSize + file.length();		// 파일 사이즈를 구한다...
							}
						}
						if (bFileCheck == false) {
							logExec(hsEvent, settingVo, "INFO", "Not found file of physicalpath on server");
			      		}
					}
			
					// 파일 체크를 다른 경로로 체크
					if (bFileCheck == false) {
						int iSlashIndex = -1;
						// 파일 체크를 가상 경로로 체크
						if ((RaonUtils.getNullOrEmpty(k43_strDirectDownload)) && (!strFilePath.equals(""))) {
							logExec(hsEvent, settingVo, "INFO", "virtualpath Check start");
							
							strMakeFilePath = strFilePath.replaceFirst("http://", "");
							strMakeFilePath = strMakeFilePath.replaceFirst("https://", "");
							iSlashIndex = strMakeFilePath.indexOf("/");
							if (iSlashIndex > -1) {
								strMakeFilePath = strMakeFilePath.substring(iSlashIndex);
							}
							
							String strMakeContextpath = "";
							String strContextPath               = settingVo.getContextPath();
							if (!RaonUtils.getNullOrEmpty(strContextPath)) {
								logExec(hsEvent, settingVo, "INFO", "strFilePath(Context Path-Y-Pre) : " + strMakeFilePath);
								// The context path is given a leading slash and loses one trailing
								// slash ("ctx/" becomes "/ctx"), and it is stripped only when the
								// path starts with it, so "/ctx/a.txt" becomes "/a.txt".
								if (strContextPath.indexOf("/") == 0) {
									strMakeContextpath = strContextPath;
								} else {
									strMakeContextpath = "/" + strContextPath;
								}
								
								if (strContextPath.lastIndexOf("/") == strContextPath.length() - 1) {
									strMakeContextpath = strMakeContextpath.substring(0, strMakeContextpath.length() - 1);
								}
								if (strMakeFilePath.startsWith(strMakeContextpath)) strMakeFilePath = strMakeFilePath.substring(strMakeContextpath.length());
								logExec(hsEvent, settingVo, "INFO", "strFilePath(Context Path-Y-After) : " + strMakeFilePath);
							} else {
								logExec(hsEvent, settingVo, "INFO", "strFilePath(After) : " + strMakeFilePath);
							}
								
							// getRealPath maps the root plus the web path to a disk path; the
							// servlet API returns null when no mapping exists, which the empty
							// check below catches.
							strMakeFilePath = hsRequest.getSession().getServletContext().getRealPath(strDownloadRootPath + strMakeFilePath);
							logExec(hsEvent, settingVo, "INFO", "strFilePath(Final) : " + strMakeFilePath);
							if (!RaonUtils.getNullOrEmpty(strMakeFilePath)) {
								if (bNtlmUse) {         								// WINDOWS OS NTLM
									SmbFile file = new SmbFile(strMakeFilePath, ntlmAuth);
									if (RaonFileUtils.getExist(file)) {          		// 파일이 존재 한다면...
										bFileCheck    = true;                      		// 파일을 찾았다...
										strFilePath   = strMakeFilePath;			   	// 파일 경로를 반환 파일 경로에 저장한다....
										lFileSize     = lFileSize + file.length();		// 파일 사이즈를 구한다...
									}
								} else {                     							// 일반 안드로이드, 리눅스, 윈도우
									File file = new File(strMakeFilePath);
									if (RaonFileUtils.getExist(file)) {					// 파일이 존재 한다면...
										bFileCheck    = true;                     		// 파일을 찾았다...
										strFilePath   = strMakeFilePath;			  	// 파일 경로를 반환 파일 경로에 저장한다....
										lFileSize     = lFileSize + file.length();		// 파일 사이즈를 구한다...
									}
								}
							}
							
							if (bFileCheck == false) {
								 logExec(hsEvent, settingVo, "INFO", "Not found file of virtualpath on server");
							}
						}
					
						// 파일 체크를 외부 원격지 파일로 체크
						if (bFileCheck == false) {
							String strReturnValue = "";
							// The external lookup runs only when external download is enabled and
							// some path text remains.
							if ((settingVo.getUseExternalDownload()) && (!strFilePath.equals(""))) {
								logExec(hsEvent, settingVo, "INFO", "outsidepath Check start");								
								try {
									// A path without a scheme is made absolute against this
									// server's domain from its first slash onward: "files/a.txt"
									// becomes domain + "/a.txt", and "a.txt" with no slash becomes
									// domain + "/a.txt".
									if (!strFilePath.startsWith("http")) {          // 외부 도메인 처리
										iSlashIndex = strFilePath.indexOf("/");
										if (iSlashIndex > -1) {
											strFilePath = strDomain + strFilePath.substring(iSlashIndex);
										} else {
											strFilePath = strDomain + "/" + strFilePath;
										}
									}
										
									if (strFilePath.startsWith("http")) {
										// 외부 다운로드 URL 을 체크한다
										String strAllowExternalDownloadUrlCheckReturnValue = allowExternalDownloadUrlCheck(hsEvent, settingVo, strFilePath, strDomain, k43_strDirectDownload);
										if (!RaonUtils.getNullOrEmpty(strAllowExternalDownloadUrlCheckReturnValue)) {
											return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(strAllowExternalDownloadUrlCheckReturnValue, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
										}
										
										// A non-empty result holds the resolved path and its size
										// separated by StaticVariables.strVertical; an empty
										// result means the remote file was not found.
										strReturnValue = checkExternalWebFile(hsEvent, strFilePath, hsRequest, settingVo, k44_strHttpHeader);
									}
									logExec(hsEvent, settingVo, "INFO", "strFilePath(After) : " + strFilePath);
								} catch (Exception ex) {
									strReturnValue = "";
									logExec(hsEvent, settingVo, "ERROR", "External Web File Error : " + ex.toString());
								}
							}
							
							if (RaonUtils.getNullOrEmpty(strReturnValue)) {
								boolean bZipFailFileAllow = settingVo.getZipFailFileAllow();
								// With several files and ZipFailFileAllow set, a missing file
								// becomes an empty entry and adds no size; otherwise the request
								// fails with 017, optionally naming the requested path.
								if ((iFileCount > 1) && (bZipFailFileAllow)) {
									strFilePath = "";
								} else {
									logExec(hsEvent, settingVo, "ERROR", "File to download does not exist - FilePath : " + strFilePath);
									String strAddDownloadFilePath = "";
									if (settingVo.getAllowErrorMessageIncludeDownloadPath()) {
										strAddDownloadFilePath = " - path : " + k30_aryFileVirtualPath[i];
									}
									return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("017|File to download does not exist" + strAddDownloadFilePath, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true)); // 다운로드 파일이 존재 하지 않습니다.
								}
							} else {
								String[] aryReturnValue = strReturnValue.split(StaticVariables.strVertical);
								strFilePath = aryReturnValue[0];
								lFileSize = lFileSize + Long.parseLong(aryReturnValue[1]);
							}
						} 
					}
					
					// Path, extension and allowed-directory checks run in that order, and only for
					// files found locally; external URLs and direct downloads do not go through
					// them.
					if ((bFileCheck) && (RaonUtils.getNullOrEmpty(k43_strDirectDownload)) && (!strFilePath.startsWith("http"))) {
						// 파일 패쓰 체크
						String strCheckFilePathReturnValue = checkFilePath(hsEvent, settingVo, strFilePath);
						if (!RaonUtils.getNullOrEmpty(strCheckFilePathReturnValue)) {
							return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(strCheckFilePathReturnValue, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
						}
	
						// 다운로딩 허용할 파일 확장자 체크
						String strCheckDownloadFileExtensionReturnValue = checkDownloadFileExtension(hsEvent, settingVo, strFilePath);
						if (!RaonUtils.getNullOrEmpty(strCheckDownloadFileExtensionReturnValue)) {
							return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(strCheckDownloadFileExtensionReturnValue, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
						}
						
						// 허용된 폴더인지 체크
						String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(hsEvent, settingVo, strFilePath, "D");
						if (!RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue)) {
							return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(strAllowDirectoryPathCheckReturnValue, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
						}
					}
					
					// The resolved path is written back so compressionFiles sees resolved entries,
					// and the response lists all entries joined by StaticVariables.strFormfeed.
					k30_aryFileVirtualPath[i] = strFilePath;
					if (i != 0) {
						strResponseFilePath += StaticVariables.strFormfeed;
					}										
					strResponseFilePath += strFilePath;
				}
		        
		        // For several files in resume mode "1", the size returned by compressionFiles
		        // replaces the summed file sizes.
		        if (iFileCount > 1) {
					if (!RaonUtils.getNullOrEmpty(k05_strResumeMode)) {
						if (k05_strResumeMode.equals("1")) {
							String[] k31_aryFileOriginalName = getParameterValue(hmParameter, "k31");
							lFileSize = super.compressionFiles(hsEvent, hsRequest, settingVo, hmParameter, k30_aryFileVirtualPath, null, k31_aryFileOriginalName, k44_strHttpHeader);
						}
					}
				} else {
					// With one file, strResponseFilePath holds exactly that resolved path, so it
					// can be passed to getCompressRateValue; the civ value is both sent as a
					// header and appended to the body below.
					if (bCompressFlag) {
						if (Integer.parseInt(k04_strCompressMode) < 10) {
							long lIntelligentCompressValue = 0;
							String k28_strIntelligentCompressValue = (String) hmParameter.get("k28");
							if (!RaonUtils.getNullOrEmpty(k28_strIntelligentCompressValue)) {
								lIntelligentCompressValue = Long.parseLong(k28_strIntelligentCompressValue);
							}
							
							long lCompressValue = getCompressRateValue(hsEvent, hsRequest, settingVo, k04_strCompressMode, strResponseFilePath, null, lFileSize);
							if (lCompressValue >= lIntelligentCompressValue) {
								hsResponse.addHeader("X-raon-civ", "1");
								strCivValue = "1";
							} else {
								hsResponse.addHeader("X-raon-civ", "0");
								strCivValue = "0";
							}
						}
					}
				}
			}
			
			// 파일의 전체 사이즈를 반환한다..
			hsResponse.addHeader("X-raon-cl", Long.toString(lFileSize));

			logExec(hsEvent, settingVo, "INFO", "File Prepare OK");
			// Only the path-resolution flow returns a body: the paths, then the size and then the
			// optional civ value, each joined by StaticVariables.strVertical and encrypted; the
			// event-supplied flows return a bare "[OK]".
			if ((!bIsStreamLengthSetting) && (!bIsStreamDownload)) {
				strResponseFilePath += StaticVariables.strVertical + Long.toString(lFileSize);
				if (!RaonUtils.getNullOrEmpty(strCivValue)) {
					strResponseFilePath += StaticVariables.strVertical + strCivValue;
				}
				
				return CommonUtils.getResponseString(hsRequest, hmParameter, "[OK]" + getEncryptStringCommon(strResponseFilePath, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
			} else {
				return CommonUtils.getResponseString(hsRequest, hmParameter, "[OK]");
			}
		} catch (Exception ex) {
			// Lists up to three stack frames, starting with the third and ending with the frame
			// that threw, so the log shows the class, method and line near the failure.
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
			
			logExec(hsEvent, settingVo, "ERROR", "Download Prepare Request Error - " + strAddClassInfo + " - " + ex.toString());
			// Any exception not handled above, including bad numbers in krv, k04 or k28, is
			// reported as 500 together with its message.
			return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("500|Download Prepare Request Error Exception : " + ex.getMessage(), (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));

		}
	}
}
