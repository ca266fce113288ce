/*
 * Cancels a cloud upload named by the k12 parameter and, for Azure, removes its local temporary
 * file and folder. The constructor only stores the event handler, settings and request parameters,
 * and Run reads them. Run builds a ParameterVo with a command prefix chosen by cloud type, a mode,
 * and the settings' credentials, then passes it to RAONKHandler.Process. For "s3" and "s3v2" it
 * aborts by guid, and for "azure" it deletes the object whose key is the first stored location
 * entry. Run returns "[OK]", or "[FAIL]" followed by an encrypted "code|message" string.
 */
package com.galvilio.kupload.upload;

import com.galvilio.kcloud.connector.RAONKHandler;
import com.galvilio.kcloud.connector.util.ParameterVo;
import com.galvilio.kcloud.connector.util.RAONKParameterVo;
import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.RaonFileUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.io.File;
import java.util.HashMap;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

/**
* @description CloudDeleteRequest Class
* parameter Vo 생성 및 Cloud SDK 연동 관련 Class
*/
public class CloudDeleteRequest extends CommonUtils
{
	//이벤트 호출을 위한 변수 선언
	private EventClass hsEvent	= null;
	//설정정보 변수 선언
	private SettingVo settingVo = null;
	//사용자 입력값 변수 선언
	private HashMap<String,Object> hmParameter = null;

	/**
	 * Holds references only; no validation or I/O happens until Run is called.
	 */
	public CloudDeleteRequest(EventClass pEvent, SettingVo pSettingVo, HashMap<String,Object> pParameter){
		this.hsEvent = pEvent;
		this.settingVo = pSettingVo;
		this.hmParameter = pParameter;
	}

	public String Run() throws Exception
	{
		try {
			String strPathChar = settingVo.getPathChar();
			boolean bNtlmUse = settingVo.getNtlmUse();
			NtlmPasswordAuthentication ntlmAuth = settingVo.getNtlmAuth();
			String strTempPath = settingVo.getTempPath();
			RAONKHandler connector = new RAONKHandler();

			//kcloud sdk parameter
			ParameterVo parameterVo = null;

			//kcloud sdk 디버그 모드 설정값 가져오기
			RAONKParameterVo raonkParameterVo = new RAONKParameterVo();
			// Debug and log options are copied only when the settings carry them; otherwise the
			// defaults of a fresh RAONKParameterVo are sent.
			if (settingVo.getRAONKParameterVo() != null) {
				//kcloud sdk 디버그 모드
				raonkParameterVo.setIsDebugMode(settingVo.getRAONKParameterVo().getIsDebugMode());
				raonkParameterVo.setLogType(settingVo.getRAONKParameterVo().getLogType());
				raonkParameterVo.setLogLevel(settingVo.getRAONKParameterVo().getLogLevel());
				raonkParameterVo.setLogConfigPath(settingVo.getRAONKParameterVo().getLogConfigPath());
			}

			HashMap<String,Object> hmResult = new HashMap<String,Object>();
			String strKCloudConnectorResult = "";
			String k12_strGuid = (String) hmParameter.get("k12");
			// k12 becomes a path component below, so a value with a slash or backslash, or one
			// equal to "." or "..", is rejected before any folder or file path is built.
			if (k12_strGuid != null && !isSingleNameSegment(k12_strGuid))
			{
				throw new IllegalArgumentException("Invalid k12 value");
			}
			String strTempFolder = getTempFolder(hsEvent, settingVo, strTempPath, k12_strGuid) + strPathChar;
			// For example, a temp folder "T" with path char "/" and guid "abc" gives "T/abc"
			// followed by strTempSuffix.
			String strTempFilePath = strTempFolder + k12_strGuid + StaticVariables.strTempSuffix;

			logExec(hsEvent,settingVo,"INFO","Delete Start");

			// The cloud type is lowercased before comparing, so "S3" and "s3" both match; any
			// other type leaves the prefix empty.
			String strCommand = "";

			//kcloud sdk command 셋팅
			if (settingVo.getCloudType().toLowerCase().equals("s3"))
			{
				strCommand = "s3.sdk.";
			}
			else if (settingVo.getCloudType().toLowerCase().equals("s3v2"))
			{
				strCommand = "s3v2.sdk.";
			}
			else if (settingVo.getCloudType().toLowerCase().equals("azure"))
			{
				strCommand = "azure.sdk.";
			}

			//업로드 종료를 위한 abort 관련 값 셋팅
			parameterVo = new ParameterVo();
			// Prefix and operation are joined, so "s3v2" gives "s3v2.sdk.eachupload".
			parameterVo.setCommand(strCommand + "eachupload");
			parameterVo.setDebugMode(raonkParameterVo);

			if (settingVo.getCloudType().toLowerCase().equals("s3") || settingVo.getCloudType().toLowerCase().equals("s3v2")) {
				parameterVo.setMode("abort");
				parameterVo.setGuid(k12_strGuid);
			} else if (settingVo.getCloudType().toLowerCase().equals("azure")) {
				parameterVo.setMode("deleteobject");
				//저장된 위치 정보의 첫 항목을 ObjectKey로 사용
				String strNewObjectKey = fileLocationInfoReadWrite(hsEvent, settingVo, "R", k12_strGuid, "");
				if (!strNewObjectKey.equals(""))
				{
					// String.split treats strVertical as a regular expression, and only the first
					// segment is kept, so "k1" followed by the separator and "k2" yields "k1".
					String[] arrNewObjectKey = strNewObjectKey.split(StaticVariables.strVertical);
					strNewObjectKey = arrNewObjectKey[0];
				}
				parameterVo.setObjectKey(strNewObjectKey);
			}

			//kcloud sdk 인증값 셋팅
			parameterVo.setRegion(settingVo.getCloudRegion());
			// Endpoint, keys, protocol, bucket and ACL come from the settings and are the same for
			// every cloud type.
			parameterVo.setEndPoint(settingVo.getCloudEndPoint());
			parameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
			parameterVo.setSecretKey(settingVo.getCloudSecretKey());
			parameterVo.setProtocolType(settingVo.getCloudProtocolType());
			parameterVo.setBucketName(settingVo.getCloudBucket());
			parameterVo.setS3Acl(settingVo.getCloudS3Acl());

			//kcloud sdk 업로드 종료 취소 요청
			hmResult = connector.Process(parameterVo);
			// The SDK reports its outcome as a string under "strResult"; a leading "[FAIL]" marks
			// failure.
			strKCloudConnectorResult = (String)hmResult.get("strResult");

			// Local cleanup runs before the result check, so the temp file and folder are removed
			// even when the SDK call failed; the file is deleted before the folder that holds it.
			if (settingVo.getCloudType().toLowerCase().equals("azure"))
			{
				// bNtlmUse picks SmbFile with the NTLM credentials; otherwise the paths are
				// handled as local files.
				if (bNtlmUse)
				{
					//delete by smb
					RaonFileUtils.execDelete(new SmbFile(strTempFilePath,ntlmAuth));
					RaonFileUtils.execDelete(new SmbFile(strTempFolder,ntlmAuth));
				}
				else
				{
					//delete by local
					RaonFileUtils.execDelete(new File(strTempFilePath));
					RaonFileUtils.execDelete(new File(strTempFolder));
				}
			}

			// indexOf(...) == 0 means the result starts with "[FAIL]"; the marker elsewhere in the
			// string does not count.
			if (strKCloudConnectorResult.indexOf("[FAIL]") == 0)
			{
				logExec(hsEvent,settingVo,"ERROR","Error occured on the server side - abort Fail: " + strKCloudConnectorResult);
				// The error text is encrypted with the request's secureMode and secureKey and then
				// prefixed with "[FAIL]".
				return "[FAIL]" + getEncryptStringCommon("307|Error occured on the server side", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
			}
			else
			{
				return "[OK]";
			}
		} catch (Exception ex) {
			// Up to three top stack frames are appended outermost first (frame 2, then 1, then 0),
			// space-separated, so a two-frame trace gives "frame1 frame0".
			StackTraceElement[] stackFrame = ex.getStackTrace();
			String strAddClassInfo = "";
			if (stackFrame.length > 2) {
				strAddClassInfo += stackFrame[2].getClassName() + " " + stackFrame[2].getMethodName() + " line:" + stackFrame[2].getLineNumber();
			}
			if (stackFrame.length > 1) {
				if (!strAddClassInfo.equals(""))
				{
					strAddClassInfo += " ";
				}
				strAddClassInfo += stackFrame[1].getClassName() + " " + stackFrame[1].getMethodName() + " line:" + stackFrame[1].getLineNumber();
			}
			if (stackFrame.length > 0)
			{
				if (!strAddClassInfo.equals(""))
				{
					strAddClassInfo += " ";
				}
				strAddClassInfo += stackFrame[0].getClassName() + " " + stackFrame[0].getMethodName() + " line:" + stackFrame[0].getLineNumber();
			}

			logExec(hsEvent,settingVo,"ERROR","Cloue Delete Request Error - " + strAddClassInfo + " - " + ex.toString());
			// Any exception, including a missing "strResult" value, ends here as a 500 code
			// carrying the exception message.
			return "[FAIL]" + getEncryptStringCommon("500|Cloue Delete Request Error Exception : "+ex.getMessage(), (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
		}
	}

	private static boolean isSingleNameSegment(String strName)
	{
		// For example, "abc" and "..x" pass, while "a/b", "a\b" and ".." fail.
		return strName.indexOf('/') < 0 && strName.indexOf('\\') < 0
				&& !strName.equals(".") && !strName.equals("..");
	}
}
