/*
 * Answers a status poll for the "k12" key by reading the servlet context attribute that
 * OpenRequest sets to "ok" after a file open. On a match it removes the attribute and returns
 * "[OK]"; otherwise it returns an empty string. Because of the removal, each completion is
 * reported once, and a second poll for the same key returns empty.
 */
package com.galvilio.kupload.download;

import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;

import java.util.HashMap;

import javax.servlet.ServletContext;

public class ViewerStatus extends CommonUtils {
    
    private ServletContext scApplication = null;
    private EventClass hsEvent = null;
    private SettingVo settingVo = null;
    private HashMap<String, Object> hmParameter = null;
    
    public ViewerStatus(ServletContext pApplication, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter) {
        scApplication = pApplication;
        hsEvent = pEvent;
        settingVo = pSettingVo;
        hmParameter = pParameter;
    }
    
    public String Run() throws Exception {
        try {
            String strResultMessage = "";
            
            String k12_strGuid = (String)(hmParameter.get("k12"));
            // The cast means a non-String attribute stored under the same key throws
            // ClassCastException, which ends in the catch branch.
            String strMessage = (String)scApplication.getAttribute(k12_strGuid);
            if (!RaonUtils.getNullOrEmpty(strMessage) && strMessage.equals("ok")) {
                // Removed before answering so the context does not keep finished keys and a
                // repeated poll gets an empty string.
                scApplication.removeAttribute(k12_strGuid);
                strResultMessage = "[OK]";
            }
            
            return strResultMessage;
        }
        catch(Exception ex)
        {
            // describe up to three top stack frames for the log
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
            logExec(hsEvent, settingVo, "ERROR", "Viewer Status Error - " + strAddClassInfo + " - " + ex.toString());
            // Unlike OpenRequest, this failure text is not passed through getResponseString; it is
            // "[FAIL]" followed directly by the encrypted "500|..." message.
            return "[FAIL]" + getEncryptStringCommon("500|Viewer Status Error Exception : " + ex.getMessage(), (String)(hmParameter.get("secureMode")), (String)(hmParameter.get("secureKey")), true);
        }
    }
}
