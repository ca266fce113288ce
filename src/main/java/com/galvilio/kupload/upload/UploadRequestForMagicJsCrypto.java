/*
 * Stores one uploaded chunk or single-request file whose body arrives encrypted, and builds the
 * text response for it. The constructor keeps the servlet request and response, the event handler,
 * the settings and the parsed parameter map, and Run reads every input from these. Run checks the
 * request and the target path, then recovers an ARIA key with the configured RSA private key. It
 * decrypts, and optionally base64-decodes and decompresses, the FilePart stored under "objPart",
 * and writes the result at the requested offset. It can also compute an HMAC-SHA256 check, keep
 * resume markers, and run size, extension and event steps. Failures are sent as "[FAIL]" plus text
 * passed through getEncryptStringCommon, and most replies pass through getResponseString.
 */
package com.galvilio.kupload.upload;

import com.dreamsecurity.jcaos.jce.provider.JCAOSProvider;
import com.dreamsecurity.jcaos.pkcs.PKCS8;
import com.dreamsecurity.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.dreamsecurity.jcaos.util.FileUtil;
import com.dreamsecurity.jcaos.util.encoders.Hex;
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
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;
import jcifs.smb.SmbRandomAccessFile;

/**
 * Each instance holds the objects of one request, set in the constructor; Run uses them and does
 * not reassign them.
 */
@SuppressWarnings("deprecation")
public class UploadRequestForMagicJsCrypto extends CommonUtils {
	private HttpServletRequest hsRequest = null;
	private HttpServletResponse hsResponse = null;
	private EventClass hsEvent = null;
	private SettingVo settingVo = null;
	/**
	 * Values parsed from the request, keyed by short codes such as "k12" or "krv", plus
	 * "secureMode", "secureKey", the FilePart under "objPart" and the MultipartParser under
	 * "objParser". Run changes this map in the PoC branch.
	 */
	private HashMap<String, Object> hmParameter = null;

	/**
	 * Keeps the given references as they are, with no checks. Run skips both upload event hooks
	 * when pEvent is null.
	 */
	public UploadRequestForMagicJsCrypto(HttpServletRequest pRequest, HttpServletResponse pResponse, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter) {
		hsRequest = pRequest;
		hsResponse = pResponse;
		hsEvent = pEvent;
		settingVo = pSettingVo;
		hmParameter = pParameter;
	}

	/**
	 * Returns the whole response string for this request. Exceptions that the inner handlers do
	 * not catch reach the outer catch, which logs up to three stack frames and answers with a 500
	 * failure.
	 */
	@SuppressWarnings("resource")
	public String Run() throws Exception {
		try {
			boolean bIsCancel = false;
			boolean bIsCatch = false;

			// 0. RequestValidation
			String krv_strRequestValidation = (String) hmParameter.get("krv");
			// A non-empty krv starts two checks. An empty krv is rejected with 402 only when the
			// settings force validation.
			if (!RaonUtils.getNullOrEmpty(krv_strRequestValidation)) {
				String strUserAgent = hsRequest.getHeader("User-Agent");

				// In the "agent" runtime the User-Agent, upper-cased, must begin at index 0 with
				// the literal tested here. A missing header fails as well.
				if (settingVo.getRuntimes().equals("agent") && (RaonUtils.getNullOrEmpty(strUserAgent) || strUserAgent.toUpperCase().indexOf("RAONKDEXT5") != 0)) {
					logExec(hsEvent, settingVo, "ERROR", "UserAgent Check - strUserAgent : " + strUserAgent + " , strRequestValidation : " + krv_strRequestValidation);
					return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("400|Upload request validation failed", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
				}

				String strNowDate = CommonUtils.getDateUTC();
				// krv and the current UTC value are both parsed as long and compared as numbers,
				// so krv acts as an expiry. An equal value passes. A value that is not numeric
				// throws, and the outer catch answers with 500.
				if (Long.parseLong(krv_strRequestValidation) < Long.parseLong(strNowDate)) {
					logExec(hsEvent, settingVo, "ERROR", "Request Validation Check - strRequestValidation : " + krv_strRequestValidation + " , strNowDate : " + strNowDate);
					return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("401|Upload request validation failed", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
				}
			} else if (settingVo.getUseForceRequestValidation()) {
				logExec(hsEvent, settingVo, "ERROR", "Request Validation Server Force - strRequestValidation : " + krv_strRequestValidation);
				return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("402|Upload request validation failed", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
			}

			// This flag decides, for every file operation below, whether jcifs SmbFile with
			// ntlmAuth or java.io.File is used.
			boolean bNtlmUse = settingVo.getNtlmUse();
			NtlmPasswordAuthentication ntlmAuth = settingVo.getNtlmAuth();

			String strShareValue = "";

			// 1. Get temp folder
			String strPathChar = settingVo.getPathChar();
			String strTempPath = settingVo.getTempPath();

			// 2. Check Monitor ServerID
			if (settingVo.getUseMonitor()) {
				String strServerId = settingVo.getMonitorServerId();
				if (RaonUtils.getNullOrEmpty(strServerId)) {
					strServerId = "[basic]";
					try {
						Class<?> monitorDBManagerClass = Class.forName("com.galvilio.kupload.monitor.db.DBManager");
						if (null != monitorDBManagerClass) {
							strServerId = new MonitorGetServerId().Run();
							if (RaonUtils.getNullOrEmpty(strServerId)) {
								strServerId = "[basic]";
							}
						}
					} catch (ClassNotFoundException cnfe) {
						strServerId = "[basic]";
					} catch (Exception e) {
						strServerId = "[basic]";
					}
				} else if (strServerId.equals("[hostname]") || strServerId.equals("#hostname#")) {
					try {
						strServerId = InetAddress.getLocalHost().getHostName();
					} catch (Exception e) {
						strServerId = "[basic]";
					}
				}

				String strTransferId = (String) hmParameter.get("km00");
				// The marker path is built from tempPath, the server id and km00. For example id
				// "S1" and km00 "T9" give tempPath/S1.T9/S1.T9 plus strTempSuffix. If that file is
				// missing, the response is 210 and the X-raon-err header is added.
				String strValidKeyFolderPath = strTempPath + strPathChar + strServerId + "." + strTransferId;
				String strValidKeyFilePath = strValidKeyFolderPath + strPathChar + strServerId + "." + strTransferId + StaticVariables.strTempSuffix;
				if ((bNtlmUse && !RaonFileUtils.getExist(new SmbFile(strValidKeyFilePath, ntlmAuth))) || (!bNtlmUse && !RaonFileUtils.getExist(new File(strValidKeyFilePath)))) {
					logExec(hsEvent, settingVo, "ERROR",
							"The current transfer request is an invalid transfer request - ServerId : " + strServerId + ", TrasnferId : " + strTransferId);
					hsResponse.addHeader("X-raon-err", "210|The current transfer request is an invalid transfer request");
					return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(
							"210|The current transfer request is an invalid transfer request - ServerId : " + strServerId, (String) hmParameter.get("secureMode"),
							(String) hmParameter.get("secureKey"), true));
				}
			}

			String k23_strHtml4Flag = (String) hmParameter.get("k23"); // HTML4Flage
			String strTempFolder = "";

			boolean bPocTestFlag = false;
			// When the configured PoC parameter is present and non-empty, its value replaces k12
			// (the guid used for temp names). For HTML4 requests with k23 "1", k15 is also set to
			// "GUID".
			if (!RaonUtils.getNullOrEmpty(settingVo.getPocTestParameterName()) && hmParameter.containsKey(settingVo.getPocTestParameterName())
					&& !RaonUtils.getNullOrEmpty(hmParameter.get(settingVo.getPocTestParameterName()))) {
				bPocTestFlag = true;
				hmParameter.remove("k12");
				hmParameter.put("k12", (String) hmParameter.get(settingVo.getPocTestParameterName()));

				if (!RaonUtils.getNullOrEmpty(k23_strHtml4Flag) && k23_strHtml4Flag.equals("1")) {
					hmParameter.remove("k15");
					hmParameter.put("k15", "GUID");
				}
			}

			String k12_strGuid = (String) hmParameter.get("k12");
			String k04_strCompressMode = (String) hmParameter.get("k04");
			boolean bCompressFlag = false;
			// Any non-empty k04 sets the flag. Buffering for decompression later also needs k04 to
			// parse as an int below 10, and a value that does not parse throws.
			if (!RaonUtils.getNullOrEmpty(k04_strCompressMode)) {
				bCompressFlag = true;
			}

			String k19_strFileStartPos = (String) hmParameter.get("k19"); // 저장 파일 시작
																			// 위치
			long k19_lFileStartPos = 0;
			// The offset in the target file where this chunk is written. It stays 0 when k19 is
			// absent.
			if (!RaonUtils.getNullOrEmpty(k19_strFileStartPos)) {
				k19_lFileStartPos = Long.parseLong(k19_strFileStartPos);
			}

			logExec(hsEvent, settingVo, "INFO", "lFileStartPos : " + k19_lFileStartPos);

			String k27_strPartNumber = (String) hmParameter.get("k27");

			String k26_strFilePath = (String) hmParameter.get("k26"); // File
																		// Full
																		// Path

			if (bPocTestFlag) {
				String strPocTestParameteValue = (String) hmParameter.get(settingVo.getPocTestParameterName());
				String strExtension = RaonUtils.getFileExtensionEx(k26_strFilePath);

				int iIndexTemp1 = k26_strFilePath.lastIndexOf("\\");
				int iIndexTemp2 = k26_strFilePath.lastIndexOf("/");

				if (iIndexTemp1 > iIndexTemp2) {
					k26_strFilePath = k26_strFilePath.substring(0, (iIndexTemp1 + 1)) + strPocTestParameteValue + strExtension;
				} else {
					k26_strFilePath = k26_strFilePath.substring(0, (iIndexTemp2 + 1)) + strPocTestParameteValue + strExtension;
				}
			}

			logExec(hsEvent, settingVo, "INFO", "strFilePath : " + k26_strFilePath);

			// The per-guid temp folder is used only in chunk mode (k23 empty or "0"). For HTML4,
			// strTempFolder stays "", so the temp and rewrite names below have no folder prefix.
			if (RaonUtils.getNullOrEmpty(k23_strHtml4Flag) || k23_strHtml4Flag.equals("0")) {
				strTempFolder = getTempFolder(hsEvent, settingVo, strTempPath, k12_strGuid) + strPathChar;
			}

			// In chunk mode this temp file must already exist (checked below) and is deleted when
			// the integrity check fails.
			String strTempFilePath = strTempFolder + k12_strGuid + StaticVariables.strTempSuffix;

			// 3. Original File Name
			String strNewFileLocation = "";

			// Error 처리(CustomError)
			CustomError objCustomError = null;

			String k14_strOriginalFileName = (String) hmParameter.get("k14");
			// File Index
			String k20_strFileIndex = (String) hmParameter.get("k20");
			// Custom Value
			String k21_strCustomValue = (String) hmParameter.get("k21");

			String strExistFlag = "0";
			boolean bSkipFlag = false;

			// k23 "1" means the whole file comes in this request and its location is computed on
			// the server. Other non-"0" values skip both the location lookup and the temp-file
			// check, so strNewFileLocation stays "".
			if (!RaonUtils.getNullOrEmpty(k23_strHtml4Flag) && !k23_strHtml4Flag.equals("0")) {
				if (k23_strHtml4Flag.equals("1")) {
					// The result has the form "location|existFlag", split on strVertical, where
					// existFlag "1" means a file is already there. The error form is
					// "error|code|message". Index [1] is read before the empty check, so the
					// returned string must contain the separator.
					strNewFileLocation = getFileLocationInfo(hsEvent, settingVo, hmParameter, hsRequest, true, k12_strGuid);

					strExistFlag = strNewFileLocation.split(StaticVariables.strVertical)[1];
					strNewFileLocation = strNewFileLocation.split(StaticVariables.strVertical)[0];
					if (RaonUtils.getNullOrEmpty(strNewFileLocation)) {
						logExec(hsEvent, settingVo, "ERROR", "The file location is null or empty - NewFileLocation : " + strNewFileLocation);
						return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("005|The file location is null or empty",
								(String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
					} else if (strNewFileLocation.indexOf("error") == 0) {
						String ErrorInfo[] = strNewFileLocation.split("\\|");
						logExec(hsEvent, settingVo, "ERROR", "Error : " + ErrorInfo[2]);
						return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]"
								+ getEncryptStringCommon(ErrorInfo[1] + "|" + ErrorInfo[2], (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
					}

					logExec(hsEvent, settingVo, "INFO", "strNewFileLocation : " + strNewFileLocation);

					// The before-upload event runs only when a handler exists. The path is first
					// converted to the platform separator so the handler sees native form, and the
					// original is kept to detect a change.
					if (hsEvent != null) {
						String strBeforeNewfilelocation = strNewFileLocation;

						if (StaticVariables.strPathChar.equals("/")) {
							strNewFileLocation = strNewFileLocation.replaceAll("\\\\", "/");
						} else if (StaticVariables.strPathChar.equals("\\")) {
							strNewFileLocation = getBackslashReplace(strNewFileLocation);
						}

						// BeforeUploadEventExec
						try {
							if (k21_strCustomValue == null) {
								k21_strCustomValue = "";
							}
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

							// The handler may change the location and set a custom error, a skip
							// flag and a share value. The share value is passed on to the
							// after-upload event.
							hsEvent.beforeUploadEventExec(parameterVo);

							strNewFileLocation = parameterVo.getNewFileLocation();
							objCustomError = parameterVo.getCustomError();
							bSkipFlag = parameterVo.getSkipFlag();
							strShareValue = parameterVo.getShareValue();
						} catch (Exception ex) {
							logExec(hsEvent, settingVo, "ERROR", "beforeUploadEvent Exception : " + ex.toString());
							String sTempResponseText = "100|beforeUploadEvent Exception : " + ex.getMessage();
							return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(sTempResponseText,
									(String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
						}

						// Unless the path starts with two backslashes (a UNC share path), every
						// backslash becomes "/" again.
						if (strNewFileLocation.indexOf("\\\\") != 0) {
							strNewFileLocation = strNewFileLocation.replaceAll("\\\\", "/");
						}

						// A location the handler changed is run through
						// beforeUploadEventPathChange, which returns a new "location|existFlag"
						// pair in the same format as above.
						if (!strBeforeNewfilelocation.equals(strNewFileLocation)) {
							strNewFileLocation = beforeUploadEventPathChange(settingVo, hmParameter, strNewFileLocation, true);

							strExistFlag = strNewFileLocation.split(StaticVariables.strVertical)[1];
							strNewFileLocation = strNewFileLocation.split(StaticVariables.strVertical)[0];
						}

						// With extension removal on, the existing-file delete below targets the
						// name without its extension. The extension of k14 is then added back for
						// writing. For example "/d/a.txt" is checked as "/d/a", and the new file
						// is written as "/d/a" plus that extension.
						if (settingVo.getRemoveUploadedFileExtension()) {
							int iExtensionGubun = strNewFileLocation.lastIndexOf(".");
							if (iExtensionGubun > -1) {
								strNewFileLocation = strNewFileLocation.substring(0, iExtensionGubun);
							}
						}

						// An existing file at the target is deleted before the overwrite unless
						// the handler asked to skip it. In that skip case the write step below is
						// also bypassed.
						if (strExistFlag.equals("1") && !bSkipFlag) {
							if (bNtlmUse) {
								RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
							} else {
								RaonFileUtils.execDelete(new File(strNewFileLocation));
							}
						}

						if (settingVo.getRemoveUploadedFileExtension()) {
							strNewFileLocation = strNewFileLocation + RaonUtils.getFileExtensionEx(k14_strOriginalFileName);
						}

						// --- Custom Error 체크
						if (objCustomError != null) {
							String sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
							logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);

							sTempResponseText = "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
							return CommonUtils.getResponseString(hsRequest, hmParameter, sTempResponseText);
						}
					}
				}
			} else {
				// Temp file exist check
				if ((bNtlmUse && !new SmbFile(strTempFilePath, ntlmAuth).exists()) || (!bNtlmUse && !new File(strTempFilePath).exists())) {
					logExec(hsEvent, settingVo, "ERROR", "Not found temp file on server - strTempFilePath : " + strTempFilePath);
					return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]"
							+ getEncryptStringCommon("029|Not found temp file on server", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
				}

				// In chunk mode the data is written straight to the client-supplied k26 path,
				// after the validators below have checked it.
				strNewFileLocation = k26_strFilePath;
			}

			// ------ File Path validation ------//
			String strCheckFilePathReturnValue = checkFilePath(hsEvent, settingVo, strNewFileLocation);
			if (!RaonUtils.getNullOrEmpty(strCheckFilePathReturnValue)) {
				return CommonUtils.getResponseString(hsRequest, hmParameter,
						"[FAIL]" + getEncryptStringCommon(strCheckFilePathReturnValue, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
			}

			// ------ File Name validation ------//
			String strFileName = "";
			if (bNtlmUse) {
				strFileName = new SmbFile(strNewFileLocation, ntlmAuth).getName();
			} else {
				strFileName = (new File(strNewFileLocation)).getName();
			}

			String strCheckFileNameReturnValue = checkUploadFileName(hsEvent, settingVo, strFileName);
			if (!RaonUtils.getNullOrEmpty(strCheckFileNameReturnValue)) {
				return CommonUtils.getResponseString(hsRequest, hmParameter,
						"[FAIL]" + getEncryptStringCommon(strCheckFileNameReturnValue, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
			}

			// ------ Directory Path validation -------//
			String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(hsEvent, settingVo, strNewFileLocation, "U");
			if (!RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue)) {
				return CommonUtils.getResponseString(hsRequest, hmParameter,
						"[FAIL]" + getEncryptStringCommon(strAllowDirectoryPathCheckReturnValue, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
			}

			// 4.5. hash(sha256) TMP parameter generate
			String strResultMessage = "";
			String strHashMac = "";
			Mac sha256_HMAC = null;

			byte[] buffer = new byte[StaticVariables.iBufferSize];
			int iBufferLength = StaticVariables.iBufferSize;
			long lMultipartLength = 0;

			// The HMAC secret is the first 11 characters of the server version, or of secureKey
			// when one is given. A secureKey shorter than 11 characters makes substring throw.
			String strSecret = StaticVariables.strServerVersion.substring(0, 11);
			if (!RaonUtils.getNullOrEmpty((String) hmParameter.get("secureKey"))) {
				strSecret = ((String) hmParameter.get("secureKey")).substring(0, 11);
			}

			// Writing is bypassed only when k23 is set and not "0", a file already existed (flag
			// "1") and the event set the skip flag. Every other combination writes.
			if (RaonUtils.getNullOrEmpty(k23_strHtml4Flag) || k23_strHtml4Flag.equals("0") || !strExistFlag.equals("1") || !bSkipFlag) {
				// For HTML4 the parent folder is created if needed. It is cut at the last "/", or
				// at the last backslash for UNC paths, so the path must contain that separator.
				if (!RaonUtils.getNullOrEmpty(k23_strHtml4Flag) && k23_strHtml4Flag.equals("1")) {
					// Real file path directory create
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

					// Directory Check
					if (bNtlmUse) {
						SmbFile file = new SmbFile(strNewFolderLocation, ntlmAuth);
						if (!RaonFileUtils.getExist(file)) {
							logExec(hsEvent, settingVo, "ERROR", "Not found directory on server - NewFolderLocation : " + strNewFolderLocation);
							return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("error|008|Not found directory on server",
									(String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
						}
					} else {
						File file = new File(strNewFolderLocation);
						if (!RaonFileUtils.getExist(file)) {
							logExec(hsEvent, settingVo, "ERROR", "Not found directory on server - NewFolderLocation : " + strNewFolderLocation);
							return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("error|008|Not found directory on server",
									(String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
						}
					}
				}

				// In chunk mode with this setting, the chunk is written to k26 plus strTempSuffix.
				// Later reads of strNewFileLocation use that suffixed name too.
				if (settingVo.getUseUploadingFileNameSuffixAdd() && (RaonUtils.getNullOrEmpty(k23_strHtml4Flag) || k23_strHtml4Flag.equals("0"))) {
					strNewFileLocation += StaticVariables.strTempSuffix;
				}

				FilePart filePart = (FilePart) hmParameter.get("objPart");

				boolean bRaonkEncoded = false;
				// Any non-empty RAONK-Encoded header makes the body go through base64 decoding
				// before decryption.
				if (!RaonUtils.getNullOrEmpty(hsRequest.getHeader("RAONK-Encoded"))) {
					logExec(hsEvent, settingVo, "INFO", "Header : RAONK-Encoded - " + hsRequest.getHeader("RAONK-Encoded"));
					bRaonkEncoded = true;
				}

				// 5. Save File
				String k05_strResumeMode = (String) hmParameter.get("k05");
				// Append Upload
				String k50_strUseAppendUpload = (String) hmParameter.get("k50");

				/* ---------- Decrypt ---------- */
				Cipher cipher = null;
				// With k50 "1" (append upload), no cipher is set up, and the bytes are appended to
				// the end of the file as received, ignoring k19. Every other value decrypts.
				if (RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) || !k50_strUseAppendUpload.equals("1")) {
					try {
						// A provider install failure is only logged. If the "JCAOS" provider is
						// then unavailable, Cipher.getInstance below throws and the outer catch
						// answers with 500.
						JCAOSProvider.installProvider(false);
					} catch (Exception ex) {
						logExec(hsEvent, settingVo, "ERROR", "installProvider error - " + ex.toString());
					}

					/* ---------- Decrypt Param ---------- */
					// Encrypt key - RSA - temp
					String k54_strCipherKey = (String) hmParameter.get("k54");

					// Encrypt symmetric key - Aria - temp
					int keyLen = 16;
					int ivLen = 16;

					/* ---------- Decrypt Setting ---------- */
					byte[] kmPri = null;
					String strCustomEncryptKeyPath = settingVo.getCustomEncryptKeyPath();
					String strCustomEncryptKeyString = settingVo.getCustomEncryptKeyString();
					// A configured key file path wins over the key string. If neither is set,
					// kmPri stays null.
					if (!RaonUtils.getNullOrEmpty(strCustomEncryptKeyPath)) {
						kmPri = FileUtil.read(settingVo.getCustomEncryptKeyPath());
					} else if (!RaonUtils.getNullOrEmpty(strCustomEncryptKeyString)) {
						kmPri = strCustomEncryptKeyString.getBytes();
					}

					String strPasswd = settingVo.getCustomEncryptPassword();
					PKCS8PrivateKeyInfo priKey = null;
					// With a password, the key bytes are treated as encrypted PKCS#8 and
					// decrypted. Without one, they are parsed as plain PKCS#8.
					if (!RaonUtils.getNullOrEmpty(strPasswd)) {
						PKCS8 pkcs8 = new PKCS8(strPasswd.getBytes());
						priKey = pkcs8.decrypt(kmPri);
					} else {
						priKey = PKCS8PrivateKeyInfo.getInstance(kmPri);
					}

					/* ---------- Decrypt symmetric key(ARIA) ---------- */
					// Decrypt symmetric key(RSA)
					cipher = Cipher.getInstance(priKey.getPrivateKey().getAlgorithm() + "/NONE" + "/OAEP", "JCAOS");
					cipher.init(Cipher.DECRYPT_MODE, priKey.getPrivateKey());

					// Decrypt E2E encrypt key(ARIA)
					byte[] cipherKey = Hex.decode(k54_strCipherKey);
					cipher.update(cipherKey);
					byte keyData[] = cipher.doFinal();

					// Make symmetric key & IV
					byte symKey[] = new byte[keyLen];
					byte symIv[] = new byte[ivLen];
					System.arraycopy(keyData, 0, symKey, 0, keyLen);
					System.arraycopy(keyData, keyLen, symIv, 0, ivLen);

					SecretKey key = new SecretKeySpec(symKey, "ARIA");
					IvParameterSpec iv = new IvParameterSpec(symIv);

					// The same variable now holds the ARIA CBC decryptor with PKCS5 padding that
					// the write loop feeds.
					cipher = Cipher.getInstance("ARIA/CBC/PKCS5Padding");
					cipher.init(Cipher.DECRYPT_MODE, key, iv);
				}

				String k03_strFileDateIntegrity = (String) hmParameter.get("k03");
				// k03 "1" turns on the HMAC-SHA256 integrity check. The MAC is fed every byte
				// written for this chunk.
				if (!RaonUtils.getNullOrEmpty(k03_strFileDateIntegrity) && k03_strFileDateIntegrity.equals("1")) {
					sha256_HMAC = Mac.getInstance("HmacSHA256");

					SecretKeySpec secretKeySpecyIntegrity = new SecretKeySpec(strSecret.getBytes("UTF-8"), "HmacSHA256");

					sha256_HMAC.init(secretKeySpecyIntegrity);

					// When resuming (k19x given and below k19), the bytes already in the file from
					// k19x to k19-1 are fed to the MAC first, so the final MAC covers k19x to the
					// end. For example k19x 0 and k19 4096 pre-hash bytes 0 to 4095.
					if (!RaonUtils.getNullOrEmpty(hmParameter.get("k19x")) && sha256_HMAC != null) {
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

								is_rhash.skip(lResumeFileStartPos);

								byte buffer_rhash[] = null;
								buffer_rhash = new byte[StaticVariables.iBufferSize];
								int iBufferLength_rhash = StaticVariables.iBufferSize;

								int iReadBytes_rhash = 0;
								long lReadTotalBytes_rhash = 0;

								while (true) {
									// The read length is clamped to the bytes left. If 10 bytes
									// remain and the buffer is larger, one read of 10 is made,
									// then the length becomes 0 and the loop ends. A -1 from read
									// also ends it early.
									if (lResumeFileTotalSize - lReadTotalBytes_rhash < iBufferLength_rhash) {
										iBufferLength_rhash = (int) (lResumeFileTotalSize - lReadTotalBytes_rhash);
									}

									if (iBufferLength_rhash == 0)
										break;

									if ((iReadBytes_rhash = is_rhash.read(buffer_rhash, 0, iBufferLength_rhash)) == -1)
										break;

									lReadTotalBytes_rhash += iReadBytes_rhash;
									sha256_HMAC.update(buffer_rhash, 0, iReadBytes_rhash);
								}
							} catch (Exception ex) {
								logExec(hsEvent, settingVo, "ERROR", "Error : " + ex.toString());
								strResultMessage = "[FAIL]"
										+ getEncryptStringCommon("500|" + ex.toString(), (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
							} finally {
								is_rhash.close();

								if (bNtlmUse) {
									sfis_rhash.close();
								} else {
									fis_rhash.close();
								}
							}
						}
					}
				}

				// The chunk is written only when the resume pre-hash raised no error.
				if (RaonUtils.getNullOrEmpty(strResultMessage)) {
					long lWriteMultipartLength = 0;

					SmbRandomAccessFile sraf = null;
					RandomAccessFile raf = null;

					SmbFileOutputStream sfos = null;
					FileOutputStream fos = null;

					Base64InputStream b64in = null;

					BufferedInputStream bin = null;
					BufferedOutputStream bout = null;

					SmbRandomAccessFile sraf_rewrite = null;
					RandomAccessFile raf_rewrite = null;
					FileOutputStream fos_rewrite = null;
					BufferedOutputStream bout_rewrite = null;

					// With SMB, append mode uses an appending output stream. Otherwise a
					// random-access file is used, which seeks to k19 only in chunk mode, so HTML4
					// writes start at 0.
					if (bNtlmUse) {
						SmbFile file = new SmbFile(strNewFileLocation, ntlmAuth);
						if (!RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) && k50_strUseAppendUpload.equals("1")) {
							sfos = new SmbFileOutputStream(file, true);
						} else {
							sraf = new SmbRandomAccessFile(file, "rw");
							if (RaonUtils.getNullOrEmpty(k23_strHtml4Flag) || k23_strHtml4Flag.equals("0")) {
								sraf.seek(k19_lFileStartPos);
							}
						}

						// With the MAC, the real-file check and rewrite all on, a second copy
						// named "rewrite.<guid>.<k19>" is written in the temp folder. It is
						// verified later if the written file fails the check.
						if (sha256_HMAC != null && settingVo.getHashRealFileCheck() && settingVo.getHashFailFileReWrite()) {
							String strRewriteLocation = strTempFolder + "rewrite." + k12_strGuid + "." + Long.toString(k19_lFileStartPos);

							file = new SmbFile(strRewriteLocation, ntlmAuth);
							sraf_rewrite = new SmbRandomAccessFile(file, "rw");
						}
					} else {
						File file = new File(strNewFileLocation);
						if (!RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) && k50_strUseAppendUpload.equals("1")) {
							fos = new FileOutputStream(file, true);
						} else {
							// The output stream is opened on the RandomAccessFile's descriptor, so
							// buffered writes start at the seek position instead of truncating the
							// file.
							raf = new RandomAccessFile(file, "rw");

							if (RaonUtils.getNullOrEmpty(k23_strHtml4Flag) || k23_strHtml4Flag.equals("0")) {
								raf.seek(k19_lFileStartPos);
							}

							fos = new FileOutputStream(raf.getFD());
						}

						bout = new BufferedOutputStream(fos);

						if (sha256_HMAC != null && settingVo.getHashRealFileCheck() && settingVo.getHashFailFileReWrite()) {
							String strRewriteLocation = strTempFolder + "rewrite." + k12_strGuid + "." + Long.toString(k19_lFileStartPos);

							file = new File(strRewriteLocation);
							raf_rewrite = new RandomAccessFile(file, "rw");
							fos_rewrite = new FileOutputStream(raf_rewrite.getFD());
							bout_rewrite = new BufferedOutputStream(fos_rewrite);
						}
					}

					// For compress modes below 10, the decrypted output collects here and is
					// decompressed in one piece after the loop.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					byte[] cipherBuffer = null;
					if (cipher != null) {
						cipherBuffer = new byte[cipher.getOutputSize(iBufferLength)];
					}
					try {
						// The base64 decoder sits under the buffering layer, so the cipher always
						// receives decoded bytes.
						if (bRaonkEncoded) {
							b64in = new Base64InputStream(filePart.getInputStream());
							bin = new BufferedInputStream(b64in);
						} else {
							bin = new BufferedInputStream(filePart.getInputStream());
						}

						int iReadBytes = 0;
						int iCipherBytes = 0;

						// The loop reads one block ahead: the first read is here and each later
						// read is at the bottom, and -1 ends the loop.
						iReadBytes = bin.read(buffer, 0, iBufferLength);
						while (true) {
							if (iReadBytes == -1)
								break;

							// In append mode the block is copied into an array of exactly
							// iReadBytes. That array replaces buffer until the full-size buffer is
							// restored at the end of this branch.
							if (!RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) && k50_strUseAppendUpload.equals("1")) {
								byte[] readBuffer = new byte[iReadBytes];
								System.arraycopy(buffer, 0, readBuffer, 0, iReadBytes);

								buffer = null;
								buffer = readBuffer;

								iReadBytes = buffer.length;
								// lMultipartLength counts the bytes produced for this chunk. Later
								// it sets how many bytes the real-file and rewrite checks read
								// back.
								lMultipartLength += (long) iReadBytes;

								if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
									baos.write(buffer, 0, iReadBytes);
								} else {
									if (bNtlmUse) {
										sfos.write(buffer, 0, iReadBytes);

										if (sha256_HMAC != null && settingVo.getHashRealFileCheck() && settingVo.getHashFailFileReWrite()) {
											sraf_rewrite.write(buffer, 0, iReadBytes);
										}
									} else {
										bout.write(buffer, 0, iReadBytes);

										if (sha256_HMAC != null && settingVo.getHashRealFileCheck() && settingVo.getHashFailFileReWrite()) {
											bout_rewrite.write(buffer, 0, iReadBytes);
										}
									}
									if (sha256_HMAC != null) {
										sha256_HMAC.update(buffer, 0, iReadBytes);
									}
								}

								lWriteMultipartLength += iReadBytes;

								// A new full-size buffer is needed, because the next read asks for
								// iBufferLength bytes and the shortened array could not take them.
								buffer = new byte[StaticVariables.iBufferSize];
							} else {
								byte[] readBuffer = new byte[iReadBytes];
								System.arraycopy(buffer, 0, readBuffer, 0, iReadBytes);

								cipherBuffer = null;
								// update returns null when the input is too short to finish a
								// cipher block. This is turned into an empty array, and those
								// bytes come out of a later update or of doFinal.
								cipherBuffer = cipher.update(readBuffer);
								if (cipherBuffer == null)
									cipherBuffer = new byte[0];
								iCipherBytes = cipherBuffer.length;

								lMultipartLength += (long) iCipherBytes;

								if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
									baos.write(cipherBuffer, 0, iCipherBytes);
								} else {
									if (bNtlmUse) {
										sraf.write(cipherBuffer, 0, iCipherBytes);

										if (sha256_HMAC != null && settingVo.getHashRealFileCheck() && settingVo.getHashFailFileReWrite()) {
											sraf_rewrite.write(cipherBuffer, 0, iCipherBytes);
										}
									} else {
										bout.write(cipherBuffer, 0, iCipherBytes);

										if (sha256_HMAC != null && settingVo.getHashRealFileCheck() && settingVo.getHashFailFileReWrite()) {
											bout_rewrite.write(cipherBuffer, 0, iCipherBytes);
										}
									}

									if (sha256_HMAC != null) {
										sha256_HMAC.update(cipherBuffer, 0, iCipherBytes);
									}
								}

								lWriteMultipartLength += iCipherBytes;
							}

							iReadBytes = bin.read(buffer, 0, iBufferLength);
						}

						// doFinal releases the last block and strips the PKCS5 padding. A padding
						// error goes to the generic catch below as a 500.
						if (RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) || !k50_strUseAppendUpload.equals("1")) {
							cipherBuffer = null;
							cipherBuffer = cipher.doFinal();
							iCipherBytes = cipherBuffer.length;

							lMultipartLength += iCipherBytes;

							if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
								baos.write(cipherBuffer, 0, iCipherBytes);
							} else {
								if (bNtlmUse) {
									sraf.write(cipherBuffer, 0, iCipherBytes);

									if (sha256_HMAC != null && settingVo.getHashRealFileCheck() && settingVo.getHashFailFileReWrite()) {
										sraf_rewrite.write(cipherBuffer, 0, iCipherBytes);
									}
								} else {
									bout.write(cipherBuffer, 0, iCipherBytes);
									bout.flush();

									if (sha256_HMAC != null && settingVo.getHashRealFileCheck() && settingVo.getHashFailFileReWrite()) {
										bout_rewrite.write(cipherBuffer, 0, iCipherBytes);
										bout_rewrite.flush();
									}
								}

								if (sha256_HMAC != null) {
									sha256_HMAC.update(cipherBuffer, 0, iCipherBytes);
								}
							}

							lWriteMultipartLength += iCipherBytes;
						}

						// Mode "1" uses inflate, "2" GZip and "3" Zip, on the whole buffered
						// chunk. The mode must be one of these three, because decompressBuffer is
						// used right after.
						if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
							byte[] decompressBuffer = null;

							if (k04_strCompressMode.equals("1")) {
								decompressBuffer = decompressByteArrayInflate(hsEvent, settingVo, baos.toByteArray());
							} else if (k04_strCompressMode.equals("2")) {
								decompressBuffer = decompressByteArrayGZip(hsEvent, settingVo, baos.toByteArray());
							} else if (k04_strCompressMode.equals("3")) {
								decompressBuffer = decompressByteArrayZip(hsEvent, settingVo, baos.toByteArray());
							}

							int iDecompressBytes = decompressBuffer.length;
							// The recorded length becomes the decompressed size, since that is
							// what reaches the file and the MAC.
							lMultipartLength = iDecompressBytes;

							if (bNtlmUse) {
								// sraf is null only in append mode, so the appending SMB stream
								// takes the data.
								if (sraf != null) {
									sraf.write(decompressBuffer, 0, iDecompressBytes);
								} else {
									sfos.write(decompressBuffer, 0, iDecompressBytes);
								}

								if (sha256_HMAC != null && settingVo.getHashRealFileCheck() && settingVo.getHashFailFileReWrite()) {
									sraf_rewrite.write(decompressBuffer, 0, iDecompressBytes);
								}
							} else {
								bout.write(decompressBuffer, 0, iDecompressBytes);

								if (sha256_HMAC != null && settingVo.getHashRealFileCheck() && settingVo.getHashFailFileReWrite()) {
									bout_rewrite.write(decompressBuffer, 0, iDecompressBytes);
								}
							}

							if (sha256_HMAC != null) {
								sha256_HMAC.update(decompressBuffer, 0, iDecompressBytes);
							}

							decompressBuffer = null;
						}
					} catch (IOException ex) {
						bIsCancel = true;
						bIsCatch = true;
						// In buffered decompress mode the collected chunk may be large, so garbage
						// collection is requested after the abort.
						if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
							System.gc();
						}

						logExec(hsEvent, settingVo, "ERROR", "Cancel - unexpected end of part");
						strResultMessage = "[FAIL]" + getEncryptStringCommon("777|Unexpected end of part", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
					} catch (Exception ex) {
						logExec(hsEvent, settingVo, "ERROR", "Error : " + ex.toString());
						strResultMessage = "[FAIL]"
								+ getEncryptStringCommon("500|" + ex.toString(), (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
					} finally {
						// Writers close in the order they were layered: buffered stream, then file
						// stream, then the random-access file that owns the descriptor.
						if (bNtlmUse) {
							if (!RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) && k50_strUseAppendUpload.equals("1")) {
								sfos.close();
							} else {
								sraf.close();
							}

							if (sha256_HMAC != null && settingVo.getHashRealFileCheck() && settingVo.getHashFailFileReWrite()) {
								sraf_rewrite.close();
							}
						} else {
							bout.close();
							fos.close();

							if (RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) || !k50_strUseAppendUpload.equals("1")) {
								raf.close();
							}

							if (sha256_HMAC != null && settingVo.getHashRealFileCheck() && settingVo.getHashFailFileReWrite()) {
								bout_rewrite.close();
								fos_rewrite.close();
								raf_rewrite.close();
							}
						}

						if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
							baos.close();
							baos = null;
						}

						if (!bIsCancel) {
							bin.close();
						}

						if (bRaonkEncoded) {
							b64in.close();
						}

						buffer = null;
						cipherBuffer = null;

						// 6. Resume File Write
						if (!RaonUtils.getNullOrEmpty(k05_strResumeMode) && k05_strResumeMode.equals("1")) {
							int iIndex = -1;

							if (bNtlmUse) {
								// The SMB folder URL must end in "/" to be listed, so one is added
								// when missing.
								SmbFile[] childFile = RaonFileUtils.getListFiles(new SmbFile(strTempFolder + ((strTempFolder.substring(strTempFolder.length() - 1).equals("/")) ? "" : "/"), ntlmAuth),
										"resume.");
								for (int i = 0; i < childFile.length; i++) {
									if (childFile[i].isFile()) {
										String strName = childFile[i].getName();
										strName = strName.substring(7);

										String[] spName = strName.split("\\^");
										if (spName[0].equals(k27_strPartNumber)) {
											iIndex = i;
											break;
										}
									}
								}

								// After a cancel, the recorded length is the written count minus
								// iBufferSizeResumeCorrection, plus k19 minus k19x when resuming.
								// For example 3000 written, k19x 1000 and k19 5000 give 3000 minus
								// the correction plus 4000. A new marker is made only if the
								// result is positive.
								if (bIsCatch) {
									lWriteMultipartLength -= StaticVariables.iBufferSizeResumeCorrection;

									if (!RaonUtils.getNullOrEmpty(hmParameter.get("k19x"))) {
										lWriteMultipartLength += (k19_lFileStartPos - Long.parseLong((String) hmParameter.get("k19x")));
									}

									if (0 < lWriteMultipartLength) {
										if (iIndex != -1) {
											childFile[iIndex].delete();
										}

										SmbFile file = new SmbFile(strTempFolder + "resume." + k27_strPartNumber + "^" + lWriteMultipartLength + StaticVariables.strResumeTempSuffix, ntlmAuth);
										SmbRandomAccessFile raf_resume = null;

										try {
											raf_resume = new SmbRandomAccessFile(file, "rw");
											raf_resume.setLength(0);
										} catch (Exception ex2) {
											// A failure creating the marker is rethrown from the
											// finally block. It reaches the outer catch and
											// replaces any result already set.
											throw new Exception(ex2.toString());
										} finally {
											if (raf_resume != null) {
												raf_resume.close();
											}
										}
									}
								} else {
									// A chunk that finished without a cancel removes its old
									// resume marker.
									if (iIndex != -1) {
										childFile[iIndex].delete();
									}
								}
							} else {
								File[] childFile = RaonFileUtils.getListFiles(new File(strTempFolder), "resume.");
								for (int i = 0; i < childFile.length; i++) {
									if (childFile[i].isFile()) {
										String strName = childFile[i].getName();
										strName = strName.substring(7);

										String[] spName = strName.split("\\^");
										if (spName[0].equals(k27_strPartNumber)) {
											iIndex = i;
											break;
										}
									}
								}

								// Same length rule as the SMB branch: written bytes minus the
								// correction, plus k19 minus k19x when resuming, and a marker only
								// if positive.
								if (bIsCatch) {
									lWriteMultipartLength -= StaticVariables.iBufferSizeResumeCorrection;

									if (!RaonUtils.getNullOrEmpty(hmParameter.get("k19x"))) {
										lWriteMultipartLength += (k19_lFileStartPos - Long.parseLong((String) hmParameter.get("k19x")));
									}

									if (0 < lWriteMultipartLength) {
										if (iIndex != -1) {
											childFile[iIndex].delete();
										}

										File file = new File(strTempFolder + "resume." + k27_strPartNumber + "^" + lWriteMultipartLength + StaticVariables.strResumeTempSuffix);
										RandomAccessFile raf_resume = null;

										try {
											raf_resume = new RandomAccessFile(file, "rw");
											raf_resume.setLength(0);
										} catch (Exception ex2) {
											throw new Exception(ex2.toString());
										} finally {
											if (raf_resume != null) {
												raf_resume.close();
											}
										}
									}
								} else {
									if (iIndex != -1) {
										childFile[iIndex].delete();
									}
								}
							}
						}
					}
				}
			}

			// 6. HTML4 File size with buffer
			if (RaonUtils.getNullOrEmpty(strResultMessage)) {
				if (!RaonUtils.getNullOrEmpty(k23_strHtml4Flag) && !k23_strHtml4Flag.equals("0")) {
					if (k23_strHtml4Flag.equals("1")) {
						// Allow upload 0 byte files(HTML4 Only)
						String k24_strAllowedZeroFileSize = (String) hmParameter.get("k24");
						// k24 "0" forbids empty files. A zero-byte result is deleted and answered
						// with 019.
						if (!RaonUtils.getNullOrEmpty(k24_strAllowedZeroFileSize) && k24_strAllowedZeroFileSize.equals("0")) {
							if (bNtlmUse && RaonFileUtils.getSize(new SmbFile(strNewFileLocation, ntlmAuth)) == 0
									|| !bNtlmUse && RaonFileUtils.getSize((new File(strNewFileLocation))) == 0) {
								if (bNtlmUse) {
									RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
								} else {
									RaonFileUtils.execDelete((new File(strNewFileLocation)));
								}

								logExec(hsEvent, settingVo, "ERROR", "0 byte files can not be transferred");
								return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]"
										+ getEncryptStringCommon("019|0 byte files can not be transferred", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
							}
						}

						// LimitFileSize
						String k40_strHtml4LimitFileSize = (String) hmParameter.get("k40");
						// k40 is a byte limit for the single file. A larger result is deleted and
						// answered with 020.
						if (!RaonUtils.getNullOrEmpty(k40_strHtml4LimitFileSize)
								&& ((bNtlmUse && RaonFileUtils.getSize(new SmbFile(strNewFileLocation, ntlmAuth)) > Long.parseLong(k40_strHtml4LimitFileSize))
										|| (!bNtlmUse && RaonFileUtils.getSize(new File(strNewFileLocation)) > Long.parseLong(k40_strHtml4LimitFileSize)))) {
							if (bNtlmUse) {
								RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
							} else {
								RaonFileUtils.execDelete(new File(strNewFileLocation));
							}

							logExec(hsEvent, settingVo, "ERROR", "Files larger than " + k40_strHtml4LimitFileSize + " can not be uploaded");
							return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(
									"020|Files larger than " + k40_strHtml4LimitFileSize + " can not be uploaded", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
						}

						// Fileextension check(FalsificationCheck)
						String k29_strFileExtensionDetector = (String) hmParameter.get("k29");

						// Any non-empty k29 turns on content-based detection. A result of 0 from
						// checkFileExtension deletes the file and answers with 021.
						if ((!RaonUtils.getNullOrEmpty(k29_strFileExtensionDetector))
								&& (new FileExtensionDetector().checkFileExtension(strNewFileLocation, "", bNtlmUse, ntlmAuth) == 0)) {
							if (bNtlmUse) {
								RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
							} else {
								RaonFileUtils.execDelete(new File(strNewFileLocation));
							}

							logExec(hsEvent, settingVo, "ERROR", "This file is an extension of falsification has been detected");
							return CommonUtils.getResponseString(hsRequest, hmParameter,
									"[FAIL]" + getEncryptStringCommon("021|This file is an extension of falsification has been detected",
											(String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
						}

						// HTML4 Limit total file size
						String k41_strHtml4LimitTotalFileSize = (String) hmParameter.get("k41");
						String k42_strHtml4PreTotalFileSize = (String) hmParameter.get("k42");
						// The file size plus k42, the total already sent, must not exceed k41. For
						// example 300 plus 800 against 1000 fails, the file is deleted and the
						// response is 022.
						if (!RaonUtils.getNullOrEmpty(k41_strHtml4LimitTotalFileSize) && !RaonUtils.getNullOrEmpty(k42_strHtml4PreTotalFileSize) && ((bNtlmUse
								&& (RaonFileUtils.getSize(new SmbFile(strNewFileLocation, ntlmAuth)) + Long.parseLong(k42_strHtml4PreTotalFileSize)) > Long.parseLong(k41_strHtml4LimitTotalFileSize)
								|| (!bNtlmUse && (RaonFileUtils.getSize(new File(strNewFileLocation)) + Long.parseLong(k42_strHtml4PreTotalFileSize)) > Long.parseLong(k41_strHtml4LimitTotalFileSize))))) {
							if (bNtlmUse) {
								RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
							} else {
								RaonFileUtils.execDelete(new File(strNewFileLocation));
							}

							logExec(hsEvent, settingVo, "ERROR", "Total Files larger than " + k41_strHtml4LimitTotalFileSize + " can not be uploaded");
							return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("022|Total Files larger than " + k41_strHtml4LimitTotalFileSize
									+ " can not be uploaded", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
						}

						// ------ End Start ------//
						logExec(hsEvent, settingVo, "INFO", "End Start");
						logExec(hsEvent, settingVo, "INFO", "strNewFileLocation : " + strNewFileLocation);

						String strPhysicalPath = settingVo.getPhysicalPath();
						String strVirtualPath = settingVo.getVirtualPath();

						objCustomError = null;

						String strResponseFileServerPath = "";

						String sTempResponseText = "";

						if (settingVo.getUseUploadOsPath()) {
							if (StaticVariables.strPathChar.equals("\\")) {
								strNewFileLocation = getBackslashReplace(strNewFileLocation);
							}
						}

						// With a physical path configured, the response path is the file path
						// itself. With a virtual path, the real folder prefix is replaced by the
						// virtual path.
						if (!RaonUtils.getNullOrEmpty(strPhysicalPath)) {
							logExec(hsEvent, settingVo, "INFO", "PhysicalPath Upload");
							strResponseFileServerPath = strNewFileLocation;
							logExec(hsEvent, settingVo, "INFO", "responseFileServerPath : " + strResponseFileServerPath);
						}
						// VirtualPath Handler
						else if (!RaonUtils.getNullOrEmpty(strVirtualPath)) {
							logExec(hsEvent, settingVo, "INFO", "VirtualPath Upload");
							if (strVirtualPath.endsWith("/"))
								strVirtualPath = strVirtualPath.substring(0, strVirtualPath.length() - 1);

							String strRealVirtualPath = hsRequest.getSession().getServletContext().getRealPath(strVirtualPath);

							strRealVirtualPath = strRealVirtualPath.replaceAll("\\\\", "/");

							strResponseFileServerPath = strNewFileLocation.replaceAll("\\\\", "/");

							// RealPath -> VirtualPath
							strResponseFileServerPath = strVirtualPath + strResponseFileServerPath.replace(strRealVirtualPath, "");

							logExec(hsEvent, settingVo, "INFO", "responseFileServerPath : " + strResponseFileServerPath);

							String strContextPath = settingVo.getContextPath();
							String strMakeContextpath = "";

							// A context path is placed in front, with exactly one leading and one
							// trailing "/". For example "app" gives "/app/", and the response path
							// loses its first character, giving "/app/upload/a/b.txt".
							if (!strContextPath.equals("")) {
								logExec(hsEvent, settingVo, "INFO", "responseFileServerPath(Context Path-Y-Pre) : " + strResponseFileServerPath);

								if (strContextPath.indexOf("/") == 0) {
									strMakeContextpath = strContextPath;
								} else {
									strMakeContextpath = "/" + strContextPath;
								}

								if (strContextPath.lastIndexOf("/") != strContextPath.length() - 1) {
									strMakeContextpath += "/";
								}

								strResponseFileServerPath = strMakeContextpath + strResponseFileServerPath.substring(1, strResponseFileServerPath.length());

								logExec(hsEvent, settingVo, "INFO", "responseFileServerPath(Context Path-Y-After) : " + strResponseFileServerPath);
							} else {
								logExec(hsEvent, settingVo, "INFO", "responseFileServerPath(Context Path-N-After) : " + strResponseFileServerPath);
							}
						}

						// ------ Hash(Sha256) value Extract ------//
						String strResponseCustomValue = "";

						String k06_strHashExtract = (String) hmParameter.get("k06");

						String strHashValue = "";

						// A k06 that is set and not "0" asks for a hash. The client's k25 is used
						// when given, otherwise it is computed from the saved file with secureKey,
						// or with an empty key when there is none.
						if (!RaonUtils.getNullOrEmpty(k06_strHashExtract) && !k06_strHashExtract.equals("0")) {
							strHashValue = (String) hmParameter.get("k25");

							if (RaonUtils.getNullOrEmpty(strHashValue)) {
								String strHashKey = "";
								if (!RaonUtils.getNullOrEmpty((String) hmParameter.get("secureKey"))) {
									strHashKey = (String) hmParameter.get("secureKey");
								}
								strHashValue = CommonUtils.hashValueExtract(hsEvent, settingVo, strNewFileLocation, k06_strHashExtract, strHashKey);
							}
						}

						// ------ AfterUploadEventExec ------//
						if (hsEvent != null) {
							try {
								if (k21_strCustomValue == null) {
									k21_strCustomValue = "";
								}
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
								// With path encryption, the reply becomes the encrypted full path,
								// then "/", the file name after the last separator, and "|". For
								// example "/up/a.txt" gives the encrypted form plus "/a.txt|".
								// With no separator, the name part is empty.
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
								logExec(hsEvent, settingVo, "ERROR", "afterUploadEvent Exception : " + ex.toString());
								sTempResponseText = "100|afterUploadEvent Exception : " + ex.getMessage();
								return CommonUtils.getResponseString(hsRequest, hmParameter,
										"[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
							}
						}
						// ---------- AfterUploadEventExec ---------- //

						// ---------- Response ---------- //
						// ----- Custom Error 체크
						if (objCustomError != null) {
							sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
							logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);

							strResultMessage = "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
						} else {
							// The file written with k14's extension is moved to the name without
							// an extension, and the response path loses its last extension too.
							// For example "/d/a.txt" becomes "/d/a".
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

							// The success text is "originalName:responsePath", then a form feed,
							// the custom value, another form feed and the file size. It gets a
							// "hash::" prefix when a hash was requested.
							sTempResponseText = k14_strOriginalFileName + ":" + strResponseFileServerPath + StaticVariables.strFormfeed + strResponseCustomValue + StaticVariables.strFormfeed
									+ ((bNtlmUse) ? RaonFileUtils.getSize(new SmbFile(strNewFileLocation, ntlmAuth)) : RaonFileUtils.getSize(new File(strNewFileLocation)));

							if (!RaonUtils.getNullOrEmpty(k06_strHashExtract) && !k06_strHashExtract.equals("0")) {
								sTempResponseText = strHashValue + "::" + sTempResponseText;
							}

							strResultMessage = "[OK]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
							logExec(hsEvent, settingVo, "INFO", "File upload OK");
						}
					}
				} else {
					// Chunk mode with the MAC on expects the next multipart part to be a ParamPart
					// holding the client's hex HMAC. With no next part, no comparison is made and
					// "[OK]" is returned.
					if (sha256_HMAC != null) {
						// Integrity Check(HTML5)
						MultipartParser parser = (MultipartParser) hmParameter.get("objParser");

						Part part = parser.readNextPart();

						if (part != null) {
							ParamPart paramPart = (ParamPart) part;
							String strFormDataIntegrity = paramPart.getStringValue();

							logExec(hsEvent, settingVo, "INFO", "strFormDataIntegrity : " + strFormDataIntegrity);

							StringBuffer hashString = new StringBuffer();
							byte hashByte[] = sha256_HMAC.doFinal();
							int hashLength = hashByte.length;
							for (int i = 0; i < hashLength; i++) {
								// Each byte becomes two lowercase hex digits. Adding 0x100 forces
								// a leading digit that substring drops, so 0x0A gives "10a" and
								// then "0a".
								hashString.append(Integer.toString((hashByte[i] & 0xff) + 0x100, 16).substring(1));
							}
							strHashMac = hashString.toString();

							logExec(hsEvent, settingVo, "INFO", "strHashMac : " + strHashMac);

							String strHashRealFileValue = strHashMac;

							// Hash of the file as written on disk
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

									is.skip(k19_lFileStartPos);

									int iReadBytes = 0;
									long lReadTotalBytes = 0;

									while (true) {
										if ((lMultipartLength - lReadTotalBytes) < iBufferLength) {
											iBufferLength = (int) (lMultipartLength - lReadTotalBytes);
										}

										if (iBufferLength == 0)
											break;

										if ((iReadBytes = is.read(buffer, 0, iBufferLength)) == -1)
											break;

										lReadTotalBytes += iReadBytes;
										sha256_HMAC.update(buffer, 0, iReadBytes);
									}
								} finally {
									is.close();
									buffer = null;
								}

								// Get Hmac String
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

							// Rewrite copy: drop it, or verify it and keep it under its hash
							if (settingVo.getHashRealFileCheck() && settingVo.getHashFailFileReWrite()
									&& ((!strHashMac.equals(strFormDataIntegrity) || strHashRealFileValue.equals(strFormDataIntegrity)))) {
								String strRewriteLocation = strTempFolder + "rewrite." + k12_strGuid + "." + Long.toString(k19_lFileStartPos);

								if (bNtlmUse) {
									SmbFile file = new SmbFile(strRewriteLocation, ntlmAuth);

									RaonFileUtils.execDelete(file);
								} else {
									File file = new File(strRewriteLocation);
									RaonFileUtils.execDelete(file);
								}
							} else if (settingVo.getHashRealFileCheck() && settingVo.getHashFailFileReWrite()) {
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

									while (true) {
										if ((lMultipartLength - lReadTotalBytes) < iBufferLength) {
											iBufferLength = (int) (lMultipartLength - lReadTotalBytes);
										}

										if (iBufferLength == 0)
											break;

										if ((iReadBytes = is.read(buffer, 0, iBufferLength)) == -1)
											break;

										lReadTotalBytes += iReadBytes;
										sha256_HMAC.update(buffer, 0, iReadBytes);
									}
								} finally {
									is.close();
									buffer = null;
								}

								// Get Hmac String
								hashString = new StringBuffer();
								hashByte = sha256_HMAC.doFinal();
								hashLength = hashByte.length;
								for (int i = 0; i < hashLength; i++) {
									hashString.append(Integer.toString((hashByte[i] & 0xff) + 0x100, 16).substring(1));
								}

								strHashRewriteFileValue = hashString.toString();

								logExec(hsEvent, settingVo, "INFO", "strHashRewriteFileValue : " + strHashRewriteFileValue);

								// A copy that does not match is deleted. A matching copy is
								// renamed to its name plus "." and its hash, which keeps it apart
								// from later attempts.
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

							// Integrity Check
							if ((!strHashMac.equals(strFormDataIntegrity)) || (settingVo.getHashRealFileCheck() && !settingVo.getHashFailFileReWrite() && !strHashRealFileValue.equals(strFormDataIntegrity))
									|| (settingVo.getHashRealFileCheck() && settingVo.getHashFailFileReWrite() && !strHashRewriteFileValue.equals(strFormDataIntegrity))) {
								// On failure, the written file, the temp folder and the guid temp
								// file are all deleted.
								if (bNtlmUse) {
									RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
									RaonFileUtils.execDelete(new SmbFile(strTempFolder, ntlmAuth));
									RaonFileUtils.execDelete(new SmbFile(strTempFilePath, ntlmAuth));
								} else {
									RaonFileUtils.execDelete(new File(strNewFileLocation));
									RaonFileUtils.execDelete(new File(strTempFolder));
									RaonFileUtils.execDelete(new File(strTempFilePath));
								}

								String strErrorMessage = "";

								// The message names the first check that failed, in the order
								// streamed, real file, rewrite.
								if (!strHashMac.equals(strFormDataIntegrity)) {
									strErrorMessage = "File data before transfer and file data after transfer do not match";
								} else if (!strHashRealFileValue.equals(strFormDataIntegrity)) {
									strErrorMessage = "File data before transfer and real file data do not match";
								} else if (!strHashRewriteFileValue.equals(strFormDataIntegrity)) {
									strErrorMessage = "File data before transfer and rewritten file data do not match";
								}

								logExec(hsEvent, settingVo, "ERROR", "Error : " + strErrorMessage);
								strResultMessage = "[FAIL]" + getEncryptStringCommon("014|" + strErrorMessage, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);

								// This failure is returned without getResponseString, unlike the
								// other outcomes.
								return strResultMessage;
							}
						}
					}

					logExec(hsEvent, settingVo, "INFO", "File Save OK");
					// Chunk mode success carries no file data, only "[OK]".
					strResultMessage = "[OK]";
				}
			}

			// Every result that got this far, success or the failures stored in strResultMessage,
			// is wrapped here once.
			strResultMessage = CommonUtils.getResponseString(hsRequest, hmParameter, strResultMessage);

			return strResultMessage;
		} catch (Exception ex) {
			// Exception trace info
			StackTraceElement[] stackFrame = ex.getStackTrace();
			String strAddClassInfo = "";
			if (stackFrame.length > 2)
				strAddClassInfo += stackFrame[2].getClassName() + " " + stackFrame[2].getMethodName() + " line:" + stackFrame[2].getLineNumber();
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

			logExec(hsEvent, settingVo, "ERROR", "Upload Request For Custom Encrypt Error - " + strAddClassInfo + " - " + ex.toString());

			// The client receives only the exception message, inside an encrypted 500 failure.
			return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("500|Upload Request For Custom Encrypt Error Exception : " + ex.getMessage(),
					(String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
		}
	}
}
