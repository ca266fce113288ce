/*
 * Finishes a download request and builds the text reply through getResponseString, either "[OK]"
 * or "[FAIL]" followed by an encrypted message. When the X-raon-fdi header is "1", it returns a
 * hash stored in the ServletContext and removes it. Otherwise it may report a stored custom error,
 * remove the resume-mode zip and its folder, and call the afterDownloadEventExec hook on the event
 * handler. The hook can return a custom error, which turns the reply into a failure. Any exception
 * is logged with up to three stack frames and answered with code 500.
 */
package com.galvilio.kupload.download;

import com.galvilio.kupload.common.CustomError;
import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.EventVo;
import com.galvilio.kupload.util.RaonFileUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;

import java.io.File;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class CloudEndRequest extends CommonUtils{
	private HttpServletRequest hsRequest		= null;					// [필수]HttpServletRequest
	private HttpServletResponse hsResponse		= null;					// [선택]HttpServletResponse
	private ServletContext scApplication        = null;					// [필수]ServletContext
	private EventClass hsEvent					= null;					// [선택]Event 처리 클래스
	
	private SettingVo settingVo		            = null;					// 세팅값 객체
	/**
	 * Request values read by Run under the keys k12, k27, k26, k31, k21, k05, secureMode and
	 * secureKey. The catch block also reads them, so this map must not be null.
	 */
	private HashMap<String, Object> hmParameter	= null;					// HashMap 매개변수
	
	/**
	 * CloudEndRequest 객체
	 * @param pRequest HttpServletRequest
	 * @param pResponse HttpServletResponse
	 * @param pApplication ServletContext
	 * @param pEvent Event 처리 클래스
	 * @param pSettingVo 세팅값 객체
	 * @param pParameter HashMap 매개변수
	 * */
	public CloudEndRequest(HttpServletRequest pRequest, HttpServletResponse pResponse, ServletContext pApplication, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter){
		// Only stores the references. Nothing is checked here, so missing values show up later in
		// Run.
		this.hsRequest		= pRequest;
		this.hsResponse		= pResponse;
		this.scApplication	= pApplication;		
		this.hsEvent		= pEvent;
		this.settingVo		= pSettingVo;
		this.hmParameter	= pParameter;
	}
	
	/** 
	 * 클라우드 완료 호출 함수
	 * @return String 결과값
	 * */
	public String Run() throws Exception{
		// Every exit goes through getResponseString. The two early returns (stored custom error
		// and hook exception) skip the shared return at the end.
		try{
			String strResultMessage = "";
			
			// [FDI] Header값 확인(Hash값 확인 요청 여부)
			String fdi_strHashCheckFlag = hsRequest.getHeader("X-raon-fdi");
			if(fdi_strHashCheckFlag != null && fdi_strHashCheckFlag.equals("1")){	// 1=Hash값 체크(FDI)
				String k12_strGuid		   = (String)hmParameter.get("k12");
				String k27_strFileIndex    = (String)hmParameter.get("k27");
				// The attribute key joins the GUID and the file index with an underscore, so k12
				// "g1" with k27 "3" reads "g1_3".
				String strHashMac          = (String)this.scApplication.getAttribute(k12_strGuid + "_" + k27_strFileIndex);

				if(!RaonUtils.getNullOrEmpty(strHashMac)){
					// The attribute is removed before the reply is built, so a second request for
					// the same key gets the 018 failure.
					this.scApplication.removeAttribute(k12_strGuid + "_" + k27_strFileIndex);
					strResultMessage = "[OK]" + this.getEncryptStringCommon(strHashMac, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
				}
				else{
					this.logExec(hsEvent, settingVo, "ERROR", "Hash value is null - HashMac : " + strHashMac);

					// 018 : Hash값 없음
					strResultMessage = "[FAIL]" + this.getEncryptStringCommon("018|Hash value is null", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
				}
			}
			else{
				String strPathChar = settingVo.getPathChar();	// '/' or '\\'
				String strTempPath = settingVo.getTempPath();	// 경로

				String k12_strGuid		   = (String)hmParameter.get("k12");
				String strRuntimes		   = settingVo.getRuntimes();
				
				// Html5가 아닌 경우에만 커스텀 에러 체크
				if(!strRuntimes.equals("html5")){
					// Download 커스텀 에러 체크
					if(CommonUtils.downloadCustomErrorReadWrite(hsEvent, settingVo, strTempPath, "C", k12_strGuid, "").equals("Y")){			
						// A "C" result of "Y" means an error was recorded for this GUID. It is
						// read with "R" and then deleted with "D", so it is reported only once.
						// The method returns at once without calling the event hook.
						String strResult = CommonUtils.downloadCustomErrorReadWrite(hsEvent, settingVo, strTempPath, "R", k12_strGuid, "");
						
						logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + strResult);
						
						CommonUtils.downloadCustomErrorReadWrite(hsEvent, settingVo, strTempPath, "D", k12_strGuid, "");
						
						return getResponseString(hsRequest, hmParameter, "[FAIL]" + this.getEncryptStringCommon(strResult, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
					}
				}
				
				// These arrays are handed to the event hook unchanged. The length of the k26 array
				// also decides whether resume cleanup runs.
				String[] k26_aryFilePath				= getParameterValue(hmParameter, "k26");
				String[] k31_aryFileName				= getParameterValue(hmParameter, "k31");
				String[] k21_aryCustomValue				= getParameterValue(hmParameter, "k21");
				String k05_strResumeMode				= (String)hmParameter.get("k05");

				// Resume Mode 폴더 삭제
				if (k26_aryFilePath.length > 1 && !RaonUtils.getNullOrEmpty(k05_strResumeMode) && k05_strResumeMode.equals("1") && !RaonUtils.getNullOrEmpty(k12_strGuid) && isSinglePathName(k12_strGuid)){
					// Cleanup only runs for downloads with more than one file path in resume mode
					// "1", and only when the GUID is a single path name. With temp path "/tmp",
					// separator "/" and GUID "ab", it targets "/tmp/ab/ab.zip" and then "/tmp/ab".
					boolean bNtlmUse = settingVo.getNtlmUse();
					NtlmPasswordAuthentication ntlmAuth = settingVo.getNtlmAuth();

					String strZipFolderPath = strTempPath + strPathChar + k12_strGuid;
					String strZipFilePath	= strTempPath + strPathChar + k12_strGuid + strPathChar + k12_strGuid + ".zip";

					// With NTLM enabled both paths are opened as SmbFile with the configured
					// authentication, otherwise as local File. In both cases the zip is removed
					// before its folder.
					if(bNtlmUse){
						RaonFileUtils.execDelete(new SmbFile(strZipFilePath, ntlmAuth));				// 파일 삭제(k12 + .zip)
						RaonFileUtils.execDelete(new SmbFile(strZipFolderPath, ntlmAuth));
					}
					else{
						RaonFileUtils.execDelete(new File(strZipFilePath));								// 파일 삭제(k12 + .zip)
						RaonFileUtils.execDelete(new File(strZipFolderPath));
					}		
				}

				/** ---------------------------------------------------------------------------------------------------------------------------------									
					private 필드로 설정되는 값를 이벤트 함수로 전달
					[완료 함수]: void afterDownloadEventExec(EventVo value)			
					[필수] HttpServletRequest : value.getRequest()
					[필수] HttpServletResponse : value.getResponse()
					1. 다운로드 실패 때 넘기실 임의 텍스트 : value.setCustomError(에러코드,에러메시지)
					2. Config Custom 객체 : value.setCustomObject(Object) 
									
					* [Download Key][Object]출처
					- 파일 객체Key : value.getDownloadFileObjectKey()
					- 파일 한글이름 : value.getDownloadFileName()
					- 사용자 정의값 : value.getDownloadCustomValue()
					- Config Custom 객체 : value.getCustomObject()
				----------------------------------------------------------------------------------------------------------------------------------*/
				CustomError objCustomError = null;
				// Without an event handler, objCustomError stays null and the reply is a plain
				// "[OK]".
				if(this.hsEvent != null){
					try {
						EventVo parameterVo = new EventVo();
						
						// 환경 설정값					
						parameterVo.setUpload(this.settingVo.getUpload());
						// HttpServletRequest, HttpServletResponse
						parameterVo.setRequest(this.hsRequest);
						parameterVo.setResponse(this.hsResponse);
						// 파일 객체 Key
						parameterVo.setDownloadFileObjectKey(k26_aryFilePath);

						// 파일 한글이름
						parameterVo.setDownloadFileName(k31_aryFileName);
						// 사용자 정의값
						parameterVo.setDownloadCustomValue(k21_aryCustomValue);
						// Config Custom 객체
						parameterVo.setCustomObject(this.settingVo.getCustomObject());
						
						// The hook reports failure by setting a custom error on parameterVo, which
						// is read right after the call.
						this.hsEvent.afterDownloadEventExec(parameterVo);
						
						// 커스텀 에러를  받아옴
						objCustomError = parameterVo.getCustomError();
					}catch(Exception ex){
						// An exception from the hook is answered here with code 100 and does not
						// reach the outer 500 handler.
						this.logExec(hsEvent, settingVo, "ERROR", "afterDownloadEvent Exception : " + ex.toString());
						String sTempResponseText = "100|afterDownloadEvent Exception : " + ex.getMessage();
						return getResponseString(hsRequest, hmParameter, "[FAIL]" + this.getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
					}
				}

				// 커스텀 에러가 있는 경우
				if(objCustomError != null){
					// The message has the form code|message, for example "E01|Denied", before it
					// is encrypted.
					strResultMessage = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
					
					logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + strResultMessage);
					strResultMessage = "[FAIL]" + this.getEncryptStringCommon(strResultMessage, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true);
				}
				else{
					// Success is sent as "[OK]" with no encrypted payload.
					strResultMessage = "[OK]";
				}
			}
			
			return getResponseString(hsRequest, hmParameter, strResultMessage);
		} 
		catch(Exception ex) {
			// Index 0 is the innermost frame. The text lists frames 2, 1 and 0 in that order,
			// using only as many as exist.
			StackTraceElement[] stackFrame = ex.getStackTrace();
			String strAddClassInfo = "";
			if(stackFrame.length > 2){
				strAddClassInfo = strAddClassInfo + stackFrame[2].getClassName() + " " + stackFrame[2].getMethodName() + " line:" + stackFrame[2].getLineNumber();
			}
			if(stackFrame.length > 1){
				if(!strAddClassInfo.equals(""))
					strAddClassInfo = strAddClassInfo + " ";
				strAddClassInfo = strAddClassInfo + stackFrame[1].getClassName() + " " + stackFrame[1].getMethodName() + " line:" + stackFrame[1].getLineNumber();
			}
			if(stackFrame.length > 0){
				if(!strAddClassInfo.equals(""))
					strAddClassInfo = strAddClassInfo + " ";
				strAddClassInfo = strAddClassInfo + stackFrame[0].getClassName() + " " + stackFrame[0].getMethodName() + " line:" + stackFrame[0].getLineNumber();
			}
			this.logExec(hsEvent, settingVo, "ERROR", "Download Cloud End Request Error - " + strAddClassInfo + " - " + ex.toString());
			
			// Unexpected exceptions are answered with code 500 and the exception message.
			return getResponseString(hsRequest, hmParameter, "[FAIL]" + this.getEncryptStringCommon("500|Download Cloud End Request Error Exception : " + ex.getMessage(), (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
		}
	}

	/**
	 * 경로 구분자나 상위 폴더 참조가 없는 단일 이름인지 확인
	 * @param pName 이름
	 * @return boolean 단일 이름 여부
	 * */
	private static boolean isSinglePathName(String pName){
		// Rejects any name that contains '/', '\\' or NUL, and the names "." and "..". This keeps
		// the built zip path one level below the temp path, so "ab" passes and "../x" fails. An
		// empty name would pass, but the caller already excludes empty GUIDs.
		return pName.indexOf('/') < 0 && pName.indexOf('\\') < 0 && pName.indexOf('\0') < 0
				&& !pName.equals(".") && !pName.equals("..");
	}
}
