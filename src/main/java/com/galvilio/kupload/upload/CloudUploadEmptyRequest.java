/*
 * Handles a request to create an empty (zero-byte) object in cloud storage and returns a result
 * string starting with "[OK]" or "[FAIL]", the rest passed through getEncryptStringCommon with the
 * request's secureMode and secureKey. Run first checks the optional "krv" expiry value and, for
 * the "agent" runtime, the User-Agent. It then asks RAONKHandler.Process for an object key, lets
 * the optional before-event change that key, and re-checks any changed key through the connector.
 * The key then passes the path, file name and directory-permission checks before the empty upload,
 * and the after-event may still change the key or report an error. The before-event's share value
 * is handed on to the after-event.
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

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds one request's servlet objects, event handler, settings and parsed parameters, all set by
 * the constructor and only read by Run.
 */
public class CloudUploadEmptyRequest extends CommonUtils {
	private HttpServletRequest hsRequest = null;
	private HttpServletResponse hsResponse = null;
	private EventClass hsEvent = null;
	private SettingVo settingVo = null;
	/**
	 * Parsed request values keyed by short codes: k12 is the GUID, k14 the original file name, k20
	 * the file index, k21 the custom value, and krv the optional expiry.
	 */
	private HashMap<String, Object> hmParameter = null;

	public CloudUploadEmptyRequest(HttpServletRequest pRequest, HttpServletResponse pResponse, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter) {
		hsRequest = pRequest;
		hsResponse = pResponse;
		hsEvent = pEvent;
		settingVo = pSettingVo;
		hmParameter = pParameter;
	}

	public String Run() throws Exception {
		try {
			// When krv is present it must be a numeric string, because Long.parseLong below throws
			// otherwise and the outer catch turns that into a 500 failure.
			String krv_strRequestValidation = (String) hmParameter.get("krv"); // 0,000,000,000,000 (단위 : millisecond)
			if (RaonUtils.getNullOrEmpty(krv_strRequestValidation) == false) {
				String strUserAgent = hsRequest.getHeader("User-Agent");
				// The User-Agent check applies only to the "agent" runtime, and only when krv was
				// sent.
				if (settingVo.getRuntimes().equals("agent") == true) {
					// Matching at index 0 of the upper-cased header means the agent must begin
					// with RAONKDEXT5 in any letter case, so the same text later in the header
					// still fails.
					if (RaonUtils.getNullOrEmpty(strUserAgent) == true || strUserAgent.toUpperCase().indexOf("RAONKDEXT5") != 0) {
						logExec(hsEvent, settingVo, "ERROR", "UserAgent Check - strUserAgent : " + strUserAgent + " , strRequestValidation : " + krv_strRequestValidation);
						return "[FAIL]" + getEncryptStringCommon("400|Upload request validation failed", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
					}
				}
				String strNowDate = getDateUTC(); // 0,000,000,000,000 (단위 : millisecond)
				// The request is rejected once the current UTC milliseconds pass krv. For example,
				// krv 1000 with a current time of 1001 fails with code 401, while equal values
				// pass.
				if (Long.parseLong(krv_strRequestValidation) < Long.parseLong(strNowDate)) {
					logExec(hsEvent, settingVo, "ERROR", "Request Validation Check - strRequestValidation : " + krv_strRequestValidation + " , strNowDate : " + strNowDate);
					return "[FAIL]" + getEncryptStringCommon("401|Upload request validation failed", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
				}
			}
			else {
				// A missing krv is accepted unless the settings force request validation, in which
				// case the request fails with code 402.
				if (settingVo.getUseForceRequestValidation() == true) {
					logExec(hsEvent, settingVo, "ERROR", "Request Validation Server Force - strRequestValidation : " + krv_strRequestValidation);
					return "[FAIL]" + getEncryptStringCommon("402|Upload request validation failed", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
				}
			}
			
			RAONKHandler connector = new RAONKHandler();
			ParameterVo parameterVo = null;
			// Starts from a fresh parameter object and copies only the debug and log settings, so
			// a null settings object leaves the defaults in place.
			RAONKParameterVo raonkParameterVo = new RAONKParameterVo();
			if (settingVo.getRAONKParameterVo() != null) {
				raonkParameterVo.setIsDebugMode(settingVo.getRAONKParameterVo().getIsDebugMode());
				raonkParameterVo.setLogType(settingVo.getRAONKParameterVo().getLogType());
				raonkParameterVo.setLogLevel(settingVo.getRAONKParameterVo().getLogLevel());
				raonkParameterVo.setLogConfigPath(settingVo.getRAONKParameterVo().getLogConfigPath());
			}
			HashMap<String, Object> hmResult = new HashMap<String, Object>();
			String strKCloudConnectorResult = "";
			String strShareValue = "";

			///////////////////////////////////////////////////////////
			// Event Parameter [Start]
			///////////////////////////////////////////////////////////
			String k14_strOriginalFileName = (String) hmParameter.get("k14"); // 원본파일명 (확장자 포함)
			///////////////////////////////////////////////////////////
			// Event Parameter [End]
			///////////////////////////////////////////////////////////
			logExec(hsEvent, settingVo, "INFO", "Upload Start");

			//////////////////////////////////////////////////////////////////////////////////////
			// 업로드된 파일명을 생성하는 부분 [Start]
			//////////////////////////////////////////////////////////////////////////////////////			
			String k12_strGuid = (String) hmParameter.get("k12");

			String strNewObjectKey = "";
			String strCommand = "";
			// Chooses the connector command prefix from the cloud type, in any letter case, so the
			// command becomes for example "s3.sdk.eachupload". Any other type leaves the prefix
			// empty.
			if (settingVo.getCloudType().toLowerCase().equals("s3")) strCommand = "s3.sdk.";
			else if (settingVo.getCloudType().toLowerCase().equals("s3v2")) strCommand = "s3v2.sdk.";
			else if (settingVo.getCloudType().toLowerCase().equals("azure")) strCommand = "azure.sdk.";
			parameterVo = new ParameterVo();
			parameterVo.setCommand(strCommand + "eachupload");
			parameterVo.setDebugMode(raonkParameterVo);
			// The "getobjectkey" mode only builds an object key. It uses a /yyyy/mm/dd folder rule
			// and the original-file-name rule, with "i" as the rename type.
			parameterVo.setMode("getobjectkey");
			parameterVo.setRegion(settingVo.getCloudRegion());
			parameterVo.setEndPoint(settingVo.getCloudEndPoint());
			parameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
			parameterVo.setSecretKey(settingVo.getCloudSecretKey());
			parameterVo.setProtocolType(settingVo.getCloudProtocolType());
			parameterVo.setBucketName(settingVo.getCloudBucket());
			parameterVo.setS3Acl(settingVo.getCloudS3Acl());
			parameterVo.setUploadFolderNameRule("/yyyy/mm/dd"); // 업로드 경로 생성규칙 설정 폴더명 (default : null 날자생성안함)
			parameterVo.setUploadFileNameRule("ORIGINALFILENAME"); //	업로드 파일명 규칙설정 (GUID : default, SERIAL, ORIGINALFILENAME, CASECONVERT, KEEPKEY)
			parameterVo.setUploadFileNameRuleEx("i"); // 업로드 규칙중 파일명 변경 타입 설정시 값 설정
			parameterVo.setGuid(k12_strGuid); // 고유아이디 (GUID) 값
			parameterVo.setOriginalFileName(k14_strOriginalFileName); // 원본파일명
			hmResult = connector.Process(parameterVo);
			strKCloudConnectorResult = (String) hmResult.get("strResult");
			// A connector result starting with "[FAIL]" means no key could be built, and the
			// request ends with code 005.
			if (strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
				logExec(hsEvent, settingVo, "ERROR", "The file location is null or empty - NewObjectKey : " + strKCloudConnectorResult);
				return "[FAIL]" + getEncryptStringCommon("005|The file location is null or empty", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
			}
			// Drops the first four characters of the connector's success result, leaving only the
			// object key.
			strNewObjectKey = strKCloudConnectorResult.substring(4);
			logExec(hsEvent, settingVo, "INFO", "strNewObjectKey : " + strNewObjectKey);
			//////////////////////////////////////////////////////////////////////////////////////
			// 업로드된 파일명을 생성하는 부분 [End]
			//////////////////////////////////////////////////////////////////////////////////////

			//////////////////////////////////////////////////////////////////////////////////////
			// beforeUploadEvent 처리 부분 [Start]
			//////////////////////////////////////////////////////////////////////////////////////
			CustomError objCustomError = null;

			String k20_strFileIndex = (String) hmParameter.get("k20"); // 파일 인덱스
			String k21_strCustomValue = (String) hmParameter.get("k21"); // 사용자 추가정보
			// A missing custom value becomes "" so the events always receive a non-null string.
			if (k21_strCustomValue == null) k21_strCustomValue = "";
			///////////////////////////////////////////////////////////
			// beforeUploadEvent Class Start
			///////////////////////////////////////////////////////////
			if (hsEvent != null) {
				// Keeps the key generated so far, so a change made by the before-event can be
				// detected afterwards.
				String strBeforeNewObjectKey = strNewObjectKey;
				// beforeUploadEvent
				try {
					EventVo eventVo = new EventVo();
					eventVo.setUpload(settingVo.getUpload());
					eventVo.setRequest(hsRequest);
					eventVo.setResponse(hsResponse);
					eventVo.setObjectKey(strNewObjectKey); // NewObjectKey값 (구분자 : /)
					eventVo.setCustomValue(k21_strCustomValue); // CustomValue
					eventVo.setFileIndex(k20_strFileIndex); // 파일 인덱스
					eventVo.setCustomObject(settingVo.getCustomObject()); // Custom Object
					eventVo.setOriginalFileName(k14_strOriginalFileName); // 원본파일명 (확장자 포함)
					eventVo.setGuid(k12_strGuid); // Guid
					// The event may set a new object key, a custom error and a share value on the
					// EventVo, and all three are read back right after the call.
					hsEvent.beforeUploadEventExec(eventVo);
					strNewObjectKey = eventVo.getObjectKey(); // 변경된 NewObjectKey값 (구분자 : /)
					objCustomError = eventVo.getCustomError();
					strShareValue = eventVo.getShareValue();
				} catch (Exception ex) {
					// Any exception from the event handler ends the request with code 100 and the
					// exception message.
					logExec(hsEvent, settingVo, "ERROR", "beforeUploadEvent Exception : " + ex.toString());
					String sTempResponseText = "100|beforeUploadEvent Exception : " + ex.getMessage();
					return "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
				}

				// A key changed by the event is passed back to the connector in
				// "getobjectkeyforbeforeevent" mode, and the connector's returned key replaces the
				// event's value.
				if (strBeforeNewObjectKey.equals(strNewObjectKey) == false) {
					parameterVo = new ParameterVo();
					parameterVo.setCommand(strCommand + "eachupload");
					parameterVo.setDebugMode(raonkParameterVo);
					parameterVo.setMode("getobjectkeyforbeforeevent");
					parameterVo.setRegion(settingVo.getCloudRegion());
					parameterVo.setEndPoint(settingVo.getCloudEndPoint());
					parameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
					parameterVo.setSecretKey(settingVo.getCloudSecretKey());
					parameterVo.setProtocolType(settingVo.getCloudProtocolType());
					parameterVo.setBucketName(settingVo.getCloudBucket());
					parameterVo.setS3Acl(settingVo.getCloudS3Acl());
					parameterVo.setUploadFileNameRuleEx("i"); // 업로드 규칙중 파일명 변경 타입 설정시 값 설정
					parameterVo.setObjectKey(strNewObjectKey); //	업로드 위치를 변경할 경우 objectkey 값을 매개변수로 설정(objectkey : cloudfront 업로드 키값으로 /testupload/20200515/123.jpg같은 형태)
					hmResult = connector.Process(parameterVo);
					strKCloudConnectorResult = (String) hmResult.get("strResult");
					// The same "[FAIL]" test and code 005 apply to the event-changed key as to the
					// generated key.
					if (strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
						logExec(hsEvent, settingVo, "ERROR", "The file location is null or empty - NewObjectKey : " + strKCloudConnectorResult);
						return "[FAIL]" + getEncryptStringCommon("005|The file location is null or empty", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
					}

					strNewObjectKey = strKCloudConnectorResult.substring(4);
				}
			}
			//////////////////////////////////////////////////////////////////////////////////////
			// beforeUploadEvent 처리 부분 [End]
			//////////////////////////////////////////////////////////////////////////////////////
			if (objCustomError != null) {
				// A custom error set by the before-event is checked only after any key re-check,
				// and it stops the request before any upload with the event's own code and
				// message.
				String sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
				logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);
				sTempResponseText = "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
				return sTempResponseText;
			}

			//////////////////////////////////////////////////////////////////////////////////////
			// NewObjectKey를 통해 경로생성 부분 [Start]
			//////////////////////////////////////////////////////////////////////////////////////			
			String strCheckFilePathReturnValue = checkFilePath(hsEvent, settingVo, strNewObjectKey);
			// Each check below returns an empty value on success, and otherwise an error text that
			// is encrypted and returned as the failure.
			if (RaonUtils.getNullOrEmpty(strCheckFilePathReturnValue) == false) return "[FAIL]" + getEncryptStringCommon(strCheckFilePathReturnValue, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);

			// The file name is the part after the last '/'. For example, "/2024/01/02/a.txt" gives
			// "a.txt", and a key without '/' is used whole.
			String strFileName = strNewObjectKey.substring(strNewObjectKey.lastIndexOf("/") + 1, strNewObjectKey.length());
			
			//////////////////////////////////////////////////////////////////////////////////////
			// 서버에 등록된 파일명 형식과 일치하는 지 검사 부분 [Start]
			//////////////////////////////////////////////////////////////////////////////////////
			String strCheckFileNameReturnValue = checkUploadFileName(hsEvent, settingVo, strFileName);
			if (RaonUtils.getNullOrEmpty(strCheckFileNameReturnValue) == false) return "[FAIL]" + getEncryptStringCommon(strCheckFileNameReturnValue, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
			//////////////////////////////////////////////////////////////////////////////////////
			// 서버에 등록된 파일명 형식과 일치하는 지 검사 부분 [End]
			//////////////////////////////////////////////////////////////////////////////////////

			// Directory 경로 권한설정에 따른 검사
			String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(hsEvent, settingVo, strNewObjectKey, "U");
			// The directory check is run in "U" mode against the full key, not just the file name.
			if (RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue) == false) return "[FAIL]" + getEncryptStringCommon(strAllowDirectoryPathCheckReturnValue, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);

			//////////////////////////////////////////////////////////////////////////////////////
			// NewObjectKey를 통해 경로생성 부분 [End]
			//////////////////////////////////////////////////////////////////////////////////////

			//////////////////////////////////////////////////////////////////////////////////////
			// Cloud 업로드 부분 [Start]
			//////////////////////////////////////////////////////////////////////////////////////

			ByteArrayInputStream bais = new ByteArrayInputStream(new byte[] {});
			// The upload uses a fresh ParameterVo in "single" mode with an empty byte stream, so
			// the object is created with zero bytes at the final key.
			parameterVo = new ParameterVo();
			parameterVo.setCommand(strCommand + "eachupload");
			parameterVo.setDebugMode(raonkParameterVo);
			parameterVo.setRegion(settingVo.getCloudRegion());
			parameterVo.setEndPoint(settingVo.getCloudEndPoint());
			parameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
			parameterVo.setSecretKey(settingVo.getCloudSecretKey());
			parameterVo.setProtocolType(settingVo.getCloudProtocolType());
			parameterVo.setBucketName(settingVo.getCloudBucket());
			parameterVo.setS3Acl(settingVo.getCloudS3Acl());
			parameterVo.setGuid(k12_strGuid);
			parameterVo.setObjectKey(strNewObjectKey); //	업로드 위치를 변경할 경우 objectkey 값을 매개변수로 설정(objectkey : cloudfront 업로드 키값으로 /testupload/20200515/123.jpg같은 형태)
			parameterVo.setMode("single");
			parameterVo.setOriginalFileName(k14_strOriginalFileName);
			parameterVo.setUploadInputStream(bais);
			hmResult = connector.Process(parameterVo);
			strKCloudConnectorResult = (String) hmResult.get("strResult");
			// A connector failure here is logged with its detail, but the client only receives
			// code 301.
			if (strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
				logExec(hsEvent, settingVo, "ERROR", "Error occured on the server side - zero byte single Fail : " + strKCloudConnectorResult);
				return "[FAIL]" + getEncryptStringCommon("301|Error occured on the server side", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
			}
			//////////////////////////////////////////////////////////////////////////////////////
			// Cloud 업로드 부분 [End]
			//////////////////////////////////////////////////////////////////////////////////////

			// 결과값 만드는 부분 [Start]
			String sTempResponseText = "";
			// Stays "" when there is no event handler, so the success message then ends with the
			// form feed.
			String strResponseCustomValue = "";

			///////////////////////////////////////////////////////////
			// afterUploadEvent Class Start
			///////////////////////////////////////////////////////////
			if (hsEvent != null) {
				// The after-event gets the share value set by the before-event, which is "" when
				// no before-event ran, and it may change the returned key, the path encryption
				// flag, the response custom value and the custom error.
				try {
					EventVo eventVo = new EventVo();
					eventVo.setUpload(settingVo.getUpload());
					eventVo.setRequest(hsRequest);
					eventVo.setResponse(hsResponse);
					eventVo.setObjectKey(strNewObjectKey); // NewObjectKey값 (구분자 : /)
					eventVo.setCustomValue(k21_strCustomValue); // CustomValue
					eventVo.setFileIndex(k20_strFileIndex); // 파일 인덱스
					eventVo.setCustomObject(settingVo.getCustomObject()); // Custom Object
					eventVo.setOriginalFileName(k14_strOriginalFileName); // 원본파일명 (확장자 포함)
					eventVo.setGuid(k12_strGuid); // Guid
					eventVo.setShareValue(strShareValue);

					hsEvent.afterUploadEventExec(eventVo);
					strNewObjectKey = eventVo.getObjectKey(); // 변경된 NewObjectKey값 (구분자 : /)
					boolean bPathEncrypt = eventVo.getPathEncrypt(); // 경로 암호화 사용여부 (true:암호화사용, false:암호화사욜안함)
					if (bPathEncrypt) {
						// With path encryption on, the returned key becomes the encrypted key, a
						// '/', the plain key and a trailing '|'. For example, "k" becomes
						// getEncryptString("k") + "/k|".
						strNewObjectKey = com.galvilio.kupload.RAONKHandler.getEncryptString(strNewObjectKey) + "/" + strNewObjectKey + "|";
					}
					strResponseCustomValue = eventVo.getResponseCustomValue(); // 클라이언트로 전달되는 사용자 정의 값
					// This replaces the earlier custom error, so only an error set by the
					// after-event is reported here.
					objCustomError = eventVo.getCustomError();
				} catch (Exception ex) {
					logExec(hsEvent, settingVo, "ERROR", "afterUploadEvent Exception : " + ex.toString());
					sTempResponseText = "100|afterUploadEvent Exception : " + ex.getMessage();
					return "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
				}
			}
			///////////////////////////////////////////////////////////
			// afterUploadEvent Class End
			///////////////////////////////////////////////////////////
			if (objCustomError != null) {
				// An after-event error is reported as "[FAIL]" even though the empty object has
				// already been uploaded.
				sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
				logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);
				sTempResponseText = "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
			} else {
				// The success payload is the original name, ':', the key, a form feed and the
				// response custom value. For example, "a.txt", "/x/a.txt" and "v" give
				// "a.txt:/x/a.txt" followed by a form feed and "v", before encryption.
				sTempResponseText = "[OK]" + getEncryptStringCommon(k14_strOriginalFileName + ":" + strNewObjectKey + StaticVariables.strFormfeed + strResponseCustomValue, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
				logExec(hsEvent, settingVo, "INFO", "File upload OK");
			}
			// 결과값 만드는 부분 [End]

			return sTempResponseText;
		} catch (Exception ex) {
			StackTraceElement[] stackFrame = ex.getStackTrace();
			String strAddClassInfo = "";
			// Logs up to three of the innermost stack frames in the order frame 2, frame 1, frame
			// 0, separated by spaces. A trace with one frame logs only frame 0.
			if (stackFrame.length > 2) strAddClassInfo += stackFrame[2].getClassName() + " " + stackFrame[2].getMethodName() + " line:" + stackFrame[2].getLineNumber();
			if (stackFrame.length > 1) {
				if (strAddClassInfo.equals("") == false) strAddClassInfo += " ";
				strAddClassInfo += stackFrame[1].getClassName() + " " + stackFrame[1].getMethodName() + " line:" + stackFrame[1].getLineNumber();
			}
			if (stackFrame.length > 0) {
				if (strAddClassInfo.equals("") == false) strAddClassInfo += " ";
				strAddClassInfo += stackFrame[0].getClassName() + " " + stackFrame[0].getMethodName() + " line:" + stackFrame[0].getLineNumber();
			}
			logExec(hsEvent, settingVo, "ERROR", "Cloud Upload Empty Request Error - " + strAddClassInfo + " - " + ex.toString());

			// Any exception not handled above, including a number-parsing error on krv, becomes
			// code 500 with the exception message.
			String sTempResponseText = "500|Cloud Upload Empty Request Error Exception : " + ex.getMessage();
			return "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
		}
	}
}
