/*
 * Handles an upload request that creates no file content from a stream: it validates the request,
 * works out the target location through getFileLocationInfo and the before/after upload event
 * hooks, and, for command c05, creates a zero-length file there, on a local disk or on an SMB
 * share when NTLM is enabled in settings. Run is the single entry point and uses the request,
 * response, event handler, settings and parameter map passed to the constructor. Every outcome
 * comes back as a string prefixed "[FAIL]" or "[OK]", followed by text passed through
 * getEncryptStringCommon with the request's secureMode and secureKey.
 */
package com.galvilio.kupload.upload;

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
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

/**
 * Inherits from CommonUtils the helpers called here, including logExec, getEncryptStringCommon,
 * getFileLocationInfo, the path and name checks, and getDateUTC.
 */
public class UploadEmptyRequest extends CommonUtils {
	/**
	 * Per-request state, set once by the constructor and read throughout Run; hmParameter holds
	 * the client's request keys (krv, kc, k12, k14, k20, k21, secureMode, secureKey).
	 */
	private HttpServletRequest hsRequest = null;
	private HttpServletResponse hsResponse = null;
	private EventClass hsEvent = null;
	private SettingVo settingVo = null;
	private HashMap<String, Object> hmParameter = null;

	public UploadEmptyRequest(HttpServletRequest pRequest, HttpServletResponse pResponse, EventClass pEvent,
			SettingVo pSettingVo, HashMap<String, Object> pParameter) {
		this.hsRequest = pRequest;
		this.hsResponse = pResponse;
		this.hsEvent = pEvent;
		this.settingVo = pSettingVo;
		this.hmParameter = pParameter;
	}

	/**
	 * Returns a result string for almost every failure instead of throwing; any exception not
	 * handled inside ends in the outer catch and becomes a "500|" failure response.
	 */
	public String Run() throws Exception {
		try {
			// 요청 검증 처리 
			String krv_strRequestValidation = (String) this.hmParameter.get("krv");
			// Validation runs only when krv is present; when it is absent, the request is refused
			// only if the server forces validation.
			if((!RaonUtils.getNullOrEmpty(krv_strRequestValidation))) {
				
				// UserAgent 체크
				String strUserAgent  = hsRequest.getHeader("User-Agent");
				// With runtime "agent", the User-Agent must start with RAONKDEXT5, compared
				// case-insensitively through toUpperCase, or the request fails with code 400.
				if(settingVo.getRuntimes().equals("agent")&&(RaonUtils.getNullOrEmpty(strUserAgent) || strUserAgent.toUpperCase().indexOf("RAONKDEXT5") != 0)){
					logExec(hsEvent, settingVo, "ERROR", "UserAgent Check - strUserAgent : " + strUserAgent + " , strRequestValidation : " + krv_strRequestValidation);
					return "[FAIL]" + getEncryptStringCommon("400|Upload request validation failed", (String) hmParameter.get("secureMode"),(String) hmParameter.get("secureKey"), true);
				}
				
				//요청 검증 처리
				String strNowDate = getDateUTC();
				// krv is an expiry value compared numerically with the current UTC date string, so
				// a krv earlier than now fails with 401; a krv that is not numeric throws
				// NumberFormatException and reaches the outer catch.
				if(Long.parseLong(krv_strRequestValidation) < Long.parseLong(strNowDate)) {
					logExec(hsEvent, settingVo, "ERROR", "Request Validation Check - strRequestValidation : " + krv_strRequestValidation + " , strNowDate : " + strNowDate);
					 return "[FAIL]" + getEncryptStringCommon("401|Upload request validation failed", (String) hmParameter.get("secureMode"),(String) hmParameter.get("secureKey"), true);
				}
			}else{
				// A request without krv is rejected with 402 only when forced request validation
				// is switched on.
				if (settingVo.getUseForceRequestValidation()) {
					logExec(hsEvent, settingVo, "ERROR", "Request Validation Server Force - strRequestValidation : " + krv_strRequestValidation);
					return "[FAIL]" + getEncryptStringCommon("402|Upload request validation failed", (String) hmParameter.get("secureMode"),(String) hmParameter.get("secureKey"), true);
				}
			}
			
			String kc_strCommand = (String) hmParameter.get("kc");  //c04 : 동일 파일 찾아서 PASS 처리하기 위해서는 c04는 파일명 변경이 되어서는 안됨.

			boolean bNtlmUse = settingVo.getNtlmUse();
			NtlmPasswordAuthentication ntlmAuth = settingVo.getNtlmAuth();
			
			String strPhysicalPath = settingVo.getPhysicalPath();
			String strVirtualPath  = settingVo.getVirtualPath();
			String strNewFileLocation = "";
			String strShareValue = "";
			String k14_strOriginalFileName = (String) hmParameter.get("k14");
			
			logExec(hsEvent, settingVo, "INFO", "Upload Start");
			
			//파일명 중복이나 변경시 새로운 파일명을 적용할 것인가 여부(false이면 파일명 변경이 되지 않음.)
			boolean bFileNameExec = true;
			// With c04 renaming is turned off, so a duplicate keeps its name and can be found and
			// passed over.
			if(kc_strCommand.equals("c04")){
				bFileNameExec = false;
			}
			
			//파일명 변경을 위해 치환 변경용 GUID 전달(k12) - 변경이 되면 파일명이 변경된 것을 알려주기 위해 사용.
			String k12_strGuid = (String) hmParameter.get("k12");
			
			//중복이나 변경이 된 새로운 업로드 할 파일 정보를 얻어온다.
			strNewFileLocation = getFileLocationInfo(hsEvent, settingVo, hmParameter, hsRequest, bFileNameExec, k12_strGuid);
			
			// getFileLocationInfo returns "location<separator>existFlag", where existFlag "1"
			// means a file already exists at that location; index 1 is read before index 0
			// overwrites the combined string.
			String strExistFlag = strNewFileLocation.split(StaticVariables.strVertical)[1];
			strNewFileLocation = strNewFileLocation.split(StaticVariables.strVertical)[0];
			
			logExec(hsEvent, settingVo, "INFO", "strNewFileLocation : " + strNewFileLocation);
			
			// An empty location cannot be written to, so the request ends with code 016.
			if(RaonUtils.getNullOrEmpty(strNewFileLocation)){
				logExec(hsEvent, settingVo, "ERROR", "The file location is null or empty - NewFileLocation : " + strNewFileLocation);
				return "[FAIL]" + getEncryptStringCommon("016|The file location is null or empty" , (String) hmParameter.get("secureMode"),(String) hmParameter.get("secureKey"), true);
			}
			
			// A location starting with "error" carries "error|code|message"; splitting on "|"
			// gives the code at index 1 and the message at index 2, which become the failure text.
			if(strNewFileLocation.indexOf("error") == 0){
				String[] ErrorInfo = strNewFileLocation.split("\\|");
				logExec(hsEvent, settingVo, "ERROR", "Error : " + ErrorInfo[2]);
				return "[FAIL]" + getEncryptStringCommon(ErrorInfo[1] + "|" + ErrorInfo[2], (String) hmParameter.get("secureMode"),(String) hmParameter.get("secureKey"), true);
			}
			
			logExec(hsEvent, settingVo, "INFO", "strNewFileLocation : " + strNewFileLocation);
			
			CustomError objCustomError = null;
			boolean bSkipFlag = false;
			
			String k20_strFileIndex = (String) hmParameter.get("k20");
			String k21_strCustomValue = (String) hmParameter.get("k21");
			// A missing custom value is sent to the event handlers as an empty string.
			if(k21_strCustomValue == null) { k21_strCustomValue = ""; };
			
			// beforeUploadEvent - 업로드 전 이벤트 처리 부분
			if (hsEvent != null) {
				// Keeps the pre-event location so a change made by the handler can be detected
				// below.
				String strBeforeNewfilelocation = strNewFileLocation;
				
				// Separators are normalised to the platform's path character before the handler
				// sees the location.
				if(StaticVariables.strPathChar.equals("/")){
					strNewFileLocation = strNewFileLocation.replaceAll("\\\\", "/");
				}else if(StaticVariables.strPathChar.equals("\\")){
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
					parameterVo.setOriginalFileName(k14_strOriginalFileName);
					parameterVo.setGuid(k12_strGuid);
					
					// The handler can replace the target location, set a custom error, ask to skip
					// an existing file and pass a share value on to afterUploadEvent; all four are
					// read back right after the call.
					hsEvent.beforeUploadEventExec(parameterVo);
					
					strNewFileLocation = parameterVo.getNewFileLocation();
					objCustomError = parameterVo.getCustomError();
					bSkipFlag = parameterVo.getSkipFlag();
					strShareValue = parameterVo.getShareValue();
				
				} catch (Exception ex) {
					logExec(hsEvent, settingVo, "ERROR", "beforeUploadEvent Exception : " + ex.toString());
					String sTempResponseText = "100|beforeUploadEvent Exception : " + ex.getMessage();
					return "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"),(String) hmParameter.get("secureKey"), true);
				}

				// Unless the path starts with two backslashes, as a UNC path does, backslashes are
				// turned into "/" so the comparison and later folder split see one separator.
				if(strNewFileLocation.indexOf("\\\\") != 0){
					strNewFileLocation = strNewFileLocation.replaceAll("\\\\", "/");	
				}
				
				// When the handler moved the file, a file already present at the old location
				// (flag "1") is deleted, and the new location and exist flag are worked out again
				// by beforeUploadEventPathChange.
				if(!strBeforeNewfilelocation.equals(strNewFileLocation)){

					if(strExistFlag.equals("1")){
						//기존에 파일이 존재 하면 파일 삭제
						if (bNtlmUse) {
							RaonFileUtils.execDelete(new SmbFile(strBeforeNewfilelocation, ntlmAuth));
						}else{
							RaonFileUtils.execDelete(new File(strBeforeNewfilelocation));	
						}
					}
					
					String strNewFileLocation_temp = beforeUploadEventPathChange(settingVo, hmParameter, strNewFileLocation, bFileNameExec);
					strExistFlag = strNewFileLocation_temp.split(StaticVariables.strVertical)[1];
					strNewFileLocation = strNewFileLocation_temp.split(StaticVariables.strVertical)[0];
				}
			}
			
			// With extension removal on, the extension is cut at the last "." before the existence
			// delete, e.g. "/up/a.txt" becomes "/up/a", because stored files carry no extension.
			if(settingVo.getRemoveUploadedFileExtension()) {
				int iExtensionGubun = strNewFileLocation.lastIndexOf(".");
				if(iExtensionGubun > -1) {
					strNewFileLocation = strNewFileLocation.substring(0, iExtensionGubun);	
				}
			}

			//중복 파일 체크 및 파일 존재시에 삭제! (PASS 처리를 위해서는 c04는 파일명 변경이 되어서는 안됨.)
			if(strExistFlag.equals("1") && !bSkipFlag) {
				if (bNtlmUse) {
					RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
				}else{
					RaonFileUtils.execDelete(new File(strNewFileLocation));	
				}
			}
			
			// Puts back on the path what getFileExtensionEx returns for the original file name, so
			// the checks and file creation below work on a path with its extension; it is removed
			// again on success.
			if(settingVo.getRemoveUploadedFileExtension()) {
				strNewFileLocation = strNewFileLocation+RaonUtils.getFileExtensionEx(k14_strOriginalFileName);
			}
			
			String sTempResponseText = "";
			
			// A custom error set by beforeUploadEvent ends the request with its own code and
			// message.
			if(objCustomError != null){
				sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
				logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);
				sTempResponseText = "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"),(String) hmParameter.get("secureKey"), true);

				return sTempResponseText;
			}
			
			// checkFilePath, checkUploadFileName and allowDirectoryPathCheck each return error
			// text or an empty string, and only empty lets the request continue.
			String strCheckFilePathReturnValue = checkFilePath(hsEvent, settingVo, strNewFileLocation);
			if(!RaonUtils.getNullOrEmpty(strCheckFilePathReturnValue)){
				return "[FAIL]" + getEncryptStringCommon(strCheckFilePathReturnValue, (String) hmParameter.get("secureMode"),(String) hmParameter.get("secureKey"), true);
			}
			
			String strFileName = "";
			// The name is taken from the last path segment through SmbFile or File, matching where
			// the file will live.
			if (bNtlmUse) {
				strFileName = new SmbFile(strNewFileLocation, ntlmAuth).getName();
			}else{
				strFileName = new File(strNewFileLocation).getName();
			}
			
			String strCheckFileNameReturnValue = checkUploadFileName(hsEvent, settingVo, strFileName);
			if(!RaonUtils.getNullOrEmpty(strCheckFileNameReturnValue)){
				return "[FAIL]" + getEncryptStringCommon(strCheckFileNameReturnValue, (String) hmParameter.get("secureMode"),(String) hmParameter.get("secureKey"), true);
			}
			
			//허용 가능한 디렉토리 체크
			String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(hsEvent, settingVo, strNewFileLocation, "U");
			if(!RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue)){
				return "[FAIL]" + getEncryptStringCommon(strAllowDirectoryPathCheckReturnValue, (String) hmParameter.get("secureMode"),(String) hmParameter.get("secureKey"), true);
			}
			
			//PASS 처리 - exist 값이 1인 경우에는 기존 파일이 존재 한다는 것이고 PASS 처리인 경우에는 그대로 사용함.-> 파일 생성 하지 않음
			if(!strExistFlag.equals("1") || !bSkipFlag) {
			
				String strNewFolderLocation = "";
				// Cuts off the file name at the last separator, "\" for paths starting with two
				// backslashes and "/" otherwise, e.g. "/data/up/a.txt" gives "/data/up"; a path
				// without that separator makes substring throw, which the outer catch turns into a
				// 500 response.
				if(strNewFileLocation.indexOf("\\\\") != 0){
					strNewFolderLocation = strNewFileLocation.substring(0, strNewFileLocation.lastIndexOf("/"));	//전체 파일명이 들어와서 파일명을 빼고 폴더 경로만 남겨둔다.
				}else{
					strNewFolderLocation = strNewFileLocation.substring(0, strNewFileLocation.lastIndexOf("\\"));	//전체 파일명이 들어와서 파일명을 빼고 폴더 경로만 남겨둔다.	
				}

				if (bNtlmUse) {
					SmbFile fRealFilePath = new SmbFile(strNewFolderLocation, ntlmAuth);
					if(!RaonFileUtils.getExist(fRealFilePath)) {
						RaonFileUtils.execMakeFolder(fRealFilePath);
					}
				}else{
					File fRealFilePath = new File(strNewFolderLocation);
					if(!RaonFileUtils.getExist(fRealFilePath)) {
						RaonFileUtils.execMakeFolder(fRealFilePath);
					}
				}
				
				// The folder is checked again after the create attempt, since execMakeFolder's
				// result is not examined; a still-missing folder fails with 008.
				if (bNtlmUse) {
					SmbFile file = new SmbFile(strNewFolderLocation, ntlmAuth);
					if (!RaonFileUtils.getExist(file)) {
						logExec(hsEvent, settingVo, "ERROR", "Not found directory on server - NewFolderLocation : " + strNewFolderLocation);
						return "[FAIL]" + getEncryptStringCommon("error|008|Not found directory on server", (String) hmParameter.get("secureMode"),(String) hmParameter.get("secureKey"), true);
					}
				}else{
					File file = new File(strNewFolderLocation);
					if (!RaonFileUtils.getExist(file)) {
						logExec(hsEvent, settingVo, "ERROR", "Not found directory on server - NewFolderLocation : " + strNewFolderLocation);
						return "[FAIL]" + getEncryptStringCommon("error|008|Not found directory on server", (String) hmParameter.get("secureMode"),(String) hmParameter.get("secureKey"), true);
					}		
				}
				
				//c05 : 길이 0인 빈 파일을 생성
				if(kc_strCommand.equals("c05")) {
					// Opening in "rw" mode creates the file if absent, and setLength(0L) truncates
					// any existing content, so the result is always an empty file.
					if (bNtlmUse) {
						SmbRandomAccessFile raf = null;
						SmbFile file = new SmbFile(strNewFileLocation, ntlmAuth);
						
						try {
							raf = new SmbRandomAccessFile(file, "rw");
							raf.setLength(0L);
						} catch (IOException ex) {
							logExec(hsEvent, settingVo, "ERROR", "Error : " + ex.toString() + " - NewFileLocation : " + strNewFileLocation);
							return "[FAIL]" + getEncryptStringCommon("500|" + ex.toString() , (String) hmParameter.get("secureMode"),(String) hmParameter.get("secureKey"), true);
						} catch (Exception ex) {
							logExec(hsEvent, settingVo, "ERROR", "Error : " + ex.toString() + " - NewFileLocation : " + strNewFileLocation);
							return "[FAIL]" + getEncryptStringCommon("500|" + ex.toString() , (String) hmParameter.get("secureMode"),(String) hmParameter.get("secureKey"), true);
						} finally {
							if (raf != null) {
								raf.close();
							}
						}
					}else{
						RandomAccessFile raf = null;
						File file = new File(strNewFileLocation);
						
						try {
							raf = new RandomAccessFile(file, "rw");
							raf.setLength(0L);
						} catch (IOException ex) {
							logExec(hsEvent, settingVo, "ERROR", "Error : " + ex.toString() + " - NewFileLocation : " + strNewFileLocation);
							return "[FAIL]" + getEncryptStringCommon("500|" + ex.toString() , (String) hmParameter.get("secureMode"),(String) hmParameter.get("secureKey"), true);
						} catch (Exception ex) {
							logExec(hsEvent, settingVo, "ERROR", "Error : " + ex.toString() + " - NewFileLocation : " + strNewFileLocation);
							return "[FAIL]" + getEncryptStringCommon("500|" + ex.toString() , (String) hmParameter.get("secureMode"),(String) hmParameter.get("secureKey"), true);
						} finally {
							if (raf != null) {
								raf.close();
							}
						}	
					}
				}
			
			}
			
			String strResponseFileServerPath = "";
			
			//virtual PATH나 Physical PATH가 존재하면 strResponseFileServerPath 값으로 할당되서 넘어감. 프로그래머가 변경이 가능함.
			if(!RaonUtils.getNullOrEmpty(strPhysicalPath)){
				logExec(hsEvent, settingVo, "INFO", "PhysicalPath Upload");
				strResponseFileServerPath = strNewFileLocation;
				logExec(hsEvent, settingVo, "INFO", "responseFileServerPath : " + strResponseFileServerPath);
			}else if(!RaonUtils.getNullOrEmpty(strVirtualPath)){
				logExec(hsEvent, settingVo, "INFO", "VirtualPath Upload");
				// A trailing "/" is dropped so joining below does not double it.
				if (strVirtualPath.endsWith("/")) {
					strVirtualPath = strVirtualPath.substring(0, strVirtualPath.length() - 1);
				}
				// Removing the real folder of the virtual path from the location leaves the part
				// below it, e.g. virtual "/upload", real "C:/web/upload" and location
				// "C:/web/upload/docs/a.txt" give "/upload/docs/a.txt".
				String strRealVirtualPath = hsRequest.getSession().getServletContext().getRealPath(strVirtualPath);
				strRealVirtualPath = strRealVirtualPath.replaceAll("\\\\", "/");
				
				strResponseFileServerPath = strNewFileLocation.replaceAll("\\\\", "/");
				strResponseFileServerPath = strVirtualPath + strResponseFileServerPath.replace(strRealVirtualPath, "");

				logExec(hsEvent, settingVo, "INFO", "responseFileServerPath : " + strResponseFileServerPath);

				String strContextPath = settingVo.getContextPath();
				String strMakeContextpath = "";
				if(!strContextPath.equals("")) {
					logExec(hsEvent, settingVo, "INFO", "responseFileServerPath(Context Path-Y-Pre) : " + strResponseFileServerPath);
					// The context path is made to start and end with "/", e.g. "app" becomes
					// "/app/", while "/app/" stays as it is, since its last "/" is already at
					// length-1.
					if(strContextPath.indexOf("/") == 0){
						strMakeContextpath = strContextPath;
					}else{
						strMakeContextpath = "/"+strContextPath;
					}
					
					if(strContextPath.lastIndexOf("/") != strContextPath.length() - 1){
						strMakeContextpath = strMakeContextpath + "/";
					}
					
					// substring(1) drops the leading "/" of the response path so it joins the
					// context path without doubling, e.g. "/app/" + "upload/docs/a.txt".
					strResponseFileServerPath = strMakeContextpath + strResponseFileServerPath.substring(1, strResponseFileServerPath.length());
					logExec(hsEvent, settingVo, "INFO", "responseFileServerPath(Context Path-Y-After) : " + strResponseFileServerPath);
				}else{
					logExec(hsEvent, settingVo, "INFO", "responseFileServerPath(Context Path-N-After) : " + strResponseFileServerPath);
				}
			}
			
			String strResponseCustomValue = "";
			// afterUploadEvent - 업로드 후 이벤트 처리 부분
			if (hsEvent != null) {
				try {
					// The handler receives the final location and response path and may replace
					// the response path, request path encryption, add a response custom value or
					// set a custom error.
					EventVo parameterVo = new EventVo();
					parameterVo.setUpload(settingVo.getUpload());	

					parameterVo.setRequest(hsRequest);
					parameterVo.setResponse(hsResponse);
					parameterVo.setNewFileLocation(strNewFileLocation);
					parameterVo.setResponseFileServerPath(strResponseFileServerPath);
					parameterVo.setCustomValue(k21_strCustomValue);	//커스텀 전달값
					parameterVo.setFileIndex(k20_strFileIndex);		//현재 처리중인 파일 인덱스 번호
					parameterVo.setCustomObject(settingVo.getCustomObject());
					parameterVo.setOriginalFileName(k14_strOriginalFileName);	//원본 파일 명
					parameterVo.setGuid(k12_strGuid);
					parameterVo.setShareValue(strShareValue);
					
					hsEvent.afterUploadEventExec(parameterVo);
					
					strResponseFileServerPath = parameterVo.getResponseFileServerPath();
					boolean bPathEncrypt = parameterVo.getPathEncrypt();
					
					//AfterUploadEvent 시에 파일경로 암호화를 사용하는 경우.
					if(bPathEncrypt){
						String strResponseFileName = "";
						// The file name is taken after whichever separator, "/" or "\", comes
						// last, e.g. "/app/docs/a.txt" gives "a.txt"; with neither it stays empty.
						int iTempIndex1 = strResponseFileServerPath.lastIndexOf("/");
						int iTempIndex2 = strResponseFileServerPath.lastIndexOf("\\");
						if(iTempIndex1 != -1 && iTempIndex1 > iTempIndex2){
							strResponseFileName = strResponseFileServerPath.substring(iTempIndex1+1);
						}else if(iTempIndex2 != -1 && iTempIndex2 > iTempIndex1){
							strResponseFileName = strResponseFileServerPath.substring(iTempIndex2+1);
						}					
						strResponseFileServerPath = RAONKHandler.getEncryptString(strResponseFileServerPath) + "/" + strResponseFileName + "|";	//vertical(|) 문자가 뒤에 붙으면 클라이언트 단에서 이는 Path Encrypt를 의미함.
					}
					
					strResponseCustomValue = parameterVo.getResponseCustomValue();
					objCustomError = parameterVo.getCustomError();
				
				} catch (Exception ex) {
					logExec(hsEvent, settingVo, "ERROR", "afterUploadEvent Exception : " + ex.toString());
					sTempResponseText = "100|afterUploadEvent Exception : " + ex.getMessage();
					return "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"),(String) hmParameter.get("secureKey"), true);
				}
			}

			// 오류 메세지 셋팅
			if(objCustomError != null){
				sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
				logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);
				sTempResponseText = "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"),(String) hmParameter.get("secureKey"), true);
			}else{
				// On success with extension removal on, the file is moved to its extensionless
				// path and the response path loses its extension the same way, e.g. ".../a.txt"
				// becomes ".../a".
				if(settingVo.getRemoveUploadedFileExtension()) {
					String strNewFileLocationEx = strNewFileLocation;
					int iExtensionGubun = strNewFileLocationEx.lastIndexOf(".");
					if(iExtensionGubun > -1) {
						strNewFileLocationEx = strNewFileLocationEx.substring(0, iExtensionGubun);
						RaonFileUtils.fileMove(strNewFileLocation, strNewFileLocationEx, true);
						strNewFileLocation = strNewFileLocationEx;
						
						int iExtensionGubunEx = strResponseFileServerPath.lastIndexOf(".");
						if(iExtensionGubunEx > -1) {
							strResponseFileServerPath = strResponseFileServerPath.substring(0, iExtensionGubunEx);
						}
					}
				}
				// The success text is "originalName:responsePath", then
				// StaticVariables.strFormfeed, then the after handler's custom value.
				sTempResponseText = "[OK]" + getEncryptStringCommon(k14_strOriginalFileName + ":" + strResponseFileServerPath + StaticVariables.strFormfeed + strResponseCustomValue , (String) hmParameter.get("secureMode"),(String) hmParameter.get("secureKey"), true);
				logExec(hsEvent, settingVo, "INFO", "File upload OK");
			}
		
			return sTempResponseText;
			
		} catch (Exception ex) {
			// Up to three stack frames are logged, starting with index 2 and ending with the
			// throwing frame at index 0, and the guards keep short traces from going out of
			// bounds.
			StackTraceElement[] stackFrame = ex.getStackTrace();
			String strAddClassInfo = "";
			
			if(stackFrame.length > 2){
				strAddClassInfo = strAddClassInfo + stackFrame[2].getClassName() + " " + stackFrame[2].getMethodName() + " line:" + stackFrame[2].getLineNumber();
			}
			
			if(stackFrame.length > 1){
				if(!strAddClassInfo.equals("")){ strAddClassInfo = strAddClassInfo + " "; }
				strAddClassInfo = strAddClassInfo + stackFrame[1].getClassName() + " " + stackFrame[1].getMethodName() + " line:" + stackFrame[1].getLineNumber();
			}
			
			if(stackFrame.length > 0){
				if(!strAddClassInfo.equals("")){ strAddClassInfo = strAddClassInfo + " "; }
				strAddClassInfo = strAddClassInfo + stackFrame[0].getClassName() + " " + stackFrame[0].getMethodName() + " line:" + stackFrame[0].getLineNumber();
			}
			
			logExec(hsEvent, settingVo, "ERROR", "Upload Empty Request Error - " + strAddClassInfo + " - " + ex.toString());
			return "[FAIL]" + getEncryptStringCommon("500|Upload Empty Request Error Exception : " + ex.getMessage() , (String) hmParameter.get("secureMode"),(String) hmParameter.get("secureKey"), true);
		
		}
	}

}
