package com.galvilio.kupload.util;
import com.galvilio.kupload.event.EventClass;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import javax.servlet.http.HttpServletRequest;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class CommonUtils {
	
	protected static String getFileLocationInfo(EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter, HttpServletRequest pRequest, boolean pFileNameExec, String pGuid) throws Exception{
		String strTempPath = pSettingVo.getTempPath();
		String strPhysicalPath = pSettingVo.getPhysicalPath();
		String strVirtualPath = pSettingVo.getVirtualPath();
		String strPathChar = pSettingVo.getPathChar();
		boolean bNtlmUse = pSettingVo.getNtlmUse();
		NtlmPasswordAuthentication ntlmAuth = pSettingVo.getNtlmAuth();
		
		String k14_strOriginalFileName = (String)pParameter.get("k14"); //original file name
		if(k14_strOriginalFileName == null){
			k14_strOriginalFileName = "";
		}
		
		String strFileNameOnly = RaonUtils.getFileNameOnly(k14_strOriginalFileName); //原始file名称（仅file名台）
		String strExtensionEx = RaonUtils.getFileExtensionEx(k14_strOriginalFileName); //extension
		String strPreNewFileLocation = getTempFolder(pEvent, pSettingVo, strTempPath, "");//暂存folder条件				
		String k17_strFolderNameRule = (String)pParameter.get("k17"); //folder名称rules客户端设定

		//storage base path设定签核
		if(k17_strFolderNameRule != null){
			if(!RaonUtils.getNullOrEmpty(strPhysicalPath)){
				//physical path ON
				
				boolean bStartPhysicalPathSlashAllowed = pSettingVo.getStartPhysicalPathSlashAllowed();
				String strPhysicalPathFirstString = strPhysicalPath.substring(0,1);
				
				// Rejects URLs. A leading "/" is rejected unless the setting allows it or the path
				// char itself is "/".
				if(strPhysicalPath.indexOf("http://") == 0 || strPhysicalPath.indexOf("https://") == 0
					|| (!bStartPhysicalPathSlashAllowed && strPhysicalPathFirstString.equals("/") && !strPhysicalPathFirstString.equals(strPathChar))){
					
					logExec(pEvent, pSettingVo, "ERROR", "Invalid path value exists in physical path - PhysicalPath : " + strPhysicalPath);
					return "error|006|Invalid path value exists in physical path";
				}			
				strPreNewFileLocation = strPhysicalPath +strPathChar;
			}else if(!RaonUtils.getNullOrEmpty(strVirtualPath)){
				//virtual path ON
				
				String sRealVirtualPath = pRequest.getSession().getServletContext().getRealPath(strVirtualPath);
				// A UNC result keeps backslash separators. Any other result has every backslash
				// turned into "/".
				if(sRealVirtualPath.indexOf("\\\\") == 0){
					strPathChar = "\\";
				}

				strPreNewFileLocation = sRealVirtualPath+strPathChar;
				
				if(sRealVirtualPath.indexOf("\\\\") != 0){
					strPreNewFileLocation = strPreNewFileLocation.replaceAll("\\\\","/");
				}					
			}
			
			//指定folder名称rules(当属性值有内容时) --> only relative 
			if(!RaonUtils.getNullOrEmpty(k17_strFolderNameRule)){	
				String strSubPath="";
				
				// If the rule holds a drive, wildcard, quote, pipe or parent segment, it adds
				// nothing to the path and no error is returned.
				if(k17_strFolderNameRule.indexOf(':') < 0 && k17_strFolderNameRule.indexOf('*') < 0
					&& k17_strFolderNameRule.indexOf('?') < 0 && k17_strFolderNameRule.indexOf('\"') < 0
					&& k17_strFolderNameRule.indexOf('<') < 0 && k17_strFolderNameRule.indexOf('>') < 0
					&& k17_strFolderNameRule.indexOf('|') < 0 && !containsParentPath(k17_strFolderNameRule)){
					
					String sTmpLower="";	//temp变数
					String sCustomerule="";	//rules项目(folder名称)
					String[] aTmp = k17_strFolderNameRule.split("/"); //rules
					int iTmpLen = aTmp.length;
					
					//folder名称rules判断(yyyy:西元年(4数字),mm月(2数字),dd:日(2数字),hh(24小时):时(2数字),mi:分(2数字))
					//基本单位(日期)：yyyy/mm/dd/hh/mi/yyyymm/yyyymmdd/yyyymmddhh/yyyymmddhhmi
					for(int i = 0; i < iTmpLen; i++){
						if(!RaonUtils.getNullOrEmpty(aTmp[i])){
							sTmpLower = aTmp[i].toLowerCase();
							if(sTmpLower.equals("yyyy") || sTmpLower.equals("mm") || sTmpLower.equals("dd")
									|| sTmpLower.equals("hh") || sTmpLower.equals("mi") || sTmpLower.equals("yyyymm")
									|| sTmpLower.equals("yyyymmdd") || sTmpLower.equals("yyyymmddhh") || sTmpLower.equals("yyyymmddhhmi")){

								Date currentDate = new Date();
								if(sTmpLower.equals("yyyy")){
									sCustomerule += new SimpleDateFormat("yyyy",java.util.Locale.KOREA).format(currentDate)+strPathChar;
								}else if(sTmpLower.equals("mm")){
									sCustomerule += new SimpleDateFormat("MM",java.util.Locale.KOREA).format(currentDate)+strPathChar;
								}else if(sTmpLower.equals("dd")){
									sCustomerule += new SimpleDateFormat("dd",java.util.Locale.KOREA).format(currentDate)+strPathChar;
								}else if(sTmpLower.equals("hh")){
									sCustomerule += new SimpleDateFormat("HH",java.util.Locale.KOREA).format(currentDate)+strPathChar;
								}else if(sTmpLower.equals("mi")){
									sCustomerule += new SimpleDateFormat("mm",java.util.Locale.KOREA).format(currentDate)+strPathChar;
								}else if(sTmpLower.equals("yyyymm")){
									sCustomerule += new SimpleDateFormat("yyyyMM",java.util.Locale.KOREA).format(currentDate)+strPathChar;
								}else if(sTmpLower.equals("yyyymmdd")){
									sCustomerule += new SimpleDateFormat("yyyyMMdd",java.util.Locale.KOREA).format(currentDate)+strPathChar;
								}else if(sTmpLower.equals("yyyymmddhh")){
									sCustomerule += new SimpleDateFormat("yyyyMMddHH",java.util.Locale.KOREA).format(currentDate)+strPathChar;
								}else if(sTmpLower.equals("yyyymmddhhmi")){
									sCustomerule += new SimpleDateFormat("yyyyMMddHHmm",java.util.Locale.KOREA).format(currentDate)+strPathChar;
								}						

							}else{
								sCustomerule += aTmp[i]+strPathChar;
							}					
						}
					}
					strSubPath = sCustomerule;
				}
				strPreNewFileLocation += strSubPath;
			}
		}
		
		//存储directory loop addition变数附加
		String k18_strFolderPath = (String)pParameter.get("k18");
		if(!RaonUtils.getNullOrEmpty(k18_strFolderPath)){
			
			if(containsParentPath(k18_strFolderPath)){
				logExec(pEvent, pSettingVo, "ERROR", "Invalid path value exists in folder path - FolderPath : " + k18_strFolderPath);
				return "error|006|Invalid path value exists in folder path";
			}
			
			// Limit -1 keeps empty trailing parts, so a trailing backslash can be detected below.
			// Leading empty parts add no separator: "\a\b" becomes "a/b" plus the path char, and
			// "a\b\" becomes "a/b/".
			String[] aryFolderPath = k18_strFolderPath.split("\\\\", -1);			
			String folderPath = "";
			int aryFolderPathLen = aryFolderPath.length;
			
			boolean lastPathCharFlag = false;
			for(int i = 0; i < aryFolderPathLen; i++){
				if(i != 0 && !folderPath.equals("")){
					folderPath = folderPath + strPathChar;
				}
				folderPath = folderPath + aryFolderPath[i];
			}
			
			if(aryFolderPath[aryFolderPathLen -1].equals("")){
				lastPathCharFlag = true;
			}
			
			strPreNewFileLocation += folderPath;
			
			if(!lastPathCharFlag){
				strPreNewFileLocation += strPathChar;
			}
		}
		
		//default property (original file name)
		if(!pFileNameExec){
			if(containsParentPath(k14_strOriginalFileName)){
				logExec(pEvent, pSettingVo, "ERROR", "Invalid path value exists in file name - FileName : " + k14_strOriginalFileName);
				return "error|006|Invalid path value exists in file name";
			}
			// Here the location ends with a separator and the flag stays "0".
			strPreNewFileLocation += k14_strOriginalFileName+strPathChar;
		}
		
		String strNewFileLocation = strPreNewFileLocation;
		String strExistFlag = "0";
		
		if(pFileNameExec){
			
			// file名称rules（随机生成） GUID(Globally Unique Identifier)
			String strFileNameRule = pSettingVo.getFileNameRule(); 
			// The setting takes priority over request value k15. Only the value "GUID" changes the
			// stored name.
			if(strFileNameRule == null){
				strFileNameRule = (String)pParameter.get("k15");
			}
			if(!RaonUtils.getNullOrEmpty(strFileNameRule)){
				if(strFileNameRule.equals("GUID")){
					strFileNameOnly = pGuid;
				}
			}
			
			// Keep the extension so it can be appended again at the end. When extension removal is
			// on, clash checks and renames use the name without it.
			String strPrevExtensionEx = strExtensionEx;
			//当移除extension选项时排除extension
			if(pSettingVo.getRemoveUploadedFileExtension()){
				strExtensionEx = "";
			}
			
			strNewFileLocation = strPreNewFileLocation + strFileNameOnly + strExtensionEx;
			
			//如果file已存在不做替换的处理
			if(!pSettingVo.getUseUploadingFileNameSuffixAdd() && ((bNtlmUse && RaonFileUtils.getExist(new SmbFile(strNewFileLocation, ntlmAuth))) || (!bNtlmUse && RaonFileUtils.getExist(new File(strNewFileLocation)))) 
					|| pSettingVo.getUseUploadingFileNameSuffixAdd() && ((bNtlmUse && RaonFileUtils.getExist(new SmbFile(strNewFileLocation, ntlmAuth))) || (!bNtlmUse && RaonFileUtils.getExist(new File(strNewFileLocation)))
				|| (bNtlmUse && RaonFileUtils.getExist(new SmbFile(strNewFileLocation+StaticVariables.strTempSuffix, ntlmAuth))) || (!bNtlmUse && RaonFileUtils.getExist(new File(strNewFileLocation+StaticVariables.strTempSuffix))))){
				
				//extension改变rules属性调用
				String strFileNameRuleEx = pSettingVo.getFileNameRuleEx();
				// The setting takes priority over request value k16.
				if(strFileNameRuleEx == null){
					strFileNameRuleEx = (String)pParameter.get("k16");
				}
				
				if(!RaonUtils.getNullOrEmpty(strFileNameRuleEx)){
					String strTempSubFix = "";
					
					// Rule "i" adds " (n)" counting from 1 until a free name is found, so "a.txt"
					// becomes "a (1).txt", then "a (2).txt".
					if(strFileNameRuleEx.equals("i")){
						strNewFileLocation = strPreNewFileLocation + strFileNameOnly + strExtensionEx;
						
						//oginal file名称rule：file名称(原文)+(1)+extension如果重覆的file名称时:1开始加1，
						int iTempSubFix = 0;
						while(!pSettingVo.getUseUploadingFileNameSuffixAdd() && ((bNtlmUse && RaonFileUtils.getExist(new SmbFile(strNewFileLocation, ntlmAuth))) || (!bNtlmUse && RaonFileUtils.getExist(new File(strNewFileLocation)))) 
								|| pSettingVo.getUseUploadingFileNameSuffixAdd() && ((bNtlmUse && RaonFileUtils.getExist(new SmbFile(strNewFileLocation, ntlmAuth))) || (!bNtlmUse && RaonFileUtils.getExist(new File(strNewFileLocation)))
								|| (bNtlmUse && RaonFileUtils.getExist(new SmbFile(strNewFileLocation+StaticVariables.strTempSuffix, ntlmAuth))) || (!bNtlmUse && RaonFileUtils.getExist(new File(strNewFileLocation+StaticVariables.strTempSuffix))))){	
							iTempSubFix++;
							strTempSubFix = " (" +iTempSubFix+")";
							strNewFileLocation =  strPreNewFileLocation + strFileNameOnly + strTempSubFix + strExtensionEx;
						}
					}else{						
						strNewFileLocation = strPreNewFileLocation + strFileNameOnly + strExtensionEx;
						if(strFileNameRuleEx.indexOf("i") > -1){
							int iTempSubFix = 0;
							String _subFix = "";
							
							while(!pSettingVo.getUseUploadingFileNameSuffixAdd() && ((bNtlmUse && RaonFileUtils.getExist(new SmbFile(strNewFileLocation, ntlmAuth))) || (!bNtlmUse && RaonFileUtils.getExist(new File(strNewFileLocation)))) 
									|| pSettingVo.getUseUploadingFileNameSuffixAdd() && ((bNtlmUse && RaonFileUtils.getExist(new SmbFile(strNewFileLocation, ntlmAuth))) || (!bNtlmUse && RaonFileUtils.getExist(new File(strNewFileLocation)))
									|| (bNtlmUse && RaonFileUtils.getExist(new SmbFile(strNewFileLocation+StaticVariables.strTempSuffix, ntlmAuth))) || (!bNtlmUse && RaonFileUtils.getExist(new File(strNewFileLocation+StaticVariables.strTempSuffix))))){		
								iTempSubFix++;
								// Every "i" in the rule becomes the counter, so rule "_i" gives
								// "a_1.txt", "a_2.txt".
								_subFix = strFileNameRuleEx.replace("i", Integer.toString(iTempSubFix));
								strNewFileLocation =  strPreNewFileLocation + strFileNameOnly + _subFix + strExtensionEx;
							}
						}else{						
							while(!pSettingVo.getUseUploadingFileNameSuffixAdd() && ((bNtlmUse && RaonFileUtils.getExist(new SmbFile(strNewFileLocation, ntlmAuth))) || (!bNtlmUse && RaonFileUtils.getExist(new File(strNewFileLocation)))) 
									|| pSettingVo.getUseUploadingFileNameSuffixAdd() && ((bNtlmUse && RaonFileUtils.getExist(new SmbFile(strNewFileLocation, ntlmAuth))) || (!bNtlmUse && RaonFileUtils.getExist(new File(strNewFileLocation)))
									|| (bNtlmUse && RaonFileUtils.getExist(new SmbFile(strNewFileLocation+StaticVariables.strTempSuffix, ntlmAuth))) || (!bNtlmUse && RaonFileUtils.getExist(new File(strNewFileLocation+StaticVariables.strTempSuffix))))){
								// A rule without "i" is appended once more per clash, so rule "_"
								// gives "a_.txt", then "a__.txt".
								strTempSubFix += strFileNameRuleEx;
								strNewFileLocation=  strPreNewFileLocation + strFileNameOnly + strTempSubFix + strExtensionEx;
							}
						}
					}
				}else{
					if(!pSettingVo.getUseUploadingFileNameSuffixAdd()){
						strExistFlag = "1";
					}else{
						if((bNtlmUse && RaonFileUtils.getExist(new SmbFile(strNewFileLocation, ntlmAuth))) || (!bNtlmUse && RaonFileUtils.getExist(new File(strNewFileLocation)))){
							if((bNtlmUse && RaonFileUtils.getExist(new SmbFile(strNewFileLocation+StaticVariables.strTempSuffix, ntlmAuth))) || (!bNtlmUse && RaonFileUtils.getExist(new File(strNewFileLocation+StaticVariables.strTempSuffix)))){
								strExistFlag = "2";
							}else{
								strExistFlag = "1";
							}
						}else{
							strExistFlag = "3";
						}
					}
				}
			}
			
			// The original extension is appended only after the name is settled, so it is never
			// checked for clashes.
			if(pSettingVo.getRemoveUploadedFileExtension()){
				strNewFileLocation += strPrevExtensionEx;
			}
		}
		// Returns location, StaticVariables.strVertical, then a flag. The flag is "0" when there
		// is no clash or no rename rule ran. It is "1" when the target exists and no rule is set.
		// It is "2" when both the target and its temp-suffix file exist. It is "3" when only the
		// temp-suffix file exists. Error returns start with "error|006|" instead.
		return strNewFileLocation + StaticVariables.strVertical + strExistFlag;
	}
	
	private static boolean containsParentPath(String pPath){
		if(pPath == null){
			return false;
		}
		// Both slash kinds split segments. A segment counts as a parent reference when it is ".."
		// with optional leading spaces and trailing dots or spaces. For example "a/ ../b" and
		// "a\...\b" match, but "a..b" does not.
		String[] aSegments = pPath.split("[\\\\/]", -1);
		for(String sSegment : aSegments){
			if(sSegment.matches("\\s*\\.\\.[.\\s]*")){
				return true;
			}
		}
		return false;
	}
}
