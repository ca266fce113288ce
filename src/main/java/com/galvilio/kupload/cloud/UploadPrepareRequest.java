/*
 * Prepares a cloud object upload and builds the encrypted reply string for the client. Run first
 * validates the original file name (k14). It then splits the object key (kg01) into folder, title
 * and extension and fills an EventVo for beforeUploadEventExec. After the hook, it reads back the
 * key, presigned URL, temporary credentials and custom error the event may have set. The reply is
 * "[OK]" or "[FAIL]", followed by a payload encrypted with getEncryptStringCommon using the
 * secureMode and secureKey entries of the same parameter map.
 */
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

@SuppressWarnings(value = { "unused" })
public class UploadPrepareRequest extends CommonUtils {
	private HttpServletRequest hsRequest = null;
	private HttpServletResponse hsResponse = null;
	private EventClass hsEvent = null;
	private SettingVo settingVo = null;
	private HashMap<String, Object> hmParameter = null;

	// Stores the request objects, event handler, settings and parameter map that Run reads;
	// nothing else assigns these fields.
	public UploadPrepareRequest(HttpServletRequest pRequest, HttpServletResponse pResponse, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter) {
		this.hsRequest = pRequest;
		this.hsResponse = pResponse;
		this.hsEvent = pEvent;
		this.settingVo = pSettingVo;
		this.hmParameter = pParameter;
	}

	/*****************************************************************************
	 * Method : Run
	 * Description : 파일 업로드 준비 시작
	 * @throws Exception 
	 *****************************************************************************/
	public String Run() throws Exception {
		String k14_strOriginalFileName = (String)hmParameter.get("k14");
		// A non-empty return value is an error message, and it is sent back as "[FAIL]" before any
		// event code runs.
		String strCheckFileNameReturnValue = checkUploadFileName(hsEvent, settingVo, k14_strOriginalFileName);

	    if (!(RaonUtils.getNullOrEmpty(strCheckFileNameReturnValue)) ) {
	    	return new StringBuilder("[FAIL]").append(getEncryptStringCommon(strCheckFileNameReturnValue, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString();	
	    }
		
		String strResult = "";

		CustomError objCustomError = null;

		// With no event handler this block is skipped, so strResult stays empty, objCustomError
		// stays null and Run returns a bare "[OK]".
		if (hsEvent != null) {
			try {
				String k21_strCustomValue = (String)hmParameter.get("k21");
				// Defaults to an empty string so the event always receives a non-null custom
				// value.
				if (k21_strCustomValue == null) k21_strCustomValue = "";
				
				String kg00_strAuthMethod = (String)hmParameter.get("kg00");
				String kg01_strObjectKey = (String)hmParameter.get("kg01");
				String kg02_strFileSize = (String)hmParameter.get("kg02");
				String kg03_strSentFileSize = (String)hmParameter.get("kg03");

				String strFileExtension = RaonUtils.getFileExtension(kg01_strObjectKey);

				String strObjectKeyTitleOnly = "";
				String strObjectKeyFolderPath = "";
				// For "docs/a/report.pdf" the folder becomes "docs/a/" with its trailing slash
				// kept, and the title becomes "report.pdf"; a key without a slash gets an empty
				// folder.
				int iFolderCheck = kg01_strObjectKey.lastIndexOf("/");
				if (iFolderCheck > -1) {
					strObjectKeyTitleOnly = kg01_strObjectKey.substring(iFolderCheck + 1);
					strObjectKeyFolderPath = kg01_strObjectKey.substring(0, iFolderCheck + 1);
				} else {
					strObjectKeyTitleOnly = kg01_strObjectKey;
				}

				if (!strFileExtension.equals("")) {
					// Cuts at the last ".pdf", so "report.pdf" becomes "report" and the title
					// holds neither folder nor extension.
					strObjectKeyTitleOnly = strObjectKeyTitleOnly.substring(0, strObjectKeyTitleOnly.lastIndexOf(new StringBuilder(".").append(strFileExtension).toString()));
				}

				EventVo parameterVo = new EventVo();
				parameterVo.setUpload(settingVo.getUpload());
				parameterVo.setRequest(hsRequest);
				parameterVo.setResponse(hsResponse);
				parameterVo.setAuthMethod(kg00_strAuthMethod);
				parameterVo.setOriginalFileName(k14_strOriginalFileName);
				parameterVo.setObjectKey(kg01_strObjectKey);
				parameterVo.setObjectKeyTitleOnly(strObjectKeyTitleOnly);
				parameterVo.setObjectKeyFolderPath(strObjectKeyFolderPath);
				parameterVo.setFileExtension(strFileExtension);
				parameterVo.setFileSize(kg02_strFileSize);
				parameterVo.setSentFileSize(kg03_strSentFileSize);
				parameterVo.setCustomValue(k21_strCustomValue);

				parameterVo.setCustomObject(settingVo.getCustomObject());
				// The event may change the object key, title, presigned URL, temporary credentials
				// or custom error on parameterVo, and the code below reads those values back.
				hsEvent.beforeUploadEventExec(parameterVo);

				// A sent size above zero means an upload being resumed. A null or non-numeric kg03
				// throws here and is reported through the catch block as error 100.
				if (Long.parseLong(kg03_strSentFileSize) > 0) {
					//이어올리기, ObjectKey 변경 불가
					if (!(parameterVo.getObjectKey().equals(kg01_strObjectKey) && parameterVo.getObjectKeyTitleOnly().equals(strObjectKeyTitleOnly))) {
						// For a resumed upload, any key or title change made by the event is only
						// logged; the reply below still uses the original kg01.
						logExec(hsEvent, settingVo, "INFO", "Object key can not be changed because it is being.");
					}

					// Method 0 replies "key\fURL", methods 1 and 3 reply with the key alone, and
					// method 2 adds three credential values. Any other method leaves strResult
					// empty.
					if (kg00_strAuthMethod.equals("0")) {
						strResult = new StringBuilder(kg01_strObjectKey).append(StaticVariables.strFormfeed).append(parameterVo.getPresignedUrl()).toString();
					} else if (kg00_strAuthMethod.equals("1")) {
						strResult = new StringBuilder().append(kg01_strObjectKey).toString();
					} else if (kg00_strAuthMethod.equals("2")) {
						// 이벤트가 주지 않은 값은 새 업로드와 같이 설정파일의 값을 사용한다.
						strResult = new StringBuilder().append(kg01_strObjectKey).append(StaticVariables.strFormfeed).append(RaonUtils.getNullOrEmpty(parameterVo.getTempAccessKeyId()) ? settingVo.getCloudAccessKeyId() : parameterVo.getTempAccessKeyId())
								.append(StaticVariables.strFormfeed).append(RaonUtils.getNullOrEmpty(parameterVo.getTempSecretKey()) ? settingVo.getCloudSecretKey() : parameterVo.getTempSecretKey())
								.append(StaticVariables.strFormfeed).append(RaonUtils.getNullOrEmpty(parameterVo.getSessionToken()) ? settingVo.getCloudSessionToken() : parameterVo.getSessionToken()).toString();
					} else if (kg00_strAuthMethod.equals("3")) {
						strResult = new StringBuilder().append(kg01_strObjectKey).toString();
					}
				} else {
					// For a new upload, a changed title is recombined with the original folder and
					// extension: title "r2" gives "docs/a/r2.pdf". Otherwise the event's whole
					// objectKey is taken, which may also change the folder.
					if (!parameterVo.getObjectKeyTitleOnly().equals(strObjectKeyTitleOnly)) {
						kg01_strObjectKey = new StringBuilder().append(strObjectKeyFolderPath).append(parameterVo.getObjectKeyTitleOnly()).toString();
						if (!strFileExtension.equals(""))
							kg01_strObjectKey = new StringBuilder().append(kg01_strObjectKey).append(".").append(strFileExtension).toString();
					} else {
						kg01_strObjectKey = parameterVo.getObjectKey();
					}

					if (kg00_strAuthMethod.equals("0")) {
						strResult = new StringBuilder(kg01_strObjectKey).append(StaticVariables.strFormfeed).append(parameterVo.getPresignedUrl()).toString();
					} else if (kg00_strAuthMethod.equals("1")) {
						strResult = new StringBuilder().append(kg01_strObjectKey).toString();
					} else if (kg00_strAuthMethod.equals("2")) {
						String strAccessKeyId = parameterVo.getTempAccessKeyId();
						String strSecretKey = parameterVo.getTempSecretKey();
						String strSessionToken = parameterVo.getSessionToken();

						// Each credential the event left null or empty falls back to the
						// configured cloud value on its own, so the event can override just one of
						// them.
						if (RaonUtils.getNullOrEmpty(strAccessKeyId)) {
							strAccessKeyId = settingVo.getCloudAccessKeyId();
						}
						if (RaonUtils.getNullOrEmpty(strSecretKey)) {
							strSecretKey = settingVo.getCloudSecretKey();
						}
						if (RaonUtils.getNullOrEmpty(strSessionToken)) {
							strSessionToken = settingVo.getCloudSessionToken();
						}

						strResult = new StringBuilder().append(kg01_strObjectKey).append(StaticVariables.strFormfeed).append(strAccessKeyId).append(StaticVariables.strFormfeed).append(strSecretKey).append(StaticVariables.strFormfeed).append(strSessionToken).toString();
					} else if (kg00_strAuthMethod.equals("3")) {
						strResult = new StringBuilder().append(kg01_strObjectKey).toString();
					}
				}
				// Read after the reply is built; a non-null error discards strResult and makes Run
				// fail below.
				objCustomError = parameterVo.getCustomError();
			} catch (Exception ex) {
				logExec(hsEvent, settingVo, "ERROR", new StringBuilder().append("beforeUploadEvent Exception : ").append(ex.toString()).toString());
				// Uses the same "code|message" layout as custom errors, with code 100. Unlike the
				// other replies, this one is passed through getResponseString.
				String sTempResponseText = new StringBuilder().append("100|beforeUploadEvent Exception : ").append(ex.getMessage()).toString();
				return CommonUtils.getResponseString(hsRequest, null, new StringBuilder("[FAIL]").append(getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString());	
			}
		}

		if (objCustomError == null) {
			logExec(hsEvent, settingVo, "INFO", "File Prepare OK");
			
			// An empty result, from no handler or an unmatched auth method, is returned
			// unencrypted as "[OK]".
			if (strResult.equals("")) return "[OK]";
			
			return new StringBuilder("[OK]").append(getEncryptStringCommon(strResult, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString();
		}
		
		// The error code and message are joined with "|" before they are logged and encrypted.
		String sTempResponseText = new StringBuilder().append(objCustomError.getErrorCode()).append("|").append(objCustomError.getErrorMessage()).toString();
		logExec(hsEvent, settingVo, "ERROR", new StringBuilder("Custom Error : ").append(sTempResponseText).toString());
		sTempResponseText = new StringBuilder("[FAIL]").append(getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString();
		
		return sTempResponseText;
	}
}
