/*
 * Handles one file upload from an already parsed multipart request and returns a status string
 * that begins with "[OK]" or "[FAIL]", followed by an encrypted payload. Run first checks request
 * validation, then resolves the target path through inherited helpers. An optional event hook may
 * change that path or abort the upload, and the path and file name are then checked. Run then
 * streams the file part to a local file or an SMB share, with optional Base64 decoding, AES
 * decryption, in-memory decompression and HMAC verification along the way. Finally it builds the
 * response path, an optional hash and the after-upload event result. Every step reads and rewrites
 * the shared parameter map and the same location string.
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
import com.galvilio.kupload.util.RaonFileUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
import jcifs.smb.SmbRandomAccessFile;

/**
 * Holds only the request-scoped inputs. Run reads hmParameter throughout, and it expects the map
 * to already hold the parsed values, including the "objPart" file part and the "objParser" parser.
 */
public class IntegratedUploadRequest extends CommonUtils {
	private HttpServletRequest hsRequest = null;
	private HttpServletResponse hsResponse = null;
	private EventClass hsEvent = null;
	private SettingVo settingVo = null;
	private HashMap <String, Object> hmParameter = null;
	
	/**
	 * Stores the references without validation. pEvent may be null, because Run only calls the
	 * hooks when an event object exists. pParameter must be non-null, since every path through Run
	 * reads from it, including the error paths.
	 */
	public IntegratedUploadRequest(HttpServletRequest pRequest, HttpServletResponse pResponse, EventClass pEvent, SettingVo pSettingVo, HashMap <String, Object> pParameter) {
		this.hsRequest = pRequest;
		this.hsResponse = pResponse;
		this.hsEvent = pEvent;
		this.settingVo = pSettingVo;
		this.hmParameter = pParameter;
	}
	
    // 함수명 : Run 
    // 설명 : 업로드 시작
    public String Run() throws Exception {
		// Any exception that escapes the steps below lands in the outer catch and becomes a
		// generic 500 "[FAIL]" response, so callers only ever see a status string.
		try {
			// krv carries a time value in the same numeric format as getDateUTC, so the two can be
			// compared as longs.
			String krv_strRequestValidation = (String)hmParameter.get("krv");
    		if(!RaonUtils.getNullOrEmpty(krv_strRequestValidation)) {
    			// PC용 확장툴에서의 요청인지 여부를 검사함
    			String strUserAgent = hsRequest.getHeader("User-Agent");
    			// In the "agent" runtime the User-Agent must begin, at index 0 and ignoring case,
    			// with the fixed marker. A missing header also fails with 400.
    			if(settingVo.getRuntimes().equals("agent") && (RaonUtils.getNullOrEmpty(strUserAgent) || strUserAgent.toUpperCase().indexOf("RAONKDEXT5") != 0)) {
    				logExec(hsEvent, settingVo, "ERROR", "UserAgent Check - strUserAgent : " + strUserAgent + " , strRequestValidation : " + krv_strRequestValidation);
    				return "[FAIL]" + getEncryptStringCommon("400|Upload request validation failed", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
    			}
				
    			// 요청 검증 시간 ... 
    			// 현재 시간과 요청에서 넘어온 시간을 비교하여 요청 검증 진행
    			String strNowDate = CommonUtils.getDateUTC();
    			// An expired request fails with 401; for example, krv 100 against a current value
    			// of 150. A krv that is not numeric makes parseLong throw, which ends in the outer
    			// 500 response.
    			if(Long.parseLong(krv_strRequestValidation) < Long.parseLong(strNowDate)) {
    				logExec(hsEvent, settingVo, "ERROR", "Request Validation Check - strRequestValidation : " + krv_strRequestValidation + " , strNowDate : " + strNowDate);
    				return "[FAIL]" + getEncryptStringCommon("401|Upload request validation failed", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
    			}
    		} else { // if(!RaonUtils.getNullOrEmpty(strRequestValidation)) 
    			// Sending no krv is accepted unless the server forces validation, in which case
    			// the request fails with 402.
    			if(settingVo.getUseForceRequestValidation()) {
    				logExec(hsEvent, settingVo, "ERROR", "Request Validation Server Force - strRequestValidation : " + krv_strRequestValidation);
    				return "[FAIL]" + getEncryptStringCommon("402|Upload request validation failed", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
    			}
    		}
			
	    	// The NTLM flag chooses, at every later step, between SmbFile over the share and
	    	// java.io.File on the local disk.
	    	String strPathChar = StaticVariables.strPathChar;
	    	boolean bNtlmUse = settingVo.getNtlmUse();
	    	NtlmPasswordAuthentication ntlmAuth = settingVo.getNtlmAuth();
		    String strShareValue = "";

	    	//-------------------------------------------------------------------------------------
	    	// 기본 경로 처리
	    	//-------------------------------------------------------------------------------------
			String strTempPath = settingVo.getTempPath();
	    	// k14 is reused later for the event objects, to re-append the extension and as the
	    	// first field of the success response.
	    	String strOriginalFileName = (String)hmParameter.get("k14");
	    	
	    	//-------------------------------------------------------------------------------------
	        // Poc Test 확인
	    	//-------------------------------------------------------------------------------------
	    	boolean bPocTestFlag = false;
	    	// The PoC mode applies only when a parameter name is configured and the request
	    	// carries a non-empty value for it. It then overwrites k12 with that value and k15
	    	// with "GUID" before path resolution reads them. The stored file name itself is
	    	// replaced further down.
	    	if (!RaonUtils.getNullOrEmpty(settingVo.getPocTestParameterName())
	    			&& hmParameter.containsKey(settingVo.getPocTestParameterName())
	    			&& !RaonUtils.getNullOrEmpty(hmParameter.get(settingVo.getPocTestParameterName()))){
	    		bPocTestFlag = true;
	    		hmParameter.remove("k12");
	    		hmParameter.put("k12", (String)hmParameter.get(settingVo.getPocTestParameterName()));
	    		hmParameter.remove("k15");
	    		hmParameter.put("k15", new String("GUID"));
	    	}
			
	    	//-------------------------------------------------------------------------------------
	        // 파일 업로드 요청 처리
	    	//-------------------------------------------------------------------------------------
	    	String k12_strGuid = (String)hmParameter.get("k12");
	    	String k20_strFileIndex = (String)hmParameter.get("k20");
	    	String k21_strCustomValue = (String)hmParameter.get("k21");
	    	// Defaults to an empty string so that the event objects and the response text never
	    	// carry a null custom value.
	    	if(k21_strCustomValue == null) k21_strCustomValue = "";
	    	
    		// 파일 업로드 경로 처리(서버 지정 경로 가져오기)
    		String strNewFileLocation = getFileLocationInfo(hsEvent, settingVo, hmParameter, hsRequest, true, k12_strGuid);
    		
    		// 파일 존재 정보 처리
    		String strExistFlag = strNewFileLocation.split(StaticVariables.strVertical)[1];
    		// getFileLocationInfo returns "path<vertical>flag", and the flag is read from the
    		// unsplit string before the path is overwritten. A flag of "1" means a file already
    		// exists at that path. A result with no separator makes index 1 throw, which leads to
    		// the outer catch.
    		strNewFileLocation = strNewFileLocation.split(StaticVariables.strVertical)[0];
    		
    		// An empty resolved path stops the upload with code 005.
    		if(RaonUtils.getNullOrEmpty(strNewFileLocation)){ // 파일 경로 에러 (경로가 지정되지 않은 경우)
    			logExec(hsEvent, settingVo, "ERROR", "The file location is null or empty - NewFileLocation : " + strNewFileLocation);
    			return "[FAIL]" + getEncryptStringCommon("005|The file location is null or empty", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
    		}
    		
    		// A helper error comes back as "error|code|message". Only the code and the message are
    		// forwarded, so index 2 must exist.
    		if(strNewFileLocation.indexOf("error") == 0){ // 경로 에러
    			String [] ErrorInfo = strNewFileLocation.split("\\|");
    			logExec(hsEvent, settingVo, "ERROR", "Error : " + ErrorInfo[2]);
    			return "[FAIL]" + getEncryptStringCommon(ErrorInfo[1] + "|" + ErrorInfo[2], (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
    		}
    		
    		logExec(hsEvent, settingVo, "INFO", "strNewFileLocation : " + strNewFileLocation);
    		
    		// Both values are set only by the before-upload hook. The custom error is returned
    		// only after the existing-file deletion below has run.
    		CustomError objCustomError = null;
			boolean bSkipFlag = false;
    		// With no event object, the resolved path and the exist flag are used unchanged.
    		if(hsEvent != null){
    			// Kept so the code can detect whether the hook rewrote the location.
    			String strBeforeNewfilelocation = strNewFileLocation;
    			// 업로드 시점에서 경로 변경(백슬래쉬 치환)
    			if(StaticVariables.strPathChar.equals("/")){
    				// The separators are normalised to the server OS before the hook sees the
    				// path, so the hook always receives one style.
    				strNewFileLocation = strNewFileLocation.replaceAll("\\\\", "/");
    			} else if(StaticVariables.strPathChar.equals("\\")){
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
    				// The hook works by mutating parameterVo. It can rewrite the location, set a
    				// custom error, request skipping of duplicates and pass a share value on to
    				// the after-upload hook.
    				hsEvent.beforeUploadEventExec(parameterVo);
    				strNewFileLocation = parameterVo.getNewFileLocation();
    				objCustomError = parameterVo.getCustomError();
					bSkipFlag = parameterVo.getSkipFlag();
					strShareValue = parameterVo.getShareValue();
				} catch (Exception ex) {
					// Any exception thrown by the hook aborts with code 100 before anything has
					// been written.
					logExec(hsEvent, settingVo, "ERROR", "beforeUploadEvent Exception : " + ex.toString());
					String sTempResponseText = "100|beforeUploadEvent Exception : " + ex.getMessage();
					return "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
				}
    			
    			// Only a UNC path, one that starts with two backslashes, keeps its backslashes.
    			// Every other path is converted to forward slashes, which the folder extraction
    			// below relies on.
    			if(strNewFileLocation.indexOf("\\\\") != 0){ // IP방식으로 경로 지정이 아닌 경우(SMB/CIFS 사용 X)
    				strNewFileLocation = strNewFileLocation.replaceAll("\\\\", "/"); //1차 정리하는 구분
    			}

    			// When the hook moved the target, a file flagged as existing at the old location
    			// is deleted. The new path is then re-resolved, and this yields a fresh
    			// "path|flag" pair in the same format.
    			if(!strBeforeNewfilelocation.equals(strNewFileLocation)){
    				if(strExistFlag.equals("1")){
    					if(bNtlmUse){ //SMB/CIFS를 사용
			        		RaonFileUtils.execDelete(new SmbFile(strBeforeNewfilelocation, ntlmAuth)); // 기존 파일 삭제
			        	} else { //기본(파일을 직접 읽기 위한 방식)
			        		RaonFileUtils.execDelete(new File(strBeforeNewfilelocation)); // 기존 파일 삭제
			        	}
    				}
    				strNewFileLocation = beforeUploadEventPathChange(settingVo, hmParameter, strNewFileLocation, true);
					strExistFlag = strNewFileLocation.split(StaticVariables.strVertical)[1];
		    		strNewFileLocation = strNewFileLocation.split(StaticVariables.strVertical)[0];
    				
    			}
    		}

    		// 파일 확장자를 제거 처리.
        	if(settingVo.getRemoveUploadedFileExtension()){
        		// With extension removal on, the existence handling works on the name without its
        		// extension; for example, "/d/a.txt" becomes "/d/a", the name under which earlier
        		// uploads were stored.
        		int iExtensionGubun = strNewFileLocation.lastIndexOf(".");
                if (iExtensionGubun > -1) {
                	strNewFileLocation = strNewFileLocation.substring(0, iExtensionGubun);
                }
        	}

			// An existing file is deleted so that it can be rewritten, unless the hook asked to
			// skip duplicates. In that case it is kept and only the response is rebuilt.
			if(strExistFlag.equals("1") && !bSkipFlag){
		    	if(bNtlmUse){ //SMB/CIFS를 사용
		    		RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth)); // 기존 파일 삭제
	        	}else{ //기본(파일을 직접 읽기 위한 방식)
	        		RaonFileUtils.execDelete(new File(strNewFileLocation)); // 기존 파일 삭제
	        	}
			}
			
			if(settingVo.getRemoveUploadedFileExtension()){
				// The extension of k14 is re-appended, so the bytes are first written under the
				// full name. The rename near the end then drops the extension.
				strNewFileLocation = strNewFileLocation + RaonUtils.getFileExtensionEx(strOriginalFileName);
        	}
			
			// 사용자 정의 에러가 있는 경우
	    	if(objCustomError != null){
	    		String sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
	    		logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);
	    		sTempResponseText = "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
	    		return sTempResponseText;
	    	}
	    	
	        // Each check returns an empty string on success and an error text otherwise, and that
	        // text is sent back encrypted.
	        String strCheckFilePathReturnValue = checkFilePath(hsEvent, settingVo, strNewFileLocation);
	        if(!RaonUtils.getNullOrEmpty(strCheckFilePathReturnValue)){
				return "[FAIL]" + getEncryptStringCommon(strCheckFilePathReturnValue, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
			}
	        
			String strFileName = "";    	
	    	if(bNtlmUse){ //SMB/CIFS를 사용
	    		// Only the last path segment is checked against the file-name rules; the directory
	    		// is checked separately below.
	    		strFileName = new SmbFile(strNewFileLocation, ntlmAuth).getName();
	    	}else{ //기본(파일을 직접 읽기 위한 방식)
	    		strFileName = new File(strNewFileLocation).getName();
	    	}
	    	String strCheckFileNameReturnValue = checkUploadFileName(hsEvent, settingVo, strFileName);
	        if(!RaonUtils.getNullOrEmpty(strCheckFileNameReturnValue)){
				return "[FAIL]" + getEncryptStringCommon(strCheckFileNameReturnValue, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
			}
	    	//-------------------------------------------------------------------------------------
	        
	        String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(hsEvent, settingVo, strNewFileLocation, "U");
	        if(!RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue)){
				return "[FAIL]" + getEncryptStringCommon(strAllowDirectoryPathCheckReturnValue, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
			}
	        
			// For a skipped duplicate, nothing is written and the flow jumps straight to building
			// the response for the file already on disk.
			if(strExistFlag.equals("1") && bSkipFlag){
				// 중복 처리 skip-use : Response 만 재작성
			}else{
				//-------------------------------------------------------------------------------------
				// 모니터 체크 (유효한 전송 요청인지 확인)
				//-------------------------------------------------------------------------------------            
				if(settingVo.getUseMonitor()){
					// The server id defaults to "[basic]". When it is unset and the monitor DB
					// class can be loaded, it is asked for instead, and "[hostname]" or
					// "#hostname#" are replaced by the local host name. Every failure falls back
					// to "[basic]".
					String strServerId = settingVo.getMonitorServerId();
					if(RaonUtils.getNullOrEmpty(strServerId)){
						strServerId = "[basic]";
						try{
							Class monitogClass = Class.forName("com.galvilio.kupload.monitor.db.DBManager");
							if(monitogClass != null){
								strServerId = new MonitorGetServerId().Run();
								if(RaonUtils.getNullOrEmpty(strServerId)){
									strServerId = "[basic]";
								}
							}
						} catch(ClassNotFoundException ex) {
							strServerId = "[basic]";
						} catch(Exception ex) {
							strServerId = "[basic]";
						} 	
					} else {
						if(strServerId.equals("[hostname]") || strServerId.equals("#hostname#")){
							try {
								strServerId = InetAddress.getLocalHost().getHostName();
							} catch(Exception ex){
								strServerId = "[basic]";
							}
						} // if(strServerId.equals("[hostname]")) 
					} // if(RaonUtils.getNullOrEmpty(strServerId)) 

					// km00 names a transfer that was registered earlier as a key file under the
					// temp path. For example, temp "/tmp", server "s1" and transfer "t9" give
					// "/tmp/s1.t9/s1.t9" followed by the temp suffix.
					String strTransferId = (String)hmParameter.get("km00");
					String strValidKeyFolderPath = strTempPath + strPathChar + strServerId + "." + strTransferId;
					String strValidKeyFilePath = strValidKeyFolderPath + strPathChar + strServerId + "." + strTransferId + StaticVariables.strTempSuffix;
					
					// Because && binds tighter than ||, the request is rejected when the transfer
					// id contains a slash or a backslash, or when the key file is missing on the
					// active storage. The rejection returns 210 and also sets the X-raon-err
					// header.
					if(strTransferId != null && (strTransferId.indexOf("/") != -1 || strTransferId.indexOf("\\") != -1)
							|| bNtlmUse && !RaonFileUtils.getExist(new SmbFile(strValidKeyFilePath, ntlmAuth)) || !bNtlmUse && !RaonFileUtils.getExist(new File(strValidKeyFilePath))){
						logExec(hsEvent, settingVo, "ERROR", "The current transfer request is an invalid transfer request - ServerId : " + strServerId + ", TrasnferId : " + strTransferId);
						hsResponse.addHeader("X-raon-err", "210|The current transfer request is an invalid transfer request");
						return "[FAIL]" + getEncryptStringCommon("210|The current transfer request is an invalid transfer request - ServerId : " + strServerId, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
					}
				}

				// The folder is everything before the last separator, which is a backslash for UNC
				// paths and a forward slash otherwise. A path without that separator makes
				// substring throw, which leads to the outer catch.
				String strNewFolderLocation = "";
				if(strNewFileLocation.indexOf("\\\\") != 0){ // IP방식 경로 지정이 아닌 경우 (SMB/CIFS 사용 X)
					strNewFolderLocation = strNewFileLocation.substring(0, strNewFileLocation.lastIndexOf("/"));
				}else{ // IP 방식 경로 지정인 경우 (SMB/CIFS 사용 O)
					strNewFolderLocation = strNewFileLocation.substring(0, strNewFileLocation.lastIndexOf("\\"));
				} // if(strNewFileLocation.indexOf("\\\\") != 0) 
				

	    		//폴더 생성 처리
				if(bNtlmUse){ //SMB/CIFS를 사용
					// The folder is created when it is missing, and existence is then checked
					// again. A folder that still does not exist after creation fails with 008.
					SmbFile fRealFilePath = new SmbFile(strNewFolderLocation, ntlmAuth); // 실제 파일 저장 경로 검증
		        	if(!RaonFileUtils.getExist(fRealFilePath)) {
		        		RaonFileUtils.execMakeFolder(fRealFilePath);
		        	} 
				}else{ //기본(파일을 직접 읽기 위한 방식)
					File fRealFilePath = new File(strNewFolderLocation); // 실제 파일 저장 경로 검증 
		        	if(!RaonFileUtils.getExist(fRealFilePath)) {
		        		RaonFileUtils.execMakeFolder(fRealFilePath);
		        	}
				}
				
	    		if(bNtlmUse){ //SMB/CIFS를 사용
	    			SmbFile file = new SmbFile(strNewFolderLocation, ntlmAuth);
	    			if(!RaonFileUtils.getExist(file)) {
	    				logExec(hsEvent, settingVo, "ERROR", "Not found directory on server - NewFolderLocation : " + strNewFolderLocation);
	    				return "[FAIL]" + getEncryptStringCommon("error|008|Not found directory on server", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
	    			} 
	    		} else{ //기본(파일을 직접 읽기 위한 방식)
	    			File file = new File(strNewFolderLocation); 
	    			if(!RaonFileUtils.getExist(file)) {
	    				logExec(hsEvent, settingVo, "ERROR", "Not found directory on server - NewFolderLocation : " + strNewFolderLocation);
	    				return "[FAIL]" + getEncryptStringCommon("error|008|Not found directory on server", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
	    			} 
				}
				
				// Any non-empty k04 turns compression on. k04 is parsed as an int in several
				// places below, so it must be numeric. Values below 10 buffer the whole decoded
				// payload in memory and decompress it after reading, with "1", "2" and "3"
				// selecting Inflate, GZip and Zip.
				String k04_strCompressMode = (String)hmParameter.get("k04");
				boolean bCompressFlag = false;
				
				if(!RaonUtils.getNullOrEmpty(k04_strCompressMode)) bCompressFlag = true;
				// The file name is replaced by the PoC value while the folder and the extension
				// are kept, using whichever separator occurs last. For example, "/d/x/abc.pdf"
				// with the value "p1" becomes "/d/x/p1" plus the extension. This happens after the
				// name and path checks.
				if(bPocTestFlag){ // Poc Test 실제 전송
					String strPocTestParameteValue = (String)hmParameter.get(settingVo.getPocTestParameterName());
					String strExtension = RaonUtils.getFileExtensionEx(strNewFileLocation);
					int iIndexTemp1 = strNewFileLocation.lastIndexOf("\\");
					int iIndexTemp2 = strNewFileLocation.lastIndexOf("/");
					if(iIndexTemp1 > iIndexTemp2){ //기존방식 우선적용
						strNewFileLocation = strNewFileLocation.substring(0, iIndexTemp1 + 1) + strPocTestParameteValue + strExtension;
					} else {
						strNewFileLocation = strNewFileLocation.substring(0, iIndexTemp2 + 1) + strPocTestParameteValue + strExtension;
					}
				} // if(bPocTestFlag){
				
				logExec(hsEvent, settingVo, "INFO", "strFilePath : " + strNewFileLocation);
				objCustomError = null;
				
				// The caller's parser places the current file part in the map; its stream is read
				// only once below.
				FilePart filePart = (FilePart) hmParameter.get("objPart");
				
				boolean bRaonkEncoded = false;
				// Any non-empty RAONK-Encoded header marks the body as Base64 text, which gets
				// decoded before decryption.
				if(!RaonUtils.getNullOrEmpty(hsRequest.getHeader("RAONK-Encoded"))){
					logExec(hsEvent, settingVo, "INFO", "Header : RAONK-Encoded - " + hsRequest.getHeader("RAONK-Encoded"));
					bRaonkEncoded = true;
				} // if(!RaonUtils.getNullOrEmpty(hsRequest.getHeader("RAONK-Encoded"))){
				
		    	String strResultMessage = ""; //+ 초기화
		        boolean bIsCancel = false; // 캔슬 여부
		        
		        // The first 11 characters of secureKey, or of the server version when no key was
		        // sent, seed the AES key, the IV and the HMAC key. A source shorter than 11
		        // characters throws.
		        String strSecret = StaticVariables.strServerVersion.substring(0, 11);
		    	if(!RaonUtils.getNullOrEmpty((String) hmParameter.get("secureKey"))){
		    		strSecret = ((String) hmParameter.get("secureKey")).substring(0, 11);
		    	}
				
				String k02_strFileDateEncrypt = (String)hmParameter.get("k02");
				Cipher cipher = null; // 파일 복호화를 위한 Cipher 변수
				
				// k02 values "1" and "2" enable decryption, and the value also selects how the key
				// bytes are derived. The IV always comes from the secret alone.
				if(!RaonUtils.getNullOrEmpty(k02_strFileDateEncrypt) && (k02_strFileDateEncrypt.equals("1") || k02_strFileDateEncrypt.equals("2"))) {
					cipher = Cipher.getInstance(StaticVariables.strCipherTransformation);
					
					byte[] bKeyBytes = getKeyBytes(strSecret, k02_strFileDateEncrypt); // 파일 복호화를 위한 Key bytes
					byte[] bBlockBytes = getBlockBytes(strSecret); // 파일 복호화를 위한 block bytes
					
					SecretKeySpec secretKeySpecyEncrypt = new SecretKeySpec(bKeyBytes, StaticVariables.strAesEncryptionAlgorithm);
					IvParameterSpec ivParameterSpec = new IvParameterSpec(bBlockBytes);
					cipher.init(Cipher.DECRYPT_MODE, secretKeySpecyEncrypt, ivParameterSpec);
				}
				
				//-------------------------------------------------------------------------------------
				// 데이터 무결성 처리 선언 .
				//-------------------------------------------------------------------------------------
				String k03_strFileDateIntegrity = (String)hmParameter.get("k03");
				Mac sha256_HMAC = null; // 전송된 파일의 무결성 체크를 위한 HMAC 변수
				// With k03 equal to "1", HMAC-SHA256 is computed over the bytes actually stored,
				// that is, after decoding, decryption and decompression. This lets the client's
				// digest of the original file be compared with it.
				if(!RaonUtils.getNullOrEmpty(k03_strFileDateIntegrity) && k03_strFileDateIntegrity.equals("1")){
					sha256_HMAC = Mac.getInstance("HmacSHA256");
					SecretKeySpec secretKeySpecyIntegrity = new SecretKeySpec(strSecret.getBytes("UTF-8"), "HmacSHA256");
					sha256_HMAC.init(secretKeySpecyIntegrity);
				}
				String strHashMac = ""; // 전송된 파일의 무결성 처리 값 변수
				
				SmbRandomAccessFile sraf = null;
				RandomAccessFile raf = null;
				FileOutputStream fos = null;
				Base64InputStream b64in = null;
				BufferedInputStream bin = null;
				BufferedOutputStream bout = null;
				
				// The SMB path writes through SmbRandomAccessFile. The local path stacks
				// FileOutputStream and BufferedOutputStream on the descriptor of a
				// RandomAccessFile opened "rw", so writing starts at position zero.
				if(bNtlmUse){ //SMB/CIFS를 사용
	        		SmbFile file = new SmbFile(strNewFileLocation, ntlmAuth); // 저장될 파일 
	        		sraf = new SmbRandomAccessFile(file, "rw");
	        	} else{ // 기본(파일을 직접 읽기 위한 방식)
	        		File file = new File(strNewFileLocation); // 저장될 파일
	        		raf = new RandomAccessFile(file, "rw");
	        		fos = new FileOutputStream(raf.getFD()); // 파일에 쓰기 위한 FileOutputStream
	        		bout = new BufferedOutputStream(fos);
	        	}
	        	
	            // Only used when the mode is below 10; otherwise the data goes straight to the
	            // output.
	            ByteArrayOutputStream baos = new ByteArrayOutputStream(); // 압축 파일 처리를 위한 ByteArrayOutputStream
	            byte [] buffer = new byte[StaticVariables.iBufferSize]; // 읽기 버퍼
	            int iBufferLength = StaticVariables.iBufferSize;
	            
	            int iReadBytes = 0; // 읽어들인 버퍼 길이를 저장할 변수
		    	int iCipherBytes = 0; // 복호화 된 버퍼 길이를 저장할 변수
		    	byte[] cipherBuffer = null;
		    	if(cipher != null){
		    		// The cipher buffer is sized by getOutputSize for one full read, so each
		    		// update call fits. The same buffer also receives the doFinal output.
		    		cipherBuffer = new byte[cipher.getOutputSize(iBufferLength)];
				}
				
				try {
					if(bRaonkEncoded){ // Base64 인코딩 형태
		    			// The Base64 layer sits under the BufferedInputStream, so the loop always
		    			// sees decoded bytes.
		    			b64in = new Base64InputStream(filePart.getInputStream());
		    			bin = new BufferedInputStream(b64in);
		    		} else { // Raw Data 형태
		    			bin = new BufferedInputStream(filePart.getInputStream());
		    		}
	
	    			// read may return fewer bytes than the buffer size, and -1 marks the end of
	    			// the part. Only iReadBytes bytes are ever passed on.
	    			iReadBytes = bin.read(buffer, 0, iBufferLength); //buffer 크기만큼 읽음(buffer 크기보다 작을 수 있음)
	
		    		while(iReadBytes != -1){
		    			if(cipher == null){
		    				// In each pass the data is routed one way or the other. With
		    				// compression below 10 it is only accumulated, and the HMAC is updated
		    				// later over the decompressed bytes. Otherwise it is written at once
		    				// and added to the HMAC.
		    				if(bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10){ // 모든 암호화 처리가 끝나고 압축 처리를 해야하는 경우
		    					baos.write(buffer, 0, iReadBytes);
		    				} else {
		    					if(bNtlmUse){ //SMB/CIFS를 사용
									sraf.write(buffer, 0, iReadBytes);
								} else{ //기본(파일을 직접 읽기 위한 방식)
									bout.write(buffer, 0, iReadBytes);
								}
			    				if(sha256_HMAC != null) {
			    					sha256_HMAC.update(buffer, 0, iReadBytes);
								}
		    				}
		    			} else{
							// update can return fewer bytes than it was given, because the block
							// cipher holds back any incomplete block. Those bytes come out of
							// doFinal after the loop.
							iCipherBytes = cipher.update(buffer, 0, iReadBytes, cipherBuffer); // 복호화 진행
							
							if(bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10){ // 모든 암호화 처리가 끝나고 압축 처리를 해야하는 경우
		    					baos.write(cipherBuffer, 0, iCipherBytes);
		    				} else{
		    					if(bNtlmUse){ //SMB/CIFS를 사용
									sraf.write(cipherBuffer, 0, iCipherBytes);
								} else{ //기본(파일을 직접 읽기 위한 방식)
									bout.write(cipherBuffer, 0, iCipherBytes);
								}
			    				if(sha256_HMAC != null) {
			    					sha256_HMAC.update(cipherBuffer, 0, iCipherBytes);
								}
		    				}
						}
		    			iReadBytes = bin.read(buffer, 0, iBufferLength); // 계속 읽음
					}
		
		    		if(cipher != null) {
		    			// doFinal releases the held-back bytes and removes the padding. A padding
		    			// or key mismatch throws and is reported as a 500 by the generic catch.
		    			iCipherBytes = cipher.doFinal(cipherBuffer, 0); // 복호화 완료 처리
		    			if(bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10){ // 모든 암호화 처리가 끝나고 압축 처리를 해야하는 경우
	    					baos.write(cipherBuffer, 0, iCipherBytes);
	    				} else{
	    					if(bNtlmUse){ //SMB/CIFS를 사용
								sraf.write(cipherBuffer, 0, iCipherBytes);
							} else{ // 기본(파일을 직접 읽기 위한 방식)
								bout.write(cipherBuffer, 0, iCipherBytes);
								bout.flush();
							}
		    				if(sha256_HMAC != null) {
		    					sha256_HMAC.update(cipherBuffer, 0, iCipherBytes);
							}
	    				}
		    		}
		    		
		    		// 압축이 있었으면 압축 해제 처리
		    		if(bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10){
		    			byte[] decompressBuffer = null;
		    			if(k04_strCompressMode.equals("1")){ // Deflate - Inflate
		    				decompressBuffer = decompressByteArrayInflate(hsEvent, settingVo, baos.toByteArray());
		    			}else if(k04_strCompressMode.equals("2")){ // GZip
		    				decompressBuffer = decompressByteArrayGZip(hsEvent, settingVo, baos.toByteArray());
		    			}else if(k04_strCompressMode.equals("3")){ // Zip
		    				decompressBuffer = decompressByteArrayZip(hsEvent, settingVo, baos.toByteArray());
		    			}
		    			
		    			// The whole decompressed result is written in one call, and only it is
		    			// added to the HMAC.
		    			int iDecompressBytes = decompressBuffer.length;
		    			if(bNtlmUse){ //SMB/CIFS를 사용
		    				sraf.write(decompressBuffer, 0, iDecompressBytes);
						} else{ // 기본(파일을 직접 읽기 위한 방식)
							bout.write(decompressBuffer, 0 , iDecompressBytes);
						}
		    			if(sha256_HMAC != null){
		    				sha256_HMAC.update(decompressBuffer, 0 , iDecompressBytes);
		    			}
		    			decompressBuffer = null;
		    		}
	    		} catch (IOException ex){
    				// An IOException while reading is treated as a cancelled transfer, for example
    				// a client that stopped mid-part. It yields 777, and the input stream is then
    				// not closed in the finally block.
    				bIsCancel = true;
		    		// 압축 사용일 경우
		    		if(bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10){
		    			// Requests a collection so that the possibly large in-memory payload
		    			// buffer can be reclaimed after an aborted compressed upload.
		    			System.gc(); //공간 확보
		    		}
		
		    		logExec(hsEvent, settingVo, "ERROR", "Cancel - unexpected end of part");
					strResultMessage = "[FAIL]" + getEncryptStringCommon("777|Unexpected end of part", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true); // Cancel 처리
				} catch (Exception ex){
		    		logExec(hsEvent, settingVo, "ERROR", "Error : " + ex.toString());
		    		// Any other failure, such as a cipher error or a decompression error, yields a
		    		// 500 carrying the exception text.
		    		strResultMessage = "[FAIL]" + getEncryptStringCommon("500|" + ex.toString(), (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
				} finally{
					// The output streams are closed on every path, which also flushes the local
					// buffered writer, before the partial file is judged below.
					if(bNtlmUse){ //SMB/CIFS를 사용
						sraf.close();
					} else {
						bout.close();
						fos.close();
						raf.close();
					}
		    		// 압축 사용일 경우
		    		if(bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10){
		    			baos.close();
		    			baos = null;
		    		}

		    		// 취소된 경우가 아니면 입력 스트림 닫기
					if(!bIsCancel){
			        	bin.close();
	    			}
		
		    		if(bRaonkEncoded){ //Base64 인코딩 형태
		    			b64in.close();
		    		}
		    		
	    			buffer = null;
	    			if(cipher != null) {
	    				cipherBuffer = null;
	    			}
	    		}
				
		    	// A non-empty message means the transfer failed, so the partially written file is
		    	// deleted before the message is returned.
		    	if(!RaonUtils.getNullOrEmpty(strResultMessage)){
		    		if(bNtlmUse){ //SMB/CIFS를 사용한 경우
		        		RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth)); // 파일 삭제 처리
		        	} else{ //기본(파일을 직접 읽기 위한 방식)
		        		RaonFileUtils.execDelete(new File(strNewFileLocation)); // 파일 삭제 처리
		        	}
		    		return strResultMessage;
		    	}
		    	
		    	//-------------------------------------------------------------------------------------
		    	// 무결성 처리... 이후에 파일 삭제 처리 때문에 에러 메시지도 Return으로 처리함
		    	//-------------------------------------------------------------------------------------
		    	if(sha256_HMAC != null){
		    		// With integrity checking, the client sends the expected digest as the next
		    		// form field after the file. If no part follows, no comparison is made and the
		    		// upload is accepted. A following part that is not a ParamPart makes the cast
		    		// throw.
		    		MultipartParser parser = (MultipartParser)hmParameter.get("objParser");
		    		Part part = parser.readNextPart(); // 무결성 처리 요청하는 경우 FormData가 마지막 파라미터로 붙기 때문에 파라미터를 읽음
		    		if(part != null){
		    			ParamPart paramPart = (ParamPart)part;
		    			String strFormDataIntegrity = paramPart.getStringValue(); 
		    			logExec(hsEvent, settingVo, "INFO", "strFormDataIntegrity : " + strFormDataIntegrity);
		    			StringBuffer hashString = new StringBuffer(); // 전송된 파일 무결성 체크값
		    			byte [] hashByte = sha256_HMAC.doFinal();
		                int hashLength = hashByte.length;
		
		    			for (int i = 0; i < hashLength; i++) {
		    				// Adding 0x100 forces three hex digits so that substring(1) keeps two
		    				// with a leading zero. For example, byte 0x0A gives 266, then "10a",
		    				// then "0a", and byte -1 gives 511, then "1ff", then "ff".
		    				hashString.append(Integer.toString((hashByte[i] & 0xff) + 0x100, 16).substring(1));
		    			}
		    			
		    			strHashMac = hashString.toString();
		    			logExec(hsEvent, settingVo, "INFO", "strHashMac : " + strHashMac);
		    			
		    			// The comparison is exact and case-sensitive against the lowercase hex
		    			// string. A mismatch deletes the stored file and returns 014.
		    			if(!strHashMac.equals(strFormDataIntegrity)){
		    				
		    				if(bNtlmUse){ //SMB/CIFS를 사용한 경우
				        		RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth)); // 파일 삭제 처리
				        	} else{ //기본(파일을 직접 읽기 위한 방식)
				        		RaonFileUtils.execDelete(new File(strNewFileLocation)); // 파일 삭제 처리
				        	}
		    				
		    				String strErrorMessage = "";
		    				// This is always true at this point, so the mismatch text is always
		    				// set.
		    				if(!strHashMac.equals(strFormDataIntegrity)) strErrorMessage = "File data before transfer and file data after transfer do not match";
		    				logExec(hsEvent, settingVo, "ERROR", "Error : " + strErrorMessage);
		    				strResultMessage = "[FAIL]" + getEncryptStringCommon("014|" + strErrorMessage, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
		    				return strResultMessage;
		    			}
		    		} // if(part != null){
		    	}
				logExec(hsEvent, settingVo, "INFO", "File Save OK");
			} // if(strExistFlag.equals("1") && bSkipFlag){
			
			// A physical path setting takes precedence; a virtual path is used only when no
			// physical path is configured.
			String strPhysicalPath = settingVo.getPhysicalPath();
			String strVirtualPath = settingVo.getVirtualPath();
	    	
        	// This final existence check also covers the skipped-duplicate path, where nothing was
        	// written in this request.
        	if(bNtlmUse){ //SMB/CIFS를 사용
        		SmbFile file = new SmbFile(strNewFileLocation, ntlmAuth);
        		if(RaonUtils.getNullOrEmpty(strNewFileLocation) || !RaonFileUtils.getExist(file)) {
    				logExec(hsEvent, settingVo, "ERROR", "Uploaded file does not exist - NewFileLocation : " + strNewFileLocation);
    				return "[FAIL]" + getEncryptStringCommon("015|Uploaded file does not exist", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
    			} 
        	} else { //기본(파일을 직접 읽기 위한 방식)
        		File file = new File(strNewFileLocation);
        		if(RaonUtils.getNullOrEmpty(strNewFileLocation) || !RaonFileUtils.getExist(file)) {
    				logExec(hsEvent, settingVo, "ERROR", "Uploaded file does not exist - NewFileLocation : " + strNewFileLocation);
    				return "[FAIL]" + getEncryptStringCommon("015|Uploaded file does not exist", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
    			}
        	}
			
			logExec(hsEvent, settingVo, "INFO", "End Start");
			logExec(hsEvent, settingVo, "INFO", "strNewFileLocation : " + strNewFileLocation);
	    	
	    	objCustomError = null;
	    	String strResponseFileServerPath = "";
	    	String sTempResponseText = "";

	    	// 업로드 시점에서 경로 변경(백슬래쉬 치환)
			if(settingVo.getUseUploadOsPath() && StaticVariables.strPathChar.equals("\\")){
				strNewFileLocation = getBackslashReplace(strNewFileLocation);
			}
	    	
			if(!RaonUtils.getNullOrEmpty(strPhysicalPath)){
				logExec(hsEvent, settingVo, "INFO", "PhysicalPath Upload");
				// In physical mode the client receives the full server location as the file path.
				strResponseFileServerPath = strNewFileLocation;
				logExec(hsEvent, settingVo, "INFO", "responseFileServerPath : " + strResponseFileServerPath);
			} else if(!RaonUtils.getNullOrEmpty(strVirtualPath)){
				logExec(hsEvent, settingVo, "INFO", "VirtualPath Upload");
				if(strVirtualPath.endsWith("/")){
					strVirtualPath = strVirtualPath.substring(0,strVirtualPath.length() - 1);
				}
				String strRealVirtualPath = hsRequest.getSession().getServletContext().getRealPath(strVirtualPath);
				strRealVirtualPath = strRealVirtualPath.replaceAll("\\\\", "/");
				strResponseFileServerPath = strNewFileLocation.replaceAll("\\\\", "/");
				strResponseFileServerPath = strVirtualPath + strResponseFileServerPath.replace(strRealVirtualPath, "");
				logExec(hsEvent, settingVo, "INFO", "responseFileServerPath : " + strResponseFileServerPath);
				
				// Context Path Response 처리
				String strContextPath = settingVo.getContextPath();
				String strMakeContextpath = "";
				// A non-empty context path is given a leading and a trailing slash and replaces
				// the first character of the response path. For example, "app" with
				// "/upload/2/a.txt" gives "/app/upload/2/a.txt".
				if(!strContextPath.equals("")){
					logExec(hsEvent, settingVo, "INFO", "responseFileServerPath(Context Path-Y-Pre) : " + strResponseFileServerPath);
					if(strContextPath.indexOf("/") == 0){
						strMakeContextpath = strContextPath;
					} else {
						strMakeContextpath = "/" + strContextPath;
					}
					if(strContextPath.lastIndexOf("/") != strContextPath.length() -1) {
						strMakeContextpath = strMakeContextpath + "/";
					}
					strResponseFileServerPath = strMakeContextpath + strResponseFileServerPath.substring(1, strResponseFileServerPath.length());
					logExec(hsEvent, settingVo, "INFO", "responseFileServerPath(Context Path-Y-After) : " + strResponseFileServerPath);
				} else {
					logExec(hsEvent, settingVo, "INFO", "responseFileServerPath(Context Path-N-After) : " + strResponseFileServerPath);
				}
			}
			
			// 파일처리 후 해시값 생성.
	    	String strResponseCustomValue = "";
			// Any k06 other than empty or "0" requests a hash. A k25 value sent by the client is
			// used as it is. Otherwise the hash is computed from the saved file, keyed with
			// secureKey or with an empty key.
			String k06_strHashExtract = (String)hmParameter.get("k06");
	    	String strHashValue = "";
	    	if(!RaonUtils.getNullOrEmpty(k06_strHashExtract) && !k06_strHashExtract.equals("0")) {
	    		strHashValue = (String)hmParameter.get("k25");
		    	if(RaonUtils.getNullOrEmpty(strHashValue)){ //값이 요청 파라미터로 넘어오지 않는 경우만 생성함
		    		String strHashKey = "";
					if(!RaonUtils.getNullOrEmpty((String)hmParameter.get("secureKey"))) strHashKey = (String)hmParameter.get("secureKey");
		    		strHashValue = CommonUtils.hashValueExtract(hsEvent, settingVo, strNewFileLocation, k06_strHashExtract, strHashKey);
		    	}
	    	}
			
	    	// 업로드 완료 처리
	    	if(hsEvent != null){
	    		// The after-upload hook receives the final location, the response path, the size
	    		// read from storage, the hash and the share value from the before-hook. It may
	    		// rewrite the response path, ask for path encryption, add a custom response value
	    		// or set a custom error.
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
			        if(bNtlmUse){ //SMB/CIFS를 사용
			        	parameterVo.setFileSize(Long.toString(RaonFileUtils.getSize(new SmbFile(strNewFileLocation, ntlmAuth))));
					}else{ //기본(파일을 직접 읽기 위한 방식)
						parameterVo.setFileSize(Long.toString(RaonFileUtils.getSize(new File(strNewFileLocation))));
					}
					parameterVo.setShareValue(strShareValue);
					hsEvent.afterUploadEventExec(parameterVo);
					strResponseFileServerPath = parameterVo.getResponseFileServerPath();
					
					// With path encryption, the file name after the last separator is kept
					// readable and the whole path is encrypted, giving "encrypted/name|". A path
					// with no separator leaves the name empty.
					boolean bPathEncrypt = parameterVo.getPathEncrypt();
					if(bPathEncrypt){
						String strResponseFileName = "";
						int iTempIndex1 = strResponseFileServerPath.lastIndexOf("/");
						int iTempIndex2 = strResponseFileServerPath.lastIndexOf("\\");
						if(iTempIndex1 != -1 && iTempIndex1 > iTempIndex2){ //기존방식 우선적용
							strResponseFileName = strResponseFileServerPath.substring(iTempIndex1+1);
						} else if(iTempIndex2 != -1 && iTempIndex2 > iTempIndex1){
							strResponseFileName = strResponseFileServerPath.substring(iTempIndex2+1);
						}
						strResponseFileServerPath = RAONKHandler.getEncryptString(strResponseFileServerPath) + "/" + strResponseFileName+"|";
					}
					strResponseCustomValue = parameterVo.getResponseCustomValue();
					objCustomError = parameterVo.getCustomError();
				} catch (Exception ex) {
					// A hook exception returns 100, but the stored file is not deleted.
					logExec(hsEvent, settingVo, "ERROR", "afterUploadEvent Exception : " + ex.toString());
					sTempResponseText = "100|afterUploadEvent Exception : " + ex.getMessage();
					return "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
				}
	    	} // if(hsEvent != null){
	    	
	    	// A custom error from the after-upload hook turns the reply into a failure, while the
	    	// uploaded file stays on disk.
	    	if(objCustomError != null){
	    		sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
	    		logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);
	    		sTempResponseText = "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
	    	} else {

				// 파일 확장자를 제거 처리.
		    	if(settingVo.getRemoveUploadedFileExtension()) {
		    		// The extension re-appended earlier is removed again. The stored file is
		    		// renamed to the name without its extension, and the response path is trimmed
		    		// to match; for example, "/d/a.txt" becomes "/d/a".
		    		String strNewFileLocationEx = strNewFileLocation;
		    		
		    		int iExtensionGubun = strNewFileLocationEx.lastIndexOf(".");
	                if (iExtensionGubun > -1) {
	                	strNewFileLocationEx = strNewFileLocationEx.substring(0, iExtensionGubun);
	                	RaonFileUtils.fileMove(strNewFileLocation, strNewFileLocationEx, true); // 리네임
	                	strNewFileLocation = strNewFileLocationEx;
	                	
	                	int iExtensionGubunEx = strResponseFileServerPath.lastIndexOf(".");
	                	if (iExtensionGubunEx > -1) {
	                		strResponseFileServerPath = strResponseFileServerPath.substring(0, iExtensionGubunEx);
	                	}
	                }
		    	}
		    	
	    		// The success payload is "original:path", then a form feed, then the custom value.
	    		// With hashing it is prefixed with "hash::", for example
	    		// "h1::a.txt:/upload/a.txt".
	    		sTempResponseText = strOriginalFileName + ":" + strResponseFileServerPath + StaticVariables.strFormfeed + strResponseCustomValue;
		    	if(!RaonUtils.getNullOrEmpty(k06_strHashExtract) && !k06_strHashExtract.equals("0")) {
		    		sTempResponseText = strHashValue + "::" + sTempResponseText;
		    	}
	    		// Only the payload is encrypted according to secureMode; the "[OK]" prefix stays
	    		// readable so that clients can test the status.
	    		sTempResponseText = "[OK]" + getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
	    		logExec(hsEvent, settingVo, "INFO", "File upload OK");
	    	}
	    	
	    	return sTempResponseText;		
		} catch(Exception ex) {
			// The log records up to three frames, in the order 2, 1 and then 0, separated by
			// spaces. The length guards handle short stack traces.
			StackTraceElement[] stackFrame = ex.getStackTrace();
	    	String strAddClassInfo = "";
	    	if(stackFrame.length > 2) strAddClassInfo += stackFrame[2].getClassName() + " " + stackFrame[2].getMethodName() + " line:" + stackFrame[2].getLineNumber();
	    	if(stackFrame.length > 1) {
	    		if(!strAddClassInfo.equals("")) strAddClassInfo += " ";
	    		strAddClassInfo += stackFrame[1].getClassName() + " " + stackFrame[1].getMethodName() + " line:" + stackFrame[1].getLineNumber();
	    	}
	    	if(stackFrame.length > 0) {
	    		if(!strAddClassInfo.equals("")) strAddClassInfo += " ";
	    		strAddClassInfo += stackFrame[0].getClassName() + " " + stackFrame[0].getMethodName() + " line:" + stackFrame[0].getLineNumber();
	    	}
	    	
	    	logExec(hsEvent, settingVo, "ERROR", "Integrated Upload Request Error - " + strAddClassInfo + " - " + ex.toString());
			// The client gets a generic 500 code with the exception message, while the frame
			// details are only logged.
			return "[FAIL]" + getEncryptStringCommon("500|Integrated Upload Request Error Exception : " + ex.getMessage(), (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
		}
    }
}
