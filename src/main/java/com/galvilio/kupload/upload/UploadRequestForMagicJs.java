/*
 * Takes one upload request whose file body is hex text, optionally Base64-wrapped and, outside
 * append mode, encrypted with a symmetric key the client sends wrapped with RSA; it writes the
 * decoded bytes to a local or SMB target and returns an [OK] or [FAIL] response string. Run first
 * checks the validity token, the transfer key file and the guid. It then resolves the target,
 * through beforeUploadEvent when k23 is "1" and from the client's k26 path otherwise. Next it
 * streams the FilePart from the parameter map through hex decoding, decryption and decompression
 * into that target, optionally keeping an HMAC-SHA256 over the bytes written. Finally it either
 * finishes a k23 "1" upload with limits, afterUploadEvent and a server path, or checks the HMAC
 * against the part that follows and answers [OK]. All request state comes from the constructor
 * fields, so one instance serves one call to Run.
 */
package com.galvilio.kupload.upload;

import com.dreamsecurity.jcaos.pkcs.PKCS8;
import com.dreamsecurity.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.dreamsecurity.jcaos.util.FileUtil;
import com.dreamsecurity.jcaos.util.encoders.Base64;
import com.dreamsecurity.jcaos.util.encoders.Hex;
import com.dreamsecurity.magiclinehub.MagicLineHubAPI;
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
import com.galvilio.kupload.util.FileExtensionDetector;
import com.galvilio.kupload.util.RaonFileUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;
import jcifs.smb.SmbRandomAccessFile;

/**
 * Gets logging, path checks, temp-folder lookup, decompression, hashing and response encryption
 * from CommonUtils, and adds a single entry point, Run, that drives one upload request from
 * validation to response.
 */
public class UploadRequestForMagicJs extends CommonUtils {
    /**
     * Servlet request the upload arrives on; Run reads headers from it, uses its session for
     * virtual path resolution, and passes it to getResponseString and both upload events.
     */
    private HttpServletRequest hsRequest = null;
    /**
     * Servlet response; Run only adds the X-raon-err header to it and hands it to the upload event
     * handlers, and never writes the body itself.
     */
    private HttpServletResponse hsResponse = null;
    /**
     * Event handler for beforeUploadEvent and afterUploadEvent; when it is null both event steps
     * are skipped, and it is also passed to every logExec call.
     */
    private EventClass hsEvent = null;
    /**
     * Server configuration read throughout Run: paths, NTLM share settings, monitor and validation
     * switches, custom encryption key settings and hash-check options.
     */
    private SettingVo settingVo = null;
    /**
     * Request parameters parsed by the caller, keyed by short codes such as k12 (guid) and k26
     * (target path). The caller also stores the FilePart under objPart and the MultipartParser
     * under objParser. Run edits k12 and k15 in place when a PoC test value is present.
     */
    private HashMap<String, Object> hmParameter = null;

    /**
     * Only stores the five arguments; nothing is validated until Run, so a null parameter map or
     * setting object fails only when Run first reads it.
     */
    public UploadRequestForMagicJs(HttpServletRequest pRequest, HttpServletResponse pResponse, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter) {

        this.hsRequest = pRequest;
        this.hsResponse = pResponse;
        this.hsEvent = pEvent;
        this.settingVo = pSettingVo;
        this.hmParameter = pParameter;

    }

    /**
     * True when the name has no slash or backslash and is not "." or "..", so it cannot leave the
     * folder it is joined to: "abc" passes, while "a/b", "..\x" and ".." fail.
     */
    private static boolean isPlainFileName(String strName) {
        return strName.indexOf('/') == -1 && strName.indexOf('\\') == -1
                && !strName.equals("..") && !strName.equals(".");
    }

    /**
     * Returns the response text built by getResponseString. Each validation failure returns early
     * with "[FAIL]" plus an encrypted "code|message", and any exception not handled inside ends in
     * the outer catch with code 500. secureMode and secureKey are read again from the parameter
     * map at each failure point.
     */
    public String Run() throws Exception {
        try {

            // krv is a validity deadline sent by the client; when present it must be a decimal
            // number comparable with getDateUTC, or Long.parseLong throws and the outer catch
            // answers 500.
            String krv_strRequestValidation = (String) this.hmParameter.get("krv");

            // Only a request that carries krv gets the User-Agent and deadline checks; a request
            // without it passes only when forced validation is off.
            if (!RaonUtils.getNullOrEmpty(krv_strRequestValidation)) {
                String strUserAgent = hsRequest.getHeader("User-Agent");
                // In the "agent" runtime the request must come from the agent client, so a missing
                // User-Agent is rejected at once with code 400.
                if (this.settingVo.getRuntimes().equals("agent")) {
                    if (RaonUtils.getNullOrEmpty(strUserAgent)) {
                        //Send error
                        logExec(hsEvent, this.settingVo, "ERROR", "UserAgent Check - strUserAgent : " + strUserAgent +
                                " , strRequestValidation : " + krv_strRequestValidation);
                        return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, "[FAIL]"
                                + this.getEncryptStringCommon("400|Upload request validation failed"
                                , (String) this.hmParameter.get("secureMode")
                                , (String) this.hmParameter.get("secureKey")
                                , true));

                    } else {

                        // The upper-cased User-Agent must begin with the fixed agent token
                        // (indexOf must be 0, not merely found), or the request is refused with
                        // code 400.
                        if (strUserAgent.toUpperCase().indexOf("RAONKDEXT5") != 0) {
                            //Send error
                            logExec(hsEvent, this.settingVo, "ERROR", "UserAgent Check - strUserAgent : " + strUserAgent +
                                    " , strRequestValidation : " + krv_strRequestValidation);
                            return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, "[FAIL]"
                                    + this.getEncryptStringCommon("400|Upload request validation failed", (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true));
                        }

                    }
                }

                // The deadline and the current UTC date are compared as plain longs, so both must
                // use the same digit layout. For example, a krv of 20 against a current value of
                // 21 is expired and returns 401.
                String strNowDate = CommonUtils.getDateUTC();
                if (Long.parseLong(krv_strRequestValidation) < Long.parseLong(strNowDate)) {
                    //Send error
                    logExec(hsEvent, this.settingVo, "ERROR", "Request Validation Check - strRequestValidation : "
                            + krv_strRequestValidation + " , strNowDate : " + strNowDate);
                    return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, "[FAIL]"
                            + this.getEncryptStringCommon("401|Upload request validation failed"
                            , (String) this.hmParameter.get("secureMode")
                            , (String) this.hmParameter.get("secureKey")
                            , true));
                }
            } else {
                // Validation
                if (this.settingVo.getUseForceRequestValidation()) {
                    //Send error
                    logExec(hsEvent, this.settingVo, "ERROR", "Request Validation Server Force - strRequestValidation : "
                            + krv_strRequestValidation);
                    return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, "[FAIL]"
                            + this.getEncryptStringCommon("402|Upload request validation failed"
                            , (String) this.hmParameter.get("secureMode")
                            , (String) this.hmParameter.get("secureKey")
                            , true));
                }
            }

            String strPathChar = "";
            boolean bNtlmUse = false;
            NtlmPasswordAuthentication ntlmAuth = null;


            // These three settings choose between local java.io files and jcifs SmbFile paths for
            // every file operation below; ntlmAuth is only used when bNtlmUse is true.
            strPathChar = this.settingVo.getPathChar();
            bNtlmUse = this.settingVo.getNtlmUse();
            ntlmAuth = this.settingVo.getNtlmAuth();


            //Common Settings
            String strShareValue = "";
            // Root for the per-guid temp folders and for the monitor validation key folders built
            // below.
            String strTempPath = this.settingVo.getTempPath();

            // Monitor Use Setting
            if (this.settingVo.getUseMonitor()) {

                // A blank server id falls back to "[basic]", unless the monitor database class can
                // be loaded and MonitorGetServerId supplies a non-empty id.
                String strServerId = this.settingVo.getMonitorServerId();
                if (RaonUtils.getNullOrEmpty(strServerId)) {
                    strServerId = "[basic]";
                    try {
                        // Class.forName works as a presence probe: if the monitor DB class is
                        // missing, ClassNotFoundException keeps "[basic]" instead of failing the
                        // upload.
                        Class monitorDBManagerClass = Class.forName("com.galvilio.kupload.monitor.db.DBManager");
                        if (monitorDBManagerClass != null) {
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
                } else {
                    // Either placeholder spelling is replaced by the local host name, and a lookup
                    // failure falls back to "[basic]".
                    if (strServerId.equals("[hostname]") || strServerId.equals("#hostname#")) {
                        try {
                            strServerId = InetAddress.getLocalHost().getHostName();
                        } catch (Exception e) {
                            strServerId = "[basic]";
                        }
                    }
                }

                String strTransferId = (String) this.hmParameter.get("km00");
                // Builds the folder and file names from the server id and transfer id. With temp
                // "/t", separator "/", server "s1" and transfer "x9", the folder is "/t/s1.x9" and
                // the file is "/t/s1.x9/s1.x9" plus strTempSuffix.
                String strValidKeyFolderPath = strTempPath + strPathChar + strServerId + "." + strTransferId;
                String strValidKeyFilePath = strValidKeyFolderPath + strPathChar + strServerId + "." + strTransferId + StaticVariables.strTempSuffix;

                // Existence is checked with the SMB or local file type, whichever bNtlmUse
                // selects; a missing key file answers 210 and also sets the X-raon-err header for
                // the client.
                if ((bNtlmUse && !RaonFileUtils.getExist(new SmbFile(strValidKeyFilePath, ntlmAuth))) || (!bNtlmUse && !RaonFileUtils.getExist(new File(strValidKeyFilePath)))) {
                    logExec(hsEvent, this.settingVo, "ERROR", "The current transfer request is an invalid transfer request - ServerId : " + strServerId + ", TrasnferId : " + strTransferId);
                    this.hsResponse.addHeader("X-raon-err", "210|The current transfer request is an invalid transfer request");
                    return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, "[FAIL]"
                            + this.getEncryptStringCommon("210|The current transfer request is an invalid transfer request - ServerId : " + strServerId
                            , (String) this.hmParameter.get("secureMode")
                            , (String) this.hmParameter.get("secureKey")
                            , true));
                }
            }

            //HTML4
            String k23_strHtml4Flag = (String) this.hmParameter.get("k23");

            // PoC Test
            boolean bPocTestFlag = false;
            // When a PoC parameter name is configured and the request carries a non-empty value
            // under that name, the value replaces the client guid in k12 and also names the file
            // further below.
            if (!RaonUtils.getNullOrEmpty(this.settingVo.getPocTestParameterName())) {
                if (this.hmParameter.containsKey(this.settingVo.getPocTestParameterName())) {
                    if (!RaonUtils.getNullOrEmpty(this.hmParameter.get(this.settingVo.getPocTestParameterName()))) {
                        bPocTestFlag = true;
                        this.hmParameter.remove("k12");
                        this.hmParameter.put("k12", (String) this.hmParameter.get(this.settingVo.getPocTestParameterName()));
                        // For k23 "1" uploads, k15 is also forced to "GUID" in the map before the
                        // map is handed to getFileLocationInfo.
                        if (!RaonUtils.getNullOrEmpty(k23_strHtml4Flag)) {
                            if (k23_strHtml4Flag.equals("1")) {
                                this.hmParameter.remove("k15");
                                this.hmParameter.put("k15", "GUID");
                            }
                        }
                    }
                }
            }

            //PocTest can create custom guid
            String k12_strGuid = (String) this.hmParameter.get("k12");

            // The guid is joined directly into temp, rewrite and resume paths, so any separator or
            // dot-only name is refused with 400. An empty guid is let through unchecked.
            if (!RaonUtils.getNullOrEmpty(k12_strGuid) && !isPlainFileName(k12_strGuid)) {
                logExec(hsEvent, this.settingVo, "ERROR", "Guid Check - strGuid : " + k12_strGuid);
                return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, "[FAIL]"
                        + this.getEncryptStringCommon("400|Upload request validation failed"
                        , (String) this.hmParameter.get("secureMode")
                        , (String) this.hmParameter.get("secureKey")
                        , true));
            }

            //Compress Mode 1:Deflate, 2:GZip, 3:Zip, 10 and above are stored as received
            String k04_strCompressMode = (String) this.hmParameter.get("k04");
            // Any non-empty k04 counts as compression, but only modes below 10 are buffered and
            // decompressed; numeric modes 10 and above are written as received.
            boolean bCompressFlag = false;
            if (!RaonUtils.getNullOrEmpty(k04_strCompressMode)) {
                bCompressFlag = true;
            }

            // Multi Resume
            String k19_strFileStartPos = (String) this.hmParameter.get("k19");
            // k19 is the byte offset of this chunk in the target file: the write position, the
            // start of the real-file hash, and part of the rewrite file name.
            long k19_lFileStartPos = 0;
            if (!RaonUtils.getNullOrEmpty(k19_strFileStartPos)) {
                k19_lFileStartPos = Long.parseLong(k19_strFileStartPos);
            }
            logExec(hsEvent, this.settingVo, "INFO", "lFileStartPos : " + k19_lFileStartPos);


            // k27 identifies the chunk in the resume marker names resume.<k27>^<length>, which are
            // looked up and replaced after the write.
            String k27_strPartNumber = (String) this.hmParameter.get("k27");
            // FilePath
            String k26_strFilePath = (String) this.hmParameter.get("k26");


            // PoC Test
            if (bPocTestFlag) {
                String strPocTestParameteValue = (String) this.hmParameter.get(this.settingVo.getPocTestParameterName());
                String strExtension = RaonUtils.getFileExtensionEx(k26_strFilePath);

                int iIndexTemp1 = k26_strFilePath.lastIndexOf("\\");
                int iIndexTemp2 = k26_strFilePath.lastIndexOf("/");


                if (iIndexTemp1 > iIndexTemp2) {
                    k26_strFilePath = k26_strFilePath.substring(0, iIndexTemp1 + 1) + strPocTestParameteValue + strExtension;
                } else {
                    k26_strFilePath = k26_strFilePath.substring(0, iIndexTemp2 + 1) + strPocTestParameteValue + strExtension;
                }

            }


            logExec(hsEvent, this.settingVo, "INFO", "strFilePath : " + k26_strFilePath);

            String strTempFolder = "";

            // Only non-HTML4 uploads (k23 empty or "0") get a per-guid temp folder; for k23 "1"
            // strTempFolder stays "" and the rewrite paths below start with the bare "rewrite."
            // name.
            if (RaonUtils.getNullOrEmpty(k23_strHtml4Flag) || k23_strHtml4Flag.equals("0")) {
                strTempFolder = getTempFolder(this.hsEvent, this.settingVo, strTempPath, k12_strGuid)
                        + strPathChar;
            }

            // Path of the temp file for this guid; non-HTML4 requests require it to exist, and a
            // failed integrity check deletes it.
            String strTempFilePath = strTempFolder + k12_strGuid + StaticVariables.strTempSuffix;


            // Create File Location
            String strNewFileLocation = "";

            CustomError objCustomError = null;

            String k14_strOriginalFileName = (String) this.hmParameter.get("k14");
            String k20_strFileIndex = (String) this.hmParameter.get("k20");
            String k21_strCustomValue = (String) this.hmParameter.get("k21");

            // strExistFlag "1" means the resolved target already existed; combined with bSkipFlag
            // set by beforeUploadEvent, it decides whether the data stream is skipped.
            String strExistFlag = "0";
            boolean bSkipFlag = false;

            // k23 "1" resolves the target on the server and may go through beforeUploadEvent; an
            // empty k23 or "0" uses the client path k26 instead; any other value resolves nothing
            // here.
            if (!RaonUtils.getNullOrEmpty(k23_strHtml4Flag) && !k23_strHtml4Flag.equals("0")) {
                if (k23_strHtml4Flag.equals("1")) {
                    // getFileLocationInfo returns "location" and "exist flag" joined by
                    // strVertical, so the string is split twice: index 1 is the flag and index 0
                    // is the path.
                    strNewFileLocation = getFileLocationInfo(this.hsEvent, this.settingVo, this.hmParameter, this.hsRequest, true, k12_strGuid);

                    strExistFlag = strNewFileLocation.split(StaticVariables.strVertical)[1];
                    strNewFileLocation = strNewFileLocation.split(StaticVariables.strVertical)[0];

                    if (RaonUtils.getNullOrEmpty(strNewFileLocation)) {
                        logExec(hsEvent, this.settingVo, "ERROR", "The file location is null or empty - NewFileLocation : " + strNewFileLocation);
                        return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, "[FAIL]"
                                + this.getEncryptStringCommon("005|The file location is null or empty", (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true));
                    }
                    // A location that begins with "error" carries "error|code|message"; the code
                    // and message, without the prefix, become the encrypted failure text.
                    if (strNewFileLocation.indexOf("error") == 0) {
                        String[] ErrorInfo = strNewFileLocation.split("\\|");
                        logExec(hsEvent, this.settingVo, "ERROR", "Error : " + ErrorInfo[2]);
                        return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, "[FAIL]"
                                + this.getEncryptStringCommon(ErrorInfo[1] + "|" + ErrorInfo[2], (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true));
                    }

                    logExec(hsEvent, this.settingVo, "INFO", "strNewFileLocation : " + strNewFileLocation);


                    // Without an event handler, the resolved location is used unchanged and no
                    // custom error, skip flag or share value can be set.
                    if (this.hsEvent != null) {
                        String strBeforeNewfilelocation = strNewFileLocation;

                        // Normalises separators to the OS character in StaticVariables before the
                        // handler sees the path: backslashes become slashes on "/" systems, and
                        // getBackslashReplace is used on "\\" systems.
                        if (StaticVariables.strPathChar.equals("/")) {
                            strNewFileLocation = strNewFileLocation.replaceAll("\\\\", "/");
                        } else if (StaticVariables.strPathChar.equals("\\")) {
                            strNewFileLocation = getBackslashReplace(strNewFileLocation);
                        }

                        try {
                            // The handler always gets a non-null custom value, so an absent k21
                            // becomes "".
                            if (k21_strCustomValue == null) {
                                k21_strCustomValue = "";
                            }

                            EventVo parameterVo = new EventVo();

                            parameterVo.setUpload(this.settingVo.getUpload());
                            parameterVo.setRequest(this.hsRequest);
                            parameterVo.setResponse(this.hsResponse);
                            parameterVo.setNewFileLocation(strNewFileLocation);

                            parameterVo.setCustomValue(k21_strCustomValue);

                            parameterVo.setFileIndex(k20_strFileIndex);
                            parameterVo.setCustomObject(this.settingVo.getCustomObject());
                            parameterVo.setOriginalFileName(k14_strOriginalFileName);
                            parameterVo.setGuid(k12_strGuid);

                            // The handler may change the target location, set a CustomError, ask
                            // to skip writing an existing file, and supply a share value that is
                            // passed on to afterUploadEvent.
                            this.hsEvent.beforeUploadEventExec(parameterVo);

                            strNewFileLocation = parameterVo.getNewFileLocation();
                            objCustomError = parameterVo.getCustomError();
                            bSkipFlag = parameterVo.getSkipFlag();
                            strShareValue = parameterVo.getShareValue();


                        } catch (Exception ex) {
                            logExec(hsEvent, this.settingVo, "ERROR", "beforeUploadEvent Exception : " + ex.toString());
                            String sTempResponseText = "100|beforeUploadEvent Exception : " + ex.getMessage();
                            return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, "[FAIL]"
                                    + this.getEncryptStringCommon(sTempResponseText, (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true));
                        }

                        // Unless the path is a UNC path beginning with two backslashes, all
                        // backslashes become slashes, so later folder splitting on "/" works.
                        if (strNewFileLocation.indexOf("\\\\") != 0) {
                            strNewFileLocation = strNewFileLocation.replaceAll("\\\\", "/");
                        }

                        // Comparing against the path before the event shows whether the handler
                        // moved the file. Only a moved target is resolved again through
                        // beforeUploadEventPathChange, which returns the same "path|flag" pair as
                        // getFileLocationInfo.
                        if (!strBeforeNewfilelocation.equals(strNewFileLocation)) {
                            strNewFileLocation = beforeUploadEventPathChange(this.settingVo, this.hmParameter, strNewFileLocation, true);
                            strExistFlag = strNewFileLocation.split(StaticVariables.strVertical)[1];
                            strNewFileLocation = strNewFileLocation.split(StaticVariables.strVertical)[0];
                        }

                        // With extension removal on, the extension is cut at the last dot so that
                        // any existing extensionless target is deleted, and then the original
                        // file's extension is put back. For "/d/a.txt" the delete acts on "/d/a".
                        if (this.settingVo.getRemoveUploadedFileExtension()) {

                            int iExtensionGubun = strNewFileLocation.lastIndexOf(".");
                            if (iExtensionGubun > -1) {
                                strNewFileLocation = strNewFileLocation.substring(0, iExtensionGubun);
                            }
                        }

                        // An existing target is deleted before the new data is written, unless the
                        // handler set the skip flag, in which case the file is kept and the stream
                        // below is bypassed.
                        if (strExistFlag.equals("1") && !bSkipFlag) {
                            if (bNtlmUse) {
                                RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
                            } else {
                                RaonFileUtils.execDelete(new File(strNewFileLocation));
                            }
                        }

                        if (this.settingVo.getRemoveUploadedFileExtension()) {
                            strNewFileLocation += RaonUtils.getFileExtensionEx(k14_strOriginalFileName);
                        }

                        // A custom error from beforeUploadEvent ends the request with its own code
                        // and message; no data has been streamed yet, though an existing target
                        // may already be deleted.
                        if (objCustomError != null) {
                            String sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
                            logExec(hsEvent, this.settingVo, "ERROR", "Custom Error : " + sTempResponseText);
                            sTempResponseText = "[FAIL]" + this.getEncryptStringCommon(sTempResponseText, (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true);
                            return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, sTempResponseText);
                        }
                    }

                }
            } else {
                // Non-HTML4 chunks require the guid temp file created by an earlier request;
                // without it the answer is 029, and the target comes straight from the client's
                // k26.
                if ((bNtlmUse && !(new SmbFile(strTempFilePath, ntlmAuth)).exists()) || (!bNtlmUse && !(new File(strTempFilePath)).exists())) {
                    logExec(hsEvent, this.settingVo, "ERROR", "Not found temp file on server - strTempFilePath : " + strTempFilePath);
                    return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, "[FAIL]"
                            + this.getEncryptStringCommon("029|Not found temp file on server", (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true));
                }
                strNewFileLocation = k26_strFilePath;
            }


            // checkFilePath, checkUploadFileName and allowDirectoryPathCheck each return an empty
            // string on success, or a message that is sent back encrypted as the failure.
            String strCheckFilePathReturnValue = checkFilePath(hsEvent, this.settingVo, strNewFileLocation);

            if (!RaonUtils.getNullOrEmpty(strCheckFilePathReturnValue)) {
                return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, "[FAIL]"
                        + this.getEncryptStringCommon(strCheckFilePathReturnValue, (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true));
            }


            String strFileName = "";

            // The name for checkUploadFileName is taken by the file type matching the storage
            // mode, so it follows SMB or local path rules.
            if (bNtlmUse) {
                strFileName = new SmbFile(strNewFileLocation, ntlmAuth).getName();
            } else {
                strFileName = new File(strNewFileLocation).getName();
            }

            String strCheckFileNameReturnValue = checkUploadFileName(hsEvent, this.settingVo, strFileName);

            if (!RaonUtils.getNullOrEmpty(strCheckFileNameReturnValue)) {
                return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, "[FAIL]"
                        + this.getEncryptStringCommon(strCheckFileNameReturnValue, (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true));
            }

            // "U" marks this as an upload for the allowed-directory check.
            String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(hsEvent, this.settingVo, strNewFileLocation, "U");

            if (!RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue)) {
                return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, "[FAIL]"
                        + this.getEncryptStringCommon(strAllowDirectoryPathCheckReturnValue, (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true));
            }

            // Integrity
            String strResultMessage = "";

            String strHashMac = "";

            // Stays null unless k03 is "1"; every hashing and rewrite step below is keyed on it
            // being non-null.
            Mac sha256_HMAC = null;

            // buffer and iBufferLength are shared by the main write loop, and buffer is freed and
            // re-created for the later real-file and rewrite-file hash reads.
            byte[] buffer = new byte[StaticVariables.iBufferSize];
            int iBufferLength = StaticVariables.iBufferSize;
            // HMAC key: the first 11 characters of the server version string, or of secureKey when
            // one is sent; either string must be at least 11 characters long, or substring throws
            // and the outer catch answers 500.
            String strSecret = StaticVariables.strServerVersion.substring(0, 11);

            if (!RaonUtils.getNullOrEmpty((String) this.hmParameter.get("secureKey"))) {
                strSecret = ((String) this.hmParameter.get("secureKey")).substring(0, 11);
            }

            // Decoded length of this chunk; the real-file and rewrite-file hash reads stop after
            // this many bytes.
            long lMultipartLength = 0L;

            // Execute Multipart Analyze
            if (RaonUtils.getNullOrEmpty(k23_strHtml4Flag) || k23_strHtml4Flag.equals("0") || !strExistFlag.equals("1") || !bSkipFlag) {

                // k23 "1" targets are final locations, so the parent folder is created when
                // missing and checked again; 008 is returned if it still cannot be found.
                if (!RaonUtils.getNullOrEmpty(k23_strHtml4Flag) && k23_strHtml4Flag.equals("1")) {

                    String strNewFolderLocation = "";
                    // The parent is cut at the last "/" for normal paths and at the last "\" for
                    // UNC paths, which kept their backslashes at the earlier normalisation step.
                    if (strNewFileLocation.indexOf("\\\\") != 0) {
                        strNewFolderLocation = strNewFileLocation.substring(0, strNewFileLocation.lastIndexOf("/"));
                    } else {
                        strNewFolderLocation = strNewFileLocation.substring(0, strNewFileLocation.lastIndexOf("\\"));
                    }

                    if (bNtlmUse) {
                        SmbFile fRealFilePath = new SmbFile(strNewFolderLocation, ntlmAuth);
                        if (!RaonFileUtils.getExist(fRealFilePath)) {
                            RaonFileUtils.execMakeFolder(fRealFilePath);
                        }
                    } else {
                        File fRealFilePath = new File(strNewFolderLocation);
                        if (!RaonFileUtils.getExist(fRealFilePath)) {
                            RaonFileUtils.execMakeFolder(fRealFilePath);
                        }
                    }

                    // Check Directory
                    if (bNtlmUse) {
                        if (!RaonFileUtils.getExist((new SmbFile(strNewFolderLocation, ntlmAuth)))) {
                            logExec(hsEvent, this.settingVo, "ERROR", "Not found directory on server - NewFolderLocation : " + strNewFolderLocation);
                            return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, "[FAIL]"
                                    + this.getEncryptStringCommon("error|008|Not found directory on server", (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true));
                        }
                    } else {
                        if (!RaonFileUtils.getExist((new File(strNewFolderLocation)))) {
                            logExec(hsEvent, this.settingVo, "ERROR", "Not found directory on server - NewFolderLocation : " + strNewFolderLocation);
                            return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, "[FAIL]"
                                    + this.getEncryptStringCommon("error|008|Not found directory on server", (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true));
                        }
                    }
                }

                // Non-HTML4 uploads can write to the target with strTempSuffix added, so an
                // unfinished file is kept apart from the final name.
                if (this.settingVo.getUseUploadingFileNameSuffixAdd() && (RaonUtils.getNullOrEmpty(k23_strHtml4Flag) || k23_strHtml4Flag.equals("0"))) {
                    strNewFileLocation += StaticVariables.strTempSuffix;
                }

                // The caller stores the file part under objPart; its stream must still be unread
                // here, because the bytes are consumed only once.
                FilePart filePart = (FilePart) this.hmParameter.get("objPart");
                boolean bRaonkEncoded = false;

                // A non-empty RAONK-Encoded header means the body is Base64 over the hex text, so
                // an extra Base64InputStream layer is placed before hex decoding.
                if (!RaonUtils.getNullOrEmpty(this.hsRequest.getHeader("RAONK-Encoded"))) {
                    logExec(hsEvent, this.settingVo, "INFO", "Header : RAONK-Encoded - " + this.hsRequest.getHeader("RAONK-Encoded"));
                    bRaonkEncoded = true;

                }

                // These streams are opened in the write block and closed in its finally block;
                // which ones exist depends on bNtlmUse, append mode and the rewrite options, and
                // finally closes by the same tests.
                Base64InputStream b64in = null;
                FileOutputStream fos = null;
                SmbFileOutputStream sfos = null;

                SmbRandomAccessFile sraf = null;
                RandomAccessFile raf = null;
                BufferedInputStream bin = null;
                BufferedOutputStream bout = null;

                /**
                 * Rewrite
                 */
                SmbRandomAccessFile sraf_rewrite = null;
                RandomAccessFile raf_rewrite = null;
                FileOutputStream fos_rewrite = null;
                BufferedOutputStream bout_rewrite = null;
                /**
                 * Rewrite
                 */


                /**
                 * multi resume
                 */
                String k05_strResumeMode = (String) this.hmParameter.get("k05");
                // bIsCancel skips closing the input stream after a broken part; bIsCatch makes the
                // resume step record how much was written instead of removing the marker.
                boolean bIsCancel = false;
                boolean bIsCatch = false;
                /**
                 * multi resume
                 */

                String k50_strUseAppendUpload = (String) this.hmParameter.get("k50");

                Cipher cipher = null;
                // Outside append mode (k50 not "1") the body is encrypted and a cipher is built;
                // in append mode cipher stays null and the hex bytes are written as decoded.
                if (RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) || !k50_strUseAppendUpload.equals("1")) {

                    String strCustomEncryptAlgorithm = this.settingVo.getCustomEncryptAlgorithm();

                    String k54_strCipherKey = (String) this.hmParameter.get("k54");

                    // The hub API is initialised with the configured config root and path before
                    // the private key is loaded.
                    MagicLineHubAPI magiclinehub = new MagicLineHubAPI("DB");
                    magiclinehub.init(this.settingVo.getCustomEncryptConfigRootPath(), this.settingVo.getCustomEncryptConfigPath());

                    // The decrypted key material is hex text holding a 16-byte key followed by a
                    // 16-byte IV, so 32 hex characters for each.
                    int keyLen = 16;
                    int ivLen = 16;
                    byte[] kmPri = null;

                    String strCustomEncryptKeyPath = this.settingVo.getCustomEncryptKeyPath();
                    String strCustomEncryptKeyString = this.settingVo.getCustomEncryptKeyString();
                    // The private key comes from a key file when a path is set, or else from the
                    // configured key string bytes; with neither set, kmPri stays null.
                    if (!RaonUtils.getNullOrEmpty(strCustomEncryptKeyPath)) {
                        kmPri = FileUtil.read(this.settingVo.getCustomEncryptKeyPath());
                    } else if (!RaonUtils.getNullOrEmpty(strCustomEncryptKeyString)) {
                        kmPri = strCustomEncryptKeyString.getBytes();
                    }


                    String strPasswd = this.settingVo.getCustomEncryptPassword();

                    PKCS8PrivateKeyInfo priKey = null;
                    // With a password the key data is treated as an encrypted PKCS#8 structure and
                    // decrypted; without one it is parsed as a plain PKCS#8 key.
                    if (!RaonUtils.getNullOrEmpty(strPasswd)) {
                        PKCS8 pkcs8 = new PKCS8(strPasswd);
                        priKey = pkcs8.decrypt(kmPri);
                    } else {
                        priKey = PKCS8PrivateKeyInfo.getInstance(kmPri);
                    }


                    // k54 is the Base64 symmetric key material encrypted by the client with the
                    // server's RSA public key.
                    byte[] cipherKey = Base64.decode(k54_strCipherKey);

                    // RSA decryption uses the named provider with PKCS#1 v1.5 padding and the
                    // private key loaded above; the result is ASCII hex text, not raw key bytes.
                    Cipher cipher_rsa = Cipher.getInstance("RSA/ECB/PKCSV1_5Padding", "JCAOS");
                    cipher_rsa.init(Cipher.DECRYPT_MODE, priKey.getPrivateKey());
                    cipher_rsa.update(cipherKey);
                    byte[] keyData = cipher_rsa.doFinal();

                    String keyDataHex = new String(keyData);

                    // Splits the hex text: characters 0 to 31 give the 16-byte key and 32 to 63
                    // the 16-byte IV; shorter text makes substring throw.
                    byte[] symKey = Hex.decode(keyDataHex.substring(0, keyLen * 2));
                    byte[] symIv = Hex.decode(keyDataHex.substring(keyLen * 2, (keyLen * 2) + (ivLen * 2)));

                    SecretKey key = new SecretKeySpec(symKey, strCustomEncryptAlgorithm);
                    IvParameterSpec iv = new IvParameterSpec(symIv);

                    // The configured algorithm name is used both for the key spec and, with CBC
                    // and PKCS5 padding, for the transformation, so it must name a block cipher
                    // with 16-byte blocks to match the IV.
                    cipher = Cipher.getInstance(strCustomEncryptAlgorithm + "/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, key, iv);


                }

                /**
                 * 남은 Resume
                 */
                String k03_strFileDateIntegrity = (String) this.hmParameter.get("k03");
                // k03 "1" enables an HMAC-SHA256 over every byte this request writes, which is
                // later compared with the value the client sends in the next multipart part.
                if (!RaonUtils.getNullOrEmpty(k03_strFileDateIntegrity)) {
                    if (k03_strFileDateIntegrity.equals("1")) {
                        sha256_HMAC = Mac.getInstance("HmacSHA256");
                        SecretKeySpec secretKeySpecyIntegrity = new SecretKeySpec(strSecret.getBytes("UTF-8"), "HmacSHA256");
                        sha256_HMAC.init(secretKeySpecyIntegrity);

                        // k19x is the start of bytes written before this resumed chunk; the range
                        // from k19x up to k19 is read back from the target and hashed first, so
                        // the HMAC covers the whole resumed span.
                        if (!RaonUtils.getNullOrEmpty(this.hmParameter.get("k19x"))) {
                            long lResumeFileStartPos = Long.parseLong((String) this.hmParameter.get("k19x"));

                            if (k19_lFileStartPos > lResumeFileStartPos) {
                                // For k19x 1000 and k19 5000, the end is 4999 and the total is
                                // 4000 bytes, hashed from offset 1000 of the existing target.
                                long lResumeFileEndPos = k19_lFileStartPos - 1;
                                long lResumeFileTotalSize = (lResumeFileEndPos - lResumeFileStartPos) + 1;
                                SmbFileInputStream sfis_rhash = null;
                                FileInputStream fis_rhash = null;
                                InputStream is_rhash = null;

                                try {
                                    if (bNtlmUse) {
                                        SmbFile file = new SmbFile(strNewFileLocation, ntlmAuth);
                                        sfis_rhash = new SmbFileInputStream(file);
                                        is_rhash = sfis_rhash;
                                    } else {
                                        File file = new File(strNewFileLocation);
                                        fis_rhash = new FileInputStream(file);
                                        is_rhash = fis_rhash;
                                    }

                                    byte[] buffer_rhash = null;
                                    buffer_rhash = new byte[StaticVariables.iBufferSize];
                                    int iBufferLength_rhash = StaticVariables.iBufferSize;

                                    int iReadBytes_rhash = 0;
                                    long lReadTotalBytes_rhash = 0L;
                                    // Skipping to k19x positions the read at the start of the
                                    // earlier data; the loop reads no more than the computed
                                    // total.
                                    is_rhash.skip(lResumeFileStartPos);

                                    while (true) {
                                        // Shrinks the last read to the bytes still missing, so the
                                        // hash never takes bytes past k19 - 1; a zero remainder or
                                        // end of file stops the loop.
                                        if ((lResumeFileTotalSize - lReadTotalBytes_rhash) < iBufferLength_rhash) {
                                            iBufferLength_rhash = (int) (lResumeFileTotalSize - lReadTotalBytes_rhash);
                                        }

                                        if (iBufferLength_rhash == 0) {
                                            break;
                                        }

                                        iReadBytes_rhash = is_rhash.read(buffer_rhash, 0, iBufferLength_rhash);

                                        if (iReadBytes_rhash == -1) {
                                            break;
                                        }

                                        lReadTotalBytes_rhash += iReadBytes_rhash;
                                        sha256_HMAC.update(buffer_rhash, 0, iReadBytes_rhash);
                                    }

                                } catch (Exception ex) {
                                    logExec(hsEvent, this.settingVo, "ERROR", "Error : " + ex.toString());
                                    strResultMessage = "[FAIL]" + this.getEncryptStringCommon("500|" + ex.toString(), (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true);
                                } finally {
                                    // The wrapper and the underlying stream are the same object
                                    // here, so close is called on it twice.
                                    if (is_rhash != null) {
                                        is_rhash.close();
                                        if (bNtlmUse) {
                                            sfis_rhash.close();
                                        } else {
                                            fis_rhash.close();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                /**
                 * 남은 Resume
                 */
                if (RaonUtils.getNullOrEmpty(strResultMessage)) {
                    long lWriteMultipartLength = 0L;

                    if (bNtlmUse) {
                        SmbFile file = new SmbFile(strNewFileLocation, ntlmAuth);

                        // Append mode (k50 "1") opens an append stream; otherwise the file is
                        // opened read-write and, for non-HTML4 uploads, positioned at k19 so
                        // chunks can arrive in any order.
                        if (!RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) && k50_strUseAppendUpload.equals("1")) {
                            sfos = new SmbFileOutputStream(file, true);
                        } else {
                            sraf = new SmbRandomAccessFile(file, "rw");
                            if (RaonUtils.getNullOrEmpty(k23_strHtml4Flag) || k23_strHtml4Flag.equals("0")) {
                                sraf.seek(k19_lFileStartPos);
                            }

                        }

                        /**
                         * Rewrite RandomFile
                         */
                        if (sha256_HMAC != null) {
                            // The rewrite copy is named rewrite.<guid>.<k19> inside the temp
                            // folder, so each chunk offset of a guid gets its own file.
                            if (this.settingVo.getHashRealFileCheck() && this.settingVo.getHashFailFileReWrite()) {
                                String strRewriteLocation = strTempFolder + "rewrite." + k12_strGuid + "." + Long.toString(k19_lFileStartPos);
                                file = new SmbFile(strRewriteLocation, ntlmAuth);

                                sraf_rewrite = new SmbRandomAccessFile(file, "rw");
                            }
                        }
                    } else {
                        File file = new File(strNewFileLocation);

                        if (!RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) && k50_strUseAppendUpload.equals("1")) {
                            fos = new FileOutputStream(file, true);
                        } else {
                            raf = new RandomAccessFile(file, "rw");
                            if (RaonUtils.getNullOrEmpty(k23_strHtml4Flag) || k23_strHtml4Flag.equals("0")) {
                                raf.seek(k19_lFileStartPos);
                            }

                            // Writing through a stream on the RandomAccessFile's descriptor makes
                            // buffered writes land at the position set by seek.
                            fos = new FileOutputStream(raf.getFD());
                        }

                        // bout is created in both local cases, so the local write and close paths
                        // below can always use it.
                        bout = new BufferedOutputStream(fos);

                        /**
                         * Rewrite RandomFile
                         */
                        if (sha256_HMAC != null) {
                            if (this.settingVo.getHashRealFileCheck() && this.settingVo.getHashFailFileReWrite()) {
                                String strRewriteLocation = strTempFolder + "rewrite." + k12_strGuid + "." + Long.toString(k19_lFileStartPos);
                                file = new File(strRewriteLocation);

                                raf_rewrite = new RandomAccessFile(file, "rw");
                                fos_rewrite = new FileOutputStream(raf_rewrite.getFD());
                                bout_rewrite = new BufferedOutputStream(fos_rewrite);
                            }
                        }
                    }

                    // Collects decoded bytes when compression mode is below 10, because the whole
                    // chunk must be in memory before it can be decompressed.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    int iReadBytes = 0;
                    int iCipherBytes = 0;
                    byte[] cipherBuffer = null;

                    if (cipher != null) {
                        cipherBuffer = new byte[cipher.getOutputSize(iBufferLength)];
                    }

                    try {
                        if (bRaonkEncoded) {
                            b64in = new Base64InputStream(filePart.getInputStream());
                            bin = new BufferedInputStream(b64in);
                        } else {
                            bin = new BufferedInputStream(filePart.getInputStream());
                        }

                        // Reads hex text, or Base64-decoded hex text, into buffer; a result of -1
                        // ends the loop.
                        iReadBytes = bin.read(buffer, 0, iBufferLength);

                        while (iReadBytes != -1) {
                            // Hex decoding needs whole character pairs, so an odd read is topped
                            // up with one more byte. For example, 4095 characters become 4096,
                            // which decode to 2048 bytes.
                            if (iReadBytes % 2 == 1 && bin.read(buffer, iReadBytes, 1) == 1) {
                                iReadBytes++;
                            }

                            if (RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) || !k50_strUseAppendUpload.equals("1")) {

                                // Copies exactly the bytes read, since Hex.decode takes the whole
                                // array and the buffer tail may hold stale data.
                                byte[] b64Data = new byte[iReadBytes];
                                System.arraycopy(buffer, 0, b64Data, 0, iReadBytes);

                                cipherBuffer = null;
                                // cipher.update may return fewer bytes than a full block or none,
                                // keeping the rest inside the cipher; doFinal after the loop gives
                                // out the last block and strips padding.
                                cipherBuffer = cipher.update(Hex.decode(b64Data));
                                iCipherBytes = cipherBuffer.length;
                                lMultipartLength += iCipherBytes;


                                // Uncompressed and mode 10 or higher chunks go straight to the
                                // target, to the rewrite copy, and into the HMAC in the same order
                                // the data was decrypted.
                                if (!bCompressFlag || Integer.parseInt(k04_strCompressMode) >= 10) {
                                    // UnCompress
                                    if (bNtlmUse) {

                                        sraf.write(cipherBuffer, 0, iCipherBytes);

                                        if (sha256_HMAC != null) {
                                            if (this.settingVo.getHashRealFileCheck() && this.settingVo.getHashFailFileReWrite()) {
                                                sraf_rewrite.write(cipherBuffer, 0, iCipherBytes);
                                            }
                                        }
                                    } else {
                                        bout.write(cipherBuffer, 0, iCipherBytes);

                                        if (sha256_HMAC != null) {
                                            if (this.settingVo.getHashRealFileCheck() && this.settingVo.getHashFailFileReWrite()) {
                                                bout_rewrite.write(cipherBuffer, 0, iCipherBytes);
                                            }
                                        }
                                    }

                                    if (sha256_HMAC != null) {
                                        sha256_HMAC.update(cipherBuffer, 0, iCipherBytes);
                                    }
                                } else {
                                    // Compress
                                    baos.write(cipherBuffer, 0, iCipherBytes);
                                }
                                // Counts bytes handled in this request; on a cancelled chunk the
                                // resume step below uses it to size the resume marker.
                                lWriteMultipartLength += iCipherBytes;
                            } else {


                                byte[] b64Data = new byte[iReadBytes];
                                System.arraycopy(buffer, 0, b64Data, 0, iReadBytes);

                                // In append mode buffer is replaced by the decoded bytes, which
                                // are half the size of the read; it is restored to full size at
                                // the end of this branch so the next read gets the whole buffer
                                // length.
                                buffer = null;
                                buffer = Hex.decode(b64Data);

                                iReadBytes = buffer.length;
                                lMultipartLength += iReadBytes;

                                // Same routing as the encrypted branch but without decryption; on
                                // SMB the append stream sfos is written instead of the random
                                // access file.
                                if (!bCompressFlag || Integer.parseInt(k04_strCompressMode) >= 10) {
                                    // UnCompress
                                    if (bNtlmUse) {

                                        sfos.write(buffer, 0, iReadBytes);

                                        if (sha256_HMAC != null) {
                                            if (this.settingVo.getHashRealFileCheck() && this.settingVo.getHashFailFileReWrite()) {
                                                sraf_rewrite.write(buffer, 0, iReadBytes);
                                            }
                                        }
                                    } else {
                                        bout.write(buffer, 0, iReadBytes);

                                        if (sha256_HMAC != null) {
                                            if (this.settingVo.getHashRealFileCheck() && this.settingVo.getHashFailFileReWrite()) {
                                                bout_rewrite.write(buffer, 0, iReadBytes);
                                            }
                                        }
                                    }

                                    if (sha256_HMAC != null) {
                                        sha256_HMAC.update(buffer, 0, iReadBytes);
                                    }
                                } else {
                                    // Compress
                                    baos.write(buffer, 0, iReadBytes);
                                }
                                lWriteMultipartLength += iReadBytes;

                                buffer = new byte[StaticVariables.iBufferSize];
                            }


                            // Reads the next block with the fixed iBufferLength, which was not
                            // changed by the append-mode buffer swap.
                            iReadBytes = bin.read(buffer, 0, iBufferLength);
                        }

                        // Only after all input is read does doFinal release the cipher's held-back
                        // bytes and check the padding; a wrong key or cut data usually fails here
                        // and is reported as 500.
                        if (RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) || !k50_strUseAppendUpload.equals("1")) {

                            cipherBuffer = null;
                            cipherBuffer = cipher.doFinal();
                            iCipherBytes = cipherBuffer.length;
                            lMultipartLength += iCipherBytes;

                            if (!bCompressFlag || Integer.parseInt(k04_strCompressMode) >= 10) {
                                // UnCompress
                                if (bNtlmUse) {

                                    sraf.write(cipherBuffer, 0, iCipherBytes);

                                    if (sha256_HMAC != null) {
                                        if (this.settingVo.getHashRealFileCheck() && this.settingVo.getHashFailFileReWrite()) {
                                            sraf_rewrite.write(cipherBuffer, 0, iCipherBytes);
                                        }
                                    }

                                } else {
                                    bout.write(cipherBuffer, 0, iCipherBytes);
                                    // Local writes are flushed here after the last block; SMB
                                    // random access writes are not buffered.
                                    bout.flush();

                                    if (sha256_HMAC != null) {
                                        if (this.settingVo.getHashRealFileCheck() && this.settingVo.getHashFailFileReWrite()) {
                                            bout_rewrite.write(cipherBuffer, 0, iCipherBytes);
                                            bout_rewrite.flush();

                                        }
                                    }
                                }

                                if (sha256_HMAC != null) {
                                    sha256_HMAC.update(cipherBuffer, 0, iCipherBytes);
                                }

                            } else {
                                // Compress
                                baos.write(cipherBuffer, 0, iCipherBytes);
                            }
                            lWriteMultipartLength += iCipherBytes;

                        }

                        // Compression modes 1, 2 and 3 decompress the gathered bytes with inflate,
                        // GZip or Zip, and write and hash the result as one block.
                        if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
                            // Decompress
                            byte[] decompressBuffer = null;

                            if (k04_strCompressMode.equals("1")) {
                                decompressBuffer = decompressByteArrayInflate(this.hsEvent, this.settingVo, baos.toByteArray());
                            } else if (k04_strCompressMode.equals("2")) {
                                decompressBuffer = decompressByteArrayGZip(this.hsEvent, this.settingVo, baos.toByteArray());
                            } else if (k04_strCompressMode.equals("3")) {
                                decompressBuffer = decompressByteArrayZip(this.hsEvent, this.settingVo, baos.toByteArray());
                            }
                            int iDecompressBytes = decompressBuffer.length;
                            // The stored length becomes the decompressed size, because that is
                            // what was written and what the real-file hash must read back.
                            lMultipartLength = iDecompressBytes;

                            if (bNtlmUse) {
                                sraf.write(decompressBuffer, 0, iDecompressBytes);

                                if (sha256_HMAC != null) {
                                    if (this.settingVo.getHashRealFileCheck() && this.settingVo.getHashFailFileReWrite()) {
                                        sraf_rewrite.write(decompressBuffer, 0, iDecompressBytes);
                                    }
                                }
                            } else {
                                bout.write(decompressBuffer, 0, iDecompressBytes);

                                if (sha256_HMAC != null) {
                                    if (this.settingVo.getHashRealFileCheck() && this.settingVo.getHashFailFileReWrite()) {
                                        bout_rewrite.write(decompressBuffer, 0, iDecompressBytes);
                                    }
                                }
                            }

                            if (sha256_HMAC != null) {
                                sha256_HMAC.update(decompressBuffer, 0, iDecompressBytes);
                            }
                            decompressBuffer = null;
                        }


                    } catch (IOException ex) {
                        bIsCancel = true;
                        bIsCatch = true;
                        if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
                            // After a cancelled compressed transfer, the collected copy in baos is
                            // no longer needed, so a garbage collection is requested.
                            System.gc();
                        }
                        logExec(hsEvent, this.settingVo, "ERROR", "Cancel - unexpected end of part");
                        strResultMessage = "[FAIL]"
                                + this.getEncryptStringCommon("777|Unexpected end of part", (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true);
                    } catch (Exception ex) {
                        logExec(hsEvent, this.settingVo, "ERROR", "Error : " + ex.toString());
                        strResultMessage = "[FAIL]" + this.getEncryptStringCommon("500|" + ex.toString(), (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true);
                    } finally {

                        // Closes the same set of streams opened above, chosen by the same
                        // bNtlmUse, append and rewrite tests.
                        if (bNtlmUse) {

                            if (!RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) && k50_strUseAppendUpload.equals("1")) {
                                sfos.close();
                            } else {
                                sraf.close();
                            }

                            if (sha256_HMAC != null) {
                                if (this.settingVo.getHashRealFileCheck() && this.settingVo.getHashFailFileReWrite()) {
                                    sraf_rewrite.close();
                                }
                            }
                        } else {

                            // bout closes first so its buffered bytes reach fos; fos is then
                            // closed, and raf is closed only when it exists.
                            bout.close();
                            fos.close();
                            if (RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) || !k50_strUseAppendUpload.equals("1")) {
                                raf.close();
                            }

                            if (sha256_HMAC != null) {
                                if (this.settingVo.getHashRealFileCheck() && this.settingVo.getHashFailFileReWrite()) {
                                    bout_rewrite.close();
                                    fos_rewrite.close();
                                    raf_rewrite.close();
                                }
                            }
                        }

                        if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
                            baos.close();
                            baos = null;
                        }

                        // The input stream is left open after a cancel, when the underlying part
                        // has already ended early.
                        if (!bIsCancel) {
                            bin.close();
                        }
                        if (bRaonkEncoded) {
                            b64in.close();
                        }

                        buffer = null;
                        cipherBuffer = null;

                        // With k05 "1", the resume marker for chunk k27 in the temp folder is
                        // either replaced with a new length or deleted.
                        if (!RaonUtils.getNullOrEmpty(k05_strResumeMode)) {
                            if (k05_strResumeMode.equals("1")) {
                                int iIndex = -1;

                                if (bNtlmUse) {
                                    // The SMB listing needs a folder URL ending in "/", so one is
                                    // added when missing; only entries starting with "resume." are
                                    // returned.
                                    SmbFile[] childFile = RaonFileUtils.getListFiles(new SmbFile(strTempFolder + (strTempFolder.substring(strTempFolder.length() - 1).equals("/") ? "" : "/"), ntlmAuth), "resume.");
                                    for (int i = 0; i < childFile.length; i++) {
                                        if (childFile[i].isFile()) {
                                            String strName = childFile[i].getName();

                                            // Drops the 7-character "resume." prefix and takes the
                                            // part before "^". For "resume.3^40960" plus suffix,
                                            // spName[0] is "3".
                                            strName = strName.substring(7);

                                            String[] spName = strName.split("\\^");

                                            if (spName[0].equals(k27_strPartNumber)) {
                                                iIndex = i;
                                                break;
                                            }
                                        }
                                    }
                                    // On a cancel the written count is lowered by a fixed
                                    // correction and raised by the k19 - k19x span, so the marker
                                    // reflects the resumable length counted from k19x.
                                    if (bIsCatch) {
                                        lWriteMultipartLength -= StaticVariables.iBufferSizeResumeCorrection;

                                        if (!RaonUtils.getNullOrEmpty(this.hmParameter.get("k19x"))) {
                                            // For k19x 1000 and k19 5000, 4000 is added to the
                                            // written count before the positive check.
                                            lWriteMultipartLength += k19_lFileStartPos - Long.parseLong((String) this.hmParameter.get("k19x"));
                                        }

                                        // Only a positive length replaces the marker; otherwise
                                        // the old marker, if any, is kept unchanged.
                                        if (0 < lWriteMultipartLength) {
                                            if (iIndex != -1) {
                                                childFile[iIndex].delete();
                                            }

                                            // The marker carries its data only in its name,
                                            // resume.<part>^<length> plus the resume suffix, and
                                            // is created empty by setLength(0).
                                            SmbFile file = new SmbFile(strTempFolder + "resume." + k27_strPartNumber + "^" + lWriteMultipartLength + StaticVariables.strResumeTempSuffix, ntlmAuth);

                                            SmbRandomAccessFile raf_resume = null;

                                            try {
                                                raf_resume = new SmbRandomAccessFile(file, "rw");
                                                raf_resume.setLength(0L);

                                            } catch (Exception ex) {
                                                // A marker creation failure is rethrown as a new
                                                // Exception and ends in the outer catch as a 500
                                                // response.
                                                throw new Exception(ex.toString());
                                            } finally {
                                                if (raf_resume != null) {
                                                    raf_resume.close();
                                                }
                                            }

                                        }

                                    } else {
                                        // A chunk that finished without an IOException no longer
                                        // needs its resume marker, so any marker found is deleted.
                                        if (iIndex != -1) {
                                            childFile[iIndex].delete();
                                        }
                                    }

                                } else {
                                    // Local branch of the same marker handling; the local listing
                                    // takes the folder path as given.
                                    File[] childFile = RaonFileUtils.getListFiles(new File(strTempFolder), "resume.");

                                    for (int i = 0; i < childFile.length; i++) {
                                        if (childFile[i].isFile()) {
                                            String strName = childFile[i].getName();

                                            strName = strName.substring(7);

                                            String[] spName = strName.split("\\^");

                                            if (spName[0].equals(k27_strPartNumber)) {
                                                iIndex = i;
                                                break;
                                            }
                                        }
                                    }
                                    if (bIsCatch) {
                                        lWriteMultipartLength -= StaticVariables.iBufferSizeResumeCorrection;

                                        if (!RaonUtils.getNullOrEmpty(this.hmParameter.get("k19x"))) {
                                            lWriteMultipartLength += k19_lFileStartPos - Long.parseLong((String) this.hmParameter.get("k19x"));
                                        }

                                        if (0 < lWriteMultipartLength) {
                                            if (iIndex != -1) {
                                                childFile[iIndex].delete();
                                            }

                                            File file = new File(strTempFolder + "resume." + k27_strPartNumber + "^" + lWriteMultipartLength + StaticVariables.strResumeTempSuffix);

                                            RandomAccessFile raf_resume = null;

                                            try {
                                                raf_resume = new RandomAccessFile(file, "rw");
                                                raf_resume.setLength(0L);
                                            } catch (Exception ex) {
                                                throw new Exception(ex.toString());
                                            } finally {
                                                if (raf_resume != null) {
                                                    raf_resume.close();
                                                }
                                            }

                                        }
                                    } else {
                                        if (iIndex != -1) {
                                            childFile[iIndex].delete();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }


            // Finishing steps run only when nothing above failed; otherwise the stored failure
            // text is wrapped and returned at the end.
            if (RaonUtils.getNullOrEmpty(strResultMessage)) {
                // k23 "1" builds a full completion response; an empty k23 or "0" runs the
                // integrity check and answers [OK]; any other value leaves the result empty.
                if (!RaonUtils.getNullOrEmpty(k23_strHtml4Flag) && !k23_strHtml4Flag.equals("0")) {
                    if (k23_strHtml4Flag.equals("1")) {


                        // Allowed Zero File Size
                        String k24_strAllowedZeroFileSize = (String) this.hmParameter.get("k24");


                        // k24 "0" forbids empty files: a zero-length target is deleted and 019 is
                        // returned.
                        if (!RaonUtils.getNullOrEmpty(k24_strAllowedZeroFileSize) && k24_strAllowedZeroFileSize.equals("0")) {

                            if ((bNtlmUse && RaonFileUtils.getSize(new SmbFile(strNewFileLocation, ntlmAuth)) == 0L) || (!bNtlmUse && RaonFileUtils.getSize(new File(strNewFileLocation)) == 0L)) {
                                // Delete File
                                if (bNtlmUse) {
                                    RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
                                } else {
                                    RaonFileUtils.execDelete(new File(strNewFileLocation));
                                }
                                logExec(hsEvent, this.settingVo, "ERROR", "0 byte files can not be transferred");
                                return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, "[FAIL]"
                                        + this.getEncryptStringCommon("019|0 byte files can not be transferred", (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true));

                            }
                        }

                        // HTML4 File Size Check
                        String k40_strHtml4LimitFileSize = (String) this.hmParameter.get("k40");

                        // k40 is a per-file size limit in bytes; a larger target is deleted and
                        // 020 is returned.
                        if (!RaonUtils.getNullOrEmpty(k40_strHtml4LimitFileSize)) {
                            if ((bNtlmUse && RaonFileUtils.getSize(new SmbFile(strNewFileLocation, ntlmAuth)) > Long.parseLong(k40_strHtml4LimitFileSize)) || (!bNtlmUse && RaonFileUtils.getSize(new File(strNewFileLocation)) > Long.parseLong(k40_strHtml4LimitFileSize))) {
                                // Delete File
                                if (bNtlmUse) {
                                    RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
                                } else {
                                    RaonFileUtils.execDelete(new File(strNewFileLocation));
                                }


                                logExec(hsEvent, this.settingVo, "ERROR", "Files larger than " + k40_strHtml4LimitFileSize + " can not be uploaded");
                                return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, "[FAIL]"
                                        + this.getEncryptStringCommon("020|Files larger than " + k40_strHtml4LimitFileSize + " can not be uploaded", (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true));

                            }
                        }

                        String k29_strFileExtensionDetector = (String) this.hmParameter.get("k29");

                        if (!RaonUtils.getNullOrEmpty(k29_strFileExtensionDetector)) {
                            // File Extension
                            FileExtensionDetector extension = new FileExtensionDetector();
                            // A result of 0 means the file content does not match its extension,
                            // so the target is deleted and 021 is returned.
                            int iExtension = extension.checkFileExtension(strNewFileLocation, "", bNtlmUse, ntlmAuth);

                            if (iExtension == 0) {
                                // Delete File
                                if (bNtlmUse) {
                                    RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
                                } else {
                                    RaonFileUtils.execDelete(new File(strNewFileLocation));
                                }
                                logExec(hsEvent, this.settingVo, "ERROR", "This file is an extension of falsification has been detected");
                                return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, "[FAIL]"
                                        + this.getEncryptStringCommon("021|This file is an extension of falsification has been detected", (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true));

                            }
                        }

                        String k41_strHtml4LimitTotalFileSize = (String) this.hmParameter.get("k41");
                        String k42_strHtml4PreTotalFileSize = (String) this.hmParameter.get("k42");

                        // k42 is the size already uploaded by the client; if it plus this file's
                        // size exceeds k41, the file is deleted and 022 is returned. For 900 + 200
                        // against 1000, the upload fails.
                        if (!RaonUtils.getNullOrEmpty(k41_strHtml4LimitTotalFileSize)) {
                            if (!RaonUtils.getNullOrEmpty(k42_strHtml4PreTotalFileSize)) {

                                if ((bNtlmUse && ((RaonFileUtils.getSize(new SmbFile(strNewFileLocation, ntlmAuth)) + Long.parseLong(k42_strHtml4PreTotalFileSize)) > Long.parseLong(k41_strHtml4LimitTotalFileSize))) || (!bNtlmUse && ((RaonFileUtils.getSize(new File(strNewFileLocation)) + Long.parseLong(k42_strHtml4PreTotalFileSize)) > Long.parseLong(k41_strHtml4LimitTotalFileSize)))) {
                                    // Delete File
                                    if (bNtlmUse) {
                                        RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
                                    } else {
                                        RaonFileUtils.execDelete(new File(strNewFileLocation));
                                    }


                                    logExec(hsEvent, this.settingVo, "ERROR", "Total Files larger than " + k41_strHtml4LimitTotalFileSize + " can not be uploaded");
                                    return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, "[FAIL]"
                                            + this.getEncryptStringCommon("022|Total Files larger than " + k41_strHtml4LimitTotalFileSize + " can not be uploaded", (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true));

                                }
                            }
                        }

                        logExec(hsEvent, this.settingVo, "INFO", "End Start");

                        logExec(hsEvent, this.settingVo, "INFO", "strNewFileLocation : " + strNewFileLocation);

                        // The response path is the physical location when a physical path is set;
                        // otherwise a web path is derived from the virtual path.
                        String strPhysicalPath = this.settingVo.getPhysicalPath();
                        String strVirtualPath = this.settingVo.getVirtualPath();


                        objCustomError = null;

                        String strResponseFileServerPath = "";

                        String sTempResponseText = "";

                        // With OS paths on and a "\\" system, the location is converted with
                        // getBackslashReplace before it appears in the response and the events.
                        if (this.settingVo.getUseUploadOsPath()) {
                            if (StaticVariables.strPathChar.equals("\\")) {
                                strNewFileLocation = getBackslashReplace(strNewFileLocation);
                            }
                        }


                        if (!RaonUtils.getNullOrEmpty(strPhysicalPath)) {

                            logExec(hsEvent, this.settingVo, "INFO", "PhysicalPath Upload");
                            strResponseFileServerPath = strNewFileLocation;
                            logExec(hsEvent, this.settingVo, "INFO", "responseFileServerPath : " + strResponseFileServerPath);
                        } else {
                            if (!RaonUtils.getNullOrEmpty(strVirtualPath)) {
                                logExec(hsEvent, this.settingVo, "INFO", "VirtualPath Upload");


                                // One trailing slash is removed so that the joined path keeps a
                                // single "/" between the virtual root and the rest.
                                if (strVirtualPath.endsWith("/")) {
                                    strVirtualPath = strVirtualPath.substring(0, strVirtualPath.length() - 1);
                                }

                                // Maps the virtual folder to its disk location and strips that
                                // prefix from the file path. Virtual "/upload" with real
                                // "/srv/app/upload" turns "/srv/app/upload/docs/a.txt" into
                                // "/upload/docs/a.txt".
                                String strRealVirtualPath = this.hsRequest.getSession().getServletContext().getRealPath(strVirtualPath);

                                strRealVirtualPath = strRealVirtualPath.replaceAll("\\\\", "/");

                                strResponseFileServerPath = strNewFileLocation.replaceAll("\\\\", "/");
                                strResponseFileServerPath = strVirtualPath + strResponseFileServerPath.replace(strRealVirtualPath, "");
                                logExec(hsEvent, this.settingVo, "INFO", "responseFileServerPath : " + strResponseFileServerPath);

                                String strContextPath = this.settingVo.getContextPath();

                                String strMakeContextpath = "";
                                // A non-empty context path is normalised to begin and end with
                                // "/", and the first character of the response path is dropped.
                                // "app" with "/upload/docs/a.txt" gives "/app/upload/docs/a.txt".
                                if (!strContextPath.equals("")) {
                                    logExec(hsEvent, this.settingVo, "INFO", "responseFileServerPath(Context Path-Y-Pre) : " + strResponseFileServerPath);

                                    if (strContextPath.indexOf("/") == 0) {
                                        strMakeContextpath = strContextPath;
                                    } else {
                                        strMakeContextpath = "/" + strContextPath;
                                    }

                                    if (strContextPath.lastIndexOf("/") != strContextPath.length() - 1) {
                                        strMakeContextpath += "/";
                                    }

                                    strResponseFileServerPath = strMakeContextpath + strResponseFileServerPath.substring(1, strResponseFileServerPath.length());
                                    logExec(hsEvent, this.settingVo, "INFO", "responseFileServerPath(Context Path-Y-After) : " + strResponseFileServerPath);
                                } else {
                                    logExec(hsEvent, this.settingVo, "INFO", "responseFileServerPath(Context Path-N-After) : " + strResponseFileServerPath);
                                }
                            }
                        }

                        String strResponseCustomValue = "";

                        // Hash Start
                        String k06_strHashExtract = (String) this.hmParameter.get("k06");

                        String strHashValue = "";
                        // A non-empty k06 other than "0" asks for a file hash: the client's own
                        // k25 value is used if present, otherwise hashValueExtract computes it
                        // with secureKey, or with an empty key.
                        if (!RaonUtils.getNullOrEmpty(k06_strHashExtract) && !k06_strHashExtract.equals("0")) {

                            strHashValue = (String) this.hmParameter.get("k25");
                            if (RaonUtils.getNullOrEmpty(strHashValue)) {
                                String strHashKey = "";

                                if (!RaonUtils.getNullOrEmpty((String) this.hmParameter.get("secureKey"))) {
                                    strHashKey = (String) this.hmParameter.get("secureKey");
                                }

                                strHashValue = CommonUtils.hashValueExtract(this.hsEvent, this.settingVo, strNewFileLocation, k06_strHashExtract, strHashKey);
                            }
                        }


                        // afterUploadEvent gets the final location, response path, hash and share
                        // value; it may change the response path, ask for path encryption, add a
                        // custom response value, or set an error.
                        if (this.hsEvent != null) {

                            try {

                                if (k21_strCustomValue == null) {
                                    k21_strCustomValue = "";
                                }

                                EventVo parameterVo = new EventVo();

                                parameterVo.setUpload(this.settingVo.getUpload());
                                parameterVo.setRequest(this.hsRequest);
                                parameterVo.setResponse(this.hsResponse);
                                parameterVo.setNewFileLocation(strNewFileLocation);
                                parameterVo.setResponseFileServerPath(strResponseFileServerPath);
                                parameterVo.setCustomValue(k21_strCustomValue);

                                parameterVo.setFileIndex(k20_strFileIndex);
                                parameterVo.setCustomObject(this.settingVo.getCustomObject());
                                parameterVo.setOriginalFileName(k14_strOriginalFileName);
                                parameterVo.setGuid(k12_strGuid);
                                parameterVo.setHashValue(strHashValue);
                                parameterVo.setShareValue(strShareValue);

                                this.hsEvent.afterUploadEventExec(parameterVo);

                                strResponseFileServerPath = parameterVo.getResponseFileServerPath();
                                boolean bPathEncrypt = parameterVo.getPathEncrypt();

                                // With path encryption, the path becomes the encrypted full path,
                                // then "/", then the file name taken after the last "/" or "\",
                                // then "|". With no separator the name is "".
                                if (bPathEncrypt) {
                                    String strResponseFileName = "";

                                    int iTempIndex1 = strResponseFileServerPath.lastIndexOf("/");
                                    int iTempIndex2 = strResponseFileServerPath.lastIndexOf("\\");

                                    if (iTempIndex1 != -1 && iTempIndex1 > iTempIndex2) {
                                        strResponseFileName = strResponseFileServerPath.substring(iTempIndex1 + 1);
                                    } else if (iTempIndex2 != -1 && iTempIndex2 > iTempIndex1) {
                                        strResponseFileName = strResponseFileServerPath.substring(iTempIndex2 + 1);
                                    }


                                    strResponseFileServerPath = RAONKHandler.getEncryptString(strResponseFileServerPath) + "/" + strResponseFileName + "|";
                                }

                                strResponseCustomValue = parameterVo.getResponseCustomValue();
                                objCustomError = parameterVo.getCustomError();
                            } catch (Exception ex) {
                                logExec(hsEvent, this.settingVo, "ERROR", "afterUploadEvent Exception : " + ex.toString());
                                sTempResponseText = "100|afterUploadEvent Exception : " + ex.getMessage();
                                return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, "[FAIL]"
                                        + this.getEncryptStringCommon(sTempResponseText, (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true));
                            }
                        }


                        // A custom error from afterUploadEvent turns the result into a failure
                        // with its code and message; the written file is not removed.
                        if (objCustomError != null) {
                            sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
                            logExec(hsEvent, this.settingVo, "ERROR", "Custom Error : " + sTempResponseText);
                            strResultMessage = "[FAIL]" + this.getEncryptStringCommon(sTempResponseText, (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true);
                        } else {

                            // With extension removal on, the file is moved to its name without the
                            // last extension, and the response path is cut at its own last dot to
                            // match.
                            if (this.settingVo.getRemoveUploadedFileExtension()) {

                                String strNewFileLocationEx = strNewFileLocation;
                                int iExtensionGubun = strNewFileLocationEx.lastIndexOf(".");
                                if (iExtensionGubun > -1) {
                                    strNewFileLocationEx = strNewFileLocationEx.substring(0, iExtensionGubun);
                                    RaonFileUtils.fileMove(strNewFileLocation, strNewFileLocationEx, true);
                                    strNewFileLocation = strNewFileLocationEx;

                                    int iExtensionGubunEx = strResponseFileServerPath.lastIndexOf(".");
                                    if (iExtensionGubunEx > -1) {
                                        strResponseFileServerPath = strResponseFileServerPath.substring(0, iExtensionGubunEx);
                                    }
                                }
                            }

                            // Success text is "name:serverPath", form feed, custom value, form
                            // feed, then the stored file size, with "hash::" placed in front when
                            // a hash was requested.
                            sTempResponseText = k14_strOriginalFileName + ":" + strResponseFileServerPath + StaticVariables.strFormfeed + strResponseCustomValue + StaticVariables.strFormfeed;

                            if (bNtlmUse) {
                                sTempResponseText += RaonFileUtils.getSize(new SmbFile(strNewFileLocation, ntlmAuth));
                            } else {
                                sTempResponseText += RaonFileUtils.getSize(new File(strNewFileLocation));
                            }

                            if (!RaonUtils.getNullOrEmpty(k06_strHashExtract) && !k06_strHashExtract.equals("0")) {
                                sTempResponseText = strHashValue + "::" + sTempResponseText;
                            }

                            strResultMessage = "[OK]" + this.getEncryptStringCommon(sTempResponseText, (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true);
                            logExec(hsEvent, this.settingVo, "INFO", "File upload OK");


                        }

                    }
                } else {
                    // Integrity Check
                    if (sha256_HMAC != null) {
                        MultipartParser parser = (MultipartParser) this.hmParameter.get("objParser");
                        Part part = parser.readNextPart();
                        if (part != null) {
                            ParamPart paramPart = (ParamPart) part;
                            String strFormDataIntegrity = paramPart.getStringValue();
                            logExec(hsEvent, this.settingVo, "INFO", "strFormDataIntegrity : " + strFormDataIntegrity);

                            StringBuffer hashString = new StringBuffer();
                            byte[] hashByte = sha256_HMAC.doFinal();
                            int hashLength = hashByte.length;
                            for (int i = 0; i < hashLength; i++) {
                                // Adding 256 before the hex conversion and dropping the first
                                // character gives a two-digit, zero-padded value; byte 0x0a
                                // becomes 266, "10a", then "0a".
                                hashString.append(Integer.toString((hashByte[i] & 0xff) + 256, 16).substring(1));
                            }
                            strHashMac = hashString.toString();
                            logExec(hsEvent, this.settingVo, "INFO", "strHashMac : " + strHashMac);

                            // Hash of the data written to the real file
                            String strHashRealFileValue = strHashMac;
                            // With real-file check on, the bytes just written are read back from
                            // offset k19, up to lMultipartLength bytes, using a fresh HMAC with
                            // the same key. This catches data that differs on disk from what was
                            // streamed.
                            if (this.settingVo.getHashRealFileCheck()) {
                                sha256_HMAC = null;
                                sha256_HMAC = Mac.getInstance("HmacSHA256");
                                SecretKeySpec secretKeySpecyIntegrity = new SecretKeySpec(strSecret.getBytes("UTF-8"), "HmacSHA256");
                                sha256_HMAC.init(secretKeySpecyIntegrity);

                                InputStream is = null;
                                buffer = new byte[StaticVariables.iBufferSize];
                                iBufferLength = StaticVariables.iBufferSize;
                                try {
                                    if (bNtlmUse) {
                                        SmbFile file = new SmbFile(strNewFileLocation, ntlmAuth);
                                        is = new SmbFileInputStream(file);
                                    } else {
                                        File file = new File(strNewFileLocation);
                                        is = new FileInputStream(file);
                                    }

                                    // Skips to this chunk's offset. Unlike the stream hash, this
                                    // one does not include any k19x resume span.
                                    is.skip(k19_lFileStartPos);

                                    int iReadBytes = 0;
                                    long lReadTotalBytes = 0L;

                                    while (true) {
                                        if ((lMultipartLength - lReadTotalBytes) < iBufferLength) {
                                            iBufferLength = (int) (lMultipartLength - lReadTotalBytes);
                                        }

                                        if (iBufferLength == 0) {
                                            break;
                                        }

                                        iReadBytes = is.read(buffer, 0, iBufferLength);

                                        if (iReadBytes == -1) {
                                            break;
                                        }

                                        lReadTotalBytes += iReadBytes;
                                        sha256_HMAC.update(buffer, 0, iReadBytes);
                                    }
                                } finally {
                                    if (is != null) {
                                        is.close();
                                    }
                                    buffer = null;
                                }

                                hashString = new StringBuffer();
                                hashByte = sha256_HMAC.doFinal();
                                hashLength = hashByte.length;
                                for (int i = 0; i < hashLength; i++) {
                                    hashString.append(Integer.toString((hashByte[i] & 0xff) + 256, 16).substring(1));
                                }
                                strHashRealFileValue = hashString.toString();
                                logExec(hsEvent, this.settingVo, "INFO", "strHashRealFileValue : " + strHashRealFileValue);
                            }

                            // Hash of the rewrite file, used only when the real file does not match
                            String strHashRewriteFileValue = strFormDataIntegrity;
                            // With both checks on, the rewrite copy is deleted when the streamed
                            // hash did not match or when the real file already matches; only a
                            // real-file mismatch after a correct stream leads to checking the
                            // copy.
                            if (this.settingVo.getHashRealFileCheck() && this.settingVo.getHashFailFileReWrite()
                                    && (!strHashMac.equals(strFormDataIntegrity) || strHashRealFileValue.equals(strFormDataIntegrity))) {
                                String strRewriteLocation = strTempFolder + "rewrite." + k12_strGuid + "." + Long.toString(k19_lFileStartPos);
                                if (bNtlmUse) {
                                    SmbFile file = new SmbFile(strRewriteLocation, ntlmAuth);
                                    RaonFileUtils.execDelete(file);
                                } else {
                                    File file = new File(strRewriteLocation);
                                    RaonFileUtils.execDelete(file);
                                }
                            } else if (this.settingVo.getHashRealFileCheck() && this.settingVo.getHashFailFileReWrite()) {
                                // The rewrite copy starts at offset 0, so it is hashed from its
                                // start for the same lMultipartLength bytes.
                                String strRewriteLocation = strTempFolder + "rewrite." + k12_strGuid + "." + Long.toString(k19_lFileStartPos);

                                sha256_HMAC = null;
                                sha256_HMAC = Mac.getInstance("HmacSHA256");
                                SecretKeySpec secretKeySpecyIntegrity = new SecretKeySpec(strSecret.getBytes("UTF-8"), "HmacSHA256");
                                sha256_HMAC.init(secretKeySpecyIntegrity);

                                InputStream is = null;
                                try {
                                    if (bNtlmUse) {
                                        SmbFile file = new SmbFile(strRewriteLocation, ntlmAuth);
                                        is = new SmbFileInputStream(file);
                                    } else {
                                        File file = new File(strRewriteLocation);
                                        is = new FileInputStream(file);
                                    }

                                    buffer = new byte[StaticVariables.iBufferSize];
                                    iBufferLength = StaticVariables.iBufferSize;

                                    int iReadBytes = 0;
                                    long lReadTotalBytes = 0L;

                                    while (true) {
                                        if ((lMultipartLength - lReadTotalBytes) < iBufferLength) {
                                            iBufferLength = (int) (lMultipartLength - lReadTotalBytes);
                                        }

                                        if (iBufferLength == 0) {
                                            break;
                                        }

                                        iReadBytes = is.read(buffer, 0, iBufferLength);

                                        if (iReadBytes == -1) {
                                            break;
                                        }

                                        lReadTotalBytes += iReadBytes;
                                        sha256_HMAC.update(buffer, 0, iReadBytes);
                                    }
                                } finally {
                                    is.close();
                                    buffer = null;
                                }

                                hashString = new StringBuffer();
                                hashByte = sha256_HMAC.doFinal();
                                hashLength = hashByte.length;
                                for (int i = 0; i < hashLength; i++) {
                                    hashString.append(Integer.toString((hashByte[i] & 0xff) + 256, 16).substring(1));
                                }
                                strHashRewriteFileValue = hashString.toString();
                                logExec(hsEvent, this.settingVo, "INFO", "strHashRewriteFileValue : " + strHashRewriteFileValue);

                                // A rewrite copy that does not match is deleted; a matching copy
                                // is renamed with its hash added to the name, so it is kept next
                                // to the failed target.
                                if (!strHashRewriteFileValue.equals(strFormDataIntegrity)) {
                                    if (bNtlmUse) {
                                        SmbFile file = new SmbFile(strRewriteLocation, ntlmAuth);
                                        RaonFileUtils.execDelete(file);
                                    } else {
                                        File file = new File(strRewriteLocation);
                                        RaonFileUtils.execDelete(file);
                                    }
                                } else {
                                    RaonFileUtils.fileMove(this.settingVo, strRewriteLocation, strRewriteLocation + "." + strHashRewriteFileValue, true);
                                }
                            }

                            // The chunk fails when the streamed HMAC differs from the client
                            // value, or when the active real-file or rewrite check did not match.
                            // The target, the temp folder and the guid temp file are then deleted.
                            if (!strHashMac.equals(strFormDataIntegrity)
                                    || (this.settingVo.getHashRealFileCheck() && !this.settingVo.getHashFailFileReWrite() && !strHashRealFileValue.equals(strFormDataIntegrity))
                                    || (this.settingVo.getHashRealFileCheck() && this.settingVo.getHashFailFileReWrite() && !strHashRewriteFileValue.equals(strFormDataIntegrity))) {
                                if (bNtlmUse) {
                                    RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
                                    RaonFileUtils.execDelete(new SmbFile(strTempFolder, ntlmAuth));
                                    RaonFileUtils.execDelete(new SmbFile(strTempFilePath, ntlmAuth));
                                } else {
                                    RaonFileUtils.execDelete(new File(strNewFileLocation));
                                    RaonFileUtils.execDelete(new File(strTempFolder));
                                    RaonFileUtils.execDelete(new File(strTempFilePath));
                                }

                                String strErrorMessage = "";
                                // The message names the first check that failed, in the same order
                                // as the failure conditions.
                                if (!strHashMac.equals(strFormDataIntegrity)) {
                                    strErrorMessage = "File data before transfer and file data after transfer do not match";
                                } else if (!strHashRealFileValue.equals(strFormDataIntegrity)) {
                                    strErrorMessage = "File data before transfer and real file data do not match";
                                } else if (!strHashRewriteFileValue.equals(strFormDataIntegrity)) {
                                    strErrorMessage = "File data before transfer and rewritten file data do not match";
                                }

                                logExec(hsEvent, this.settingVo, "ERROR", "Error : " + strErrorMessage);
                                strResultMessage = "[FAIL]" + this.getEncryptStringCommon("014|" + strErrorMessage, (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true);
                                // Returned directly, so this failure text is not passed through
                                // getResponseString like the other results.
                                return strResultMessage;
                            }
                        }
                    }

                    logExec(hsEvent, this.settingVo, "INFO", "File Save OK");
                    // A non-HTML4 chunk that passed, or had no, integrity check gets a bare [OK]
                    // with no encrypted detail.
                    strResultMessage = "[OK]";
                }
            }
            // Every result that reaches the end, success or a stored failure, is formatted by
            // getResponseString for the request.
            strResultMessage = CommonUtils.getResponseString(this.hsRequest, this.hmParameter, strResultMessage);


            return strResultMessage;


        } catch (Exception ex) {
            // For any unhandled exception, up to three top stack frames are logged in the order 2,
            // 1, 0, each with class, method and line number.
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

            logExec(hsEvent, this.settingVo, "ERROR", "Upload Request For Custom Encrypt Error - " + strAddClassInfo + " - " + ex.toString());
            // Unhandled exceptions answer 500 with the exception message; the streams closed in
            // the inner finally blocks are not reopened or cleaned up here.
            return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, "[FAIL]"
                    + this.getEncryptStringCommon("500|Upload Request For Custom Encrypt Error Exception : " + ex.getMessage(), (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true));
        }
    }
}
