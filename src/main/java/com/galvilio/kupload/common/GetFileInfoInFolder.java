/*
 * Lists every file under a requested folder, recursively, and returns the name, full path and size
 * of each, encrypted and wrapped by getResponseString. Run first tries the k45 value as a physical
 * path, local or SMB. If that fails it treats k45 as a URL or web path: the scheme and host are
 * removed, the context path prefix is stripped, and the rest is mapped through the servlet
 * context's real path. The folder must then pass allowDirectoryPathCheck in mode "D". The two
 * getFilePathInFolder overloads walk the tree and fill alFilePath, which Run then joins into the
 * result string.
 */
package com.galvilio.kupload.common;

import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.RaonFileUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class GetFileInfoInFolder extends CommonUtils {
	private HttpServletRequest hsRequest = null;
	private EventClass hsEvent = null;
	private SettingVo settingVo = null;
	private HashMap<String, Object> hmParameter = null;
	/**
	 * Collects canonical file paths across the whole recursive walk; Run reads it only after the
	 * walk has finished.
	 */
	private ArrayList<String> alFilePath = new ArrayList<String>();
	
	public GetFileInfoInFolder(HttpServletRequest pRequest, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter){
		hsRequest = pRequest;
		hsEvent = pEvent;
		settingVo = pSettingVo;
		hmParameter = pParameter;
	}
	
	public String Run() throws Exception{
		boolean bNtlmUse = settingVo.getNtlmUse();
		NtlmPasswordAuthentication ntlmAuth = settingVo.getNtlmAuth();
		
		String k45_strFolderPath = (String)this.hmParameter.get("k45");
		
		if(!RaonUtils.getNullOrEmpty(k45_strFolderPath)){
			/* physicalpath 체크 */
			boolean bFileCheck = false;
			logExec(this.hsEvent, this.settingVo, "INFO", new StringBuilder("strFolderPath : ").append(k45_strFolderPath).toString());
			
			if(bNtlmUse){
				SmbFile file = new SmbFile(k45_strFolderPath, ntlmAuth);
				
				if(RaonFileUtils.getExist(file)){
					bFileCheck = true;
				}
			}
			else{
				File file = new File(k45_strFolderPath);
				
				if(RaonFileUtils.getExist(file)){
					bFileCheck = true;
				}
			}
			
			if(!bFileCheck){
				logExec(this.hsEvent, this.settingVo, "INFO", "Not found file of physicalpath on server");
			}
			
			/* virtualpath 체크 */
			if(!bFileCheck){
				int iSlashIndex = -1;
				logExec(this.hsEvent, this.settingVo, "INFO", "virtualpath Check start");
				k45_strFolderPath = k45_strFolderPath.replaceFirst("http://","");
				k45_strFolderPath = k45_strFolderPath.replaceFirst("https://","");
				
				iSlashIndex = k45_strFolderPath.indexOf("/");
				// When no slash remains, such as a bare host name, the value is kept whole.
				if(iSlashIndex > -1) k45_strFolderPath = k45_strFolderPath.substring(iSlashIndex);
				
				String strMakeContextpath = "";
				String strContextPath = this.settingVo.getContextPath();
				
				if(!RaonUtils.getNullOrEmpty(strContextPath)){
					logExec(this.hsEvent, this.settingVo, "INFO", new StringBuilder("strFolderPath(Context Path-Y-Pre) : ").append(k45_strFolderPath).toString());
					//ex) /webappName
					if(strContextPath.indexOf("/") == 0){
						strMakeContextpath = strContextPath;
					}
					//ex) webappName
					else{
						strMakeContextpath = new StringBuilder("/").append(strContextPath).toString();
					}
					
					//ex) /webappName/
					if(strContextPath.lastIndexOf("/") == (strContextPath.length() - 1)){
						strMakeContextpath = strMakeContextpath.substring(0, strMakeContextpath.length() - 1);
					}
					
					// With context "/app", "/app/files/a" becomes "/files/a", which is relative to
					// the web application root as getRealPath expects.
					if(k45_strFolderPath.startsWith(strMakeContextpath)) k45_strFolderPath = k45_strFolderPath.substring(strMakeContextpath.length());
					logExec(this.hsEvent, this.settingVo, "INFO", new StringBuilder("strFolderPath(Context Path-Y-After) : ").append(k45_strFolderPath).toString());
				}
				
				// getRealPath returns null when the path cannot be mapped to the file system; the
				// null check below then leaves bFileCheck false.
				k45_strFolderPath = this.hsRequest.getSession().getServletContext().getRealPath(k45_strFolderPath);
				logExec(this.hsEvent, this.settingVo, "INFO", new StringBuilder("strFolderPath(Final) : ").append(k45_strFolderPath).toString());
				
				if(!RaonUtils.getNullOrEmpty(k45_strFolderPath)){
					if(bNtlmUse){
						SmbFile file = new SmbFile(k45_strFolderPath, ntlmAuth);
						
						if(RaonFileUtils.getExist(file)){
							bFileCheck = true;
						}
					}
					else{
						File file = new File(k45_strFolderPath);
						
						if(RaonFileUtils.getExist(file)){
							bFileCheck = true;
						}
					}
				}
				
				if(!bFileCheck){
					logExec(this.hsEvent, this.settingVo, "INFO", "Not found folder of virtualpath on server");
				}
			}
			
			// Code 031 means neither reading of k45 found the folder, and code 030 below means k45
			// was empty. Unlike ConfigXml, secure mode comes from the request parameters here.
			if(!bFileCheck){
				return getResponseString(this.hsRequest, this.hmParameter, new StringBuilder("[FAIL]").append(getEncryptStringCommon("031|Folder path does not exist", (String)this.hmParameter.get("secureMode"), (String)this.hmParameter.get("secureKey"), true)).toString());
			}
			
			/* 다운로드 허용 경로 체크 */
			String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(this.hsEvent, this.settingVo, k45_strFolderPath, "D");
			// A non-empty return value is an error message and is sent back, encrypted, as the
			// failure text.
			if(!RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue)){
				return getResponseString(this.hsRequest, this.hmParameter, new StringBuilder("[FAIL]").append(getEncryptStringCommon(strAllowDirectoryPathCheckReturnValue, (String)this.hmParameter.get("secureMode"), (String)this.hmParameter.get("secureKey"), true)).toString());
			}
		}
		else{
			return getResponseString(this.hsRequest, this.hmParameter, new StringBuilder("[FAIL]").append(getEncryptStringCommon("030|Wrong folder path", (String)this.hmParameter.get("secureMode"), (String)this.hmParameter.get("secureKey"), true)).toString());
		}
		
		String strResult = "";
		if(bNtlmUse){
			// The SMB folder URL gets a trailing slash so jcifs lists it as a directory; a local
			// path is used as given.
			SmbFile file = new SmbFile(new StringBuilder(k45_strFolderPath).append((k45_strFolderPath.substring(k45_strFolderPath.length() - 1).equals("/") ? "" : "/")).toString(), ntlmAuth);
			getFilePathInFolder(file);
		}
		else{
			File file = new File(k45_strFolderPath);
			getFilePathInFolder(file);
		}
		
		int iFilePathLength = alFilePath.size();
		// Records are joined with StaticVariables.strFormfeed, and the three fields of each record
		// (file name, path, length) with strVertical. An empty folder yields an empty string after
		// "[OK]".
		for(int i = 0 ; i < iFilePathLength ; i++){
			if(i != 0){
				strResult = new StringBuilder(strResult).append(StaticVariables.strFormfeed).toString();
			}
			
			String strFilePath = alFilePath.get(i);
			if(bNtlmUse){
				// Each size is read by opening the path again with the same NTLM credentials, so
				// every file costs another network lookup.
				strResult = new StringBuilder(strResult).append(RaonUtils.getFileNameByPath(strFilePath)).append(StaticVariables.strVertical).append(strFilePath).append(StaticVariables.strVertical)
	    				.append(new SmbFile(strFilePath, ntlmAuth).length()).toString();
			}
			else{
				strResult = new StringBuilder(strResult).append(RaonUtils.getFileNameByPath(strFilePath)).append(StaticVariables.strVertical).append(strFilePath).append(StaticVariables.strVertical)
	    				.append(new File(strFilePath).length()).toString();
			}
		}
		
		return getResponseString(this.hsRequest, this.hmParameter, new StringBuilder("[OK]").append(getEncryptStringCommon(strResult, (String)this.hmParameter.get("secureMode"), (String)this.hmParameter.get("secureKey"), true)).toString());
	}
	/**
	 * Walks depth-first: each entry is added or descended into in the order getListFiles returns
	 * it, and anything RaonFileUtils.isFile rejects is treated as a folder and recursed into.
	 */
	private void getFilePathInFolder(File pFile) throws Exception{
		File[] childFile = RaonFileUtils.getListFiles(pFile);
		
		for(int i = 0 ;i < childFile.length ;i++){
			if(RaonFileUtils.isFile(childFile[i])){
				alFilePath.add(childFile[i].getCanonicalPath());
			}else{
				getFilePathInFolder(childFile[i]);
			}
		}
	}
	
	/**
	 * Same walk over SMB; the canonical paths it stores are SMB URLs, which Run reopens to read
	 * sizes.
	 */
	private void getFilePathInFolder(SmbFile pFile) throws Exception{
		SmbFile[] childFile = RaonFileUtils.getListFiles(pFile);
		
		for(int i = 0 ;i < childFile.length ;i++){
			if(RaonFileUtils.isFile(childFile[i])){
				alFilePath.add(childFile[i].getCanonicalPath());
			}else{
				getFilePathInFolder(childFile[i]);
			}
		}
	}
}
