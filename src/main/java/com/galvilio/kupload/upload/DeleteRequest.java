/*
 * Deletes the stored file for a GUID, plus that GUID's temporary file and temporary folder, on the
 * local file system or on an NTLM share. Run rejects a GUID containing a path separator, a NUL or
 * equal to "." or "..". It then reads the saved location through fileLocationInfoReadWrite and
 * returns "[OK]" without deleting anything when that location is empty or missing. Exceptions
 * become an encrypted "[FAIL]" message with code 500.
 */
package com.galvilio.kupload.upload;

import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.RaonFileUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.io.File;
import java.util.HashMap;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class DeleteRequest extends CommonUtils {
	private EventClass hsEvent = null;
	private SettingVo settingVo = null;
	private HashMap<String, Object> hmParameter = null;

	public DeleteRequest(EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter) {
		hsEvent = pEvent;
		settingVo = pSettingVo;
		hmParameter = pParameter;
	}

	public String Run() throws Exception {
		try {
			String strPathChar = settingVo.getPathChar();
			boolean bNtlmUse = settingVo.getNtlmUse(); // NTLM 공유폴더 연결을 사용하는 경우 true, 사용하지 않는 경우 false
			NtlmPasswordAuthentication ntlmAuth = settingVo.getNtlmAuth(); // NTLM 공유로더 사용시 권한정보: 도메인+계정명:비밀번호 (사용예: "mydomain\\\\foo:mypass")
			String strTempPath = settingVo.getTempPath(); // 암호화/압축/업로드 처리시 임시로 사용하는 경로 지정

			///////////////////////////////////////////////////////////
			// Event Parameter [Start]
			///////////////////////////////////////////////////////////
			String k12_strGuid = (String) hmParameter.get("k12"); // Guid
			///////////////////////////////////////////////////////////
			// Event Parameter [End]
			///////////////////////////////////////////////////////////

			if (k12_strGuid != null && isPlainFileName(k12_strGuid) == false) {
				logExec(hsEvent, settingVo, "ERROR", "Delete Request Guid Check - k12_strGuid : " + k12_strGuid);
				return "[FAIL]" + getEncryptStringCommon("400|Delete request validation failed", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
			}

			// Reads ("R") the saved location for this GUID. When it contains the vertical-bar
			// separator, only the text before it is used as the file path.
			String strNewFileLocation = fileLocationInfoReadWrite(hsEvent, settingVo, "R", k12_strGuid, "");
			if (strNewFileLocation.indexOf(StaticVariables.strVertical) > -1) {
				String[] arrNewFileLocation = strNewFileLocation.split(StaticVariables.strVertical);
				strNewFileLocation = arrNewFileLocation[0];
			}

			// A missing or empty location is treated as already deleted, so repeated deletes still
			// return "[OK]".
			if (bNtlmUse == true) {
				SmbFile file = new SmbFile(strNewFileLocation, ntlmAuth);
				// 파일이 없을경우 OK 리턴
				if (RaonUtils.getNullOrEmpty(strNewFileLocation) == true || RaonFileUtils.getExist(file) == false) {
					return "[OK]";
				}
			} else {
				File file = new File(strNewFileLocation);
				// 파일이 없을경우 OK 리턴
				if (RaonUtils.getNullOrEmpty(strNewFileLocation) == true || RaonFileUtils.getExist(file) == false) {
					return "[OK]";
				}
			}

			logExec(hsEvent, settingVo, "INFO", "Delete Start");
			logExec(hsEvent, settingVo, "INFO", "strNewFileLocation : " + strNewFileLocation);

			// 임시 폴더 및 임시 파일 경로
			String strTempFolder = getTempFolder(hsEvent, settingVo, strTempPath, k12_strGuid) + strPathChar;
			String strTempFilePath = strTempFolder + k12_strGuid + StaticVariables.strTempSuffix;

			// The file, then the temp file, then the temp folder are deleted, so the folder is
			// removed after the file it contains.
			if (bNtlmUse == true) {
				RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
				RaonFileUtils.execDelete(new SmbFile(strTempFilePath, ntlmAuth));
				RaonFileUtils.execDelete(new SmbFile(strTempFolder, ntlmAuth));
			} else {
				RaonFileUtils.execDelete(new File(strNewFileLocation));
				RaonFileUtils.execDelete(new File(strTempFilePath));
				RaonFileUtils.execDelete(new File(strTempFolder));

			}
			return "[OK]";
		} catch (Exception ex) {
			StackTraceElement[] stackFrame = ex.getStackTrace();
			String strAddClassInfo = "";
			// Logs up to three of the innermost stack frames, frame 2 first and frame 0 last.
			if (stackFrame.length > 2) strAddClassInfo += stackFrame[2].getClassName() + " " + stackFrame[2].getMethodName() + " line:" + stackFrame[2].getLineNumber();
			if (stackFrame.length > 1) {
				if (strAddClassInfo.equals("") == false) strAddClassInfo += " ";
				strAddClassInfo += stackFrame[1].getClassName() + " " + stackFrame[1].getMethodName() + " line:" + stackFrame[1].getLineNumber();
			}
			if (stackFrame.length > 0) {
				if (strAddClassInfo.equals("") == false) strAddClassInfo += " ";
				strAddClassInfo += stackFrame[0].getClassName() + " " + stackFrame[0].getMethodName() + " line:" + stackFrame[0].getLineNumber();
			}
			logExec(hsEvent, settingVo, "ERROR", "Delete Request Error - " + strAddClassInfo + " - " + ex.toString());

			String sTempResponseText = "500|Delete Request Error Exception : " + ex.getMessage();
			return "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
		}
	}

	/**
	 * Returns true only for a name with no '/', '\' or NUL character that is not "." or "..". For
	 * example, "abc" passes and "a/b" fails.
	 */
	private static boolean isPlainFileName(String strName) {
		return strName.indexOf('/') < 0 && strName.indexOf('\\') < 0 && strName.indexOf('\0') < 0 && strName.equals("..") == false && strName.equals(".") == false;
	}
}
