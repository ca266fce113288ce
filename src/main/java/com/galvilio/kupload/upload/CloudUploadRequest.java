/*
 * Processes one cloud upload request from a servlet and returns the response text. It checks the
 * request's validation value and User-Agent, and can also require a per-transfer key file under
 * the temp path. It then resolves the object key, either through the connector handler and the
 * before-upload event or straight from k26, and passes that key through the path, file-name and
 * directory checks inherited from CommonUtils. Finally it sends the file or part stream to the
 * connector; in whole-file mode it then enforces size limits and runs the after-upload event. The
 * constructor only stores the servlet objects, settings and parameter map that Run later reads.
 */
package com.galvilio.kupload.upload;

import com.galvilio.kcloud.connector.RAONKHandler;
import com.galvilio.kcloud.connector.util.ParameterVo;
import com.galvilio.kcloud.connector.util.RAONKParameterVo;
import com.galvilio.kupload.common.CustomError;
import com.galvilio.kupload.common.MonitorGetServerId;
import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.upload.multipartrequest.FilePart;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.EventVo;
import com.galvilio.kupload.util.RaonFileUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

/**
 * Extends CommonUtils, so the unqualified calls such as logExec, getEncryptStringCommon,
 * checkFilePath, checkUploadFileName, allowDirectoryPathCheck and getTempFolder resolve to
 * inherited members.
 */
public class CloudUploadRequest extends CommonUtils {
	private HttpServletRequest hsRequest = null;
	private HttpServletResponse hsResponse = null;
	private EventClass hsEvent = null;
	private SettingVo settingVo = null;
	/**
	 * Request values keyed by short codes (k12, k19, k23 and so on) plus "objPart", "secureMode"
	 * and "secureKey"; Run reads it throughout and, in the PoC branch, overwrites k12 and k15 in
	 * place.
	 */
	private HashMap<String, Object> hmParameter = null;

	/**
	 * Stores the references as given with no checks; any null here surfaces later as an exception
	 * inside Run, which the final catch turns into a 500 response.
	 */
	public CloudUploadRequest(HttpServletRequest pRequest, HttpServletResponse pResponse, EventClass pEvent, SettingVo pSettingVo,
			HashMap<String, Object> pParameter) {
		hsRequest = pRequest;
		hsResponse = pResponse;
		hsEvent = pEvent;
		settingVo = pSettingVo;
		hmParameter = pParameter;
	}

	/**
	 * Each refusal returns "[FAIL]" followed by "code|message" passed through
	 * getEncryptStringCommon with secureMode and secureKey, then wrapped by getResponseString; any
	 * exception thrown inside the try ends up as code 500 in the last catch.
	 */
	public String Run() throws Exception {
		try {
			// A non-empty krv triggers the User-Agent and value checks; an empty krv is refused
			// only when the forced-validation setting is on.
			String krv_strRequestValidation = (String)hmParameter.get("krv");
			if(!RaonUtils.getNullOrEmpty(krv_strRequestValidation)) {
				// In the "agent" runtime the uppercased User-Agent must begin with RAONKDEXT5,
				// because indexOf must return exactly 0; an absent header, or "MOZILLA RAONKDEXT5"
				// where the token sits mid-string, both fail with 400.
				String strUserAgent = hsRequest.getHeader("User-Agent");

				// Agent 여부 체크
				if(settingVo.getRuntimes().equals("agent") && (RaonUtils.getNullOrEmpty(strUserAgent) || strUserAgent.toUpperCase().indexOf("RAONKDEXT5") != 0)) { //RAONKDEXT5 가 UserAgent에 없는 경우
					logExec(hsEvent, settingVo, "ERROR", new StringBuilder()
							.append("UserAgent Check - ")
							.append("strUserAgent : ").append(strUserAgent)
							.append(" , strRequestValidation : ").append(krv_strRequestValidation).toString());
					return CommonUtils.getResponseString(hsRequest, hmParameter, new StringBuilder()
							.append("[FAIL]")
							.append(getEncryptStringCommon("400|Upload request validation failed", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString());
				}

				// Agent 가 아닌 경우에도 Request Validation 수행
				String strNowDate = CommonUtils.getDateUTC();
				// Both sides are parsed as longs, so a non-numeric krv throws
				// NumberFormatException and becomes a 500; for example krv 5 against a current
				// value of 7 fails with 401, while equal values pass.
				if(Long.parseLong(krv_strRequestValidation) < Long.parseLong(strNowDate)) {
					logExec(hsEvent, settingVo, "ERROR", new StringBuilder()
						.append("Request Validation Check - ")
						.append("strRequestValidation : ").append(krv_strRequestValidation)
						.append(" , strNowDate : ").append(strNowDate).toString());
					return CommonUtils.getResponseString(hsRequest, hmParameter, new StringBuilder()
						.append("[FAIL]")
						.append(getEncryptStringCommon("401|Upload request validation failed", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString());
				}
			} else {
				// Request Validation Server Force
				if(settingVo.getUseForceRequestValidation()) {
					// Reached only when krv is empty and the server forces validation; the log
					// shows the empty or null krv and the response code is 402.
					logExec(hsEvent, settingVo, "ERROR", new StringBuilder()
							.append("Request Validation Server Force - ")
							.append("strRequestValidation : ").append(krv_strRequestValidation).toString());
					return CommonUtils.getResponseString(hsRequest, hmParameter, new StringBuilder()
							.append("[FAIL]")
							.append(getEncryptStringCommon("402|Upload request validation failed", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString());
				}
			}

			// One handler instance serves every Process call below: key lookup, upload, size query
			// and delete.
			RAONKHandler oHandler = new RAONKHandler();

			ParameterVo oParameterVo = null;
			// Only the debug and log settings are copied in, and only when settings supply them;
			// this object is attached to each ParameterVo through setDebugMode.
			RAONKParameterVo raonkParameterVo = new RAONKParameterVo();
			if (settingVo.getRAONKParameterVo() != null) {
				raonkParameterVo.setIsDebugMode(settingVo.getRAONKParameterVo().getIsDebugMode());
				raonkParameterVo.setLogType(settingVo.getRAONKParameterVo().getLogType());
				raonkParameterVo.setLogLevel(settingVo.getRAONKParameterVo().getLogLevel());
				raonkParameterVo.setLogConfigPath(settingVo.getRAONKParameterVo().getLogConfigPath());
			}

			HashMap<String, Object> hmResult = new HashMap<String, Object>();
			String strKCloudConnectorResult = "";
			String strPathChar = settingVo.getPathChar();
			// When NTLM is on, the key-file check and the Azure part markers go through SmbFile
			// with ntlmAuth; otherwise they use java.io.File.
			boolean bNtlmUse = settingVo.getNtlmUse();
			NtlmPasswordAuthentication ntlmAuth = settingVo.getNtlmAuth();
			// Filled by the before-upload event and handed back unchanged to the after-upload
			// event, so data can flow between the two hooks of one request.
			String strShareValue = "";

			String strTempPath = settingVo.getTempPath();
			// With monitoring on, the transfer is accepted only if a key file for this server id
			// and transfer id already exists under the temp path.
			if(settingVo.getUseMonitor()) {
				String strServerId = settingVo.getMonitorServerId();
				// An empty configured id becomes "[basic]" unless the monitor DB class can be
				// loaded and MonitorGetServerId returns a non-empty id; every failure along that
				// path falls back to "[basic]".
				if (RaonUtils.getNullOrEmpty(strServerId)) {
					strServerId = "[basic]";
					try {
						// Class.forName serves only as a presence probe here; when the class is
						// missing, ClassNotFoundException sends the id back to "[basic]".
						Class cDBManager = Class.forName("com.galvilio.kupload.monitor.db.DBManager");
						if (cDBManager != null) {
							strServerId = new MonitorGetServerId().Run();
							if (RaonUtils.getNullOrEmpty(strServerId)) {
								strServerId = "[basic]";
							}
						}
					} catch (ClassNotFoundException e) {
						strServerId = "[basic]";
					} catch (Exception e) {
						strServerId = "[basic]";
					}
				} else if (strServerId.equals("[hostname]") || strServerId.equals("#hostname#")) {
					try {
						// The "[hostname]" and "#hostname#" placeholders are replaced by the local
						// host name, with "[basic]" used if the lookup throws.
						strServerId = InetAddress.getLocalHost().getHostName();
					} catch (Exception e) {
						strServerId = "[basic]";
					}
				}

				String strTransferId = (String)hmParameter.get("km00");
				// Example: temp path "/tmp", separator "/", server id "[basic]" and km00 "abc"
				// give the folder "/tmp/[basic].abc" and the file "/tmp/[basic].abc/[basic].abc"
				// followed by strTempSuffix.
				String strValidKeyFolderPath = new StringBuilder()
						.append(strTempPath).append(strPathChar)
						.append(strServerId).append(".").append(strTransferId).toString();
				String strValidKeyFilePath = new StringBuilder()
						.append(strValidKeyFolderPath)
						.append(strPathChar)
						.append(strServerId).append(".").append(strTransferId).append(StaticVariables.strTempSuffix).toString();
				// The segment test runs first, so an id holding "/" or "\" or equal to "." or ".."
				// is refused before any file lookup; a missing key file is refused the same way
				// with code 210.
				if (!isSinglePathSegment(strTransferId) || (bNtlmUse && !RaonFileUtils.getExist(new SmbFile(strValidKeyFilePath, ntlmAuth))) || (!bNtlmUse && !RaonFileUtils.getExist(new File(strValidKeyFilePath)))) {
					logExec(hsEvent, settingVo, "ERROR", new StringBuilder()
							.append("The current transfer request is an invalid transfer request")
							.append(" - ServerId : ").append(strServerId)
							.append(", TrasnferId : ").append(strTransferId).toString());

					// Only this refusal also puts the code and message in the X-raon-err response
					// header, besides the encrypted body.
					hsResponse.addHeader("X-raon-err", "210|The current transfer request is an invalid transfer request");

					return CommonUtils.getResponseString(hsRequest, hmParameter, new StringBuilder()
							.append("[FAIL]")
							.append(getEncryptStringCommon(new StringBuilder("210|The current transfer request is an invalid transfer request").append(" - ServerId : ").append(strServerId).toString(), (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString());
				}
			}

			// Drives the main branches: "1" runs whole-file mode, with key generation, a size
			// query, limit checks and the after-upload event; empty or "0" uses k26 as the key and
			// uploads a part.
			String k23_strHtml4Flag = (String)hmParameter.get("k23");
			//Poc Test
			boolean bPocTestFlag = false;
			// PoC mode turns on only when the setting names a parameter and the request carries a
			// non-empty value for it; that value replaces k12 and, in whole-file mode, k15 becomes
			// "GUID".
			if(!RaonUtils.getNullOrEmpty(settingVo.getPocTestParameterName()) && hmParameter.containsKey(settingVo.getPocTestParameterName()) && !RaonUtils.getNullOrEmpty(hmParameter.get(settingVo.getPocTestParameterName()))) {
				bPocTestFlag = true;
				//k12(GUID), k15 값 교체
				hmParameter.remove("k12");
				hmParameter.put("k12", (String)hmParameter.get(settingVo.getPocTestParameterName()));
				if(!RaonUtils.getNullOrEmpty(k23_strHtml4Flag) && k23_strHtml4Flag.equals("1")) {
					hmParameter.remove("k15");
					hmParameter.put("k15", "GUID");
				}
			}

			//guid : 그룹키
			String k12_strGuid = (String)hmParameter.get("k12");
			//파일의 시작 위치(byte 단위)를 의미하며, 최초 업로드 시에는 0이며, 만약 1MB 업로드 후 마지막 업로드 파트 종료 위치는 1048576이고 이 값이 파츠 시작 위치가 된다.
			String k19_strFileStartPos = (String)hmParameter.get("k19");
			// Defaults to 0 when k19 is absent; a non-numeric value throws and yields a 500.
			long k19_lFileStartPos = 0;
			if(!RaonUtils.getNullOrEmpty(k19_strFileStartPos)) {
				k19_lFileStartPos = Long.parseLong(k19_strFileStartPos);
			}
			logExec(hsEvent, settingVo, "INFO", new StringBuilder()
					.append("lFileStartPos : ").append(k19_lFileStartPos).toString());

			//objectKey : 위치키
			String k26_strObjectKey = (String)hmParameter.get("k26");

			//Poc Test
			if(bPocTestFlag) {

				// In PoC mode the file-name part of k26 is swapped for the PoC value while its
				// folder prefix and extension are kept.
				String strPocTestParameteValue = (String)hmParameter.get(settingVo.getPocTestParameterName());
				//파일 확장자 구하기
				String strExtension = RaonUtils.getFileExtensionEx(k26_strObjectKey);
				//objectKey 값 중 파일명만 새로운 파일명으로 변경
				int iIndexTemp1 = k26_strObjectKey.lastIndexOf("\\");
				int iIndexTemp2 = k26_strObjectKey.lastIndexOf("/");

				// Whichever separator appears later marks where the folder ends; for
				// "docs/report.pdf" with PoC value "X1" the result is "docs/X1" plus what
				// getFileExtensionEx returned. With no separator both indexes are -1, the prefix
				// is empty, and only the value and extension remain.
				if(iIndexTemp1 > iIndexTemp2) {
					k26_strObjectKey = new StringBuilder()
					.append(k26_strObjectKey.substring(0, iIndexTemp1 + 1))
					.append(strPocTestParameteValue)
					.append(strExtension).toString();
				} else {
					k26_strObjectKey = new StringBuilder()
					.append(k26_strObjectKey.substring(0, iIndexTemp2 + 1))
					.append(strPocTestParameteValue)
					.append(strExtension).toString();
				}
			}
			logExec(hsEvent, settingVo, "INFO", new StringBuilder()
					.append("strObjectKey : ").append(k26_strObjectKey).toString());

			String strNewObjectKey = "";

			//커스텀 에러 객체
			CustomError objCustomError = null;

			//File Name : HTML5 Multi, Multi, Single : 멀티파트 내에 있는 파일이름 / 내부적으로 사용하는경우 : 업로드하는 File명(getObjectKey에서 생성에 사용)
			String k14_strOriginalFileName = (String)hmParameter.get("k14");
			String k20_strFileIndex = (String)hmParameter.get("k20");
			String k21_strCustomValue = (String)hmParameter.get("k21");
			String strCommand = "";
			// Sets the command prefix for the connector; for any cloud type other than s3, s3v2 or
			// azure the prefix stays empty and commands are plain "eachupload".
			if(settingVo.getCloudType().toLowerCase().equals("s3")) {
				strCommand = "s3.sdk.";
			} else if(settingVo.getCloudType().toLowerCase().equals("s3v2")) {
				strCommand = "s3v2.sdk.";
			} else if(settingVo.getCloudType().toLowerCase().equals("azure")) {
				strCommand = "azure.sdk.";
			}
			if(!RaonUtils.getNullOrEmpty(k23_strHtml4Flag) && !k23_strHtml4Flag.equals("0")) {
				if(k23_strHtml4Flag.equals("1")) {

					String k17_strFolderNameRule = (String)hmParameter.get("k17");
					// Server settings win over request values: k15 and k16 are used only when the
					// corresponding setting is null, so an empty-string setting still overrides
					// the request.
					String strFileNameRule = settingVo.getFileNameRule();
					if(strFileNameRule == null) {
						strFileNameRule = (String)hmParameter.get("k15");
					}
					String strFileNameRuleEx = settingVo.getFileNameRuleEx();
					if(strFileNameRuleEx == null) {
						strFileNameRuleEx = (String)hmParameter.get("k16");
					}

					//for getObjectKey
					oParameterVo = new ParameterVo();

					oParameterVo.setCommand(strCommand + "eachupload");
					oParameterVo.setDebugMode(raonkParameterVo);
					oParameterVo.setMode("getobjectkey");
					oParameterVo.setRegion(settingVo.getCloudRegion());
					oParameterVo.setEndPoint(settingVo.getCloudEndPoint());
					oParameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
					oParameterVo.setSecretKey(settingVo.getCloudSecretKey());
					oParameterVo.setProtocolType(settingVo.getCloudProtocolType());
					oParameterVo.setBucketName(settingVo.getCloudBucket());
					oParameterVo.setS3Acl(settingVo.getCloudS3Acl());

					oParameterVo.setUploadFolderNameRule(k17_strFolderNameRule);
					oParameterVo.setUploadFileNameRule(strFileNameRule);
					oParameterVo.setUploadFileNameRuleEx(strFileNameRuleEx);
					oParameterVo.setGuid(k12_strGuid);
					oParameterVo.setOriginalFileName(k14_strOriginalFileName);

					// Every Process result is read from "strResult"; text that begins with
					// "[FAIL]" is an error, and otherwise the first four characters are dropped to
					// leave the payload.
					hmResult = oHandler.Process(oParameterVo);
					strKCloudConnectorResult = (String)hmResult.get("strResult");
					if (strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
						logExec(hsEvent, settingVo, "ERROR", new StringBuilder()
								.append("The file location is null or empty")
								.append(" - NewObjectKey : ").append(strKCloudConnectorResult).toString());
						return CommonUtils.getResponseString(hsRequest, hmParameter, new StringBuilder()
								.append("[FAIL]")
								.append(getEncryptStringCommon("005|The file location is null or empty", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString());
					}
					strNewObjectKey = strKCloudConnectorResult.substring(4);
					logExec(hsEvent, settingVo, "INFO", new StringBuilder()
							.append("strNewObjectKey : ").append(strNewObjectKey).toString());

					//이벤트가 있는 경우 사용
					if (hsEvent != null) {
						//파일 업로드 전 hsEvent에서 ObjectKey를 재정의 할 때 사용한다.
						//beforeUploadEvent에서 objectKey 값이 변경되었으면 값을 재생성해야한다.
						//지금은 default로 만든 objectKey를 전달한다.
						String strBeforeNewObjectKey = strNewObjectKey;
						try
						{
							if(k21_strCustomValue == null)
							{
								k21_strCustomValue = "";
							}

							EventVo eventVo = new EventVo();
							eventVo.setUpload(settingVo.getUpload());
							eventVo.setRequest(hsRequest);
							eventVo.setResponse(hsResponse);
							eventVo.setObjectKey(strNewObjectKey);
							eventVo.setCustomValue(k21_strCustomValue);
							eventVo.setFileIndex(k20_strFileIndex);
							eventVo.setCustomObject(settingVo.getCustomObject());
							eventVo.setOriginalFileName(k14_strOriginalFileName);
							eventVo.setGuid(k12_strGuid);

							// The event may rewrite the object key, set a custom error and set a
							// share value; an exception thrown here is returned as code 100 with
							// the exception's message.
							hsEvent.beforeUploadEventExec(eventVo);

							strNewObjectKey = eventVo.getObjectKey();
							objCustomError = eventVo.getCustomError();

							//Share Value
							strShareValue = eventVo.getShareValue();
						}
						catch (Exception ex)
						{
							logExec(hsEvent, settingVo, "ERROR", new StringBuilder()
									.append("beforeUploadEvent Exception : ").append(ex.toString()).toString());

							String sTempResponseText = new StringBuilder("100|beforeUploadEvent Exception : ").append(ex.getMessage()).toString();
							return CommonUtils.getResponseString(hsRequest, hmParameter, new StringBuilder()
									.append("[FAIL]")
									.append(getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString());
						}

						//beforeUploadEvent에서 objectKey 값이 변경되었으면 값을 재생성 한다.
						if(!strBeforeNewObjectKey.equals(strNewObjectKey))
						{
							//for getObjectKeyForBeforeEvent
							oParameterVo = new ParameterVo();

							oParameterVo.setCommand(strCommand + "eachupload");
							oParameterVo.setDebugMode(raonkParameterVo);
							oParameterVo.setMode("getobjectkeyforbeforeevent");
							oParameterVo.setRegion(settingVo.getCloudRegion());
							oParameterVo.setEndPoint(settingVo.getCloudEndPoint());
							oParameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
							oParameterVo.setSecretKey(settingVo.getCloudSecretKey());
							oParameterVo.setProtocolType(settingVo.getCloudProtocolType());
							oParameterVo.setBucketName(settingVo.getCloudBucket());
							oParameterVo.setS3Acl(settingVo.getCloudS3Acl());
							oParameterVo.setUploadFileNameRuleEx("i");
							oParameterVo.setObjectKey(strNewObjectKey);

							hmResult = oHandler.Process(oParameterVo);
							strKCloudConnectorResult = (String)hmResult.get("strResult");
							if (strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
								logExec(hsEvent, settingVo, "ERROR", new StringBuilder()
										.append("The file location is null or empty")
										.append(" - NewObjectKey : ").append(strKCloudConnectorResult).toString());
								return CommonUtils.getResponseString(hsRequest, hmParameter, new StringBuilder()
										.append("[FAIL]")
										.append(getEncryptStringCommon("005|The file location is null or empty", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString());
							}
							strNewObjectKey = strKCloudConnectorResult.substring(4);
						}

						//공통 커스텀 에러 처리
						if(objCustomError != null)
						{
							String sTempResponseText = new StringBuilder().append(objCustomError.getErrorCode()).append("|").append(objCustomError.getErrorMessage()).toString();
							logExec(hsEvent, settingVo, "ERROR", new StringBuilder()
									.append("Custom Error : ").append(sTempResponseText).toString());

							sTempResponseText = new StringBuilder()
									.append("[FAIL]")
									.append(getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString();
							return CommonUtils.getResponseString(hsRequest, hmParameter, sTempResponseText);
						}
					}
				}
			} else {
				strNewObjectKey = k26_strObjectKey;
			}

			// These three checks run in order on the final key, and a non-empty return from any of
			// them stops the upload with that text as the failure message.
			String strCheckFilePathReturnValue = checkFilePath(hsEvent, settingVo, strNewObjectKey);
			//파일 업로드 진행하면 안됨
			if(!RaonUtils.getNullOrEmpty(strCheckFilePathReturnValue)) {
				return CommonUtils.getResponseString(hsRequest, hmParameter, new StringBuilder().append("[FAIL]").append(getEncryptStringCommon(strCheckFilePathReturnValue, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString());
			}

			//path를 제외한 파일명 및 디렉토리명 획득할때 사용함.
			String strFileName = strNewObjectKey.substring(strNewObjectKey.lastIndexOf("/") + 1, strNewObjectKey.length());

			String strCheckFileNameReturnValue = checkUploadFileName(hsEvent, settingVo, strFileName);
			//파일 업로드 진행하면안됨
			if(!RaonUtils.getNullOrEmpty(strCheckFileNameReturnValue)) {
				return CommonUtils.getResponseString(hsRequest, hmParameter, new StringBuilder().append("[FAIL]").append(getEncryptStringCommon(strCheckFileNameReturnValue, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString());
			}

			//허용 디렉토리 경로 검사
			String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(hsEvent, settingVo, strNewObjectKey, "U");
			//파일 업로드 진행하면안됨
			if(!RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue)) {
				return CommonUtils.getResponseString(hsRequest, hmParameter, new StringBuilder().append("[FAIL]").append(getEncryptStringCommon(strAllowDirectoryPathCheckReturnValue, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString());
			}

			//파일 Part 번호
			String k27_strPartNumber = (String)hmParameter.get("k27");
			String k48_strPartSize = (String)hmParameter.get("k48");

			//파일 Part Inputstream
			FilePart filePart = (FilePart)hmParameter.get("objPart");

			String strResultMessage = "";
			oParameterVo = new ParameterVo();

			oParameterVo.setCommand(strCommand + "eachupload");
			oParameterVo.setDebugMode(raonkParameterVo);
			oParameterVo.setRegion(settingVo.getCloudRegion());
			oParameterVo.setEndPoint(settingVo.getCloudEndPoint());
			oParameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
			oParameterVo.setSecretKey(settingVo.getCloudSecretKey());
			oParameterVo.setProtocolType(settingVo.getCloudProtocolType());
			oParameterVo.setBucketName(settingVo.getCloudBucket());
			oParameterVo.setS3Acl(settingVo.getCloudS3Acl());

			oParameterVo.setGuid(k12_strGuid);
			oParameterVo.setObjectKey(strNewObjectKey);

			// Whole-file mode sends the original name in "single" mode; part mode sends part
			// number k27, offset k19 and size k48, and a missing or non-numeric k27 or k48 throws
			// and becomes a 500.
			if (!RaonUtils.getNullOrEmpty(k23_strHtml4Flag) && k23_strHtml4Flag.equals("1")) {
				oParameterVo.setMode("single");
				oParameterVo.setOriginalFileName(k14_strOriginalFileName);
			} else {
				oParameterVo.setMode("upload");
				oParameterVo.setUploadFailAbort(false);
				oParameterVo.setPartNumber(Integer.parseInt(k27_strPartNumber));
				oParameterVo.setPartOffset(k19_lFileStartPos);
				oParameterVo.setPartSize(Long.parseLong(k48_strPartSize));
			}

			oParameterVo.setUploadInputStream(filePart.getInputStream());
			hmResult = oHandler.Process(oParameterVo);
			strKCloudConnectorResult = (String)hmResult.get("strResult");
			// An upload failure is stored rather than returned, which makes the check on
			// strResultMessage below skip the post-upload block and return the 301 text.
			if (strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
				logExec(hsEvent, settingVo, "ERROR", new StringBuilder()
						.append("Error occured on the server side - ")
						.append((!RaonUtils.getNullOrEmpty(k23_strHtml4Flag) && k23_strHtml4Flag.equals("1")) ? "single" : "upload")
						.append(" Fail : ").append(strKCloudConnectorResult).toString());
				strResultMessage = CommonUtils.getResponseString(hsRequest, hmParameter, new StringBuilder()
						.append("[FAIL]")
						.append(getEncryptStringCommon("301|Error occured on the server side", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString());
			}

			if (RaonUtils.getNullOrEmpty(strResultMessage)) {
				if(!RaonUtils.getNullOrEmpty(k23_strHtml4Flag) && !k23_strHtml4Flag.equals("0")) {
					if(k23_strHtml4Flag.equals("1")) {
						// HTML4인경우 파일사이즈 반환
						String strFileSize = "";
						// The stored object's size is fetched back from the cloud and used both
						// for the limit checks and for the success message.
						if (!RaonUtils.getNullOrEmpty(k23_strHtml4Flag) && k23_strHtml4Flag.equals("1")) {
							//for getObjectSize
							oParameterVo = new ParameterVo();

							oParameterVo.setCommand(strCommand + "eachupload");
							oParameterVo.setDebugMode(raonkParameterVo);
							oParameterVo.setMode("getobjectsize");
							oParameterVo.setRegion(settingVo.getCloudRegion());
							oParameterVo.setEndPoint(settingVo.getCloudEndPoint());
							oParameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
							oParameterVo.setSecretKey(settingVo.getCloudSecretKey());
							oParameterVo.setProtocolType(settingVo.getCloudProtocolType());
							oParameterVo.setBucketName(settingVo.getCloudBucket());
							oParameterVo.setS3Acl(settingVo.getCloudS3Acl());

							oParameterVo.setObjectKey(strNewObjectKey);

							hmResult = oHandler.Process(oParameterVo);
							strKCloudConnectorResult = (String)hmResult.get("strResult");
							if (strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
								logExec(hsEvent, settingVo, "ERROR", new StringBuilder()
										.append("Error occured on the server side - getobjectsize Fail : ")
										.append(strKCloudConnectorResult).toString());
								return CommonUtils.getResponseString(hsRequest, hmParameter, new StringBuilder()
										.append("[FAIL]")
										.append(getEncryptStringCommon("302|Error occured on the server side", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString());
							}
							strFileSize = strKCloudConnectorResult.substring(4);
							String k24_strAllowedZeroFileSize = (String)hmParameter.get("k24");
							// When k24 is "0", a zero-byte object is deleted and 019 is returned;
							// if the delete itself fails, 303 is returned instead.
							if(!RaonUtils.getNullOrEmpty(k24_strAllowedZeroFileSize) && k24_strAllowedZeroFileSize.equals("0")) {
								if (Long.parseLong(strFileSize) == 0) {
									//for deleteObject
									oParameterVo = new ParameterVo();

									oParameterVo.setCommand(strCommand + "eachupload");
									oParameterVo.setDebugMode(raonkParameterVo);
									oParameterVo.setMode("deleteobject");
									oParameterVo.setRegion(settingVo.getCloudRegion());
									oParameterVo.setEndPoint(settingVo.getCloudEndPoint());
									oParameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
									oParameterVo.setSecretKey(settingVo.getCloudSecretKey());
									oParameterVo.setProtocolType(settingVo.getCloudProtocolType());
									oParameterVo.setBucketName(settingVo.getCloudBucket());
									oParameterVo.setS3Acl(settingVo.getCloudS3Acl());

									oParameterVo.setObjectKey(strNewObjectKey);

									oParameterVo.setErrorCode("019");
									oParameterVo.setErrorMessage("0 byte files can not be transferred");

									hmResult = oHandler.Process(oParameterVo);
									strKCloudConnectorResult = (String)hmResult.get("strResult");
									if (strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
										logExec(hsEvent, settingVo, "ERROR", new StringBuilder()
												.append("Error occured on the server side - deleteobject Fail : ")
												.append(strKCloudConnectorResult).toString());
										return CommonUtils.getResponseString(hsRequest, hmParameter, new StringBuilder()
												.append("[FAIL]")
												.append(getEncryptStringCommon("303|Error occured on the server side", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString());
									}
									logExec(hsEvent, settingVo, "ERROR", "0 byte files can not be transferred");
									return CommonUtils.getResponseString(hsRequest, hmParameter, new StringBuilder()
											.append("[FAIL]")
											.append(getEncryptStringCommon("019|0 byte files can not be transferred", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString());
								}
							}

							String k40_strHtml4LimitFileSize = (String)hmParameter.get("k40");
							if(!RaonUtils.getNullOrEmpty(k40_strHtml4LimitFileSize)) {
								// The limit is strict: size 2048 with k40 1024 deletes the object
								// and returns 020, while a size exactly equal to the limit passes.
								if (Long.parseLong(strFileSize) > Long.parseLong(k40_strHtml4LimitFileSize)) {
									//for deleteObject
									oParameterVo = new ParameterVo();

									oParameterVo.setCommand(strCommand + "eachupload");
									oParameterVo.setDebugMode(raonkParameterVo);
									oParameterVo.setMode("deleteobject");
									oParameterVo.setRegion(settingVo.getCloudRegion());
									oParameterVo.setEndPoint(settingVo.getCloudEndPoint());
									oParameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
									oParameterVo.setSecretKey(settingVo.getCloudSecretKey());
									oParameterVo.setProtocolType(settingVo.getCloudProtocolType());
									oParameterVo.setBucketName(settingVo.getCloudBucket());
									oParameterVo.setS3Acl(settingVo.getCloudS3Acl());

									oParameterVo.setObjectKey(strNewObjectKey);
									oParameterVo.setErrorCode("020");
									oParameterVo.setErrorMessage(new StringBuilder().append("Files larger than ").append(k40_strHtml4LimitFileSize).append(" can not be uploaded").toString());

									hmResult = oHandler.Process(oParameterVo);
									strKCloudConnectorResult = (String)hmResult.get("strResult");
									if (strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
										logExec(hsEvent, settingVo, "ERROR", new StringBuilder()
												.append("Error occured on the server side - deleteobject Fail : ")
												.append(strKCloudConnectorResult).toString());
										return CommonUtils.getResponseString(hsRequest, hmParameter, new StringBuilder()
												.append("[FAIL]")
												.append(getEncryptStringCommon("304|Error occured on the server side", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString());
									}
									logExec(hsEvent, settingVo, "ERROR", new StringBuilder().append("Files larger than ").append(k40_strHtml4LimitFileSize).append(" can not be uploaded").toString());
									return CommonUtils.getResponseString(hsRequest, hmParameter, new StringBuilder()
											.append("[FAIL]")
											.append(getEncryptStringCommon(new StringBuilder().append("020|Files larger than ").append(k40_strHtml4LimitFileSize).append(" can not be uploaded").toString(), (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString());
								}
							}

							String k41_strHtml4LimitTotalFileSize = (String)hmParameter.get("k41");
							String k42_strHtml4PreTotalFileSize = (String)hmParameter.get("k42");
							if(!RaonUtils.getNullOrEmpty(k41_strHtml4LimitTotalFileSize) && !RaonUtils.getNullOrEmpty(k42_strHtml4PreTotalFileSize)) {
								// Runs only when k41 and k42 are both present; size 300 plus k42
								// 700 makes 1000, which is above a k41 of 900, so the object is
								// deleted and 022 is returned.
								if (Long.parseLong(strFileSize) + Long.parseLong(k42_strHtml4PreTotalFileSize) > Long.parseLong(k41_strHtml4LimitTotalFileSize)) {
									//for deleteObject
									oParameterVo = new ParameterVo();

									oParameterVo.setCommand(strCommand + "eachupload");
									oParameterVo.setDebugMode(raonkParameterVo);
									oParameterVo.setMode("deleteobject");
									oParameterVo.setRegion(settingVo.getCloudRegion());
									oParameterVo.setEndPoint(settingVo.getCloudEndPoint());
									oParameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
									oParameterVo.setSecretKey(settingVo.getCloudSecretKey());
									oParameterVo.setProtocolType(settingVo.getCloudProtocolType());
									oParameterVo.setBucketName(settingVo.getCloudBucket());
									oParameterVo.setS3Acl(settingVo.getCloudS3Acl());

									oParameterVo.setObjectKey(strNewObjectKey);
									oParameterVo.setErrorCode("022");
									oParameterVo.setErrorMessage(new StringBuilder().append("Total Files larger than ").append(k41_strHtml4LimitTotalFileSize).append(" can not be uploaded").toString());

									hmResult = oHandler.Process(oParameterVo);
									strKCloudConnectorResult = (String)hmResult.get("strResult");
									if (strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
										logExec(hsEvent, settingVo, "ERROR", new StringBuilder()
												.append("Error occured on the server side - deleteobject Fail : ")
												.append(strKCloudConnectorResult).toString());
										return CommonUtils.getResponseString(hsRequest, hmParameter, new StringBuilder()
												.append("[FAIL]")
												.append(getEncryptStringCommon("305|Error occured on the server side", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString());
									}
									logExec(hsEvent, settingVo, "ERROR", new StringBuilder().append("Total Files larger than ").append(k41_strHtml4LimitTotalFileSize).append(" can not be uploaded").toString());
									return CommonUtils.getResponseString(hsRequest, hmParameter, new StringBuilder()
											.append("[FAIL]")
											.append(getEncryptStringCommon(new StringBuilder().append("022|Total Files larger than ").append(k41_strHtml4LimitTotalFileSize).append(" can not be uploaded").toString(), (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString());
								}
							}
						}
						logExec(hsEvent, settingVo, "INFO", "End Start");
						logExec(hsEvent, settingVo, "INFO", new StringBuilder()
								.append("strNewObjectKey : ").append(strNewObjectKey).toString());
						// Cleared so that only the after-upload event decides whether a custom
						// error is reported; a before-event error would already have returned.
						objCustomError = null;
						String strResponseCustomValue = ""; //for responseCustomValue
						String sTempResponseText = "";
						//이벤트가 있는 경우 사용
						if (hsEvent != null) {
							try {
								if(k21_strCustomValue == null) {
									k21_strCustomValue = "";
								}

								EventVo eventVo = new EventVo();
								eventVo.setUpload(settingVo.getUpload());
								eventVo.setRequest(hsRequest);
								eventVo.setResponse(hsResponse);
								eventVo.setObjectKey(strNewObjectKey);
                                eventVo.setCustomValue(k21_strCustomValue);
                                eventVo.setFileIndex(k20_strFileIndex);
                                eventVo.setCustomObject(settingVo.getCustomObject());
                                eventVo.setOriginalFileName(k14_strOriginalFileName);
								eventVo.setGuid(k12_strGuid);
								//Share Value
								eventVo.setShareValue(strShareValue);

								// The event may rewrite the returned object key, ask for path
								// encryption, supply a response custom value and set a custom
								// error; an exception thrown here is returned as code 100.
								hsEvent.afterUploadEventExec(eventVo);

								//objectkey
								strNewObjectKey = eventVo.getObjectKey();

								// PathEncrypt
								boolean bPathEncrypt = eventVo.getPathEncrypt();
								// With path encryption on, the key becomes the encrypted key, a
								// "/", the plain key and a trailing "|". The static
								// getEncryptString belongs to a different RAONKHandler class named
								// by its full package, not the imported connector handler.
								if(bPathEncrypt) {
									strNewObjectKey = new StringBuilder()
											.append(com.galvilio.kupload.RAONKHandler.getEncryptString(strNewObjectKey)).append("/")
											.append(strNewObjectKey).append("|")
											.toString();
								}

								// responseCustomValue 처리
								strResponseCustomValue = eventVo.getResponseCustomValue();

								//커스텀 에러 객체
								objCustomError = eventVo.getCustomError();
							} catch (Exception ex) {
								logExec(hsEvent, settingVo, "ERROR", new StringBuilder()
										.append("afterUploadEvent Exception : ").append(ex.toString()).toString());
								sTempResponseText = new StringBuilder("100|afterUploadEvent Exception : ").append(ex.getMessage()).toString();
								return CommonUtils.getResponseString(hsRequest, hmParameter, new StringBuilder("[FAIL]").append(getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString());
							}
						}

						if(objCustomError != null) {
							sTempResponseText = new StringBuilder().append(objCustomError.getErrorCode()).append("|").append(objCustomError.getErrorMessage()).toString();
							logExec(hsEvent, settingVo, "ERROR", new StringBuilder("Custom Error : ").append(sTempResponseText).toString());
							strResultMessage = new StringBuilder().append("[FAIL]").append(getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString();
						} else {
							// 원본 파일명, objectKey, responseCustomValue, 파일사이즈를 담아 업로드 성공 메시지 반환
							sTempResponseText = new StringBuilder(String.valueOf(k14_strOriginalFileName)).append(":").append(strNewObjectKey).append(StaticVariables.strFormfeed).append(strResponseCustomValue).append(StaticVariables.strFormfeed).append(strFileSize).toString();
							strResultMessage = new StringBuilder()
									.append("[OK]")
									.append(getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString();
							logExec(hsEvent, settingVo, "INFO", "File upload OK");
						}
						// Only whole-file results go through getResponseString here; the part-mode
						// "[OK]" below is returned bare, neither encrypted nor wrapped.
						strResultMessage = CommonUtils.getResponseString(hsRequest, hmParameter, strResultMessage);
					}
				} else {
					// For Azure part uploads an empty marker file is created per part in the temp
					// folder for this guid, named by its offset.
					if(settingVo.getCloudType().toLowerCase().equals("azure")) {
						// The guid becomes a folder name, so a value holding a separator or equal
						// to "." or ".." is refused with an exception that ends as a 500.
						if (!isSinglePathSegment(k12_strGuid)) {
							throw new Exception("Invalid guid");
						}
						// Azure Temp Folder & Temp File Create
						String strTempFilePath = new StringBuilder()
								.append(getTempFolder(hsEvent, settingVo, strTempPath, k12_strGuid))
								.append(strPathChar).toString();
						// The offset is right-aligned in 20 characters and the padding spaces
						// become zeros, so offset 1048576 gives "00000000000001048576", and names
						// sort in offset order.
						String strPartId = String.format("%20s",  String.valueOf(k19_lFileStartPos)).replace(' ', '0');
						if (bNtlmUse) {
							SmbFile file = new SmbFile(new StringBuilder(strTempFilePath).append(strPartId).append(".tmp").toString(), ntlmAuth);
							// An existing marker is left alone; a new one is opened read-write,
							// set to length 0 and closed in the finally block even if setLength
							// throws.
							if (!file.exists()) {
								SmbRandomAccessFile raf = null;

								try {
									raf = new SmbRandomAccessFile(file, "rw");
									raf.setLength(0);
								} catch (Exception ex) {
									// Any failure is rethrown as a plain Exception carrying the
									// original's toString text, which the outer catch reports as a
									// 500.
									throw new Exception(ex.toString());
								} finally {
									if (raf != null)
										raf.close();
								}
							}
						} else {
							File file = new File(new StringBuilder(strTempFilePath).append(strPartId).append(".tmp").toString());
							if (!file.exists()) {
								RandomAccessFile raf = null;

								try {
									raf = new RandomAccessFile(file, "rw");
									raf.setLength(0);
								} catch (Exception ex) {
									throw new Exception(ex.toString());
								} finally {
									if (raf != null)
										raf.close();
								}
							}
						}
					}
					// Part mode reports plain "[OK]" for every cloud type, Azure or not, once the
					// upload itself succeeded.
					strResultMessage = "[OK]";
				}
			}

			return strResultMessage;
		} catch (Exception ex) {
			// 에러 발생시 호출 위치 정보와 함께 에러 로그 기록
			StackTraceElement[] oStackTraceElement = ex.getStackTrace();
			// Builds a location string from up to three top stack frames, written in the order
			// frame 2, frame 1, frame 0, each as class, method and "line:" number joined by
			// spaces.
			String strAddClassInfo = "";
			if (oStackTraceElement.length > 2)
				strAddClassInfo = new StringBuilder().append(strAddClassInfo).append(oStackTraceElement[2].getClassName()).append(" ").append(oStackTraceElement[2].getMethodName()).append(" line:").append(oStackTraceElement[2].getLineNumber()).toString();
			if (oStackTraceElement.length > 1) {
				if (!strAddClassInfo.equals(""))
					strAddClassInfo = new StringBuilder().append(strAddClassInfo).append(" ").toString();
				strAddClassInfo = new StringBuilder().append(strAddClassInfo).append(oStackTraceElement[1].getClassName()).append(" ").append(oStackTraceElement[1].getMethodName()).append(" line:").append(oStackTraceElement[1].getLineNumber()).toString();
			}
			if (oStackTraceElement.length > 0) {
				if (!strAddClassInfo.equals(""))
					strAddClassInfo = new StringBuilder().append(strAddClassInfo).append(" ").toString();
				strAddClassInfo = new StringBuilder().append(strAddClassInfo).append(oStackTraceElement[0].getClassName()).append(" ").append(oStackTraceElement[0].getMethodName()).append(" line:").append(oStackTraceElement[0].getLineNumber()).toString();
			}
			logExec(hsEvent, settingVo, "ERROR", new StringBuilder()
					.append("Cloud Upload Request Error")
					.append(" - ")
					.append(strAddClassInfo)
					.append(" - ")
					.append(ex.toString()).toString());
			// The client receives code 500 with the exception message, which reads "null" when the
			// exception has none.
			return CommonUtils.getResponseString(hsRequest, hmParameter, new StringBuilder()
					.append("[FAIL]")
					.append(getEncryptStringCommon(new StringBuilder("500|Cloud Upload Request Error Exception : ").append(ex.getMessage()).toString(), (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true)).toString());
		}
	}

	/**
	 * Returns true for null and for any text with no "/" or "\" that is not "." or ".."; "abc" and
	 * "..." pass, while "a/b", "a\b" and ".." fail.
	 */
	private static boolean isSinglePathSegment(String strValue) {
		if (strValue == null) {
			return true;
		}
		return strValue.indexOf('/') < 0 && strValue.indexOf('\\') < 0
				&& !strValue.equals(".") && !strValue.equals("..");
	}
}
