/*
 * Deletes old files from the configured temp folder, on local disk or over SMB with NTLM
 * credentials, by passing the folder and the configured day count to deleteFolderGarbage. It does
 * nothing when cleaning is off (day count -1), when the temp folder's canonical path matches a
 * forbidden entry ignoring case, or when the upload destination lies inside the temp folder. Every
 * outcome returns an empty string: refusals are logged as errors and deletion errors are
 * swallowed.
 */
package com.galvilio.kupload.common;

import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.RaonFileUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class GarbageClean extends CommonUtils {
	private HttpServletRequest hsRequest = null;
	private ServletContext scContext = null;
	private EventClass hsEvent = null;
	private SettingVo settingVo = null;
	
	public GarbageClean(HttpServletRequest pRequest, ServletContext pContext, EventClass pEvent, SettingVo pSettingVo){
		hsRequest = pRequest;
		scContext = pContext;
		hsEvent = pEvent;
		settingVo = pSettingVo;
	}
	
	public String Run() throws Exception{
		int iGarbageCleanDay = settingVo.getGarbageCleanDay();
    	//Not use
    	if(iGarbageCleanDay == -1){
    		return "";
    	}
    	
    	boolean bNtlmUse = settingVo.getNtlmUse();
		NtlmPasswordAuthentication ntlmAuth = settingVo.getNtlmAuth();
		String strTempPath = settingVo.getTempPath();
    	
    	String[] arrNotAllowGarbageCleanDirectoryPath = settingVo.getNotAllowGarbageCleanDirectoryPath();
    	
    	//Check deletable directory
    	if(arrNotAllowGarbageCleanDirectoryPath != null){
    		int iArrNotAllowGarbageCleanDirectoryPathLength = arrNotAllowGarbageCleanDirectoryPath.length;
    		boolean bDirectoryPathCheck = false;
    		// Each forbidden entry must equal the temp folder's full canonical path ignoring case;
    		// a parent folder or an entry with a trailing separator does not match.
    		for(int i = 0 ; i < iArrNotAllowGarbageCleanDirectoryPathLength ; i++){
    			if(bNtlmUse 
    					&& new SmbFile(strTempPath, ntlmAuth).getCanonicalPath().toLowerCase().equals(arrNotAllowGarbageCleanDirectoryPath[i].toLowerCase())){
					bDirectoryPathCheck = true;
					break;
    			}
    			else if(!bNtlmUse 
    					&& new File(strTempPath).getCanonicalPath().toLowerCase().equals(arrNotAllowGarbageCleanDirectoryPath[i].toLowerCase())){
					bDirectoryPathCheck = true;
					break;
    			}
    		}
    		
    		if(bDirectoryPathCheck){
        		logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("Not allowed garbage clean directory path").append(" - TempPath : ").append(strTempPath).toString());
    			return "";
    		}
    	}
    	
    	//physical or virtual의 가비지 삭제를 방지
    	String strPhysicalPath = this.settingVo.getPhysicalPath();
    	String strVirtualPath = this.settingVo.getVirtualPath();
    	String strNewPreFilelocation = "";
    	// The physical path takes priority, and the virtual path is mapped through the servlet
    	// context. If neither is set the location stays empty and the check below passes, because
    	// an empty string never starts with a non-empty temp path.
    	if(!RaonUtils.getNullOrEmpty(strPhysicalPath)){
    		strNewPreFilelocation = bNtlmUse ? new SmbFile(strPhysicalPath, ntlmAuth).getCanonicalPath() : new File(strPhysicalPath).getCanonicalPath();
    	}
    	else if(!RaonUtils.getNullOrEmpty(strVirtualPath)){
    		strNewPreFilelocation = this.scContext.getRealPath(strVirtualPath);
    	}
    	
    	if(strNewPreFilelocation.toLowerCase().indexOf(bNtlmUse ? new SmbFile(strTempPath, ntlmAuth).getCanonicalPath().toLowerCase() : new File(strTempPath).getCanonicalPath().toLowerCase()) == 0){
    		logExec(this.hsEvent, this.settingVo, "ERROR", new StringBuilder("Not allowed garbage clean directory path").append(" - Newprefilelocation : ").append(strNewPreFilelocation).append(", TempPath : ").append(strTempPath).toString());
    		return "";
    	}
    	
    	try{
	    	if(bNtlmUse){
	    		SmbFile file = new SmbFile(new StringBuilder(strTempPath).append((strTempPath.substring(strTempPath.length() - 1).equals("/") ? "" : "/")).toString(), ntlmAuth);
	    		if(RaonFileUtils.getExist(file)){
	    			this.deleteFolderGarbage(this.hsEvent, this.settingVo, new StringBuilder(strTempPath).append((strTempPath.substring(strTempPath.length() - 1).equals("/") ? "" : "/")).toString(), iGarbageCleanDay, file, ntlmAuth);
	    		}
	    	}
	    	else{
		    	File file = new File(strTempPath);
		    	if(RaonFileUtils.getExist(file)){
		    		this.deleteFolderGarbage(this.hsEvent, this.settingVo, strTempPath, iGarbageCleanDay, file);
		    	}
    		}
    	}
    	catch(Exception e){}
    	
    	return "";
	}
}
