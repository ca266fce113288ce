/*
 * Handles one upload request whose file data arrives as a multipart file part, optionally Base64
 * encoded, and writes it either to local disk or to an SMB share with NTLM authentication. Run
 * checks the krv expiry value and resolves the target path, and it lets beforeUploadEvent rewrite
 * or veto that path. It then runs path, name and directory checks and writes the data, decrypting
 * it with an ARIA key unwrapped from k54 by a configured private key unless append mode is
 * requested, and it can also decompress the data and compare an HMAC sent in the next form part.
 * After saving, it builds a physical or virtual response path, lets afterUploadEvent adjust it,
 * and returns "[OK]" or "[FAIL]" followed by text from getEncryptStringCommon. All state comes
 * from the constructor's fields, and the PoC branch rewrites entries in the shared hmParameter
 * map.
 */
package com.galvilio.kupload.upload;

import com.dreamsecurity.jcaos.jce.provider.JCAOSProvider;
import com.dreamsecurity.jcaos.pkcs.PKCS8;
import com.dreamsecurity.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.dreamsecurity.jcaos.util.FileUtil;
import com.dreamsecurity.jcaos.util.encoders.Hex;
import com.galvilio.kupload.RAONKHandler;
import com.galvilio.kupload.common.CustomError;
import com.galvilio.kupload.common.MonitorGetServerId;
import com.galvilio.kupload.event.EventClass;
import org.apache.commons.codec.binary.Base64InputStream;
import com.galvilio.kupload.upload.multipartrequest.FilePart;
import com.galvilio.kupload.upload.multipartrequest.MultipartParser;
import com.galvilio.kupload.upload.multipartrequest.ParamPart;
import com.galvilio.kupload.upload.multipartrequest.Part;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.EventVo;
import com.galvilio.kupload.util.RaonFileUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;
import jcifs.smb.SmbRandomAccessFile;

/**
 * One instance serves one request, and Run is its only entry point. It inherits from CommonUtils
 * the helpers used throughout Run: logExec, getEncryptStringCommon, getFileLocationInfo, the path
 * and name checks, and the decompress and hash helpers.
 */
public class IntegratedUploadRequestForMagicJsCrypto extends CommonUtils
{
    /**
     * Request whose User-Agent and RAONK-Encoded headers are read, and whose session's servlet
     * context resolves the virtual path to a real folder.
     */
    private HttpServletRequest hsRequest = null;
    private HttpServletResponse hsResponse = null;
    /**
     * Custom event hook that is passed to every logExec call. When it is null, both the
     * beforeUploadEvent and afterUploadEvent steps are skipped, so the path is never rewritten by
     * a hook and no custom error can be set.
     */
    private EventClass hsEvent = null;
    /**
     * Server settings that drive the whole flow: NTLM use and credentials, temp path, physical and
     * virtual paths, monitoring, key file or key string, password and the extension-removal flag.
     */
    private SettingVo settingVo = null;
    /**
     * Request parameters read by key (krv, k03, k04, k12, k14, k20, k21, k50, k54, km00 and
     * others), plus objPart holding the FilePart and objParser holding the MultipartParser. The
     * PoC branch overwrites k12 and k15 in this same map, so the caller sees those changes too.
     */
    private HashMap<String, Object> hmParameter = null;

    /**
     * 생성자
     *
     * @param pRequest			request 객체
     * @param pResponse			response 객체
     * @param pEvent			이벤트 클래스 객체
     * @param pSettingVo		설정 정보 객체
     * @param pParameter		사용자 정의 Key 파라미터 객체
     */
    public IntegratedUploadRequestForMagicJsCrypto(HttpServletRequest pRequest, HttpServletResponse pResponse, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter)
    {
        // Stores the given references without validating them. A null settings object or parameter
        // map only fails once Run dereferences it, and that failure then reaches Run's outer
        // catch.
        this.hsRequest = pRequest;
        this.hsResponse = pResponse;
        this.hsEvent = pEvent;
        this.settingVo = pSettingVo;
        this.hmParameter = pParameter;
    }

    /**
     * 사용자 정의 암호화 방식 업로드 요청 처리 메서드
     *
     * @return 업로드 수행 결과 String
     * @throws Exception 예외 처리
     */
    public String Run() throws Exception
    {
        // Exceptions that are not handled locally fall into the outer catch, which logs the top
        // stack frames and returns a "[FAIL]" string with code 500 instead of rethrowing.
        try
        {
            // 위변조 검증
            String krv_strRequestValidation = (String) hmParameter.get("krv");
            // A non-empty krv is treated as an expiry value and compared with getDateUTC. An empty
            // krv is accepted unless the server forces request validation.
            if (!RaonUtils.getNullOrEmpty(krv_strRequestValidation))
            {
                String strUserAgent = hsRequest.getHeader("User-Agent");

                // In the agent runtime, the User-Agent must begin with RAONKDEXT5, compared in
                // upper case at index 0. A missing header, or the marker appearing anywhere later
                // in the string, fails with code 400.
                if (settingVo.getRuntimes().equals("agent") && (RaonUtils.getNullOrEmpty(strUserAgent) || strUserAgent.toUpperCase().indexOf("RAONKDEXT5") != 0))
                {
                    logExec(hsEvent, settingVo, "ERROR", "UserAgent Check - strUserAgent : " + strUserAgent + " , strRequestValidation : " + krv_strRequestValidation);

                    // Every failure reply has the same shape: "[FAIL]" plus getEncryptStringCommon
                    // applied to "code|message" with the request's secureMode and secureKey. The
                    // same pattern repeats for every return below.
                    return "[FAIL]" + getEncryptStringCommon("400|Upload request validation failed", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
                }

                String strNowDate = getDateUTC();

                // 1.Upload Request Validation값이 현재시간보다 큰 경우 OK 아닌 경우 FALSE
                if (Long.parseLong(krv_strRequestValidation) < Long.parseLong(strNowDate))
                {
                    logExec(hsEvent, settingVo, "ERROR", "Request Validation Check - strRequestValidation : " + krv_strRequestValidation + " , strNowDate : " + strNowDate);

                    return "[FAIL]" + getEncryptStringCommon("401|Upload request validation failed", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
                }
            }
            else
            {
                // Request Validation 서버 강제 설정
                if (settingVo.getUseForceRequestValidation())
                {
                    // This branch is reached only when krv is empty and the server requires it, so
                    // the request is rejected with 402.
                    logExec(hsEvent, settingVo, "ERROR", "Request Validation Server Force - strRequestValidation : " + krv_strRequestValidation);

                    return "[FAIL]" + getEncryptStringCommon("402|Upload request validation failed", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
                }
            }

            String strPathChar = StaticVariables.strPathChar;                       // 슬래시 문자 설정

            boolean bNtlmUse = settingVo.getNtlmUse();                              // NTLM 사용 여부

            NtlmPasswordAuthentication ntlmAuth = settingVo.getNtlmAuth();          // NTLM 인증 정보

            // Filled in by beforeUploadEvent and handed unchanged to afterUploadEvent, so the two
            // hooks can share a value within this request.
            String strShareValue = "";

            // Used only in the monitoring check, as the root folder for the per-transfer key file.
            String strTempPath = settingVo.getTempPath();
            String strOriginalFileName = (String) hmParameter.get("k14");

            // PoC Test
            boolean bPocTestFlag = false;

            // The PoC rewrite must happen before getFileLocationInfo runs. When the configured PoC
            // parameter is present and non-empty, its value replaces k12 (the GUID passed to the
            // location lookup) and k15 is set to "GUID". The same value later renames the stored
            // file.
            if (!RaonUtils.getNullOrEmpty(settingVo.getPocTestParameterName()))
            {
                if (hmParameter.containsKey(settingVo.getPocTestParameterName()))
                {
                    if (!RaonUtils.getNullOrEmpty(hmParameter.get(settingVo.getPocTestParameterName())))
                    {
                        bPocTestFlag = true;

                        hmParameter.remove("k12");
                        hmParameter.put("k12", (String) hmParameter.get(settingVo.getPocTestParameterName()));

                        hmParameter.remove("k15");
                        hmParameter.put("k15", "GUID");
                    }
                }
            }

            String k12_strGuid = (String) hmParameter.get("k12");
            String k20_strFileIndex = (String) hmParameter.get("k20");
            String k21_strCustomValue = (String) hmParameter.get("k21");

            // k21 is forwarded to both event hooks, so a missing value becomes an empty string
            // rather than null.
            if (k21_strCustomValue == null)
            {
                k21_strCustomValue = "";
            }

            // 업로드 대상 파일 경로와 존재 여부 조회
            String strNewFileLocation = getFileLocationInfo(hsEvent, settingVo, hmParameter, hsRequest, true, k12_strGuid);
            // getFileLocationInfo returns the path and an existence flag joined by
            // StaticVariables.strVertical. Element 1 is the flag ("1" when the target already
            // exists) and element 0 is the full path. A result without the separator throws
            // ArrayIndexOutOfBoundsException, which reaches the outer catch.
            String strExistFlag = strNewFileLocation.split(StaticVariables.strVertical)[1];				// 업로드 대상 파일 존재 여부 0:존재X, 1:존재
            strNewFileLocation = strNewFileLocation.split(StaticVariables.strVertical)[0];				// 업로드 대상 파일 Full Path

            if (RaonUtils.getNullOrEmpty(strNewFileLocation))
            {
                logExec(hsEvent, settingVo, "ERROR", "The file location is null or empty - NewFileLocation : " + strNewFileLocation);

                return "[FAIL]" + getEncryptStringCommon("005|The file location is null or empty", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
            }
            else
            {
                // An error result has the shape error|code|message. For example, "error|005|text"
                // produces the reply text "005|text". Fewer than three pieces throws
                // ArrayIndexOutOfBoundsException, which is handled by the outer catch.
                if (strNewFileLocation.indexOf("error") == 0)
                {
                    String[] ErrorInfo = strNewFileLocation.split("\\|");

                    logExec(hsEvent, settingVo, "ERROR", "Error : " + ErrorInfo[2]);

                    return "[FAIL]" + getEncryptStringCommon(ErrorInfo[1] + "|" + ErrorInfo[2], (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
                }
                else
                {
                    logExec(hsEvent, settingVo, "INFO", "strNewFileLocation : " + strNewFileLocation);
                }
            }

            CustomError objCustomError = null;
            // Set by beforeUploadEvent. When this is true and the target already exists, the
            // existing file is neither deleted nor rewritten, but the response is still built from
            // it.
            boolean bSkipFlag = false;

            // 사용자 이벤트 : beforeUploadEvent
            if (hsEvent != null)
            {
                // The path is kept exactly as getFileLocationInfo returned it. This lets the code
                // below detect whether the hook moved the upload and, if so, delete a file that
                // was already at the old location.
                String strBeforeNewfilelocation = strNewFileLocation;

                // Before the hook sees the path, it is put into the platform's separator style: on
                // a "/" platform every backslash becomes "/", and on a backslash platform
                // getBackslashReplace is applied.
                if (StaticVariables.strPathChar.equals("/"))
                {
                    strNewFileLocation = strNewFileLocation.replaceAll("\\\\", "/");
                }
                else if (StaticVariables.strPathChar.equals("\\"))
                {
                    strNewFileLocation = getBackslashReplace(strNewFileLocation);
                }

                try
                {
                    EventVo parameterVo = new EventVo();

                    parameterVo.setUpload(settingVo.getUpload());
                    parameterVo.setRequest(hsRequest);
                    parameterVo.setResponse(hsResponse);
                    parameterVo.setNewFileLocation(strNewFileLocation);
                    parameterVo.setCustomValue(k21_strCustomValue);
                    parameterVo.setFileIndex(k20_strFileIndex);
                    parameterVo.setCustomObject(settingVo.getCustomObject());
                    parameterVo.setOriginalFileName(strOriginalFileName);
                    parameterVo.setGuid(k12_strGuid);

                    // The hook may change the location, set a custom error, request a skip or set
                    // a share value. All four are read back from the same EventVo immediately
                    // after the call.
                    hsEvent.beforeUploadEventExec(parameterVo);

                    strNewFileLocation = parameterVo.getNewFileLocation();
                    objCustomError = parameterVo.getCustomError();
                    bSkipFlag = parameterVo.getSkipFlag();
                    strShareValue = parameterVo.getShareValue();
                }
                catch (Exception ex)
                {
                    // Any exception thrown by the hook aborts the upload with code 100 before
                    // anything has been written or deleted.
                    logExec(hsEvent, settingVo, "ERROR", "beforeUploadEvent Exception : " + ex.toString());
                    String sTempResponseText = "100|beforeUploadEvent Exception : " + ex.getMessage();
                    return "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
                }

                // 윈도우 환경의 경우 '\'를 '/'로 변환 처리 / 네트워크 폴더의 경우 '\'를 '/'로 변환 처리 안 함
                if (strNewFileLocation.indexOf("\\\\") != 0)
                {
                    strNewFileLocation = strNewFileLocation.replaceAll("\\\\", "/");
                }

                // 수정된 경로값과 수정되기 전 경로값이 다른 경우 처리
                if (!strBeforeNewfilelocation.equals(strNewFileLocation))
                {
                    // The comparison is made against the path as originally returned, before
                    // separator normalisation, so a path that differs only in separators also
                    // counts as changed. If the original target existed, it is deleted.
                    // beforeUploadEventPathChange then recomputes the path and existence flag for
                    // the new location in the same joined format.
                    if (strExistFlag.equals("1"))
                    {
                        if (bNtlmUse)
                        {
                            RaonFileUtils.execDelete(new SmbFile(strBeforeNewfilelocation, ntlmAuth));
                        }
                        else
                        {
                            RaonFileUtils.execDelete(new File(strBeforeNewfilelocation));
                        }
                    }

                    strNewFileLocation = beforeUploadEventPathChange(settingVo, hmParameter, strNewFileLocation, true);
                    strExistFlag = strNewFileLocation.split(StaticVariables.strVertical)[1];				// 업로드 대상 파일 존재 여부 0:존재X, 1:존재
                    strNewFileLocation = strNewFileLocation.split(StaticVariables.strVertical)[0];				// 업로드 대상 파일 Full Path
                }
            }

            // 확장자를 포함하지 않은 채 파일 업로드 수행
            if (settingVo.getRemoveUploadedFileExtension())
            {
                // With extension removal on, the extension is cut off before the existing-file
                // check, so that check targets the name actually stored on disk. For example,
                // "/up/a.txt" becomes "/up/a".
                int iExtensionGubun = strNewFileLocation.lastIndexOf(".");

                String strTemp = strNewFileLocation;
                if (iExtensionGubun > -1)
                {
                    strNewFileLocation = strTemp.substring(0, iExtensionGubun);
                }
            }

            // An existing target is deleted before writing unless the hook asked to skip. In the
            // skip case, the condition further down also bypasses the write, so the old file stays
            // as it is.
            if (strExistFlag.equals("1") && !bSkipFlag)
            {
                if (bNtlmUse)
                {
                    RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
                }
                else
                {
                    RaonFileUtils.execDelete(new File(strNewFileLocation));
                }
            }

            // 확장자를 포함하지 않은 채 파일 업로드 수행
            if (settingVo.getRemoveUploadedFileExtension())
            {
                // The extension is re-appended from the client's original name (k14), so the path
                // and name checks below see a full file name. The file on disk loses its extension
                // only at the end, after afterUploadEvent, through fileMove.
                strNewFileLocation += RaonUtils.getFileExtensionEx(strOriginalFileName);
            }

            // A custom error set by beforeUploadEvent is reported only here, after the deletions
            // above have already run.
            if (objCustomError != null)
            {
                String sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();

                logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);

                sTempResponseText = "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);

                return sTempResponseText;
            }

            // 파일 업로드 허용 경로 검사
            String strCheckFilePathReturnValue = checkFilePath(hsEvent, settingVo, strNewFileLocation);

            // Each check helper returns an empty string on success. Any non-empty result is sent
            // back as the failure text.
            if (!RaonUtils.getNullOrEmpty(strCheckFilePathReturnValue))
            {
                return "[FAIL]" + getEncryptStringCommon(strCheckFilePathReturnValue, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
            }

            // 파일 이름에 대한 유효한 확장자 검사
            String strFileName = "";

            if (bNtlmUse)
            {
                // Only the last path segment is passed to checkUploadFileName. It is taken through
                // SmbFile or File so that the matching separator rules apply.
                strFileName = new SmbFile(strNewFileLocation, ntlmAuth).getName();
            }
            else
            {
                strFileName = new File(strNewFileLocation).getName();
            }

            String strCheckFileNameReturnValue = checkUploadFileName(hsEvent, settingVo, strFileName);

            if (!RaonUtils.getNullOrEmpty(strCheckFileNameReturnValue))
            {
                return "[FAIL]" + getEncryptStringCommon(strCheckFileNameReturnValue, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
            }

            // 업로드 대상 경로 접근 권한 검사
            String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(hsEvent, settingVo, strNewFileLocation, "U");

            if (!RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue))
            {
                return "[FAIL]" + getEncryptStringCommon(strAllowDirectoryPathCheckReturnValue, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
            }

            // Data is written when the target was absent or no skip was requested. Otherwise the
            // code goes straight to the existence check and response building, leaving the
            // existing file as it is.
            if (!strExistFlag.equals("1") || !bSkipFlag)
            {
                // keymanager Monitoring 사용 시의 유효 업로드키인지 여부 분석 처리 시작
                if (settingVo.getUseMonitor())
                {
                    String strServerId = "";
                    strServerId = settingVo.getMonitorServerId();

                    // Server ID 값이 설정되지 않은 경우 모니터 서버 ID 조회
                    if (RaonUtils.getNullOrEmpty(strServerId))
                    {
                        // "[basic]" is the fallback server id whenever none is configured and the
                        // lookup below fails or returns an empty value.
                        strServerId = "[basic]";

                        // The monitor DBManager class is probed by reflection. If it is absent,
                        // ClassNotFoundException keeps "[basic]"; if it is present,
                        // MonitorGetServerId supplies the id.
                        try
                        {
                            @SuppressWarnings("rawtypes")
                            Class monitorDBManagerClass = Class.forName("com.galvilio.kupload.monitor.db.DBManager");

                            if (monitorDBManagerClass != null)
                            {
                                strServerId = new MonitorGetServerId().Run();

                                if (RaonUtils.getNullOrEmpty(strServerId))
                                {
                                    strServerId = "[basic]";
                                }
                            }
                        }
                        catch (ClassNotFoundException e)
                        {
                            strServerId = "[basic]";
                        }
                        catch (Exception e)
                        {
                            strServerId = "[basic]";
                        }
                    }
                    else
                    {
                        // Either placeholder is replaced by the local host name. If the host name
                        // lookup fails, the id falls back to "[basic]".
                        if (strServerId.equals("[hostname]") || strServerId.equals("#hostname#"))
                        {
                            try
                            {
                                strServerId = InetAddress.getLocalHost().getHostName();
                            }
                            catch (Exception e)
                            {
                                strServerId = "[basic]";
                            }
                        }
                    }

                    String strTransferId = (String) hmParameter.get("km00");
                    String strValidKeyFolderPath = strTempPath + strPathChar + strServerId + "." + strTransferId;
                    String strValidKeyFilePath = strValidKeyFolderPath + strPathChar + strServerId + "." + strTransferId + StaticVariables.strTempSuffix;

                    // 전송 ID는 임시 폴더 아래의 단일 폴더/파일 이름으로만 사용됨
                    boolean bInvalidTransferId = strTransferId != null && (strTransferId.indexOf('/') != -1 || strTransferId.indexOf('\\') != -1);

                    // A null km00 is not rejected by the separator test. It becomes the text
                    // "null" in the key path, so the outcome then depends only on whether such a
                    // file exists.
                    if (bInvalidTransferId
                            || bNtlmUse && !RaonFileUtils.getExist(new SmbFile(strValidKeyFilePath, ntlmAuth))
                            || !bNtlmUse && !RaonFileUtils.getExist(new File(strValidKeyFilePath)))
                    {
                        logExec(hsEvent, settingVo, "ERROR", "The current transfer request is an invalid transfer request - ServerId : " + strServerId + ", TrasnferId : " + strTransferId);

                        // The same code and message also go into the X-raon-err response header as
                        // plain text, alongside the encrypted body.
                        hsResponse.addHeader("X-raon-err", "210|The current transfer request is an invalid transfer request");
                        return "[FAIL]" + getEncryptStringCommon("210|The current transfer request is an invalid transfer request - ServerId : " + strServerId, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
                    }
                }
                // keymanager Monitoring 사용 시의 유효 업로드키인지 여부 분석 처리 종료

                String strNewFolderLocation = "";

                // 윈도우 환경의 네트워크 폴더인 경우와 이외의 리눅스 계열 환경의 경우는 '/'로 마지막 폴더 위치 추출
                if (strNewFileLocation.indexOf("\\\\") != 0)
                {
                    // The parent folder is the text before the last "/" for normal paths, or
                    // before the last backslash for a UNC path. A path with neither separator
                    // makes lastIndexOf return -1, and substring then throws.
                    strNewFolderLocation = strNewFileLocation.substring(0, strNewFileLocation.lastIndexOf("/"));
                }
                else
                {
                    // 윈도우 환경의 네트워크 폴더의 경우는 '\'로 Folder Location 추출
                    strNewFolderLocation = strNewFileLocation.substring(0, strNewFileLocation.lastIndexOf("\\"));
                }

                // 업로드 대상 폴더가 없으면 생성
                if (bNtlmUse)
                {
                    // A missing target folder is created here. The separate existence check that
                    // follows confirms the creation worked and fails with code 008 otherwise.
                    SmbFile fRealFilePath = new SmbFile(strNewFolderLocation, ntlmAuth);

                    if (!RaonFileUtils.getExist(fRealFilePath))
                    {
                        RaonFileUtils.execMakeFolder(fRealFilePath);
                    }
                }
                else
                {
                    File fRealFilePath = new File(strNewFolderLocation);

                    if (!RaonFileUtils.getExist(fRealFilePath))
                    {
                        RaonFileUtils.execMakeFolder(fRealFilePath);
                    }
                }

                // 업로드 폴더 존재 여부 검사
                if (bNtlmUse)
                {
                    SmbFile file = new SmbFile(strNewFolderLocation, ntlmAuth);

                    if (!RaonFileUtils.getExist(file))
                    {
                        logExec(hsEvent, settingVo, "ERROR", "Not found directory on server - NewFolderLocation : " + strNewFolderLocation);

                        return "[FAIL]" + getEncryptStringCommon("error|008|Not found directory on server", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
                    }
                }
                else
                {
                    File file = new File(strNewFolderLocation);

                    if (!RaonFileUtils.getExist(file))
                    {
                        logExec(hsEvent, settingVo, "ERROR", "Not found directory on server - NewFolderLocation : " + strNewFolderLocation);

                        return "[FAIL]" + getEncryptStringCommon("error|008|Not found directory on server", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
                    }
                }

                // Any non-empty k04 turns compression handling on, and the value is parsed with
                // Integer.parseInt at each use. Values below 10 buffer the whole data in memory
                // for a single decompression at the end, while 10 or higher writes the bytes as
                // they arrive.
                String k04_strCompressMode = (String) hmParameter.get("k04");
                boolean bCompressFlag = false;

                if (!RaonUtils.getNullOrEmpty(k04_strCompressMode))
                {
                    bCompressFlag = true;
                }

                // In PoC mode, the stored name becomes the PoC value plus the current extension,
                // placed after whichever separator comes last. "/", "\" and ".." are each replaced
                // by "_" first, so "a/../b" becomes "a_.._b" and then "a___b".
                if (bPocTestFlag)
                {
                    String strPocTestParameteValue = (String) hmParameter.get(settingVo.getPocTestParameterName());
                    strPocTestParameteValue = strPocTestParameteValue.replace("/", "_").replace("\\", "_").replace("..", "_");

                    String strExtension = RaonUtils.getFileExtensionEx(strNewFileLocation);

                    int iIndexTemp1 = strNewFileLocation.lastIndexOf("\\");
                    int iIndexTemp2 = strNewFileLocation.lastIndexOf("/");

                    if (iIndexTemp1 > iIndexTemp2)
                    {
                        strNewFileLocation = strNewFileLocation.substring(0, iIndexTemp1 + 1) + strPocTestParameteValue + strExtension;
                    }
                    else
                    {
                        strNewFileLocation = strNewFileLocation.substring(0, iIndexTemp2 + 1) + strPocTestParameteValue + strExtension;
                    }
                }

                logExec(hsEvent, settingVo, "INFO", "strFilePath : " + strNewFileLocation);

                objCustomError = null;

                // The input stream of this FilePart is read to its end by the copy loop below.
                // That has to finish before objParser can deliver the next form part for the
                // integrity check.
                FilePart filePart = (FilePart) hmParameter.get("objPart");
                boolean bRaonkEncoded = false;

                // 클라이언트에서 Base64 방식으로 보내는 헤더 정보 처리
                if (!RaonUtils.getNullOrEmpty(hsRequest.getHeader("RAONK-Encoded")))
                {
                    logExec(hsEvent, settingVo, "INFO", "Header : RAONK-Encoded - " + hsRequest.getHeader("RAONK-Encoded"));

                    // RAONK-Encoded 헤더값을 받으면 파일 저장 시 디코딩하여 저장하는 로직 수행
                    bRaonkEncoded = true;
                }

                // A non-empty strResultMessage after the copy marks the write as failed. bIsCancel
                // marks the IOException case, which changes how cleanup treats the input stream
                // and the partial file.
                String strResultMessage = "";
                boolean bIsCancel = false;

                String strSecret = "";
                // The HMAC key is the first 11 characters of the server version string, or of
                // secureKey when one was sent. substring(0, 11) throws on shorter text, and the
                // outer catch reports that as 500.
                strSecret = StaticVariables.strServerVersion.substring(0, 11);

                if (!RaonUtils.getNullOrEmpty((String) hmParameter.get("secureKey")))
                {
                    strSecret = ((String) hmParameter.get("secureKey")).substring(0, 11);
                }

                // k50 equal to "1" selects append mode. In append mode no cipher is created, and
                // each chunk is appended to the existing file exactly as received, after any
                // Base64 decoding.
                String k50_strUseAppendUpload = (String) hmParameter.get("k50");

                Cipher cipher = null;

                // Append Upload 모드가 아닌 경우 전달된 키를 복호화하여 ARIA 복호화 Cipher 준비
                if (RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) || !k50_strUseAppendUpload.equals("1"))
                {
                    // The provider is installed on every non-append request. A failure here is
                    // only logged; Cipher.getInstance with the name "JCAOS" then throws
                    // NoSuchProviderException if the provider is still not registered.
                    try
                    {
                        // JCAOS Provider 설치
                        JCAOSProvider.installProvider(false);
                    }
                    catch (Exception ex)
                    {
                        logExec(hsEvent, settingVo, "ERROR", "installProvider error - " + ex.toString());
                    }

                    String k54_strCipherKey = (String) hmParameter.get("k54");

                    // The unwrapped key blob must hold at least 32 bytes. Bytes 0 to 15 become the
                    // ARIA key and bytes 16 to 31 the IV, and a shorter blob makes
                    // System.arraycopy throw.
                    int keyLen = 16;
                    int ivLen = 16;
                    byte[] kmPri = null;

                    String strCustomEncryptKeyPath = settingVo.getCustomEncryptKeyPath();
                    String strCustomEncryptKeyString = settingVo.getCustomEncryptKeyString();

                    // The key file path takes priority over the key string. The string is turned
                    // into bytes with the platform's default charset, and if neither is set, kmPri
                    // stays null for the parsing below.
                    if (!RaonUtils.getNullOrEmpty(strCustomEncryptKeyPath))
                    {
                        kmPri = FileUtil.read(settingVo.getCustomEncryptKeyPath());
                    }
                    else if (!RaonUtils.getNullOrEmpty(strCustomEncryptKeyString))
                    {
                        kmPri = strCustomEncryptKeyString.getBytes();
                    }

                    String strPasswd = settingVo.getCustomEncryptPassword();

                    PKCS8PrivateKeyInfo priKey = null;

                    // With a password, the key data is treated as encrypted PKCS#8 and decrypted.
                    // Without one, it is parsed directly as an unencrypted PKCS#8 private key.
                    if (!RaonUtils.getNullOrEmpty(strPasswd))
                    {
                        PKCS8 pkcs8 = new PKCS8(strPasswd.getBytes());
                        priKey = pkcs8.decrypt(kmPri);
                    }
                    else
                    {
                        priKey = PKCS8PrivateKeyInfo.getInstance(kmPri);
                    }

                    // The OAEP cipher takes the private key's own algorithm name, with mode NONE.
                    // For an RSA key, for example, the transformation string is "RSA/NONE/OAEP".
                    cipher = Cipher.getInstance(priKey.getPrivateKey().getAlgorithm() + "/NONE/OAEP", "JCAOS");
                    cipher.init(Cipher.DECRYPT_MODE, priKey.getPrivateKey()); // OAEP 복호화 키 초기화

                    // k54 is hex text. Hex.decode turns it into the wrapped key bytes, and update
                    // followed by doFinal unwraps them into keyData.
                    byte[] cipherKey = Hex.decode(k54_strCipherKey);
                    cipher.update(cipherKey); // OAEP 복호화

                    byte[] keyData = cipher.doFinal();

                    byte[] symKey = new byte[keyLen];
                    byte[] symIv = new byte[ivLen];

                    System.arraycopy(keyData, 0, symKey, 0, keyLen); // 대칭키
                    System.arraycopy(keyData, keyLen, symIv, 0, ivLen); // IV

                    SecretKey key = new SecretKeySpec(symKey, "ARIA");
                    IvParameterSpec iv = new IvParameterSpec(symIv);

                    // The same variable is reused for ARIA in CBC mode with PKCS5 padding. No
                    // provider is named, so the lookup uses whichever registered provider offers
                    // ARIA.
                    cipher = Cipher.getInstance("ARIA" + "/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, key, iv);
                }

                String k03_strFileDateIntegrity = (String) hmParameter.get("k03");

                Mac sha256_HMAC = null;

                // The HMAC is computed only when k03 equals "1". It covers the bytes actually
                // written (decrypted and, where applicable, decompressed), not the bytes received.
                if (!RaonUtils.getNullOrEmpty(k03_strFileDateIntegrity) && k03_strFileDateIntegrity.equals("1"))
                {
                    sha256_HMAC = Mac.getInstance("HmacSHA256");

                    SecretKeySpec secretKeySpecyIntegrity = new SecretKeySpec(strSecret.getBytes("UTF-8"), "HmacSHA256");
                    sha256_HMAC.init(secretKeySpecyIntegrity);
                }

                String strHashMac = "";
                SmbRandomAccessFile sraf = null;
                RandomAccessFile raf = null;
                SmbFileOutputStream sfos = null;
                FileOutputStream fos = null;
                Base64InputStream b64in = null;
                BufferedInputStream bin = null;
                BufferedOutputStream bout = null;

                // SMB writes go to an SmbRandomAccessFile in non-append mode and to an
                // SmbFileOutputStream in append mode. Local writes always pass through bout, which
                // in non-append mode wraps a FileOutputStream sharing the RandomAccessFile's file
                // descriptor.
                if (bNtlmUse)
                {
                    SmbFile file = new SmbFile(strNewFileLocation, ntlmAuth);

                    // Append Upload
                    if (!RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) && k50_strUseAppendUpload.equals("1"))
                    {
                        sfos = new SmbFileOutputStream(file, true);
                    }
                    else
                    {
                        sraf = new SmbRandomAccessFile(file, "rw");
                    }
                }
                else
                {
                    File file = new File(strNewFileLocation);

                    // Append Upload
                    if (!RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) && k50_strUseAppendUpload.equals("1"))
                    {
                        fos = new FileOutputStream(file, true);
                    }
                    else
                    {
                        raf = new RandomAccessFile(file, "rw");
                        fos = new FileOutputStream(raf.getFD());
                    }

                    bout = new BufferedOutputStream(fos);
                }

                // Receives data only when the compress mode is below 10, so the whole data is held
                // in memory until the single decompression after the loop.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                byte[] buffer = new byte[StaticVariables.iBufferSize];

                int iBufferLength = StaticVariables.iBufferSize;                                                     		// buffer 길이
                byte[] cipherBuffer = null;

                if (cipher != null)
                {
                    // Sets only the initial size. Inside the loop the variable is replaced by
                    // whatever each cipher.update call returns.
                    cipherBuffer = new byte[cipher.getOutputSize(iBufferLength)];                                                        	// 암/복호화의 경우 버퍼에 대한 Output 사이즈 계산 함수
                }

                try
                {
                    // Any non-empty RAONK-Encoded header switches on Base64 decoding. Decoding
                    // happens while the data is read, so the rest of the loop sees only decoded
                    // bytes.
                    if (bRaonkEncoded)
                    {
                        // Base64로 인코딩된 데이터는 디코딩하며 읽음
                        b64in = new Base64InputStream(filePart.getInputStream());
                        bin = new BufferedInputStream(b64in);
                    }
                    else
                    {
                        bin = new BufferedInputStream(filePart.getInputStream());
                    }

                    int iReadBytes = 0;
                    int iCipherBytes = 0;

                    // Each pass reads up to iBufferSize bytes until read returns -1. Short reads
                    // are handled by copying exactly iReadBytes bytes into a new array before the
                    // bytes are used.
                    iReadBytes = bin.read(buffer, 0, iBufferLength);

                    while (iReadBytes != -1)
                    {
                        // Append Upload
                        if (!RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) && k50_strUseAppendUpload.equals("1"))
                        {
                            // buffer 배열값 복사
                            byte[] readBuffer = new byte[iReadBytes];
                            System.arraycopy(buffer, 0, readBuffer, 0, iReadBytes);

                            buffer = null;
                            buffer = readBuffer;

                            iReadBytes = buffer.length;

                            // 압축 모드인 경우 메모리에 모은 뒤 한번에 압축 해제
                            if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10)
                            {
                                // While data is being buffered for decompression, the HMAC is not
                                // updated. It is computed once, over the decompressed output,
                                // after the loop.
                                baos.write(buffer, 0, iReadBytes);
                            }
                            else
                            {
                                if (bNtlmUse)
                                {
                                    sfos.write(buffer, 0, iReadBytes);
                                }
                                else
                                {
                                    bout.write(buffer, 0, iReadBytes);
                                }

                                if (sha256_HMAC != null)
                                {
                                    sha256_HMAC.update(buffer, 0, iReadBytes);
                                }
                            }

                            // The exact-size copy above replaced the full-size buffer, so a fresh
                            // full-size array is needed here. Without it, the next read of
                            // iBufferLength bytes into a shorter array would throw
                            // IndexOutOfBoundsException.
                            buffer = new byte[StaticVariables.iBufferSize];
                        }
                        else
                        {
                            // buffer 배열값 복사
                            byte[] readBuffer = new byte[iReadBytes];
                            System.arraycopy(buffer, 0, readBuffer, 0, iReadBytes);

                            // Cipher Text 값 초기화
                            cipherBuffer = null;

                            // update returns null when the input does not complete an ARIA block
                            // of 16 bytes. The null is replaced by an empty array so the writes
                            // and HMAC update below still work with a length of 0.
                            cipherBuffer = cipher.update(readBuffer);                                                                  // 복호화 Update
                            if (cipherBuffer == null)
                            {
                                cipherBuffer = new byte[0];
                            }

                            iCipherBytes = cipherBuffer.length;

                            if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10)
                            {
                                baos.write(cipherBuffer, 0, iCipherBytes);
                            }
                            else
                            {
                                if (bNtlmUse)
                                {
                                    // SMB writes go directly to the random-access file at its
                                    // current position. That position starts at 0 and advances
                                    // with each write, so the chunks land in order.
                                    sraf.write(cipherBuffer, 0, iCipherBytes);
                                }
                                else
                                {
                                    bout.write(cipherBuffer, 0, iCipherBytes);
                                }

                                if (sha256_HMAC != null)
                                {
                                    sha256_HMAC.update(cipherBuffer, 0, iCipherBytes);
                                }
                            }
                        }

                        iReadBytes = bin.read(buffer, 0, iBufferLength);
                    }

                    // In non-append mode, doFinal releases the last block and strips the PKCS5
                    // padding. A wrong key or damaged data usually throws here, which lands in the
                    // generic catch with code 500.
                    if (RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) || !k50_strUseAppendUpload.equals("1"))
                    {
                        // 복호화 Final
                        // Cipher Text 값 초기화
                        cipherBuffer = null;

                        cipherBuffer = cipher.doFinal();

                        iCipherBytes = cipherBuffer.length;

                        if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10)
                        {
                            baos.write(cipherBuffer, 0, iCipherBytes);
                        }
                        else
                        {
                            if (bNtlmUse)
                            {
                                sraf.write(cipherBuffer, 0, iCipherBytes);
                            }
                            else
                            {
                                bout.write(cipherBuffer, 0, iCipherBytes);

                                bout.flush();
                            }

                            if (sha256_HMAC != null)
                            {
                                sha256_HMAC.update(cipherBuffer, 0, iCipherBytes);
                            }
                        }
                    }

                    // Modes "1", "2" and "3" select inflate, GZip and Zip decompression of the
                    // whole buffered data. The result is written once, and it is the only input to
                    // the HMAC in this mode.
                    if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10)
                    {
                        byte[] decompressBuffer = null;

                        if (k04_strCompressMode.equals("1"))
                        {
                            decompressBuffer = decompressByteArrayInflate(hsEvent, settingVo, baos.toByteArray());
                        }
                        else if (k04_strCompressMode.equals("2"))
                        {
                            decompressBuffer = decompressByteArrayGZip(hsEvent, settingVo, baos.toByteArray());
                        }
                        else if (k04_strCompressMode.equals("3"))
                        {
                            decompressBuffer = decompressByteArrayZip(hsEvent, settingVo, baos.toByteArray());
                        }

                        int iDecompressBytes = decompressBuffer.length;

                        if (bNtlmUse)
                        {
                            sraf.write(decompressBuffer, 0, iDecompressBytes);
                        }
                        else
                        {
                            bout.write(decompressBuffer, 0, iDecompressBytes);
                        }

                        if (sha256_HMAC != null)
                        {
                            sha256_HMAC.update(decompressBuffer, 0, iDecompressBytes);
                        }

                        decompressBuffer = null;
                    }

                }
                catch (IOException ex)
                {
                    // 전송 중단 처리
                    bIsCancel = true;

                    // An IOException during the copy is treated as the client aborting. In
                    // compressed mode, System.gc only asks the JVM to reclaim the large in-memory
                    // buffer.
                    if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10)
                    {
                        System.gc();
                    }

                    logExec(hsEvent, settingVo, "ERROR", "Cancel - unexpected end of part");

                    // Code 777 marks the abort. Because bIsCancel is set, the partial file is kept
                    // and the multipart input stream is left open.
                    strResultMessage = "[FAIL]" + getEncryptStringCommon("777|Unexpected end of part", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
                }
                catch (Exception ex)
                {
                    logExec(hsEvent, settingVo, "ERROR", "Error : " + ex.toString());

                    // Any other failure, including a decryption or decompression error, is
                    // reported as code 500 with the exception text. In non-append mode it also
                    // leads to deletion of the partial file below.
                    strResultMessage = "[FAIL]" + getEncryptStringCommon("500|" + ex.toString(), (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
                }
                finally
                {
                    // Streams are closed in the reverse order of wrapping: bout, then fos, then
                    // raf. This lets buffered bytes reach the shared file descriptor before it is
                    // closed.
                    if (bNtlmUse)
                    {
                        if (!RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) && k50_strUseAppendUpload.equals("1"))
                        {
                            sfos.close();
                        }
                        else
                        {
                            sraf.close();
                        }
                    }
                    else
                    {
                        // BufferedOutputStream 닫기
                        bout.close();

                        // FileOutputStream
                        fos.close();

                        if (RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) || !k50_strUseAppendUpload.equals("1"))
                        {
                            raf.close();
                        }
                    }

                    if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10)
                    {
                        // The in-memory buffer is released only in compressed mode, because only
                        // that mode filled it.
                        baos.close();
                        baos = null;
                    }

                    // 중단된 경우 입력 스트림은 닫지 않음
                    if (!bIsCancel)
                    {
                        bin.close();
                    }

                    if (bRaonkEncoded)
                    {
                        // The Base64 stream is closed in every encoded case, including after an
                        // abort.
                        b64in.close();
                    }

                    buffer = null;
                    cipherBuffer = null;
                }

                // On failure, the partial file is deleted except after an abort or in append mode,
                // where the file is left as it is.
                if (!RaonUtils.getNullOrEmpty(strResultMessage))
                {
                    if (!bIsCancel && (RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) || !k50_strUseAppendUpload.equals("1")))
                    {
                        if (bNtlmUse)
                        {
                            RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
                        }
                        else
                        {
                            RaonFileUtils.execDelete(new File(strNewFileLocation));
                        }
                    }

                    return strResultMessage;
                }

                // 전송 전 파일 데이터의 HMAC 값과 비교
                if (sha256_HMAC != null)
                {
                    {
                        // The integrity value is expected as the next multipart part after the
                        // file, so it can be read only once the file stream has been consumed
                        // above. If no further part exists, no comparison is made. A file part in
                        // that position fails the ParamPart cast and ends in the outer catch.
                        MultipartParser parser = (MultipartParser) hmParameter.get("objParser");

                        Part part = parser.readNextPart();
                        if (part != null) {
                            ParamPart paramPart = (ParamPart) part;

                            String strFormDataIntegrity = paramPart.getStringValue();
                            logExec(hsEvent, settingVo, "INFO", "strFormDataIntegrity : " + strFormDataIntegrity);

                            StringBuffer hashString = new StringBuffer();

                            // HMAC 최종 바이트 배열
                            byte[] hashByte = sha256_HMAC.doFinal();
                            int hashLength = hashByte.length;

                            for (int i = 0; i < hashLength; i++)
                            {
                                // Each byte becomes two lowercase hex digits. Adding 0x100 forces
                                // three digits, and the leading "1" is dropped: byte 0x0a gives 10
                                // + 256 = 266, which is "10a" in hex and becomes "0a".
                                hashString.append(Integer.toString((hashByte[i] & 0xff) + 0x100, 16).substring(1));
                            }

                            strHashMac = hashString.toString();
                            logExec(hsEvent, settingVo, "INFO", "strHashMac : " + strHashMac);

                            // HMAC 값이 다른 경우 업로드 취소 및 생성된 파일 삭제 처리
                            if (!strHashMac.equals(strFormDataIntegrity))
                            {
                                if (bNtlmUse)                           // NTLM
                                {
                                    RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
                                }
                                else                                    // NTLM 미사용
                                {
                                    RaonFileUtils.execDelete(new File(strNewFileLocation));
                                }

                                String strErrorMessage = "";

                                if (!strHashMac.equals(strFormDataIntegrity))
                                {
                                    strErrorMessage = "File data before transfer and file data after transfer do not match";
                                }

                                logExec(hsEvent, settingVo, "ERROR", "Error : " + strErrorMessage);

                                // The comparison is case-sensitive, so the sent value must be
                                // lowercase hex like the string built above. The saved file has
                                // already been deleted when code 014 is returned.
                                strResultMessage = "[FAIL]" + getEncryptStringCommon("014|" + strErrorMessage, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);

                                return strResultMessage;
                            }
                        }
                    }
                }

                logExec(hsEvent, settingVo, "INFO", "File Save OK");
            }

            // A physical path takes precedence over a virtual one. If neither is set, the response
            // path stays an empty string.
            String strPhysicalPath = settingVo.getPhysicalPath();
            String strVirtualPath = settingVo.getVirtualPath();

            // 업로드된 파일 존재 여부 검사
            if (bNtlmUse)
            {
                // This check also runs when writing was skipped, so a skipped upload succeeds only
                // if a file already exists at the path.
                SmbFile file = new SmbFile(strNewFileLocation, ntlmAuth);

                if (RaonUtils.getNullOrEmpty(strNewFileLocation) || !RaonFileUtils.getExist(file))
                {
                    logExec(hsEvent, settingVo, "ERROR", "Uploaded file does not exist - NewFileLocation : " + strNewFileLocation);

                    return "[FAIL]" + getEncryptStringCommon("015|Uploaded file does not exist", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
                }
            }
            else        // not ntlm
            {
                File file = new File(strNewFileLocation);

                if (RaonUtils.getNullOrEmpty(strNewFileLocation) || !RaonFileUtils.getExist(file))
                {
                    logExec(hsEvent, settingVo, "ERROR", "Uploaded file does not exist - NewFileLocation : " + strNewFileLocation);

                    return "[FAIL]" + getEncryptStringCommon("015|Uploaded file does not exist", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
                }
            }

            logExec(hsEvent, settingVo, "INFO", "End Start");

            logExec(hsEvent, settingVo, "INFO", "strNewFileLocation : " + strNewFileLocation);

            objCustomError = null;

            String strResponseFileServerPath = "";                                                          // 클라이언트로 전달되는 파일 경로 (사용자 이벤트에서 변경 가능)
            String sTempResponseText = "";

            // 윈도우 네트워크 경로를 UI에 정상적으로 전달하기 위한 처리
            if (settingVo.getUseUploadOsPath() && StaticVariables.strPathChar.equals("\\"))
            {
                // With UseUploadOsPath on a backslash platform, the location is converted back
                // into backslash form for the reply. All file operations above have already used
                // the normalised path.
                strNewFileLocation = getBackslashReplace(strNewFileLocation);
            }

            if (!RaonUtils.getNullOrEmpty(strPhysicalPath))
            {
                logExec(hsEvent, settingVo, "INFO", "PhysicalPath Upload");

                strResponseFileServerPath = strNewFileLocation;                                     // UI에 전달되는 실제 업로드된 경로

                logExec(hsEvent, settingVo, "INFO", "responseFileServerPath : " + strResponseFileServerPath);
            }
            else if (!RaonUtils.getNullOrEmpty(strVirtualPath))
            {
                logExec(hsEvent, settingVo, "INFO", "VirtualPath Upload");

                String strContextPath;

                if (strVirtualPath.endsWith("/"))
                {
                    // The trailing "/" is removed so that joining the virtual path with the
                    // remainder below does not produce a double slash.
                    strVirtualPath = strVirtualPath.substring(0, strVirtualPath.length() - 1);
                }

                // 서버의 Root Path를 구하는 부분
                String strRealVirtualPath = hsRequest.getSession().getServletContext().getRealPath(strVirtualPath);

                // 현재 newFileLocation은 서버의 물리적 경로이고 UI에서는 가상경로가 제공되도록 처리함

                // Windows에서 \와 /를 일치시키기 위한 처리
                strRealVirtualPath = strRealVirtualPath.replaceAll("\\\\", "/");
                strResponseFileServerPath = strNewFileLocation.replaceAll("\\\\", "/");

                // 가상 경로로 변환하기 위해 물리 경로를 uploadPath에서 replace 처리
                strResponseFileServerPath = strVirtualPath + strResponseFileServerPath.replace(strRealVirtualPath, "");

                logExec(hsEvent, settingVo, "INFO", "responseFileServerPath : " + strResponseFileServerPath);

                strContextPath = settingVo.getContextPath();

                String strMakeContextpath = "";

                // An empty context path leaves the virtual response path exactly as built above.
                if (!strContextPath.equals(""))
                {
                    logExec(hsEvent, settingVo, "INFO", "responseFileServerPath(Context Path-Y-Pre) : " + strResponseFileServerPath);

                    // Context Path 앞뒤에 '/'가 붙도록 보장
                    if (strContextPath.indexOf("/") == 0)
                    {
                        strMakeContextpath = strContextPath;
                    }
                    else
                    {
                        strMakeContextpath = "/" + strContextPath;
                    }

                    if (strContextPath.lastIndexOf("/") != strContextPath.length() - 1)
                    {
                        strMakeContextpath += "/";
                    }

                    // The context path is given a leading and a trailing "/", and the response
                    // path's own first character is dropped before joining. For example, context
                    // "app" becomes "/app/", and "/upload/sub/a.txt" becomes
                    // "/app/upload/sub/a.txt".
                    strResponseFileServerPath = strMakeContextpath + strResponseFileServerPath.substring(1, strResponseFileServerPath.length());

                    logExec(hsEvent, settingVo, "INFO", "responseFileServerPath(Context Path-Y-After) : " + strResponseFileServerPath);
                }
                else
                {
                    logExec(hsEvent, settingVo, "INFO", "responseFileServerPath(Context Path-N-After) : " + strResponseFileServerPath);
                }
            }

            String strResponseCustomValue = "";

            String k06_strHashExtract = (String) hmParameter.get("k06");
            String strHashValue = "";

            // A non-empty k06 other than "0" asks for a hash. A client-supplied k25 value is used
            // as it is; otherwise hashValueExtract reads the saved file using k06 and secureKey,
            // or an empty key when none was sent.
            if (!RaonUtils.getNullOrEmpty(k06_strHashExtract) && !k06_strHashExtract.equals("0"))
            {
                // Hash값이 전달된 경우 직접 추출하지 않음
                strHashValue = (String) hmParameter.get("k25");

                if (RaonUtils.getNullOrEmpty(strHashValue))
                {
                    String strHashKey = "";

                    if (!RaonUtils.getNullOrEmpty((String) hmParameter.get("secureKey")))
                    {
                        strHashKey = (String) hmParameter.get("secureKey");
                    }

                    strHashValue = hashValueExtract(hsEvent, settingVo, strNewFileLocation, k06_strHashExtract, strHashKey);
                }
            }

            // 사용자 이벤트 : afterUploadEvent
            if (hsEvent != null)
            {
                try
                {
                    EventVo parameterVo = new EventVo();

                    parameterVo.setUpload(settingVo.getUpload());
                    parameterVo.setRequest(hsRequest);
                    parameterVo.setResponse(hsResponse);
                    parameterVo.setNewFileLocation(strNewFileLocation);
                    parameterVo.setResponseFileServerPath(strResponseFileServerPath);           // 이벤트에서 경로 변경 시 사용되는 변수
                    parameterVo.setCustomValue(k21_strCustomValue);
                    parameterVo.setFileIndex(k20_strFileIndex);
                    parameterVo.setCustomObject(settingVo.getCustomObject());
                    parameterVo.setOriginalFileName(strOriginalFileName);
                    parameterVo.setGuid(k12_strGuid);
                    parameterVo.setHashValue(strHashValue);

                    if (bNtlmUse)
                    {
                        // The reported size is measured from the stored file, so it reflects the
                        // decrypted and decompressed data rather than the transferred bytes.
                        parameterVo.setFileSize(Long.toString(RaonFileUtils.getSize(new SmbFile(strNewFileLocation, ntlmAuth))));
                    }
                    else
                    {
                        parameterVo.setFileSize(Long.toString(RaonFileUtils.getSize(new File(strNewFileLocation))));
                    }

                    String k49_strUseCustomEncrypt = (String) hmParameter.get("k49");

                    // Only when k49 is "2" does the hook receive the k54 value.
                    if (!RaonUtils.getNullOrEmpty(k49_strUseCustomEncrypt) && k49_strUseCustomEncrypt.equals("2"))
                    {
                        String k54_strCipherKey = (String) hmParameter.get("k54");
                        parameterVo.setCipherKey(k54_strCipherKey);
                    }

                    parameterVo.setShareValue(strShareValue);

                    hsEvent.afterUploadEventExec(parameterVo);

                    strResponseFileServerPath = parameterVo.getResponseFileServerPath();            // 이벤트에서 경로 변경 시 적용되는 처리

                    // 업로드 경로 암호화 처리
                    boolean bPathEncrypt = parameterVo.getPathEncrypt();

                    // For example, "/upload/sub/a.txt" gives the name "a.txt", and the reply path
                    // becomes getEncryptString of the full path plus "/a.txt|". A path with no
                    // separator leaves the name empty.
                    if (bPathEncrypt)
                    {
                        String strResponseFileName = "";

                        // 사용자 입력 값 중에 '/'가 들어갈 수 있으므로 '/', '\' 순서로 파일명 추출
                        int iTempIndex1 = strResponseFileServerPath.lastIndexOf("/");
                        int iTempIndex2 = strResponseFileServerPath.lastIndexOf("\\");

                        if (iTempIndex1 != -1 && iTempIndex1 > iTempIndex2)
                        {
                            strResponseFileName = strResponseFileServerPath.substring(iTempIndex1 + 1);
                        }
                        else if (iTempIndex2 != -1 && iTempIndex2 > iTempIndex1)
                        {
                            strResponseFileName = strResponseFileServerPath.substring(iTempIndex2 + 1);
                        }

                        // 암호화된 경로/파일 이름|
                        strResponseFileServerPath = RAONKHandler.getEncryptString(strResponseFileServerPath) + "/" + strResponseFileName + "|";
                    }

                    strResponseCustomValue = parameterVo.getResponseCustomValue();
                    // A custom error set here turns the reply into "[FAIL]", but the saved file is
                    // not removed by this method.
                    objCustomError = parameterVo.getCustomError();
                }
                catch (Exception ex)
                {
                    logExec(hsEvent, settingVo, "ERROR", "afterUploadEvent Exception : " + ex.toString());
                    sTempResponseText = "100|afterUploadEvent Exception : " + ex.getMessage();
                    return "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
                }
            }

            if (objCustomError != null)
            {
                sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();

                logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);

                sTempResponseText = "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
            }
            else
            {
                // RemoveUploadedFileExtension 설정 시 확장자 제거
                if (settingVo.getRemoveUploadedFileExtension())
                {
                    // The on-disk name finally loses its extension: fileMove renames, for example,
                    // "/up/a.txt" to "/up/a". The response path is trimmed separately, at its own
                    // last dot.
                    String strTemp = strNewFileLocation;

                    // 확장자 제거
                    int iExtensionGubun = strTemp.lastIndexOf(".");

                    if (iExtensionGubun > -1)
                    {
                        strTemp = strTemp.substring(0, iExtensionGubun);

                        // 파일명 변경
                        RaonFileUtils.fileMove(strNewFileLocation, strTemp, true);

                        strNewFileLocation = strTemp;

                        strTemp = strResponseFileServerPath;

                        // afterUploadEvent에서 수정된 경로에서도 확장자 제거
                        iExtensionGubun = strTemp.lastIndexOf(".");

                        if (iExtensionGubun > -1)
                        {
                            strResponseFileServerPath = strTemp.substring(0, iExtensionGubun);
                        }
                    }
                }

                // 클라이언트에게 리턴할 업로드 문자열을 구성
                sTempResponseText = strOriginalFileName + ":" + strResponseFileServerPath + StaticVariables.strFormfeed + strResponseCustomValue;

                // Hash값 앞에 추가되는 부분
                if (!RaonUtils.getNullOrEmpty(k06_strHashExtract) && !k06_strHashExtract.equals("0"))
                {
                    sTempResponseText = strHashValue + "::" + sTempResponseText;
                }

                // For example, the final text is "h1::a.txt:/upload/a.txt", followed by
                // StaticVariables.strFormfeed and the custom value. The hash part is present only
                // when hashing is on, and the whole text is encrypted and prefixed with "[OK]".
                sTempResponseText = "[OK]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);

                logExec(hsEvent, settingVo, "INFO", "File upload OK");
            }

            return sTempResponseText;
        }
        catch (Exception ex)
        {
            // 스택 프래임 정보 설정
            StackTraceElement[] stackFrame = ex.getStackTrace();
            String strAddClassInfo = "";

            // Up to three stack frames are logged in the order 2, 1, 0, each as class, method and
            // line number, to locate where inside the helpers the exception started.
            if (stackFrame.length > 0)
            {
                if (stackFrame.length > 2)
                {
                    strAddClassInfo += stackFrame[2].getClassName() + " " + stackFrame[2].getMethodName() + " line:" + stackFrame[2].getLineNumber();
                }

                if (stackFrame.length > 1)
                {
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
            }

            logExec(hsEvent, settingVo, "ERROR", "Integrated Upload Request For Custom Encrypt Error - " + strAddClassInfo + " - " + ex.toString());

            // The outer failure always uses code 500 and carries the exception message, which may
            // be null.
            return "[FAIL]" + getEncryptStringCommon("500|Integrated Upload Request For Custom Encrypt Error Exception : " + ex.getMessage(), (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
        }
    }


}
