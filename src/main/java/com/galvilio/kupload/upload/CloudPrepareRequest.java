/*
 * Prepares one cloud upload and returns a reply string that starts with "[OK]" or "[FAIL]". Run()
 * first checks an optional request-validation timestamp and the User-Agent. It then asks a cloud
 * connector whether the upload GUID already has a stored object, derives the target object key,
 * and lets an optional event hook change or reject that key. Finally it checks the key's path and
 * name and asks the connector to prepare the upload. Every reply payload goes through
 * getEncryptStringCommon with the request's secureMode and secureKey. For cloud type "azure", a
 * per-GUID record is written after a successful prepare and read back at the start of a later
 * request with the same GUID.
 */
package com.galvilio.kupload.upload;

import com.galvilio.kcloud.connector.RAONKHandler;
import com.galvilio.kcloud.connector.util.ParameterVo;
import com.galvilio.kcloud.connector.util.RAONKParameterVo;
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
 * @package     com.galvilio.kupload
 * @class      CloudPrepareRequest
 * @brief      <pre>
 *              RAONKUpload Cloud 업로드 요청을 처리한다.
 *              </pre>
 * 
 */
public class CloudPrepareRequest extends CommonUtils {
	
	private HttpServletRequest hsRequest = null;
	private HttpServletResponse hsResponse = null;
	private EventClass hsEvent = null;
	private SettingVo settingVo = null;
	/**
	 * The constructor keeps this exact map, not a copy, so the test-parameter branch in Run()
	 * rewrites k05, k11, k12 and k15 in the caller's map too.
	 */
	private HashMap <String, Object> hmParameter = null;
	
	
	/**
	 * <pre>
	 * CloudPrepareRequest 기본 생성자.
	 * </pre>
	 * @param       pRequest					HttpServletRequest
	 * @param       pResponse					HttpServletResponse
	 * @param       pEvent					EventClass
	 * @param       pSettingVo                SettingVo
	 * @param       pParameter		       HashMap
	 */
	public CloudPrepareRequest(
			HttpServletRequest pRequest,
			HttpServletResponse pResponse,
			EventClass pEvent,
			SettingVo pSettingVo,
			HashMap <String, Object> pParameter) 
	{
		// The constructor only stores references and does no checking; each value is first used
		// inside Run(), where a null map or null settings shows up as an exception that the outer
		// catch turns into a 500 reply.
		hsRequest = pRequest;
		hsResponse = pResponse;
		hsEvent = pEvent;
		settingVo = pSettingVo;
		hmParameter = pParameter;
	}
	
	
	
	/**
	 * <pre>
	 * Cloud 업로드 공통 요청 처리 실행.
	 * </pre>
	 * @return String 
	 * @exception Exception
	 */
	public String Run()  throws Exception
	{
		// Nearly every failure inside this block ends in the catch at the bottom, which logs up to
		// three stack frames and returns a "[FAIL]" reply with code 500 instead of rethrowing.
		try
		{
			/*
			 * RAONKUpload 에서 전송한 request validation 값을 수신.
			 * 수신한 request validation 값의 유효성 체크.
			 * 
			 * - request validation 값이 전송된 경우 User-Agent 및 유효시간 체크.
			 * - request validation 값이 전송되지 않았고, 강제 사용 설정이면 실패 처리.
			 */
			String krv_strRequestValidation = (String) hmParameter.get("krv");
			// Validation runs only when krv is present; without krv, the whole check is skipped
			// unless the server forces it in the else branch.
			if(!RaonUtils.getNullOrEmpty(krv_strRequestValidation))
			{
				//
				// User-Agent 가 RAONKDEXT5 로 시작하는지 확인.
				String strUserAgent = hsRequest.getHeader("User-Agent");
				// The header is upper-cased before the prefix test, so any letter case in the
				// header passes, but the prefix has to sit at position 0; a missing header fails
				// with code 400.
				if(RaonUtils.getNullOrEmpty(strUserAgent) || strUserAgent.toUpperCase().indexOf("RAONKDEXT5") != 0)
				{
					logExec(hsEvent, settingVo, "ERROR", (new StringBuilder("UserAgent Check")).append(" - strUserAgent : ").append(strUserAgent).append(" , strRequestValidation : ").append(krv_strRequestValidation).toString() );
					// The three validation failures share one message and differ only in the code
					// (400, 401, 402), so the code is the only way to tell them apart.
					return (new StringBuilder("[FAIL]")).append(getEncryptStringCommon("400|Upload request validation failed", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true)).toString();
				}
				
				//
				// 구동 환경에 따른 time zone 이 달라 UTC 기준으로 시간을 비교.
				String strNowDate = getDateUTC();
				// Both values are compared as plain longs, so krv must be at least the current UTC
				// value; for example, krv 150 against now 200 fails with 401, while 200 against
				// 200 passes. A non-numeric krv throws here and ends in the 500 reply.
				if(Long.parseLong(krv_strRequestValidation) < Long.parseLong(strNowDate))
				{
					logExec(hsEvent, settingVo, "ERROR", (new StringBuilder("Request Validation Check")).append(" - strRequestValidation : ").append(krv_strRequestValidation).append(" , strNowDate : ").append(strNowDate).toString() );
					return (new StringBuilder("[FAIL]")).append(getEncryptStringCommon("401|Upload request validation failed", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true)).toString();
				}
			}
			else 
			{
				// request validation 값이 전송되지 않았지만 서버에서 강제 사용 설정인 경우 실패 처리.
				if(settingVo.getUseForceRequestValidation())
				{
					// This branch is reached only when krv is null or empty and the force setting
					// is on; it fails with code 402.
					logExec(hsEvent, settingVo, "ERROR", (new StringBuilder("Request Validation Server Force")).append(" - strRequestValidation : ").append(krv_strRequestValidation).toString() );
					return (new StringBuilder("[FAIL]")).append(getEncryptStringCommon("402|Upload request validation failed", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true)).toString();
				}
			}
				
			
			//
			// 변수 설정.
			RAONKHandler connector = new RAONKHandler();
			ParameterVo parameterVo = null;
			RAONKParameterVo raonkParameterVo = new RAONKParameterVo();
			
			// Only the debug flag and the three log settings are copied; without a settings
			// object, the connector gets a freshly built parameter object with its own defaults.
			if(settingVo.getRAONKParameterVo() != null)
			{
				raonkParameterVo.setIsDebugMode(settingVo.getRAONKParameterVo().getIsDebugMode());
				raonkParameterVo.setLogType(settingVo.getRAONKParameterVo().getLogType());
				raonkParameterVo.setLogLevel(settingVo.getRAONKParameterVo().getLogLevel());
				raonkParameterVo.setLogConfigPath(settingVo.getRAONKParameterVo().getLogConfigPath());	
				
			}
			HashMap <String, Object> hmResult = new HashMap<String, Object>();
			
			String strKCloudConnectorResult = ""; // K Cloud Connector 리턴값.
			
			// This flag is read once here and used only after the event hook has run, to decide
			// whether the hook's share value is stored.
			boolean useShareValue = settingVo.getUseShareValue();
			String strShareValue = ""; 	// useShareValue 설정이 true 인 경우 beforeUploadEventExec 메소드의 eventVo 의 shareValue 정보도 필요함.
			
			String k14_strOriginalFileName = (String) hmParameter.get("k14");
			
			//
			// 테스트를 위해 적용 가능한 설정.
			// PocTestParameterName 으로 지정된 파라미터 값이 전송되는 경우 그 값을 GUID 로 사용하고, resume 을 사용하지 않음.
			if(!RaonUtils.getNullOrEmpty(settingVo.getPocTestParameterName())
					&& hmParameter.containsKey(settingVo.getPocTestParameterName()) 
					&& !RaonUtils.getNullOrEmpty(hmParameter.get(settingVo.getPocTestParameterName())) )
			{
				// The test override turns off resume (k05 and k11 become "0"), uses the test
				// parameter's value as the GUID in k12, and sets the file-name rule k15 to "GUID".
				// This makes repeated test uploads reuse a caller-chosen GUID without resuming.
				hmParameter.remove("k05");
				hmParameter.put("k05", "0");
				
				hmParameter.remove("k11");
				hmParameter.put("k11", "0");
				
				hmParameter.remove("k12");
				hmParameter.put("k12", (String) hmParameter.get(settingVo.getPocTestParameterName()));
				
				hmParameter.remove("k15");
				hmParameter.put("k15", "GUID");
			}
			
			
			// 요청 처리를 위한 변수.
			String k12_strGuid = (String) hmParameter.get("k12");
			String k05_strResumeMode = (String) hmParameter.get("k05");
			String k11_strResumeFlag = (String) hmParameter.get("k11");
			String k20_strFileIndex = (String) hmParameter.get("k20");
			// The file size must be a decimal string; a missing or non-numeric k13 throws here and
			// ends in the 500 reply.
			long k13_lFileSize = Long.parseLong( (String) hmParameter.get("k13") );
			String strNewObjectKey = ""; 	// 이 값은 beforeUploadEventExec 메소드의 결과에도 영향받음.
			String strCommand = "";
			
			
			//
			// getobjectinfo 요청에 대해서. sdk 에 요청할 command 설정 및 이전 정보 확인 요청.
			// command 값 이외 파라미터도 cloud type 별로 셋팅.
			if (settingVo.getCloudType().toLowerCase().equals("s3")) 
			{
				// aws s3 업로드.
				strCommand = "s3.sdk.";
					
				// The "s3" and "s3v2" branches build the same getobjectinfo request and differ
				// only in the command prefix. That prefix is kept in strCommand and reused for
				// every later connector call.
				parameterVo = new ParameterVo();
				parameterVo.setCommand(strCommand +"eachupload");
				parameterVo.setDebugMode(raonkParameterVo);
				parameterVo.setMode("getobjectinfo");
				parameterVo.setRegion(settingVo.getCloudRegion());
				parameterVo.setEndPoint(settingVo.getCloudEndPoint());
				parameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
				parameterVo.setSecretKey(settingVo.getCloudSecretKey());
				parameterVo.setProtocolType(settingVo.getCloudProtocolType());
				parameterVo.setBucketName(settingVo.getCloudBucket());
				parameterVo.setS3Acl(settingVo.getCloudS3Acl());					
				parameterVo.setGuid(k12_strGuid); 
			
				// The connector's reply is read from the "strResult" entry; the parsing below
				// expects it to start with "[FAIL]" or with a four-character "[OK]" prefix.
				hmResult = connector.Process(parameterVo);
				
				strKCloudConnectorResult = (String) hmResult.get("strResult");
				
			} 
			else if(settingVo.getCloudType().toLowerCase().equals("s3v2"))
			{
				strCommand = "s3v2.sdk.";
					
				parameterVo = new ParameterVo();
				parameterVo.setCommand(strCommand +"eachupload");
				parameterVo.setDebugMode(raonkParameterVo);
				parameterVo.setMode("getobjectinfo");
				parameterVo.setRegion(settingVo.getCloudRegion());
				parameterVo.setEndPoint(settingVo.getCloudEndPoint());
				parameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
				parameterVo.setSecretKey(settingVo.getCloudSecretKey());
				parameterVo.setProtocolType(settingVo.getCloudProtocolType());
				parameterVo.setBucketName(settingVo.getCloudBucket());
				parameterVo.setS3Acl(settingVo.getCloudS3Acl());					
				parameterVo.setGuid(k12_strGuid); 
			
				hmResult = connector.Process(parameterVo);
				
				strKCloudConnectorResult = (String) hmResult.get("strResult");
			} 
			else if (settingVo.getCloudType().toLowerCase().equals("azure")) 
			{
				// ms azure 업로드.
				strCommand = "azure.sdk.";
				
				// Azure reads the stored per-GUID record instead of asking the connector. An empty
				// result means no earlier upload for this GUID.
				strKCloudConnectorResult = fileLocationInfoReadWrite(hsEvent, settingVo, "R", k12_strGuid, "");
				if(!strKCloudConnectorResult.equals(""))
				{
					// 기존 업로드 정보가 있는 상태. 저장된 objectKey 와 파일 크기로 [OK]objectKey|size 형태를 구성.
					String[] arrNewObjectKey = strKCloudConnectorResult.split(StaticVariables.strVertical);
					
					// Fields 0 and 2 are picked because field 1 holds the original file name; the
					// record is written in that order after the azure prepare step further down.
					strKCloudConnectorResult = "[OK]" + arrNewObjectKey[0] + "|" + arrNewObjectKey[2];
				} 
				else 
				{
					// 기존 업로드 정보가 없는 상태. 새 파일 업로드 하는 경우로 생각.
					strKCloudConnectorResult = "[OK]";
				}
			}
			
			
			//
			// fil_dat 구조 (MS Azure) : objectKey || 업로드요청파일명 || 업로드요청파일용량
			//
			//
			// 기존 업로드 정보 처리
			boolean bResumeZeroSize = false; // true 이면 응답의 파일 크기를 0 으로 보냄.
			// Any reply that does not start with "[FAIL]" counts as success, and substring(4)
			// strips "[OK]". For example, "[OK]dir/a.bin|500" leaves "dir/a.bin|500", which splits
			// into the key "dir/a.bin" and the size "500".
			if(strKCloudConnectorResult.indexOf("[FAIL]") != 0)
			{
				strNewObjectKey = strKCloudConnectorResult.substring(4);
				
				if(!strNewObjectKey.equals(""))
				{
					// 기존 업로드 요청 정보 있음.
					String[] arrNewObjectKey = strNewObjectKey.split("\\|");
					
					// Resume applies only when k05 is "1" and k11 is "1". If the stored size
					// equals k13, the stored key and size are returned at once and the later steps
					// are skipped. If the size differs, the upload continues but the reply reports
					// size 0.
					if(k05_strResumeMode.equals("1") && !RaonUtils.getNullOrEmpty(k11_strResumeFlag) && k11_strResumeFlag.equals("1"))
					{
						// 업로드 재시도 모드인 상태. (resume)
						if(k13_lFileSize == Long.parseLong(arrNewObjectKey[1]))
						{
							// 기존 정보의 파일 크기가 일치하면 기존 objectKey 와 크기를 그대로 리턴.
							return "[OK]" + getEncryptStringCommon( new StringBuilder(String.valueOf(arrNewObjectKey[0])).append(StaticVariables.strVertical).append(arrNewObjectKey[1]).toString(), (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
						}
						else
						{
							// 기존에 업로드 된 파일의 크기가 일치하지 않음.
							bResumeZeroSize = true;
						}
					}
					else
					{
						// 업로드 재시도 모드가 아닌 경우.
						bResumeZeroSize = true;
					}
				}
				else
				{
					// 기존 업로드 정보가 없지만 resume 모드인 경우.
					if(k05_strResumeMode.equals("1") && !RaonUtils.getNullOrEmpty(k11_strResumeFlag) && k11_strResumeFlag.equals("1"))
					{
						// 업로드 재시도 모드인 상태. (resume)
						bResumeZeroSize = true;
					}
				}
			}
			else
			{
				// GetObjectInfo 자체에 대해 에러 처리.
				logExec(hsEvent, settingVo, "ERROR", (new StringBuilder("Error occured on the server side - getobjectinfo Fail")).append(" : ").append(strKCloudConnectorResult).toString() );
				// Code 300 is also used for a failed prepare step, so the log line is what tells
				// these two failures apart.
				return (new StringBuilder("[FAIL]")).append(getEncryptStringCommon("300|Error occured on the server side", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true)).toString();
			}
			
			
			//
			//
			// 파일 업로드 요청에 대한 처리..
			
			// 아래와 같이 필요한 매개변수 설정.
			String k17_strFolderNameRule = (String) hmParameter.get("k17");
			
			// null 인 경우 요청으로 받은 이름양식 사용.
			String strFileNameRule = settingVo.getFileNameRule();
			// A rule from settings overrides the request's k15 whenever it is not null; even an
			// empty string from settings wins over the request value.
			if(strFileNameRule == null)
				strFileNameRule = (String) hmParameter.get("k15");		
			
			
			// null 인 경우 요청으로 받은 이름양식 사용.
			String strFileNameRuleEx = settingVo.getFileNameRuleEx();
			// k16 is used the same way, as a fallback that applies only when the settings value is
			// null.
			if(strFileNameRuleEx == null)
				strFileNameRuleEx = (String) hmParameter.get("k16");
			
			
			
			//
			parameterVo = new ParameterVo();
			// The "getobjectkey" call asks the connector to compose the object key from the folder
			// rule k17, the two file-name rules, the GUID and the original file name.
			parameterVo.setCommand(strCommand +"eachupload");
			parameterVo.setDebugMode(raonkParameterVo);
			parameterVo.setMode("getobjectkey");
			parameterVo.setRegion(settingVo.getCloudRegion());
			parameterVo.setEndPoint(settingVo.getCloudEndPoint());
			parameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
			parameterVo.setSecretKey(settingVo.getCloudSecretKey());
			parameterVo.setProtocolType(settingVo.getCloudProtocolType());
			parameterVo.setBucketName(settingVo.getCloudBucket());
			parameterVo.setS3Acl(settingVo.getCloudS3Acl());
			parameterVo.setUploadFolderNameRule(k17_strFolderNameRule);
			parameterVo.setUploadFileNameRule(strFileNameRule);
			parameterVo.setUploadFileNameRuleEx(strFileNameRuleEx);
			parameterVo.setGuid(k12_strGuid); 
			parameterVo.setOriginalFileName(k14_strOriginalFileName); 
			
			
			hmResult = connector.Process(parameterVo);
			strKCloudConnectorResult = (String) hmResult.get("strResult");
			
			
			// A "[FAIL]" here is reported as code 005 rather than 300.
			if(strKCloudConnectorResult.indexOf("[FAIL]") == 0)
			{
				logExec(hsEvent, settingVo, "ERROR", (new StringBuilder("The file location is null or empty")).append(" - NewObjectKey : ").append(strKCloudConnectorResult).toString() );
				return (new StringBuilder("[FAIL]")).append(getEncryptStringCommon("005|The file location is null or empty", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true)).toString();
			}
			// As before, the first four characters ("[OK]") are dropped to leave the bare object
			// key.
			strNewObjectKey = strKCloudConnectorResult.substring(4);
			logExec(hsEvent, settingVo, "INFO", new StringBuilder("strNewObjectKey : ").append(strNewObjectKey).toString());
			
			
			
			//
			// beforeUploadEvent 처리.
			CustomError objCustomError = null; // 업로드 거부 등의 처리를 위한 값.
			// Without an event hook, the key from the connector is used unchanged and no custom
			// error can be set.
			if(hsEvent != null)
			{
				// 업로드 시작 이벤트 beforeUploadEvent 를 구현한 경우.
				String strBeforeNewObjectKey = strNewObjectKey;
				// Exceptions thrown by the hook are caught here and reported with code 100 and the
				// exception message, separately from the outer 500 handler.
				try 
				{
					String k21_strCustomValue = (String) hmParameter.get("k21");
					if(k21_strCustomValue == null)
						k21_strCustomValue = "";
					
					EventVo eventVo = new EventVo();
					eventVo.setUpload(settingVo.getUpload());
					eventVo.setRequest(hsRequest);
					eventVo.setResponse(hsResponse);
					// The hook receives the composed key and may replace it; the value read back
					// after the call is the one used from then on.
					eventVo.setObjectKey(strNewObjectKey); // 이 값은 beforeUploadEvent 메소드 호출 결과에 따라서 값이 변경될 수 있음.
					eventVo.setCustomValue(k21_strCustomValue);
					eventVo.setFileIndex(k20_strFileIndex);
					eventVo.setCustomObject(settingVo.getCustomObject());
					eventVo.setOriginalFileName(k14_strOriginalFileName);
					eventVo.setGuid(k12_strGuid);
					
					hsEvent.beforeUploadEventExec(eventVo);
					strNewObjectKey = eventVo.getObjectKey();
					objCustomError = eventVo.getCustomError();
					strShareValue = eventVo.getShareValue();
					
					//
					// shareValue 처리.
					// useShareValue 설정값이 true 이고 shareValue 값이 빈값이 아닌 경우에만 저장함.
					if(useShareValue && !RaonUtils.getNullOrEmpty(strShareValue))
					{
						// The share value is stored per GUID with the "W" mode, and only when the
						// setting is on and the hook returned a non-empty value.
						shareValueInfoReadWrite(hsEvent, settingVo, "W", k12_strGuid, strShareValue);
					}
				}
				catch(Exception ex)
				{
					logExec(hsEvent, settingVo, "ERROR", (new StringBuilder("beforeUploadEvent Exception : ")).append(ex.toString()).toString() );
					
					//
					// 오류에 대한 메세지 처리를 위해 리턴값을 정의함.
					String sTempResponseText = (new StringBuilder("100|beforeUploadEvent Exception : ")).append(ex.getMessage()).toString();
					return (new StringBuilder("[FAIL]")).append(getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true)).toString();
				}
				
				
				//
				// beforeUploadEvent 에서 objectKey 가 변경된 경우 다시 objectKey 를 구함.
				if(!strBeforeNewObjectKey.equals(strNewObjectKey))
				{
					parameterVo = new ParameterVo();
					parameterVo.setCommand(strCommand +"eachupload");
					parameterVo.setDebugMode(raonkParameterVo);
					parameterVo.setMode("getobjectkeyforbeforeevent");
					parameterVo.setRegion(settingVo.getCloudRegion());
					parameterVo.setEndPoint(settingVo.getCloudEndPoint());
					parameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
					parameterVo.setSecretKey(settingVo.getCloudSecretKey());
					parameterVo.setProtocolType(settingVo.getCloudProtocolType());
					parameterVo.setBucketName(settingVo.getCloudBucket());
					parameterVo.setS3Acl(settingVo.getCloudS3Acl());
					parameterVo.setUploadFileNameRuleEx("i");
					parameterVo.setObjectKey(strNewObjectKey);
					
					hmResult = connector.Process(parameterVo);
					strKCloudConnectorResult = (String) hmResult.get("strResult");
					
					
					// A failure here returns the same code 005 reply as the first key lookup.
					if(strKCloudConnectorResult.indexOf("[FAIL]") == 0)
					{
						logExec(hsEvent, settingVo, "ERROR", (new StringBuilder("The file location is null or empty")).append(" - NewObjectKey : ").append(strKCloudConnectorResult).toString() );
						return (new StringBuilder("[FAIL]")).append(getEncryptStringCommon("005|The file location is null or empty", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true)).toString();
					}
					strNewObjectKey = strKCloudConnectorResult.substring(4);
				}
			}
			
			
			// A non-null custom error from the hook skips all checks and the prepare step and goes
			// to the rejection branch.
			if(objCustomError == null)
			{
				// 업로드 요청에 대한 정상 처리.
				
				//
				// 업로드하려고 하는 파일 위치 유효성 검사.
				String strCheckFilePathReturnValue = checkFilePath(hsEvent, settingVo, strNewObjectKey);
				// Each of the three checks returns an empty value when it passes, or the full
				// failure payload otherwise. They run in order (path, file name, allowed
				// directory), and the first failure stops the rest.
				if(!RaonUtils.getNullOrEmpty(strCheckFilePathReturnValue))
				{
					return (new StringBuilder("[FAIL]")).append(getEncryptStringCommon(strCheckFilePathReturnValue, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true)).toString();
				}
				
				
				//
				// 업로드 하는 파일명 확인.
				String strFileName = strNewObjectKey.substring(strNewObjectKey.lastIndexOf("/") + 1, strNewObjectKey.length());
				String strCheckFileNameReturnValue = checkUploadFileName(hsEvent, settingVo, strFileName);
				if(!RaonUtils.getNullOrEmpty(strCheckFileNameReturnValue))
				{
					return (new StringBuilder("[FAIL]")).append(getEncryptStringCommon(strCheckFileNameReturnValue, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true)).toString();
				}
				
				
				//
				// 업로드 위치가 허용된 directory path 에 속하는지 확인.
				String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(hsEvent, settingVo, strNewObjectKey, "U");
				if(!RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue))
				{
					return (new StringBuilder("[FAIL]")).append(getEncryptStringCommon(strAllowDirectoryPathCheckReturnValue, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true)).toString();
				}
				
				
				//
				parameterVo = new ParameterVo();
				// The "prepare" call sends the final key, GUID, original name and size, with
				// setUploadFailAbort(false).
				parameterVo.setCommand(strCommand +"eachupload");
				parameterVo.setDebugMode(raonkParameterVo);
				parameterVo.setMode("prepare");
				parameterVo.setRegion(settingVo.getCloudRegion());
				parameterVo.setEndPoint(settingVo.getCloudEndPoint());
				parameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
				parameterVo.setSecretKey(settingVo.getCloudSecretKey());
				parameterVo.setProtocolType(settingVo.getCloudProtocolType());
				parameterVo.setBucketName(settingVo.getCloudBucket());		
				parameterVo.setS3Acl(settingVo.getCloudS3Acl());
				parameterVo.setUploadFailAbort(false);
				parameterVo.setGuid(k12_strGuid);
				parameterVo.setObjectKey(strNewObjectKey); 
				parameterVo.setOriginalFileName(k14_strOriginalFileName); 
				parameterVo.setFileSize(k13_lFileSize);
				
				hmResult = connector.Process(parameterVo);
				strKCloudConnectorResult = (String) hmResult.get("strResult");
			
				// Only a reply starting with "[FAIL]" is treated as failure; it is logged and
				// answered with code 300.
				if(strKCloudConnectorResult.indexOf("[FAIL]") == 0)
				{
					logExec(hsEvent, settingVo, "ERROR", (new StringBuilder("Error occured on the server side - prepare Fail")).append(" : ").append(strKCloudConnectorResult).toString() );
					return (new StringBuilder("[FAIL]")).append(getEncryptStringCommon("300|Error occured on the server side", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true)).toString();
				}
				
				// The azure record is written only after a successful prepare, in the order key,
				// original name, size, which is the layout the lookup near the top splits apart.
				if(settingVo.getCloudType().toLowerCase().equals("azure"))
				{
					// fil_dat 저장 : objectKey || 원본 파일명 || 파일 size
					fileLocationInfoReadWrite(hsEvent, settingVo, "W", k12_strGuid, new StringBuilder(strNewObjectKey).append(StaticVariables.strVertical).append(k14_strOriginalFileName).append(StaticVariables.strVertical).append(k13_lFileSize).toString());
				}
				
				// 정상적인 업로드 요청을 처리한 경우에 리턴.
				String strResult = strNewObjectKey + StaticVariables.strVertical + ( bResumeZeroSize ? "0" : Long.toString(k13_lFileSize) );
				// For example, key "dir/x.bin" with size 500 gives "dir/x.bin" + separator +
				// "500", or "dir/x.bin" + separator + "0" when the zero-size flag is set.
				return "[OK]" + getEncryptStringCommon(strResult, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
			}
			else
			{
				//
				// 업로드 요청에 대한 거부 처리.
				// 사용자가 설정한 에러를 사용함.
				String sTempResponseText = (new StringBuilder(String.valueOf(objCustomError.getErrorCode()))).append("|").append(objCustomError.getErrorMessage()).toString();
				// The custom error becomes "code|message"; for example, code 7 with "denied" gives
				// "7|denied". It is logged before being encrypted into the "[FAIL]" reply.
				logExec(hsEvent, settingVo, "ERROR", (new StringBuilder("Custom Error")).append(" : ").append(sTempResponseText).toString());
				sTempResponseText = (new StringBuilder("[FAIL]")).append(getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true)).toString();
				
				return sTempResponseText;
			}
		}
		catch(Exception ex)
		{
			// Up to three frames are collected in the order 2, 1, 0, separated by spaces, so with
			// three or more frames the throwing frame (index 0) comes last in the log text.
			StackTraceElement[] stackFrame = ex.getStackTrace();
			String strAddClassInfo = "";
			if(stackFrame.length > 2)
			{
				strAddClassInfo = (new StringBuilder(String.valueOf(strAddClassInfo))).append(stackFrame[2].getClassName()).append(" ").append(stackFrame[2].getMethodName()).append(" line:").append(stackFrame[2].getLineNumber()).toString();
			}
			if(stackFrame.length > 1)
			{
				if(!strAddClassInfo.equals(""))
				{
					strAddClassInfo = (new StringBuilder(String.valueOf(strAddClassInfo))).append(" ").toString();
				}
				strAddClassInfo = (new StringBuilder(String.valueOf(strAddClassInfo))).append(stackFrame[1].getClassName()).append(" ").append(stackFrame[1].getMethodName()).append(" line:").append(stackFrame[1].getLineNumber()).toString();
			}
			if(stackFrame.length > 0)
			{
				if(!strAddClassInfo.equals(""))
				{
					strAddClassInfo = (new StringBuilder(String.valueOf(strAddClassInfo))).append(" ").toString();
				}
				strAddClassInfo = (new StringBuilder(String.valueOf(strAddClassInfo))).append(stackFrame[0].getClassName()).append(" ").append(stackFrame[0].getMethodName()).append(" line:").append(stackFrame[0].getLineNumber()).toString();
			}
			// The log line includes the stack frames, while the client reply carries only the
			// exception message under code 500.
			logExec(hsEvent, settingVo, "ERROR", (new StringBuilder("Upload Cloud Prepare Request Error")).append(" - ").append(strAddClassInfo).append(" - ").append(ex.toString()).toString() );
			return (new StringBuilder("[FAIL]")).append(getEncryptStringCommon((new StringBuilder("500|Upload Cloud Prepare Request Error Exception : ")).append(ex.getMessage()).toString(), (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true)).toString();
		}
	}
}
