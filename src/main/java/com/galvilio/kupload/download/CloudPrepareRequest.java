/*
 * Prepares a cloud-stored download and returns an encoded "[OK]" or "[FAIL]" reply string instead
 * of file bytes. The constructor stores the servlet objects, event hook, settings and request
 * parameters, and the single Run method reads them. Run validates the request, lets the optional
 * event rewrite paths or supply streams, then asks RAONKHandler for each object's existence and
 * size. It applies path, extension and directory checks and adds up the total size. That size goes
 * out in an "X-raon-cl" header and in the reply, along with the resolved paths and any
 * intelligent-compression flag.
 */
package com.galvilio.kupload.download;

import com.galvilio.kcloud.connector.RAONKHandler;
import com.galvilio.kcloud.connector.util.ParameterVo;
import com.galvilio.kcloud.connector.util.RAONKParameterVo;
import com.galvilio.kupload.common.CustomError;
import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CloudCommonUtils;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.EventVo;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * KUpload 다운로드에서 다운로드할 파일 선정의 모든 역할을 수행하는 메인 클래스
 */
public class CloudPrepareRequest extends CloudCommonUtils{

	/**
	 * Request and response stay fixed for one Run; the response also receives the X-raon-cl and
	 * X-raon-civ headers written here.
	 */
	private HttpServletRequest hsRequest = null;
	private HttpServletResponse hsResponse = null;
	/**
	 * May be null, in which case the before-download hook and every stream-based size path are
	 * skipped.
	 */
	private EventClass hsEvent = null;
	/**
	 * Shared settings object that Run mutates when the event supplies a zip password or extra HTTP
	 * headers, so later steps that read settingVo see those values.
	 */
	private SettingVo settingVo = null;
	/**
	 * Raw request parameters keyed by short codes such as krv, k04, k05, k28, k30, k31, k44,
	 * secureMode and secureKey.
	 */
	private HashMap<String,Object> hmParameter = null;
	
	/**
	 * Stores the references only; nothing is checked until Run is called.
	 */
	public CloudPrepareRequest(HttpServletRequest pRequest, HttpServletResponse pResponse, EventClass pEvent,
			SettingVo pSettingVo, HashMap<String, Object> pParameter) {
		hsRequest = pRequest;
		hsResponse = pResponse;
		hsEvent = pEvent;
		settingVo = pSettingVo;
		hmParameter = pParameter;
	}
	
	/**
	 * Every exit returns through CommonUtils.getResponseString, and failures carry "code|message"
	 * text encrypted with the request's secureMode and secureKey. Codes used here are 403, 404,
	 * 405, 100, 309, 017, 500, a custom event code, or whatever the check helpers return.
	 */
	public String Run() throws Exception{
		try {
			String krv_strRequestValidation = (String)hmParameter.get("krv");
			// When krv is present it must pass both checks below; when absent, the request is
			// rejected only if forced validation is on (405).
			if(!RaonUtils.getNullOrEmpty(krv_strRequestValidation)) {
				// UserAgent를 체크한다.
				String strUserAgent = hsRequest.getHeader("User-Agent");
				// Under the "agent" runtime the User-Agent must begin with RAONKDEXT5 in any case,
				// because indexOf must be exactly 0; a missing header or the text elsewhere in the
				// string gives 403.
				if(settingVo.getRuntimes().equals("agent") && (RaonUtils.getNullOrEmpty(strUserAgent) || strUserAgent.toUpperCase().indexOf("RAONKDEXT5") != 0)) {
					logExec(hsEvent, settingVo, "ERROR", "UserAgent Check - strUserAgent : " + strUserAgent + " , strRequestValidation : " + krv_strRequestValidation);
					return CommonUtils.getResponseString(hsRequest, hmParameter,"[FAIL]" + getEncryptStringCommon("403|Download request validation failed", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
				}
				
				// 파라미터로 넘어온 UTC Time과 서버에서 측정한 UTC Time을 비교해서 처리한다.
				// 요청시 넘어온 값이 서버에서 측정한 시간보다 작으면 오류처리한다.
				String strNowDate = CommonUtils.getDateUTC();
				// Both values are parsed as longs, so krv acts as an expiry stamp in the same
				// format as getDateUTC. A value below the server's current stamp is rejected with
				// 404, and a non-numeric krv throws and ends in the outer 500 reply.
				if(Long.parseLong(krv_strRequestValidation) < Long.parseLong(strNowDate)) {
					logExec(hsEvent, settingVo, "ERROR", "Request Validation Check - strRequestValidation : " + krv_strRequestValidation + " , strNowDate : " + strNowDate);
					return CommonUtils.getResponseString(hsRequest, hmParameter,"[FAIL]" + getEncryptStringCommon("404|Download request validation failed" , (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
				}
			} else {
				if(settingVo.getUseForceRequestValidation() == true) {
					logExec(hsEvent, settingVo, "ERROR", "Request Validation Server Force - strRequestValidation : " + krv_strRequestValidation);
					return CommonUtils.getResponseString(hsRequest, hmParameter,"[FAIL]" + getEncryptStringCommon("405|Download request validation failed" , (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
				}
				
			}
			
			String[] k30_aryFileVirtualPath = getParameterValue(hmParameter, "k30");
			String[] k31_aryFileName = getParameterValue(hmParameter, "k31");
			String[] k21_aryCustomValue = getParameterValue(hmParameter, "k21");
			String k05_strResumeMode = (String)hmParameter.get("k05");
			// The count comes from the paths before the event runs, and later checks on stream
			// lengths and the single-versus-multiple branches compare against this value.
			int iFileCount = k30_aryFileVirtualPath.length;
			long lFileSize = 0;
			String k04_strCompressMode = (String)hmParameter.get("k04");
			boolean bCompressFlag = false;
			// Any non-empty k04 turns compression on; later branches also need it to parse as an
			// integer below 10 before a compression rate is computed.
			if(!RaonUtils.getNullOrEmpty(k04_strCompressMode)) {
				bCompressFlag = true;
			}
			
			boolean bIsStreamDownload = false;
			boolean bIsStreamLengthSetting = false;
						
			CustomError objCustomError = null;
			
			String k43_strDirectDownload = (String)hmParameter.get("k43");				// 직접 다운로드 여부
			ArrayList<String> k44_alHttpHeader = new ArrayList<String>();				// HTTP Header 추가 값
			// k44 arrives either as one String or as a String[], and both shapes are flattened
			// into one list so the array built below is always non-null.
			if(hmParameter.get("k44") != null) {
				if(hmParameter.get("k44") instanceof String) {								// 값이 하나일 경우 String으로 날아오니... 예외처리한다.
					k44_alHttpHeader.add((String)hmParameter.get("k44"));
				} else {
					String[] strHttpHeader = (String[])hmParameter.get("k44");
					int iHttpHeaderLength = strHttpHeader.length;
					for(int i=0;i<iHttpHeaderLength;i++) {
						k44_alHttpHeader.add(strHttpHeader[i]);
					}
				}
			}
			String[] k44_strHttpHeader = k44_alHttpHeader.toArray(new String[k44_alHttpHeader.size()]);
			
			RAONKHandler connector = new RAONKHandler();
			ParameterVo parameterVo = null;

			RAONKParameterVo raonkParameterVo = new RAONKParameterVo();
			// Only the debug and logging settings are copied into the connector's debug parameter;
			// the other fields keep RAONKParameterVo defaults.
			if(settingVo.getRAONKParameterVo() != null) {
				raonkParameterVo.setIsDebugMode(settingVo.getRAONKParameterVo().getIsDebugMode());
				raonkParameterVo.setLogType(settingVo.getRAONKParameterVo().getLogType());
				raonkParameterVo.setLogLevel(settingVo.getRAONKParameterVo().getLogLevel());
				raonkParameterVo.setLogConfigPath(settingVo.getRAONKParameterVo().getLogConfigPath());
			}
			
			HashMap<String,Object> hmResult = new HashMap<String,Object>();
			String strKCloudConnectorResult = "";
			
			// 이벤트 클래스가 있으면 해당 이벤트를 위한 처리도 해준다.
			if(hsEvent != null) {
				try {
					EventVo eventVo = new EventVo();
					eventVo.setUpload(settingVo.getUpload());
					eventVo.setRequest(hsRequest);
					eventVo.setResponse(hsResponse);
					eventVo.setDownloadFileObjectKey(k30_aryFileVirtualPath);
					eventVo.setDownloadFileName(k31_aryFileName);
					eventVo.setDownloadCustomValue(k21_aryCustomValue);
					eventVo.setCustomObject(settingVo.getCustomObject());
					// The event may replace object keys, ask for key decryption, set a custom
					// error, or supply a zip password, extra headers, stream lengths or the
					// streams themselves; the code below reads each result in turn.
					hsEvent.beforeDownloadEventExec(eventVo);
					
					k30_aryFileVirtualPath = eventVo.getDownloadFileObjectKey();
					boolean bPathDecrypt = eventVo.getPathDecrypt();
					if(bPathDecrypt) {
						int aryFileVirtualPathLength = k30_aryFileVirtualPath.length;
						for(int i=0;i<aryFileVirtualPathLength;i++) {
							k30_aryFileVirtualPath[i] = com.galvilio.kupload.RAONKHandler.getDecryptString(k30_aryFileVirtualPath[i]);
						}
					}
					objCustomError = eventVo.getCustomError();
					
					String strZipFilePassword = eventVo.getZipFilePassword();
					if(!RaonUtils.getNullOrEmpty(strZipFilePassword)) {
						settingVo.setZipFilePassword(strZipFilePassword);
					}
					
					HashMap hmAddHttpHeader = eventVo.getAddHttpHeader();
					if(hmAddHttpHeader != null) {
						settingVo.setAddHttpHeader(hmAddHttpHeader);
					}
					
					long[] lDownloadFileStreamLength = eventVo.getDownloadFileStreamLength();
					// Stream lengths are used only when there is exactly one per file. For 3 files
					// with lengths 10, 20 and 30, lFileSize becomes 60, and the stream branch and
					// the cloud lookup are both skipped.
					if(lDownloadFileStreamLength != null && iFileCount == lDownloadFileStreamLength.length) {
						for(int i=0;i<iFileCount;i++) {
							lFileSize += lDownloadFileStreamLength[i];
						}
						bIsStreamLengthSetting = true;
					}
					
					InputStream[] aryDownloadFileStream = eventVo.getDownloadFileStream();
					// Streams are measured only when no lengths were given and exactly one stream
					// was supplied; each read stream is closed in a finally block.
					if(!bIsStreamLengthSetting && aryDownloadFileStream != null && aryDownloadFileStream.length == 1) {
						bIsStreamDownload = true;
						
						byte[] buffer = new byte[StaticVariables.iBufferSize];
						int iBufferLength = StaticVariables.iBufferSize;
						int iReadBytes = 0;
						
						if(iFileCount == 1) {
							// For a single file with compress mode "5", the first read fills the
							// sample buffer used for the rate, and the remaining reads only add to
							// lFileSize. With mode "10" or higher this step is skipped.
							if(bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
								// 지능형 압축 처리를 해야 하기 때문에 압축 비율을 구한다.
								long lIntelligentCompressValue = 0;
								String k28_strIntelligentCompressValue = (String)hmParameter.get("k28");
								if(!RaonUtils.getNullOrEmpty(k28_strIntelligentCompressValue)) {
									lIntelligentCompressValue = Long.parseLong(k28_strIntelligentCompressValue);
								}
								
								byte[] compressRateBuffer = new byte[StaticVariables.iBufferSizeCompressRate];
								int iCompressRateBufferLength = StaticVariables.iBufferSizeCompressRate;
								try {
									iReadBytes = aryDownloadFileStream[0].read(compressRateBuffer, 0, iCompressRateBufferLength);
									if(iReadBytes != -1) {
										lFileSize += iReadBytes;
										while((iReadBytes = aryDownloadFileStream[0].read(buffer, 0, iBufferLength)) != -1) {
											lFileSize += iReadBytes;
										}
									}
								} finally {
									aryDownloadFileStream[0].close();
								}
								long lCompressValue = getCompressRateValue(hsEvent, hsRequest, settingVo, k04_strCompressMode, k30_aryFileVirtualPath[0], compressRateBuffer, lFileSize);
								compressRateBuffer = null;
								// With k28 "50", a computed rate of 60 sends X-raon-civ 1 and a
								// rate of 40 sends 0. A missing k28 leaves the threshold at 0, so
								// any rate of 0 or more gives 1.
								if(lCompressValue >= lIntelligentCompressValue) {
									hsResponse.addHeader("X-raon-civ","1");
								} else {
									hsResponse.addHeader("X-raon-civ","0");
								}
							} else {
								try {
									while((iReadBytes = aryDownloadFileStream[0].read(buffer, 0, iBufferLength)) != -1) {
										lFileSize += iReadBytes;
									}
								} finally {
									aryDownloadFileStream[0].close();
									buffer = null;
								}
							}
						} else {
							// Without resume mode the streams are read only to count bytes. With
							// resume mode "1", compressionFiles builds the archive and its
							// returned size replaces the running total.
							if(!"1".equals(k05_strResumeMode)) {
								// 파일이 여러개이면서 이어 받기 기능을 사용하지 않는 경우 스트림을 모두 읽어 크기만 계산한다.
								for(int i=0;i<aryDownloadFileStream.length;i++) {
									try {
										while((iReadBytes = aryDownloadFileStream[i].read(buffer, 0, iBufferLength)) != -1) {
											lFileSize += iReadBytes;
										}
									} finally {
										aryDownloadFileStream[i].close();
										buffer = null;
									}
								}				
								
							} else {
								String[] k31_aryFileOriginalName = getParameterValue(hmParameter, "k31");
								lFileSize = compressionFiles(hsEvent, hsRequest, settingVo, hmParameter, null, aryDownloadFileStream, k31_aryFileOriginalName, null);
							}
						}
					}
				} catch(Exception ex) {
					logExec(hsEvent, settingVo, "ERROR","beforeDownloadEvent Exception : " + ex.toString());
					String sTempResponseText = "100" + "|" + "beforeDownloadEvent Exception : " + ex.getMessage();
					return CommonUtils.getResponseString(hsRequest, hmParameter,"[FAIL]" + getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
				}
			}
			// 이벤트에서 실패가 발생하면 다음 처리를 진행하지 않고 처리를 종료한다.
			if(objCustomError != null) {
				String sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
				logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);
				return CommonUtils.getResponseString(hsRequest, hmParameter,"[FAIL]" + getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
			}
			
			// Cloud에 따라서 SDK Command를 세팅해준다.
			String strCommand = "";
			// Any cloud type other than these three leaves the prefix empty, and the command sent
			// is then plain "eachdownload".
			if(settingVo.getCloudType().toLowerCase().equals("s3")) {
				strCommand = "s3.sdk.";
			} else if(settingVo.getCloudType().toLowerCase().equals("s3v2")) {
				strCommand = "s3v2.sdk.";
			} else if(settingVo.getCloudType().toLowerCase().equals("azure")) {
				strCommand = "azure.sdk.";
			}
			
			String strResponseFilePath = "";
			String strCivValue = "";
			// 스트림 다운로드가 아닐 때만 각 파일 갯수만큼 처리한다.
			if(!bIsStreamLengthSetting && !bIsStreamDownload) {
				for(int i=0;i<iFileCount;i++) {
					String strFilePath = k30_aryFileVirtualPath[i];
					
					boolean bFileCheck = false;
					String strDownloadRootPath = settingVo.getDownloadRootPath();

					parameterVo = new ParameterVo();
					parameterVo.setCommand(strCommand + "eachdownload");
					parameterVo.setDebugMode(raonkParameterVo);
					parameterVo.setMode("getObjectInfo");
					parameterVo.setRegion(settingVo.getCloudRegion());                 //Region
					parameterVo.setEndPoint(settingVo.getCloudEndPoint());             //End Point
					parameterVo.setAccessKey(settingVo.getCloudAccessKeyId());         //Access Key
					parameterVo.setSecretKey(settingVo.getCloudSecretKey());           //Secret Key
					parameterVo.setProtocolType(settingVo.getCloudProtocolType());     //Protocol Type
					parameterVo.setBucketName(settingVo.getCloudBucket());             //Bucket Name
					parameterVo.setS3Acl(settingVo.getCloudS3Acl());
					// The object key is always the configured download root joined directly to the
					// requested path, with no separator added.
					parameterVo.setDownloadObjectKey(strDownloadRootPath+strFilePath);
					hmResult = connector.Process(parameterVo);
					strKCloudConnectorResult = (String)hmResult.get("strResult");
					// A connector reply starting with "[FAIL]" stops the whole request with 309,
					// even if earlier files succeeded.
					if(strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
						logExec(hsEvent, settingVo, "ERROR", "Error occured on the server side - getObjectInfo Fail: " + strKCloudConnectorResult);
						return CommonUtils.getResponseString(hsRequest, hmParameter,"[FAIL]" + getEncryptStringCommon("309|Error occured on the server side", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
					}

					// The first four characters are dropped before splitting on "|". Field 0 is
					// parsed as the existence flag and field 1 as the size in bytes; for example
					// "true|2048" adds 2048.
					strKCloudConnectorResult = strKCloudConnectorResult.substring(4);
					String[] arrKCloudConnectorResult = strKCloudConnectorResult.split("\\|");

					if(Boolean.parseBoolean(arrKCloudConnectorResult[0])){
						strFilePath = strDownloadRootPath + strFilePath;
						lFileSize += Long.parseLong(arrKCloudConnectorResult[1]);
						bFileCheck = true;
					}else{
						boolean bZipFailFileAllow = settingVo.getZipFailFileAllow();
						// A missing object is fatal for a single file, or whenever zip-fail-allow
						// is off. Otherwise its path becomes empty, it adds nothing to the size,
						// and the loop moves on.
						if(iFileCount <= 1 || !bZipFailFileAllow){
							logExec(hsEvent, settingVo, "ERROR","File to download does not exist - FilePath : " + strFilePath);
							return CommonUtils.getResponseString(hsRequest, hmParameter,"[FAIL]" + getEncryptStringCommon("017|File to download does not exist", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));							
						}
						strFilePath = "";
					}
					
					// Path 지정을 해주고 예외처리를 해준다.
					if(bFileCheck == true && strFilePath.startsWith("http") == false) {
						String strCheckFilePathReturnValue = checkFilePath(hsEvent, settingVo, strFilePath);
						if(!RaonUtils.getNullOrEmpty(strCheckFilePathReturnValue)) {
							return CommonUtils.getResponseString(hsRequest, hmParameter,"[FAIL]" + getEncryptStringCommon(strCheckFilePathReturnValue, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
						}
						
						//다운로드금지파일 체크
						String strCheckDownloadFileExtensionReturnValue = checkDownloadFileExtension(hsEvent, settingVo, strFilePath);
						if(!RaonUtils.getNullOrEmpty(strCheckDownloadFileExtensionReturnValue)) {
							return CommonUtils.getResponseString(hsRequest, hmParameter,"[FAIL]" + getEncryptStringCommon(strCheckDownloadFileExtensionReturnValue, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
						}
						
						//다운로드 허용 디렉토리 체크
						String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(hsEvent, settingVo, strFilePath, "D");
						if(!RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue)) {
							return CommonUtils.getResponseString(hsRequest, hmParameter,"[FAIL]" + getEncryptStringCommon(strAllowDirectoryPathCheckReturnValue, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
						}
					}
					
					// 배열에 다시 저장한다.
					k30_aryFileVirtualPath[i] = strFilePath;
					
					// Paths are joined with the form-feed separator, so the reply keeps one slot
					// per requested file, including empty ones for skipped missing files.
					if(i != 0) {
						strResponseFilePath += StaticVariables.strFormfeed;
					}
					strResponseFilePath += strFilePath;
				}
				
				if(iFileCount > 1) {
					// With several files and resume mode "1", the size of the built archive
					// replaces the summed object sizes.
					if(!RaonUtils.getNullOrEmpty(k05_strResumeMode) && k05_strResumeMode.equals("1")) {
						// 파일이 여러개이면서 이어 받기 기능을 사용하는 경우 압축 파일을 만들어 크기를 구한다.
						String[] k31_aryFileOriginalName = getParameterValue(hmParameter, "k31");
						lFileSize = cloudCompressionFiles(hsEvent, hsRequest, settingVo, hmParameter, k30_aryFileVirtualPath, null, k31_aryFileOriginalName, k44_strHttpHeader);
					}
				}else {
					// 파일 압축 전송 사용일 경우
					if(bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
						// 지능형 압축 처리를 해야 하기 때문에 압축 비율을 구한다.
						long lIntelligentCompressValue = 0;
						String k28_strIntelligentCompressValue = (String)hmParameter.get("k28");
						if(!RaonUtils.getNullOrEmpty(k28_strIntelligentCompressValue)) {
							lIntelligentCompressValue = Long.parseLong(k28_strIntelligentCompressValue);
						}
						
						// The joined path string is passed here; in this branch it holds just the
						// one resolved path, and the size comes from getObjectInfo.
						long lCompressValue = cloudGetCompressRateValue(hsEvent, hsRequest, settingVo, k04_strCompressMode, strResponseFilePath, null, lFileSize);
						if(lCompressValue >= lIntelligentCompressValue) {
							hsResponse.addHeader("X-raon-civ","1");
							strCivValue = "1";
						} else {
							hsResponse.addHeader("X-raon-civ","0");
							strCivValue = "0";
						}
					}
				}
			}
			// In the stream branches this carries the counted, summed or archive size; a
			// single-stream path with no readable content leaves it at 0.
			hsResponse.addHeader("X-raon-cl",Long.toString(lFileSize));
			
			logExec(hsEvent, settingVo, "INFO","File Prepare OK");
			
			// Cloud-lookup replies carry "paths|size", plus "|civ" when a rate was computed,
			// encrypted after "[OK]". Stream-based replies are just "[OK]", and the size travels
			// only in the header.
			if(!bIsStreamLengthSetting && !bIsStreamDownload) {
				strResponseFilePath += StaticVariables.strVertical + Long.toString(lFileSize);
				if(!RaonUtils.getNullOrEmpty(strCivValue)) {
					strResponseFilePath += StaticVariables.strVertical + strCivValue;
				}
				return CommonUtils.getResponseString(hsRequest, hmParameter,"[OK]" + getEncryptStringCommon(strResponseFilePath, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
			} else {
				return CommonUtils.getResponseString(hsRequest, hmParameter,"[OK]");
			}
			
		} catch (Exception ex) {
			// Up to three frames are logged, innermost last: frame 2, then 1, then 0, where frame
			// 0 is where the exception was thrown.
			StackTraceElement[] stackFrame = ex.getStackTrace();
			String strAddClassInfo = "";
			if(stackFrame.length > 2) {
				strAddClassInfo += stackFrame[2].getClassName() + " " + stackFrame[2].getMethodName() + " line:" + stackFrame[2].getLineNumber();
			}
			if(stackFrame.length > 1) {
				if(!strAddClassInfo.equals("")) {
					strAddClassInfo += " ";
				}
				strAddClassInfo += stackFrame[1].getClassName() + " " + stackFrame[1].getMethodName() + " line:" + stackFrame[1].getLineNumber();
			}
			if(stackFrame.length > 0) {
				if(!strAddClassInfo.equals("")) {
					strAddClassInfo += " ";
				}
				strAddClassInfo += stackFrame[0].getClassName() + " " + stackFrame[0].getMethodName() + " line:" + stackFrame[0].getLineNumber();
			}
			logExec(hsEvent, settingVo, "ERROR", "Download Cloud Prepare Request Error - " + strAddClassInfo + " - " + ex.toString());
			// Every uncaught failure, such as a bad number or a missing setting, becomes a 500
			// reply carrying the exception message.
			return CommonUtils.getResponseString(hsRequest, hmParameter,"[FAIL]" + getEncryptStringCommon("500|Download Cloud Prepare Request Error Exception : " + ex.getMessage(), (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"), true));
		}
	}
}
