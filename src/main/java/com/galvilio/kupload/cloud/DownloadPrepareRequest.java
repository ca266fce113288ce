package com.galvilio.kupload.cloud;

import com.galvilio.kupload.common.CustomError;
import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.EventVo;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Start access class for downloading files through the Kcloud solution.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class DownloadPrepareRequest extends CommonUtils
{
	private HttpServletRequest			hsRequest										= null;									// HttpServletRequest Class
	private HttpServletResponse			hsResponse										= null;									// HttpServletResponse Class
	private EventClass					hsEvent											= null;									// EventClass
	private SettingVo					settingVo										= null;									// 각종 설정 정보
	private HashMap<String, Object>		hmParameter										= null;									// 클라이언트 전송 데이타

	/**
	 * Generator
	 * 
	 * @param pRequest
	 *            - HTTP Request Class (HTTP Request Class)
	 * @param pResponse
	 *            - HTTP Response Class (HTTP Response Class)
	 * @param pEvent
	 *            - EventClass (EventClass)
	 * @param pSettingVo
	 *            - This parameter is based on the information of SettingVo class.(특정 환경설정의 데이타를 SettingVo Data Type으로 설정한다.)
	 * @param pParameter
	 *            - This parameter means receive data from input form or ajax.(input form 혹은 ajax에서 전송받은 데이터를 의미한다.)
	 */
	public DownloadPrepareRequest(HttpServletRequest pRequest, HttpServletResponse pResponse, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter)
	{
		hsRequest = pRequest;
		hsResponse = pResponse;
		hsEvent = pEvent;
		settingVo = pSettingVo;
		hmParameter = pParameter;
	}

	/**
	 * Run start process for downloading files through the Kcloud solution.<br>
	 * (Kcloud Solution 을 통하여 파일을 다운로드하는 시작 작업을 실행한다.)
	 */
	public String Run() throws Exception
	{
		// Definition Variable
		String k14_strOriginalFileName = (String) hmParameter.get("k14"); // [input] Original file name(원본 파일명)
		String strResult = "";
		CustomError objCustomError = null;

		if (hsEvent != null)
		{
			try
			{
				// Definition Variable
				String k21_strCustomValue = (String) hmParameter.get("k21"); // [input] User parameters (사용자 지정 변수)
				String strFileExtension = null;
				String kg00_strAuthMethod = (String) hmParameter.get("kg00"); // [input] Authentication method (인증 방식)
				String kg01_strObjectKey = (String) hmParameter.get("kg01"); // [input] Object Key(오브젝트 키값)
				String kg02_strFileSize = (String) hmParameter.get("kg02"); // [input] File size (파일 크기)
				String kg03_strSentFileSize = (String) hmParameter.get("kg03"); // [input] Send file size (보내온 파일크기)
				EventVo parameterVo = null;

				// input k21_strCustomValue
				if (k21_strCustomValue == null)
					k21_strCustomValue = "";

				// file extension
				strFileExtension = RaonUtils.getFileExtension(k14_strOriginalFileName);

				// Event Parameter
				parameterVo = new EventVo();
				parameterVo.setUpload(settingVo.getUpload());
				parameterVo.setRequest(hsRequest);
				parameterVo.setResponse(hsResponse);
				parameterVo.setAuthMethod(kg00_strAuthMethod);
				parameterVo.setOriginalFileName(k14_strOriginalFileName);
				parameterVo.setObjectKey(kg01_strObjectKey);
				parameterVo.setFileExtension(strFileExtension);
				parameterVo.setFileSize(kg02_strFileSize);
				parameterVo.setSentFileSize(kg03_strSentFileSize);
				parameterVo.setCustomValue(k21_strCustomValue);
				parameterVo.setCustomObject(settingVo.getCustomObject());

				// Before downloadEvent execution
				hsEvent.beforeDownloadEventExec(parameterVo);

				// Create reponse result text.
				if (kg00_strAuthMethod.equals("0")) // Presigned URL
				{
					strResult = parameterVo.getPresignedUrl();
				}
				else if (kg00_strAuthMethod.equals("2")) // Access key, secret key, session token
				{
					String strAccessKeyId = parameterVo.getTempAccessKeyId(); // [output] 일회성 용도로 AccessKeyId를 새로 발급받아서 전송하고자 할때 사용한다.
					String strSecretKey = parameterVo.getTempSecretKey(); // [output] 일회성 용도로 SecretKey를 새로 발급받아서 전송하고자 할때 사용한다.
					String strSessionToken = parameterVo.getSessionToken(); // [output] 일회성 용도로 stsToken를 새로 발급받아서 전송하고자 할때 사용한다.

					// AccessKeyId & SecretKey & strSessionToken 값이 비어 있으면 설정파일의 값을 사용한다.
					if (RaonUtils.getNullOrEmpty(strAccessKeyId))
						strAccessKeyId = settingVo.getCloudAccessKeyId();
					if (RaonUtils.getNullOrEmpty(strSecretKey))
						strSecretKey = settingVo.getCloudSecretKey();
					if (RaonUtils.getNullOrEmpty(strSessionToken))
						strSessionToken = settingVo.getCloudSessionToken();

					// Merge Value
					strResult = strAccessKeyId + StaticVariables.strFormfeed + strSecretKey + StaticVariables.strFormfeed + strSessionToken;
				}

				// Custom Error Object
				objCustomError = parameterVo.getCustomError();
			}
			catch (Exception ex)
			{
				logExec(hsEvent, settingVo, "ERROR", "beforeDownloadEvent Exception : " + ex.toString());
				String sTempResponseText = "100|beforeDownloadEvent Exception : " + ex.getMessage();
				return getResponseString(hsRequest, null, "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
			}
		}

		if (objCustomError != null)
		{
			String sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
			logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);
			return getResponseString(hsRequest, null, "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
		}

		logExec(hsEvent, settingVo, "INFO", "File Prepare OK");
		if (strResult.equals(""))
			return getResponseString(hsRequest, null, "[OK]");
		else
			return getResponseString(hsRequest, null, "[OK]" + getEncryptStringCommon(strResult, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
	}
}
