/*
 * Serves one cloud-storage download request. Run first checks the request: the expiry stamp or
 * user agent, an optional monitor transfer-key file, and any custom error left pending in the temp
 * folder. It then sends one of three things: a zip already prepared in the temp folder (resume
 * mode 2), a single file, or a zip built from several files. The download event can supply
 * streams, a zip password, extra headers and a custom object. These are stored on settingVo before
 * the send helpers run, and the end event fires after them. Every failure sets an HTTP status.
 * Non-html5 clients get a "code|message" error header. html5 clients with a guid get an
 * "F|0|code|message" status written to the servlet context or a status file. Every return yields
 * an empty string.
 */
package com.galvilio.kupload.download;

import com.galvilio.kcloud.connector.RAONKHandler;
import com.galvilio.kcloud.connector.util.ParameterVo;
import com.galvilio.kcloud.connector.util.RAONKParameterVo;
import com.galvilio.kupload.common.CustomError;
import com.galvilio.kupload.common.MonitorGetServerId;
import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CloudCommonUtils;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.EventVo;
import com.galvilio.kupload.util.RaonFileUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class CloudDownloadRequest extends CloudCommonUtils {

    private HttpServletRequest hsRequest = null;
    private HttpServletResponse hsResponse = null;
    /**
     * Application-wide attribute store; in "session" status mode the failure status is written
     * here under the guid, so any later request in the same application can read it.
     */
    private ServletContext scApplication = null;
    private EventClass hsEvent = null;
    private SettingVo settingVo = null;
    /**
     * Request parameters keyed by short codes such as k12 or k26; most are read as String, but k44
     * may hold either a String or a String[].
     */
    private HashMap<String, Object> hmParameter = null;

    /**
     * Only stores references. Run later changes settingVo (zip password, extra headers, custom
     * object), so the caller sees those changes after the call.
     */
    public CloudDownloadRequest(HttpServletRequest pRequest,
            HttpServletResponse pResponse,
            ServletContext pApplication,
            EventClass pEvent,
            SettingVo pSettingVo,
            HashMap<String, Object> pParameter) {
        this.hsRequest = pRequest;
        this.hsResponse = pResponse;
        this.hsEvent = pEvent;
        this.scApplication = pApplication;
        this.settingVo = pSettingVo;
        this.hmParameter = pParameter;
    }

    /**
     * True only for a non-empty name that is not "." or ".." and has no slash, backslash or NUL
     * character. For example "a1b2" passes while "../x" and "x\\y" fail, so the name can be joined
     * into a temp path as exactly one folder or file name.
     */
    private static boolean isSinglePathSegment(String strName) {
        return !RaonUtils.getNullOrEmpty(strName) && !strName.equals(".") && !strName.equals("..")
                && strName.indexOf('/') < 0 && strName.indexOf('\\') < 0 && strName.indexOf('\0') < 0;
    }

    /**
     * All outcomes go to the response (status, headers, body written by the send helpers) or to
     * the status store; the returned string is always empty. Exceptions in the main body are
     * caught below, but those thrown while writing a failure status can still leave the method.
     */
    public String Run() throws Exception {
        String strTempPath = this.settingVo.getTempPath();
        String strRuntimes = this.settingVo.getRuntimes();
        // Guid of this transfer; it is the key under which html5 failure statuses are stored and
        // also names the temp folder of a prepared zip.
        String k12_strGuid = (String) this.hmParameter.get("k12");
        // When this value is exactly "0", html5 failures are not recorded in the status store; a
        // missing value still allows recording.
        String strDownloadSizeCheck = (String) this.hmParameter.get("k39");
        String strDownloadStatusSave = this.settingVo.getDownloadStatusSave();

        // File paths or object keys to download, one per requested file; the array length decides
        // between single-file and zip handling below.
        String[] k26_aryFilePath = getParameterValue(this.hmParameter, "k26");
        String[] k21_aryCustomValue = getParameterValue(this.hmParameter, "k21");
        try {
            String krv_strRequestValidation = (String) this.hmParameter.get("krv");
            // A non-empty validation stamp switches on checking. Without it, the request is
            // refused only when forced validation is enabled.
            if (!RaonUtils.getNullOrEmpty(krv_strRequestValidation)) {
                String strUserAgent = this.hsRequest.getHeader("User-Agent");
                // The user-agent test applies only to the "agent" runtime. The header must be
                // present and must start, ignoring case, with the expected agent prefix at index
                // 0, otherwise the request fails with code 403.
                if (this.settingVo.getRuntimes().equals("agent") && (RaonUtils.getNullOrEmpty(strUserAgent) || strUserAgent.toUpperCase().indexOf("RAONKDEXT5") != 0)) {
                    logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("UserAgent Check - strUserAgent : ").append(strUserAgent).append(" , strRequestValidation : ").append(krv_strRequestValidation).toString());
                    this.hsResponse.setStatus(500);
                    // Non-html5 clients read the failure from the error header. html5 clients
                    // instead poll a stored status, which is written only when a guid exists and
                    // size checking is not "0".
                    if (!strRuntimes.equals("html5")) {
                        this.hsResponse.addHeader("X-raon-err", "403|Download request validation failed");
                        return "";
                    }
                    if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
                        if (strDownloadStatusSave.equals("session")) {
                            this.scApplication.setAttribute(k12_strGuid, "F|0|403|Download request validation failed");
                            return "";
                        } else if (strDownloadStatusSave.equals("file")) {
                            downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, "F|0|403|Download request validation failed");
                            return "";
                        }
                    }
                    // If the status-save mode is neither "session" nor "file", nothing is stored,
                    // but the 500 status set above still stands.
                    return "";
                } else {
                    // This branch runs in every other case, including the agent runtime with a
                    // good user agent. Both the stamp and the current UTC date string are parsed
                    // as long numbers and compared, so the stamp must share the numeric format of
                    // getDateUTC. A stamp below the current value means the request has expired
                    // (code 404). A non-numeric stamp throws and ends in the outer catch.
                    String strNowDate = CommonUtils.getDateUTC();
                    if (Long.parseLong(krv_strRequestValidation) < Long.parseLong(strNowDate)) {
                        logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("Request Validation Check - strRequestValidation : ").append(krv_strRequestValidation).append(" , strNowDate : ").append(strNowDate).toString());
                        this.hsResponse.setStatus(500);
                        if (!strRuntimes.equals("html5")) {
                            this.hsResponse.addHeader("X-raon-err", "404|Download request validation failed");
                            return "";
                        }
                        if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
                            if (strDownloadStatusSave.equals("session")) {
                                this.scApplication.setAttribute(k12_strGuid, "F|0|404|Download request validation failed");
                                return "";
                            } else if (strDownloadStatusSave.equals("file")) {
                                downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, "F|0|404|Download request validation failed");
                                return "";
                            }
                        }
                        return "";
                    }
                }
            } else {
                // With no stamp sent, forced validation rejects the request with code 405;
                // otherwise processing continues without any check.
                if (this.settingVo.getUseForceRequestValidation()) {
                    logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("Request Validation Server Force - strRequestValidation : ").append(krv_strRequestValidation).toString());
                    this.hsResponse.setStatus(500);
                    if (!strRuntimes.equals("html5")) {
                        this.hsResponse.addHeader("X-raon-err", "405|Download request validation failed");
                        return "";
                    }
                    if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
                        if (strDownloadStatusSave.equals("session")) {
                            this.scApplication.setAttribute(k12_strGuid, "F|0|405|Download request validation failed");
                            return "";
                        } else if (strDownloadStatusSave.equals("file")) {
                            downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, "F|0|405|Download request validation failed");
                            return "";
                        }
                    }
                    return "";
                }
            }

            // Only the value "2" selects resume mode below; any other value, or none, takes the
            // normal download path.
            String k05_strResumeMode = (String) this.hmParameter.get("k05");
            String strPathChar = this.settingVo.getPathChar();
            // NTLM settings decide whether the monitor key file is looked up over SMB or on the
            // local file system.
            boolean bNtlmUse = this.settingVo.getNtlmUse();
            NtlmPasswordAuthentication ntlmAuth = this.settingVo.getNtlmAuth();

            // A fresh connector and debug settings are built per request; they are used only for
            // the single-file object-info lookup.
            RAONKHandler connector = new RAONKHandler();
            ParameterVo parameterVo = null;
            RAONKParameterVo raonkParameterVo = new RAONKParameterVo();
            // Only the debug flag and the log type, level and config path are copied; when
            // settingVo has no connector parameters the defaults of a new RAONKParameterVo stay.
            if (this.settingVo.getRAONKParameterVo() != null) {
                raonkParameterVo.setIsDebugMode(this.settingVo.getRAONKParameterVo().getIsDebugMode());
                raonkParameterVo.setLogType(this.settingVo.getRAONKParameterVo().getLogType());
                raonkParameterVo.setLogLevel(this.settingVo.getRAONKParameterVo().getLogLevel());
                raonkParameterVo.setLogConfigPath(this.settingVo.getRAONKParameterVo().getLogConfigPath());
            }

            HashMap<String, Object> hmResult = new HashMap<>();
            String strKCloudConnectorResult = "";

            // The monitor check requires a transfer-key file to exist in the temp folder, unless
            // the request is a prefetch ("1") from a client whose IP is in the non-empty allow
            // list.
            if (this.settingVo.getUseMonitor()) {
                //Application - Application Monitor information valid check
                String km01_strPreFetch = (String) this.hmParameter.get("km01");
                String km02_strAllowIpList = (String) this.hmParameter.get("km02");
                // The key-file check is skipped only when all three hold: prefetch is "1", the
                // allow list is non-empty, and the client IP passes allowIpCheck. For example,
                // prefetch "1" with an empty allow list still requires the key file.
                if (RaonUtils.getNullOrEmpty(km01_strPreFetch) || !km01_strPreFetch.equals("1") || RaonUtils.getNullOrEmpty(km02_strAllowIpList) || !allowIpCheck(km02_strAllowIpList, getClientIpAddressEx(this.hsRequest))) {
                    // Server id resolution: a configured value is used as is; "[hostname]" or
                    // "#hostname#" becomes the local host name; an empty value is looked up
                    // through MonitorGetServerId. Every failure falls back to "[basic]".
                    String strServerId = this.settingVo.getMonitorServerId();
                    if (RaonUtils.getNullOrEmpty(strServerId)) {
                        strServerId = "[basic]";
                        try {
                            // Class.forName tests whether the monitor database class is on the
                            // classpath; if it is missing, the id stays "[basic]" and no lookup is
                            // tried.
                            Class monitorDBManagerClass = Class.forName("com.galvilio.kupload.monitor.db.DBManager");
                            if (monitorDBManagerClass != null) {
                                strServerId = new MonitorGetServerId().Run();
                                if (RaonUtils.getNullOrEmpty(strServerId)) {
                                    strServerId = "[basic]";
                                }
                            }
                        } catch (ClassNotFoundException ex) {
                            strServerId = "[basic]";
                        } catch (Exception ex) {
                            strServerId = "[basic]";
                        }
                    } else if (strServerId.equals("[hostname]") || strServerId.equals("#hostname#")) {
                        try {
                            strServerId = InetAddress.getLocalHost().getHostName();
                        } catch (Exception err) {
                            strServerId = "[basic]";
                        }
                    }

                    String strTransferId = (String) this.hmParameter.get("km00");
                    // Example: temp "/tmp", separator "/", server id "[basic]" and transfer id
                    // "T1" give the folder "/tmp/[basic].T1" and the file
                    // "/tmp/[basic].T1/[basic].T1" plus the temp suffix.
                    String strValidKeyFolderPath = strTempPath + strPathChar + strServerId + "." + strTransferId;
                    String strValidKeyFilePath = strValidKeyFolderPath + strPathChar + strServerId + "." + strTransferId + StaticVariables.strTempSuffix;
                    // Existence is tested through SmbFile with the NTLM credentials when NTLM is
                    // on, and through java.io.File otherwise; a missing key file rejects the
                    // request.
                    if ((bNtlmUse && !RaonFileUtils.getExist(new SmbFile((strValidKeyFilePath), ntlmAuth))) || (!bNtlmUse && !RaonFileUtils.getExist(new File(strValidKeyFilePath)))) {
                        // Reaching here with prefetch "1" means the allow list was empty or the
                        // client IP was not allowed, so the IP failure is logged in addition to
                        // the invalid-request message.
                        if (!RaonUtils.getNullOrEmpty(km01_strPreFetch) && km01_strPreFetch.equals("1")) {
                            logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("IP not allowed - Client ID : ").append(getClientIpAddressEx(this.hsRequest)).append(", AllowIpList : ").append(km02_strAllowIpList).toString());
                        }
                        logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("The current download request is an invalid download request - ServerId : ").append(strServerId).append(", TrasnferId : ").append(strTransferId).toString());

                        // Missing key file answers 401 with code 211, and the message carries the
                        // resolved server id.
                        this.hsResponse.setStatus(401);
                        if (!strRuntimes.equals("html5")) {
                            this.hsResponse.addHeader("X-raon-err", new StringBuilder("211|The current download request is an invalid download request - ServerId : ").append(strServerId).toString());
                            return "";
                        }
                        if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
                            if (strDownloadStatusSave.equals("session")) {
                                this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|211|The current download request is an invalid download request - ServerId : ").append(strServerId).toString());
                                return "";
                            } else if (strDownloadStatusSave.equals("file")) {
                                downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|211|The current download request is an invalid download request - ServerId : ").append(strServerId).toString());
                                return "";
                            }
                        }
                        return "";
                    }
                }
            }

            // A custom error left by the executing-download event is checked only for non-html5
            // runtimes. The "C" call tests for it, "R" reads it into the error header, and "D"
            // deletes it. The read must come before the delete or the header would lose its text.
            if (this.settingVo.getUseExecutingDownloadEvent() && this.hsEvent != null && !strRuntimes.equals("html5")) {
                if (CommonUtils.downloadCustomErrorReadWrite(this.hsEvent, this.settingVo, strTempPath, "C", k12_strGuid, "").equals("Y")) {
                    this.hsResponse.setStatus(500);
                    this.hsResponse.addHeader("X-raon-err", CommonUtils.downloadCustomErrorReadWrite(this.hsEvent, this.settingVo, strTempPath, "R", k12_strGuid, ""));
                    CommonUtils.downloadCustomErrorReadWrite(this.hsEvent, this.settingVo, strTempPath, "D", k12_strGuid, "");
                    return "";
                }
            }

            // Resume mode 2 sends a zip that already sits in the temp folder under the guid, so
            // the download event and path checks below are not run for it.
            if (!RaonUtils.getNullOrEmpty(k05_strResumeMode) && k05_strResumeMode.equals("2")) {
                // resume mode 2: send the zip file already prepared in the temp folder
                String k32_strZipFileName = (String) this.hmParameter.get("k32");
                // Without a requested name the client receives "download.zip"; a given name is
                // passed through getHeaderFileName before use.
                if (RaonUtils.getNullOrEmpty(k32_strZipFileName)) {
                    k32_strZipFileName = "download.zip";
                } else {
                    k32_strZipFileName = getHeaderFileName(this.hsRequest, this.settingVo, k32_strZipFileName);
                }
                // The guid is placed into the zip path twice, so it must be a single path segment.
                // Otherwise the request answers 404 with code 017, and no status is stored even
                // for html5.
                if (!isSinglePathSegment(k12_strGuid)) {
                    logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("File to download does not exist - Guid : ").append(k12_strGuid).toString());
                    this.hsResponse.setStatus(404);
                    if (!strRuntimes.equals("html5")) {
                        this.hsResponse.addHeader("X-raon-err", "017|File to download does not exist");
                    }
                    return "";
                }
                // Example: temp "/tmp", separator "/" and guid "g1" give "/tmp/g1/g1.zip".
                String strZipFilePath = strTempPath + this.settingVo.getPathChar() + k12_strGuid + this.settingVo.getPathChar() + k12_strGuid + ".zip";
                // The zip is always sent from the local file system, with its size taken from the
                // file itself and the stream-skip argument fixed to true.
                cloudSendFileToClient(this.hsRequest, this.hsResponse, this.scApplication, this.settingVo, this.hmParameter, strZipFilePath, null, null, k32_strZipFileName, false, null, true, this.hsEvent, null, RaonFileUtils.getSize(new File(strZipFilePath)));
            } else {
                // One stream slot and one length slot per requested file; they stay null unless
                // the download event fills them.
                int iFileCount = k26_aryFilePath.length;
                InputStream[] aryFileStream = new InputStream[iFileCount];
                String[] aryFileStreamLength = new String[iFileCount];
                // Stays true unless the download event returns another value.
                boolean bDownloadFileStreamSkip = true;

                CustomError objCustomError = null;
                if (this.hsEvent != null) {
                    try {
                        EventVo eventVo = new EventVo();
                        eventVo.setRequest(this.hsRequest);
                        eventVo.setResponse(this.hsResponse);
                        eventVo.setDownloadFilePath(k26_aryFilePath);
                        eventVo.setDownloadCustomValue(k21_aryCustomValue);
                        eventVo.setCustomObject(this.settingVo.getCustomObject());

                        // A k77 parameter replaces the Range header. Example: "bytes=100-199"
                        // splits on "=" or "-" into ["bytes","100","199"], giving start 100 and
                        // end 199. "bytes=100-" loses its trailing empty part, leaving length 2
                        // and end -1. "bytes=-500" has an empty second part, so the start is 0 and
                        // the end stays -1. A value without "=" or "-" throws and fails with code
                        // 100.
                        String strRange = this.hsRequest.getHeader("Range");
                        String k77_strRange = (String) this.hmParameter.get("k77");
                        if (!RaonUtils.getNullOrEmpty(k77_strRange)) {
                            strRange = new StringBuilder("bytes=").append(k77_strRange).toString();
                        }
                        String[] aryRange = null;
                        long lStartPosition = 0;
                        // -1 means no end position was given.
                        long lEndPosition = -1;
                        if (!RaonUtils.getNullOrEmpty(strRange)) {
                            logExec(this.hsEvent, this.settingVo, "INFO", new StringBuilder("Range : ").append(strRange).toString());

                            aryRange = strRange.split("=|-");
                            lStartPosition = aryRange[1].length() > 0 ? Long.parseLong(aryRange[1]) : 0;
                            if (lStartPosition < 0) {
                                lStartPosition = 0;
                            }
                            logExec(this.hsEvent, this.settingVo, "INFO", new StringBuilder("startPosition : ").append(lStartPosition).toString());
                            if (aryRange.length == 3 && aryRange[1].length() > 0) {
                                lEndPosition = Long.parseLong(aryRange[2]);
                                logExec(this.hsEvent, this.settingVo, "INFO", new StringBuilder("endPosition : ").append(lEndPosition).toString());
                            }
                        }
                        eventVo.setStartPositionByHeader(lStartPosition);
                        eventVo.setEndPositionByHeader(lEndPosition);

                        // The event may supply streams and lengths, a custom error, a stream-skip
                        // flag, a zip password, extra headers and a new custom object; all are
                        // read back from eventVo after this call.
                        this.hsEvent.executeDownloadEventExec(eventVo);
                        objCustomError = eventVo.getCustomError();
                        InputStream[] aryDownloadFileStream = eventVo.getDownloadFileStream();
                        if (aryDownloadFileStream != null && aryDownloadFileStream.length > 0) {
                            // Copies the first iFileCount entries; a shorter array from the event
                            // throws ArrayIndexOutOfBoundsException, which the catch below turns
                            // into a code 100 failure.
                            for (int i = 0; i < iFileCount; i++) {
                                aryFileStream[i] = aryDownloadFileStream[i];
                            }
                        }
                        long[] aryDownloadFileStreamLength = eventVo.getDownloadFileStreamLength();
                        if (aryDownloadFileStreamLength != null && aryDownloadFileStreamLength.length > 0) {
                            for (int i = 0; i < iFileCount; i++) {
                                // Lengths are kept as strings because the send helpers take the
                                // stream length in that form.
                                aryFileStreamLength[i] = Long.toString(aryDownloadFileStreamLength[i]);
                            }
                        }
                        bDownloadFileStreamSkip = eventVo.getDownloadFileStreamSkip();

                        // The password, headers and custom object are stored on settingVo, which
                        // is passed to the send calls below. An empty password or null headers
                        // leaves the earlier values in place.
                        String strZipFilePassword = eventVo.getZipFilePassword();
                        if (!RaonUtils.getNullOrEmpty(strZipFilePassword)) {
                            this.settingVo.setZipFilePassword(strZipFilePassword);
                        }
                        HashMap hmAddHttpHeader = eventVo.getAddHttpHeader();
                        if (hmAddHttpHeader != null) {
                            this.settingVo.setAddHttpHeader(hmAddHttpHeader);
                        }

                        this.settingVo.setCustomObject(eventVo.getCustomObject());
                    } catch (Exception ex) {
                        logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("executeDownloadEvent Exception : ").append(ex.toString()).toString());
                        String sTempResponseText = new StringBuilder("100|executeDownloadEvent Exception : ").append(ex.getMessage()).toString();
                        this.hsResponse.setStatus(500);
                        if (!strRuntimes.equals("html5")) {
                            this.hsResponse.addHeader("X-raon-err", sTempResponseText);
                            return "";
                        }
                        if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
                            if (strDownloadStatusSave.equals("session")) {
                                this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append(sTempResponseText).toString());
                                return "";
                            } else if (strDownloadStatusSave.equals("file")) {
                                downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append(sTempResponseText).toString());
                                return "";
                            }
                        }
                        return "";
                    }
                }

                // A custom error set by the event stops the download. Its code and message are
                // joined as "code|message", for example 900 and "denied" give "900|denied".
                if (objCustomError != null) {
                    String sTempResponseText = (new StringBuilder().append(objCustomError.getErrorCode()).append("|").append(objCustomError.getErrorMessage()).toString());
                    logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("Custom Error : ").append(sTempResponseText).toString());

                    this.hsResponse.setStatus(500);
                    if (!strRuntimes.equals("html5")) {
                        this.hsResponse.addHeader("X-raon-err", sTempResponseText);
                        return "";
                    }
                    if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
                        if (strDownloadStatusSave.equals("session")) {
                            this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append(sTempResponseText).toString());
                            return "";
                        } else if (strDownloadStatusSave.equals("file")) {
                            downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append(sTempResponseText).toString());
                            return "";
                        }
                    }
                    return "";
                }

                // k43 asks for direct (external) download. k44 holds extra HTTP headers, either
                // one String or a String array, and both forms are flattened into one array.
                String k43_strDirectDownload = (String) this.hmParameter.get("k43");
                ArrayList<String> k44_alHttpHeader = new ArrayList<String>();
                if (this.hmParameter.get("k44") != null) {
                    if (this.hmParameter.get("k44") instanceof String) { // single
                        k44_alHttpHeader.add((String) this.hmParameter.get("k44"));
                    } else {
                        String[] strHttpHeader = (String[]) this.hmParameter.get("k44");
                        int iHttpHeaderLength = strHttpHeader.length;
                        for (int i = 0; i < iHttpHeaderLength; i++) {
                            k44_alHttpHeader.add(strHttpHeader[i]);
                        }
                    }
                }
                String[] k44_strHttpHeader = k44_alHttpHeader.toArray(new String[k44_alHttpHeader.size()]);

                //validate each requested path or external download url
                if (aryFileStream[0] == null) {
                    for (int i = 0; i < iFileCount; i++) {
                        // A path counts as external when k43 is non-empty or the path starts with
                        // "http", which also covers "https". External download must be enabled,
                        // otherwise it answers 404 with code 017.
                        if (!RaonUtils.getNullOrEmpty(k43_strDirectDownload) || k26_aryFilePath[i].startsWith("http")){
                            if (!this.settingVo.getUseExternalDownload()) {
                                logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("File to download does not exist - FilePath : ").append(k26_aryFilePath[i]).toString());
                                this.hsResponse.setStatus(404);
                                if (!strRuntimes.equals("html5")) {
                                    this.hsResponse.addHeader("X-raon-err", "017|File to download does not exist");
                                    return "";
                                }
                                if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
                                    if (strDownloadStatusSave.equals("session")) {
                                        this.scApplication.setAttribute(k12_strGuid, "F|0|017|File to download does not exist");
                                        return "";
                                    } else if (strDownloadStatusSave.equals("file")) {
                                        downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, "F|0|017|File to download does not exist");
                                        return "";
                                    }
                                }
                                return "";
                            }
                            String strScheme = this.hsRequest.getScheme();
                            String strServerName = this.hsRequest.getServerName();
                            String strServerPort = Integer.toString(this.hsRequest.getServerPort());
                            String strDomain = strScheme + "://" + strServerName;
                            if ((!strScheme.equals("http") || strServerPort.equals("") || !strServerPort.equals("80"))
                                    && (!strScheme.equals("https") || strServerPort.equals("") || !strServerPort.equals("443"))) {
                                strDomain += (":" + strServerPort);
                            }
                            logExec(this.hsEvent, this.settingVo, "INFO", new StringBuilder("strDomain : ").append(strDomain).toString());

                            // A non-empty return value is a rejection; its text becomes the error
                            // header or the stored status.
                            String strAllowExternalDownloadUrlCheckReturnValue = allowExternalDownloadUrlCheck(this.hsEvent, this.settingVo, k26_aryFilePath[i], strDomain, k43_strDirectDownload);
                            if (!RaonUtils.getNullOrEmpty(strAllowExternalDownloadUrlCheckReturnValue)) {
                                this.hsResponse.setStatus(500);
                                if (!strRuntimes.equals("html5")) {
                                    this.hsResponse.addHeader("X-raon-err", strAllowExternalDownloadUrlCheckReturnValue);
                                    return "";
                                }
                                if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
                                    if (strDownloadStatusSave.equals("session")) {
                                        this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append(strAllowExternalDownloadUrlCheckReturnValue).toString());
                                        return "";
                                    } else if (strDownloadStatusSave.equals("file")) {
                                        downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append(strAllowExternalDownloadUrlCheckReturnValue).toString());
                                        return "";
                                    }
                                }
                                return "";
                            }
                        } else {
                            // Local object paths go through three checks in this order: path, file
                            // extension, and allowed directory ("D" mode). The first non-empty
                            // message aborts the request with status 500.
                            String strCheckFilePathReturnValue = checkFilePath(this.hsEvent, this.settingVo, k26_aryFilePath[i]);
                            if (!RaonUtils.getNullOrEmpty(strCheckFilePathReturnValue)) {
                                this.hsResponse.setStatus(500);
                                if (!strRuntimes.equals("html5")) {
                                    this.hsResponse.addHeader("X-raon-err", strCheckFilePathReturnValue);
                                    return "";
                                }
                                if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
                                    if (strDownloadStatusSave.equals("session")) {
                                        this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append(strCheckFilePathReturnValue).toString());
                                        return "";
                                    } else if (strDownloadStatusSave.equals("file")) {
                                        downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append(strCheckFilePathReturnValue).toString());
                                        return "";
                                    }
                                }
                                return "";
                            }

                            String strCheckDownloadFileExtensionReturnValue = checkDownloadFileExtension(this.hsEvent, this.settingVo, k26_aryFilePath[i]);
                            if (!RaonUtils.getNullOrEmpty(strCheckDownloadFileExtensionReturnValue)) {
                                this.hsResponse.setStatus(500);
                                if (!strRuntimes.equals("html5")) {
                                    this.hsResponse.addHeader("X-raon-err", strCheckDownloadFileExtensionReturnValue);
                                    return "";
                                }
                                if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
                                    if (strDownloadStatusSave.equals("session")) {
                                        this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append(strCheckDownloadFileExtensionReturnValue).toString());
                                        return "";
                                    } else if (strDownloadStatusSave.equals("file")) {
                                        downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append(strCheckDownloadFileExtensionReturnValue).toString());
                                        return "";
                                    }
                                }
                                return "";
                            }

                            String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(this.hsEvent, this.settingVo, k26_aryFilePath[i], "D");
                            if (!RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue)) {
                                this.hsResponse.setStatus(500);
                                if (!strRuntimes.equals("html5")) {
                                    this.hsResponse.addHeader("X-raon-err", strAllowDirectoryPathCheckReturnValue);
                                    return "";
                                }
                                if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
                                    if (strDownloadStatusSave.equals("session")) {
                                        this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append(strAllowDirectoryPathCheckReturnValue).toString());
                                        return "";
                                    } else if (strDownloadStatusSave.equals("file")) {
                                        downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append(strAllowDirectoryPathCheckReturnValue).toString());
                                        return "";
                                    }
                                }
                                return "";
                            }
                        }
                    }
                }

                // The command prefix follows the cloud type, ignoring case. Any other type leaves
                // the prefix empty, so the command below is plain "eachdownload".
                String strCommand = "";
                if (this.settingVo.getCloudType().toLowerCase().equals("s3")) {
                    strCommand = "s3.sdk.";
                } else if(this.settingVo.getCloudType().toLowerCase().equals("s3v2")) {
                    strCommand = "s3v2.sdk.";
                } else if(this.settingVo.getCloudType().toLowerCase().equals("azure")) {
                    strCommand = "azure.sdk.";
                }

                // A single file is sent as is; two or more files are always zipped.
                if (iFileCount == 1) { //handling just one file
                    String k31_strFileOriginalName = (String) this.hmParameter.get("k31");
                    // Without a requested name the file gets a generated unique key plus the
                    // extension of its path; a given name is passed through getHeaderFileName for
                    // the header.
                    if (RaonUtils.getNullOrEmpty(k31_strFileOriginalName)) {
                        String strFileExtEx = RaonUtils.getFileExtensionEx(k26_aryFilePath[0]);
                        k31_strFileOriginalName = RaonUtils.generateUniqueKey(false, true) + strFileExtEx; //generate unique file name
                    } else {
                        k31_strFileOriginalName = getHeaderFileName(this.hsRequest, this.settingVo, k31_strFileOriginalName);
                    }
                    logExec(this.hsEvent, this.settingVo, "INFO", new StringBuilder("headerFileName : ").append(k31_strFileOriginalName).toString());

                    // Stays 0 unless the object-info lookup below sets it, so streamed and
                    // external downloads pass size 0 to the send helper.
                    long lFileSize = 0;
                    if (aryFileStream[0] == null) {
                        // no stream from the event: check the object in cloud storage
                        if (RaonUtils.getNullOrEmpty(k43_strDirectDownload) && !k26_aryFilePath[0].startsWith("http")) {
                            boolean bFileExists = false;
                            
                            // Asks the connector for object info (existence and size) of the key
                            // in the configured bucket, using the region, endpoint, keys, protocol
                            // and ACL from settingVo.
                            parameterVo = new ParameterVo();
                            parameterVo.setCommand(strCommand + "eachdownload");
                            parameterVo.setDebugMode(raonkParameterVo);
                            parameterVo.setMode("getObjectInfo");
                            parameterVo.setRegion(this.settingVo.getCloudRegion());
                            parameterVo.setEndPoint(this.settingVo.getCloudEndPoint());
                            parameterVo.setAccessKey(this.settingVo.getCloudAccessKeyId());
                            parameterVo.setSecretKey(this.settingVo.getCloudSecretKey());
                            parameterVo.setProtocolType(this.settingVo.getCloudProtocolType());
                            parameterVo.setBucketName(this.settingVo.getCloudBucket());
                            parameterVo.setS3Acl(this.settingVo.getCloudS3Acl());
                            parameterVo.setDownloadObjectKey(k26_aryFilePath[0]);
                            hmResult = connector.Process(parameterVo);
                            strKCloudConnectorResult = (String) hmResult.get("strResult");

                            // A result starting with "[FAIL]" means the lookup itself failed,
                            // reported as code 310 rather than as a missing file.
                            if (strKCloudConnectorResult.indexOf("[FAIL]") == 0) {
                                logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("Error occured on the server side - getObjectInfo Fail: ").append(strKCloudConnectorResult).toString());
                                this.hsResponse.setStatus(500);
                                if (!strRuntimes.equals("html5")) {
                                    this.hsResponse.addHeader("X-raon-err", "310|Error occured on the server side");
                                    return "";
                                }
                                if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
                                    if (strDownloadStatusSave.equals("session")) {
                                        this.scApplication.setAttribute(k12_strGuid, "F|0|310|Error occured on the server side");
                                        return "";
                                    } else if (strDownloadStatusSave.equals("file")) {
                                        downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, "F|0|310|Error occured on the server side");
                                        return "";
                                    }
                                }
                                return "";
                            }
                            
                            // The first four characters are dropped before splitting on "|"; field
                            // 0 is the existence flag and field 1 the size in bytes. For example,
                            // a remainder of "true|2048" marks the file as present with size 2048.
                            strKCloudConnectorResult = strKCloudConnectorResult.substring(4);
                            String[] arrKCloudConnectorResult = strKCloudConnectorResult.split("\\|");

                            // Boolean.parseBoolean gives true only for "true" in any letter case,
                            // so any other text counts as a missing file.
                            if (Boolean.parseBoolean(arrKCloudConnectorResult[0])) {
                                bFileExists = true;
                                lFileSize = Long.parseLong(arrKCloudConnectorResult[1]);
                            }

                            if (!bFileExists) { // if No file
                                logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("File to download does not exist - FilePath : ").append(k26_aryFilePath[0]).toString());
                                this.hsResponse.setStatus(404);
                                if (!strRuntimes.equals("html5")) {
                                    this.hsResponse.addHeader("X-raon-err", "017|File to download does not exist");
                                    return "";
                                }
                                if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
                                    if (strDownloadStatusSave.equals("session")) {
                                        this.scApplication.setAttribute(k12_strGuid, "F|0|017|File to download does not exist");
                                        return "";
                                    } else if (strDownloadStatusSave.equals("file")) {
                                        downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, "F|0|017|File to download does not exist");
                                        return "";
                                    }
                                }
                                return "";
                            }
                        }

                        // Sends by path, with the first custom value ("" when none was sent) and
                        // the k44 headers. An external path arrives here with size 0 because no
                        // lookup was made for it.
                        cloudSendFileToClient(this.hsRequest, this.hsResponse, this.scApplication, this.settingVo, this.hmParameter, k26_aryFilePath[0], null, (k21_aryCustomValue == null) ? "" : k21_aryCustomValue[0], k31_strFileOriginalName, false, null, bDownloadFileStreamSkip, this.hsEvent, k44_strHttpHeader, lFileSize);
                    } else {
                        // Sends the event's stream with its length string, which is null when the
                        // event returned no lengths; the k44 headers are not passed on this route.
                        cloudSendFileToClient(this.hsRequest, this.hsResponse, this.scApplication, this.settingVo, this.hmParameter, null, aryFileStream[0], (k21_aryCustomValue == null) ? "" : k21_aryCustomValue[0], k31_strFileOriginalName, false, aryFileStreamLength[0], bDownloadFileStreamSkip, this.hsEvent, null, lFileSize);
                    }
                } else { //handling two of more files
                    // The zip name defaults to "download.zip" exactly as in resume mode 2.
                    String k32_strZipFileName = (String) this.hmParameter.get("k32");
                    if (RaonUtils.getNullOrEmpty(k32_strZipFileName)) {
                        //init value download.zip
                        k32_strZipFileName = "download.zip";
                    } else {
                        k32_strZipFileName = getHeaderFileName(this.hsRequest, this.settingVo, k32_strZipFileName);
                    }

                    // Per-file names for the zip entries, matched to the paths or streams by
                    // position.
                    String[] k31_aryFileOriginalName = getParameterValue(this.hmParameter, "k31");

                    // Paths and k44 headers go to the zip helper when the event gave no stream;
                    // otherwise the streams and their lengths are zipped and no headers are
                    // passed.
                    if (aryFileStream[0] == null) {
                        // if file path - multiple
                        cloudSendZipFileToClient(this.hsEvent, this.hsRequest, this.hsResponse, this.scApplication, this.settingVo, this.hmParameter, k26_aryFilePath, null, k21_aryCustomValue, k31_aryFileOriginalName, k32_strZipFileName, null, k44_strHttpHeader);
                    } else {
                        cloudSendZipFileToClient(this.hsEvent, this.hsRequest, this.hsResponse, this.scApplication, this.settingVo, this.hmParameter, null, aryFileStream, k21_aryCustomValue, k31_aryFileOriginalName, k32_strZipFileName, aryFileStreamLength, null);
                    }
                }

                // The end event runs only after the send helper returns, and receives the same
                // keys and custom values as the download event.
                if (this.hsEvent != null) {
                    try {
                        EventVo eventVo = new EventVo();
                        eventVo.setRequest(this.hsRequest);
                        eventVo.setResponse(this.hsResponse);
                        eventVo.setDownloadFileObjectKey(k26_aryFilePath);
                        eventVo.setDownloadCustomValue(k21_aryCustomValue);
                        eventVo.setCustomObject(this.settingVo.getCustomObject());

                        this.hsEvent.executeDownloadEndEventExec(eventVo);
                    } catch (Exception ex) {
                        logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("executeDownloadEndEvent Exception : ").append(ex.toString()).toString());
                        String sTempResponseText = new StringBuilder("100|executeDownloadEndEvent Exception : ").append(ex.getMessage()).toString();
                        this.hsResponse.setStatus(500);
                        if (!strRuntimes.equals("html5")) {
                            this.hsResponse.addHeader("X-raon-err", sTempResponseText);
                            return "";
                        }
                        if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
                            if (strDownloadStatusSave.equals("session")) {
                                this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append(sTempResponseText).toString());
                                return "";
                            } else if (strDownloadStatusSave.equals("file")) {
                                downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append(sTempResponseText).toString());
                                return "";
                            }
                        }
                        return "";
                    }
                }
            }
            // Reached only when no step above returned early.
            logExec(this.hsEvent, this.settingVo, "INFO", "File download OK");

            return "";
        } catch (Exception ex) {
            // The log names where the exception arose from the top three stack frames, in the
            // order frame 2, frame 1, frame 0. Example: three frames give "C2 m2 line:n2 C1 m1
            // line:n1 C0 m0 line:n0".
            StackTraceElement[] stackFrame = ex.getStackTrace();
            String strAddClassInfo = "";
            if (stackFrame.length > 2) {
                strAddClassInfo += (stackFrame[2].getClassName() + " " + stackFrame[2].getMethodName() + " line:" + stackFrame[2].getLineNumber());
            }
            if (stackFrame.length > 1) {
                strAddClassInfo = (strAddClassInfo.equals("") ? strAddClassInfo : strAddClassInfo + " ") + stackFrame[1].getClassName() + " " + stackFrame[1].getMethodName() + " line:" + stackFrame[1].getLineNumber();
            }
            if (stackFrame.length > 0) {
                strAddClassInfo = (strAddClassInfo.equals("") ? strAddClassInfo : strAddClassInfo + " ") + stackFrame[0].getClassName() + " " + stackFrame[0].getMethodName() + " line:" + stackFrame[0].getLineNumber();
            }

            // k26 may be null here, so the path list is logged only when present.
            if (k26_aryFilePath != null) {
                logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("Cloud Download Request Error - ").append(strAddClassInfo).append(" - ").append(ex.toString()).append(" : FilePath - ").append(Arrays.toString(k26_aryFilePath)).toString());
            } else {
                logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("Cloud Download Request Error - ").append(strAddClassInfo).append(" - ").append(ex.toString()).append(" : FilePath - NULL").toString());
            }
            // Unexpected exceptions use code 500 with the exception message. Unlike the branches
            // above, every runtime then falls through to the single return below.
            String sTempResponseText = new StringBuilder("500|Cloud Download Request Error Exception : ").append(ex.getMessage()).toString();
            this.hsResponse.setStatus(500);
            if (!strRuntimes.equals("html5")) {
                this.hsResponse.addHeader("X-raon-err", sTempResponseText);
            } else if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
                if (strDownloadStatusSave.equals("session")) {
                    this.scApplication.setAttribute(k12_strGuid, new StringBuilder("F|0|").append(sTempResponseText).toString());
                } else if (strDownloadStatusSave.equals("file")) {
                    downloadStatusInfoReadWrite(this.hsEvent, this.settingVo, strTempPath, "W", k12_strGuid, new StringBuilder("F|0|").append(sTempResponseText).toString());
                }
            }
            return "";
        }
    }
}
