/*
 * Handles one file-open download request and returns an empty string on success or a "[FAIL]"
 * string built from "code|message" text. That text is passed through getEncryptStringCommon with
 * the request's secureMode and secureKey, then through getResponseString. Run first checks an
 * optional expiry stamp and the caller header. A download event hook may then supply a stream to
 * send in place of the requested path. A path is checked before it is sent. After sending, an
 * after-download hook may turn the result into a failure. A "k12" key, if given, is stored in the
 * servlet context as "ok" for ViewerStatus to poll.
 */
package com.galvilio.kupload.download;

import com.galvilio.kupload.common.CustomError;
import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.EventVo;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OpenRequest extends CommonUtils {
    
    private HttpServletRequest hsRequest = null;
    private HttpServletResponse hsResponse = null;
    private ServletContext scApplication = null;
    private EventClass hsEvent = null;
    private SettingVo settingVo = null;
    /**
     * Request parameters keyed by short codes such as "krv", "k26", "k21" and "k31". Values are
     * read as String, except "k44", which may hold a String or a String[].
     */
    private HashMap<String, Object> hmParameter = null;
    
    /**
     * Only stores the references; nothing is checked until Run reads them.
     */
    public OpenRequest(HttpServletRequest pRequest, HttpServletResponse pResponse, ServletContext pApplication, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter) {
        hsRequest = pRequest;
        hsResponse = pResponse;
        scApplication = pApplication;
        hsEvent = pEvent;
        settingVo = pSettingVo;
        hmParameter = pParameter;
    }
    
    /**
     * Every exception raised inside is caught below and turned into a 500 failure string, so
     * callers get a result string rather than an exception for those cases.
     */
    public String Run() throws Exception {
        try {
            String krv_strRequestValidation = (String)(hmParameter.get("krv"));
            // A non-empty "krv" is treated as a numeric expiry stamp. When it is absent, the
            // request passes only if forced validation is switched off.
            if (!RaonUtils.getNullOrEmpty(krv_strRequestValidation)) {
                String strUserAgent = hsRequest.getHeader("User-Agent");
                // In "agent" runtime, the upper-cased User-Agent must start with a fixed token,
                // which is what indexOf == 0 tests. A null or empty header fails with code 403.
                if (settingVo.getRuntimes().equals("agent") && (RaonUtils.getNullOrEmpty(strUserAgent) || strUserAgent.toUpperCase().indexOf("RAONKDEXT5") != 0)) {
                    logExec(hsEvent, settingVo, "ERROR", "UserAgent Check - strUserAgent : " + strUserAgent + " , strRequestValidation : " + krv_strRequestValidation);
                    return getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("403|Download request validation failed", (String)(hmParameter.get("secureMode")), (String)(hmParameter.get("secureKey")), true));
                }
                
                String strNowDate = getDateUTC();
                // Both values are parsed as long, so they must use the same numeric date layout.
                // With krv 1000 and now 1005 the request fails with 404, while equal values pass.
                // A non-numeric krv throws NumberFormatException and ends in the outer 500 branch.
                if (Long.parseLong(krv_strRequestValidation) < Long.parseLong(strNowDate)) {
                    logExec(hsEvent, settingVo, "ERROR", "Request Validation Check - strRequestValidation : " + krv_strRequestValidation + " , strNowDate : " + strNowDate);
                    return getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("404|Download request validation failed", (String)(hmParameter.get("secureMode")), (String)(hmParameter.get("secureKey")), true));
                }
            }
            else {
                if (settingVo.getUseForceRequestValidation()) {
                    logExec(hsEvent, settingVo, "ERROR", "Request Validation Server Force - strRequestValidation : " + krv_strRequestValidation);
                    return getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("405|Download request validation failed", (String)(hmParameter.get("secureMode")), (String)(hmParameter.get("secureKey")), true));
                }                            
            }
            
            // Stays empty unless the after-download hook reports a custom error, so an empty
            // return means success.
            String strResultMessage = "";
            String k26_strFilePath = (String)(hmParameter.get("k26"));
            String k21_strCustomValue = (String)(hmParameter.get("k21"));
            
            // Both stay null unless the hook supplies exactly one stream and one length. A null
            // stream selects the path-based send further down.
            InputStream isFileStream = null;
            String strFileStreamLength = null;
            if (hsEvent != null) {
                try
                {
                    EventVo parameterVo = new EventVo();
                    parameterVo.setRequest(hsRequest);
                    parameterVo.setResponse(hsResponse);
                    parameterVo.setDownloadFilePath(new String[] { k26_strFilePath });
                    parameterVo.setDownloadCustomValue(new String[] { k21_strCustomValue });
                    parameterVo.setCustomObject(settingVo.getCustomObject());
                    
                    // The hook reports back through parameterVo, which may carry a stream, its
                    // length and extra HTTP headers.
                    hsEvent.executeDownloadEventExec(parameterVo);
                    
                    InputStream[] aryDownloadFileStream = parameterVo.getDownloadFileStream();
                    // An array of zero or several streams is ignored, leaving isFileStream null.
                    if (aryDownloadFileStream != null && aryDownloadFileStream.length == 1) {
                        isFileStream = aryDownloadFileStream[0];
                    }
                    
                    long[] aryDownloadFileStreamLength = parameterVo.getDownloadFileStreamLength();
                    if (aryDownloadFileStreamLength != null && aryDownloadFileStreamLength.length == 1) {
                        strFileStreamLength = Long.toString(aryDownloadFileStreamLength[0]);
                    }
                    // Headers from the hook are copied onto settingVo only when non-null, so
                    // existing settings are kept otherwise.
                    HashMap hmAddHttpHeader = parameterVo.getAddHttpHeader();
                    if (hmAddHttpHeader != null) {
                        settingVo.setAddHttpHeader(hmAddHttpHeader);
                    }
                }
                catch (Exception ex) {
                    // Any hook exception ends the request with code 100 and the exception message,
                    // before any file is sent.
                    logExec(hsEvent, settingVo, "ERROR", "executeDownloadEvent Exception : " + ex.toString());                    
                    String sTempResponseText = "100|executeDownloadEvent Exception : " + ex.getMessage();
                    return getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String)(hmParameter.get("secureMode")), (String)(hmParameter.get("secureKey")), true));
                }
            }
            
            String k31_strFileOriginalName = (String)(hmParameter.get("k31"));
            if (RaonUtils.getNullOrEmpty(k31_strFileOriginalName)) {// no name given: unique key plus the file's extension
                String strFileExtEx = RaonUtils.getFileExtensionEx(k26_strFilePath);
                k31_strFileOriginalName = RaonUtils.generateUniqueKey(false, true) + strFileExtEx;
            }
            else {
                // A supplied name is rewritten by getHeaderFileName using the request and
                // settings.
                k31_strFileOriginalName = getHeaderFileName(hsRequest, settingVo, k31_strFileOriginalName);
            }
              
            logExec(hsEvent, settingVo, "INFO", "strFileOriginalName : " + k31_strFileOriginalName);
            
            String k43_strDirectDownload = (String)(hmParameter.get("k43"));
            
            ArrayList<String> k44_alHttpHeader = new ArrayList<String>();
            // "k44" may arrive as one String or as a String[]. Both forms are flattened into
            // k44_strHttpHeader, and a missing value yields an empty array.
            if (hmParameter.get("k44") != null) {
                if (!(hmParameter.get("k44") instanceof String)) {
                    String[] strHttpHeader = (String[])(hmParameter.get("k44"));
                    for (int i=0, iHttpHeaderLength=strHttpHeader.length; i<iHttpHeaderLength; i++) {
                        k44_alHttpHeader.add(strHttpHeader[i]);
                    }
                }
                else {
                    k44_alHttpHeader.add((String)(hmParameter.get("k44")));
                }
            }
            String[] k44_strHttpHeader = k44_alHttpHeader.toArray(new String[k44_alHttpHeader.size()]);
            
            // A null "k26" here throws on startsWith and is reported through the outer catch as a
            // 500.
            if (isFileStream == null) {
                // Path of Directory Traversal Vulnerabilities
                if (!k26_strFilePath.startsWith("http")) {// http url 이면 path check 대신 외부 다운로드 설정과 허용 url 을 확인한다.
                    // The three checks run in order, and the first one to return a non-empty value
                    // stops the request with that value as the failure text. An empty or null
                    // return means the check passed.
                    String strCheckFilePathReturnValue = checkFilePath(hsEvent, settingVo, k26_strFilePath);
                    if (!RaonUtils.getNullOrEmpty(strCheckFilePathReturnValue)) {
                        return getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(strCheckFilePathReturnValue, (String)(hmParameter.get("secureMode")), (String)(hmParameter.get("secureKey")), true));
                    }
                    // file extension check
                    String strCheckDownloadFileExtensionReturnValue = checkDownloadFileExtension(hsEvent, settingVo, k26_strFilePath);
                    if (!RaonUtils.getNullOrEmpty(strCheckDownloadFileExtensionReturnValue)) {
                        return getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(strCheckDownloadFileExtensionReturnValue, (String)(hmParameter.get("secureMode")), (String)(hmParameter.get("secureKey")), true));
                    }
                    // check for download directory
                    String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(hsEvent, settingVo, k26_strFilePath, "D");
                    if (!RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue)) {
                        return getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(strAllowDirectoryPathCheckReturnValue, (String)(hmParameter.get("secureMode")), (String)(hmParameter.get("secureKey")), true));
                    }
                }
                else {
                    String strScheme = hsRequest.getScheme();
                    String strDomain = strScheme + "://" + hsRequest.getServerName();
                    if (!(strScheme.equals("http") && hsRequest.getServerPort() == 80) && !(strScheme.equals("https") && hsRequest.getServerPort() == 443))
                        strDomain += ":" + hsRequest.getServerPort();
                    // When external download is off, a URL path fails with code 017 and the URL
                    // check is never called.
                    String strAllowExternalDownloadUrlCheckReturnValue = settingVo.getUseExternalDownload() ? allowExternalDownloadUrlCheck(hsEvent, settingVo, k26_strFilePath, strDomain, k43_strDirectDownload) : "017|File to download does not exist";
                    if (!RaonUtils.getNullOrEmpty(strAllowExternalDownloadUrlCheckReturnValue)) {
                        return getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(strAllowExternalDownloadUrlCheckReturnValue, (String)(hmParameter.get("secureMode")), (String)(hmParameter.get("secureKey")), true));
                    }
                }
                String strMimiType = getMimeType(k26_strFilePath);
                // Only text/plain and text/html get an explicit response character encoding. It is
                // chosen from the request, the settings, the path and the "k44" headers.
                if (strMimiType.equals("text/plain") || strMimiType.equals("text/html")) {
                    String strEncodingType = getEncodingType(hsRequest, settingVo, k26_strFilePath, k44_strHttpHeader);
                    hsResponse.setCharacterEncoding(strEncodingType);
                }
                // send the file found at the requested path
                sendFileToClient(hsRequest, hsResponse, scApplication, settingVo, hmParameter, k26_strFilePath, null, k21_strCustomValue, k31_strFileOriginalName, true, null, false, hsEvent, k44_strHttpHeader);
            }
            else {
                // send the stream supplied by the download event
                sendFileToClient(hsRequest, hsResponse, scApplication, settingVo, hmParameter, null, isFileStream, k21_strCustomValue, k31_strFileOriginalName, true, strFileStreamLength, false, hsEvent, null);
            }
            
            // Remains null when there is no hook or the hook sets no custom error.
            CustomError objCustomError = null;
            if (hsEvent != null) {
                try
                {
                    EventVo parameterVo = new EventVo();
                    // Unlike the pre-download event, this one also passes settingVo's upload
                    // value.
                    parameterVo.setUpload(settingVo.getUpload());
                    parameterVo.setRequest(hsRequest);
                    parameterVo.setResponse(hsResponse);
                    parameterVo.setDownloadFilePath(new String[] { k26_strFilePath });
                    parameterVo.setDownloadCustomValue(new String[] { k21_strCustomValue });
                    parameterVo.setCustomObject(settingVo.getCustomObject());
                    
                    // Runs after the file has been sent. A custom error or exception here
                    // therefore changes only the returned string, not the content already
                    // streamed.
                    hsEvent.afterDownloadEventExec(parameterVo);
                    
                    objCustomError = parameterVo.getCustomError();
                }
                catch (Exception ex) {
                    logExec(hsEvent, settingVo, "ERROR", "afterDownloadEvent Exception : " + ex.toString());                    
                    String sTempResponseText = "100|afterDownloadEvent Exception : " + ex.getMessage();
                    return getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String)(hmParameter.get("secureMode")), (String)(hmParameter.get("secureKey")), true));
                }
            }
            if (objCustomError != null) {
                // For example, error code "E01" with message "denied" gives "E01|denied" before
                // encryption.
                strResultMessage = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
                logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + strResultMessage);
                strResultMessage = getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(strResultMessage, (String)(hmParameter.get("secureMode")), (String)(hmParameter.get("secureKey")), true));
            }
            
            // mark this request as done so its status can be polled
            String k12_strGuid = (String)(hmParameter.get("k12"));
            // Runs even when a custom error was set, so a status poll still sees the request as
            // finished.
            if (!RaonUtils.getNullOrEmpty(k12_strGuid)) {
                scApplication.setAttribute(k12_strGuid, "ok");
            }
            logExec(hsEvent, settingVo, "INFO", "File Open OK");
            return strResultMessage;
            
        }
        catch(Exception ex)
        {
            // describe up to three top stack frames for the log
            StackTraceElement[] stackFrame = ex.getStackTrace();
            String strAddClassInfo = "";
            // Frames are appended in the order 2, 1, 0, so the log lists the third frame first and
            // the throw point last. With fewer frames only the existing ones appear, each
            // separated by one space.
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
            logExec(hsEvent, settingVo, "ERROR", "Open Request Error - " + strAddClassInfo + " - " + ex.toString());
            
            // Catch-all failure with code 500 carrying the exception message.
            return getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("500|Open Request Error Exception : " + ex.getMessage(), (String)(hmParameter.get("secureMode")), (String)(hmParameter.get("secureKey")), true));
        }
    }
}
