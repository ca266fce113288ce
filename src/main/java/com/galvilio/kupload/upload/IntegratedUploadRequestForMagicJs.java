/*
 * Stores one uploaded file part from a multipart request, with request checks before the write and
 * an optional integrity check after it. Run checks request freshness and the caller's agent,
 * resolves the target path (a before-upload event handler may move it, skip the write or return an
 * error), and checks the path, file name and directory. It may also require a monitor transfer key
 * file. The body is hex text. Without append mode it is decrypted with a symmetric key that the
 * client wrapped with RSA; in append mode it is only hex-decoded and appended. After optional
 * decompression and HMAC checking, Run builds the response path, runs the after-upload event
 * (including signed-data verification) and returns "[OK]" or "[FAIL]" followed by the payload
 * encoded by getEncryptStringCommon.
 */
package com.galvilio.kupload.upload;

import com.dreamsecurity.jcaos.cms.SignedData;
import com.dreamsecurity.jcaos.pkcs.PKCS8;
import com.dreamsecurity.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.dreamsecurity.jcaos.util.FileUtil;
import com.dreamsecurity.jcaos.util.encoders.Base64;
import com.dreamsecurity.jcaos.util.encoders.Hex;
import com.dreamsecurity.magiclinehub.MagicLineHubAPI;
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
 * Holds the context for one upload. The fields are assigned only in the constructor, and helpers
 * called unqualified here, such as logExec, getEncryptStringCommon and the path checks, come from
 * CommonUtils.
 */
public class IntegratedUploadRequestForMagicJs extends CommonUtils{

	private HttpServletRequest hsRequest = null;
	private HttpServletResponse hsResponse = null;
	private EventClass hsEvent = null;
	private SettingVo settingVo = null;
	/**
	 * Parsed request values keyed by field name. Besides strings it carries "objPart" (the
	 * FilePart whose body is the file) and "objParser" (the MultipartParser that reads the
	 * integrity field after it); Run also overwrites k12 and k15 in test mode.
	 */
	private HashMap<String, Object> hmParameter = null;

	/**
	 * Keeps the given references as they are, without copying or checking them, so Run sees later
	 * changes made to the same map or settings by the caller.
	 */
	public IntegratedUploadRequestForMagicJs(HttpServletRequest pRequest, HttpServletResponse pResponse, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter) {
		hsRequest = pRequest;
		hsResponse = pResponse;
		hsEvent = pEvent;
		settingVo = pSettingVo;
		hmParameter = pParameter;
	}

	/**
	 * Every early exit returns "[FAIL]" plus the encrypted "code|message" text built with
	 * secureMode and secureKey from the map; success returns "[OK]" plus the encrypted result.
	 * Exceptions thrown inside the outer try are turned into a 500 failure by the final catch
	 * instead of escaping.
	 */
	public String Run() throws Exception {
		try {
			//************************************************************
			//요청 검증 로직 시작
			//************************************************************
			String krv_strRequestValidation = (String) hmParameter.get("krv");
			// With no krv value, the request is only rejected (code 402) when forced validation is
			// configured; otherwise it goes on without any freshness or agent check.
			if(RaonUtils.getNullOrEmpty(krv_strRequestValidation)) {
				//확인 안함
				if(settingVo.getUseForceRequestValidation()) {
					logExec(hsEvent, settingVo, "ERROR", "Request Validation Server Force - strRequestValidation : " + krv_strRequestValidation);
					return "[FAIL]" + getEncryptStringCommon("402|Upload request validation failed", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
				}
			} else {
				//확인함
				if(settingVo.getRuntimes().equals("agent")) {
					// In the agent runtime, the User-Agent must start with the fixed prefix:
					// indexOf must be exactly 0, and upper-casing makes the match
					// case-insensitive. A header holding the prefix further in, or a missing
					// header, gives 400.
					String strUserAgent = hsRequest.getHeader("User-Agent");
					if(RaonUtils.getNullOrEmpty(strUserAgent) || strUserAgent.toUpperCase().indexOf("RAONKDEXT5") != 0) {
						logExec(hsEvent, settingVo, "ERROR", "UserAgent Check - strUserAgent : " + strUserAgent + " , strRequestValidation : " + krv_strRequestValidation);
						return "[FAIL]" + getEncryptStringCommon("400|Upload request validation failed", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
					}
				}

				String strNowDate = CommonUtils.getDateUTC();
				// Both values are parsed as longs and compared numerically, so krv acts as an
				// expiry in the same format as getDateUTC. If now parses as 1000, a krv of 999
				// fails with 401 while 1000 passes, because only a strictly smaller value is
				// rejected. A non-numeric krv throws and ends in the outer 500.
				if(Long.parseLong(krv_strRequestValidation) < Long.parseLong(strNowDate)) {
					logExec(hsEvent, settingVo, "ERROR", "Request Validation Check - strRequestValidation : " + krv_strRequestValidation + " , strNowDate : " + strNowDate);
					return "[FAIL]" + getEncryptStringCommon("401|Upload request validation failed", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
				}
			}
			//************************************************************
			//요청 검증 로직 종료
			//************************************************************


			String strPathChar = StaticVariables.strPathChar;
			boolean bNtlmUse = settingVo.getNtlmUse();
			NtlmPasswordAuthentication ntlmAuth = settingVo.getNtlmAuth();
			String strShareValue = "";
			String strTempPath = settingVo.getTempPath();
			// The original client file name is reused later to restore a stripped extension, to
			// fill both event objects and to start the success response text.
			String strOriginalFileName = (String) hmParameter.get("k14");


			/*****************************************************************
			  POCTest parameter 처리
			******************************************************************/
			boolean bPocTestFlag = false;
			// Test mode only starts when a test parameter name is configured and the request
			// carries a non-empty value for it. The value then replaces k12 and k15 becomes "GUID"
			// before the location is computed, so getFileLocationInfo already sees the
			// substitutes.
			if(!RaonUtils.getNullOrEmpty(settingVo.getPocTestParameterName())) {
				if(hmParameter.containsKey(settingVo.getPocTestParameterName())) {
					if(!RaonUtils.getNullOrEmpty(hmParameter.get(settingVo.getPocTestParameterName()))) {
						bPocTestFlag = true;
						hmParameter.remove("k12");
						hmParameter.put("k12", (String) hmParameter.get(settingVo.getPocTestParameterName()) );
						hmParameter.remove("k15");
						hmParameter.put("k15", "GUID");
					}
				}
			}

			String k12_strGuid = (String) hmParameter.get("k12");
			String k20_strFileIndex = (String) hmParameter.get("k20");
			String k21_strCustomValue = (String) hmParameter.get("k21");
			// A missing custom value becomes an empty string, so both event handlers always
			// receive a non-null value.
			if(k21_strCustomValue == null) {
				k21_strCustomValue = "";
			}


			//********************************************************
			//파일 경로 처리 시작
			//********************************************************
			//파일 경로 DB, config 처리
			String strNewFileLocation = getFileLocationInfo(hsEvent, settingVo, hmParameter, hsRequest, true, k12_strGuid);

			// getFileLocationInfo returns "path" and a flag joined by the vertical separator. The
			// flag "1" is treated below as "a file already exists at this path" and triggers
			// deletion. A result without the separator makes index 1 throw, which the outer catch
			// reports.
			String strExistFlag = strNewFileLocation.split(StaticVariables.strVertical)[1];
			strNewFileLocation = strNewFileLocation.split(StaticVariables.strVertical)[0];
			if(RaonUtils.getNullOrEmpty(strNewFileLocation)) {
				logExec(hsEvent, settingVo, "ERROR", "The file location is null or empty - NewFileLocation : " + strNewFileLocation);
				return "[FAIL]" + getEncryptStringCommon("005|The file location is null or empty", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
			} else {

				// A location starting with "error" is an encoded "error|code|message" triple; the
				// second and third fields become the failure text sent back.
				if(strNewFileLocation.indexOf("error") == 0) {
					String[] ErrorInfo = strNewFileLocation.split("\\|");
					logExec(hsEvent, settingVo, "ERROR", "Error : " + ErrorInfo[2]);
					return "[FAIL]" + getEncryptStringCommon(ErrorInfo[1] + "|" + ErrorInfo[2], (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
				} else {
					logExec(hsEvent, settingVo, "INFO", "strNewFileLocation : " + strNewFileLocation);
				}
			}

			CustomError objCustomError = null;
			boolean bSkipFlag = false;
			// Without an event handler, bSkipFlag stays false, objCustomError stays null and the
			// share value stays empty, so the upload always writes the resolved path.
			if (hsEvent != null) {
				//------------------------------------------------------------------------------
				//업로드 전 이벤트 처리
				//------------------------------------------------------------------------------
				String strBeforeNewfilelocation = strNewFileLocation;

				// The handler sees the path with the platform separator: slashes on "/" systems,
				// getBackslashReplace on "\\" systems. The original form is kept in
				// strBeforeNewfilelocation to detect whether the handler moved the target.
				if(StaticVariables.strPathChar.equals("/")) {
					strNewFileLocation = strNewFileLocation.replaceAll("\\\\", "/");
				} else if (StaticVariables.strPathChar.equals("\\")) {
					strNewFileLocation = getBackslashReplace(strNewFileLocation);
				}
				try {
					EventVo parameterVo = new EventVo();
					parameterVo.setUpload(settingVo.getUpload());
					parameterVo.setRequest(hsRequest);
					parameterVo.setResponse(hsResponse);
					parameterVo.setNewFileLocation(strNewFileLocation);
					parameterVo.setCustomValue(k21_strCustomValue);
					parameterVo.setFileIndex(k20_strFileIndex);
					parameterVo.setCustomObject(settingVo.getCustomObject());
					parameterVo.setOriginalFileName(strOriginalFileName);
					parameterVo.setGuid(k12_strGuid);

					hsEvent.beforeUploadEventExec(parameterVo);

					// The handler can change the target, raise a custom error, ask to skip writing
					// over an existing file, and set a share value that is passed on to the
					// after-upload handler.
					strNewFileLocation = parameterVo.getNewFileLocation();
					objCustomError = parameterVo.getCustomError();
					bSkipFlag = parameterVo.getSkipFlag();
					strShareValue = parameterVo.getShareValue();
				} catch (Exception ex) {
					// Any exception from the handler aborts the upload with code 100 and the
					// exception message; nothing has been deleted or written yet at this point.
					logExec(hsEvent, settingVo, "ERROR", "beforeUploadEvent Exception : " + ex.toString());
					String sTempResponseText = "100|" + "beforeUploadEvent Exception : " + ex.getMessage();
					return "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
				}


				//\\ 경로는 변경하면 안되므로 해당 체크 해주기
				if(strNewFileLocation.indexOf("\\\\") != 0 ) {
					// Only a path beginning with two backslashes (a UNC share) keeps its
					// backslashes; all others are turned back to forward slashes, which the folder
					// split further down depends on.
					strNewFileLocation = strNewFileLocation.replaceAll("\\\\", "/");
				}

				//사용자가 경로가 일치하지 않게 처리하면 기존 파일 삭제 시킨다.
				if(!strBeforeNewfilelocation.equals(strNewFileLocation)) {
					// When the handler moved the target, a file that existed at the first location
					// is deleted. beforeUploadEventPathChange then re-resolves the new path in the
					// same "path|flag" form, so the exist flag describes the new location.
					if(strExistFlag.equals("1")) {
						if (bNtlmUse) {
							SmbFile file = new SmbFile(strBeforeNewfilelocation, ntlmAuth);
							RaonFileUtils.execDelete(file);
						} else {
							File file = new File(strBeforeNewfilelocation);
							RaonFileUtils.execDelete(file);
						}
					}
					strNewFileLocation = beforeUploadEventPathChange(settingVo, hmParameter, strNewFileLocation, true);
					strExistFlag = strNewFileLocation.split(StaticVariables.strVertical)[1];
					strNewFileLocation = strNewFileLocation.split(StaticVariables.strVertical)[0];
				}
			}

			//확장자를 제거하고 업로드
			if(this.settingVo.getRemoveUploadedFileExtension()) {
				// The extension is cut off only so that the existence delete below targets the
				// stored, extension-less name, e.g. "/up/a.txt" becomes "/up/a". The extension of
				// the original client name is appended again right after.
				int iExtensionGubun = strNewFileLocation.lastIndexOf(".");
				if(iExtensionGubun > -1) {
					strNewFileLocation = strNewFileLocation.substring(0,iExtensionGubun);
				}
			}

			//스킵 로직이 동작 안하면 기존것 지운다.
			if(strExistFlag.equals("1") && bSkipFlag == false ) {
				//파일 삭제
				if (bNtlmUse) {
					// An existing file is removed before writing unless the handler asked to skip.
					// With skip set, the old file stays and the whole write block below is
					// bypassed.
					SmbFile file = new SmbFile(strNewFileLocation, ntlmAuth);
					RaonFileUtils.execDelete(file);
				} else {
					File file = new File(strNewFileLocation);
					RaonFileUtils.execDelete(file);
				}
			}
			//확장자를 제거하고 업로드
			if(this.settingVo.getRemoveUploadedFileExtension()) {
				// The restored extension comes from strOriginalFileName, not from the resolved
				// path, so the two may differ after this step.
				strNewFileLocation = strNewFileLocation + RaonUtils.getFileExtensionEx(strOriginalFileName);
			}

			//업로드 전 custom에러 처리
			if(objCustomError != null) {
				// The custom error from the before-upload handler is only acted on here, after the
				// deletes above have already run.
				String sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
				logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);
				sTempResponseText = "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
				return sTempResponseText;
			}


			//***************************************************************
			// 업로드 하려는 경로에 대분류 처리
			//***************************************************************
			String strCheckFilePathReturnValue = checkFilePath(hsEvent, settingVo, strNewFileLocation);
			// Each check returns an empty value on success or ready-made error text on failure.
			// The checks run in order: path classification, file name, then allowed directory in
			// mode "U", and the first failure ends the request.
			if(!RaonUtils.getNullOrEmpty(strCheckFilePathReturnValue)) {
				return "[FAIL]" + getEncryptStringCommon(strCheckFilePathReturnValue, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
			}

			//***************************************************************
			// 업로드 하려는 파일명에 대한 점검 처리
			//***************************************************************
			String strFileName = "";
			if (bNtlmUse) {
				// getName yields only the last path component, so checkUploadFileName sees just
				// the file name and not the directories.
				SmbFile file = new SmbFile(strNewFileLocation, ntlmAuth);
				strFileName = file.getName();
			} else {
				File file = new File(strNewFileLocation);
				strFileName = file.getName();
			}
			String strCheckFileNameReturnValue = checkUploadFileName(hsEvent, settingVo, strFileName);
			if(!RaonUtils.getNullOrEmpty(strCheckFileNameReturnValue)) {
				return "[FAIL]" + getEncryptStringCommon(strCheckFileNameReturnValue, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
			}

			//***************************************************************
			//업로드 하려는 위치에 대한 점검 처리
			//***************************************************************
			String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(hsEvent, settingVo,strNewFileLocation, "U");
			if(!RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue)) {
				return "[FAIL]" + getEncryptStringCommon(strAllowDirectoryPathCheckReturnValue, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
			}
			//********************************************************
			//파일 경로 처리 종료
			//********************************************************

			//스킵로직이 설정되어 있으면서 업데이트 대상이 있을때 업로드 안되도록 처리
			if(!(strExistFlag.equals("1") && bSkipFlag)) {

				//****************************************************************
				//모니터링이 동작시 transfer ID 확인과정 로직 구현
				//***************************************************************

				if(settingVo.getUseMonitor()) {
					// The server id names the monitor key folder. An empty setting tries the
					// monitor database through reflection and falls back to "[basic]" when the
					// class is missing, lookup fails or returns nothing. "[hostname]" and
					// "#hostname#" are replaced by the local host name.
					String strServerId = settingVo.getMonitorServerId();
					if(RaonUtils.getNullOrEmpty(strServerId) ) {
						strServerId = "[basic]";

						try {
							//어플리케이션에서 모니터리용 class가 없어서 오류가 발생할 경우 basic으로 처리한다.
							Class monitorDBManagerClass = Class.forName("com.galvilio.kupload.monitor.db.DBManager");

							//어플리케이션에서 class는 있는데 해당 특정 jsp의 설정에만 monitor db 연결이 안될경우 basic으로 처리한다.
							if(monitorDBManagerClass != null) {
								// Reached only when the monitor class loaded; an empty id from it
								// still falls back to "[basic]".
								strServerId = new MonitorGetServerId().Run();
								if(RaonUtils.getNullOrEmpty(strServerId)) {
									strServerId = "[basic]";
								}
							}
						} catch (ClassNotFoundException classNotFoundException) {
							strServerId = "[basic]";
						} catch (Exception ex) {
							strServerId = "[basic]";
						}
					} else {
						if(strServerId.equals("[hostname]") || strServerId.equals("#hostname#")) {
							try {
								// If host name lookup throws, the id falls back to "[basic]" like
								// the other failure cases.
								strServerId = InetAddress.getLocalHost().getHostName();
							} catch (Exception ex) {
								strServerId = "[basic]";
							}
						}
					}

					// The key file must already exist at temp/<id>.<km00>/<id>.<km00><suffix>.
					// With temp "/tmp", id "[basic]" and km00 "abc" this is
					// "/tmp/[basic].abc/[basic].abc" plus the suffix. A transfer id holding a
					// separator or a missing key file gives 210, sent both as the X-raon-err
					// header and in the body.
					String strTransferId = (String) hmParameter.get("km00");
					String strValidKeyFolderPath = strTempPath + strPathChar + strServerId + "." + strTransferId;
					String strValidKeyFilePath = strValidKeyFolderPath + strPathChar + strServerId + "." + strTransferId + StaticVariables.strTempSuffix;
					if(bNtlmUse) {
						if(!isSingleNameComponent(strTransferId) || !RaonFileUtils.getExist(new SmbFile(strValidKeyFilePath, ntlmAuth))) {
							logExec(hsEvent, settingVo, "ERROR", "The current transfer request is an invalid transfer request - ServerId : " + strServerId + ", TrasnferId : " + strTransferId);
							hsResponse.addHeader("X-raon-err", "210|The current transfer request is an invalid transfer request");
							return "[FAIL]" + getEncryptStringCommon("210|The current transfer request is an invalid transfer request - ServerId : " + strServerId, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
						}
					} else {
						if(!isSingleNameComponent(strTransferId) || !RaonFileUtils.getExist(new File(strValidKeyFilePath))) {
							logExec(hsEvent, settingVo, "ERROR", "The current transfer request is an invalid transfer request - ServerId : " + strServerId + ", TrasnferId : " + strTransferId);
							hsResponse.addHeader("X-raon-err", "210|The current transfer request is an invalid transfer request");
							return "[FAIL]" + getEncryptStringCommon("210|The current transfer request is an invalid transfer request - ServerId : " + strServerId, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
						}
					}
				}

				//****************************************************************
				//업로드가 진행될 디렉토리를 설정
				//****************************************************************
				String strNewFolderLocation = "";
				// The folder is everything before the last "/", or before the last "\" for UNC
				// paths. A path without that separator makes substring throw, which ends in the
				// outer 500.
				if(strNewFileLocation.indexOf("\\\\") != 0 ) {
					strNewFolderLocation = strNewFileLocation.substring(0, strNewFileLocation.lastIndexOf("/"));
				} else {
					strNewFolderLocation = strNewFileLocation.substring(0, strNewFileLocation.lastIndexOf("\\"));
				}

				//****************************************************************
				//업로드가 진행될 디렉토리의 존재여부 판단 및 생성
				//****************************************************************
				if(bNtlmUse) {
					// A missing folder is created first; the existence check that follows turns a
					// failed creation into error 008 instead of a write failure later.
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

				//****************************************************************
				//업로드 요청전 디렉토리의 존재유무 확인
				//****************************************************************
				if(bNtlmUse) {
					SmbFile file = new SmbFile(strNewFolderLocation, ntlmAuth);
					if(!RaonFileUtils.getExist(file)) {
						logExec(hsEvent, settingVo, "ERROR", "Not found directory on server - NewFolderLocation : " + strNewFolderLocation);
						return "[FAIL]" + getEncryptStringCommon("error|008|Not found directory on server", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
					}
				} else {
					File file = new File(strNewFolderLocation);
					if(!RaonFileUtils.getExist(file)) {
						logExec(hsEvent, settingVo, "ERROR", "Not found directory on server - NewFolderLocation : " + strNewFolderLocation);
						return "[FAIL]" + getEncryptStringCommon("error|008|Not found directory on server", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
					}
				}

				//****************************************************************
				//업로드 요청되는 파일에 대한 압축해제 처리
				//****************************************************************

				//압축적용 Mode 가져오기
				String k04_strCompressMode = (String) hmParameter.get("k04");
				//압축 사용 여부 설정
				boolean bCompressFlag = false;
				// Any non-empty k04 turns compression on, but only numeric modes below 10 send the
				// data through the in-memory buffer. A non-numeric mode makes parseInt throw.
				if(!RaonUtils.getNullOrEmpty(k04_strCompressMode)) {
					bCompressFlag = true;
				}

				// In test mode the file name is replaced by the test value plus the current
				// extension, cut at whichever separator comes last. For example, "/up/x.dat" with
				// value "t1" becomes "/up/t1" plus the extension of "x.dat". Values holding a
				// separator are not applied.
				if (bPocTestFlag && isSingleNameComponent((String) hmParameter.get(settingVo.getPocTestParameterName()))) {
					String strPocTestParameteValue = (String) hmParameter.get(settingVo.getPocTestParameterName());
					String strExtension = RaonUtils.getFileExtensionEx(strNewFileLocation);
					int iIndexTemp1 = strNewFileLocation.lastIndexOf("\\");
					int iIndexTemp2 = strNewFileLocation.lastIndexOf("/");
					if (iIndexTemp1 > iIndexTemp2) {
						strNewFileLocation = strNewFileLocation.substring(0, iIndexTemp1 +1) + strPocTestParameteValue + strExtension;
					} else {
						strNewFileLocation = strNewFileLocation.substring(0, iIndexTemp2 +1) + strPocTestParameteValue + strExtension;
					}
				}
				logExec (hsEvent, settingVo, "INFO", "strFilePath : " + strNewFileLocation);
				objCustomError = null;
				// The file body is read from this part's stream; the parser stays positioned after
				// it so the integrity field can be read once the body has been fully consumed.
				FilePart filePart = (FilePart) hmParameter.get("objPart");

				//Base64로 전달이 되는 경우 디코딩하기
				boolean bRaonkEncoded = false;
				// Any non-empty RAONK-Encoded header means the hex body is also Base64-wrapped, so
				// the input is decoded through Base64InputStream before hex decoding.
				if (!RaonUtils.getNullOrEmpty(hsRequest.getHeader("RAONK-Encoded"))) {
					logExec (hsEvent, settingVo, "INFO", "Header : RAONK-Encoded - " + hsRequest.getHeader("RAONK-Encoded"));
					bRaonkEncoded = true;
				}

				String strResultMessage = "";
				boolean bIsCancel = false;


				/*************************************************************************
				 * 업로드 되는 파일에 대한 무결성 검증 준비
				 ************************************************************************/
				String strSecret = StaticVariables.strServerVersion.substring(0, 11);
				if(!RaonUtils.getNullOrEmpty((String) hmParameter.get("secureKey"))) {
					strSecret = ((String) hmParameter.get("secureKey")).substring(0,11);
				}

				// k50 equal to "1" selects append mode: the target is opened for appending and
				// chunks are only hex-decoded. Any other value, or none, selects decrypt mode,
				// which builds the cipher below.
				String k50_strUseAppendUpload = (String) hmParameter.get("k50");
				//****************************************************************
				//파일 업로드 진행
				//****************************************************************
				//업로드 되는 파일에 대한 복호화 준비
				Cipher cipher = null;
				if(RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) || !k50_strUseAppendUpload.equals("1")) {

		            /**
		             * Common Data 선언
		             */
		            String strCustomEncryptAlgorithm = settingVo.getCustomEncryptAlgorithm();


		            String k54_strCipherKey = (String) hmParameter.get("k54");

		            MagicLineHubAPI magiclinehub = new MagicLineHubAPI("DB");
		            magiclinehub.init(settingVo.getCustomEncryptConfigRootPath(), settingVo.getCustomEncryptConfigPath());

		            int keyLen = 16; // key size
		            int ivLen = 16;  // iv size
		            byte[] kmPri = null;
		            String strCustomEncryptKeyPath = settingVo.getCustomEncryptKeyPath();
		            String strCustomEncryptKeyString = settingVo.getCustomEncryptKeyString();
				    if(!RaonUtils.getNullOrEmpty(strCustomEncryptKeyPath)) {
				        // The private key bytes come from the configured key file when a path is
				        // set, otherwise from the bytes of the configured key string.
				        kmPri = FileUtil.read(settingVo.getCustomEncryptKeyPath());
				    } else if(!RaonUtils.getNullOrEmpty(strCustomEncryptKeyString)) {
				    	kmPri = strCustomEncryptKeyString.getBytes();
				    }

		            String strPasswd = settingVo.getCustomEncryptPassword();
		            PKCS8PrivateKeyInfo priKey = null;
		            // With a password the key bytes are treated as encrypted PKCS#8 and decrypted;
		            // without one they are parsed as a plain PKCS#8 private key.
		            if(!RaonUtils.getNullOrEmpty(strPasswd)) {
		                PKCS8 pkcs8 = new PKCS8(strPasswd);
		            	priKey = pkcs8.decrypt(kmPri);
		            } else {
		                priKey = PKCS8PrivateKeyInfo.getInstance(kmPri);
		            }

		            // k54 is Base64 of the RSA-wrapped key material. The unwrapped bytes are read
		            // as hex text: characters 0 to 31 give the 16-byte key and 32 to 63 the
		            // 16-byte IV. Any later characters are ignored.
		            byte[] cipherKey = Base64.decode(k54_strCipherKey);

		            // 개인키로 대칭키 복호화(RSA 알고리즘 사용)
		            cipher = Cipher.getInstance("RSA/ECB/PKCSV1_5Padding", "JCAOS");
		            cipher.init(Cipher.DECRYPT_MODE, priKey.getPrivateKey());
		            cipher.update(cipherKey);
		            byte[] keyData = cipher.doFinal();
		            String keyDataHex = new String(keyData);

		            byte[] symKey = Hex.decode(keyDataHex.substring(0, keyLen * 2));
		            byte[] symIv = Hex.decode(keyDataHex.substring(keyLen * 2, (keyLen * 2 + ivLen * 2)));

		            // The key uses the configured algorithm name, and the same name is combined
		            // with CBC and PKCS5 padding. This replaces the RSA cipher in the variable, so
		            // from here on cipher decrypts the file data.
		            SecretKey key = new SecretKeySpec(symKey, strCustomEncryptAlgorithm);
		            IvParameterSpec iv = new IvParameterSpec(symIv);

		            // 암호화 알고리즘 설정
		            cipher = Cipher.getInstance(strCustomEncryptAlgorithm + "/CBC/PKCS5Padding");
		            cipher.init(Cipher.DECRYPT_MODE, key, iv);

		        }

				//파일 무결성 체크를 원하시는 경우 검증 준비를 한다.[파일 무결성검증 HMAC Key 검증 - 특정 Key에 대해 데이터 변조를 영지합니다.]
				String k03_strFileDateIntegrity = (String) hmParameter.get("k03");
		        Mac sha256_HMAC = null;
				// The HMAC is used only when k03 is "1". It is fed exactly the bytes written to
				// the file (plaintext, or decompressed output when compression buffers), not the
				// raw request body.
				if (!RaonUtils.getNullOrEmpty(k03_strFileDateIntegrity) && k03_strFileDateIntegrity.equals("1")) {
					sha256_HMAC = Mac.getInstance("HmacSHA256");
					SecretKeySpec secretKeySpecyIntegrity = new SecretKeySpec(strSecret.getBytes("UTF-8"), "HmacSHA256");
					sha256_HMAC.init(secretKeySpecyIntegrity);
				}


				String strHashMac = "";

				SmbRandomAccessFile sraf = null;
				RandomAccessFile raf = null;
				SmbFileOutputStream sfos = null;
	            FileOutputStream fos = null;
	            Base64InputStream b64in = null;
	            BufferedInputStream bin = null;
	            BufferedOutputStream bout = null;

	            // The writer is chosen by storage and mode: SMB decrypt uses SmbRandomAccessFile,
	            // SMB append uses SmbFileOutputStream, local decrypt wraps the RandomAccessFile
	            // descriptor in a FileOutputStream, and local append opens a FileOutputStream in
	            // append mode. Local writes always go through bout. Mode "rw" does not truncate,
	            // which is why an existing file is deleted beforehand.
	            if(bNtlmUse) {
	                SmbFile file = new SmbFile(strNewFileLocation, ntlmAuth);
	                if(RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) || !k50_strUseAppendUpload.equals("1")) {
	                	sraf = new SmbRandomAccessFile(file, "rw");
	                } else {
	                	sfos = new SmbFileOutputStream(file, true);
	                }
	            } else {
	                File file = new File(strNewFileLocation);
	                if(RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) || !k50_strUseAppendUpload.equals("1")) {
	                	raf = new RandomAccessFile(file, "rw");
		                fos = new FileOutputStream(raf.getFD());
	                } else {
	                	fos = new FileOutputStream(file, true);
	                }
	                bout = new BufferedOutputStream(fos);
	            }

	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte [] buffer = new byte[StaticVariables.iBufferSize];
                int iBufferLength = StaticVariables.iBufferSize;
                byte [] cipherBuffer = null;
		        if (cipher != null) {
		        	// The presized output buffer is only a placeholder; each update below replaces
		        	// it with the array the cipher returns.
		        	cipherBuffer = new byte[cipher.getOutputSize(iBufferLength)];
		        }


                try{
                	if (bRaonkEncoded) {
                		b64in =  new Base64InputStream(filePart.getInputStream());
                		bin = new BufferedInputStream(b64in);
                	} else {
                		bin = new BufferedInputStream(filePart.getInputStream());
                	}


                	int iReadBytes = 0;
                    int iCipherBytes = 0;

                	while (true) {
                		// Each pass reads up to one buffer of hex text. An odd count triggers one
                		// more single-byte read so hex pairs never split across chunks: 4095
                		// characters become 4096 and decode to 2048 bytes.
                		iReadBytes = bin.read(buffer, 0, iBufferLength);
                		if (iReadBytes == -1)
                			break;
                		if (iReadBytes % 2 == 1 && bin.read(buffer, iReadBytes, 1) == 1)
                			iReadBytes++;

                		// 기본 hex2byte로 byte화
                		if(!RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) && k50_strUseAppendUpload.equals("1")) {

                    		// Append mode copies the chunk to its exact length and hex-decodes it.
                    		// Because the decoded array is half as long, buffer is reallocated to
                    		// full size afterwards for the next read.
                    		byte[] readBuffer = new byte[iReadBytes];
                    		System.arraycopy(buffer, 0, readBuffer, 0, iReadBytes);

                    		buffer = null;
                    		buffer = Hex.decode(readBuffer);
                    		iReadBytes = buffer.length;


                    		// Compressed data is gathered whole in memory and written only after
                    		// decompression; otherwise each decoded chunk is written and fed to
                    		// the HMAC at once.
                    		if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
                    			baos.write(buffer, 0, iReadBytes);
                    		} else {
                    			if(bNtlmUse) {
                        			sfos.write(buffer, 0, iReadBytes);
                            	} else {
                            		bout.write(buffer, 0, iReadBytes);
                            	}

                                if( sha256_HMAC != null) {
                                	sha256_HMAC.update(buffer, 0 ,iReadBytes);
                        	    }
                    		}
                        	buffer = new byte[StaticVariables.iBufferSize];

                		} else {
                			// byte[] -> byte[]로 변경
                			byte[] readBuffer = new byte[iReadBytes];
                    		System.arraycopy(buffer, 0, readBuffer, 0, iReadBytes);

                    		cipherBuffer = null;
                			// Decrypt mode hex-decodes the chunk and passes it to the block
                			// cipher, which can return fewer bytes than it was given; the
                			// held-back tail and padding are settled by doFinal after the loop.
                			cipherBuffer = cipher.update(Hex.decode(readBuffer));
                    		iCipherBytes = cipherBuffer.length;

                    		if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
                    			baos.write(cipherBuffer, 0, iCipherBytes);
                    		} else {
                    			if(bNtlmUse) {
                    				sraf.write(cipherBuffer, 0, iCipherBytes);
                            	} else {
                            		bout.write(cipherBuffer, 0, iCipherBytes);
                            	}

                                if( sha256_HMAC != null) {
                                	sha256_HMAC.update(cipherBuffer, 0 ,iCipherBytes);
                        	    }
                    		}
                		}
                	}


                	// Only decrypt mode finishes the cipher: doFinal removes the padding and
                	// releases the last plaintext, and the local stream is flushed after that
                	// write.
                	if(RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) || !k50_strUseAppendUpload.equals("1")) {
	        			cipherBuffer = null;
	        			cipherBuffer = cipher.doFinal();
	            		iCipherBytes = cipherBuffer.length;

	            		if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
	            			baos.write(cipherBuffer, 0, iCipherBytes);
	            		} else {
	            			if(bNtlmUse) {
	                			sraf.write(cipherBuffer, 0, iCipherBytes);
	                    	} else {
	                    		bout.write(cipherBuffer, 0, iCipherBytes);
	                    		bout.flush();
	                    	}

	                        if( sha256_HMAC != null) {
	                        	sha256_HMAC.update(cipherBuffer, 0 ,iCipherBytes);
	                	    }
	            		}
                	}

            		// Buffered data is decompressed in one piece: "1" inflate, "2" GZip, "3" Zip.
            		// The result is written with a single call and fed to the HMAC.
            		if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
            		    byte[] decompressBuffer = null;
            		    if(k04_strCompressMode.equals("1")) {
                        	decompressBuffer = decompressByteArrayInflate(hsEvent, settingVo, baos.toByteArray());
                        } else if(k04_strCompressMode.equals("2")) {
                        	decompressBuffer = decompressByteArrayGZip(hsEvent, settingVo, baos.toByteArray());
                        } else if(k04_strCompressMode.equals("3")) {
                        	decompressBuffer = decompressByteArrayZip(hsEvent, settingVo, baos.toByteArray());
                        }

            		    int iDecompressBytes = decompressBuffer.length;
            		    if(bNtlmUse) {
                			sraf.write(decompressBuffer, 0, iDecompressBytes);
                    	} else {
                    		bout.write(decompressBuffer, 0, iDecompressBytes);
                    	}

                        if( sha256_HMAC != null) {
                        	sha256_HMAC.update(decompressBuffer, 0 ,iDecompressBytes);
                	    }

            		    decompressBuffer = null;
        			}

                } catch (IOException e) {
					// An IOException while reading is treated as a cancelled transfer (777);
					// bIsCancel stops the finally block from closing the input stream. Other
					// exceptions give 500 with the exception text. Either way, the message is
					// returned only after cleanup.
					bIsCancel = true;
					if(bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
						System.gc();
					}

					logExec(hsEvent, settingVo, "ERROR", "Cancel - unexpected end of part");
					strResultMessage = "[FAIL]" + getEncryptStringCommon("777|Unexpected end of part", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
				}  catch (Exception ex) {
					logExec(hsEvent, settingVo, "ERROR", "Error : " + ex.toString());
					strResultMessage = "[FAIL]" + getEncryptStringCommon("500|" + ex.toString(), (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
				} finally {
		        	// Closes the writer that matches the branch used when opening. Locally the
		        	// buffered stream is closed before the underlying stream, and the
		        	// RandomAccessFile last in decrypt mode.
		        	if(bNtlmUse) {
		        		if(RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) || !k50_strUseAppendUpload.equals("1")) {
			        		sraf.close();
		        		} else {
		        			sfos.close();
		        		}
		        	} else {
		        		bout.close();
		        		fos.close();
		        		if(RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) || !k50_strUseAppendUpload.equals("1")) {
			        		raf.close();
		        		}
		        	}

		        	if(bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
		        		baos.close();
		        		baos = null;
		        	}

		        	if(!bIsCancel) {
			        	bin.close();
		        	}

		        	if(bRaonkEncoded) {
		        		b64in.close();
		        	}

		    		buffer = null;
		    		cipherBuffer = null;
		        }

				// A message set by the catch blocks means the write failed, so it is returned
				// before any integrity or existence checks.
				if(!RaonUtils.getNullOrEmpty(strResultMessage)) {
					return strResultMessage;
				}

				/*************************************************************************
				 * 업로드 되는 파일이 전달 중 변조되었는지 검증
				 ************************************************************************/
				if( sha256_HMAC != null) {
					//무결성 검증 결과 인자에 대한 데이터 처리
					MultipartParser parser = (MultipartParser) hmParameter.get("objParser");
					// The multipart field after the file is expected to hold the client's hex
					// HMAC. If there is no further part, the check is skipped and the upload is
					// accepted.
					Part part = parser.readNextPart();
					if(part != null) {
						ParamPart paramPart = (ParamPart) part;
						String strFormDataIntegrity = paramPart.getStringValue();
						logExec(hsEvent, settingVo, "INFO", "strFormDataIntegrity : " + strFormDataIntegrity);
						StringBuffer hashString = new StringBuffer();

						byte[] hashByte = sha256_HMAC.doFinal();
					    int hashLength = hashByte.length;

						for (int i = 0; i < hashLength; i++) {
							// Each byte becomes two lowercase hex digits: adding 0x100 forces
							// three digits and substring(1) drops the leading "1", e.g. 0x0A gives
							// 266, then "10a", then "0a". The comparison below is case-sensitive.
							hashString.append(Integer.toString((hashByte[i] & 0xFF) + 0x100, 16).substring(1));
						}
						strHashMac = hashString.toString();
						logExec(hsEvent, settingVo, "INFO", "strHashMac : " + strHashMac);
						// On a mismatch the stored file is deleted and 014 is returned, so a
						// failed check leaves no file behind.
						if(!strHashMac.equals(strFormDataIntegrity)) {
							//무결성 검증 실패된 파일에 대한 삭제 처리
							if (bNtlmUse) {
								SmbFile file = new SmbFile(strNewFileLocation, ntlmAuth);
								RaonFileUtils.execDelete(file);
							} else {
								File file = new File(strNewFileLocation);
								RaonFileUtils.execDelete(file);
							}

							String strErrorMessage = "";
							if(!strHashMac.equals(strFormDataIntegrity)) {
								strErrorMessage = "File data before transfer and file data after transfer do not match";
							}

							logExec(hsEvent, settingVo, "ERROR", "Error : " + strErrorMessage);

							strResultMessage = "[FAIL]" + getEncryptStringCommon("014|" + strErrorMessage, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
							return strResultMessage;
						}

					}
				}
				logExec(hsEvent, settingVo, "INFO","File Save OK");
			}


			String strPhysicalPath = settingVo.getPhysicalPath();
			String strVirtualPath = settingVo.getVirtualPath();

			//-----------------------------------------------------------------
			// 업로드 파일 처리
			//-----------------------------------------------------------------
			if(bNtlmUse) {
				// Reached both after writing and after a skip; in the skip case the file that
				// already existed satisfies this check.
				SmbFile file = new SmbFile(strNewFileLocation, ntlmAuth);
				if(RaonUtils.getNullOrEmpty(strNewFileLocation) || !RaonFileUtils.getExist(file)) {
					logExec(hsEvent, settingVo, "ERROR", "Uploaded file does not exist - NewFileLocation : " + strNewFileLocation);
					return "[FAIL]" + getEncryptStringCommon("015|Uploaded file does not exist", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
				}
			} else {
				File file = new File(strNewFileLocation);
				if (RaonUtils.getNullOrEmpty(strNewFileLocation) || !RaonFileUtils.getExist(file)) {
					logExec(hsEvent, settingVo, "ERROR", "Uploaded file does not exist - NewFileLocation : " + strNewFileLocation);
					return "[FAIL]" + getEncryptStringCommon("015|Uploaded file does not exist", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
				}
			}

			logExec (hsEvent, settingVo, "INFO", "End Start");
			logExec (hsEvent, settingVo, "INFO", "strNewFileLocation : " + strNewFileLocation);


			objCustomError = null;
			//---------------------------------------------------------------------------
			// 업로드된 파일명 변경 및 기본 처리
			//---------------------------------------------------------------------------
			String strResponseFileServerPath = "";
			String sTempResponseText = "";
			// With OS paths enabled on a backslash platform, the path given to the response and
			// the after-upload handler uses backslashes.
			if (settingVo.getUseUploadOsPath() && StaticVariables.strPathChar.equals("\\")) {
				strNewFileLocation = getBackslashReplace(strNewFileLocation);
			}

			//-------------------------------------------------------------------
			// 경로 설정
			//-------------------------------------------------------------------
			if (!RaonUtils.getNullOrEmpty(strPhysicalPath)) {
				logExec (hsEvent, settingVo, "INFO", "PhysicalPath Upload");
				// With a physical path configured, the response carries the full server path
				// unchanged.
				strResponseFileServerPath = strNewFileLocation;
				logExec (hsEvent, settingVo, "INFO", "responseFileServerPath : " + strResponseFileServerPath);
			} else if (!RaonUtils.getNullOrEmpty(strVirtualPath)) {
				logExec (hsEvent, settingVo, "INFO", "VirtualPath Upload");
				if(strVirtualPath.endsWith("/")) {
					strVirtualPath = strVirtualPath.substring(0,strVirtualPath.length() - 1);
				}
				// The real directory of the virtual path is cut out of the file path and the
				// virtual prefix put in front: virtual "/files/", real "/srv/app/files" and file
				// "/srv/app/files/a/b.txt" give "/files/a/b.txt".
				String strRealVirtualPath = hsRequest.getSession().getServletContext().getRealPath(strVirtualPath);
				strRealVirtualPath = strRealVirtualPath.replaceAll("\\\\", "/");
				strResponseFileServerPath = strNewFileLocation.replaceAll("\\\\", "/");
				strResponseFileServerPath = strVirtualPath + strResponseFileServerPath.replace(strRealVirtualPath, "");
				logExec (hsEvent, settingVo, "INFO", "responseFileServerPath : " + strResponseFileServerPath);
				String strContextPath = settingVo.getContextPath();
				String strMakeContextpath = "";
				if(!strContextPath.equals("")) {
					logExec (hsEvent, settingVo, "INFO", "responseFileServerPath(Context Path-Y-Pre) : " + strResponseFileServerPath);
					if(strContextPath.indexOf("/") == 0) {
						strMakeContextpath = strContextPath;
					} else {
						strMakeContextpath = "/" + strContextPath;
					}

					// The context prefix always ends up with leading and trailing slashes. It
					// replaces the response path's first character, so context "app" turns
					// "/files/a/b.txt" into "/app/files/a/b.txt".
					if(strContextPath.lastIndexOf("/") != strContextPath.length() -1) {
						strMakeContextpath = strMakeContextpath + "/";
					}

					strResponseFileServerPath = strMakeContextpath + strResponseFileServerPath.substring(1, strResponseFileServerPath.length());
					logExec (hsEvent, settingVo, "INFO", "responseFileServerPath(Context Path-Y-After) : " + strResponseFileServerPath);
				} else {
					logExec (hsEvent, settingVo, "INFO", "responseFileServerPath(Context Path-N-After) : " + strResponseFileServerPath);
				}
			}

			//-------------------------------------------------------------------
			// 최종 결과 setting
			//-------------------------------------------------------------------
			String strResponseCustomValue = "";

			//-------------------------------------------------------------------
			// 해쉬 생성 여부 설정
			//-------------------------------------------------------------------
			String k06_strHashExtract = (String) hmParameter.get("k06");
			String strHashValue = "";
			// Hashing is on for any non-empty k06 other than "0". A hash sent by the client in k25
			// is used as is; otherwise one is computed from the stored file, with k06 as the mode
			// and secureKey as the key when present.
			if(!RaonUtils.getNullOrEmpty(k06_strHashExtract) && !k06_strHashExtract.equals("0")) {
				strHashValue = (String) hmParameter.get("k25");
				if(RaonUtils.getNullOrEmpty(strHashValue)) {
					String strHashKey = "";
					if(!RaonUtils.getNullOrEmpty((String) hmParameter.get("secureKey"))) {
						strHashKey = (String) hmParameter.get("secureKey");
					}
					// Hash 값 추출
					strHashValue = CommonUtils.hashValueExtract(hsEvent, settingVo, strNewFileLocation, k06_strHashExtract, strHashKey);
				}
			}

			//------------------------------------------------------------------------------
			//업로드 후 이벤트 처리
			//------------------------------------------------------------------------------
			int bSignedDataCheck = -1;
			// bSignedDataCheck stays -1 when no verification runs, becomes 1 on success and 0 on
			// any failure; the handler receives this value and 0 later overrides every other
			// result.
			if (hsEvent != null) {
				try {
					EventVo parameterVo = new EventVo();
					parameterVo.setUpload(settingVo.getUpload());
					parameterVo.setRequest(hsRequest);
					parameterVo.setResponse(hsResponse);
					parameterVo.setNewFileLocation(strNewFileLocation);
					parameterVo.setResponseFileServerPath(strResponseFileServerPath);
					parameterVo.setCustomValue(k21_strCustomValue);
					parameterVo.setFileIndex(k20_strFileIndex);
					parameterVo.setCustomObject(settingVo.getCustomObject());
					parameterVo.setOriginalFileName(strOriginalFileName);
					parameterVo.setGuid(k12_strGuid);
					parameterVo.setHashValue(strHashValue);

					if (bNtlmUse) {
						SmbFile file = new SmbFile(strNewFileLocation, ntlmAuth);
						parameterVo.setFileSize(Long.toString(RaonFileUtils.getSize(file)));
					} else {
						File file = new File(strNewFileLocation);
						parameterVo.setFileSize(Long.toString(RaonFileUtils.getSize(file)));
					}

					String k49_strUseCustomEncrypt = (String) hmParameter.get("k49");
					if(!RaonUtils.getNullOrEmpty(k49_strUseCustomEncrypt) && k49_strUseCustomEncrypt.equals("1")) {
						String k51_strOriginalFileHash = (String) hmParameter.get("k51");
						String k52_strEncryptedFileHash = (String) hmParameter.get("k52");
						String k53_strSignedData = (String) hmParameter.get("k53");

						parameterVo.setOriginalFileHash(k51_strOriginalFileHash);
						parameterVo.setEncryptedFileHash(k52_strEncryptedFileHash);
						parameterVo.setSignedData(k53_strSignedData);

						// Verification runs only when k49 is "1", signed data is present and no
						// encrypted-file hash is given. The stored file is streamed to verify, and
						// the stream is closed even when verification throws.
						if(!RaonUtils.getNullOrEmpty(k53_strSignedData) && RaonUtils.getNullOrEmpty(k52_strEncryptedFileHash)) {
							SignedData signedData =SignedData.getInstance(Base64.decode(k53_strSignedData));
							try {
						        MagicLineHubAPI magiclinehub = new MagicLineHubAPI("DB");
						        magiclinehub.init(settingVo.getCustomEncryptConfigRootPath(), settingVo.getCustomEncryptConfigPath());
					            InputStream fisSignedData = bNtlmUse ? new SmbFileInputStream(new SmbFile(strNewFileLocation, ntlmAuth)) : new FileInputStream(strNewFileLocation);
					            try {
					            	signedData.verify(fisSignedData);
					            } finally {
					            	fisSignedData.close();
					            }
					            bSignedDataCheck = 1;
					        }catch(Exception ex){
					        	bSignedDataCheck = 0;
								logExec(hsEvent, settingVo, "ERROR", "Signed Data Check Exception : " + ex.toString());
					        }
						}
					}
					parameterVo.setSignedDataCheck(bSignedDataCheck);
					parameterVo.setShareValue(strShareValue);

					hsEvent.afterUploadEventExec(parameterVo);

					// The handler may rewrite the response path, ask for it to be encrypted, and
					// set a custom value or error that decides the final result below.
					strResponseFileServerPath = parameterVo.getResponseFileServerPath();
					boolean bPathEncrypt = parameterVo.getPathEncrypt();
					// With path encryption, the text after the last separator is kept in the
					// clear: "/files/a/b.txt" becomes the encrypted full path, then "/b.txt|".
					if (bPathEncrypt) {
						String strResponseFileName = "";
						int iTempIndex1 = strResponseFileServerPath.lastIndexOf("/");
						int iTempIndex2 = strResponseFileServerPath.lastIndexOf("\\");
						if (iTempIndex1 != -1 && iTempIndex1 > iTempIndex2) {
							strResponseFileName = strResponseFileServerPath.substring(iTempIndex1 + 1);
						} else if (iTempIndex2 != -1 && iTempIndex2 > iTempIndex1){
							strResponseFileName = strResponseFileServerPath.substring(iTempIndex2 + 1);
						}
						strResponseFileServerPath = RAONKHandler.getEncryptString(strResponseFileServerPath) + "/" + strResponseFileName + "|";
					}
					strResponseCustomValue = parameterVo.getResponseCustomValue();
					objCustomError = parameterVo.getCustomError();

				} catch (Exception ex) {
					logExec(hsEvent, settingVo, "ERROR", "afterUploadEvent Exception : " + ex.toString());
					sTempResponseText = "100|" + "afterUploadEvent Exception : " + ex.getMessage();
					return "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
				}
			}

			// Precedence: a failed signature (600) beats a custom error from the after-upload
			// handler, which beats success; the file stays on disk in all three cases.
			if(bSignedDataCheck == 0) {
				sTempResponseText = "600|Signed data check error";
				logExec(hsEvent, settingVo, "ERROR", "Signed Data Check : " + sTempResponseText);
				sTempResponseText = "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
			} else if(objCustomError != null) {
				sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
				logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);
				sTempResponseText = "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
			} else {
				//확장자를 제거하고 업로드
				if(this.settingVo.getRemoveUploadedFileExtension()) {
					String strNewFileLocationEx = strNewFileLocation;
					int iExtensionGubun = strNewFileLocationEx.lastIndexOf(".");
					if(iExtensionGubun > -1) {
						strNewFileLocationEx = strNewFileLocationEx.substring(0,iExtensionGubun);
						RaonFileUtils.fileMove(strNewFileLocation, strNewFileLocationEx, true);
						strNewFileLocation = strNewFileLocationEx;

						int iExtensionGubunEx = strResponseFileServerPath.lastIndexOf(".");
						if(iExtensionGubunEx > -1) {
							strResponseFileServerPath = strResponseFileServerPath.substring(0,iExtensionGubunEx);
						}
					}
				}

				// The success payload is "originalName:responsePath", a form feed, then the custom
				// value. When hashing is on, "hash::" is put in front.
				sTempResponseText = strOriginalFileName + ":" + strResponseFileServerPath + StaticVariables.strFormfeed + strResponseCustomValue;
				//------------------------------------------------------------------------------
				//Hash 처리시 최종 결과 맨 처음에 Hash를 붙여야 하는 부분 처리
				//------------------------------------------------------------------------------
                if(!RaonUtils.getNullOrEmpty(k06_strHashExtract) && !k06_strHashExtract.equals("0")) {
                	sTempResponseText = strHashValue + "::" + sTempResponseText;
                }
				sTempResponseText = "[OK]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
				logExec (hsEvent, settingVo, "INFO", "File upload OK");
			}

			//-------------------------------------------------------------------
			// 결과값 리턴
			//-------------------------------------------------------------------
			return sTempResponseText;

		} catch( Exception ex ) {
			// Adds up to three top stack frames to the log, ordered frame 2, then 1, then 0, so
			// the throwing frame comes last. The client gets 500 with the exception message.
			StackTraceElement[] stackFrame = ex.getStackTrace();

			String strAddClassInfo = "";
			if (stackFrame.length > 2) {
				strAddClassInfo += stackFrame[2].getClassName() + " " + stackFrame[2].getMethodName() + " line:" + stackFrame[2].getLineNumber();
			}
			if (stackFrame.length > 1) {
				if (!strAddClassInfo.equals(""))
					strAddClassInfo += " ";
				strAddClassInfo += stackFrame[1].getClassName() + " " + stackFrame[1].getMethodName() + " line:" + stackFrame[1].getLineNumber();
			}
			if (stackFrame.length > 0) {
				if (!strAddClassInfo.equals(""))
					strAddClassInfo += " ";
				strAddClassInfo += stackFrame[0].getClassName() + " " + stackFrame[0].getMethodName() + " line:" + stackFrame[0].getLineNumber();
			}
			logExec(hsEvent, settingVo, "ERROR","Integrated Upload Request For Custom Encrypt Error - " + strAddClassInfo + " - " + ex.toString());

			return "[FAIL]" + getEncryptStringCommon("500|Integrated Upload Request For Custom Encrypt Error Exception : " + ex.getMessage(), (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
		}

	}

	/**
	 * True for null or for text with neither "/" nor "\". This keeps transfer ids and test values
	 * from adding directory levels: "abc" passes, "a/b" fails.
	 */
	private static boolean isSingleNameComponent(String strValue) {
		return strValue == null || (strValue.indexOf('/') < 0 && strValue.indexOf('\\') < 0);
	}
}
