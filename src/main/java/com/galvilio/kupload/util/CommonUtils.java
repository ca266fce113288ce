package com.galvilio.kupload.util;

import com.galvilio.kupload.event.EventClass;
import java.io.File;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/*
 * Shared helpers for logging, resolving the temp path, string encryption and
 * decryption, and creating or deleting folders on local disk or NAS.
 */
public class CommonUtils {
    protected static void logExec(EventClass pEvent, SettingVo pSettingVo, String pLogMode, String pLogText) {
        boolean isDebugMode = pSettingVo.getIsDebugMode();
        String strLogType = pSettingVo.getLogType();
        
        if(isDebugMode) {
            pLogText = pSettingVo.getLogAddText()+pLogText;
            
            if(strLogType.equals("C")) {    // Console
            	String strLogLevel = pSettingVo.getLogLevel();
        		long curr = System.currentTimeMillis();
        		SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd-kk:mm:ss");
        		String datetime = sdf.format(new Date(curr));
        		
        		StackTraceElement[] stackFrame = new Throwable().getStackTrace(); // frame 1 is the caller of logExec
        		String strPathInfo = "";
        		
        		if(stackFrame.length > 2) {
        			strPathInfo = stackFrame[1].getClassName()+" "+stackFrame[1].getMethodName()+" line:"+stackFrame[1].getLineNumber();
        		}
        		
        		boolean bLogWriteFlag = true;	// false: log not write, true: log write
        		
        		if(pEvent != null){
        			try {
	        			EventVo parameterVo = new EventVo();
	        			
	        			parameterVo.setLogMode(pLogMode);
	        			parameterVo.setDatetime(datetime);
	        			parameterVo.setPathInfo(strPathInfo);
	        			parameterVo.setLogText(pLogText);
	        			
	        			pEvent.loggerEventExec(parameterVo);
	        			
	        			pLogMode = parameterVo.getLogMode();
	        			datetime = parameterVo.getDatetime();
	        			strPathInfo = parameterVo.getPathInfo();
	        			pLogText = parameterVo.getLogText();
	        			bLogWriteFlag = parameterVo.getLogWriteFlag();
	        			
        			} catch(Exception e) {}
        		}
        		
        		if(bLogWriteFlag) {
	        		if( (strLogLevel.equals("FATAL") && (pLogMode.equals("FATAL")) )
	        			|| (strLogLevel.equals("ERROR") && (pLogMode.equals("FATAL") || pLogMode.equals("ERROR")) )
	        			|| (strLogLevel.equals("WARN") && (!pLogMode.equals("INFO") && !pLogMode.equals("DEBUG")) )
	        			|| (strLogLevel.equals("INFO") && !pLogMode.equals("DEBUG") )
	        			|| strLogLevel.equals("DEBUG") )
	        		{
		        		String strLogFullText = datetime;
		        		
		        		if(!strLogFullText.equals("")) { strLogFullText += " "; }
		        		strLogFullText += strPathInfo;
		        		if(!strLogFullText.equals("")) { strLogFullText += " "; }
		        		strLogFullText += pLogMode;
		        		if(!strLogFullText.equals("")) { strLogFullText += " "; }
		        		strLogFullText += pLogText;
		        		
		        		System.out.println(strLogFullText);
	        		}
        		}
            } else if(strLogType.equals("L")) {    // Log File
            	boolean bLogWriteFlag = true;	// false: log not write, true: log write
        		
            	if(pEvent != null){
            		try {
	        			EventVo parameterVo = new EventVo();
	        			
	        			parameterVo.setLogMode(pLogMode);
	        			parameterVo.setLogText(pLogText);
	        			
	        			pEvent.loggerEventExec(parameterVo);
	        			
	        			pLogMode = parameterVo.getLogMode();
	        			pLogText = parameterVo.getLogText();
	        			bLogWriteFlag = parameterVo.getLogWriteFlag();
            		} catch(Exception e) {}
            	}
            	
        		if(bLogWriteFlag) {
	            	boolean bSlf4jFlag = false;
	            	
	            	try {
	            		if(Class.forName("org.slf4j.Logger") != null) {
	            			bSlf4jFlag = true;
	            			
	            			if(Slf4jLogger.getIsNullLogger()) { Slf4jLogger.setLogger(); }
	            		}
	            	} catch (ClassNotFoundException ex) {
	            		bSlf4jFlag = false;	// 클래스 찾기 실패
	            	}
	            	
	            	if(bSlf4jFlag) {
	            		Slf4jLogger.process(pLogMode, pLogText);
	            	} else {
	            		Logger log = Logger.getLogger(CommonUtils.class);
	            		
	            		if(pLogMode.equals("FATAL")) { log.fatal(pLogText); }
	            		else if(pLogMode.equals("ERROR")) { log.error(pLogText); }
	            		else if(pLogMode.equals("WARN")) { log.warn(pLogText); }
	            		else if(pLogMode.equals("INFO")) { log.info(pLogText); }
	            		else if(pLogMode.equals("DEBUG")) { log.debug(pLogText); }
	            	}
        		}
            }
        }
    }
    
    protected static String getTempPath(EventClass pEvent, SettingVo pSettingVo, HttpServletRequest pRequest) {
    	String strTempPath = pSettingVo.getTempPath();
    	
    	if(RaonUtils.getNullOrEmpty(strTempPath)) {
    		String strPhysicalPath = pSettingVo.getPhysicalPath();
    		
    		if(!RaonUtils.getNullOrEmpty(strPhysicalPath)) {
    			logExec(pEvent, pSettingVo, "INFO", "Previous Temp Path 1 - " + strTempPath);
    			
	    		strTempPath = strPhysicalPath + pSettingVo.getPathChar() + "raonktemp";
	    		
	    		pSettingVo.setTempPath(strTempPath);
	    		logExec(pEvent, pSettingVo, "INFO", "Previous Make Temp Path 1 - " + strTempPath);
    		}
    	}
    	
    	if(RaonUtils.getNullOrEmpty(strTempPath)) {
    		String strVirtualPath = pSettingVo.getVirtualPath();
    		
    		if(!RaonUtils.getNullOrEmpty(strVirtualPath)) {
    			logExec(pEvent, pSettingVo, "INFO", "Previous Temp Path 2 - " + strTempPath);
    			
    			strVirtualPath = pRequest.getSession().getServletContext().getRealPath(strVirtualPath);
    			
	    		if( (strVirtualPath.lastIndexOf("\\") == (strVirtualPath.length()-1))
	    				|| (strVirtualPath.lastIndexOf("/") == (strVirtualPath.length()-1))
	    				) {
	    			strVirtualPath = strVirtualPath.substring(0, strVirtualPath.length()-1);
	    		}
	    		
	    		strTempPath = strVirtualPath + pSettingVo.getPathChar() + "raonktemp";
	    		
	    		pSettingVo.setTempPath(strTempPath);
	    		logExec(pEvent, pSettingVo, "INFO", "Previous Make Temp Path 2 - " + strTempPath);
    		}
    	}
    	
    	if(RaonUtils.getNullOrEmpty(strTempPath)) {
    		logExec(pEvent, pSettingVo, "INFO", "Previous Temp Path 3 - " + strTempPath);
    		
    		String strServletPath = pRequest.getServletPath();
    		logExec(pEvent, pSettingVo, "INFO", "servletPath 3 - " + strServletPath);
    		
    		String strRealPath = pRequest.getSession().getServletContext().getRealPath(strServletPath.substring(0, strServletPath.lastIndexOf("/")));
    		if(strRealPath.indexOf("\\\\") == 0)	{
    			strRealPath = getBackslashReplace(strRealPath);
    		} else	 {
    			strRealPath = strRealPath.replaceAll("\\\\", "/");
    		}
    		logExec(pEvent, pSettingVo, "INFO", "servletPath RealPath 3 - " + strRealPath);
    		
    		strTempPath = strRealPath + pSettingVo.getPathChar() + "temp";
    		
    		pSettingVo.setTempPath(strTempPath);
    		logExec(pEvent, pSettingVo, "INFO", "Previous Make Temp Path 3 - " + strTempPath);
    	}
    	
    	if(RaonUtils.getNullOrEmpty(strTempPath)) {
    		logExec(pEvent, pSettingVo, "INFO", "Previous Temp Path 4 - " + strTempPath);
    		
    		String strRealPath = pRequest.getSession().getServletContext().getRealPath("/");
    		
    		if(strRealPath.indexOf("\\\\") == 0) {
    			strRealPath = getBackslashReplace(strRealPath);
    		} else {
    			strRealPath = strRealPath.replaceAll("\\\\", "/");
    		}
    		
    		logExec(pEvent, pSettingVo, "INFO", "RealPath 4 - " + strRealPath);
    		
    		strTempPath = strRealPath + pSettingVo.getPathChar() + "temp";
    		
    		pSettingVo.setTempPath(strTempPath);
    		logExec(pEvent, pSettingVo, "INFO", "Previous Make Temp Path 4 - " + strTempPath);
    	}
    	
    	if(RaonUtils.getNullOrEmpty(StaticVariables.strTempPath) || !StaticVariables.strTempPath.equals(strTempPath)) {
    		boolean bNtlmUse = pSettingVo.getNtlmUse(); // NTLM Use
	    	    
    		// Temp Path
	    	if(bNtlmUse) {
	    		NtlmPasswordAuthentication ntlmAuth = pSettingVo.getNtlmAuth();
	    		SmbFile smbTempFile = null;
	    		
	    		try{
	    			smbTempFile = new SmbFile(strTempPath, ntlmAuth);
	    			
	    			if(!RaonFileUtils.getExist(smbTempFile)) {
	    				logExec(pEvent, pSettingVo, "INFO", "Make Temp Path - " + strTempPath);
	    				RaonFileUtils.execMakeFolder(smbTempFile);
	    			} else {
	    				logExec(pEvent, pSettingVo, "INFO", "Exist Previous Temp Path - " + strTempPath);
	    			}
	    		} catch(MalformedURLException e){
	    			logExec(pEvent, pSettingVo, "ERROR", "ERROR : NAS Connection Fail - " + "TempPath : " + strTempPath);
	    		} catch(SmbException e){
	    			logExec(pEvent, pSettingVo, "ERROR", "ERROR : Create Directory Fail - " + "TempPath : " + strTempPath);
	    		}
	    	} else {
	    		File tempFile = new File(strTempPath);
	    		
	    		if(!RaonFileUtils.getExist(tempFile)) {
    				logExec(pEvent, pSettingVo, "INFO", "Make Temp Path - " + strTempPath);
    				boolean bMakeFolderCheck = RaonFileUtils.execMakeFolder(tempFile);
    				if(bMakeFolderCheck) {
    					logExec(pEvent, pSettingVo, "INFO", "Make Temp Path => OK - " + strTempPath);
    				} else {
    					logExec(pEvent, pSettingVo, "INFO", "Make Temp Path => FAIL - " + strTempPath);
    				}
	    		} else {
    				logExec(pEvent, pSettingVo, "INFO", "Exist Previous Temp Path - " + strTempPath);
	    		}
	    	}
	    	
    		StaticVariables.strTempPath = strTempPath;
    	}
    	
    	return strTempPath;
    }
    
    public static String getEncryptStringCommon(String pStr, String pEncryptMode, String pEncryptKey, boolean pUnderBar) throws Exception {
    	String strEncryptString = pStr;
    	
    	if((pEncryptMode == null) || pEncryptMode.equals("1") || pEncryptMode.equals("3")) {
			StringBuilder sbEncryptString = new StringBuilder(new String((new Base64()).encode(strEncryptString.getBytes("UTF-8")), "UTF-8"));
		    
		    if(sbEncryptString.length() >= 10) {
		    	int[] aryEdsk1 = StaticVariables.aryEdsk1;
		    	char[] aryEdsk2 = StaticVariables.aryEdsk2;
		    	
		    	sbEncryptString.insert(aryEdsk1[0], aryEdsk2[0]);
		    	sbEncryptString.insert(aryEdsk1[1], aryEdsk2[1]);
		    	sbEncryptString.insert(aryEdsk1[2], aryEdsk2[2]);
		    	sbEncryptString.insert(aryEdsk1[3], aryEdsk2[3]);
		    	sbEncryptString.insert(aryEdsk1[0], aryEdsk2[4]);
		    	sbEncryptString.insert(aryEdsk1[1], aryEdsk2[5]);
		    	sbEncryptString.insert(aryEdsk1[2], aryEdsk2[6]);
		    } else {
		    	sbEncryptString.insert(sbEncryptString.length()-1, "$");
		    	sbEncryptString.insert(0, "#");
		    }
		    strEncryptString = sbEncryptString.toString();
		} else if(pEncryptMode.equals("2") || pEncryptMode.equals("4")) {
			try {
				Cipher cipher = null;
				byte[] keyBytes = null;
				String secret = StaticVariables.strServerVersion.substring(0,14);
				
				if(!RaonUtils.getNullOrEmpty(pEncryptKey)) { secret = pEncryptKey.substring(0,14); }
		        
				cipher = Cipher.getInstance(StaticVariables.strCipherTransformation);
				keyBytes = getKeyBytes(secret, "1");
		        
				SecretKeySpec secretKeySpecyEncrypt = new SecretKeySpec(keyBytes, StaticVariables.strAesEncryptionAlgorithm);
		        IvParameterSpec ivParameterSpec = new IvParameterSpec(keyBytes);
		        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpecyEncrypt, ivParameterSpec);
		        
		        byte[] encrypted = cipher.doFinal(strEncryptString.getBytes("UTF-8"));
		        
		        strEncryptString = RaonCipher.encode(encrypted);
		    } catch (Exception e) {}
			
			if(pUnderBar) {strEncryptString = "_" + strEncryptString;}
		}
	    
		strEncryptString = strEncryptString.replaceAll("\\+", "%2B");
		
		return strEncryptString;
    }
	
    protected static String getDecryptStringCommon(String pStr, String pDecryptMode, String pSecureKey) throws Exception {
    	String strDecryptString = pStr;
    	
   	 	strDecryptString = strDecryptString.replaceAll(" ", "");
   	 	strDecryptString = strDecryptString.replaceAll("\\r", "");
   	 	strDecryptString = strDecryptString.replaceAll("\\n", "");
   	 	strDecryptString = strDecryptString.replaceAll("\\%2B", "+");
   	 	
    	if( pDecryptMode.equals("1") || pDecryptMode.equals("3") ) {
    		StringBuilder sbDecryptString = new StringBuilder(strDecryptString);
		    if(sbDecryptString.length() >= 15) {
		    	int[] aryEdsk1 = StaticVariables.aryEdsk1;
		    	
		    	sbDecryptString.deleteCharAt(aryEdsk1[2]);
		    	sbDecryptString.deleteCharAt(aryEdsk1[1]);
		    	sbDecryptString.deleteCharAt(aryEdsk1[0]);
		    	sbDecryptString.deleteCharAt(aryEdsk1[3]);
		    	sbDecryptString.deleteCharAt(aryEdsk1[2]);
		    	sbDecryptString.deleteCharAt(aryEdsk1[1]);
		    	sbDecryptString.deleteCharAt(aryEdsk1[0]);
		    } else {
		    	sbDecryptString = new StringBuilder(sbDecryptString.toString().replaceAll("\\#", ""));
		    	sbDecryptString = new StringBuilder(sbDecryptString.toString().replaceAll("\\$", ""));
		    }
		    
		    strDecryptString = new String((new Base64()).decode(sbDecryptString.toString().getBytes("UTF-8")), "UTF-8");
	    } else if(pDecryptMode.equals("2") || pDecryptMode.equals("4")) {
	    	try {
				Cipher cipher = null;
				byte[] keyBytes = null;
				String secret = StaticVariables.strServerVersion.substring(0,15);
				
				if(!RaonUtils.getNullOrEmpty(pSecureKey)) { secret = pSecureKey.substring(0,15); }
		        
				cipher = Cipher.getInstance(StaticVariables.strCipherTransformation);
				keyBytes = getKeyBytes(secret, "1");
				
				SecretKeySpec secretKeySpecyEncrypt = new SecretKeySpec(keyBytes, StaticVariables.strAesEncryptionAlgorithm);
		        IvParameterSpec ivParameterSpec = new IvParameterSpec(keyBytes);
		        cipher.init(Cipher.DECRYPT_MODE, secretKeySpecyEncrypt, ivParameterSpec);
		        
		        byte[] decrypted = cipher.doFinal(RaonCipher.decode(strDecryptString));
		        
		        strDecryptString = new String( decrypted, "UTF-8");
	        } catch (Exception e) {}
	    }
	    
	    return strDecryptString;
    }

    protected static final boolean isMultipartContent(HttpServletRequest pRequest) {
    	if(!"post".equals(pRequest.getMethod().toLowerCase())) {
    		return false;
    	}
    	
    	String contentType = pRequest.getContentType();	// isMultipart
    	
	    if(contentType == null) {
	      return false;
	    }
	    if(contentType.toLowerCase().startsWith("multipart/")) {
	      return true;
	    }
	    
	    return false;
    }
    
    protected static String getTempFolder(EventClass pEvent, SettingVo pSettingVo, String pTempPath, String pDirectoryName) {
    	String strPathChar = pSettingVo.getPathChar();
    	boolean bNtlmUse = pSettingVo.getNtlmUse(); // NTLM Use
    	String strMakePath = pTempPath + strPathChar + pDirectoryName;
    	
    	if(bNtlmUse){ // NAS mode
    		SmbFile file;
    		
    		try{
    			file = new SmbFile(strMakePath, pSettingVo.getNtlmAuth());
    			
    			if(!RaonFileUtils.getExist(file)){ // make the folder if it does not exist
    				RaonFileUtils.execMakeFolder(file);
    			}
    		} catch(MalformedURLException e){
    			logExec(pEvent, pSettingVo, "ERROR", "ERROR - NAS Connection Fail - " + "MakePath : " + strMakePath);
    		} catch(SmbException e){
    			logExec(pEvent, pSettingVo, "ERROR", "ERROR - Create Directory Fail - " + "MakePath : " + strMakePath);
    		}
    	} else { // localmode
    		File file = new File(strMakePath);
    		
    		if(!RaonFileUtils.getExist(file)){ // make the folder if it does not exist
    			RaonFileUtils.execMakeFolder(file);
    		}
    	}
    	
    	return strMakePath;
    }

    protected static void createFolder(EventClass pEvent, SettingVo pSettingVo, String pDirectoryPath) {
    	boolean bNtlmUse = pSettingVo.getNtlmUse(); // NTLM Use
    	
    	if(bNtlmUse){ // NAS mode
    		SmbFile file;
    		
    		try{
    			file = new SmbFile(pDirectoryPath, pSettingVo.getNtlmAuth());
    			
    			if(!RaonFileUtils.getExist(file)) { // make the folder if it does not exist
    				RaonFileUtils.execMakeFolder(file);
    			}
    		} catch(MalformedURLException e){
    			logExec(pEvent, pSettingVo, "ERROR", "ERROR - NAS Connection Fail - " + "DirectoryPath : " + pDirectoryPath);
    		} catch(SmbException e){
    			logExec(pEvent, pSettingVo, "ERROR", "ERROR - Create Directory Fail - " + "DirectoryPath : " + pDirectoryPath);
    		}
    	} else { // localmode
    		File file = new File(pDirectoryPath);
    		
    		if(!RaonFileUtils.getExist(file)) { // make the folder if it does not exist
    			RaonFileUtils.execMakeFolder(file);
    		}
    	}
    }
    
    protected static void deleteFolder(String pPath, File pFile) {
    	File[] childFile = RaonFileUtils.getListFiles(pFile);
    	
		if(childFile != null) {
			for(int i = 0; i < childFile.length; i++) {
				if(RaonFileUtils.isFile(childFile[i])) {
					RaonFileUtils.execDelete(childFile[i]);
				} else{
					deleteFolder(pPath, childFile[i]);
				}
			}
		}
		
		if(!RaonFileUtils.getAbsolutePath(pFile).equals(pPath)) {
			RaonFileUtils.execDelete(pFile);
		}    	
    }
    
    protected static void forceDeleteFolder(String pPath, File pFile) {
    	File[] childFile = RaonFileUtils.getListFiles(pFile);
    	
    	if(childFile != null) {
			for(int i = 0; i < childFile.length; i++) {
				if(RaonFileUtils.isFile(childFile[i])) {
					RaonFileUtils.execDelete(childFile[i]);
				} else {
					forceDeleteFolder(pPath, childFile[i]);
				}
			}
		}
    	
    	File[] childFileFolder = RaonFileUtils.getListFiles(pFile);
    	if(childFileFolder != null) {
	    	for(int i = 0; i < childFileFolder.length; i++) {
	    		if(!childFileFolder[i].isFile()) {
	    			RaonFileUtils.execDelete(childFileFolder[i]);
	    		}
			}
    	}
    }
    
    protected static void deleteFolder(EventClass pEvent, SettingVo pSettingVo, String pPath, SmbFile pFile) {
    	try {
    		SmbFile[] childFile = RaonFileUtils.getListFiles(pFile);
	    	
	    	if(childFile != null) {
				for(int i = 0; i < childFile.length; i++) {
					if(RaonFileUtils.isFile(childFile[i])) {
						RaonFileUtils.execDelete(childFile[i]);
					} else{
						deleteFolder(pEvent, pSettingVo, pPath, childFile[i]);
					}
				}
			}
			
			if(!RaonFileUtils.getPath(pFile).equals(pPath)){
				RaonFileUtils.execDelete(pFile);
			}
    	} catch(SmbException e){
			logExec(pEvent, pSettingVo, "ERROR", "ERROR - Delete Directory Fail - " + "Path1 : " + pPath + ", Path2 : " + RaonFileUtils.getPath(pFile));
		}
    }
}
