/*
 * Completes an upload identified by the guid in parameter k12 and builds the reply sent to the
 * client. It checks that the temporary file and the final file exist, and it can patch byte ranges
 * of the final file from "rewrite." parts, checking each patch with HMAC-SHA256. It then renames
 * the final file, works out the path to report, and runs the after-upload event hook. It can also
 * delete the temporary folder. Run is the only entry point and uses the request state stored by
 * the constructor; each outcome is an "[OK]" or "[FAIL]" string whose body goes through
 * getEncryptStringCommon with the request's secureMode and secureKey.
 */
package com.galvilio.kupload.upload;

import com.galvilio.kupload.RAONKHandler;
import com.galvilio.kupload.common.CustomError;
import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.EventVo;
import com.galvilio.kupload.util.RaonFileUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFilenameFilter;
import jcifs.smb.SmbRandomAccessFile;

/**
 * Handles the end-of-upload request. It inherits logExec, the temp-folder and info-file helpers
 * and getEncryptStringCommon from CommonUtils.
 */
public class EndRequestForMagicJsCrypto extends CommonUtils
{
    /**
     * Per-request state set once by the constructor and only read by Run; hmParameter is also
     * changed when the test-parameter override applies.
     */
    private HttpServletRequest hsRequest = null;
    private HttpServletResponse hsResponse = null;
    private EventClass hsEvent = null;
    private SettingVo settingVo = null;
    private HashMap<String, Object> hmParameter = null;

    public EndRequestForMagicJsCrypto(
        HttpServletRequest pRequest,
        HttpServletResponse pResponse,
        EventClass pEvent,
        SettingVo pSettingVo,
        HashMap<String, Object> pParameter)
    {
        hsRequest = pRequest;
        hsResponse = pResponse;
        hsEvent = pEvent;
        settingVo = pSettingVo;
        hmParameter = pParameter;
    }

    /**
     * Returns a status string rather than throwing. Early failures return "[FAIL]" with a numbered
     * code: 029 for a bad guid or missing temp file, 015 for a missing final file, 014 for a hash
     * mismatch that persists, 100 for a hook exception, or the code of a custom error. Any
     * exception elsewhere is caught and returned as 500. Success returns "[OK]" followed by the
     * encrypted file description.
     */
    public String Run() throws Exception
    {
        try
        {
            String strPathChar = settingVo.getPathChar();
            boolean bNtlmUse = settingVo.getNtlmUse();
            NtlmPasswordAuthentication ntlmAuth = settingVo.getNtlmAuth();
            String strTempPath = settingVo.getTempPath();
            String strPhysicalPath = settingVo.getPhysicalPath();
            String strVirtualPath = settingVo.getVirtualPath();

            // When a test parameter name is configured and the request carries a non-empty value
            // under it, that value replaces k12. Everything below then works on that guid.
            if (!RaonUtils.getNullOrEmpty(settingVo.getPocTestParameterName()) && hmParameter.containsKey(settingVo.getPocTestParameterName()) && !RaonUtils.getNullOrEmpty(hmParameter.get(settingVo.getPocTestParameterName())))
            {
                hmParameter.remove("k12");
                hmParameter.put("k12", (String) hmParameter.get(settingVo.getPocTestParameterName()));
            }

            //매개변수
            String k12_strGuid = (String) hmParameter.get("k12");
            String k99_strSkipFlag = (String) hmParameter.get("k99");

            // The guid is joined into temp folder and file paths. A value with a slash, backslash,
            // NUL, or equal to "." or ".." is rejected with the same 029 reply as a missing temp
            // file.
            if (!isSingleNameComponent(k12_strGuid))
            {
                logExec(hsEvent, settingVo, "ERROR", "Invalid guid : " + k12_strGuid);

                return "[FAIL]" + getEncryptStringCommon("029|Not found temp file on server", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
            }

            //ShareValue
            boolean useShareValue = settingVo.getUseShareValue();
            String strShareValue = "";
            // The share value is read and its stored copy is deleted straight away. It is read
            // only once per guid and later passed to the event hook; it stays empty when the
            // feature is off.
            if (useShareValue)
            {
                //ShareValue file path name 설정
                strShareValue = shareValueInfoReadWrite(hsEvent, settingVo, "R", k12_strGuid, "");
                //ShareValue file 삭제
                shareValueInfoReadWrite(hsEvent, settingVo, "D", k12_strGuid, "");
            }

            //임시파일 기본경로 설정
            String strTempFolder = getTempFolder(hsEvent, settingVo, strTempPath, k12_strGuid) + strPathChar;
            //실제 업로드된 임시파일 경로 설정
            String strTempFilePath = strTempFolder + k12_strGuid + StaticVariables.strTempSuffix;

            //업로드된 임시파일 존재여부
            if ((bNtlmUse && !(new SmbFile(strTempFilePath, ntlmAuth).exists())) || (!bNtlmUse && !(new File(strTempFilePath).exists()))) 
            {
                // The existence check uses SmbFile or File depending on the NTLM setting, and this
                // choice recurs at every file operation in the method. The temp file path is the
                // guid plus strTempSuffix inside the guid's temp folder.
                logExec(hsEvent, settingVo, "ERROR", "Not found temp file on server - strTempFilePath : " + strTempFilePath);

                return "[FAIL]" + getEncryptStringCommon("029|Not found temp file on server", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
            }

            // The location info record for the guid is split on strVertical. Field 0 is the full
            // path of the assembled file and field 1 is the client's original file name, which is
            // echoed back in the reply.
            String strReadFileInfomation = fileLocationInfoReadWrite(hsEvent, settingVo, "R", k12_strGuid, "");

            String strNewFileLocation = strReadFileInfomation.split(StaticVariables.strVertical)[0];
            String strOriginalFileName = strReadFileInfomation.split(StaticVariables.strVertical)[1];

            //최종 파일 존재여부 확인
            if ((bNtlmUse && (RaonUtils.getNullOrEmpty(strNewFileLocation) || !RaonFileUtils.getExist(new SmbFile(strNewFileLocation, ntlmAuth))))
                || (!bNtlmUse && (RaonUtils.getNullOrEmpty(strNewFileLocation) || !RaonFileUtils.getExist(new File(strNewFileLocation)))))
            {
                logExec(hsEvent, settingVo, "ERROR", "Uploaded file does not exist - NewFileLocation : " + strNewFileLocation);
                return "[FAIL]" + getEncryptStringCommon("015|Uploaded file does not exist", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
            }

            // Repair runs only when both the real-file hash check and the fail-rewrite option are
            // enabled. Rewrite parts sit in the temp folder and are found by the "rewrite."
            // prefix.
            if (settingVo.getHashRealFileCheck() && settingVo.getHashFailFileReWrite())
            {
                String[] fiParts = null;
                if (bNtlmUse)
                {
                    SmbFile diSource = new SmbFile(strTempFolder, ntlmAuth);
                    fiParts = diSource.list(new SmbFilenameFilter()
                    {
                        @Override
                        public boolean accept(SmbFile dir, String name)
                        {
                            return name.startsWith("rewrite.");
                        }
                    });
                }
                else
                {
                    File diSource = new File(strTempFolder);
                    fiParts = diSource.list(new FilenameFilter()
                    {
                        @Override
                        public boolean accept(File dir, String name)
                        {
                            return name.startsWith("rewrite.");
                        }
                    });
                }
                // The listing can be null when the folder cannot be listed; in that case no repair
                // is attempted.
                if (fiParts != null)
                {
                    int lRewriteFileCount = fiParts.length;
                    for (int i = 0; i < lRewriteFileCount; i++)
                    {
                        String strRewriteFilePath = strTempFolder + fiParts[i];
                        logExec(hsEvent, settingVo, "INFO", "HashRealFileCheck - HashFailFileReWrite - RewriteFilePath : " + strRewriteFilePath);

                        // Rewrite part names are dot-separated. The third field is the byte offset
                        // in the final file and the fourth is the expected hash. For example,
                        // "rewrite.3.1048576.ab12cd" gives offset 1048576 and hash "ab12cd". A
                        // non-numeric offset throws and ends in the 500 reply.
                        long lFileStartPos = Long.parseLong(fiParts[i].split("\\.")[2]);
                        logExec(hsEvent, settingVo, "INFO", "HashRealFileCheck - HashFailFileReWrite - FileStartPos : " + lFileStartPos);

                        String strHashRewriteFileValue = fiParts[i].split("\\.")[3];
                        logExec(hsEvent, settingVo, "INFO", "HashRealFileCheck - HashFailFileReWrite - HashRewriteFileValue : " + strHashRewriteFileValue);

                        long lRewriteFileLength = 0;
                        if (bNtlmUse)
                        {
                            // The part's length bounds how many bytes are hashed back from the
                            // final file, so only the patched range is checked.
                            lRewriteFileLength = RaonFileUtils.getSize(new SmbFile(strRewriteFilePath, ntlmAuth));
                        }
                        else
                        {
                            lRewriteFileLength = RaonFileUtils.getSize(new File(strRewriteFilePath));
                        }
                        logExec(hsEvent, settingVo, "INFO", "HashRealFileCheck - HashFailFileReWrite - RewriteFileLength : " + lRewriteFileLength);

                        int iHashFailFileReWriteCount = settingVo.getHashFailFileReWriteCount();
                        // Each attempt copies the part over the final file at its offset, then
                        // hashes that range again. A match stops the loop. If the last allowed
                        // attempt still differs, the files are deleted and 014 is returned. With a
                        // count of 0 nothing is written and the part is simply deleted below.
                        for (int j = 0; j < iHashFailFileReWriteCount; j++)
                        {
                            //rewrite
                            SmbRandomAccessFile sraf = null;
                            RandomAccessFile raf = null;
                            FileOutputStream fos = null;
                            BufferedInputStream bin = null;
                            BufferedOutputStream bout = null;
                            if (bNtlmUse)
                            {
                                SmbFile file = new SmbFile(strNewFileLocation, ntlmAuth);
                                // SMB writes go straight through SmbRandomAccessFile after the
                                // seek.
                                sraf = new SmbRandomAccessFile(file, "rw");
                                sraf.seek(lFileStartPos);

                                bin = new BufferedInputStream(new SmbFileInputStream(new SmbFile(strRewriteFilePath, ntlmAuth)));
                            }
                            else
                            {
                                File file = new File(strNewFileLocation);
                                // Locally, a FileOutputStream is opened on the RandomAccessFile's
                                // descriptor, so buffered writes land at the seeked offset instead
                                // of truncating or appending.
                                raf = new RandomAccessFile(file, "rw");
                                raf.seek(lFileStartPos);
                                fos = new FileOutputStream(raf.getFD());
                                bout = new BufferedOutputStream(fos);

                                bin = new BufferedInputStream(new FileInputStream(new File(strRewriteFilePath)));
                            }

                            //buffer allocate
                            byte[] buffer = new byte[StaticVariables.iBufferSize];
                            int iBufferLength = StaticVariables.iBufferSize;
                            int iReadBytes;
                            try
                            {
                                while ((iReadBytes = bin.read(buffer, 0, iBufferLength)) != -1)
                                {
                                    if (bNtlmUse)
                                    {
                                        sraf.write(buffer, 0, iReadBytes);
                                    }
                                    else
                                    {
                                        bout.write(buffer, 0, iReadBytes);
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            finally
                            {
                                // The buffered stream is closed first so its pending bytes are
                                // flushed before the underlying stream and file are closed. Both
                                // handles are reopened on the next attempt.
                                if (bNtlmUse)
                                {
                                    sraf.close();
                                }
                                else
                                {
                                    bout.close();
                                    fos.close();
                                    raf.close();
                                }
                                bin.close();

                                buffer = null;
                            }

                            //rewrite file check
                            String strHashRealFileValue = strHashRewriteFileValue;
                            // The HMAC key is the first 11 characters of the server version
                            // string, or of secureKey when the request supplies one. It has to
                            // match the key used to produce the hash in the part's name.
                            String strSecret = StaticVariables.strServerVersion.substring(0, 11);
                            if (!RaonUtils.getNullOrEmpty((String) hmParameter.get("secureKey")))
                            {
                                strSecret = ((String) hmParameter.get("secureKey")).substring(0, 11);
                            }

                            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
                            SecretKeySpec secretKeySpecyIntegrity = new SecretKeySpec(strSecret.getBytes("UTF-8"), "HmacSHA256");
                            sha256_HMAC.init(secretKeySpecyIntegrity);

                            InputStream is = null;
                            // The buffer and read length are reset for each attempt, because the
                            // hashing loop below shrinks iBufferLength.
                            buffer = new byte[StaticVariables.iBufferSize];
                            iBufferLength = StaticVariables.iBufferSize;

                            try
                            {
                                if (bNtlmUse)
                                {
                                    SmbFile file = new SmbFile(strNewFileLocation, ntlmAuth);
                                    is = new SmbFileInputStream(file);
                                }
                                else
                                {
                                    File file = new File(strNewFileLocation);
                                    is = new FileInputStream(file);
                                }
                                // Skipping to the part's offset makes the hash cover the same span
                                // that was just overwritten.
                                is.skip(lFileStartPos); //파일의 시작점부터...

                                iReadBytes = 0;
                                long lReadTotalBytes = 0;

                                while (true)
                                {
                                    // The requested length is cut to the bytes still due. For
                                    // example, 10000 bytes with a 4096-byte buffer give reads of
                                    // 4096, 4096 and then 1808; after that the length is 0 and the
                                    // loop ends.
                                    if (lRewriteFileLength - lReadTotalBytes < iBufferLength)
                                    {
                                        iBufferLength = (int) (lRewriteFileLength - lReadTotalBytes);
                                    }

                                    // The loop stops once the part's length is covered or the
                                    // stream ends early. lReadTotalBytes counts the bytes actually
                                    // returned, not the bytes requested.
                                    if (iBufferLength == 0 || ((iReadBytes = is.read(buffer, 0, iBufferLength)) == -1))
                                    {
                                        break;
                                    }

                                    lReadTotalBytes += iReadBytes;
                                    sha256_HMAC.update(buffer, 0, iReadBytes);
                                }
                            }
                            finally
                            {
                                is.close();
                                buffer = null;
                            }

                            //값을 변환하기 위해서 StringBuffer를 사용
                            StringBuffer hashString = new StringBuffer();
                            byte[] hashByte = sha256_HMAC.doFinal();
                            for (int length = hashByte.length, k = 0; k < length; k++)
                            {
                                // Each byte is written as exactly two lowercase hex digits. Adding
                                // 0x100 forces a three-digit value and substring(1) drops the
                                // leading 1; for example, 0x0a becomes 266, then "10a", then "0a".
                                hashString.append(Integer.toString((hashByte[k] & 0xff) + 0x100, 16).substring(1));
                            }

                            //1차로 convert된 해시 값
                            strHashRealFileValue = hashString.toString();
                            logExec(hsEvent, settingVo, "INFO", "strHashRealFileValue : " + strHashRealFileValue);

                            // The comparison is case-sensitive against the hash taken from the
                            // part's name, so that name must use lowercase hex.
                            if (strHashRewriteFileValue.equals(strHashRealFileValue))
                            {
                                //일치시 중지
                                break;
                            }
                            else
                            {
                                //불일치시 loop.
                                if (j == (iHashFailFileReWriteCount - 1))
                                {
                                    //삭제 후 오류
                                    if (bNtlmUse)
                                    {
                                        // On final failure the part, the final file, the temp
                                        // folder and the temp marker file are all removed before
                                        // the error is returned.
                                        RaonFileUtils.execDelete(new SmbFile(strRewriteFilePath, ntlmAuth));
                                        RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
                                        RaonFileUtils.execDelete(new SmbFile(strTempFolder, ntlmAuth));
                                        RaonFileUtils.execDelete(new SmbFile(strTempFilePath, ntlmAuth));
                                    }
                                    else
                                    {
                                        RaonFileUtils.execDelete(new File(strRewriteFilePath));
                                        RaonFileUtils.execDelete(new File(strNewFileLocation));
                                        RaonFileUtils.execDelete(new File(strTempFolder));
                                        RaonFileUtils.execDelete(new File(strTempFilePath));
                                    }

                                    logExec(hsEvent, settingVo, "ERROR", "Error : File data before transfer and real file data do not match");
                                    return "[FAIL]" + getEncryptStringCommon("014|File data before transfer and real file data do not match", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
                                }
                            }
                        }

                        // This deletion is reached only after a match or when no attempt ran. It
                        // keeps later parts, and any later request, from applying the same patch
                        // again.
                        if (bNtlmUse)
                        {
                            SmbFile file = new SmbFile(strRewriteFilePath, ntlmAuth);
                            RaonFileUtils.execDelete(file);
                        }
                        else
                        {
                            File file = new File(strRewriteFilePath);
                            RaonFileUtils.execDelete(file);
                        }
                    }
                }
            }

            logExec(hsEvent, settingVo, "INFO", "End Start");

            // When the uploading-suffix option is on, strTempSuffix is cut from the end of the
            // final path. The nine-character comparison matches only if that suffix is nine
            // characters long. The file is then moved to the shorter name; if nothing was cut, the
            // move has the same source and target.
            if (settingVo.getUseUploadingFileNameSuffixAdd())
            {
                String strPreNewFileLocation = strNewFileLocation;

                if (strNewFileLocation.length() > 9 &&
                    strNewFileLocation.substring(strNewFileLocation.length() - 9).equals(StaticVariables.strTempSuffix))
                {
                    //임시 접미사 제거
                    strNewFileLocation = strNewFileLocation.substring(0, strNewFileLocation.length() - 9);
                }

                if (bNtlmUse)
                {
                    //임시 접미사 제거한 이름으로 변경
                    RaonFileUtils.fileMove(settingVo, strPreNewFileLocation, strNewFileLocation, true);
                }
                else
                {
                    //임시 접미사 제거한 이름으로 변경
                    RaonFileUtils.fileMove(strPreNewFileLocation, strNewFileLocation, true);
                }
            }

            logExec(hsEvent, settingVo, "INFO", "strNewFileLocation : " + strNewFileLocation);

            String strResponseFileServerPath = "";
            CustomError objCustomError = null;
            String strResponseCustomValue = "";
            String sTempResponseText = "";

            // Backslashes are replaced only when OS-path output is on and the platform path
            // separator is a backslash. The replaced form is used from here on, for both the reply
            // and later file operations.
            if (settingVo.getUseUploadOsPath() && StaticVariables.strPathChar.equals("\\"))
            {
                //BackslashReplace
                strNewFileLocation = getBackslashReplace(strNewFileLocation);
            }

            //strResponseFileServerPath
            if (!RaonUtils.getNullOrEmpty(strPhysicalPath))
            {
                logExec(hsEvent, settingVo, "INFO", "PhysicalPath Upload");
                strResponseFileServerPath = strNewFileLocation;

                logExec(hsEvent, settingVo, "INFO", "responseFileServerPath : " + strResponseFileServerPath);
            }
            else if (!RaonUtils.getNullOrEmpty(strVirtualPath))
            {
                logExec(hsEvent, settingVo, "INFO", "VirtualPath Upload");

                // A trailing slash is dropped so the join below does not double it. For example,
                // "/upload/" becomes "/upload".
                if (strVirtualPath.endsWith("/"))
                {
                    strVirtualPath = strVirtualPath.substring(0, strVirtualPath.length() - 1);
                }

                String strRealVirtualPath = hsRequest.getSession().getServletContext().getRealPath(strVirtualPath);
                strRealVirtualPath = strRealVirtualPath.replaceAll("\\\\", "/");
                strResponseFileServerPath = strNewFileLocation.replaceAll("\\\\", "/");

                strResponseFileServerPath = strVirtualPath + strResponseFileServerPath.replace(strRealVirtualPath, "");
                logExec(hsEvent, settingVo, "INFO", "responseFileServerPath : " + strResponseFileServerPath);

                /**
                 * 응답 경로 앞에 Context Path 추가
                 */
                String strContextPath = settingVo.getContextPath();
                String strMakeContextpath = "";
                if (!strContextPath.equals("")) {
                    logExec(hsEvent, settingVo, "INFO","responseFileServerPath(Context Path-Y-Pre) : " + strResponseFileServerPath);
                    
                    // The context path is normalized to start and end with "/". Its check for a
                    // trailing slash looks at the configured value, not at the version that was
                    // just built.
                    if (strContextPath.indexOf("/") == 0) {
                        strMakeContextpath = strContextPath;
                    } else {
                        strMakeContextpath = "/" + strContextPath;
                    }
                    
                    if(strContextPath.lastIndexOf("/") != strContextPath.length()-1) {
                        strMakeContextpath = strMakeContextpath + "/";
                    }
                    
                    // The leading slash of the reply path is dropped before the context path is
                    // prefixed. For example, "app" and "/upload/a.txt" give "/app/upload/a.txt".
                    strResponseFileServerPath = strMakeContextpath + strResponseFileServerPath.substring(1, strResponseFileServerPath.length());
                    logExec(hsEvent, settingVo, "INFO","responseFileServerPath(Context Path-Y-After) : " + strResponseFileServerPath);
                    
                } else {
                    logExec(hsEvent, settingVo, "INFO", "responseFileServerPath(Context Path-N-After) : " + strResponseFileServerPath);
                }
            }

            String strHashValue = "";
            String k06_strHashExtract = (String) hmParameter.get("k06");
            // Parameter k06 selects a hash type; empty or "0" means no hash. A hash supplied by
            // the client in k25 is used as is. Otherwise the file is hashed here, keyed by
            // secureKey when given or by an empty key.
            if (!RaonUtils.getNullOrEmpty(k06_strHashExtract) && !k06_strHashExtract.equals("0"))
            {
                String strHashKey = "";
                strHashValue = (String) hmParameter.get("k25");
                if (RaonUtils.getNullOrEmpty(strHashValue))
                {
                    //strHashKey
                    if (!RaonUtils.getNullOrEmpty((String) hmParameter.get("secureKey")))
                    {
                        strHashKey = (String) hmParameter.get("secureKey");
                    }
                    strHashValue = CommonUtils.hashValueExtract(hsEvent, settingVo, strNewFileLocation, k06_strHashExtract, strHashKey);
                }
            }

            // ########## 사용자 정의 Event ##############
            if (hsEvent != null)
            {
                // Without an event object, the hook is skipped; the reply path stays as built
                // above and the custom value stays empty.
                try
                {
                    String k20_strFileIndex = (String) hmParameter.get("k20");
                    String k21_strCustomValue = (String) hmParameter.get("k21");
                    if (k21_strCustomValue == null)
                    {
                        k21_strCustomValue = "";
                    }

                    EventVo parameterVo = new EventVo();
                    parameterVo.setUpload(settingVo.getUpload());
                    parameterVo.setRequest(hsRequest);
                    parameterVo.setResponse(hsResponse);
                    parameterVo.setNewFileLocation(strNewFileLocation);
                    parameterVo.setResponseFileServerPath(strResponseFileServerPath);
                    parameterVo.setCustomValue(k21_strCustomValue);
                    parameterVo.setFileIndex(k20_strFileIndex);
                    parameterVo.setCustomObject(settingVo.getCustomObject());
                    parameterVo.setOriginalFileName(strOriginalFileName);
                    parameterVo.setGuid(k12_strGuid);
                    parameterVo.setHashValue(strHashValue);
                    // The file size is measured after any suffix rename, so it describes the file
                    // the hook will see.
                    if (bNtlmUse)
                    {
                        parameterVo.setFileSize(Long.toString(RaonFileUtils.getSize(new SmbFile(strNewFileLocation, ntlmAuth))));
                    }
                    else
                    {
                        parameterVo.setFileSize(Long.toString(RaonFileUtils.getSize(new File(strNewFileLocation))));
                    }
                    String k49_strUseCustomEncrypt = (String) hmParameter.get("k49");                            
                    //CustomHandler 일 경우 암호화 값을 파람에서 받아와서 Event Param 에 전송.
                    if (!RaonUtils.getNullOrEmpty(k49_strUseCustomEncrypt) && k49_strUseCustomEncrypt.equals("2"))
                    {
                        String k54_strCipherKey = (String) hmParameter.get("k54");
                        parameterVo.setCipherKey(k54_strCipherKey);
                    }
                    parameterVo.setShareValue(strShareValue);

                    // The hook may rewrite the reply path, turn on path encryption, set a custom
                    // reply value or a custom error. All of these are read back right after it
                    // returns.
                    hsEvent.afterUploadEventExec(parameterVo);

                    strResponseFileServerPath = parameterVo.getResponseFileServerPath();
                    boolean bPathEncrypt = parameterVo.getPathEncrypt();
                    // With path encryption on, the file name after the last "/" or "\" is kept in
                    // clear. For example, "/upload/a.txt" becomes the encrypted path plus
                    // "/a.txt|". With no separator the name part is empty.
                    if (bPathEncrypt)
                    {
                        //Path Encrypt 시 파일명을 뒤에 붙이기 위함.
                        String strResponseFileName = "";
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
                        strResponseFileServerPath = RAONKHandler.getEncryptString(strResponseFileServerPath) + "/" + strResponseFileName + "|";
                    }
                    strResponseCustomValue = parameterVo.getResponseCustomValue();
                    objCustomError = parameterVo.getCustomError();
                }
                catch (Exception ex)
                {
                    logExec(hsEvent, settingVo, "ERROR", "afterUploadEvent Exception : " + ex.toString());
                    // The message starts with "100|". Messages containing "[Image API Error]" are
                    // passed through without the generic prefix, and a null message gets the
                    // prefix.
                    if (ex.getMessage() == null || ex.getMessage().indexOf("[Image API Error]") < 0)
                    {
                        sTempResponseText = "100|afterUploadEvent Exception : " + ex.getMessage();
                    }
                    else
                    {
                        sTempResponseText = "100|" + ex.getMessage();
                    }

                    return "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
                }
            }

            // A custom error from the hook produces a failure reply built from its code and
            // message. On that path the extension is not removed and the temp folder is kept.
            if (objCustomError != null)
            {
                sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
                logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);
                sTempResponseText = "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
            }
            else
            {
                if (settingVo.getRemoveUploadedFileExtension())
                {
                    String strNewFileLocationEx = strNewFileLocation;
                    // Everything from the last dot on is cut from the file path, and the same is
                    // done to the reply path. For example, "/upload/a.txt" becomes "/upload/a".
                    // Without a dot, nothing is moved.
                    int iExtensionGubun = strNewFileLocationEx.lastIndexOf(".");
                    if (iExtensionGubun > -1)
                    {
                        strNewFileLocationEx = strNewFileLocationEx.substring(0, iExtensionGubun);
                        if (bNtlmUse)
                        {
                            RaonFileUtils.fileMove(settingVo, strNewFileLocation, strNewFileLocationEx, true);
                        }
                        else
                        {
                            RaonFileUtils.fileMove(strNewFileLocation, strNewFileLocationEx, true);
                        }
                        strNewFileLocation = strNewFileLocationEx;
                        int iExtensionGubunEx = strResponseFileServerPath.lastIndexOf(".");
                        if (iExtensionGubunEx > -1)
                        {
                            strResponseFileServerPath = strResponseFileServerPath.substring(0, iExtensionGubunEx);
                        }
                    }
                }

                if (settingVo.getUseUploadEndTempDelete())    //업로드 종료 시 임시 파일 삭제
                {
                    if (bNtlmUse)
                    {
                        // The SMB folder URL is given a trailing slash before its contents are
                        // deleted, since SMB treats only slash-ended URLs as directories. The
                        // emptied folder itself is removed next.
                        deleteFolder(hsEvent, settingVo, strTempFolder, new SmbFile(strTempFolder + (strTempFolder.substring(strTempFolder.length() - 1).equals("/") ? "" : "/"), ntlmAuth));
                        RaonFileUtils.execDelete(new SmbFile(strTempFolder, ntlmAuth));
                    }
                    else
                    {
                        deleteFolder(strTempFolder, new File(strTempFolder));
                        RaonFileUtils.execDelete(new File(strTempFolder));
                    }
                }

                // Reply body layout: original name, ":", reply path, a form feed, then the custom
                // value. When a hash was requested, the hash and "::" go in front. For example:
                // "a.txt:/upload/a.txt" followed by the form feed and the custom value.
                sTempResponseText = strOriginalFileName + ":" + strResponseFileServerPath + StaticVariables.strFormfeed + strResponseCustomValue;

                if (!RaonUtils.getNullOrEmpty(k06_strHashExtract) && !k06_strHashExtract.equals("0"))
                {
                    sTempResponseText = strHashValue + "::" + sTempResponseText;
                }

                sTempResponseText = "[OK]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
                logExec(hsEvent, settingVo, "INFO", "File upload OK");
            }

            return sTempResponseText;
        }
        catch (Exception ex)
        {
            // Up to three frames are logged, innermost last, in the order frame 2, then 1, then 0,
            // with a space between them.
            StackTraceElement[] stackFrame = ex.getStackTrace();
            String strAddClassInfo = "";
            if (stackFrame.length > 2)
            {
                strAddClassInfo +=  stackFrame[2].getClassName() + " " + stackFrame[2].getMethodName() + " line:" + stackFrame[2].getLineNumber();
            }
            if (stackFrame.length > 1)
            {
                strAddClassInfo += (strAddClassInfo.equals("") ? "" : " ") + stackFrame[1].getClassName() + " " + stackFrame[1].getMethodName() + " line:" + stackFrame[1].getLineNumber();
            }
            if (stackFrame.length > 0)
            {
                strAddClassInfo += (strAddClassInfo.equals("") ? "" : " ") + stackFrame[0].getClassName() + " " + stackFrame[0].getMethodName() + " line:" + stackFrame[0].getLineNumber();
            }

            logExec(hsEvent, settingVo, "ERROR", "Upload End Request For Custom Encrypt Error - " + strAddClassInfo + " - " + ex.toString());
            // This catches every exception not handled above, including failed splits, parses and
            // I/O. The client receives code 500 with the exception's message.
            return "[FAIL]" + getEncryptStringCommon("500|Upload End Request For Custom Encrypt Error Exception : " + ex.getMessage(), (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
        }
    }

    /**
     * Returns false for any separator, NUL, "." or "..", so the guid can be used as one path
     * element.
     */
    private static boolean isSingleNameComponent(String name)
    {
        if (name == null)
        {
            return true;
        }
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
            && !name.equals(".") && !name.equals("..");
    }
}
