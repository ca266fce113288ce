/*
 * Serves one file download over HTTP after a chain of checks, each of which can end the request
 * early. First come the request-validation stamp, an optional user-agent rule and an optional
 * monitor key file. Then comes any error saved by an earlier event. After that it either streams a
 * prepared zip from the temp folder (resume mode "2"), or runs the download event hook, checks the
 * paths and sends one file or a zip of several. Every failure is reported in one of two ways,
 * chosen by runtime. Non-html5 clients get a status code and an error header "code|message". html5
 * clients get a status record "F|0|code|message" saved under the k12 value. Run returns an empty
 * string whenever it returns.
 */
package com.galvilio.kupload.download;

import com.galvilio.kupload.common.CustomError;
import com.galvilio.kupload.common.MonitorGetServerId;
import com.galvilio.kupload.event.EventClass;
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
 * Per-request handler whose sending, logging, checking and status-saving helpers are called
 * unqualified, so they come from CommonUtils or its supertypes; only isSinglePathName is defined
 * here.
 */
public class DownloadRequest extends CommonUtils {
 
	/**
	 * Request and response of the one call this object serves; the response collects the status,
	 * the error header and the file body.
	 */
	private HttpServletRequest hsRequest = null;
 	private HttpServletResponse hsResponse = null;
 
 	/**
 	 * Application-wide context; with the "session" status mode, html5 failure records are stored
 	 * here as attributes keyed by the k12 value.
 	 */
 	private ServletContext scApplication = null;
 	/**
 	 * Optional event hook; when null, the before and after download events are skipped and
 	 * stream-based downloads cannot happen.
 	 */
 	private EventClass hsEvent = null;
 
 	/**
 	 * Settings object shared with the caller; Run writes back the zip password, extra headers and
 	 * custom object that the download event returns, so the caller sees those changes.
 	 */
 	private SettingVo settingVo = null;
 
 	/**
 	 * Request parameters keyed by short codes; values may be a String or a String[], as the k44
 	 * handling shows.
 	 */
 	private HashMap<String, Object> hmParameter = null;
 
 	/**
 	 * Keeps the references exactly as given without copying; nothing is checked here, so a null
 	 * settings or parameter map only fails later inside Run.
 	 */
 	public DownloadRequest(HttpServletRequest pRequest, HttpServletResponse pResponse, ServletContext pApplication, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter) {
 		hsRequest = pRequest;
 		hsResponse = pResponse;
 
 		hsEvent = pEvent;
 		scApplication = pApplication;
 
 		settingVo = pSettingVo;

 		hmParameter = pParameter;
 	}
 
 	/**
 	 * Runs the checks in a fixed order (validation stamp, monitor key, saved custom error), then
 	 * branches on resume mode. Exceptions raised inside the try are turned into a 500 response
 	 * with code 500 rather than thrown.
 	 */
 	public String Run() throws Exception {
		// These reads sit outside the try so the catch block can use them; an exception thrown
		// here, or by getParameterValue, leaves the method instead of being reported.
		String strTempPath = settingVo.getTempPath();
		String strRuntimes = settingVo.getRuntimes();

		String k12_strGuid = (String)hmParameter.get("k12");
		String strDownloadSizeCheck = (String)hmParameter.get("k39");

		// Chooses where html5 failure records go: "session" for a context attribute, "file" for a
		// status file in the temp path; any other value stores nothing.
		String strDownloadStatusSave = settingVo.getDownloadStatusSave();

		String[] k26_aryFilePath = getParameterValue(hmParameter, "k26");
		String[] k21_aryCustomValue = getParameterValue(hmParameter, "k21");

		try {
			String krv_strRequestValidation = (String)hmParameter.get("krv");
			// A non-empty krv turns on two checks, the user-agent rule and the expiry comparison;
			// an empty one is rejected only when the server forces validation.
			if (RaonUtils.getNullOrEmpty(krv_strRequestValidation) == false) {
				String strUserAgent = hsRequest.getHeader("User-Agent");
				// Applies only to the agent runtime. Upper-casing makes the prefix test
				// case-insensitive, and indexOf != 0 means the User-Agent does not start with the
				// token. For example, "xx RAONKDEXT5" fails because the token is at position 4.
				if (settingVo.getRuntimes().equals("agent") && (RaonUtils.getNullOrEmpty(strUserAgent) || strUserAgent.toUpperCase().indexOf("RAONKDEXT5") != 0)) {
					logExec(hsEvent, settingVo, "ERROR", "UserAgent Check - strUserAgent : " + strUserAgent + " , strRequestValidation : " + krv_strRequestValidation);
					hsResponse.setStatus(500);
					// Non-html5 clients read the error from the header; html5 clients read it
					// later from the saved status record.
					if (strRuntimes.equals("html5") == false) {
						hsResponse.addHeader("X-raon-err", "403|" + "Download request validation failed");
					} else {
						// The record is saved only when a k12 value exists and k39 is empty or
						// anything other than "0". So k39 = "0" sends the 500 status but stores
						// nothing.
						if (strRuntimes.equals("html5") && RaonUtils.getNullOrEmpty(k12_strGuid) == false && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || strDownloadSizeCheck.equals("0") == false)) {
							if (strDownloadStatusSave.equals("session")) {
								scApplication.setAttribute(k12_strGuid, "F|0|" + "403|" + "Download request validation failed");
							} else if (strDownloadStatusSave.equals("file")) {
								downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|" + "403|" + "Download request validation failed");
							}
						}
					}
					return "";
				}

				// Both values are parsed as longs and compared as numbers, so krv must use the
				// same digit layout as getDateUTC. A non-numeric krv throws NumberFormatException,
				// and the outer catch reports it with code 500.
				String strNowDate = CommonUtils.getDateUTC();
				// A stamp smaller than the current value has expired. For example, krv 100 against
				// a current value of 200 is rejected with code 404.
				if (Long.parseLong(krv_strRequestValidation) < Long.parseLong(strNowDate)) {
					logExec(hsEvent, settingVo, "ERROR", "Request Validation Check - strRequestValidation : " + krv_strRequestValidation + " , strNowDate : " + strNowDate);
					hsResponse.setStatus(500);
					if (strRuntimes.equals("html5") == false) {
						hsResponse.addHeader("X-raon-err", "404|" + "Download request validation failed");
					} else {
						if (strRuntimes.equals("html5") && RaonUtils.getNullOrEmpty(k12_strGuid) == false && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || strDownloadSizeCheck.equals("0") == false)) {
							if (strDownloadStatusSave.equals("session")) {
								scApplication.setAttribute(k12_strGuid, "F|0|" + "404|" + "Download request validation failed");
							} else if (strDownloadStatusSave.equals("file")) {
								downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|" + "404|" + "Download request validation failed");
							}
						}
					}
					return "";
				}
			} else if (settingVo.getUseForceRequestValidation()) {
				logExec(hsEvent, settingVo, "ERROR", "Request Validation Server Force - strRequestValidation : " + krv_strRequestValidation);
				hsResponse.setStatus(500);
				if (strRuntimes.equals("html5") == false) {
					hsResponse.addHeader("X-raon-err", "405|" + "Download request validation failed");
				} else {
					if (strRuntimes.equals("html5") && RaonUtils.getNullOrEmpty(k12_strGuid) == false && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || strDownloadSizeCheck.equals("0") == false)) {
						if (strDownloadStatusSave.equals("session")) {
							scApplication.setAttribute(k12_strGuid, "F|0|" + "405|" + "Download request validation failed");
						} else if (strDownloadStatusSave.equals("file")) {
							downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|" + "405|" + "Download request validation failed");
						}
					}
				}
				return "";
			}
             
			String k05_strResumeMode = (String)hmParameter.get("k05");
             
			String strPathChar = settingVo.getPathChar();

			// NTLM settings pick the existence checks below: SmbFile with these credentials when
			// enabled, java.io.File otherwise.
			boolean bNtlmUse = settingVo.getNtlmUse();
			NtlmPasswordAuthentication ntlmAuth = settingVo.getNtlmAuth();
 
			if (settingVo.getUseMonitor()) {
 				String km01_strPreFetch = (String)hmParameter.get("km01");
				String km02_strAllowIpList = (String)hmParameter.get("km02");
                
				// The key file check is skipped only when km01 is "1", km02 is non-empty and the
				// client IP passes allowIpCheck. A missing flag, an empty list or a refused IP all
				// lead into the check.
				if ((RaonUtils.getNullOrEmpty(km01_strPreFetch) == false && km01_strPreFetch.equals("1")) == false || RaonUtils.getNullOrEmpty(km02_strAllowIpList) || allowIpCheck(km02_strAllowIpList, getClientIpAddressEx(hsRequest)) == false) {
 					String strServerId = settingVo.getMonitorServerId();
 					if (!RaonUtils.getNullOrEmpty(strServerId)) {
 						// Either placeholder is replaced with the local host name; if the lookup
 						// throws, "[basic]" is used instead.
 						if (strServerId.equals("[hostname]") || strServerId.equals("#hostname#")) {
 							try {
 								strServerId = InetAddress.getLocalHost().getHostName();
 							} catch (Exception e) {
 								strServerId = "[basic]";
 							}
 						}
 					} else {
 						// With no configured id, "[basic]" is the default. The monitor helper is
 						// asked for an id only when the DB manager class can be loaded, and an
 						// empty answer or any exception also falls back to "[basic]".
 						strServerId = "[basic]";
 						try {
 							Class cDBManager = Class.forName("com.galvilio.kupload.monitor.db.DBManager");
							if (cDBManager != null) {
								strServerId = new MonitorGetServerId().Run();
								if (RaonUtils.getNullOrEmpty(strServerId))
									strServerId = "[basic]";
 							}
 						} catch (ClassNotFoundException ex) {
 							strServerId = "[basic]";
 						} catch (Exception e) {
 							strServerId = "[basic]";
 						}
 					}

 					// km00 is used as given in the path below; a null value becomes the text
 					// "null".
 					String strTransferId = (String)hmParameter.get("km00");
                    
					// Builds the key path folder/serverId.transferId/serverId.transferId plus the
					// temp suffix. For example, temp "/tmp", separator "/", id "s1" and transfer
					// "t9" give "/tmp/s1.t9/s1.t9" followed by the suffix.
					String strValidKeyFolderPath = strTempPath + strPathChar + strServerId + "." + strTransferId;
					String strValidKeyFilePath = strValidKeyFolderPath + strPathChar + strServerId + "." + strTransferId + StaticVariables.strTempSuffix;
					// A missing key file means the monitor never registered this transfer, so the
					// request is refused with status 401 and code 211.
					if ((bNtlmUse && (RaonFileUtils.getExist(new SmbFile(strValidKeyFilePath, ntlmAuth)) == false)) || (bNtlmUse == false && (RaonFileUtils.getExist(new File(strValidKeyFilePath)) == false))) {
						// When km01 is "1", reaching this point means the IP list was empty or
						// refused the client, so that cause is logged too.
						if ((RaonUtils.getNullOrEmpty(km01_strPreFetch) == false && km01_strPreFetch.equals("1"))) {
 							logExec(hsEvent, settingVo, "ERROR", "IP not allowed - Client ID : " + getClientIpAddressEx(hsRequest) + ", AllowIpList : " + km02_strAllowIpList);
 						}
 						logExec(hsEvent, settingVo, "ERROR", "The current download request is an invalid download request - ServerId : " + strServerId + ", TrasnferId : " + strTransferId);
                         
 						hsResponse.setStatus(401);
						if (strRuntimes.equals("html5") == false) {
 							hsResponse.addHeader("X-raon-err", "211|The current download request is an invalid download request - ServerId : " + strServerId);
						} else {
							if (strRuntimes.equals("html5") && RaonUtils.getNullOrEmpty(k12_strGuid) == false && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || strDownloadSizeCheck.equals("0") == false)) {
                                 if (strDownloadStatusSave.equals("session")) {
									scApplication.setAttribute(k12_strGuid, "F|0|" + "211|The current download request is an invalid download request - ServerId : " + strServerId);
                                 } else if (strDownloadStatusSave.equals("file")) {
									downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|" + "211|The current download request is an invalid download request - ServerId : " + strServerId);
                                 }
                             }
                         }
 						return "";
 					}
 				}
 			}

			// Applies only to non-html5 runtimes with an event hook and the setting turned on.
			// Mode "C" returning "Y" means an error is stored for this k12 value.
			if (settingVo.getUseExecutingDownloadEvent() && hsEvent != null && strRuntimes.equals("html5") == false) {
				if (downloadCustomErrorReadWrite(hsEvent, settingVo, strTempPath, "C", k12_strGuid, "").equals("Y")) {
					hsResponse.setStatus(500);
					// The mode "R" result is sent as the error header, and mode "D" is called
					// afterwards, so the text is read before that last call.
					hsResponse.addHeader("X-raon-err", downloadCustomErrorReadWrite(hsEvent, settingVo, strTempPath, "R", k12_strGuid, ""));
					downloadCustomErrorReadWrite(hsEvent, settingVo, strTempPath, "D", k12_strGuid, "");
					return "";
				}
			}
             
			// Resume mode "2" sends the zip already built in the temp folder under the k12 value.
			// The download events below are not run on this path.
			if (RaonUtils.getNullOrEmpty(k05_strResumeMode) == false && k05_strResumeMode.equals("2")) {
				String k32_strZipFileName = (String)hmParameter.get("k32");
				if (RaonUtils.getNullOrEmpty(k32_strZipFileName)) {
					// A missing k32 defaults to "download.zip"; a given name is passed through
					// getHeaderFileName before use.
					k32_strZipFileName = "download.zip";
				} else {
					k32_strZipFileName = getHeaderFileName(hsRequest, settingVo, k32_strZipFileName);
				}

				// k12 becomes a folder and file name under the temp path, so it must be a single
				// name component. "abc" passes; "../x", ".." and "a/b" get status 404 with code
				// 017, and no html5 record is saved here.
				if (isSinglePathName(k12_strGuid) == false) {
					logExec(hsEvent, settingVo, "ERROR", "File to download does not exist - Guid : " + k12_strGuid);
					hsResponse.setStatus(404);
					if (strRuntimes.equals("html5") == false) {
						hsResponse.addHeader("X-raon-err", "017|File to download does not exist");
					}
					return "";
				}

				// For example, temp "/tmp", separator "/" and k12 "abc" give "/tmp/abc/abc.zip".
				String strZipFilePath = strTempPath + settingVo.getPathChar() + k12_strGuid + settingVo.getPathChar() + k12_strGuid + ".zip";
				// Passes true in the argument slot where the other branch passes
				// bDownloadFileStreamSkip.
				sendFileToClient(hsRequest, hsResponse, scApplication, settingVo, hmParameter, strZipFilePath, null, null, k32_strZipFileName, false, null, true, hsEvent, null);
			} else {
				// One stream slot and one length slot per requested path. A null k26 throws here,
				// and an empty one throws at the aryFileStream[0] check; both are reported with
				// code 500 by the outer catch.
				int iFileCount = k26_aryFilePath.length;
				InputStream[] aryFileStream = new InputStream[iFileCount];
				String[] aryFileStreamLength = new String[iFileCount];
                 
				// Stays true unless the download event supplies another value.
				boolean bDownloadFileStreamSkip = true;

				CustomError objCustomError = null;
                 
				if (hsEvent != null) {
					try {
						EventVo eventVo = new EventVo();
						eventVo.setRequest(hsRequest);
						eventVo.setResponse(hsResponse);
						eventVo.setDownloadFilePath(k26_aryFilePath);
						eventVo.setDownloadCustomValue(k21_aryCustomValue);
						eventVo.setCustomObject(settingVo.getCustomObject());

						// A k77 value takes priority over the Range header and gets the "bytes="
						// prefix added.
						String strRange = hsRequest.getHeader("Range");
						String k77_strRange = (String)hmParameter.get("k77");
						if(!RaonUtils.getNullOrEmpty(k77_strRange)){
							strRange = "bytes=" + k77_strRange;
						}
						String[] aryRange = null;
						long lStartPosition = 0;
						long lEndPosition = -1;
						
						if (RaonUtils.getNullOrEmpty(strRange) == false) {
							logExec(hsEvent, settingVo, "INFO", "Range : " + strRange);

							// Splitting on "=" or "-": "bytes=100-199" gives start 100 and end
							// 199. "bytes=100-" loses its trailing empty part, so the end stays
							// -1. "bytes=-500" has an empty start, so start is 0 and the end is
							// not parsed and stays -1.
							aryRange = strRange.split("=|-");

							lStartPosition = aryRange[1].length() > 0 ? Long.parseLong(aryRange[1]) : 0;
							if (lStartPosition < 0)
								lStartPosition = 0;
							logExec(hsEvent, settingVo, "INFO", "startPosition : " + lStartPosition);
                    
							if (aryRange.length == 3 && aryRange[1].length() > 0) {
								lEndPosition = Long.parseLong(aryRange[2]);
								logExec(hsEvent, settingVo, "INFO", "endPosition : " + lEndPosition);
							}
						}

						// With k03 = "1" and a k19x value, the start is lowered to k19x when
						// larger. For example, a range start of 500 with k19x 300 gives 300; a
						// start of 200 stays 200.
						String k03_strFileDateIntegrity = (String)hmParameter.get("k03");
						if (RaonUtils.getNullOrEmpty(k03_strFileDateIntegrity) == false && k03_strFileDateIntegrity.equals("1")) {
							if (RaonUtils.getNullOrEmpty(hmParameter.get("k19x")) == false) {
								long lResumeFileStartPos = Long.parseLong((String)hmParameter.get("k19x"));
								if (lStartPosition > lResumeFileStartPos) {
									lStartPosition = lResumeFileStartPos;
								}
							}
						}

						eventVo.setStartPositionByHeader(lStartPosition);
						eventVo.setEndPositionByHeader(lEndPosition);
						
						// The hook may fill in streams, lengths, the skip flag, a zip password,
						// extra headers, a custom object or a custom error; all are read back
						// below.
						hsEvent.executeDownloadEventExec(eventVo);
                     
						objCustomError = eventVo.getCustomError();
                     
						InputStream[] aryDownloadFileStream = eventVo.getDownloadFileStream();
						// Copies one stream per requested path; if the hook returns fewer streams
						// than there are paths, the index error is caught below and reported with
						// code 100.
						if (aryDownloadFileStream != null && aryDownloadFileStream.length > 0) {
							for (int i = 0; i < iFileCount; i++) {
								aryFileStream[i] = aryDownloadFileStream[i];
							}
						}

						long[] aryDownloadFileStreamLength = eventVo.getDownloadFileStreamLength();
						if (aryDownloadFileStreamLength != null && aryDownloadFileStreamLength.length > 0) {
							for (int i = 0; i < iFileCount; i++) {
								// Lengths are turned into strings because the send helpers take
								// the length as text.
								aryFileStreamLength[i] = Long.toString(aryDownloadFileStreamLength[i]);
							}
						}
                    
						bDownloadFileStreamSkip = eventVo.getDownloadFileStreamSkip();

						String strZipFilePassword = eventVo.getZipFilePassword();
						// The password and extra headers replace the settings only when the hook
						// supplies them; the custom object is always replaced, even with null.
						if (RaonUtils.getNullOrEmpty(strZipFilePassword) == false) {
							settingVo.setZipFilePassword(strZipFilePassword);
						}
                     
						HashMap hmAddHttpHeader = eventVo.getAddHttpHeader();
						if (hmAddHttpHeader != null) {
							settingVo.setAddHttpHeader(hmAddHttpHeader);
						}

						settingVo.setCustomObject(eventVo.getCustomObject());
					} catch (Exception ex) {
						logExec(hsEvent, settingVo, "ERROR", "executeDownloadEvent Exception : " + ex.toString());

						String sTempResponseText = "100|executeDownloadEvent Exception : " + ex.getMessage();
						hsResponse.setStatus(500);
						if (strRuntimes.equals("html5") == false) {
							hsResponse.addHeader("X-raon-err", sTempResponseText);
						} else {
							if (strRuntimes.equals("html5") && RaonUtils.getNullOrEmpty(k12_strGuid) == false && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || strDownloadSizeCheck.equals("0") == false)) {
								if (strDownloadStatusSave.equals("session")) {
									scApplication.setAttribute(k12_strGuid, "F|0|" + sTempResponseText);
 								} else if (strDownloadStatusSave.equals("file")) {
 									downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|" + sTempResponseText);
 								}
 							}
 						}
						return "";
					}
				}
                 
				// An error set by the hook rejects the request, reported as
				// "errorCode|errorMessage".
				if (objCustomError != null) {
					String sTempResponseText = String.valueOf(objCustomError.getErrorCode()) + "|" + objCustomError.getErrorMessage();
					
					logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);
                     
					hsResponse.setStatus(500);
					if (strRuntimes.equals("html5") == false) {
						hsResponse.addHeader("X-raon-err", sTempResponseText);
					} else {
						if (strRuntimes.equals("html5") && RaonUtils.getNullOrEmpty(k12_strGuid) == false && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || strDownloadSizeCheck.equals("0") == false)) {
                             if (strDownloadStatusSave.equals("session")) {
 								scApplication.setAttribute(k12_strGuid, "F|0|" + sTempResponseText);
                             } else if (strDownloadStatusSave.equals("file")) {
 								downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|" + sTempResponseText);
                             }
                         }
                     }
 					return "";
 				}

				// Any non-empty k43 value marks every path as external, whatever its form.
				String k43_strDirectDownload = (String)hmParameter.get("k43");

				ArrayList<String> k44_alHttpHeader = new ArrayList<String>(); 
				// k44 arrives either as one String or as a String[]; both are turned into one
				// array of extra header lines.
				if (hmParameter.get("k44") != null) {
					if (hmParameter.get("k44") instanceof String == false) {
						String[] strHttpHeader = (String[])(hmParameter.get("k44"));

						int iHttpHeaderLength = strHttpHeader.length;
						for (int i = 0; i < iHttpHeaderLength; i++) {
							k44_alHttpHeader.add(strHttpHeader[i]);
						}
					} else {
						k44_alHttpHeader.add((String)hmParameter.get("k44"));
					}
				}

				String[] k44_strHttpHeader = k44_alHttpHeader.toArray(new String[k44_alHttpHeader.size()]);

				// The first slot decides for all files: path checks run only when the hook gave no
				// stream for the first file.
				if (aryFileStream[0] == null) {
					String strCheckFilePathReturnValue = "";
					String strCheckDownloadFileExtensionReturnValue = "";
					String strAllowDirectoryPathCheckReturnValue = "";
					String strAllowExternalDownloadUrlCheckReturnValue = "";
					
					for (int i = 0; i < iFileCount; i++) {
						// A path counts as external when k43 is set or the path starts with
						// "http", which also covers "https". External paths skip the local path,
						// extension and folder checks.
						if (RaonUtils.getNullOrEmpty(k43_strDirectDownload) == false || k26_aryFilePath[i].startsWith("http")) {
                             if (settingVo.getUseExternalDownload() == false) {
 								logExec(hsEvent, settingVo, "ERROR", "File to download does not exist - FilePath : " + k26_aryFilePath[i]);
                                 hsResponse.setStatus(404);
								if (strRuntimes.equals("html5") == false) {
									hsResponse.addHeader("X-raon-err", "017|File to download does not exist");
								} else {
									if (strRuntimes.equals("html5") && RaonUtils.getNullOrEmpty(k12_strGuid) == false && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || strDownloadSizeCheck.equals("0") == false)) {
										if (strDownloadStatusSave.equals("session")) {
 											scApplication.setAttribute(k12_strGuid, "F|0|" + "017|File to download does not exist");
                                         } else if (strDownloadStatusSave.equals("file")) {
 											downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|" + "017|File to download does not exist");
                                         }
                                     }
                                 }
 								return "";
 							} else {
								String strScheme = hsRequest.getScheme();
								String strServerName = hsRequest.getServerName();
								// getServerPort returns an int, so this text is never empty.
								String strServerPort = Integer.toString(hsRequest.getServerPort());

								String strDomain = strScheme + "://" + strServerName;
								// The port is left out only when it is the scheme's default
                                 if (!((strScheme.equals("http") && (strServerPort.equals("") == false && strServerPort.equals("80"))) 
                                         || (strScheme.equals("https") && (strServerPort.equals("") == false && strServerPort.equals("443"))))) {
									strDomain = strDomain + ":" + strServerPort;
                                 }

 								logExec(hsEvent, settingVo, "INFO", "strDomain : " + strDomain);

								// The checks called here and below return empty text on success
								// and the error text to report on failure.
								strAllowExternalDownloadUrlCheckReturnValue = allowExternalDownloadUrlCheck(hsEvent, settingVo, k26_aryFilePath[i], strDomain, k43_strDirectDownload);
								if (RaonUtils.getNullOrEmpty(strAllowExternalDownloadUrlCheckReturnValue) == false) {
                                     hsResponse.setStatus(500);
									if (strRuntimes.equals("html5") == false) {
										hsResponse.addHeader("X-raon-err", strAllowExternalDownloadUrlCheckReturnValue);
									} else {
										if (strRuntimes.equals("html5") && RaonUtils.getNullOrEmpty(k12_strGuid) == false && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || strDownloadSizeCheck.equals("0") == false)) {
                                             if (strDownloadStatusSave.equals("session")) {
 												scApplication.setAttribute(k12_strGuid, "F|0|" + strAllowExternalDownloadUrlCheckReturnValue);
                                             } else if (strDownloadStatusSave.equals("file")) {
 												downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|" + strAllowExternalDownloadUrlCheckReturnValue);
                                             }
                                         }
                                     }
 									return "";
								}
							}
 						} else {
							// Local paths pass three checks in order, path, extension, then
							// allowed directory (mode "D"), and the first failure ends the
							// request.
							strCheckFilePathReturnValue = checkFilePath(hsEvent, settingVo, k26_aryFilePath[i]);
							if (RaonUtils.getNullOrEmpty(strCheckFilePathReturnValue) == false) {
                                 hsResponse.setStatus(500);
								if (strRuntimes.equals("html5") == false) {
									hsResponse.addHeader("X-raon-err", strCheckFilePathReturnValue);
								} else {
									if (strRuntimes.equals("html5") && RaonUtils.getNullOrEmpty(k12_strGuid) == false && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || strDownloadSizeCheck.equals("0") == false)) {
                                         if (strDownloadStatusSave.equals("session")) {
 											scApplication.setAttribute(k12_strGuid, "F|0|" + strCheckFilePathReturnValue);
                                         } else if (strDownloadStatusSave.equals("file")) {
 											downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|" + strCheckFilePathReturnValue);
                                         }
                                     }
                                 }
 								return "";
 							}
                             
							strCheckDownloadFileExtensionReturnValue = checkDownloadFileExtension(hsEvent, settingVo, k26_aryFilePath[i]);
							if (RaonUtils.getNullOrEmpty(strCheckDownloadFileExtensionReturnValue) == false) {
                                 hsResponse.setStatus(500);
								if (strRuntimes.equals("html5") == false) {
									hsResponse.addHeader("X-raon-err", strCheckDownloadFileExtensionReturnValue);
								} else {
									if (strRuntimes.equals("html5") && RaonUtils.getNullOrEmpty(k12_strGuid) == false && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || strDownloadSizeCheck.equals("0") == false)) {
                                         if (strDownloadStatusSave.equals("session")) {
 											scApplication.setAttribute(k12_strGuid, "F|0|" + strCheckDownloadFileExtensionReturnValue);
                                         } else if (strDownloadStatusSave.equals("file")) {
 											downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|" + strCheckDownloadFileExtensionReturnValue);
                                         }
                                     }
                                 }
 								return "";
 							}

							strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(hsEvent, settingVo, k26_aryFilePath[i], "D");
							if (RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue) == false) {
                                 hsResponse.setStatus(500);
								if (strRuntimes.equals("html5") == false) {
									hsResponse.addHeader("X-raon-err", strAllowDirectoryPathCheckReturnValue);
								} else {
									if (strRuntimes.equals("html5") && RaonUtils.getNullOrEmpty(k12_strGuid) == false && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || strDownloadSizeCheck.equals("0") == false)) {
                                         if (strDownloadStatusSave.equals("session")) {
 											scApplication.setAttribute(k12_strGuid, "F|0|" + strAllowDirectoryPathCheckReturnValue);
                                         } else if (strDownloadStatusSave.equals("file")) {
 											downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|" + strAllowDirectoryPathCheckReturnValue);
                                         }
                                     }
                                 }
 								return "";
 							}
 						}
 					}
 				}
                 
				// One file is sent as itself; two or more are sent as a zip.
				if (iFileCount == 1) {
					String k31_strFileOriginalName = (String)hmParameter.get("k31");
					// Without k31 the name becomes a generated unique key plus the extension of
					// the first path.
					if (RaonUtils.getNullOrEmpty(k31_strFileOriginalName)) {
						String strFileExtEx = RaonUtils.getFileExtensionEx(k26_aryFilePath[0]);
						k31_strFileOriginalName = RaonUtils.generateUniqueKey(false, true) + strFileExtEx;
					} else {
						k31_strFileOriginalName = getHeaderFileName(hsRequest, settingVo, k31_strFileOriginalName);
					}
					logExec(hsEvent, settingVo, "INFO", "headerFileName : " + k31_strFileOriginalName);
					
					if (aryFileStream[0] == null) {
						// Existence is checked only for local, non-direct paths; external and
						// direct ones are passed to the sender unchecked.
						if (RaonUtils.getNullOrEmpty(k43_strDirectDownload) && k26_aryFilePath[0].startsWith("http") == false) {
							boolean bFileExists = false;
								
							if (bNtlmUse) {
								SmbFile file = new SmbFile(k26_aryFilePath[0], ntlmAuth);
								if (RaonFileUtils.getExist(file)) {
									bFileExists = true;
 								}
 							} else {
 								File file = new File(k26_aryFilePath[0]);
								if (RaonFileUtils.getExist(file)) {
									bFileExists = true;
 								}
 							}

							if (bFileExists == false) {
 								logExec(hsEvent, settingVo, "ERROR", "File to download does not exist - FilePath : " + k26_aryFilePath[0]);
                                 hsResponse.setStatus(404);
								if (strRuntimes.equals("html5") == false) {
									hsResponse.addHeader("X-raon-err", "017|File to download does not exist");
								} else {
									if (strRuntimes.equals("html5") && RaonUtils.getNullOrEmpty(k12_strGuid) == false && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || strDownloadSizeCheck.equals("0") == false)) {
										if (strDownloadStatusSave.equals("session")) {
 											scApplication.setAttribute(k12_strGuid, "F|0|" + "017|File to download does not exist");
                                         } else if (strDownloadStatusSave.equals("file")) {
 											downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|" + "017|File to download does not exist");
                                         }
                                     }
                                 }
 								return "";
 							}
						}

						// The custom value is the first k21 entry, or empty text when k21 is
						// absent.
						sendFileToClient(hsRequest, hsResponse, scApplication, settingVo, hmParameter, k26_aryFilePath[0], null, (k21_aryCustomValue == null ? "" : k21_aryCustomValue[0]), k31_strFileOriginalName, false, null, bDownloadFileStreamSkip, hsEvent, k44_strHttpHeader);
                     
 					} else {
 						// Stream downloads pass the length supplied by the hook and no extra
 						// header lines.
 						sendFileToClient(hsRequest, hsResponse, scApplication, settingVo, hmParameter, null, aryFileStream[0], (k21_aryCustomValue == null ? "" : k21_aryCustomValue[0]), k31_strFileOriginalName, false, aryFileStreamLength[0], bDownloadFileStreamSkip, hsEvent, null);
 					}
 				} else {
					String k32_strZipFileName = (String)hmParameter.get("k32");
 					if (RaonUtils.getNullOrEmpty(k32_strZipFileName)) {
 						k32_strZipFileName = "download.zip";
 					} else {
 						k32_strZipFileName = getHeaderFileName(hsRequest, settingVo, k32_strZipFileName);
 					}

 					// k31 is read again as an array so each zip entry can carry its own name.
 					String[] k31_aryFileOriginalName = getParameterValue(hmParameter, "k31");
                     
 					// As above, the first stream slot decides whether paths or streams are zipped,
 					// and the k44 header lines go only with paths.
 					if (aryFileStream[0] == null) {
 						sendZipFileToClient(hsEvent, hsRequest, hsResponse, scApplication, settingVo, hmParameter, k26_aryFilePath, null, k21_aryCustomValue, k31_aryFileOriginalName, k32_strZipFileName, null, k44_strHttpHeader);
 					} else {
 						sendZipFileToClient(hsEvent, hsRequest, hsResponse, scApplication, settingVo, hmParameter, null, aryFileStream, k21_aryCustomValue, k31_aryFileOriginalName, k32_strZipFileName, aryFileStreamLength, null);
 					}
 				}
                  
				// The end event runs after the send call returns, and only in this branch; a
				// failure there is reported with code 100, the same as the first event.
				if (hsEvent != null) {
					try {
						EventVo eventVo = new EventVo();
						eventVo.setRequest(hsRequest);
						eventVo.setResponse(hsResponse);
						eventVo.setDownloadFilePath(k26_aryFilePath);
						eventVo.setDownloadCustomValue(k21_aryCustomValue);
						eventVo.setCustomObject(settingVo.getCustomObject());
						
						hsEvent.executeDownloadEndEventExec(eventVo);
					} catch (Exception ex) {
						logExec(hsEvent, settingVo, "ERROR", "executeDownloadEndEvent Exception : " + ex.toString());
                         
						String sTempResponseText = "100|executeDownloadEndEvent Exception : " + ex.getMessage();
						hsResponse.setStatus(500);
						if (strRuntimes.equals("html5") == false) {
							hsResponse.addHeader("X-raon-err", sTempResponseText);
						} else {
							if (strRuntimes.equals("html5") && RaonUtils.getNullOrEmpty(k12_strGuid) == false && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || strDownloadSizeCheck.equals("0") == false)) {
 								if (strDownloadStatusSave.equals("session")) {
 									scApplication.setAttribute(k12_strGuid, "F|0|" + sTempResponseText);
 								} else if (strDownloadStatusSave.equals("file")) {
 									downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|" + sTempResponseText);
 								}
 							}
 						}
                         return "";
                     }
                 }
             }
             
			logExec(hsEvent, settingVo, "INFO", "File download OK");
			return "";
         } catch (Exception ex) {
			// Builds a location note from the top three stack frames, deepest caller first. Three
			// frames give "C2 m2 line:n2 C1 m1 line:n1 C0 m0 line:n0", where 0 is the frame that
			// threw; shorter traces use what exists.
			StackTraceElement[] stackFrame = ex.getStackTrace();
			String strAddClassInfo = "";
			if(stackFrame.length > 2){
				strAddClassInfo += stackFrame[2].getClassName() + " " + stackFrame[2].getMethodName() + " line:" + stackFrame[2].getLineNumber();
			}
			if(stackFrame.length > 1){
				if(!strAddClassInfo.equals("")) strAddClassInfo += " ";
				strAddClassInfo += stackFrame[1].getClassName() + " " + stackFrame[1].getMethodName() + " line:" + stackFrame[1].getLineNumber();
			}
			if(stackFrame.length > 0){
				if(!strAddClassInfo.equals("")) strAddClassInfo += " ";
				strAddClassInfo += stackFrame[0].getClassName() + " " + stackFrame[0].getMethodName() + " line:" + stackFrame[0].getLineNumber();
			}
			
			// The full list of requested paths is printed with Arrays.toString, and "NULL" is
			// printed when k26 was absent.
			if (k26_aryFilePath != null) {
				logExec(hsEvent, settingVo, "ERROR", "Download Request Error - " + strAddClassInfo + " - " + ex.toString() +  " : FilePath - " + Arrays.toString(k26_aryFilePath));
			} else {
				logExec(hsEvent, settingVo, "ERROR", "Download Request Error - " + strAddClassInfo + " - " + ex.toString() + " : FilePath - NULL");
             }

			// Any other exception becomes code 500, reported in the same two ways as the checks
			// above.
			String sTempResponseText = "500|Download Request Error Exception : " + ex.getMessage();
			hsResponse.setStatus(500);
			if (strRuntimes.equals("html5") == false) {
				hsResponse.addHeader("X-raon-err", sTempResponseText);
			} else {
				if (strRuntimes.equals("html5") && RaonUtils.getNullOrEmpty(k12_strGuid) == false && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || strDownloadSizeCheck.equals("0") == false)) {
					if (strDownloadStatusSave.equals("session")) {
						scApplication.setAttribute(k12_strGuid, "F|0|" + sTempResponseText);

					} else if (strDownloadStatusSave.equals("file")) {
						downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|" + sTempResponseText);
					}
				}
			}
 			return "";
 		}
 	}

	/**
	 * True only for a non-empty name that is neither "." nor ".." and contains no '/', '\\' or NUL
	 * character. "a.b" passes; "", "..", "x/y" and "x\\y" fail.
	 */
	private static boolean isSinglePathName(String strName) {
		return strName != null && strName.length() > 0
				&& strName.equals(".") == false && strName.equals("..") == false
				&& strName.indexOf('/') < 0 && strName.indexOf('\\') < 0 && strName.indexOf('\0') < 0;
	}
 
}
