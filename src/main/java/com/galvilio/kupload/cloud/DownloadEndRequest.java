package com.galvilio.kupload.cloud;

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
 * End Access class for downloading files through the Kcloud solution.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class DownloadEndRequest extends CommonUtils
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
	public DownloadEndRequest(HttpServletRequest pRequest, HttpServletResponse pResponse, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter)
	{
		hsRequest = pRequest;
		hsResponse = pResponse;
		hsEvent = pEvent;
		settingVo = pSettingVo;
		hmParameter = pParameter;
	}

	/**
	 * Execute end process for downloading files through the Kcloud solution and returns the result to the client.<br>
	 * (Kcloud Solution 을 통하여 파일을 다운로드하는 종료 작업을 실행하고. 결과를 클라이언트에게 반환한다.)
	 */
	public String Run() throws Exception
	{
		// Definition Variable
		String k14_strOriginalFileName = (String) hmParameter.get("k14"); // [input] Original file name (원본 파일명)
		String sTempResponseText = null;
		String strFailMessage = null;

		logExec(hsEvent, settingVo, "INFO", "End Start");

		if (hsEvent != null)
		{
			try
			{
				// Definition Variable
				String k21_strCustomValue = (String) hmParameter.get("k21"); // [input] Custom parameters (사용자 지정 변수) 
				String strFileExtension = null;
				String kg01_strObjectKey = (String) hmParameter.get("kg01"); // [input] Object key (오브젝트 키값)
				String kg02_strFileSize = (String) hmParameter.get("kg02"); // [input] File size (파일 크기)
				String kg03_strSentFileSize = (String) hmParameter.get("kg03"); // [input] Send file size (보내온 파일크기)
				String kg05_strStatus = (String) hmParameter.get("kg05"); // [input] 상태값
				EventVo parameterVo = null;

				// input k21_strCustomValue
				if (k21_strCustomValue == null)
					k21_strCustomValue = "";

				// file extension
				strFileExtension = RaonUtils.getFileExtension(k14_strOriginalFileName);

				// 상태값 확인 (상태값과 실패 메시지 분리)
				strFailMessage = "";
				if (kg05_strStatus != null && kg05_strStatus.equals("0") == false)
				{
					String[] arrStatus = kg05_strStatus.split(StaticVariables.strBackspace);
					if (arrStatus.length == 2)
					{
						kg05_strStatus = arrStatus[0];
						strFailMessage = arrStatus[1];
					}
				}

				// Event Parameter
				parameterVo = new EventVo();
				parameterVo.setUpload(settingVo.getUpload());
				parameterVo.setRequest(hsRequest);
				parameterVo.setResponse(hsResponse);
				parameterVo.setOriginalFileName(k14_strOriginalFileName);
				parameterVo.setObjectKey(kg01_strObjectKey);
				parameterVo.setFileExtension(strFileExtension);
				parameterVo.setFileSize(kg02_strFileSize);
				parameterVo.setSentFileSize(kg03_strSentFileSize);
				parameterVo.setCustomValue(k21_strCustomValue);
				parameterVo.setStatus(kg05_strStatus);
				parameterVo.setFailMessage(strFailMessage);
				parameterVo.setCustomObject(settingVo.getCustomObject());

				// After downloadEvent execution
				hsEvent.afterDownloadEventExec(parameterVo);
			}
			catch (Exception ex)
			{
				logExec(hsEvent, settingVo, "ERROR", "afterDownloadEvent Exception : " + ex.toString());
				sTempResponseText = "100|afterDownloadEvent Exception : " + ex.getMessage();
				return getResponseString(hsRequest, null, "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
			}
		}

		logExec(hsEvent, settingVo, "INFO", "File download OK");
		return getResponseString(hsRequest, null, "[OK]");
	}
}
