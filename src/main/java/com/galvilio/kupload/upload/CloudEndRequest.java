/*
 * Finishes a cloud upload for one guid by asking the KCloud connector to complete it in "end"
 * mode. It then runs the event hook and returns an "[OK]" or "[FAIL]" prefixed string whose body
 * is encrypted with the request's secureMode and secureKey. The constructor only stores the
 * request, response, event, settings and parameter map, and Run does all the work in one pass. For
 * S3 and S3v2 the connector returns the object key and file name. For Azure the local .tmp part
 * names are gathered first, and the key and name are read from a location file written earlier.
 * The hook may rewrite the key, supply a custom value or raise a custom error.
 */
package com.galvilio.kupload.upload;

import com.galvilio.kcloud.connector.RAONKHandler;
import com.galvilio.kcloud.connector.util.ParameterVo;
import com.galvilio.kcloud.connector.util.RAONKParameterVo;
import com.galvilio.kupload.common.CustomError;
import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.EventVo;
import com.galvilio.kupload.util.RaonFileUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFilenameFilter;

/**
 * 
 * @파일명 : CloudEndRequest.java
 * @프로젝트명 : K Upload
 */

public class CloudEndRequest extends CommonUtils {
    // ******************************************************
    // Global Variables
    // ******************************************************
    private HttpServletRequest hsRequest  = null; // HttpServletRequest 객체
    private HttpServletResponse hsResponse = null; // HttpServletResponse 객체
    /**
     * May be null; when it is, the afterUploadEventExec hook is skipped and the upload still
     * reports success.
     */
    private EventClass hsEvent = null; // Event 클래스 (에러시 내부로깅)
    private SettingVo settingVo = null; // Upload 옵션 정보
    /**
     * The caller's map is used directly, so the "k12" override below also changes what the caller
     * sees.
     */
    private HashMap<String, Object> hmParameter = null; // 파라미터 정보

    // ******************************************************
    // Structure
    // ******************************************************
    public CloudEndRequest(HttpServletRequest pRequest, HttpServletResponse pResponse, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter) {
        // HttpServletRequest 객체 할당
        this.hsRequest = pRequest;

        // HttpServletResponse 객체 할당
        this.hsResponse = pResponse;

        // Event 클래스 객체 할당
        this.hsEvent = pEvent;

        // 업로드 설정값 할당
        this.settingVo = pSettingVo;

        // 파라미터 정보 할당
        this.hmParameter = pParameter;
    }

    /**
     * 
     * @메소드명 : Run
     * @메소드설명 : CloudEndRequest의 실행
     */
    public String Run() throws Exception {
        // Any exception escaping this block is turned into a logged 500 failure string by the
        // outer catch.
        try {
            String strTempPath = settingVo.getTempPath();
            RAONKHandler connector = new RAONKHandler();
            ParameterVo parameterVo = null;

            // Only the four debug and log settings are copied, and only when the settings hold a
            // RAONKParameterVo; otherwise the connector gets a fresh default object.
            RAONKParameterVo raonkParameterVo = new RAONKParameterVo();
            if (settingVo.getRAONKParameterVo() != null) {
                raonkParameterVo.setIsDebugMode(settingVo.getRAONKParameterVo().getIsDebugMode());
                raonkParameterVo.setLogType(settingVo.getRAONKParameterVo().getLogType());
                raonkParameterVo.setLogLevel(settingVo.getRAONKParameterVo().getLogLevel());
                raonkParameterVo.setLogConfigPath(settingVo.getRAONKParameterVo().getLogConfigPath());
            }

            // 결과파일 리턴을 위한 맵
            HashMap<String, Object> hmResult = new HashMap<String, Object>();
            String strKCloudConnectorResult = "";

            // 테스트 메소드 처리
            if (!RaonUtils.getNullOrEmpty(settingVo.getPocTestParameterName()) && hmParameter.containsKey(settingVo.getPocTestParameterName())
                    && !RaonUtils.getNullOrEmpty(hmParameter.get(settingVo.getPocTestParameterName()))) {

                // When a test parameter name is configured and the request carries a non-empty
                // value for it, that value replaces "k12". It therefore becomes the guid used for
                // temp paths, share values and the connector call.
                hmParameter.remove("k12");
                hmParameter.put("k12", (String) hmParameter.get(settingVo.getPocTestParameterName()));
            }

            // 피라미터 초기화
            String k12_strGuid = (String) hmParameter.get("k12");

            // 경로문자 설정
            String strPathChar = settingVo.getPathChar();

            // 임시 경로 설정
            String strTempFilePath = getTempFolder(hsEvent, settingVo, strTempPath, k12_strGuid) + strPathChar;
            // Built the same way as strTempFilePath and ending in the path character; it is the
            // folder removed after a finished Azure upload.
            String strTempFolder = getTempFolder(hsEvent, settingVo, strTempPath, k12_strGuid) + strPathChar;

            // NTLM 관련 변수
            boolean bNtlmUse = settingVo.getNtlmUse();
            NtlmPasswordAuthentication ntlmAuth = settingVo.getNtlmAuth();

            // 공유값 사용여부에 따른 처리
            boolean useShareValue = settingVo.getUseShareValue();
            String strShareValue = "";
            // The share value is read first and its file deleted right after, so it can be read
            // only once per guid; reversing the two calls would lose the value.
            if (useShareValue) {
                // 공유값 조회
                strShareValue = shareValueInfoReadWrite(hsEvent, settingVo, "R", k12_strGuid, "");

                // 공유값 파일 제거
                shareValueInfoReadWrite(hsEvent, settingVo, "D", k12_strGuid, "");
            }

            logExec(hsEvent, settingVo, "INFO", "End Start");

            // Variable Initialization
            String strNewObjectKey = "";
            String strOriginalFileName = "";
            ArrayList<String> alPartList = new ArrayList<String>();
            String strCommand = "";
            // The lowercased cloud type picks the command prefix; for any other type the prefix
            // stays empty, the command becomes just "eachupload", and neither connector branch
            // below runs, so the key and name stay empty.
            if (settingVo.getCloudType().toLowerCase().equals("s3")) {
                strCommand = "s3.sdk.";
            } else if (settingVo.getCloudType().toLowerCase().equals("s3v2")) {
                strCommand = "s3v2.sdk.";
            } else if (settingVo.getCloudType().toLowerCase().equals("azure")) {
                strCommand = "azure.sdk.";

                // Local Temp Path에 있는 파일을 목록에 등록
                String[] fiParts = null;
                // With NTLM the temp folder is listed through jcifs using the configured
                // authentication; otherwise a plain java.io.File listing is used, with the same
                // filter.
                if (bNtlmUse) {
                    // NTLM 설정이 있는 경우 NTLM 인증 처리를 진행
                    SmbFile diSource = new SmbFile(strTempFilePath, ntlmAuth);

                    // 계정 정보가 있는 경우 SmbFile로 처리
                    fiParts = diSource.list(new SmbFilenameFilter()
                    {
                        // 임시파일로 끝나는 파일 또는 처리중인 파일은 제외 처리
                        public boolean accept(SmbFile dir, String name) {
                            // Accepts only names ending in ".tmp" that do not also end in one of
                            // the three temp suffixes in StaticVariables, so in-progress and
                            // resume files are not counted as parts.
                            if (!name.endsWith(StaticVariables.strTempSuffix) && !name.endsWith(StaticVariables.strResumeTempSuffix) && !name.endsWith(StaticVariables.strSVTempSuffix)
                                    && name.endsWith(".tmp")) {
                                return true;
                            }

                            return false;
                        }
                    });
                } else {
                    // 일반적인 File 처리
                    File diSource = new File(strTempFilePath);

                    // 임시파일로 끝나는 파일 또는 처리중인 파일은 제외 처리
                    fiParts = diSource.list(new FilenameFilter()
                    {
                        public boolean accept(File dir, String name) {
                            if (!name.endsWith(StaticVariables.strTempSuffix) && !name.endsWith(StaticVariables.strResumeTempSuffix) && !name.endsWith(StaticVariables.strSVTempSuffix)
                                    && name.endsWith(".tmp")) {
                                return true;
                            }

                            return false;
                        }
                    });
                }
                int iPartsLength = fiParts.length;

                // 확장자 제거.
                for (int i = 0; i < iPartsLength; i++) {
                    // Every accepted name ends in ".tmp", so cutting four characters leaves the
                    // bare part name, for example "part1.tmp" becomes "part1".
                    fiParts[i] = fiParts[i].substring(0, fiParts[i].length() - 4);
                }

                // 리스트에 추가
                alPartList.addAll(Arrays.asList(fiParts));
            }

            // KCloudConnector ParameterVo 초기화
            parameterVo = new ParameterVo();
            // Both cloud types send the same command, mode, credentials, bucket and ACL; only the
            // guid (S3) or the part list and object key (Azure) differ.
            parameterVo.setCommand(strCommand + "eachupload");
            parameterVo.setDebugMode(raonkParameterVo);
            parameterVo.setMode("end");
            parameterVo.setRegion(settingVo.getCloudRegion());
            parameterVo.setEndPoint(settingVo.getCloudEndPoint());
            parameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
            parameterVo.setSecretKey(settingVo.getCloudSecretKey());
            parameterVo.setProtocolType(settingVo.getCloudProtocolType());
            parameterVo.setBucketName(settingVo.getCloudBucket());
            parameterVo.setS3Acl(settingVo.getCloudS3Acl());
            parameterVo.setUploadFailAbort(false);

            if (settingVo.getCloudType().toLowerCase().equals("s3") || settingVo.getCloudType().toLowerCase().equals("s3v2")) {

                // For S3 the connector is given only the guid and works out the object key itself.
                parameterVo.setGuid(k12_strGuid);

                // KCloudConnector 호출
                hmResult = connector.Process(parameterVo);

                // 결과
                strKCloudConnectorResult = (String) hmResult.get("strResult");

                // 결과가 Fail일 경우 따로 처리
                if (strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
                    // A result starting with "[FAIL]" is logged in full, but the client only
                    // receives the generic 306 code, encrypted like every other response.
                    logExec(hsEvent, settingVo, "ERROR", "Error occured on the server side - end Fail : " + strKCloudConnectorResult);
                    return "[FAIL]" + getEncryptStringCommon("306|Error occured on the server side", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
                }

                // Drops the first four characters of the result, so splitting on "|" yields the
                // object key at index 0 and the original file name at index 1.
                strKCloudConnectorResult = strKCloudConnectorResult.substring(4);

                String[] arrKCloudConnectorResult = strKCloudConnectorResult.split("\\|");

                // 반환된 ObjectKey 처리
                strNewObjectKey = arrKCloudConnectorResult[0];

                // 파일명 정보 처리
                strOriginalFileName = arrKCloudConnectorResult[1];
            } else if (settingVo.getCloudType().toLowerCase().equals("azure")) {

                // Azure receives the part names collected from the temp folder instead of a guid.
                parameterVo.setPartList(alPartList);

                // 공유 임시 파일 정보 읽기 (txt)
                String strReadFileInfomation = fileLocationInfoReadWrite(hsEvent, settingVo, "R", k12_strGuid, "");

                // 반환된 ObjectKey 처리
                strNewObjectKey = strReadFileInfomation.split(StaticVariables.strVertical)[0];

                // 파일명 정보 처리
                strOriginalFileName = strReadFileInfomation.split(StaticVariables.strVertical)[1];

                // End에는 파일 키값만 매핑해서 호출
                parameterVo.setObjectKey(strNewObjectKey);

                // KCloudConnector 호출
                hmResult = connector.Process(parameterVo);

                // 결과
                strKCloudConnectorResult = (String) hmResult.get("strResult");

                // 결과가 Fail일 경우 따로 처리
                if (strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
                    logExec(hsEvent, settingVo, "ERROR", "Error occured on the server side - end Fail : " + strKCloudConnectorResult);
                    return "[FAIL]" + getEncryptStringCommon("306|Error occured on the server side", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
                }
            }

            // Logged before the hook runs, so this is the key as produced by the upload, not any
            // key the hook substitutes.
            logExec(hsEvent, settingVo, "INFO", "strNewObjectKey : " + strNewObjectKey);

            CustomError objCustomError = null;

            String strResponseCustomValue = "";

            String sTempResponseText = "";

            // 인터페이스가 있는 경우 : afterUploadEventExec 를 호출
            if (hsEvent != null) {
                // Hook failures are caught here so the client gets a 100 code instead of the
                // generic 500 from the outer catch.
                try {
                    String k20_strFileIndex = (String) hmParameter.get("k20");
                    String k21_strCustomValue = (String) hmParameter.get("k21");

                    // A missing "k21" becomes an empty string, so the hook never sees a null
                    // custom value.
                    if (k21_strCustomValue == null) {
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
                    eventVo.setOriginalFileName(strOriginalFileName);
                    eventVo.setGuid(k12_strGuid);
                    eventVo.setShareValue(strShareValue);

                    // afterUploadEventExec 를 실행
                    hsEvent.afterUploadEventExec(eventVo);

                    // afterUploadEventExec의 이벤트 세팅 정보 변경 사항 반영 처리
                    strNewObjectKey = eventVo.getObjectKey();

                    boolean bPathEncrypt = eventVo.getPathEncrypt();
                    // When the hook requests it, the key is encrypted and the plain file name is
                    // appended. For example, "dir/a.txt" becomes getEncryptString("dir/a.txt") +
                    // "/a.txt|". A key with no "/" gives an empty name, i.e. the encrypted key +
                    // "/|".
                    if (bPathEncrypt) {
                        // 파일명 형식을 보안 처리 한다.
                        String strResponseFileName = "";
                        int iTempIndex = strNewObjectKey.lastIndexOf("/");
                        if (iTempIndex != -1) {
                            strResponseFileName = strNewObjectKey.substring(iTempIndex + 1);
                        }

                        strNewObjectKey = com.galvilio.kupload.RAONKHandler.getEncryptString(strNewObjectKey) + "/" + strResponseFileName + "|";
                    }

                    strResponseCustomValue = eventVo.getResponseCustomValue();
                    objCustomError = eventVo.getCustomError();
                } catch (Exception ex) {
                    logExec(hsEvent, settingVo, "ERROR", "afterUploadEvent Exception : " + ex.toString());

                    // Messages containing "[Image API Error]" are passed through after "100|"
                    // unchanged; a null or any other message gets the "afterUploadEvent Exception
                    // : " prefix.
                    if (ex.getMessage() == null || ex.getMessage().indexOf("[Image API Error]") < 0) {
                        sTempResponseText = "100|" + "afterUploadEvent Exception : " + ex.getMessage();
                    } else {
                        sTempResponseText = "100|" + ex.getMessage();
                    }

                    return "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
                }
            }

            // A custom error set by the hook wins over a finished upload: the client gets "[FAIL]"
            // with the hook's code and message, and the temp folder is kept.
            if (objCustomError != null) {
                // 커스텀 에러인 경우 :
                sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
                logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);
                sTempResponseText = "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
            } else {
                // 커스텀 에러가 아닌 경우

                // 업로드 완료 후에 임시 폴더를 제거하는 경우
                if (settingVo.getCloudType().toLowerCase().equals("azure") && settingVo.getUseUploadEndTempDelete()) {
                    // Cleanup runs only for Azure when end-time deletion is enabled: the folder's
                    // contents go first, then the folder itself.
                    if (bNtlmUse) {
                        // jcifs treats an SmbFile as a directory only when its URL ends in "/", so
                        // a slash is appended when the temp folder path does not already end with
                        // one.
                        deleteFolder(hsEvent, settingVo, strTempFolder, new SmbFile(strTempFolder + (strTempFolder.substring(strTempFolder.length() - 1).equals("/") ? "" : "/"), ntlmAuth));

                        // 임시 폴더 자체 삭제 처리
                        RaonFileUtils.execDelete(new SmbFile(strTempFolder, ntlmAuth));
                    } else {
                        deleteFolder(strTempFolder, new File(strTempFolder));

                        // 임시 폴더 자체 삭제 처리
                        RaonFileUtils.execDelete(new File(strTempFolder));
                    }
                }

                // The success body is the original name, ":" and the object key, then a form feed
                // and the hook's custom value, which may be empty.
                sTempResponseText = strOriginalFileName + ":" + strNewObjectKey + StaticVariables.strFormfeed + strResponseCustomValue;
                sTempResponseText = "[OK]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);

                logExec(hsEvent, settingVo, "INFO", "File upload OK");
            }

            // 결과 값 반환
            return sTempResponseText;
        } catch (Exception ex) {
            // The three innermost stack frames are logged outermost first (frame 2, then 1, then
            // 0, space-separated); shorter traces simply log fewer frames.
            StackTraceElement[] stackFrame = ex.getStackTrace();
            String strAddClassInfo = "";

            if (stackFrame.length > 2) {
                strAddClassInfo += stackFrame[2].getClassName() + " " + stackFrame[2].getMethodName() + " line:" + stackFrame[2].getLineNumber();
            }

            if (stackFrame.length > 1) {
                if (!strAddClassInfo.equals("")) {
                    strAddClassInfo += " ";
                }

                strAddClassInfo += stackFrame[1].getClassName() + " " + stackFrame[1].getMethodName() + " line:" + stackFrame[1].getLineNumber();
            }

            if (stackFrame.length > 0) {
                if (!strAddClassInfo.equals("")) {
                    strAddClassInfo += " ";
                }

                strAddClassInfo += stackFrame[0].getClassName() + " " + stackFrame[0].getMethodName() + " line:" + stackFrame[0].getLineNumber();
            }

            logExec(hsEvent, settingVo, "ERROR", "Upload Cloud End Request Error - " + strAddClassInfo + " - " + ex.toString());

            // Unexpected errors reach the client as code 500 with the exception message, encrypted
            // with the same secureMode and secureKey as other responses.
            return "[FAIL]" + getEncryptStringCommon("500|Upload Cloud End Request Error Exception : " + ex.getMessage(), (String) hmParameter.get("secureMode"),
                    (String) hmParameter.get("secureKey"), true);
        }
    }
}
