/*
 * Static helpers shared by the upload and download handlers, with no instance state. They cover
 * logging, finding and creating the temp folder, string encoding and AES encryption, naming upload
 * targets and renaming on clashes, recursive folder cleanup, and sending files, streams and zip
 * archives to servlet responses. Each method reads its options from the SettingVo passed in, and
 * the NTLM flag chooses between java.io files and jcifs SmbFile objects for each disk step. Small
 * state files under the temp folder, named by GUID, carry upload target paths, shared values,
 * download progress and custom errors from one request to the next; their helpers read the temp
 * path from the SettingVo, so it must be set there first, either configured or filled in by
 * getTempPath. Results are mostly strings joined with StaticVariables.strVertical or "|", and
 * failures carry a three-digit code such as 006 or 024 in front of a message.
 */
package com.galvilio.kupload.util;

import com.galvilio.kupload.common.CustomError;
import com.galvilio.kupload.event.EventClass;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.FileNameMap;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.ServletContext;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;
import jcifs.smb.SmbFilenameFilter;
import jcifs.smb.SmbRandomAccessFile;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/*
 * Shared helpers for logging, resolving the temp path, string encryption and
 * decryption, and creating or deleting folders on local disk or NAS.
 */
@SuppressWarnings({"deprecation", "unchecked", "restriction"})
public class CommonUtils {
    // Writes one log line when the SettingVo's debug mode is on and does nothing otherwise. Log
    // type "C" prints to standard output after a level filter. Log type "L" hands the text to
    // SLF4J when its Logger class can be loaded and to log4j when it cannot, with no level filter
    // in this method. Any other log type writes nothing. In both modes an EventClass hook can
    // rewrite the line or cancel it before anything is written.
    protected static void logExec(EventClass pEvent, SettingVo pSettingVo, String pLogMode, String pLogText) {
        boolean isDebugMode = pSettingVo.getIsDebugMode();
        String strLogType = pSettingVo.getLogType();
        
        if(isDebugMode) {
            // The configured prefix is added before the hook runs, so the hook receives the
            // prefixed text and can alter or remove the prefix.
            pLogText = pSettingVo.getLogAddText()+pLogText;
            
            if(strLogType.equals("C")) {    // Console
            	String strLogLevel = pSettingVo.getLogLevel();
        		long curr = System.currentTimeMillis();
        		// The pattern uses "kk", the hour of day counted from 1 to 24, so the first hour
        		// after midnight prints as 24 rather than 00.
        		SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd-kk:mm:ss");
        		String datetime = sdf.format(new Date(curr));
        		
        		StackTraceElement[] stackFrame = new Throwable().getStackTrace(); // frame 1 is the caller of logExec
        		String strPathInfo = "";
        		
        		// Index 1 is read only when the stack has at least three frames. With a shorter
        		// stack the location part stays empty and the line is still written.
        		if(stackFrame.length > 2) {
        			strPathInfo = stackFrame[1].getClassName()+" "+stackFrame[1].getMethodName()+" line:"+stackFrame[1].getLineNumber();
        		}
        		
        		boolean bLogWriteFlag = true;	// false: log not write, true: log write
        		
        		// The hook gets a mutable EventVo, and every field is read back after the call, so
        		// it can change the mode, time, location or text, or clear the write flag to drop
        		// the line. If the hook throws, the read-back lines are skipped and the original
        		// values are logged unchanged.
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
	        		// A message passes when its mode ranks at or above the configured level in the
	        		// order DEBUG, INFO, WARN, ERROR, FATAL. With level WARN, the modes WARN,
	        		// ERROR and FATAL pass, and so does any mode name outside the five, because
	        		// that branch only excludes INFO and DEBUG. A configured level outside the
	        		// five matches no branch and blocks every message.
	        		if( (strLogLevel.equals("FATAL") && (pLogMode.equals("FATAL")) )
	        			|| (strLogLevel.equals("ERROR") && (pLogMode.equals("FATAL") || pLogMode.equals("ERROR")) )
	        			|| (strLogLevel.equals("WARN") && (!pLogMode.equals("INFO") && !pLogMode.equals("DEBUG")) )
	        			|| (strLogLevel.equals("INFO") && !pLogMode.equals("DEBUG") )
	        			|| strLogLevel.equals("DEBUG") )
	        		{
		        		// A separator is added only when the text built so far is not empty. So if
		        		// a hook blanks the date and the location, the line becomes "INFO text"
		        		// with no leading spaces.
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
	        			// In log-file mode only the mode and text go to the hook. The date and
	        			// caller location are not built here, and what the hook leaves in those
	        			// fields is ignored.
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
	            		// Class.forName throws rather than returning null when the class is
	            		// missing, so the catch below is what decides whether SLF4J is present.
	            		// Slf4jLogger is set up on the first call that finds its logger null and
	            		// reused afterwards.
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
	            		// On this log4j path, a mode outside the five names matches no branch and
	            		// the text is dropped without an error.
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
    
    // Returns the temp folder path. It keeps the configured temp path if there is one, and
    // otherwise tries four fallbacks in order: the physical path plus "raonktemp", the real path
    // of the virtual path plus "raonktemp", the real folder of the current servlet plus "temp",
    // and the web root plus "temp". Each derived path is written back into the SettingVo, so later
    // calls in the request see it. The folder is created only when the path differs from the one
    // cached in StaticVariables.
    protected static String getTempPath(EventClass pEvent, SettingVo pSettingVo, HttpServletRequest pRequest) {
    	String strTempPath = pSettingVo.getTempPath();
    	
    	if(RaonUtils.getNullOrEmpty(strTempPath)) {
    		String strPhysicalPath = pSettingVo.getPhysicalPath();
    		
    		if(!RaonUtils.getNullOrEmpty(strPhysicalPath)) {
    			logExec(pEvent, pSettingVo, "INFO", "Previous Temp Path 1 - " + strTempPath);
    			
	    		// Example: physical path "/data/upload" with path char "/" gives
	    		// "/data/upload/raonktemp". The physical path is used as typed, with no trimming
	    		// of a trailing separator.
	    		strTempPath = strPhysicalPath + pSettingVo.getPathChar() + "raonktemp";
	    		
	    		pSettingVo.setTempPath(strTempPath);
	    		logExec(pEvent, pSettingVo, "INFO", "Previous Make Temp Path 1 - " + strTempPath);
    		}
    	}
    	
    	// This fallback maps the configured web-relative virtual path to a disk path through the
    	// servlet context of the current session.
    	if(RaonUtils.getNullOrEmpty(strTempPath)) {
    		String strVirtualPath = pSettingVo.getVirtualPath();
    		
    		if(!RaonUtils.getNullOrEmpty(strVirtualPath)) {
    			logExec(pEvent, pSettingVo, "INFO", "Previous Temp Path 2 - " + strTempPath);
    			
    			strVirtualPath = pRequest.getSession().getServletContext().getRealPath(strVirtualPath);
    			
	    		// One trailing separator of either kind is dropped so the path char is not
	    		// doubled. For example "C:\web\files\" becomes "C:\web\files" before the path char
	    		// and "raonktemp" are added.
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
    		
    		// The last segment of the servlet path is cut off, so "/upload/handler.jsp" maps to
    		// the real path of "/upload", the folder that holds the handler.
    		String strRealPath = pRequest.getSession().getServletContext().getRealPath(strServletPath.substring(0, strServletPath.lastIndexOf("/")));
    		// A real path that starts with two backslashes is a UNC share. getBackslashReplace
    		// turns any forward slashes in it into backslashes so the share keeps one style, while
    		// every other path is switched entirely to forward slashes.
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
    		
    		// The web root's real path gets the same UNC and slash treatment as the servlet-folder
    		// fallback above.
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
    	
    	// The StaticVariables field is shared across requests, so the existence check and folder
    	// creation run only when a request resolves a temp path different from the last one
    	// stored. Requests that repeat the stored path skip the disk access entirely.
    	if(RaonUtils.getNullOrEmpty(StaticVariables.strTempPath) || !StaticVariables.strTempPath.equals(strTempPath)) {
    		boolean bNtlmUse = pSettingVo.getNtlmUse(); // NTLM Use
	    	    
    		// Temp Path
	    	if(bNtlmUse) {
	    		NtlmPasswordAuthentication ntlmAuth = pSettingVo.getNtlmAuth();
	    		SmbFile smbTempFile = null;
	    		
	    		// SMB failures are only logged and not thrown. The method still returns the path
	    		// and still caches it below, even when the folder could not be reached or made.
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
    				// The local branch logs whether the folder was made. The SMB branch does not
    				// check the result of its make-folder call.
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
	    	
    		// The path is cached only after the create attempt, so the next request with the same
    		// path skips the check.
    		StaticVariables.strTempPath = strTempPath;
    	}
    	
    	return strTempPath;
    }
    
    // Overload without a key. In modes "2" and "4" the AES secret then comes from the server
    // version string in StaticVariables.
    protected static String getEncryptStringCommon(String pStr, String pEncryptMode, boolean pUnderBar) throws Exception {
    	return getEncryptStringCommon(pStr, pEncryptMode, null, pUnderBar);
    }
    
    // Encodes pStr in one of two ways chosen by pEncryptMode. A null mode, "1" or "3" give Base64
    // with marker characters inserted at positions from StaticVariables. Modes "2" or "4" give AES
    // output encoded by RaonCipher, with an optional "_" in front. Any other mode returns pStr
    // unchanged except for the final plus-sign replacement. getDecryptStringCommon handles the
    // same mode numbers.
    public static String getEncryptStringCommon(String pStr, String pEncryptMode, String pEncryptKey, boolean pUnderBar) throws Exception {
    	String strEncryptString = pStr;
    	
    	if((pEncryptMode == null) || pEncryptMode.equals("1") || pEncryptMode.equals("3")) {
			// The input is first turned into UTF-8 bytes, so non-ASCII text survives the Base64
			// step and the decoder reads it back as UTF-8.
			StringBuilder sbEncryptString = new StringBuilder(new String((new Base64()).encode(strEncryptString.getBytes("UTF-8")), "UTF-8"));
		    
		    // Seven characters are inserted from the two StaticVariables tables. The first four
		    // positions of aryEdsk1 are used, three of them twice, with characters 0 to 6 of
		    // aryEdsk2. Each insert shifts the later characters right, so the order of these calls
		    // matters, and the decoder deletes in exactly the reverse order.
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
		    	// A Base64 string shorter than 10 characters gets "$" before its last character
		    	// and "#" at the front instead. Example: "abc" encodes to "YWJj", which becomes
		    	// "YWJ$j" and then "#YWJ$j".
		    	sbEncryptString.insert(sbEncryptString.length()-1, "$");
		    	sbEncryptString.insert(0, "#");
		    }
		    strEncryptString = sbEncryptString.toString();
		} else if(pEncryptMode.equals("2") || pEncryptMode.equals("4")) {
			try {
				Cipher cipher = null;
				byte[] keyBytes = null;
				// The AES secret is the first 14 characters of the server version string, or of
				// pEncryptKey when one is given. A failure anywhere in this block, including a key
				// shorter than 14 characters, is absorbed by the catch below, and the result is
				// then the input text.
				String secret = StaticVariables.strServerVersion.substring(0,14);
				
				if(!RaonUtils.getNullOrEmpty(pEncryptKey)) { secret = pEncryptKey.substring(0,14); }
		        
				cipher = Cipher.getInstance(StaticVariables.strCipherTransformation);
				// getKeyBytes with "1" builds a key of StaticVariables.iCipherKeySize128 bytes
				// from the secret's bytes, filling past the secret's end with zero bytes. The same
				// key bytes are then reused as the IV.
				keyBytes = getKeyBytes(secret, "1");
		        
				SecretKeySpec secretKeySpecyEncrypt = new SecretKeySpec(keyBytes, StaticVariables.strAesEncryptionAlgorithm);
		        IvParameterSpec ivParameterSpec = new IvParameterSpec(keyBytes);
		        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpecyEncrypt, ivParameterSpec);
		        
		        byte[] encrypted = cipher.doFinal(strEncryptString.getBytes("UTF-8"));
		        
		        strEncryptString = RaonCipher.encode(encrypted);
		    } catch (Exception e) {}
			
			// The underscore is added after encryption and only in modes "2" and "4", so it is not
			// part of the RaonCipher-encoded text.
			if(pUnderBar) {strEncryptString = "_" + strEncryptString;}
		}
	    
		// Plus signs are written as "%2B" in every mode, so a later form-decoding step cannot turn
		// them into spaces. The decoder turns "%2B" back into "+" before it does anything else.
		strEncryptString = strEncryptString.replaceAll("\\+", "%2B");
		
		return strEncryptString;
    }
	
    // Reverses the encoder's two forms, chosen by mode. Modes "1" or "3" strip the inserted marker
    // characters and Base64-decode; modes "2" or "4" AES-decrypt the text after RaonCipher
    // decoding. Unlike the encoder, a null mode throws here, and any other mode returns the
    // cleaned input.
    protected static String getDecryptStringCommon(String pStr, String pDecryptMode, String pSecureKey) throws Exception {
    	String strDecryptString = pStr;
    	
   	 	// Spaces, CR and LF are removed before decoding. Base64 text and the marker characters
   	 	// contain none of these, so only line breaks or stray spaces are lost.
   	 	strDecryptString = strDecryptString.replaceAll(" ", "");
   	 	strDecryptString = strDecryptString.replaceAll("\\r", "");
   	 	strDecryptString = strDecryptString.replaceAll("\\n", "");
   	 	// "%2B" is turned back into "+" here, undoing the encoder's last step before the length
   	 	// test below.
   	 	strDecryptString = strDecryptString.replaceAll("\\%2B", "+");
   	 	
    	if( pDecryptMode.equals("1") || pDecryptMode.equals("3") ) {
    		StringBuilder sbDecryptString = new StringBuilder(strDecryptString);
		    // The threshold of 15 tells the two encoder forms apart. The long form adds seven
		    // characters to a Base64 string of at least 10, so it is at least 17 long; the short
		    // form adds two to one of at most 9, so it is at most 11.
		    if(sbDecryptString.length() >= 15) {
		    	int[] aryEdsk1 = StaticVariables.aryEdsk1;
		    	
		    	// The deletions use positions 2, 1, 0, 3, 2, 1, 0 of aryEdsk1, the reverse of the
		    	// encoder's insert order, so each deletion removes the character its matching
		    	// insert placed.
		    	sbDecryptString.deleteCharAt(aryEdsk1[2]);
		    	sbDecryptString.deleteCharAt(aryEdsk1[1]);
		    	sbDecryptString.deleteCharAt(aryEdsk1[0]);
		    	sbDecryptString.deleteCharAt(aryEdsk1[3]);
		    	sbDecryptString.deleteCharAt(aryEdsk1[2]);
		    	sbDecryptString.deleteCharAt(aryEdsk1[1]);
		    	sbDecryptString.deleteCharAt(aryEdsk1[0]);
		    } else {
		    	// In the short form every "#" and "$" is removed wherever it appears. Neither
		    	// character occurs in Base64 text, so no real data is lost.
		    	sbDecryptString = new StringBuilder(sbDecryptString.toString().replaceAll("\\#", ""));
		    	sbDecryptString = new StringBuilder(sbDecryptString.toString().replaceAll("\\$", ""));
		    }
		    
		    strDecryptString = new String((new Base64()).decode(sbDecryptString.toString().getBytes("UTF-8")), "UTF-8");
	    } else if(pDecryptMode.equals("2") || pDecryptMode.equals("4")) {
	    	try {
				Cipher cipher = null;
				byte[] keyBytes = null;
				// Here the secret takes 15 characters, from the server version or from pSecureKey.
				// A key shorter than 15 characters makes substring throw, the empty catch absorbs
				// it, and the cleaned input text is returned.
				String secret = StaticVariables.strServerVersion.substring(0,15);
				
				if(!RaonUtils.getNullOrEmpty(pSecureKey)) { secret = pSecureKey.substring(0,15); }
		        
				cipher = Cipher.getInstance(StaticVariables.strCipherTransformation);
				keyBytes = getKeyBytes(secret, "1");
				
				SecretKeySpec secretKeySpecyEncrypt = new SecretKeySpec(keyBytes, StaticVariables.strAesEncryptionAlgorithm);
		        IvParameterSpec ivParameterSpec = new IvParameterSpec(keyBytes);
		        cipher.init(Cipher.DECRYPT_MODE, secretKeySpecyEncrypt, ivParameterSpec);
		        
		        // RaonCipher decodes the text back to cipher bytes. The key bytes serve as the IV
		        // here as well.
		        byte[] decrypted = cipher.doFinal(RaonCipher.decode(strDecryptString));
		        
		        strDecryptString = new String( decrypted, "UTF-8");
	        } catch (Exception e) {}
	    }
	    
	    return strDecryptString;
    }

    // True only for a POST request whose Content-Type starts with "multipart/". Both the method
    // and the content type are compared case-insensitively. A missing Content-Type gives false.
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
    
    // Returns pTempPath + path char + pDirectoryName and creates that folder if the existence
    // check reports it missing. In SMB mode, creation problems are logged; in local mode the
    // make-folder result is not checked. With an empty directory name the result is the temp path
    // followed by one path char, which is how getFileLocationInfo gets its default base.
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

    // Same as getTempFolder, but the caller supplies the full directory path and nothing is
    // returned. SMB errors are logged, and local make-folder results are not checked.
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
    
    // Recursively deletes everything under pFile, then pFile itself unless its absolute path
    // equals pPath. Passing the root's own absolute path as pPath therefore empties the root but
    // keeps it. Each subfolder's own recursive call deletes it last, after its contents. Example:
    // pPath "/tmp/x" with a File for "/tmp/x" keeps "/tmp/x" and removes everything inside.
    protected static void deleteFolder(String pPath, File pFile) {
    	// A null listing skips the loop, and the method goes straight to the delete test for
    	// pFile.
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
		
		// The comparison is on exact strings, so a root passed through a relative File gives a
		// different absolute path from a differently written pPath, and would be deleted too.
		if(!RaonFileUtils.getAbsolutePath(pFile).equals(pPath)) {
			RaonFileUtils.execDelete(pFile);
		}    	
    }
    
    // Deletes everything below pFile at every depth but never pFile itself. The first pass deletes
    // files and recurses into folders. Each recursion leaves its own folder present but empty, so
    // a second listing here deletes those now-empty child folders.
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
    	
    	// The folder is listed again because the first listing was taken before the recursion
    	// emptied the subfolders.
    	File[] childFileFolder = RaonFileUtils.getListFiles(pFile);
    	if(childFileFolder != null) {
	    	for(int i = 0; i < childFileFolder.length; i++) {
	    		if(!childFileFolder[i].isFile()) {
	    			RaonFileUtils.execDelete(childFileFolder[i]);
	    		}
			}
    	}
    }
    
    // SMB version of the recursive delete. The root is kept when RaonFileUtils.getPath(pFile)
    // equals pPath. Each recursive call has its own try, so an SmbException is caught and logged
    // by the call that hit it, and its parent's loop goes on with the remaining children.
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


	/**
	 * Function : forceDeleteFolder
	 * - 대상 폴더 아래의 모든 파일과 Directory 삭제([Network] pFile: Target Folder Object, pPath: Target Folder Path)
	 */
	protected static void forceDeleteFolder(EventClass pEvent, SettingVo pSettingVo, String pPath, SmbFile pFile) {
		try {
			// First pass deletes plain files and empties each subdirectory by recursion. The
			// folder passed in is never deleted itself, only its contents.
			SmbFile[] childFile = RaonFileUtils.getListFiles(pFile);
			
			if(childFile != null){
				for (int i = 0; i < childFile.length; i++) {
					if (RaonFileUtils.isFile(childFile[i])) { // 파일이면 바로 삭제
						RaonFileUtils.execDelete(childFile[i]);
					} else { // 디렉토리 일 경우 recursive call
						// A failure deep inside one subfolder is logged by that recursive call,
						// and this loop then moves on to the next child.
						forceDeleteFolder(pEvent, pSettingVo, pPath, childFile[i]);
					}
				}
			}

			// Second pass re-lists the folder after recursion and deletes the child directories,
			// which the first pass left in place.
			SmbFile[] childFileFolder = RaonFileUtils.getListFiles(pFile);
			for (int i = 0; i < childFileFolder.length; i++) {
				if (childFileFolder[i].isFile() == false) {
					RaonFileUtils.execDelete(childFileFolder[i]);
				}
			}

		} catch (SmbException e) {
			// Any SmbException stops the walk where it happened and is only logged, so a folder
			// can be left partly deleted.
			logExec(pEvent, pSettingVo, "ERROR", "ERROR - Delete Directory Fail - Path1 : " + pPath + ", Path2 : " + RaonFileUtils.getPath(pFile));
		}
	}

	
	/**
	 * Function : deleteFolderGarbage
	 * - 임시 폴더인 Temp Folder의 디렉토리에서 오래된 파일만 삭제 (pFile: Target Folder Object)
	 */
	protected static void deleteFolderGarbage(EventClass pEvent, SettingVo pSettingVo, String pTempPath, int pGarbageCleanDay, File pFile) throws Exception {
		
		// Deletes entries older than pGarbageCleanDay days below pFile. For an old upload info
		// file, it also deletes the upload file that the info names. Old folders are walked
		// recursively, and the final pass tries to remove every child folder.
		File[] childFile = RaonFileUtils.getListFiles(pFile);
		String modifyDate;
		String garbageCleanDate;
		Date modifyDateFull;
		Date deleteDateFull;
		
		// The cutoff is rebuilt on every entry, so a long walk compares later entries against a
		// slightly later cutoff.
		for (int i = 0; i < childFile.length; i++) {
			
			modifyDateFull = new Date(childFile[i].lastModified());
			// The file time is formatted as a 17-digit number, from year to millisecond, in the
			// JVM's default time zone, the same zone the Calendar below uses.
			modifyDate = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.KOREA).format(modifyDateFull);
			
			deleteDateFull = new Date(); 
			
			Calendar cal = Calendar.getInstance();
			cal.add(cal.DATE, (-1 * pGarbageCleanDay)); // pGarbageCleanDay일 전
				
			// Example: with a value of 0 the cutoff is the current moment, so every entry modified
			// before now qualifies.
			String year  = Integer.toString(cal.get(cal.YEAR));  
		    // Month and day are zero-padded, so March becomes "03". The cutoff then has the same
		    // 17-digit shape as the file timestamp, and comparing them as longs orders them by
		    // time.
		    String month = Integer.toString(cal.get(cal.MONTH)+1);
		    month = month.length() > 1 ? month : ("0"+month);
		    String day   = Integer.toString(cal.get(cal.DATE));
		    day = day.length() > 1 ? day : ("0"+day);

		    // The date is pGarbageCleanDay days back, with the current time of day appended. With
		    // a value of 3, anything older than exactly three days qualifies.
		    garbageCleanDate = year + month + day + new SimpleDateFormat("HHmmssSSS", Locale.KOREA).format(deleteDateFull); // pGarbageCleanDay일 전 날짜 + 현재시분초 까지 가지고 와서...파일과 비교
			
			// Entries at or after the cutoff are skipped, folders included. A folder modified
			// inside the window is therefore not searched, and old files inside it stay until its
			// own time passes the cutoff.
			if (Long.parseLong(modifyDate) < Long.parseLong(garbageCleanDate)) {
				if (RaonFileUtils.isFile(childFile[i])) { // 파일이면 바로 삭제
					// A name containing strTempSuffix marks an upload info file. The upload file
					// it points to must be deleted along with it.
					if (RaonFileUtils.getName(childFile[i]).indexOf(StaticVariables.strTempSuffix) == -1) { // 임시 정보 파일이 아니면 바로 삭제
						RaonFileUtils.execDelete(childFile[i]);
					} else {
						String strNewfilelocation = "";
						FileInputStream fin = null;
						BufferedInputStream bis = null;
						// The whole info file is read into memory before decoding. These files
						// hold only a short path string.
						ByteArrayOutputStream arrayBuff = new ByteArrayOutputStream();
						byte[] buffer = new byte[StaticVariables.iBufferSize];
						
						try {
							//Newfilelocation + 구분자 + uploffset 를 추출하는 부분
							fin = new FileInputStream(childFile[i]);
							bis = new BufferedInputStream(fin);
							int len = 0;
							while ((len = bis.read(buffer)) >= 0) {
								arrayBuff.write(buffer, 0, len);
							}
							
							// The file holds Base64 of UTF-8 text: target path, strVertical,
							// offset. Only the path before the first separator is kept. split
							// reads strVertical as a regular expression.
							strNewfilelocation = new String((new Base64()).decode(arrayBuff.toByteArray()), "UTF-8"); //DECODING 작업
							strNewfilelocation = strNewfilelocation.split(StaticVariables.strVertical)[0];
							
						} catch (Exception ex) {
							// The exception is rewrapped with only its text, and the rest of this
							// walk is abandoned.
							throw new Exception (ex.toString());
						} finally {
							arrayBuff.close();
							bis.close();
							fin.close();
							buffer = null;
						}

						logExec(pEvent, pSettingVo, "INFO", "Delete Upload File - Newfilelocation : " + strNewfilelocation);  
						
						// The decoded path is used as written. A relative path resolves against
						// the JVM's working directory.
						File fNewfilelocation = new File(strNewfilelocation);		
						if (RaonFileUtils.getExist(fNewfilelocation)) {
							RaonFileUtils.execDelete(fNewfilelocation);
						}
						
						// The info file is deleted after its upload target, so no info file is
						// removed while its target is still present.
						RaonFileUtils.execDelete(childFile[i]);
					}
				} else { // 디렉토리 일 경우 recursive call						
					// The recursion uses the same day window, and each entry at every level
					// rebuilds its own cutoff.
					deleteFolderGarbage(pEvent, pSettingVo, pTempPath, pGarbageCleanDay, childFile[i]);
				}
			} 
		} // End For

		// Every remaining child directory gets a delete attempt, whether or not it passed the age
		// check.
		File[] childFileFolder = RaonFileUtils.getListFiles(pFile);
		for (int i = 0; i < childFileFolder.length; i++) {
			if (childFileFolder[i].isFile() == false) {
				RaonFileUtils.execDelete(childFileFolder[i]);				
			}
		}
	}
	
	
	/**
	 * Function : deleteFolderGarbage
	 * - 임시 폴더인 Temp Folder의 디렉토리에서 오래된 파일만 삭제([Network] pFile: Target Folder Object, ntlmAuth: Target Folder NTLM)
	 */
	protected static void deleteFolderGarbage(EventClass pEvent, SettingVo pSettingVo, String pTempPath, int pGarbageCleanDay, SmbFile pFile, NtlmPasswordAuthentication ntlmAuth) throws Exception {
		// Only SmbException is caught and logged. Other exceptions, including the rewrapped read
		// failure, reach the caller.
		try {
			SmbFile[] childFile = RaonFileUtils.getListFiles(pFile);
			String modifyDate;
			String garbageCleanDate;
			Date modifyDateFull;
			Date deleteDateFull;
			
			for (int i = 0; i < childFile.length; i++) {
				
				// SmbFile.lastModified gives milliseconds since the epoch, like java.io.File, so
				// the same 17-digit comparison applies.
				modifyDateFull = new Date(childFile[i].lastModified());
				modifyDate = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.KOREA).format(modifyDateFull);
				
				deleteDateFull = new Date(); 
				
				Calendar cal = Calendar.getInstance();
				cal.add(cal.DATE, (-1 * pGarbageCleanDay)); // pGarbageCleanDay일 전
					
				String year  = Integer.toString(cal.get(cal.YEAR));  
			    String month = Integer.toString(cal.get(cal.MONTH)+1);
			    month = month.length() > 1 ? month : ("0"+month);
			    String day   = Integer.toString(cal.get(cal.DATE));
			    day = day.length() > 1 ? day : ("0"+day);

			    garbageCleanDate = year + month + day + new SimpleDateFormat("HHmmssSSS", Locale.KOREA).format(deleteDateFull); // pGarbageCleanDay일 전 날짜 + 현재시분초 까지 가지고 와서...파일과 비교
				
				if (Long.parseLong(modifyDate) < Long.parseLong(garbageCleanDate)) {
					if (RaonFileUtils.isFile(childFile[i])) { // 파일이면 바로 삭제
						if (RaonFileUtils.getName(childFile[i]).indexOf(StaticVariables.strTempSuffix) == -1) { // 임시 정보 파일이 아니면 바로 삭제
							RaonFileUtils.execDelete(childFile[i]);
						} else {
							String strNewfilelocation = "";
							SmbFileInputStream fin = null;
							BufferedInputStream bis = null;
							ByteArrayOutputStream arrayBuff = new ByteArrayOutputStream();
							byte[] buffer = new byte[StaticVariables.iBufferSize];
							
							try {
								//Newfilelocation + 구분자 + uploffset 를 추출하는 부분
								fin = new SmbFileInputStream(childFile[i]);
								bis = new BufferedInputStream(fin);
								int len = 0;
								while ((len = bis.read(buffer)) >= 0) {
									arrayBuff.write(buffer, 0, len);
								}
								
								strNewfilelocation = new String((new Base64()).decode(arrayBuff.toByteArray()), "UTF-8"); //DECODING 작업
								strNewfilelocation = strNewfilelocation.split(StaticVariables.strVertical)[0];
								
							} catch (Exception ex) {
								throw new Exception (ex.toString());
							} finally {
								arrayBuff.close();
								bis.close();
								fin.close();
								buffer = null;
							}

							logExec(pEvent, pSettingVo, "INFO", "Delete Upload File - Newfilelocation : " + strNewfilelocation);  
							
							// The stored path is opened as an SMB URL with the same NTLM
							// credentials as the temp folder.
							SmbFile fNewfilelocation = new SmbFile(strNewfilelocation, ntlmAuth);		
							if (RaonFileUtils.getExist(fNewfilelocation)) {
								RaonFileUtils.execDelete(fNewfilelocation);
							}
							
							RaonFileUtils.execDelete(childFile[i]);
						}
					} else { // 디렉토리 일 경우 recursive call						
						// ntlmAuth is passed down explicitly rather than read again from the
						// SettingVo, so the whole walk uses the credentials the caller supplied.
						deleteFolderGarbage(pEvent, pSettingVo, pTempPath, pGarbageCleanDay, childFile[i], ntlmAuth);
					}
				} 
			} // End For

			SmbFile[] childFileFolder = RaonFileUtils.getListFiles(pFile);
			for (int i = 0; i < childFileFolder.length; i++) {
				if (childFileFolder[i].isFile() == false) {
					RaonFileUtils.execDelete(childFileFolder[i]);				
				}
			}
		} catch (SmbException e) {
			logExec(pEvent, pSettingVo, "ERROR", "ERROR - Delete Directory Fail - TempPath1 : " + pTempPath + ", TempPath2 : " + RaonFileUtils.getPath(pFile));
		}
	}

	
	// Builds the full target path for an uploaded file and returns it as location + strVertical +
	// clash flag. The base is the temp folder, or the physical or virtual path when request value
	// k17 is present. Then the k17 folder rule and the k18 folder path are appended, followed
	// either by the original name from k14 as a folder (pFileNameExec false) or by the final file
	// name with clash renaming (true). Parent-folder references in k18 or k14 end the method with
	// an error result.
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
		
		// The name and the extension are split by RaonUtils helpers, and the extension form
		// returned by getFileExtensionEx is later appended directly to the name without adding a
		// separator.
		String strFileNameOnly = RaonUtils.getFileNameOnly(k14_strOriginalFileName); //原始file名称（仅file名台）
		String strExtensionEx = RaonUtils.getFileExtensionEx(k14_strOriginalFileName); //extension
		// getTempFolder with an empty name returns the temp path plus one path char, and creates
		// the temp folder if it is missing. This stays the base when k17 is absent, or when
		// neither a physical nor a virtual path is configured.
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
					return "error|006|Invalid path value exists in physical path" + StaticVariables.strVertical + "0";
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
					// The rule is split on "/" only. Each non-empty part is either a date token,
					// replaced by the current time in that pattern, or copied as written, and each
					// part gets a trailing path char. Example: rule "docs/yyyymm" with path char
					// "/" adds "docs/", then the six-digit year and month, then "/".
					String[] aTmp = k17_strFolderNameRule.split("/"); //rules
					int iTmpLen = aTmp.length;
					
					//folder名称rules判断(yyyy:西元年(4数字),mm月(2数字),dd:日(2数字),hh(24小时):时(2数字),mi:分(2数字))
					//基本单位(日期)：yyyy/mm/dd/hh/mi/yyyymm/yyyymmdd/yyyymmddhh/yyyymmddhhmi
					for(int i = 0; i < iTmpLen; i++){
						// Empty parts from leading, trailing or doubled slashes are skipped, so
						// "/a//b/" adds the same folders as "a/b".
						if(!RaonUtils.getNullOrEmpty(aTmp[i])){
							sTmpLower = aTmp[i].toLowerCase();
							// Tokens are matched ignoring case, so "YYYY" works too. "mm" is the
							// month and "mi" is the minute; the minute token maps to the lowercase
							// "mm" pattern below.
							if(sTmpLower.equals("yyyy") || sTmpLower.equals("mm") || sTmpLower.equals("dd")
									|| sTmpLower.equals("hh") || sTmpLower.equals("mi") || sTmpLower.equals("yyyymm")
									|| sTmpLower.equals("yyyymmdd") || sTmpLower.equals("yyyymmddhh") || sTmpLower.equals("yyyymmddhhmi")){

								// Each token takes its own new Date, so two tokens in one rule can
								// fall on either side of a minute change.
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
								// A part that is not a token keeps its original case. A backslash
								// inside it is not split here and passes into the path as written.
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
		// k18 is split on backslashes only. A k18 written with forward slashes stays one segment
		// and keeps its slashes unchanged.
		if(!RaonUtils.getNullOrEmpty(k18_strFolderPath)){
			
			if(containsParentPath(k18_strFolderPath)){
				logExec(pEvent, pSettingVo, "ERROR", "Invalid path value exists in folder path - FolderPath : " + k18_strFolderPath);
				return "error|006|Invalid path value exists in folder path" + StaticVariables.strVertical + "0";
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
				return "error|006|Invalid path value exists in file name" + StaticVariables.strVertical + "0";
			}
			// Here the location ends with a separator and the flag stays "0".
			strPreNewFileLocation += k14_strOriginalFileName+strPathChar;
		}
		
		String strNewFileLocation = strPreNewFileLocation;
		String strExistFlag = "0";
		
		// Renaming happens only on this branch. The clash test checks the candidate path and, when
		// the suffix-add setting is on, also the candidate plus strTempSuffix, so an upload whose
		// info file is still present also counts as a taken name.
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
					// pGuid replaces only the name part; the extension from k14 is kept.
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
				
				// With no rename rule, the name is kept and only the flag records what was found;
				// what to do about a clash is left to the caller.
				if(!RaonUtils.getNullOrEmpty(strFileNameRuleEx)){
					String strTempSubFix = "";
					
					// Rule "i" adds " (n)" counting from 1 until a free name is found, so "a.txt"
					// becomes "a (1).txt", then "a (2).txt".
					if(strFileNameRuleEx.equals("i")){
						strNewFileLocation = strPreNewFileLocation + strFileNameOnly + strExtensionEx;
						
						//oginal file名称rule：file名称(原文)+(1)+extension如果重覆的file名称时:1开始加1，
						int iTempSubFix = 0;
						// The counter has no upper limit; the loop runs until a free name is
						// found, with one or two existence checks per try.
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
		// temp-suffix file exists. Error returns put "error|006|message" in place of the location.
		return strNewFileLocation + StaticVariables.strVertical + strExistFlag;
	}
	
	// A null path returns false.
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


	

/**
	 * pFilePath 를 변경
	 */
	protected static String beforeUploadEventPathChange(SettingVo pSettingVo, HashMap<String, Object> pParameter, String pFilePath, boolean pFileNameExec)
		throws Exception {
		// Repeats getFileLocationInfo's clash renaming on a path that is already built, and
		// returns path + strVertical + flag with the same flag values. The folder is everything
		// before the last path char and the name is everything after it. The folder rule, k17, k18
		// and GUID steps are not repeated. When pFileNameExec is false, the path comes back
		// unchanged with flag "0".
		String strPathChar = pSettingVo.getPathChar();
		boolean bNtlmUse = pSettingVo.getNtlmUse();
		NtlmPasswordAuthentication ntlmAuth = pSettingVo.getNtlmAuth();
		
		String strReturnPath = pFilePath;
		// pFilePath must contain the path char; with none, lastIndexOf gives -1 and substring
		// throws.
		String strFileFolderPath = pFilePath.substring(0, pFilePath.lastIndexOf(strPathChar));
		String strFileName = pFilePath.substring(pFilePath.lastIndexOf(strPathChar) + 1, pFilePath.length());
		
		
		String strFileNameOnly = RaonUtils.getFileNameOnly(strFileName);
		String strExtensionEx = RaonUtils.getFileExtensionEx(strFileName);
		
		// The flag keeps getFileLocationInfo's meanings, so callers can handle both results with
		// the same code.
		String strExistFlag = "0"; /* 0 : Not Exists, 1 : Exists, 2 : Temp Exists, 3 : Temp File */
		
		if (pFileNameExec) {
			String strPrevExtensionEx  = strExtensionEx;
			if (pSettingVo.getRemoveUploadedFileExtension()) {
				strExtensionEx = "";
			}
			
			if ((pSettingVo.getUseUploadingFileNameSuffixAdd() == false && 
					((bNtlmUse && RaonFileUtils.getExist(new SmbFile(strReturnPath, ntlmAuth))) || 
							(bNtlmUse == false && RaonFileUtils.getExist(new java.io.File(strReturnPath))))) ||
					((pSettingVo.getUseUploadingFileNameSuffixAdd() && 
					((bNtlmUse && RaonFileUtils.getExist(new SmbFile(strReturnPath, ntlmAuth))) || 
							(bNtlmUse == false && RaonFileUtils.getExist(new java.io.File(strReturnPath))) || 
							(bNtlmUse && RaonFileUtils.getExist(new SmbFile(strReturnPath + StaticVariables.strTempSuffix, ntlmAuth))) || 
							(bNtlmUse == false && RaonFileUtils.getExist(new java.io.File(strReturnPath + StaticVariables.strTempSuffix)))))))
			{
				String strFileNameRuleEx = pSettingVo.getFileNameRuleEx();
				if (strFileNameRuleEx == null) { strFileNameRuleEx = (String)pParameter.get("k16"); }
				
				if (RaonUtils.getNullOrEmpty(strFileNameRuleEx) == false) {
					String strTempSubFix = "";
					if (strFileNameRuleEx.equals("i"))
					{
						// Each rename branch starts again from folder + path char + name +
						// extension, where the extension is empty when the removal setting is on.
						strReturnPath = strFileFolderPath + strPathChar + strFileNameOnly + strExtensionEx;
						int iTempSubFix = 0;
						
						while ((pSettingVo.getUseUploadingFileNameSuffixAdd() == false && 
								((bNtlmUse && RaonFileUtils.getExist(new SmbFile(strReturnPath, ntlmAuth))) || 
										(bNtlmUse == false && RaonFileUtils.getExist(new java.io.File(strReturnPath))))) ||
								((pSettingVo.getUseUploadingFileNameSuffixAdd() && 
								((bNtlmUse && RaonFileUtils.getExist(new SmbFile(strReturnPath, ntlmAuth))) || 
										(bNtlmUse == false && RaonFileUtils.getExist(new java.io.File(strReturnPath))) || 
										(bNtlmUse && RaonFileUtils.getExist(new SmbFile(strReturnPath + StaticVariables.strTempSuffix, ntlmAuth))) || 
										(bNtlmUse == false && RaonFileUtils.getExist(new java.io.File(strReturnPath + StaticVariables.strTempSuffix)))))))
						{
							iTempSubFix++;
							// Example: "a.txt" taken gives "a (1).txt", and if that is taken too,
							// "a (2).txt".
							strTempSubFix = " (" + iTempSubFix + ")";
							strReturnPath = strFileFolderPath + strPathChar + strFileNameOnly + strTempSubFix + strExtensionEx;
						}
					}
					else
					{
						strReturnPath = strFileFolderPath + strPathChar + strFileNameOnly + strExtensionEx;
						
						if (strFileNameRuleEx.indexOf("i") > -1)
						{
							int iTempSubFix = 0;
							String _subFix = "";
							
							while ((pSettingVo.getUseUploadingFileNameSuffixAdd() == false && 
									((bNtlmUse && RaonFileUtils.getExist(new SmbFile(strReturnPath, ntlmAuth))) || 
											(bNtlmUse == false && RaonFileUtils.getExist(new java.io.File(strReturnPath))))) ||
									((pSettingVo.getUseUploadingFileNameSuffixAdd() && 
									((bNtlmUse && RaonFileUtils.getExist(new SmbFile(strReturnPath, ntlmAuth))) || 
											(bNtlmUse == false && RaonFileUtils.getExist(new java.io.File(strReturnPath))) || 
											(bNtlmUse && RaonFileUtils.getExist(new SmbFile(strReturnPath + StaticVariables.strTempSuffix, ntlmAuth))) || 
											(bNtlmUse == false && RaonFileUtils.getExist(new java.io.File(strReturnPath + StaticVariables.strTempSuffix)))))))
							{
								iTempSubFix++;
								_subFix = strFileNameRuleEx.replace("i", Integer.toString(iTempSubFix));
								strReturnPath = strFileFolderPath + strPathChar + strFileNameOnly + _subFix + strExtensionEx;
							}
						}
						else
						{
							while ((pSettingVo.getUseUploadingFileNameSuffixAdd() == false && 
									((bNtlmUse && RaonFileUtils.getExist(new SmbFile(strReturnPath, ntlmAuth))) || 
											(bNtlmUse == false && RaonFileUtils.getExist(new java.io.File(strReturnPath))))) ||
									((pSettingVo.getUseUploadingFileNameSuffixAdd() && 
									((bNtlmUse && RaonFileUtils.getExist(new SmbFile(strReturnPath, ntlmAuth))) || 
											(bNtlmUse == false && RaonFileUtils.getExist(new java.io.File(strReturnPath))) || 
											(bNtlmUse && RaonFileUtils.getExist(new SmbFile(strReturnPath + StaticVariables.strTempSuffix, ntlmAuth))) || 
											(bNtlmUse == false && RaonFileUtils.getExist(new java.io.File(strReturnPath + StaticVariables.strTempSuffix)))))))
							{
								strTempSubFix = strTempSubFix + strFileNameRuleEx;
								strReturnPath = strFileFolderPath + strPathChar + strFileNameOnly + strTempSubFix + strExtensionEx;
							}
						}
					}
				}
				else
				{
					if (pSettingVo.getUseUploadingFileNameSuffixAdd() == false)
					{
						strExistFlag = "1";
					}
					else
					{
						if ((bNtlmUse && RaonFileUtils.getExist(new SmbFile(strReturnPath, ntlmAuth)))
							|| (bNtlmUse == false && RaonFileUtils.getExist(new java.io.File(strReturnPath))))
						{
							if ((bNtlmUse && RaonFileUtils.getExist(new SmbFile(strReturnPath + StaticVariables.strTempSuffix, ntlmAuth)))
									|| (bNtlmUse == false && RaonFileUtils.getExist(new java.io.File(strReturnPath + StaticVariables.strTempSuffix))))
							{
								strExistFlag = "2";
							}
							else
							{
								strExistFlag = "1";
							}
						}
						else
						{
							strExistFlag = "3";
						}
					}
				}
			}
			
			if (pSettingVo.getRemoveUploadedFileExtension()) {
				// As in getFileLocationInfo, the removed extension comes back only after the name
				// is settled.
				strReturnPath = strReturnPath + strPrevExtensionEx;
			}
		}
		
		return strReturnPath + StaticVariables.strVertical + strExistFlag;
	}
	
	// Reads or writes the info file at <temp>/<guid>/<guid> + strTempSuffix, which holds an
	// upload's target location as Base64 of UTF-8 text. "R" returns the decoded text, or "" when
	// the file is missing. "W" overwrites it with pNewfilelocation. Any other mode returns "".
	// Each call also makes the GUID folder if missing, through getTempFolder. deleteFolderGarbage
	// reads the same files and keeps the text before the first strVertical as the file to delete.
	protected static String fileLocationInfoReadWrite(EventClass pEvent, SettingVo pSettingVo, String pMode, String pGuid, String pNewfilelocation) throws Exception {
		
		String strPathChar = pSettingVo.getPathChar();
		boolean bNtlmUse = pSettingVo.getNtlmUse();
		NtlmPasswordAuthentication ntlmAuth = pSettingVo.getNtlmAuth();
		String strTempPath = pSettingVo.getTempPath();
		
		String strGuid = pGuid;
		// Example: temp "/t", path char "/" and GUID "g1" give "/t/g1/g1" followed by the suffix.
		String strTempFilePath = getTempFolder(pEvent, pSettingVo, strTempPath, strGuid) + strPathChar + strGuid + StaticVariables.strTempSuffix;
		
		/* Read */
		if (pMode.equals("R")) {
			String strNewfilelocation = "";
			byte[] buffer = new byte[StaticVariables.iBufferSize];
			
			SmbFileInputStream sfis = null;
			FileInputStream fis = null;
			BufferedInputStream bis = null;
			ByteArrayOutputStream arrayBuff = new ByteArrayOutputStream(); 

			if (bNtlmUse) {
				SmbFile file = new SmbFile(strTempFilePath, ntlmAuth);
				if (RaonFileUtils.getExist(file)) {
					sfis = new SmbFileInputStream(file);
					bis = new BufferedInputStream(sfis);
				}
			} else {
				File file = new File(strTempFilePath);
				if (RaonFileUtils.getExist(file)) {
					fis = new FileInputStream(file);
					bis = new BufferedInputStream(fis);
				} 
			}
			
			int len = 0;
			// bis stays null when the file is missing, which is how a missing file becomes an
			// empty result instead of an error.
			if (bis != null) {
				try {
					while ((len = bis.read(buffer)) >= 0) {
						arrayBuff.write(buffer, 0, len);
					}
					
					strNewfilelocation = new String(new Base64().decode(arrayBuff.toByteArray()), "UTF-8");
				} catch (Exception ex) {
					// Rewrapping keeps only the message text, so the original exception type and
					// stack trace are lost.
					throw new Exception(ex.toString());
				} finally {
					arrayBuff.close();
					bis.close();
					if (bNtlmUse) {
						sfis.close();
					} else {
						fis.close();
					}
					
					buffer = null;
				}
			}
			
			return strNewfilelocation;
		}
		/* Write */
		else if (pMode.equals("W")) {
			if (bNtlmUse) {
				SmbFileOutputStream sfos = null;
				try {
					sfos = new SmbFileOutputStream(new SmbFile(strTempFilePath, ntlmAuth));
					// The stream is opened without append, so each write replaces any earlier
					// content.
					sfos.write(new Base64().encode(pNewfilelocation.getBytes("UTF-8")));
				} catch (Exception ex) {
					throw new Exception(ex.toString());
				} finally {
					sfos.close();
				}	
			} else {
				FileOutputStream fos = null;
				
				try {
					fos = new FileOutputStream(new File(strTempFilePath));
					fos.write(new Base64().encode(pNewfilelocation.getBytes("UTF-8")));
				} catch (Exception ex) {
					throw new Exception(ex.toString());
				} finally {
					fos.close();
				}
			}
			
			return "";
		}
		
		return "";
	}
	
	// Uses the same file scheme as fileLocationInfoReadWrite, but with strSVTempSuffix, to hold a
	// shared value for the GUID. It adds mode "D", which deletes that file if present and leaves
	// the GUID folder in place.
	protected static String shareValueInfoReadWrite(EventClass pEvent, SettingVo pSettingVo, String pMode, String pGuid, String pShareValue) throws Exception {
		
		String strPathChar = pSettingVo.getPathChar();
		boolean bNtlmUse = pSettingVo.getNtlmUse();
		NtlmPasswordAuthentication ntlmAuth = pSettingVo.getNtlmAuth();
		String strTempPath = pSettingVo.getTempPath();
		
		String strGuid = pGuid;
		String strTempFilePath = getTempFolder(pEvent, pSettingVo, strTempPath, strGuid) + strPathChar + strGuid + StaticVariables.strSVTempSuffix;
		
		/* Read */
		if (pMode.equals("R")) {
			String strShareValue = "";
			byte[] buffer = new byte[StaticVariables.iBufferSize];
			
			SmbFileInputStream sfis = null;
			FileInputStream fis = null;
			BufferedInputStream bis = null;
			ByteArrayOutputStream arrayBuff = new ByteArrayOutputStream(); 

			if (bNtlmUse) {
				SmbFile file = new SmbFile(strTempFilePath, ntlmAuth);
				if (RaonFileUtils.getExist(file)) {
					sfis = new SmbFileInputStream(file);
					bis = new BufferedInputStream(sfis);
				}
			} else {
				File file = new File(strTempFilePath);
				if (RaonFileUtils.getExist(file)) {
					fis = new FileInputStream(file);
					bis = new BufferedInputStream(fis);
				} 
			}
			
			int len = 0;
			if (bis != null) {
				try {
					while ((len = bis.read(buffer)) >= 0) {
						arrayBuff.write(buffer, 0, len);
					}
					
					strShareValue = new String(new Base64().decode(arrayBuff.toByteArray()), "UTF-8");
				} catch (Exception ex) {
					throw new Exception(ex.toString());
				} finally {
					arrayBuff.close();
					bis.close();
					if (bNtlmUse) {
						sfis.close();
					} else {
						fis.close();
					}
					
					buffer = null;
				}
			}
			
			return strShareValue;
		}
		/* Write */
		else if (pMode.equals("W")) {
			if (bNtlmUse) {
				SmbFileOutputStream sfos = null;
				
				try {
					sfos = new SmbFileOutputStream(new SmbFile(strTempFilePath, ntlmAuth));
					sfos.write(new Base64().encode(pShareValue.getBytes("UTF-8")));
				} catch (Exception ex) {
					throw new Exception(ex.toString());
				} finally {
					sfos.close();
				}	
			} else {
				FileOutputStream fos = null;
				
				try {
					fos = new FileOutputStream(new File(strTempFilePath));
					fos.write(new Base64().encode(pShareValue.getBytes("UTF-8")));
				} catch (Exception ex) {
					throw new Exception(ex.toString());
				} finally {
					fos.close();
				}
			}
			
			return "";
		}
		/* Delete */
		else if (pMode.equals("D")) {
			if (bNtlmUse) {
				SmbFile DeleteTempShareValueSmbFile = null;
				
				try {
					DeleteTempShareValueSmbFile = new SmbFile(strTempFilePath, ntlmAuth);
					// exists() is checked first, so deleting a value that was never written does
					// nothing.
					if (DeleteTempShareValueSmbFile.exists()) {
						DeleteTempShareValueSmbFile.delete();
					}
				} catch (Exception ex) {
					throw new Exception(ex.toString());
				}	
			} else {
				File DeleteTempShareValueFile  = null;
				
				try {
					DeleteTempShareValueFile = new File(strTempFilePath);
					if (DeleteTempShareValueFile.exists()) {
						DeleteTempShareValueFile.delete();
					}
				} catch (Exception ex) {
					throw new Exception(ex.toString());
				}
			}
			
			return "";
		}
		
		return "";
	}
	
	// Probes an external URL and returns url + strVertical + content length when the server
	// answers 200, or "" otherwise. A relative address is first made absolute against this
	// request's scheme, host and port. Each setup step has its own catch that only adds to
	// strAddLog, so later steps still run after an earlier one failed. The collected text is shown
	// only if an exception reaches the outer catch.
	protected static String checkExternalWebFile(EventClass pEvent, String pUrlAddress, HttpServletRequest pRequest, SettingVo pSettingVo, String[] pHttpHeader) throws Exception {
		String strReturnValue = "";
		
		logExec(pEvent, pSettingVo, "INFO", "sUrlAddress(Before) : " + pUrlAddress);
		
		HttpURLConnection con = null;
		String strAddLog = "";
		try {
			String strScheme = pRequest.getScheme();
			String strServerName = pRequest.getServerName();
			String strServerPort = Integer.toString(pRequest.getServerPort());
			
			String strDomain = strScheme + "://" + strServerName;
			// The port is appended unless it is the scheme's default one
			if ((strScheme.equals("http") == false || strServerPort.equals("") || strServerPort.equals("80") == false)
					&& (strScheme.equals("https") == false || strServerPort.equals("") || strServerPort.equals("443") == false)) {
				strDomain = strDomain + ":" + strServerPort;
			}
			
			if ((pUrlAddress.indexOf("http://") == -1) && (pUrlAddress.indexOf("https://") == -1))
			{
				int iSlashIndex = pUrlAddress.indexOf("/");
				if (iSlashIndex > -1)
				{
					pUrlAddress = strDomain + pUrlAddress.substring(iSlashIndex);
				}
				else
				{
					pUrlAddress = strDomain + "/" + pUrlAddress;
				}
			}
			
			URL url = null;
			String strUrlAddress = "";
			try {
				// getUrlEncoding returns "" when encoding fails, and new URL("") then fails, so
				// url stays null and the later steps log their own exceptions.
				strUrlAddress = getUrlEncoding(pUrlAddress);
			} catch (Exception ex) {
				strAddLog = strAddLog + "getUrlEncoding Exception : " + ex.toString();
			}
			try {
				url = new URL(strUrlAddress);
			} catch (Exception ex) {
				strAddLog = strAddLog + "URL Exception : " + ex.toString();
			}
			logExec(pEvent, pSettingVo, "INFO", "strUrlAddress : " + strUrlAddress);
					
			try {
				con = (HttpURLConnection) url.openConnection();
			} catch (Exception ex) {
				strAddLog = strAddLog + "openConnection Exception : " + ex.toString();
			}
			
			try {
				if (pSettingVo.getUseExternalDownloadIgnoreSSL() && url.getProtocol().equals("https")) {
					ignoreSsl(con);
				}
			} catch (Exception ex) {
				strAddLog = strAddLog + "ignoreSsl Exception : " + ex.toString();
			}
			
			try {
				if (pSettingVo.getExternalFileBasicCookieSetting()) {
					String strCookieValue = getCookieValue(pRequest);
					con.addRequestProperty("Cookie", strCookieValue);
				}
			} catch (Exception ex) {
				strAddLog = strAddLog + "BasicCookieSetting Exception : " + ex.toString();
			}
			
			try {
				if (pHttpHeader != null)
				{
					int pHttpHeaderLength = pHttpHeader.length;
					for (int i = 0; i < pHttpHeaderLength; i ++)
					{
						// Each pHttpHeader entry holds name + strBackspace + value. split reads
						// strBackspace as a regular expression.
						String[] spHttpHeaderValue = pHttpHeader[i].split(StaticVariables.strBackspace);
						con.addRequestProperty(spHttpHeaderValue[0], spHttpHeaderValue[1]);
					}
				}
			} catch (Exception ex) {
				strAddLog = strAddLog + "HttpHeader Add 1 Exception : " + ex.toString();
			}
			
			try {
				HashMap hmAddHttpHeader = pSettingVo.getAddHttpHeader();
				if (hmAddHttpHeader != null)
				{					
					Iterator key = hmAddHttpHeader.keySet().iterator();
		            
					while(key.hasNext()) {
						String strAddHttpHeaderKey = (String) key.next();
						String strAddHttpHeaderValue = (String) hmAddHttpHeader.get(strAddHttpHeaderKey);
						con.addRequestProperty(strAddHttpHeaderKey, strAddHttpHeaderValue);
					}
				}
			} catch (Exception ex) {
				strAddLog = strAddLog + "HttpHeader Add 2 Exception : " + ex.toString();
			}
			
			long lConContentLength = 0;
			
			try {
				// getHeaderField sends the request on first use, so every header and cookie has to
				// be added before this point.
				String strConContentLength = con.getHeaderField("Content-Length");
				if ((strConContentLength == null) || strConContentLength.equals("")) {
					// getContentLength returns an int, and -1 when the length is unknown. The
					// header string is therefore parsed as a long first, so sizes beyond the int
					// range are kept.
					lConContentLength = con.getContentLength();
				} else {
					lConContentLength = Long.parseLong(strConContentLength);
				}
			} catch (Exception ex) {
				strAddLog = strAddLog + "ContentLength Exception : " + ex.toString();
			}
			
			try {
				// Any other status, including 206 or a redirect that was not followed, leaves the
				// result empty.
				if(con.getResponseCode() == 200) {
					strReturnValue = pUrlAddress + StaticVariables.strVertical + Long.toString(lConContentLength);
				}
			} catch (Exception ex) {
				strAddLog = strAddLog + "ResponseCode Exception : " + ex.toString();
			}
		} catch (Exception ex) {
			throw new Exception("Exception : " + strAddLog + " : " + ex.toString() + " - pUrlAddress : " + pUrlAddress);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		
		return strReturnValue;
	}
	
	/**
	 * Turns the certificate and host name checks off for this https connection only.
	 */
	public static void ignoreSsl(HttpURLConnection pConnection) throws Exception {
		HostnameVerifier hv = new HostnameVerifier() {
				public boolean verify(String urlHostName, SSLSession session) {
					return true;
				}
			};
		trustAllHttpsCertificates((HttpsURLConnection) pConnection);
		((HttpsURLConnection) pConnection).setHostnameVerifier(hv);
	}

    private static void trustAllHttpsCertificates(HttpsURLConnection pConnection) throws Exception {
		TrustManager[] trustAllCerts = new TrustManager[1]; 
		TrustManager tm = new miTM(); 
		trustAllCerts[0] = tm;
		SSLContext sc = SSLContext.getInstance("SSL"); 
		sc.init(null, trustAllCerts, null); 
		pConnection.setSSLSocketFactory( sc.getSocketFactory() );
	}

	/**
	 * Trust manager for ignoreSsl: accepts every certificate chain.
	 */
	static class miTM implements TrustManager, X509TrustManager {
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		public void checkServerTrusted(X509Certificate[] certs, String authType) {
		}

		public void checkClientTrusted(X509Certificate[] certs, String authType) {
		}
	}

    // Streams one file to the response, from an http(s) URL, an SMB or local path, or the caller's
    // stream when pFilePath is empty. It handles a byte range from the Range header or k77,
    // optional in-memory compression when k04 is below 10, AES encryption of the body (k02), an
    // HMAC-SHA256 over the bytes read (k03), and a bandwidth cap (kmax). For html5 runtimes,
    // progress and the final state are stored by GUID k12, and the download event hook is told of
    // completion or failure. Streams and connections are closed in the two finally blocks.
    protected static void sendFileToClient(HttpServletRequest pRequest, HttpServletResponse pResponse, ServletContext pApplication, 
            SettingVo pSettingVo, HashMap<String, Object> pParameter, String pFilePath, 
            InputStream pFileStream, String pCustomValue, String pFileOriginalName, boolean pOpenFlag, 
            String pFileStreamLength, boolean pDownloadFileStreamSkip, EventClass pEvent, String[] pHttpHeader) throws Exception{
        //set variable setting
        boolean bNtlmUse = pSettingVo.getNtlmUse();
        NtlmPasswordAuthentication ntlmAuth = pSettingVo.getNtlmAuth();
        String strTempPath = pSettingVo.getTempPath();
        String strRuntimes = pSettingVo.getRuntimes();
        long lFileLength = 0;
        String strRange = pRequest.getHeader("Range");
        // k77, when set, replaces the Range header. Its value is the part after "bytes=", for
        // example "100-199".
        String k77_strRange = (String) pParameter.get("k77");
        if(!RaonUtils.getNullOrEmpty(k77_strRange)) {
            strRange = "bytes=" + k77_strRange;
        }

        String[] aryRange = null;
        long lStartPosition = 0;
        long lEndPosition = -1;
        if(!RaonUtils.getNullOrEmpty(strRange)){
            logExec(pEvent, pSettingVo, "INFO", "Range : " + strRange );
            // Splitting "bytes=100-199" on "=" or "-" gives "bytes", "100", "199". "bytes=100-"
            // gives only "bytes" and "100", because trailing empty parts are dropped. "bytes=-500"
            // gives an empty start, read as 0.
            aryRange = strRange.split("=|-");
            lStartPosition = aryRange[1].length() > 0 ? Long.parseLong(aryRange[1]) : 0;
            if(lStartPosition < 0) lStartPosition = 0;
            logExec(pEvent, pSettingVo, "INFO", "startPosition : " + lStartPosition);
        }

        String k04_strCompressMode = (String) pParameter.get("k04");
        // Any non-empty k04 sets the flag. The number itself then decides: values below 10
        // compress in memory, and 10 and above send the data uncompressed with range headers.
        boolean bCompressFlag = false;
        if(!RaonUtils.getNullOrEmpty(k04_strCompressMode)) {
            bCompressFlag = true;
        }
        
        SmbFileInputStream sfis = null;
        FileInputStream fis = null;
        HttpURLConnection con = null;
        boolean bCatchFlag = false;
        CustomError objCustomError = null;
        boolean bDownloadStop = false;
        try {
            InputStream is = null;
            OutputStream os = null;
            boolean bOutsideUrlFlag = false;
            String k05_strResumeMode = (String) pParameter.get("k05");

            if(!RaonUtils.getNullOrEmpty(pFilePath)){
                // Any path starting with "http" is fetched as a URL; every other path is read from
                // SMB or local disk.
                if(pFilePath.startsWith("http")) {
                    bOutsideUrlFlag = true;
                    URL url = new URL(getUrlEncoding(pFilePath));
                    
                    // This first connection only reads the length. It is closed, and a second
                    // connection with the same cookies and headers is opened for the data, this
                    // time with the Range header.
                    con = (HttpURLConnection) url.openConnection();
                    if(pSettingVo.getUseExternalDownloadIgnoreSSL() && url.getProtocol().equals("https")) {
                        ignoreSsl(con);
                    }
                    if(pSettingVo.getExternalFileBasicCookieSetting()) {
                        String strCookieValue = getCookieValue(pRequest);
                        con.addRequestProperty("Cookie", strCookieValue);
                    }
                    if(pHttpHeader!=null) {
                        int pHttpHeaderLength = pHttpHeader.length;
                        for(int i=0;i<pHttpHeaderLength;i++) {
                            String[] spHttpHeaderValue = pHttpHeader[i].split(StaticVariables.strBackspace);
                            con.addRequestProperty(spHttpHeaderValue[0], spHttpHeaderValue[1]);
                        }
                    }
                    
                    HashMap hmAddHttpHeader = pSettingVo.getAddHttpHeader();
                    if(hmAddHttpHeader!=null){
                        Iterator key = hmAddHttpHeader.keySet().iterator();
                        while(key.hasNext()){
                            String strAddHttpHeaderKey = (String)key.next();
                            String strAddHttpHeaderValue = (String)hmAddHttpHeader.get(strAddHttpHeaderKey);
                            con.addRequestProperty(strAddHttpHeaderKey, strAddHttpHeaderValue);
                        }
                    }
                    
                    String strConContentLength = con.getHeaderField("Content-Length");
                    if(strConContentLength==null||strConContentLength.equals("")) {
                        lFileLength = con.getContentLength();
                    } else {
                        lFileLength = Long.parseLong(strConContentLength);
                    }
                    
                    con.disconnect();
                    
                    logExec(pEvent, pSettingVo, "INFO", "strUrl : " + pFilePath);
                    //download설정
                    con = (HttpURLConnection) url.openConnection();
                    if(pSettingVo.getUseExternalDownloadIgnoreSSL() && url.getProtocol().equals("https")) {
                        ignoreSsl(con);
                    }
                    if(pSettingVo.getExternalFileBasicCookieSetting()) {
                        String strCookieValue = getCookieValue(pRequest);
                        con.addRequestProperty("Cookie", strCookieValue);
                    }
                    if(pHttpHeader!=null) {
                        int pHttpHeaderLength = pHttpHeader.length;
                        for(int i=0;i<pHttpHeaderLength;i++) {
                            String[] spHttpHeaderValue = pHttpHeader[i].split(StaticVariables.strBackspace);
                            con.addRequestProperty(spHttpHeaderValue[0], spHttpHeaderValue[1]);
                        }
                    }
                    
                    if(hmAddHttpHeader!=null){
                        Iterator key = hmAddHttpHeader.keySet().iterator();
                        while(key.hasNext()){
                            String strAddHttpHeaderKey = (String)key.next();
                            String strAddHttpHeaderValue = (String)hmAddHttpHeader.get(strAddHttpHeaderKey);
                            con.addRequestProperty(strAddHttpHeaderKey, strAddHttpHeaderValue);
                        }
                    }
                    
                    // The upstream request always asks from the start to the end of the file. The
                    // read loop below stops after the computed length, which is how the client's
                    // end position is honoured.
                    if(!RaonUtils.getNullOrEmpty(strRange)) {
                        con.setRequestProperty("Range", "bytes=" + Long.toString(lStartPosition) + "-");
                    }
                    
                    System.setProperty("sun.net.client.defaultConnectTimeout", "30000");
                    System.setProperty("sun.net.client.defaultReadTimeout", "30000");
                    is = con.getInputStream();
                } else {
                    if(bNtlmUse){
                        SmbFile file = new SmbFile(pFilePath, ntlmAuth);
                        lFileLength = RaonFileUtils.getSize(file);
                        sfis = new SmbFileInputStream(file);
                        is = sfis;
                    } else {
                        File file = new File(pFilePath);
                        lFileLength = RaonFileUtils.getSize(file);
                        fis = new FileInputStream(file);
                        is = fis;
                    }
                }
            } else {
                // For a caller stream, available() gives the length unless pFileStreamLength is
                // given. Some streams report less than their full size through available().
                if(RaonUtils.getNullOrEmpty(pFileStreamLength))
                    lFileLength = pFileStream.available();
                else
                    lFileLength = Long.parseLong(pFileStreamLength);
                is = pFileStream;
            }
            
            //endPosition구하기
            if(!RaonUtils.getNullOrEmpty(strRange) && aryRange.length==3 && aryRange[1].length() > 0){
                // The end position is read only for the "start-end" form. An end of 0 or less, or
                // at or past the file length, is replaced: by the last byte when the start is 0,
                // otherwise by -1, meaning through the end of the file. Example: for a 1000-byte
                // file, "bytes=0-5000" gives 999 and "bytes=10-5000" gives -1.
                lEndPosition = Long.parseLong(aryRange[2]);
                logExec(pEvent, pSettingVo, "INFO", "endPosition Before : " + lEndPosition);
                if(lEndPosition<=0 || lEndPosition>=lFileLength){
                    if(lStartPosition == 0){
                        lEndPosition = lFileLength - 1;
                    } else {
                        lEndPosition = -1;
                    }
                }
                logExec(pEvent, pSettingVo, "INFO", "endPosition After : " + lEndPosition);
            }
            
            //파일데이터 암호화
            String k02_strFileDateEncrypt = (String) pParameter.get("k02");
            //파일데이터 무결성 체크
            String k03_strFileDateIntegrity = (String) pParameter.get("k03");
            
            // This placeholder content type is replaced by the real MIME type a few lines below.
            pResponse.setContentType("charset=UTF-8");
            
            //openflag값에 따라서 inline/attachment가 결정된다.
            String strDisposition = "";        
            if(!pOpenFlag) {
                strDisposition = "attachment";
            } else {
                strDisposition = "inline";
            }
            
            String strUserAgent = pRequest.getHeader("User-Agent"); 
            if(strUserAgent!=null) {
                strUserAgent = strUserAgent.toLowerCase();
            }
            
            if(strUserAgent!=null&&((strUserAgent.indexOf("chrome")<0) || (strUserAgent.indexOf("mac os")>=0&&strUserAgent.indexOf("safari")>=0) || (strUserAgent.indexOf("samsungbrowser")>=0) || (strUserAgent.indexOf("daum")>=0))){//Chrome이 아니거나 Mac Safari, 삼성, 다음 브라우저인 경우
                // pFileOriginalName is inserted unchanged, with no encoding in this method. The
                // filename* form is used for browsers other than Chrome and for the listed
                // exceptions; Chrome and a missing User-Agent get the quoted form.
                pResponse.addHeader("Content-Disposition", strDisposition +"; filename*=utf-8''" + pFileOriginalName + ";");
            } else {
                pResponse.addHeader("Content-Disposition", strDisposition +"; filename=\"" + pFileOriginalName + "\";");
            }
            
            String strMimiType = "";
            // Compressed bodies get a gzip or zip type. Mode 1, raw deflate, is also labelled
            // gzip.
            if(bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10){
                if(k04_strCompressMode.equals("1") || k04_strCompressMode.equals("2")){
                    strMimiType = "application/gzip";
                } else if(k04_strCompressMode.equals("3")){
                    strMimiType = "application/zip";
                }
            } else {
                strMimiType = getMimeType(pFilePath);
            }
            logExec(pEvent, pSettingVo, "INFO", "strMimiType : " + strMimiType );
            pResponse.setContentType(strMimiType);
            
            //전송해야 할 파일크기 산정
            logExec(pEvent, pSettingVo, "INFO", "startByte : " + lStartPosition);
            long lContentLength = 0;
            // The length to send is the rest of the file from the start when the end is -1, and
            // end - start + 1 otherwise. Example: for a 1000-byte file with start 100, an end of
            // -1 gives 900, and an end of 199 gives 100.
            if(lEndPosition==-1){
                lContentLength = lFileLength - lStartPosition;
                logExec(pEvent, pSettingVo, "INFO", "fileLength = " + lFileLength + " - startPosition = " + lStartPosition);
            } else {
                lContentLength = lEndPosition - lStartPosition + 1;
                logExec(pEvent, pSettingVo, "INFO", "endPosition = " + lEndPosition + " - startPosition = " + lStartPosition + " + 1" );
            }
            logExec(pEvent, pSettingVo, "INFO", "contentLength check : " + lContentLength);
                        
            //base secure key가 따로 입력될 경우 처리
            String strSecret = StaticVariables.strServerVersion.substring(0, 11);
            // The secureKey request value, when given, supplies the first 11 characters in place
            // of the server version. Shorter keys make substring throw out of the method.
            if(!RaonUtils.getNullOrEmpty((String)pParameter.get("secureKey"))) {
                strSecret = ((String)pParameter.get("secureKey")).substring(0, 11);
            }
            
            Cipher cipher = null;
            Mac sha256_HMAC = null;
            
            long lResponseContentLength = lContentLength;

            //암호화 부분
            if(!RaonUtils.getNullOrEmpty(k02_strFileDateEncrypt) &&  (k02_strFileDateEncrypt.equals("1")||k02_strFileDateEncrypt.equals("2") ) ) {
                // k02 "1" selects the 128-bit key size and "2" the 256-bit size through
                // getKeyBytes. The IV comes from getBlockBytes of the same secret.
                cipher = Cipher.getInstance(StaticVariables.strCipherTransformation);
                byte[] bKeyBytes = getKeyBytes(strSecret,k02_strFileDateEncrypt);
                byte[] bBlockBytes = getBlockBytes(strSecret);
                SecretKeySpec secretKeySpecyEncrypt = new SecretKeySpec(bKeyBytes,StaticVariables.strAesEncryptionAlgorithm); 
                IvParameterSpec ivParameterSpec = new IvParameterSpec(bBlockBytes);
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpecyEncrypt,ivParameterSpec);
                
                //AES암호화하게되면 bloksize에 따라서 padding이 발생되게 되고 그에 따라서 전송크기가 달라진다.
                long nPaddLen = StaticVariables.iCipherBlockSize - (lContentLength%StaticVariables.iCipherBlockSize);
                
                lResponseContentLength = lContentLength+nPaddLen;
                
                // The file length and end position are raised by the same padding, so the
                // Content-Range header below reports encrypted sizes.
                lFileLength = lFileLength+nPaddLen;
                
                if(lEndPosition!=-1){
                    lEndPosition = lEndPosition+nPaddLen;
                }
                
                
            }
            
            //hmac값을 session이나 file값으로 저장해서 값을 유지시킨다
            String k12_strGuid = (String) pParameter.get("k12");
            
            //무결성 부분
            if(!RaonUtils.getNullOrEmpty(k03_strFileDateIntegrity) && k03_strFileDateIntegrity.equals("1")){
                // The HMAC key is the same secret as the cipher's, as UTF-8 bytes.
                sha256_HMAC = Mac.getInstance("HmacSHA256");
                SecretKeySpec secretKeySpecyIntegrity = new SecretKeySpec(strSecret.getBytes("UTF-8"), "HmacSHA256");
                sha256_HMAC.init(secretKeySpecyIntegrity);
                
                //resume hashvalue 처리부분(첫번째 점검값)
                if(!RaonUtils.getNullOrEmpty(pParameter.get("k19x"))) {

                    long lResumeFileStartPos = Long.parseLong((String)pParameter.get("k19x"));
                    if(lStartPosition > lResumeFileStartPos) {
                        long lResumeFileEndPos = lStartPosition - 1;
                        long lResumeFileTotalSize = lResumeFileEndPos - lResumeFileStartPos + 1;

                        SmbFileInputStream sfis_rhash = null;
                        FileInputStream fis_rhash = null;
                        HttpURLConnection con_rhash = null;
                        InputStream is_rhash = null;
                        
                        try {
                            if(!RaonUtils.getNullOrEmpty(pFilePath)){
                                if(pFilePath.startsWith("http")) {
                                    URL url = new URL(getUrlEncoding(pFilePath));
                                    logExec(pEvent, pSettingVo, "INFO", "strUrl : " + pFilePath);
                                    
                                    con_rhash = (HttpURLConnection) url.openConnection();
                                    if(pSettingVo.getUseExternalDownloadIgnoreSSL() && url.getProtocol().equals("https")) {
                                        ignoreSsl(con_rhash);
                                    }
                                    if(pSettingVo.getExternalFileBasicCookieSetting()) {
                                        String strCookieValue = getCookieValue(pRequest);
                                        con_rhash.addRequestProperty("Cookie", strCookieValue);
                                    }
                                    if(pHttpHeader!=null) {
                                        int pHttpHeaderLength = pHttpHeader.length;
                                        for(int i=0;i<pHttpHeaderLength;i++) {
                                            String[] spHttpHeaderValue = pHttpHeader[i].split(StaticVariables.strBackspace);
                                            con_rhash.addRequestProperty(spHttpHeaderValue[0], spHttpHeaderValue[1]);
                                        }
                                    }

                                    HashMap hmAddHttpHeader = pSettingVo.getAddHttpHeader();                        
                                    if(hmAddHttpHeader!=null){
                                        Iterator key = hmAddHttpHeader.keySet().iterator();
                                        while(key.hasNext()){
                                            String strAddHttpHeaderKey = (String)key.next();
                                            String strAddHttpHeaderValue = (String)hmAddHttpHeader.get(strAddHttpHeaderKey);
                                            con_rhash.addRequestProperty(strAddHttpHeaderKey, strAddHttpHeaderValue);
                                        }
                                    }

                                    // This extra stream asks for data from k19x to the end; its
                                    // read loop stops after lResumeFileTotalSize bytes.
                                    con_rhash.setRequestProperty("Range", "bytes=" + Long.toString(lResumeFileStartPos) + "-");

                                    System.setProperty("sun.net.client.defaultConnectTimeout", "30000");
                                    System.setProperty("sun.net.client.defaultReadTimeout", "30000");
                                    is_rhash = con_rhash.getInputStream();
                                } else {
                                    if(bNtlmUse){
                                        SmbFile file = new SmbFile(pFilePath, ntlmAuth);
                                        sfis_rhash = new SmbFileInputStream(file);
                                        is_rhash = sfis_rhash;
                                    } else {
                                        File file = new File(pFilePath);
                                        fis_rhash = new FileInputStream(file);
                                        is_rhash = fis_rhash;
                                    }
                                }
                            } else {
                                is_rhash = pFileStream;
                            }
                
                            //outerUrl & openFlag == true일때 아닌 경우는 skip필요(multi range인 resume같이)
                            if(!bOutsideUrlFlag && !pOpenFlag && pDownloadFileStreamSkip) {
                                is_rhash.skip(lResumeFileStartPos);
                            }

                            byte[] buffer_rhash = null;
                            int iBufferLength_rhash = StaticVariables.iBufferSize;
                            long lReadTotalBytes_rhash = 0;
                            int iReadBytes_rhash = 0;
                            buffer_rhash = new byte[StaticVariables.iBufferSize];
                            while (true) {
                                //허용전송 bytesize
                                if (lResumeFileTotalSize - lReadTotalBytes_rhash < iBufferLength_rhash) {
                                    iBufferLength_rhash = (int) (lResumeFileTotalSize - lReadTotalBytes_rhash);
                                } 
                                
                                if (iBufferLength_rhash == 0) break; //전송이 종료된 경우
                                if ((iReadBytes_rhash = is_rhash.read(buffer_rhash, 0, iBufferLength_rhash)) == -1) break; //전송이 끝났을경우
                                
                                lReadTotalBytes_rhash += iReadBytes_rhash;
                                sha256_HMAC.update(buffer_rhash, 0, iReadBytes_rhash);
                            }
                        
                        } catch(Exception ex) { 
                            logExec(pEvent, pSettingVo, "ERROR", "Error : " + ex.toString() );
                            throw new Exception(ex.toString()); 
                        } finally {
                            // For a caller stream, is_rhash is the same object as pFileStream and
                            // is not closed here.
                            if(!RaonUtils.getNullOrEmpty(pFilePath)){
                                is_rhash.close();
                            
                                if(pFilePath.startsWith("http")) {
                                    con_rhash.disconnect();
                                } else if(bNtlmUse) {
                                    sfis_rhash.close();
                                } else {
                                    fis_rhash.close();
                                }
                            }
                        }
                    }
                }
            }
            
            // 206 and Content-Range are sent only for uncompressed output with a range; compressed
            // output's size is known only after compression.
            if(!bCompressFlag || Integer.parseInt(k04_strCompressMode) >= 10){
                if(!RaonUtils.getNullOrEmpty(strRange)) {
                    pResponse.setStatus(206);
                    if(lEndPosition==-1){
                        // Example: a 1000-byte file with start 100 and end -1 gives "bytes
                        // 100-999/1000".
                        pResponse.addHeader("Content-Range", "bytes " + Long.toString(lStartPosition) + "-" + Long.toString(lFileLength-1) + "/" + Long.toString(lFileLength));
                        logExec(pEvent, pSettingVo, "INFO", "Content-Range : bytes " + Long.toString(lStartPosition) + "-" + Long.toString(lFileLength-1) + "/" + Long.toString(lFileLength));
                    } else {
                        pResponse.addHeader("Content-Range", "bytes " + Long.toString(lStartPosition) + "-" + Long.toString(lEndPosition) + "/" + Long.toString(lFileLength));
                        logExec(pEvent, pSettingVo, "INFO", "Content-Range : bytes " + Long.toString(lStartPosition) + "-" + Long.toString(lEndPosition) + "/" + Long.toString(lFileLength));
                    }
                }
            }

            //accept-ranges
            if(!RaonUtils.getNullOrEmpty(k05_strResumeMode) && k05_strResumeMode.equals("1")) {
                // With k05 set to "1", the response advertises byte ranges and sends an ETag made
                // of the original name and the last-modified time. For URLs and caller streams the
                // time part is empty.
                pResponse.addHeader("Accept-Ranges", "bytes");

                String strLastModified = "";
                if(!RaonUtils.getNullOrEmpty(pFilePath) && !pFilePath.startsWith("http")){
                    if(bNtlmUse) {
                        strLastModified = Long.toString(((new SmbFile(pFilePath, ntlmAuth)).lastModified()));
                    } else {
                        strLastModified = Long.toString((new File(pFilePath)).lastModified());
                    }
                }
                String strEtag = pFileOriginalName +" "+ strLastModified;
                pResponse.addHeader("Etag", "\"" + strEtag + "\"");
                pResponse.addHeader("Last-Modified", strLastModified);    
            }

            //outerUrl & openFlag == true일때 아닌 경우는 skip필요(multi range인 resume같이)
            if(!bOutsideUrlFlag && !pOpenFlag && pDownloadFileStreamSkip) {
                // The main stream is skipped to the start under the same conditions as the hash
                // stream above.
                is.skip(lStartPosition);
            }
          
            if(!bCompressFlag || Integer.parseInt(k04_strCompressMode) >= 10){
                // Content-Length is set only when chunked transfer is off. Values above
                // Integer.MAX_VALUE use setContentLengthLong when the Servlet API provides it,
                // found by reflection, and a raw header otherwise.
                if(!pSettingVo.getTransferEncodingChunked()) {
                    //Content-Length
                    //SetContentLength는 최대값32bit까지만 반영되므로 큰 값은 setContentLengthLong 또는 헤더로 설정
                      if(lResponseContentLength <= 2147483647){ 
                        pResponse.setContentLength((int)lResponseContentLength);
                    } else {
                        boolean bMethodExistFlag = false;
                        try {           
                            if(ServletResponse.class.getMethod("setContentLengthLong", new Class[] { long.class }) != null) {
                                bMethodExistFlag = true;
                            }
                        } catch (Exception ex) {}

                        if(bMethodExistFlag) {
                          pResponse.setContentLengthLong(lResponseContentLength);
                        } else {
                          pResponse.addHeader("Content-Length", Long.toString(lResponseContentLength));
                        }
                    }
                    logExec(pEvent, pSettingVo, "INFO", "Content-Length : " + Long.toString(lResponseContentLength));
                }
                // The custom length header carries the same number whether or not chunked transfer
                // is on.
                pResponse.addHeader("X-raon-cl", Long.toString(lResponseContentLength));
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            String strDownloadSizeCheck = (String) pParameter.get("k39");

            //html5용 다운로드 데이터 체크
            String strDownloadStatusSave = pSettingVo.getDownloadStatusSave();

            long lReadTotalBytes = 0;
            long lResponseTotalBytes = 0;
            byte[] buffer = null;
            byte[] cipherBuffer = null;
            
            //속도제한
            String kmax_strDownloadMaxBandWidth = (String) pParameter.get("kmax");
            double dBufferBandWidthTime = 0.0;
            if(!RaonUtils.getNullOrEmpty(kmax_strDownloadMaxBandWidth)){
              // 밀리초에 BufferSize 만큼 전송을 해야하므로...
              dBufferBandWidthTime = StaticVariables.iBufferSize * 1000d / Long.parseLong(kmax_strDownloadMaxBandWidth) * 0.5;
            }
            long lStartTimeMillis = 0;
            long lEndTimeMillis = 0;
            double dSleepTimeMillis = 0;
            double dExcuteBufferBandWidthTime = 0;
            
            try {
                os = pResponse.getOutputStream();
                //다운로드 데이터 전송부분
                int iBufferLength = StaticVariables.iBufferSize;
                buffer = new byte[iBufferLength];
                //암호화용 outputbuffer를 만들어주는 부분
                if(cipher!=null) cipherBuffer = new byte[cipher.getOutputSize(iBufferLength)];
                int iReadBytes = 0;
                int iCipherBytes = 0;
                while (true) {
                    //허용전송 bytesize
                  if (lContentLength - lReadTotalBytes < iBufferLength) {
                      iBufferLength = (int)(lContentLength - lReadTotalBytes);
                  } 
                  
                  if (iBufferLength == 0) break; //전송이 종료된 경우
                  if ((iReadBytes = is.read(buffer, 0, iBufferLength)) == -1) break; //전송이 끝났을경우
  
                  lReadTotalBytes += iReadBytes;
                  if(sha256_HMAC!=null) {
                      sha256_HMAC.update(buffer, 0, iReadBytes);
                      // The HMAC is finished only when the byte count reaches the planned length.
                      // If the stream ends early, doFinal never runs and no hash is saved.
                      if(lContentLength==lReadTotalBytes){
                          StringBuffer hashString = new StringBuffer();
                          byte[] hashByte = sha256_HMAC.doFinal();
                          int i = 0, hashLength = hashByte.length;
                          for(;i<hashLength;i++) {
                              // Each byte becomes two lowercase hex digits: adding 0x100 forces
                              // three digits, and the leading 1 is cut off. Example: byte 0x0A
                              // gives "10a", kept as "0a".
                              hashString.append(Integer.toString((hashByte[i]&0xff) + 0x100, 16).substring(1));
                          }
                          String strHashMac = hashString.toString();
                          logExec(pEvent, pSettingVo, "INFO", "strHashMac : " + strHashMac );
                        
                          String k27_strFileIndex = (String) pParameter.get("k27");
                          if(!RaonUtils.getNullOrEmpty(k12_strGuid)) {
                              String strHashValueSave = pSettingVo.getHashValueSave();
                              // The hash is saved under k12 + "_" + k27, as a servlet-context
                              // attribute for "session" or as a status file for "file". Any other
                              // setting saves nothing.
                              if(strHashValueSave.equals("session")) {
                                  pApplication.setAttribute(k12_strGuid + "_" + k27_strFileIndex, strHashMac);
                              } else if(strHashValueSave.equals("file")) {
                                  //데이터 유지시킬 값이 해쉬값
                                  downloadStatusInfoReadWrite(pEvent, pSettingVo, strTempPath, "W", k12_strGuid + "_" + k27_strFileIndex, strHashMac);
                              }
                          }
                      }
                  }
                  
                  // In compressed mode the loop only collects bytes. Compression, encryption and
                  // the write happen after the loop.
                  if(bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10){
                      baos.write(buffer, 0, iReadBytes);
                  } else {
                      if(dBufferBandWidthTime > 0) {
                          lStartTimeMillis = System.currentTimeMillis();
                      }
                      
                      if(cipher==null){
                          os.write(buffer, 0, iReadBytes);
                          lResponseTotalBytes += iReadBytes;
                      } else {
                          iCipherBytes = cipher.update(buffer,0,iReadBytes,cipherBuffer);
                          os.write(cipherBuffer, 0, iCipherBytes);
                          lResponseTotalBytes += iCipherBytes;
                      }
                      
                      if(dBufferBandWidthTime > 0) {
                      lEndTimeMillis = System.currentTimeMillis();
                      //마지막 배열인 경우
                      if(iReadBytes < StaticVariables.iBufferSize) {
                          // A short last buffer gets a proportionally shorter budget. The sleep is
                          // the budget minus the time the write itself took, so a write that was
                          // already slow leads to no sleep.
                          dExcuteBufferBandWidthTime = dBufferBandWidthTime * iReadBytes / StaticVariables.iBufferSize;
                      } else {
                          dExcuteBufferBandWidthTime = dBufferBandWidthTime;
                      }
                      
                      dSleepTimeMillis = dExcuteBufferBandWidthTime - (lEndTimeMillis - lStartTimeMillis);
                      if(dSleepTimeMillis > 0) {
                          try {
                              Thread.sleep((long)Math.floor(dSleepTimeMillis));    
                          } catch(Exception ex1) {}
                      }
                      }
                  }
                  
                  //html5 다운로드 진행상태 저장
                  if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && sha256_HMAC==null && !pOpenFlag && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
                      if(strDownloadStatusSave.equals("session")) {
                          // The "session" option stores progress in the ServletContext passed as
                          // pApplication, keyed by the GUID, not in the user's HTTP session.
                          pApplication.setAttribute(k12_strGuid, lFileLength + "|" + (lReadTotalBytes));
                      } else if(strDownloadStatusSave.equals("file")) {
                          downloadStatusInfoReadWrite(pEvent, pSettingVo, strTempPath, "W", k12_strGuid, lFileLength + "|" + (lReadTotalBytes));
                      }
                  }
                }
                
                // Compression needs the whole selected range in memory at once, held in baos.
                if(bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10){
                    byte[] compressBuffer = null;
                    if(k04_strCompressMode.equals("1")) {
                        compressBuffer = compressByteArrayDeflate(pEvent, pSettingVo, baos.toByteArray());
                    } else if(k04_strCompressMode.equals("2")) {
                        compressBuffer = compressByteArrayGZip(pEvent, pSettingVo, baos.toByteArray());
                    } else if(k04_strCompressMode.equals("3")) {
                        compressBuffer = compressByteArrayZip(pEvent, pSettingVo, baos.toByteArray());
                    }
                    
                    int iCompressBytes = compressBuffer.length;
                    lResponseContentLength = iCompressBytes;
                    
                    // The compressed size is now known, so the padding and the Content-Length are
                    // computed here rather than before the loop.
                    if(!RaonUtils.getNullOrEmpty(k02_strFileDateEncrypt) &&  (k02_strFileDateEncrypt.equals("1")||k02_strFileDateEncrypt.equals("2") ) ) {  
                        cipherBuffer = new byte[cipher.getOutputSize(iCompressBytes)];
                        
                        //AES암호화하게되면 bloksize에 따라서 padding이 발생되게 되고 그에 따라서 전송크기가 달라진다.
                        long nPaddLen = StaticVariables.iCipherBlockSize - (iCompressBytes%StaticVariables.iCipherBlockSize);
                        lResponseContentLength = iCompressBytes + nPaddLen;
                    }   

                    if(!pSettingVo.getTransferEncodingChunked()) {
                        //Content-Length
                        //SetContentLength는 최대값32bit까지만 반영되므로 큰 값은 setContentLengthLong 또는 헤더로 설정
                          if(lResponseContentLength <= 2147483647){ 
                            pResponse.setContentLength((int)lResponseContentLength);
                        } else {
                            boolean bMethodExistFlag = false;
                            try {           
                                if(ServletResponse.class.getMethod("setContentLengthLong", new Class[] { long.class }) != null) {
                                    bMethodExistFlag = true;
                                }
                            } catch (Exception ex) {}

                            if(bMethodExistFlag) {
                              pResponse.setContentLengthLong(lResponseContentLength);
                            } else {
                              pResponse.addHeader("Content-Length", Long.toString(lResponseContentLength));
                            }
                        }
                        logExec(pEvent, pSettingVo, "INFO", "Content-Length : " + Long.toString(lResponseContentLength));
                    }
                    pResponse.addHeader("X-raon-cl", Long.toString(lResponseContentLength));
                    
                    if(cipher==null){
                        os.write(compressBuffer, 0, iCompressBytes);
                        lResponseTotalBytes += iCompressBytes;
                    } else {
                        iCipherBytes = cipher.update(compressBuffer,0,iCompressBytes,cipherBuffer);
                        os.write(cipherBuffer, 0, iCipherBytes);
                        lResponseTotalBytes += iCipherBytes;
                    }
                    compressBuffer = null;
                }
                
                // The final padded block is written here, after both the plain and the compressed
                // paths, and the output is flushed.
                if(cipher!=null){
                    iCipherBytes = cipher.doFinal(cipherBuffer,0);
                    os.write(cipherBuffer, 0, iCipherBytes);
                    lResponseTotalBytes += iCipherBytes;
                    os.flush();
                }

                //다운로드 events 실행 - 완료
                if(pSettingVo.getUseExecutingDownloadEvent() && pEvent!=null) {
                    try {
                        EventVo parameterVo = new EventVo();
                        parameterVo.setRequest(pRequest);
                        parameterVo.setResponse(pResponse);
                        parameterVo.setDownloadFilePath(new String[]{ pFilePath });
                        parameterVo.setDownloadCustomValue(new String[]{ pCustomValue });
                        parameterVo.setStartPositionByHeader(lStartPosition);
                        parameterVo.setEndPositionByHeader(lEndPosition);
                        parameterVo.setDownloadStatus("I");
                        parameterVo.setDownloadTotalFileLength(lFileLength);
                        parameterVo.setDownloadedFileLength(lResponseTotalBytes);
                        pEvent.executingDownloadEventExec(parameterVo);
                        //End downlaod Event 
                    } catch(Exception ex) {
                        logExec(pEvent, pSettingVo, "ERROR", "executingDownloadEvent Exception : " + ex.toString());
                    }
                }
            } catch (Exception ex) {
                // Only the frame where the exception was thrown is logged, at INFO level, and the
                // exception is not rethrown, so a failed read or write ends the download without
                // failing the request.
                StackTraceElement[] stackFrame = ex.getStackTrace();
                String strAddClassInfo = "";
                if(stackFrame.length > 0) {
                    strAddClassInfo = strAddClassInfo + stackFrame[0].getClassName() + " ";
                    strAddClassInfo = strAddClassInfo + stackFrame[0].getMethodName() + " line:";
                    strAddClassInfo = strAddClassInfo + stackFrame[0].getLineNumber();
                }
                logExec(pEvent, pSettingVo, "INFO", "Download Catch Exception : " + strAddClassInfo + " - " + ex.toString());
                //catch부분을 탔다는 의미
                bCatchFlag = true;
                
                if(bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
                    System.gc();
                }

                //다운로드 events 실행 - 에러발생
                if(pSettingVo.getUseExecutingDownloadEvent() && pEvent!=null) {
                    try {
                        EventVo parameterVo = new EventVo();
                        parameterVo.setRequest(pRequest);
                        parameterVo.setResponse(pResponse);
                        parameterVo.setDownloadFilePath(new String[]{ pFilePath });
                        parameterVo.setDownloadCustomValue(new String[]{ pCustomValue });
                        parameterVo.setStartPositionByHeader(lStartPosition);
                        parameterVo.setEndPositionByHeader(lEndPosition);
                        parameterVo.setDownloadStatus("C");
                        parameterVo.setDownloadTotalFileLength(lFileLength);
                        parameterVo.setDownloadedFileLength(lResponseTotalBytes);
                        parameterVo.setExecutingDownloadException(ex);
                        pEvent.executingDownloadEventExec(parameterVo);
                        // A CustomError set by the hook replaces the cancel status with the error
                        // text written in the finally block.
                        objCustomError = parameterVo.getCustomError();
                    } catch(Exception ex1) {
                        logExec(pEvent, pSettingVo, "ERROR", "executingDownloadEvent Exception : " + ex1.toString());
                    }
                }
                
                if(objCustomError == null) {
                    //html5 다운로드 취소상태 저장
                    if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && sha256_HMAC==null && !pOpenFlag && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))){
                        if(strDownloadStatusSave.equals("session")) {
                            pApplication.setAttribute(k12_strGuid, "C" + "|" + lFileLength);
                        } else if(strDownloadStatusSave.equals("file")) {
                            downloadStatusInfoReadWrite(pEvent, pSettingVo, strTempPath, "W", k12_strGuid, "C" + "|" + lFileLength);
                        }
                    }
                }
            } finally {
                if(bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
                    baos.close();
                    baos = null;
                }
                os.close();
                is.close();
                
                buffer = null;
                if(cipher != null) cipherBuffer = null;

                // With a custom error, non-html5 runtimes write the error file through
                // downloadCustomErrorReadWrite and return. html5 runtimes store
                // "F|total|code|message" as the status instead.
                if(objCustomError != null) {
                    String sTempResponseText = objCustomError.getErrorCode()+"|"+objCustomError.getErrorMessage();
                    logExec(pEvent, pSettingVo, "ERROR", "Custom Error : " + sTempResponseText);
                    
                    if(!strRuntimes.equals("html5")) {
                        downloadCustomErrorReadWrite(pEvent, pSettingVo, strTempPath, "W", k12_strGuid, sTempResponseText);
                        return;
                    }
                    if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && sha256_HMAC==null && !pOpenFlag && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))){
                        if(strDownloadStatusSave.equals("session")) {
                            pApplication.setAttribute(k12_strGuid, "F" + "|" + lFileLength + "|" + sTempResponseText);
                        } else if(strDownloadStatusSave.equals("file")) {
                            downloadStatusInfoReadWrite(pEvent, pSettingVo, strTempPath, "W", k12_strGuid, "F" + "|" + lFileLength + "|" + sTempResponseText);
                        }
                    }
                    return;
                }

                //html5 다운로드 완료상태 저장
                if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && sha256_HMAC==null && !bCatchFlag && !pOpenFlag && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))&& !bDownloadStop){
                    if(strDownloadStatusSave.equals("session")) {
                        pApplication.setAttribute(k12_strGuid, "E" + "|" + lFileLength);
                    } else if(strDownloadStatusSave.equals("file")) {
                        downloadStatusInfoReadWrite(pEvent, pSettingVo, strTempPath, "W", k12_strGuid, "E" + "|" + lFileLength);
                    }
                }
            }
        } finally {
            // The outer finally closes the source opened at the start; a caller stream is closed
            // here as well.
            if(!RaonUtils.getNullOrEmpty(pFilePath)) {
                if(pFilePath.startsWith("http")) {
                    con.disconnect();
                } else if(bNtlmUse) {
                    sfis.close();
                } else {
                    fis.close();
                }
            } else {
                pFileStream.close();
            }
        }
    }


	// Guesses a text file's charset. It first checks the first four bytes for a byte-order mark;
	// without one, it scans for UTF-8 when the file is under 5242880 bytes and reports "EUC-KR"
	// otherwise. Sources are http(s) URLs, SMB paths or local paths. A URL is fetched once for the
	// mark, and then, for the scan, once for the length and once more for the data.
	protected static String getEncodingType(HttpServletRequest pRequest, SettingVo pSettingVo, String pFilePath, String[] pHttpHeader) throws Exception
	{
		boolean bNtlmUse						= pSettingVo.getNtlmUse();
		NtlmPasswordAuthentication ntlmAuth 	= pSettingVo.getNtlmAuth();
		String strEncodingType 					= "EUC-KR"; // Default Korean

		// BOM check
		SmbFileInputStream sfis					= null;
		FileInputStream fis						= null;
		URL url									= null;
		HttpURLConnection con					= null;
		InputStream is 							= null;  
		BufferedInputStream bin					= null;
		
		// Bytes that a short read does not fill stay at 0 and take part in the mark comparisons
		// below.
		byte[] BOM 						= new byte[4];
		
	    if(pFilePath.startsWith("http")){
	    	url = new URL(CommonUtils.getUrlEncoding(pFilePath));
	    	
	    	con = (HttpURLConnection)url.openConnection();
	    	if (pSettingVo.getUseExternalDownloadIgnoreSSL()){
				if (url.getProtocol().equals("https")){	
					CommonUtils.ignoreSsl(con);
				}
			}
			
			if(pSettingVo.getExternalFileBasicCookieSetting()){
				//로그인한 상태의 쿠키 값을 가져와서 File 호출 시에 사용
				String strCookieValue = CommonUtils.getCookieValue(pRequest);
				con.addRequestProperty("Cookie", strCookieValue);
			}
			
			if(pHttpHeader != null){
				int pHttpHeaderLength = pHttpHeader.length;
				
				for(int i = 0; i < pHttpHeaderLength; i++){
					String[] spHttpHeaderValue = pHttpHeader[i].split(StaticVariables.strBackspace);
					
					con.addRequestProperty(spHttpHeaderValue[0], spHttpHeaderValue[1]);
				}
			}
			
			HashMap	hmAddHttpHeader	= pSettingVo.getAddHttpHeader();
			
			if(hmAddHttpHeader != null){
			
				Iterator key = hmAddHttpHeader.keySet().iterator();
				while(key.hasNext()){
					String strAddHttpHeaderKey = (String) key.next();
					String strAddHttpHeaderValue = (String) hmAddHttpHeader.get(strAddHttpHeaderKey);			
					con.addRequestProperty(strAddHttpHeaderKey, strAddHttpHeaderValue);
				}
			}
			
			is = con.getInputStream();
			// A single read can return fewer than four bytes even on a longer stream; the unread
			// slots keep their zero value.
			is.read(BOM, 0, 4);
			is.close();
			con.disconnect();
	     }else{
			if(bNtlmUse){
				sfis = new SmbFileInputStream(new SmbFile(pFilePath, ntlmAuth));
				sfis.read(BOM, 0, 4);
			}
			else{
				fis = new FileInputStream(pFilePath);
				fis.read(BOM, 0, 4);
			}
	     }
		
		try
		{
			// UTF-8
			if( (BOM[0] & 0xFF) == 0xEF && (BOM[1] & 0xFF) == 0xBB && (BOM[2] & 0xFF) == 0xBF ) {
				strEncodingType = "UTF-8";
			} 
			// UTF-16 Big-Endian
			else if( (BOM[0] & 0xFF) == 0xFE && (BOM[1] & 0xFF) == 0xFF ) {
				strEncodingType = "UTF-16BE";
			} 
			// UTF-16 Little-Endian
			else if( (BOM[0] & 0xFF) == 0xFF && (BOM[1] & 0xFF) == 0xFE ) {
				strEncodingType = "UTF-16LE";
			}
			// UTF-32 Big-Endian
			else if( (BOM[0] & 0xFF) == 0x00 && (BOM[1] & 0xFF) == 0x00 && (BOM[2] & 0xFF) == 0xFE && (BOM[3] & 0xFF) == 0xFF ) {
				strEncodingType = "UTF-32BE";
			}
			// UTF-32 Little-Endian
			else if( (BOM[0] & 0xFF) == 0xFF && (BOM[1] & 0xFF) == 0xFE && (BOM[2] & 0xFF) == 0x00 && (BOM[3] & 0xFF) == 0x00 ) {
				strEncodingType = "UTF-32LE";
			} 

			else if(true)
			{
				long lFileLength 			= 0;
				boolean bUtf8 				= true;
				
				if(pFilePath.startsWith("http"))
				{
					url = new URL(CommonUtils.getUrlEncoding(pFilePath));
					
					con = (HttpURLConnection)url.openConnection();
				    if (pSettingVo.getUseExternalDownloadIgnoreSSL()){
						if (url.getProtocol().equals("https")){	
							CommonUtils.ignoreSsl(con);
						}
					}
					
					if(pSettingVo.getExternalFileBasicCookieSetting()){
						//로그인한 상태의 쿠키 값을 가져와서 File 호출 시에 사용
						String strCookieValue = CommonUtils.getCookieValue(pRequest);
						con.addRequestProperty("Cookie", strCookieValue);							
					}
					
					if(pHttpHeader != null){
						int pHttpHeaderLength = pHttpHeader.length;
						
						for(int i = 0; i < pHttpHeaderLength; i++){
							String[] spHttpHeaderValue = pHttpHeader[i].split(StaticVariables.strBackspace);
							
							con.addRequestProperty(spHttpHeaderValue[0], spHttpHeaderValue[1]);
						}
					}
					
					HashMap	hmAddHttpHeader	= pSettingVo.getAddHttpHeader();
												
					if(hmAddHttpHeader != null){
					
						Iterator key = hmAddHttpHeader.keySet().iterator();
						while(key.hasNext()){
							String strAddHttpHeaderKey = (String) key.next();
							String strAddHttpHeaderValue = (String) hmAddHttpHeader.get(strAddHttpHeaderKey);
										
							con.addRequestProperty(strAddHttpHeaderKey, strAddHttpHeaderValue);
						}
					}
					
					String strConContentLength = con.getHeaderField("Content-Length");
					
					if(strConContentLength != null && !strConContentLength.equals("")){
						lFileLength = Long.parseLong(strConContentLength);
					}
					else
					{
						lFileLength = con.getContentLength();
					}
					con.disconnect();

					con = (HttpURLConnection)url.openConnection();
				    if (pSettingVo.getUseExternalDownloadIgnoreSSL()){
						if (url.getProtocol().equals("https")){	
							CommonUtils.ignoreSsl(con);
						}
					}
					
					if(pSettingVo.getExternalFileBasicCookieSetting()){
						//로그인한 상태의 쿠키 값을 가져와서 File 호출 시에 사용
						String strCookieValue = CommonUtils.getCookieValue(pRequest);
						con.addRequestProperty("Cookie", strCookieValue);							
					}
					
					if(pHttpHeader != null){
						int pHttpHeaderLength = pHttpHeader.length;
						
						for(int i = 0; i < pHttpHeaderLength; i++){
							String[] spHttpHeaderValue = pHttpHeader[i].split(StaticVariables.strBackspace);
							
							con.addRequestProperty(spHttpHeaderValue[0], spHttpHeaderValue[1]);
						}
					}
										
					if(hmAddHttpHeader != null){
					
						Iterator key = hmAddHttpHeader.keySet().iterator();
						while(key.hasNext()){
							String strAddHttpHeaderKey = (String) key.next();
							String strAddHttpHeaderValue = (String) hmAddHttpHeader.get(strAddHttpHeaderKey);
										
							con.addRequestProperty(strAddHttpHeaderKey, strAddHttpHeaderValue);
						}
					}
										
					bin = new BufferedInputStream(con.getInputStream());
				}
				else
				{					
					if(bNtlmUse)
					{
						bin = new BufferedInputStream(new SmbFileInputStream(new SmbFile(pFilePath, ntlmAuth)));
						lFileLength = (new SmbFile(pFilePath, ntlmAuth)).length();
					}
					else
					{
						bin = new BufferedInputStream(new FileInputStream(pFilePath));
						lFileLength = (new File(pFilePath)).length();
					}
				}
				
				// 대용량 파일 확인
				long lMaxLengthInt = 5242880L;
				
				if(lFileLength < lMaxLengthInt)
				{
					// getIsUtf8 reads the whole stream into memory, and the size limit above
					// bounds that amount.
					bUtf8 = getIsUtf8(bin);
					
					if(bUtf8 == false)
					{
						strEncodingType = "EUC-KR";
					}
					else
					{
						strEncodingType = "UTF-8";
					}
				}
				else
				{
					strEncodingType = "EUC-KR";
				}
			}
		} 
		finally 
		{
			if(pFilePath.startsWith("http")){
				if(con != null)	con.disconnect();
			}else{
				if(bNtlmUse)	sfis.close();
				else			fis.close();
			}
			
			if(bin != null)			bin.close();
		}
		
		return strEncodingType;
	}
	
	// Reads the stream to its end and reports whether the bytes form valid UTF-8 with at least one
	// non-ASCII byte. Pure ASCII returns false, and getEncodingType then reports it as EUC-KR.
	protected static boolean getIsUtf8(BufferedInputStream bin) throws Exception
	{
		byte[] buffer 							= null;
		boolean bUtf8 							= true;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        try {
        	int read = -1;

            while ((read = bin.read()) != -1)
            {
            	baos.write(read);
            }
            
            buffer = baos.toByteArray();
        }
        finally{
            baos.close();
        }
        
		boolean bAllAscii 				= true;
		int cOctets 							= 0;
		
		for( int i = 0; i < buffer.length; i++ ) 
		{
			int chr = buffer[i] & 0xFF;
			
			if( (chr & 0x80) != 0 ) bAllAscii = false;

			// First byte
			if( cOctets == 0 ) 
			{
				// The count of leading 1 bits in a lead byte gives the sequence length, and
				// cOctets becomes the number of continuation bytes still expected. Example: 0xE3
				// is 1110 0011, three 1 bits, so two continuation bytes must follow. A 10xxxxxx
				// byte in lead position counts one bit, leaves 0 expected and is rejected.
				if( chr >= 0x80 ) 
				{
					do {
						chr <<= 1;
						chr &= 0xFF;
						cOctets++;
					} while( (chr & 0x80) != 0 );

					cOctets--;
					if( cOctets == 0 ) 
					{
						bUtf8 = false;
						break;
					}
				}
			}
			// Subsequent byte
			else if( (chr & 0xC0) != 0x80 ) 
			{
				bUtf8 = false;
				break;
			} 
			else 
			{
				cOctets--;
			}
		}

		
		// A multi-byte sequence cut off by the end of the data also counts as not UTF-8.
		if( cOctets > 0 ) bUtf8 = false;
		
		if( bAllAscii ) bUtf8 = false;
		
		return bUtf8;
	}
	
	// Makes an array of the 128-bit or 256-bit key size from StaticVariables for mode "1" or "2"
	// and copies the key's bytes into it, truncating longer keys and leaving the rest zero for
	// shorter ones. Any other mode gives a zero-length array.
	public static byte[] getKeyBytes(String key, String strFileDateEncrypt) throws UnsupportedEncodingException 
	{
		int iCipherKeySize = 0;
		
		if(strFileDateEncrypt.equals("1"))			iCipherKeySize = StaticVariables.iCipherKeySize128;
		else if(strFileDateEncrypt.equals("2"))		iCipherKeySize = StaticVariables.iCipherKeySize256;
		
		
		byte[] keyBytes = new byte[iCipherKeySize];
		byte[] parameterKeyBytes = key.getBytes(StaticVariables.strCharacterEncoding);

		System.arraycopy(parameterKeyBytes, 0, keyBytes, 0, Math.min(parameterKeyBytes.length, keyBytes.length));
		
		return keyBytes;
	}
	
	// Same copy into an array of iCipherBlockSize bytes; sendFileToClient uses the result as the
	// IV.
	public static byte[] getBlockBytes(String key) throws UnsupportedEncodingException {
		byte[] blockBytes = new byte[StaticVariables.iCipherBlockSize];
		byte[] parameterIvBytes = key.getBytes(StaticVariables.strCharacterEncoding);
		System.arraycopy(parameterIvBytes, 0, blockBytes, 0, Math.min(parameterIvBytes.length, blockBytes.length));

		return blockBytes;
	}
	
	// Encodes a file name for a download header according to the User-Agent. Non-IE browsers that
	// are not Chrome, plus Mac Safari and several in-app browsers, get full URL-encoding with "+"
	// turned into "%20". Chrome gets only characters above "~" encoded. IE and old Edge get
	// URL-encoding, with a length-capped form for MSIE below 8. With no User-Agent the name is
	// returned unchanged.
	protected static String getHeaderFileName(HttpServletRequest pRequest, SettingVo pSettingVo, String pFileName) throws Exception
	{
		String strRefinedFileName = "";

		strRefinedFileName = pFileName;
		
		String strUserAgent = pRequest.getHeader("User-Agent");
		
		if(!RaonUtils.getNullOrEmpty(strUserAgent)){
			strUserAgent = strUserAgent.toLowerCase();
		
			// IE is recognised by "msie" or "trident" and old Edge by "edge/"; everything else
			// goes to the branch below.
			if(strUserAgent.indexOf("msie") < 0 && strUserAgent.indexOf("trident") < 0 && strUserAgent.indexOf("edge/") < 0) {
	        	if(strUserAgent.indexOf("chrome") < 0 || (strUserAgent.indexOf("mac os") >= 0 && strUserAgent.indexOf("safari") >= 0)
	        			 || strUserAgent.indexOf("samsungbrowser") >= 0 || strUserAgent.indexOf("kakaotalk") >= 0 
	        			 || strUserAgent.indexOf("naver") >= 0 || strUserAgent.indexOf("daum") >= 0 || strUserAgent.indexOf("nate") >= 0
	        	) {
		            // Firefox, Apple 사파리, Opera, IE9, Edge
		            strRefinedFileName = URLEncoder.encode(pFileName, "UTF-8");
		            strRefinedFileName = strRefinedFileName.replaceAll("\\+", "%20");
	        	} else if(strUserAgent.indexOf("chrome") >= 0) {
		            //구글 크롬
		            StringBuffer sb = new StringBuffer();
		            for (int i = 0; i < pFileName.length(); i++) {
		                char c = pFileName.charAt(i);
		                // Characters up to "~", including spaces and quotes, are kept as they are,
		                // so only non-ASCII characters are percent-encoded for Chrome.
		                if (c > '~') {
		                    sb.append(URLEncoder.encode("" + c, "UTF-8"));
		                } else {
		                    sb.append(c);
		                }
		            }
		            strRefinedFileName = sb.toString();
		        }
		    } else {
		        try {
		            // When "msie" is absent, as with a Trident or Edge agent, indexOf gives -1 and
		            // substring throws, so those agents take the catch and get plain URL-encoding.
		            // Example: "msie 7.0; windows" gives " 7.0", which parseDouble accepts because
		            // it trims spaces.
		            String tempStr = strUserAgent.substring(strUserAgent.indexOf("msie"), strUserAgent.length());
		            double version = Double.parseDouble(tempStr.substring(4, tempStr.indexOf(";")));

		            if(strUserAgent.indexOf("msie") >= 0 && strUserAgent.indexOf("trident") == -1 && version < 8) {
		                // The name needs a "." here; without one, substring throws and the catch
		                // encodes the whole name instead.
		                String sFileOnlyName = strRefinedFileName.substring(0, strRefinedFileName.lastIndexOf("."));
						String sFileExtension = strRefinedFileName.substring(strRefinedFileName.lastIndexOf("."), strRefinedFileName.length());

		                strRefinedFileName = getIE8orOlderDownloadFileNameByPercentUTF8(sFileOnlyName);

		                if (sFileExtension != null && !sFileExtension.equals("")) {
		                    strRefinedFileName += sFileExtension;
		                }
		            } else {
		                strRefinedFileName = URLEncoder.encode(pFileName, "UTF-8");
		            }
		        }
		        catch (Exception ex) {
		            strRefinedFileName = URLEncoder.encode(pFileName, "UTF-8");
		        }

		        strRefinedFileName = strRefinedFileName.replaceAll("\\+", "%20");
		    }
		}
		
		return strRefinedFileName;
	}
	
	// Percent-encodes the name one character at a time and stops before the encoded length reaches
	// 135. Example: a name made of Korean characters, each encoding to 9 characters, stops after
	// 14 of them at length 126, because the 15th would bring it to 135.
	protected static String getIE8orOlderDownloadFileNameByPercentUTF8(String strFileName) throws Exception
	{
		String strUTF8FileName 				= "";
		
		int iMaxUTF8Len						= 135;
		
		try 
		{
			String sOneStr;
			String sOneUTF8;
			int nLength 					= 0;

			for(int i=0 ; i<strFileName.length() ; i++)
			{
				sOneStr = strFileName.substring(i, i + 1);
				sOneUTF8 = URLEncoder.encode(sOneStr, "UTF-8");

				// A space encodes as "+" but is counted as 3, the length of the "%20" that
				// getHeaderFileName substitutes for it afterwards.
				if(sOneUTF8.equals("+")) 
				{ 
					nLength += 3;
				} 
				else
				{
					nLength += sOneUTF8.length();		//%2C 의 경우 3 으로 계산된다.
				}

				if( nLength >= iMaxUTF8Len ) 
				{
					strUTF8FileName += "";
					break;
				}

				strUTF8FileName += sOneUTF8;
			}

			return strUTF8FileName;
		}
		catch( Exception ex ) 
		{
			strUTF8FileName = URLEncoder.encode(strFileName, "UTF-8") ;
		}
		
		return strUTF8FileName;
	}	

	// Pads sSrc with repeats of sPad up to iTotLen characters, on the left when iMode is -1 and on
	// the right otherwise. A null source gives "". A length below 1, or one already reached,
	// returns sSrc unchanged. A multi-character pad is still repeated (iTotLen - length) times, so
	// the result can be longer than iTotLen. Example: ("7", "0", 3, -1) gives "007".
	protected static String paddingLeft(String sSrc, String sPad, int iTotLen, int iMode) {
		String sPaddedString = "";
		
		if(sSrc == null) return "";

		int srcLen = sSrc.length();
		
		if((iTotLen < 1) || (srcLen >= iTotLen)) {
			return sSrc;
		} else {
			for(int i = 0; i < (iTotLen - srcLen); i++){
				sPaddedString += sPad;
			}
		}
		
		if(iMode == -1) {
			sPaddedString += sSrc;
		} else {
			sPaddedString = sSrc + sPaddedString;
		}
		
		return sPaddedString;
	}
	
	// Turns a request value into an array. A String becomes a one-element array, and any other
	// value is cast to String[]. A null map or a missing key gives null.
	protected static String[] getParameterValue(HashMap<String, Object> pParameter,	String pKeyName)
	{
		if (pParameter == null || pParameter.get(pKeyName) == null)	{
			return null;
		} else {
			// String 유형
			if (pParameter.get(pKeyName) instanceof String) {
				String[] aryValue = { (String) pParameter.get(pKeyName) };
				return aryValue;
			} else {
				String[] aryValue = (String[]) pParameter.get(pKeyName);
				return aryValue;
			}	
		}
	}

	/**
	 * Static helpers with no instance state. getMimeType is protected, so it is reachable only from
	 * this package and from subclasses.
	 */
	/**
	 * Get the MIME type based on the file path
	 * @param pFilePath
	 * @return String
	 */
	protected static String getMimeType(String pFilePath)
	{
		// Starts as null so that a failure before the platform lookup completes returns null
		// rather than a guessed type.
		String type = null;

		// Any exception from the platform map or the extension helper is absorbed. This method
		// never throws to its caller, and errors show up only as a null or generic result.
		try
		{
			// This is the JVM-wide map that URLConnection uses. Anything installed earlier through
			// URLConnection.setFileNameMap affects every call here. The entries it knows are
			// checked before the table below.
			FileNameMap fileNameMap = URLConnection.getFileNameMap();
			// The whole path is passed in, not just the file name. The map looks the type up by
			// the name's extension. A null result means the platform has no entry for it.
			type = fileNameMap.getContentTypeFor(pFilePath);

			// The platform answer is kept unless it is null or the generic binary type. So the
			// table below only fills gaps and never overrides a specific type the JVM already
			// knows. For example, if the platform map has an entry for "pdf", editing the "pdf"
			// branch here changes nothing. To change the result for such an extension, the check
			// has to be rearranged, not the table. Both null and "application/octet-stream" count
			// as "unknown" because the platform map can report either one for an unmapped name.
			if(type == null || type.equals("application/octet-stream"))
			{
				// The full path is passed to the helper, not just the file name, so directory
				// names are left to the helper to ignore. The extension it returns is compared
				// as-is with no trimming or case change here. Example: for "upload/report.hwp", if
				// the helper returns "hwp" and the platform map had no entry, the result is
				// "application/vnd.hancom.hwp".
				String strFileExt = RaonUtils.getFileExtension(pFilePath);

				if(strFileExt.equals("323"))
					type = "text/h323";
				else if(strFileExt.equals("3g2"))
					type = "video/3gpp2";
				else if(strFileExt.equals("3gp"))
					type = "video/3gpp";
				else if(strFileExt.equals("3gp2"))
					type = "video/3gpp2";
				else if(strFileExt.equals("3gpp"))
					type = "video/3gpp";
				else if(strFileExt.equals("7z"))
					type = "application/x-7z-compressed";
				else if(strFileExt.equals("aa"))
					type = "audio/audible";
				else if(strFileExt.equals("AAC"))
					type = "audio/aac";
				else if(strFileExt.equals("aaf"))
					type = "application/octet-stream";
				else if(strFileExt.equals("aax"))
					type = "audio/vnd.audible.aax";
				else if(strFileExt.equals("ac3"))
					type = "audio/ac3";
				else if(strFileExt.equals("aca"))
					type = "application/octet-stream";
				else if(strFileExt.equals("accda"))
					type = "application/msaccess.addin";
				else if(strFileExt.equals("accdb"))
					type = "application/msaccess";
				else if(strFileExt.equals("accdc"))
					type = "application/msaccess.cab";
				else if(strFileExt.equals("accde"))
					type = "application/msaccess";
				else if(strFileExt.equals("accdr"))
					type = "application/msaccess.runtime";
				else if(strFileExt.equals("accdt"))
					type = "application/msaccess";
				else if(strFileExt.equals("accdw"))
					type = "application/msaccess.webapplication";
				else if(strFileExt.equals("accft"))
					type = "application/msaccess.ftemplate";
				else if(strFileExt.equals("acx"))
					type = "application/internet-property-stream";
				else if(strFileExt.equals("AddIn"))
					type = "text/xml";
				else if(strFileExt.equals("ade"))
					type = "application/msaccess";
				else if(strFileExt.equals("adobebridge"))
					type = "application/x-bridge-url";
				else if(strFileExt.equals("adp"))
					type = "application/msaccess";
				else if(strFileExt.equals("ADT"))
					type = "audio/vnd.dlna.adts";
				else if(strFileExt.equals("ADTS"))
					type = "audio/aac";
				else if(strFileExt.equals("afm"))
					type = "application/octet-stream";
				else if(strFileExt.equals("ai"))
					type = "application/postscript";
				else if(strFileExt.equals("aif"))
					type = "audio/x-aiff";
				else if(strFileExt.equals("aifc"))
					type = "audio/aiff";
				else if(strFileExt.equals("aiff"))
					type = "audio/aiff";
				else if(strFileExt.equals("air"))
					type = "application/vnd.adobe.air-application-installer-package+zip";
				else if(strFileExt.equals("amc"))
					type = "application/x-mpeg";
				else if(strFileExt.equals("application"))
					type = "application/x-ms-application";
				else if(strFileExt.equals("art"))
					type = "image/x-jg";
				else if(strFileExt.equals("asa"))
					type = "application/xml";
				else if(strFileExt.equals("asax"))
					type = "application/xml";
				else if(strFileExt.equals("ascx"))
					type = "application/xml";
				else if(strFileExt.equals("asd"))
					type = "application/octet-stream";
				else if(strFileExt.equals("asf"))
					type = "video/x-ms-asf";
				else if(strFileExt.equals("ashx"))
					type = "application/xml";
				else if(strFileExt.equals("asi"))
					type = "application/octet-stream";
				else if(strFileExt.equals("asm"))
					type = "text/plain";
				else if(strFileExt.equals("asmx"))
					type = "application/xml";
				else if(strFileExt.equals("aspx"))
					type = "application/xml";
				else if(strFileExt.equals("asr"))
					type = "video/x-ms-asf";
				else if(strFileExt.equals("asx"))
					type = "video/x-ms-asf";
				else if(strFileExt.equals("atom"))
					type = "application/atom+xml";
				else if(strFileExt.equals("au"))
					type = "audio/basic";
				else if(strFileExt.equals("avi"))
					type = "video/x-msvideo";
				else if(strFileExt.equals("axs"))
					type = "application/olescript";
				else if(strFileExt.equals("bas"))
					type = "text/plain";
				else if(strFileExt.equals("bcpio"))
					type = "application/x-bcpio";
				else if(strFileExt.equals("bin"))
					type = "application/octet-stream";
				else if(strFileExt.equals("bmp"))
					type = "image/bmp";
				else if(strFileExt.equals("c"))
					type = "text/plain";
				else if(strFileExt.equals("cab"))
					type = "application/octet-stream";
				else if(strFileExt.equals("caf"))
					type = "audio/x-caf";
				else if(strFileExt.equals("calx"))
					type = "application/vnd.ms-office.calx";
				else if(strFileExt.equals("cat"))
					type = "application/vnd.ms-pki.seccat";
				else if(strFileExt.equals("cc"))
					type = "text/plain";
				else if(strFileExt.equals("cd"))
					type = "text/plain";
				else if(strFileExt.equals("cdda"))
					type = "audio/aiff";
				else if(strFileExt.equals("cdf"))
					type = "application/x-cdf";
				else if(strFileExt.equals("cer"))
					type = "application/x-x509-ca-cert";
				else if(strFileExt.equals("chm"))
					type = "application/octet-stream";
				else if(strFileExt.equals("class"))
					type = "application/x-java-applet";
				else if(strFileExt.equals("clp"))
					type = "application/x-msclip";
				else if(strFileExt.equals("cmx"))
					type = "image/x-cmx";
				else if(strFileExt.equals("cnf"))
					type = "text/plain";
				else if(strFileExt.equals("cod"))
					type = "image/cis-cod";
				else if(strFileExt.equals("config"))
					type = "application/xml";
				else if(strFileExt.equals("contact"))
					type = "text/x-ms-contact";
				else if(strFileExt.equals("coverage"))
					type = "application/xml";
				else if(strFileExt.equals("cpio"))
					type = "application/x-cpio";
				else if(strFileExt.equals("cpp"))
					type = "text/plain";
				else if(strFileExt.equals("crd"))
					type = "application/x-mscardfile";
				else if(strFileExt.equals("crl"))
					type = "application/pkix-crl";
				else if(strFileExt.equals("crt"))
					type = "application/x-x509-ca-cert";
				else if(strFileExt.equals("cs"))
					type = "text/plain";
				else if(strFileExt.equals("csdproj"))
					type = "text/plain";
				else if(strFileExt.equals("csh"))
					type = "application/x-csh";
				else if(strFileExt.equals("csproj"))
					type = "text/plain";
				else if(strFileExt.equals("css"))
					type = "text/css";
				else if(strFileExt.equals("csv"))
					type = "text/csv";
				else if(strFileExt.equals("cur"))
					type = "application/octet-stream";
				else if(strFileExt.equals("cxx"))
					type = "text/plain";
				else if(strFileExt.equals("dat"))
					type = "application/octet-stream";
				else if(strFileExt.equals("datasource"))
					type = "application/xml";
				else if(strFileExt.equals("dbproj"))
					type = "text/plain";
				else if(strFileExt.equals("dcr"))
					type = "application/x-director";
				else if(strFileExt.equals("def"))
					type = "text/plain";
				else if(strFileExt.equals("deploy"))
					type = "application/octet-stream";
				else if(strFileExt.equals("der"))
					type = "application/x-x509-ca-cert";
				else if(strFileExt.equals("dgml"))
					type = "application/xml";
				else if(strFileExt.equals("dib"))
					type = "image/bmp";
				else if(strFileExt.equals("dif"))
					type = "video/x-dv";
				else if(strFileExt.equals("dir"))
					type = "application/x-director";
				else if(strFileExt.equals("disco"))
					type = "text/xml";
				else if(strFileExt.equals("dll"))
					type = "application/x-msdownload";
				else if(strFileExt.equals("dll.config"))
					type = "text/xml";
				else if(strFileExt.equals("dlm"))
					type = "text/dlm";
				else if(strFileExt.equals("doc"))
					type = "application/msword";
				else if(strFileExt.equals("docm"))
					type = "application/vnd.ms-word.document.macroEnabled.12";
				else if(strFileExt.equals("docx"))
					type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
				else if(strFileExt.equals("dot"))
					type = "application/msword";
				else if(strFileExt.equals("dotm"))
					type = "application/vnd.ms-word.template.macroEnabled.12";
				else if(strFileExt.equals("dotx"))
					type = "application/vnd.openxmlformats-officedocument.wordprocessingml.template";
				else if(strFileExt.equals("dsp"))
					type = "application/octet-stream";
				else if(strFileExt.equals("dsw"))
					type = "text/plain";
				else if(strFileExt.equals("dtd"))
					type = "text/xml";
				else if(strFileExt.equals("dtsConfig"))
					type = "text/xml";
				else if(strFileExt.equals("dv"))
					type = "video/x-dv";
				else if(strFileExt.equals("dvi"))
					type = "application/x-dvi";
				else if(strFileExt.equals("dwf"))
					type = "drawing/x-dwf";
				else if(strFileExt.equals("dwp"))
					type = "application/octet-stream";
				else if(strFileExt.equals("dxr"))
					type = "application/x-director";
				else if(strFileExt.equals("eml"))
					type = "message/rfc822";
				else if(strFileExt.equals("emz"))
					type = "application/octet-stream";
				else if(strFileExt.equals("eot"))
					type = "application/octet-stream";
				else if(strFileExt.equals("eps"))
					type = "application/postscript";
				else if(strFileExt.equals("etl"))
					type = "application/etl";
				else if(strFileExt.equals("etx"))
					type = "text/x-setext";
				else if(strFileExt.equals("evy"))
					type = "application/envoy";
				else if(strFileExt.equals("exe"))
					type = "application/octet-stream";
				else if(strFileExt.equals("exe.config"))
					type = "text/xml";
				else if(strFileExt.equals("fdf"))
					type = "application/vnd.fdf";
				else if(strFileExt.equals("fif"))
					type = "application/fractals";
				else if(strFileExt.equals("filters"))
					type = "Application/xml";
				else if(strFileExt.equals("fla"))
					type = "application/octet-stream";
				else if(strFileExt.equals("flr"))
					type = "x-world/x-vrml";
				else if(strFileExt.equals("flv"))
					type = "video/x-flv";
				else if(strFileExt.equals("fsscript"))
					type = "application/fsharp-script";
				else if(strFileExt.equals("fsx"))
					type = "application/fsharp-script";
				else if(strFileExt.equals("generictest"))
					type = "application/xml";
				else if(strFileExt.equals("gif"))
					type = "image/gif";
				else if(strFileExt.equals("group"))
					type = "text/x-ms-group";
				else if(strFileExt.equals("gsm"))
					type = "audio/x-gsm";
				else if(strFileExt.equals("gtar"))
					type = "application/x-gtar";
				else if(strFileExt.equals("gz"))
					type = "application/x-gzip";
				else if(strFileExt.equals("h"))
					type = "text/plain";
				else if(strFileExt.equals("hdf"))
					type = "application/x-hdf";
				else if(strFileExt.equals("hdml"))
					type = "text/x-hdml";
				else if(strFileExt.equals("hhc"))
					type = "application/x-oleobject";
				else if(strFileExt.equals("hhk"))
					type = "application/octet-stream";
				else if(strFileExt.equals("hhp"))
					type = "application/octet-stream";
				else if(strFileExt.equals("hlp"))
					type = "application/winhlp";
				else if(strFileExt.equals("hml"))
					type = "application/vnd.hancom.hml";
				else if(strFileExt.equals("hpp"))
					type = "text/plain";
				else if(strFileExt.equals("hqx"))
					type = "application/mac-binhex40";
				else if(strFileExt.equals("hta"))
					type = "application/hta";
				else if(strFileExt.equals("htc"))
					type = "text/x-component";
				else if(strFileExt.equals("htm"))
					type = "text/html";
				else if(strFileExt.equals("html"))
					type = "text/html";
				else if(strFileExt.equals("htt"))
					type = "text/webviewhtml";
				else if(strFileExt.equals("hwp"))
					type = "application/vnd.hancom.hwp";
				else if(strFileExt.equals("hwt"))
					type = "application/vnd.hancom.hwt";
				else if(strFileExt.equals("hwpx"))
					type = "application/vnd.hancom.hwpx";
				else if(strFileExt.equals("hxa"))
					type = "application/xml";
				else if(strFileExt.equals("hxc"))
					type = "application/xml";
				else if(strFileExt.equals("hxd"))
					type = "application/octet-stream";
				else if(strFileExt.equals("hxe"))
					type = "application/xml";
				else if(strFileExt.equals("hxf"))
					type = "application/xml";
				else if(strFileExt.equals("hxh"))
					type = "application/octet-stream";
				else if(strFileExt.equals("hxi"))
					type = "application/octet-stream";
				else if(strFileExt.equals("hxk"))
					type = "application/xml";
				else if(strFileExt.equals("hxq"))
					type = "application/octet-stream";
				else if(strFileExt.equals("hxr"))
					type = "application/octet-stream";
				else if(strFileExt.equals("hxs"))
					type = "application/octet-stream";
				else if(strFileExt.equals("hxt"))
					type = "text/html";
				else if(strFileExt.equals("hxv"))
					type = "application/xml";
				else if(strFileExt.equals("hxw"))
					type = "application/octet-stream";
				else if(strFileExt.equals("hxx"))
					type = "text/plain";
				else if(strFileExt.equals("i"))
					type = "text/plain";
				else if(strFileExt.equals("ico"))
					type = "image/x-icon";
				else if(strFileExt.equals("ics"))
					type = "application/octet-stream";
				else if(strFileExt.equals("idl"))
					type = "text/plain";
				else if(strFileExt.equals("ief"))
					type = "image/ief";
				else if(strFileExt.equals("iii"))
					type = "application/x-iphone";
				else if(strFileExt.equals("inc"))
					type = "text/plain";
				else if(strFileExt.equals("inf"))
					type = "application/octet-stream";
				else if(strFileExt.equals("inl"))
					type = "text/plain";
				else if(strFileExt.equals("ins"))
					type = "application/x-internet-signup";
				else if(strFileExt.equals("ipa"))
					type = "application/x-itunes-ipa";
				else if(strFileExt.equals("ipg"))
					type = "application/x-itunes-ipg";
				else if(strFileExt.equals("ipproj"))
					type = "text/plain";
				else if(strFileExt.equals("ipsw"))
					type = "application/x-itunes-ipsw";
				else if(strFileExt.equals("iqy"))
					type = "text/x-ms-iqy";
				else if(strFileExt.equals("isp"))
					type = "application/x-internet-signup";
				else if(strFileExt.equals("ite"))
					type = "application/x-itunes-ite";
				else if(strFileExt.equals("itlp"))
					type = "application/x-itunes-itlp";
				else if(strFileExt.equals("itms"))
					type = "application/x-itunes-itms";
				else if(strFileExt.equals("itpc"))
					type = "application/x-itunes-itpc";
				else if(strFileExt.equals("IVF"))
					type = "video/x-ivf";
				else if(strFileExt.equals("jar"))
					type = "application/java-archive";
				else if(strFileExt.equals("java"))
					type = "application/octet-stream";
				else if(strFileExt.equals("jck"))
					type = "application/liquidmotion";
				else if(strFileExt.equals("jcz"))
					type = "application/liquidmotion";
				else if(strFileExt.equals("jfif"))
					type = "image/pjpeg";
				else if(strFileExt.equals("jnlp"))
					type = "application/x-java-jnlp-file";
				else if(strFileExt.equals("jpb"))
					type = "application/octet-stream";
				else if(strFileExt.equals("jpe"))
					type = "image/jpeg";
				else if(strFileExt.equals("jpeg"))
					type = "image/jpeg";
				else if(strFileExt.equals("jpg"))
					type = "image/jpeg";
				else if(strFileExt.equals("js"))
					type = "application/x-javascript";
				else if(strFileExt.equals("jsx"))
					type = "text/jscript";
				else if(strFileExt.equals("jsxbin"))
					type = "text/plain";
				else if(strFileExt.equals("latex"))
					type = "application/x-latex";
				else if(strFileExt.equals("library-ms"))
					type = "application/windows-library+xml";
				else if(strFileExt.equals("lit"))
					type = "application/x-ms-reader";
				else if(strFileExt.equals("loadtest"))
					type = "application/xml";
				else if(strFileExt.equals("lpk"))
					type = "application/octet-stream";
				else if(strFileExt.equals("lsf"))
					type = "video/x-la-asf";
				else if(strFileExt.equals("lst"))
					type = "text/plain";
				else if(strFileExt.equals("lsx"))
					type = "video/x-la-asf";
				else if(strFileExt.equals("lzh"))
					type = "application/octet-stream";
				else if(strFileExt.equals("m13"))
					type = "application/x-msmediaview";
				else if(strFileExt.equals("m14"))
					type = "application/x-msmediaview";
				else if(strFileExt.equals("m1v"))
					type = "video/mpeg";
				else if(strFileExt.equals("m2t"))
					type = "video/vnd.dlna.mpeg-tts";
				else if(strFileExt.equals("m2ts"))
					type = "video/vnd.dlna.mpeg-tts";
				else if(strFileExt.equals("m2v"))
					type = "video/mpeg";
				else if(strFileExt.equals("m3u"))
					type = "audio/x-mpegurl";
				else if(strFileExt.equals("m3u8"))
					type = "audio/x-mpegurl";
				else if(strFileExt.equals("m4a"))
					type = "audio/m4a";
				else if(strFileExt.equals("m4b"))
					type = "audio/m4b";
				else if(strFileExt.equals("m4p"))
					type = "audio/m4p";
				else if(strFileExt.equals("m4r"))
					type = "audio/x-m4r";
				else if(strFileExt.equals("m4v"))
					type = "video/x-m4v";
				else if(strFileExt.equals("mac"))
					type = "image/x-macpaint";
				else if(strFileExt.equals("mak"))
					type = "text/plain";
				else if(strFileExt.equals("man"))
					type = "application/x-troff-man";
				else if(strFileExt.equals("manifest"))
					type = "application/x-ms-manifest";
				else if(strFileExt.equals("map"))
					type = "text/plain";
				else if(strFileExt.equals("master"))
					type = "application/xml";
				else if(strFileExt.equals("mda"))
					type = "application/msaccess";
				else if(strFileExt.equals("mdb"))
					type = "application/x-msaccess";
				else if(strFileExt.equals("mde"))
					type = "application/msaccess";
				else if(strFileExt.equals("mdp"))
					type = "application/octet-stream";
				else if(strFileExt.equals("me"))
					type = "application/x-troff-me";
				else if(strFileExt.equals("mfp"))
					type = "application/x-shockwave-flash";
				else if(strFileExt.equals("mht"))
					type = "message/rfc822";
				else if(strFileExt.equals("mhtml"))
					type = "message/rfc822";
				else if(strFileExt.equals("mid"))
					type = "audio/mid";
				else if(strFileExt.equals("midi"))
					type = "audio/mid";
				else if(strFileExt.equals("mix"))
					type = "application/octet-stream";
				else if(strFileExt.equals("mk"))
					type = "text/plain";
				else if(strFileExt.equals("mmf"))
					type = "application/x-smaf";
				else if(strFileExt.equals("mno"))
					type = "text/xml";
				else if(strFileExt.equals("mny"))
					type = "application/x-msmoney";
				else if(strFileExt.equals("mod"))
					type = "video/mpeg";
				else if(strFileExt.equals("mov"))
					type = "video/quicktime";
				else if(strFileExt.equals("movie"))
					type = "video/x-sgi-movie";
				else if(strFileExt.equals("mp2"))
					type = "video/mpeg";
				else if(strFileExt.equals("mp2v"))
					type = "video/mpeg";
				else if(strFileExt.equals("mp3"))
					type = "audio/mpeg";
				else if(strFileExt.equals("mp4"))
					type = "video/mp4";
				else if(strFileExt.equals("mp4v"))
					type = "video/mp4";
				else if(strFileExt.equals("mpa"))
					type = "video/mpeg";
				else if(strFileExt.equals("mpe"))
					type = "video/mpeg";
				else if(strFileExt.equals("mpeg"))
					type = "video/mpeg";
				else if(strFileExt.equals("mpf"))
					type = "application/vnd.ms-mediapackage";
				else if(strFileExt.equals("mpg"))
					type = "video/mpeg";
				else if(strFileExt.equals("mpp"))
					type = "application/vnd.ms-project";
				else if(strFileExt.equals("mpv2"))
					type = "video/mpeg";
				else if(strFileExt.equals("mqv"))
					type = "video/quicktime";
				else if(strFileExt.equals("ms"))
					type = "application/x-troff-ms";
				else if(strFileExt.equals("msi"))
					type = "application/octet-stream";
				else if(strFileExt.equals("mso"))
					type = "application/octet-stream";
				else if(strFileExt.equals("mts"))
					type = "video/vnd.dlna.mpeg-tts";
				else if(strFileExt.equals("mtx"))
					type = "application/xml";
				else if(strFileExt.equals("mvb"))
					type = "application/x-msmediaview";
				else if(strFileExt.equals("mvc"))
					type = "application/x-miva-compiled";
				else if(strFileExt.equals("mxp"))
					type = "application/x-mmxp";
				else if(strFileExt.equals("nc"))
					type = "application/x-netcdf";
				else if(strFileExt.equals("nsc"))
					type = "video/x-ms-asf";
				else if(strFileExt.equals("nws"))
					type = "message/rfc822";
				else if(strFileExt.equals("ocx"))
					type = "application/octet-stream";
				else if(strFileExt.equals("oda"))
					type = "application/oda";
				else if(strFileExt.equals("odc"))
					type = "text/x-ms-odc";
				else if(strFileExt.equals("odh"))
					type = "text/plain";
				else if(strFileExt.equals("odl"))
					type = "text/plain";
				else if(strFileExt.equals("odp"))
					type = "application/vnd.oasis.opendocument.presentation";
				else if(strFileExt.equals("ods"))
					type = "application/oleobject";
				else if(strFileExt.equals("odt"))
					type = "application/vnd.oasis.opendocument.text";
				else if(strFileExt.equals("one"))
					type = "application/onenote";
				else if(strFileExt.equals("onea"))
					type = "application/onenote";
				else if(strFileExt.equals("onepkg"))
					type = "application/onenote";
				else if(strFileExt.equals("onetmp"))
					type = "application/onenote";
				else if(strFileExt.equals("onetoc"))
					type = "application/onenote";
				else if(strFileExt.equals("onetoc2"))
					type = "application/onenote";
				else if(strFileExt.equals("orderedtest"))
					type = "application/xml";
				else if(strFileExt.equals("osdx"))
					type = "application/opensearchdescription+xml";
				else if(strFileExt.equals("p10"))
					type = "application/pkcs10";
				else if(strFileExt.equals("p12"))
					type = "application/x-pkcs12";
				else if(strFileExt.equals("p7b"))
					type = "application/x-pkcs7-certificates";
				else if(strFileExt.equals("p7c"))
					type = "application/pkcs7-mime";
				else if(strFileExt.equals("p7m"))
					type = "application/pkcs7-mime";
				else if(strFileExt.equals("p7r"))
					type = "application/x-pkcs7-certreqresp";
				else if(strFileExt.equals("p7s"))
					type = "application/pkcs7-signature";
				else if(strFileExt.equals("pbm"))
					type = "image/x-portable-bitmap";
				else if(strFileExt.equals("pcast"))
					type = "application/x-podcast";
				else if(strFileExt.equals("pct"))
					type = "image/pict";
				else if(strFileExt.equals("pcx"))
					type = "application/octet-stream";
				else if(strFileExt.equals("pcz"))
					type = "application/octet-stream";
				else if(strFileExt.equals("pdf"))
					type = "application/pdf";
				else if(strFileExt.equals("pfb"))
					type = "application/octet-stream";
				else if(strFileExt.equals("pfm"))
					type = "application/octet-stream";
				else if(strFileExt.equals("pfx"))
					type = "application/x-pkcs12";
				else if(strFileExt.equals("pgm"))
					type = "image/x-portable-graymap";
				else if(strFileExt.equals("pic"))
					type = "image/pict";
				else if(strFileExt.equals("pict"))
					type = "image/pict";
				else if(strFileExt.equals("pkgdef"))
					type = "text/plain";
				else if(strFileExt.equals("pkgundef"))
					type = "text/plain";
				else if(strFileExt.equals("pko"))
					type = "application/vnd.ms-pki.pko";
				else if(strFileExt.equals("pls"))
					type = "audio/scpls";
				else if(strFileExt.equals("pma"))
					type = "application/x-perfmon";
				else if(strFileExt.equals("pmc"))
					type = "application/x-perfmon";
				else if(strFileExt.equals("pml"))
					type = "application/x-perfmon";
				else if(strFileExt.equals("pmr"))
					type = "application/x-perfmon";
				else if(strFileExt.equals("pmw"))
					type = "application/x-perfmon";
				else if(strFileExt.equals("png"))
					type = "image/png";
				else if(strFileExt.equals("pnm"))
					type = "image/x-portable-anymap";
				else if(strFileExt.equals("pnt"))
					type = "image/x-macpaint";
				else if(strFileExt.equals("pntg"))
					type = "image/x-macpaint";
				else if(strFileExt.equals("pnz"))
					type = "image/png";
				else if(strFileExt.equals("pot"))
					type = "application/vnd.ms-powerpoint";
				else if(strFileExt.equals("potm"))
					type = "application/vnd.ms-powerpoint.template.macroEnabled.12";
				else if(strFileExt.equals("potx"))
					type = "application/vnd.openxmlformats-officedocument.presentationml.template";
				else if(strFileExt.equals("ppa"))
					type = "application/vnd.ms-powerpoint";
				else if(strFileExt.equals("ppam"))
					type = "application/vnd.ms-powerpoint.addin.macroEnabled.12";
				else if(strFileExt.equals("ppm"))
					type = "image/x-portable-pixmap";
				else if(strFileExt.equals("pps"))
					type = "application/vnd.ms-powerpoint";
				else if(strFileExt.equals("ppsm"))
					type = "application/vnd.ms-powerpoint.slideshow.macroEnabled.12";
				else if(strFileExt.equals("ppsx"))
					type = "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
				else if(strFileExt.equals("ppt"))
					type = "application/vnd.ms-powerpoint";
				else if(strFileExt.equals("pptm"))
					type = "application/vnd.ms-powerpoint.presentation.macroEnabled.12";
				else if(strFileExt.equals("pptx"))
					type = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
				else if(strFileExt.equals("prf"))
					type = "application/pics-rules";
				else if(strFileExt.equals("prm"))
					type = "application/octet-stream";
				else if(strFileExt.equals("prx"))
					type = "application/octet-stream";
				else if(strFileExt.equals("ps"))
					type = "application/postscript";
				else if(strFileExt.equals("psc1"))
					type = "application/PowerShell";
				else if(strFileExt.equals("psd"))
					type = "application/octet-stream";
				else if(strFileExt.equals("psess"))
					type = "application/xml";
				else if(strFileExt.equals("psm"))
					type = "application/octet-stream";
				else if(strFileExt.equals("psp"))
					type = "application/octet-stream";
				else if(strFileExt.equals("pub"))
					type = "application/x-mspublisher";
				else if(strFileExt.equals("pwz"))
					type = "application/vnd.ms-powerpoint";
				else if(strFileExt.equals("qht"))
					type = "text/x-html-insertion";
				else if(strFileExt.equals("qhtm"))
					type = "text/x-html-insertion";
				else if(strFileExt.equals("qt"))
					type = "video/quicktime";
				else if(strFileExt.equals("qti"))
					type = "image/x-quicktime";
				else if(strFileExt.equals("qtif"))
					type = "image/x-quicktime";
				else if(strFileExt.equals("qtl"))
					type = "application/x-quicktimeplayer";
				else if(strFileExt.equals("qxd"))
					type = "application/octet-stream";
				else if(strFileExt.equals("ra"))
					type = "audio/x-pn-realaudio";
				else if(strFileExt.equals("ram"))
					type = "audio/x-pn-realaudio";
				else if(strFileExt.equals("rar"))
					type = "application/octet-stream";
				else if(strFileExt.equals("ras"))
					type = "image/x-cmu-raster";
				else if(strFileExt.equals("rat"))
					type = "application/rat-file";
				else if(strFileExt.equals("rc"))
					type = "text/plain";
				else if(strFileExt.equals("rc2"))
					type = "text/plain";
				else if(strFileExt.equals("rct"))
					type = "text/plain";
				else if(strFileExt.equals("rdlc"))
					type = "application/xml";
				else if(strFileExt.equals("resx"))
					type = "application/xml";
				else if(strFileExt.equals("rf"))
					type = "image/vnd.rn-realflash";
				else if(strFileExt.equals("rgb"))
					type = "image/x-rgb";
				else if(strFileExt.equals("rgs"))
					type = "text/plain";
				else if(strFileExt.equals("rm"))
					type = "application/vnd.rn-realmedia";
				else if(strFileExt.equals("rmi"))
					type = "audio/mid";
				else if(strFileExt.equals("rmp"))
					type = "application/vnd.rn-rn_music_package";
				else if(strFileExt.equals("roff"))
					type = "application/x-troff";
				else if(strFileExt.equals("rpm"))
					type = "audio/x-pn-realaudio-plugin";
				else if(strFileExt.equals("rqy"))
					type = "text/x-ms-rqy";
				else if(strFileExt.equals("rtf"))
					type = "application/rtf";
				else if(strFileExt.equals("rtx"))
					type = "text/richtext";
				else if(strFileExt.equals("ruleset"))
					type = "application/xml";
				else if(strFileExt.equals("s"))
					type = "text/plain";
				else if(strFileExt.equals("safariextz"))
					type = "application/x-safari-safariextz";
				else if(strFileExt.equals("scd"))
					type = "application/x-msschedule";
				else if(strFileExt.equals("sct"))
					type = "text/scriptlet";
				else if(strFileExt.equals("sd2"))
					type = "audio/x-sd2";
				else if(strFileExt.equals("sdp"))
					type = "application/sdp";
				else if(strFileExt.equals("sea"))
					type = "application/octet-stream";
				else if(strFileExt.equals("searchConnector-ms"))
					type = "application/windows-search-connector+xml";
				else if(strFileExt.equals("setpay"))
					type = "application/set-payment-initiation";
				else if(strFileExt.equals("setreg"))
					type = "application/set-registration-initiation";
				else if(strFileExt.equals("settings"))
					type = "application/xml";
				else if(strFileExt.equals("sgimb"))
					type = "application/x-sgimb";
				else if(strFileExt.equals("sgml"))
					type = "text/sgml";
				else if(strFileExt.equals("sh"))
					type = "application/x-sh";
				else if(strFileExt.equals("shar"))
					type = "application/x-shar";
				else if(strFileExt.equals("shtml"))
					type = "text/html";
				else if(strFileExt.equals("sit"))
					type = "application/x-stuffit";
				else if(strFileExt.equals("sitemap"))
					type = "application/xml";
				else if(strFileExt.equals("skin"))
					type = "application/xml";
				else if(strFileExt.equals("sldm"))
					type = "application/vnd.ms-powerpoint.slide.macroEnabled.12";
				else if(strFileExt.equals("sldx"))
					type = "application/vnd.openxmlformats-officedocument.presentationml.slide";
				else if(strFileExt.equals("slk"))
					type = "application/vnd.ms-excel";
				else if(strFileExt.equals("sln"))
					type = "text/plain";
				else if(strFileExt.equals("slupkg-ms"))
					type = "application/x-ms-license";
				else if(strFileExt.equals("smd"))
					type = "audio/x-smd";
				else if(strFileExt.equals("smi"))
					type = "application/octet-stream";
				else if(strFileExt.equals("smx"))
					type = "audio/x-smd";
				else if(strFileExt.equals("smz"))
					type = "audio/x-smd";
				else if(strFileExt.equals("snd"))
					type = "audio/basic";
				else if(strFileExt.equals("snippet"))
					type = "application/xml";
				else if(strFileExt.equals("snp"))
					type = "application/octet-stream";
				else if(strFileExt.equals("sol"))
					type = "text/plain";
				else if(strFileExt.equals("sor"))
					type = "text/plain";
				else if(strFileExt.equals("spc"))
					type = "application/x-pkcs7-certificates";
				else if(strFileExt.equals("spl"))
					type = "application/futuresplash";
				else if(strFileExt.equals("src"))
					type = "application/x-wais-source";
				else if(strFileExt.equals("srf"))
					type = "text/plain";
				else if(strFileExt.equals("SSISDeploymentManifest"))
					type = "text/xml";
				else if(strFileExt.equals("ssm"))
					type = "application/streamingmedia";
				else if(strFileExt.equals("sst"))
					type = "application/vnd.ms-pki.certstore";
				else if(strFileExt.equals("stl"))
					type = "application/vnd.ms-pki.stl";
				else if(strFileExt.equals("sv4cpio"))
					type = "application/x-sv4cpio";
				else if(strFileExt.equals("sv4crc"))
					type = "application/x-sv4crc";
				else if(strFileExt.equals("svc"))
					type = "application/xml";
				else if(strFileExt.equals("swf"))
					type = "application/x-shockwave-flash";
				else if(strFileExt.equals("t"))
					type = "application/x-troff";
				else if(strFileExt.equals("tar"))
					type = "application/x-tar";
				else if(strFileExt.equals("tcl"))
					type = "application/x-tcl";
				else if(strFileExt.equals("testrunconfig"))
					type = "application/xml";
				else if(strFileExt.equals("testsettings"))
					type = "application/xml";
				else if(strFileExt.equals("tex"))
					type = "application/x-tex";
				else if(strFileExt.equals("texi"))
					type = "application/x-texinfo";
				else if(strFileExt.equals("texinfo"))
					type = "application/x-texinfo";
				else if(strFileExt.equals("tgz"))
					type = "application/x-compressed";
				else if(strFileExt.equals("thmx"))
					type = "application/vnd.ms-officetheme";
				else if(strFileExt.equals("thn"))
					type = "application/octet-stream";
				else if(strFileExt.equals("tif"))
					type = "image/tiff";
				else if(strFileExt.equals("tiff"))
					type = "image/tiff";
				else if(strFileExt.equals("tlh"))
					type = "text/plain";
				else if(strFileExt.equals("tli"))
					type = "text/plain";
				else if(strFileExt.equals("toc"))
					type = "application/octet-stream";
				else if(strFileExt.equals("tr"))
					type = "application/x-troff";
				else if(strFileExt.equals("trm"))
					type = "application/x-msterminal";
				else if(strFileExt.equals("trx"))
					type = "application/xml";
				else if(strFileExt.equals("ts"))
					type = "video/vnd.dlna.mpeg-tts";
				else if(strFileExt.equals("tsv"))
					type = "text/tab-separated-values";
				else if(strFileExt.equals("ttf"))
					type = "application/octet-stream";
				else if(strFileExt.equals("tts"))
					type = "video/vnd.dlna.mpeg-tts";
				else if(strFileExt.equals("txt"))
					type = "text/plain";
				else if(strFileExt.equals("u32"))
					type = "application/octet-stream";
				else if(strFileExt.equals("uls"))
					type = "text/iuls";
				else if(strFileExt.equals("user"))
					type = "text/plain";
				else if(strFileExt.equals("ustar"))
					type = "application/x-ustar";
				else if(strFileExt.equals("vb"))
					type = "text/plain";
				else if(strFileExt.equals("vbdproj"))
					type = "text/plain";
				else if(strFileExt.equals("vbk"))
					type = "video/mpeg";
				else if(strFileExt.equals("vbproj"))
					type = "text/plain";
				else if(strFileExt.equals("vbs"))
					type = "text/vbscript";
				else if(strFileExt.equals("vcf"))
					type = "text/x-vcard";
				else if(strFileExt.equals("vcproj"))
					type = "Application/xml";
				else if(strFileExt.equals("vcs"))
					type = "text/plain";
				else if(strFileExt.equals("vcxproj"))
					type = "Application/xml";
				else if(strFileExt.equals("vddproj"))
					type = "text/plain";
				else if(strFileExt.equals("vdp"))
					type = "text/plain";
				else if(strFileExt.equals("vdproj"))
					type = "text/plain";
				else if(strFileExt.equals("vdx"))
					type = "application/vnd.ms-visio.viewer";
				else if(strFileExt.equals("vml"))
					type = "text/xml";
				else if(strFileExt.equals("vscontent"))
					type = "application/xml";
				else if(strFileExt.equals("vsct"))
					type = "text/xml";
				else if(strFileExt.equals("vsd"))
					type = "application/vnd.visio";
				else if(strFileExt.equals("vsi"))
					type = "application/ms-vsi";
				else if(strFileExt.equals("vsix"))
					type = "application/vsix";
				else if(strFileExt.equals("vsixlangpack"))
					type = "text/xml";
				else if(strFileExt.equals("vsixmanifest"))
					type = "text/xml";
				else if(strFileExt.equals("vsmdi"))
					type = "application/xml";
				else if(strFileExt.equals("vspscc"))
					type = "text/plain";
				else if(strFileExt.equals("vss"))
					type = "application/vnd.visio";
				else if(strFileExt.equals("vsscc"))
					type = "text/plain";
				else if(strFileExt.equals("vssettings"))
					type = "text/xml";
				else if(strFileExt.equals("vssscc"))
					type = "text/plain";
				else if(strFileExt.equals("vst"))
					type = "application/vnd.visio";
				else if(strFileExt.equals("vstemplate"))
					type = "text/xml";
				else if(strFileExt.equals("vsto"))
					type = "application/x-ms-vsto";
				else if(strFileExt.equals("vsw"))
					type = "application/vnd.visio";
				else if(strFileExt.equals("vsx"))
					type = "application/vnd.visio";
				else if(strFileExt.equals("vtx"))
					type = "application/vnd.visio";
				else if(strFileExt.equals("wav"))
					type = "audio/wav";
				else if(strFileExt.equals("wave"))
					type = "audio/wav";
				else if(strFileExt.equals("wax"))
					type = "audio/x-ms-wax";
				else if(strFileExt.equals("wbk"))
					type = "application/msword";
				else if(strFileExt.equals("wbmp"))
					type = "image/vnd.wap.wbmp";
				else if(strFileExt.equals("wcm"))
					type = "application/vnd.ms-works";
				else if(strFileExt.equals("wdb"))
					type = "application/vnd.ms-works";
				else if(strFileExt.equals("wdp"))
					type = "image/vnd.ms-photo";
				else if(strFileExt.equals("webarchive"))
					type = "application/x-safari-webarchive";
				else if(strFileExt.equals("webtest"))
					type = "application/xml";
				else if(strFileExt.equals("wiq"))
					type = "application/xml";
				else if(strFileExt.equals("wiz"))
					type = "application/msword";
				else if(strFileExt.equals("wks"))
					type = "application/vnd.ms-works";
				else if(strFileExt.equals("WLMP"))
					type = "application/wlmoviemaker";
				else if(strFileExt.equals("wlpginstall"))
					type = "application/x-wlpg-detect";
				else if(strFileExt.equals("wlpginstall3"))
					type = "application/x-wlpg3-detect";
				else if(strFileExt.equals("wm"))
					type = "video/x-ms-wm";
				else if(strFileExt.equals("wma"))
					type = "audio/x-ms-wma";
				else if(strFileExt.equals("wmd"))
					type = "application/x-ms-wmd";
				else if(strFileExt.equals("wmf"))
					type = "application/x-msmetafile";
				else if(strFileExt.equals("wml"))
					type = "text/vnd.wap.wml";
				else if(strFileExt.equals("wmlc"))
					type = "application/vnd.wap.wmlc";
				else if(strFileExt.equals("wmls"))
					type = "text/vnd.wap.wmlscript";
				else if(strFileExt.equals("wmlsc"))
					type = "application/vnd.wap.wmlscriptc";
				else if(strFileExt.equals("wmp"))
					type = "video/x-ms-wmp";
				else if(strFileExt.equals("wmv"))
					type = "video/x-ms-wmv";
				else if(strFileExt.equals("wmx"))
					type = "video/x-ms-wmx";
				else if(strFileExt.equals("wmz"))
					type = "application/x-ms-wmz";
				else if(strFileExt.equals("wpl"))
					type = "application/vnd.ms-wpl";
				else if(strFileExt.equals("wps"))
					type = "application/vnd.ms-works";
				else if(strFileExt.equals("wri"))
					type = "application/x-mswrite";
				else if(strFileExt.equals("wrl"))
					type = "x-world/x-vrml";
				else if(strFileExt.equals("wrz"))
					type = "x-world/x-vrml";
				else if(strFileExt.equals("wsc"))
					type = "text/scriptlet";
				else if(strFileExt.equals("wsdl"))
					type = "text/xml";
				else if(strFileExt.equals("wvx"))
					type = "video/x-ms-wvx";
				else if(strFileExt.equals("x"))
					type = "application/directx";
				else if(strFileExt.equals("xaf"))
					type = "x-world/x-vrml";
				else if(strFileExt.equals("xaml"))
					type = "application/xaml+xml";
				else if(strFileExt.equals("xap"))
					type = "application/x-silverlight-app";
				else if(strFileExt.equals("xbap"))
					type = "application/x-ms-xbap";
				else if(strFileExt.equals("xbm"))
					type = "image/x-xbitmap";
				else if(strFileExt.equals("xdr"))
					type = "text/plain";
				else if(strFileExt.equals("xht"))
					type = "application/xhtml+xml";
				else if(strFileExt.equals("xhtml"))
					type = "application/xhtml+xml";
				else if(strFileExt.equals("xla"))
					type = "application/vnd.ms-excel";
				else if(strFileExt.equals("xlam"))
					type = "application/vnd.ms-excel.addin.macroEnabled.12";
				else if(strFileExt.equals("xlc"))
					type = "application/vnd.ms-excel";
				else if(strFileExt.equals("xld"))
					type = "application/vnd.ms-excel";
				else if(strFileExt.equals("xlk"))
					type = "application/vnd.ms-excel";
				else if(strFileExt.equals("xll"))
					type = "application/vnd.ms-excel";
				else if(strFileExt.equals("xlm"))
					type = "application/vnd.ms-excel";
				else if(strFileExt.equals("xls"))
					type = "application/vnd.ms-excel";
				else if(strFileExt.equals("xlsb"))
					type = "application/vnd.ms-excel.sheet.binary.macroEnabled.12";
				else if(strFileExt.equals("xlsm"))
					type = "application/vnd.ms-excel.sheet.macroEnabled.12";
				else if(strFileExt.equals("xlsx"))
					type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
				else if(strFileExt.equals("xlt"))
					type = "application/vnd.ms-excel";
				else if(strFileExt.equals("xltm"))
					type = "application/vnd.ms-excel.template.macroEnabled.12";
				else if(strFileExt.equals("xltx"))
					type = "application/vnd.openxmlformats-officedocument.spreadsheetml.template";
				else if(strFileExt.equals("xlw"))
					type = "application/vnd.ms-excel";
				else if(strFileExt.equals("xml"))
					type = "text/xml";
				else if(strFileExt.equals("xmta"))
					type = "application/xml";
				else if(strFileExt.equals("xof"))
					type = "x-world/x-vrml";
				else if(strFileExt.equals("XOML"))
					type = "text/plain";
				else if(strFileExt.equals("xpm"))
					type = "image/x-xpixmap";
				else if(strFileExt.equals("xps"))
					type = "application/vnd.ms-xpsdocument";
				else if(strFileExt.equals("xrm-ms"))
					type = "text/xml";
				else if(strFileExt.equals("xsc"))
					type = "application/xml";
				else if(strFileExt.equals("xsd"))
					type = "text/xml";
				else if(strFileExt.equals("xsf"))
					type = "text/xml";
				else if(strFileExt.equals("xsl"))
					type = "text/xml";
				else if(strFileExt.equals("xslt"))
					type = "text/xml";
				else if(strFileExt.equals("xsn"))
					type = "application/octet-stream";
				else if(strFileExt.equals("xss"))
					type = "application/xml";
				else if(strFileExt.equals("xtp"))
					type = "application/octet-stream";
				else if(strFileExt.equals("xwd"))
					type = "image/x-xwindowdump";
				else if(strFileExt.equals("z"))
					type = "application/x-compress";
				else if(strFileExt.equals("zip"))
					type = "application/x-zip-compressed";
				else
					type = "application/octet-stream";
			}
		}
		catch(Exception e)
		{
			// on failure, the type found so far is returned
		}

		// Returns null only when an exception is thrown while type is still null, that is, before
		// the platform lookup has produced a value. If the table is reached without an exception,
		// every path assigns a value, because the final else sets "application/octet-stream". If
		// getFileExtension returns null, the first equals call throws a NullPointerException. The
		// catch block then returns whatever the platform map gave, which is null or
		// "application/octet-stream". Callers that need a non-null type must handle the null case
		// themselves.
		return type;
	}


	/*
	 * Builds a zip archive in the temp folder from local, SMB or http sources and returns its size.
	 * Duplicate file names inside the archive are renamed by the k16 rule.
	 */
	protected static long compressionFiles(EventClass pEvent, HttpServletRequest pRequest, SettingVo pSettingVo,
			HashMap<String, Object> pParameter, String[] pFilePath, InputStream[] pFileStream, String[] pFileOriginalName,
			String[] pHttpHeader) throws Exception {

		boolean bNtlmUse = pSettingVo.getNtlmUse();
		NtlmPasswordAuthentication ntlmAuth = pSettingVo.getNtlmAuth();
		String k12_strGuid = (String) pParameter.get("k12");
		// k12 names both a folder and the archive inside it, so it must be a single path part with
		// no slash, backslash, NUL, "." or "..". A null k12 passes this check.
		if(!isSingleNameComponent(k12_strGuid)) {
			throw new Exception("Invalid k12 value.");
		}
		String strTempPath = pSettingVo.getTempPath();
		// Example: temp "/t", path char "/" and k12 "g1" give the folder "/t/g1" and, a few lines
		// below, the archive "/t/g1/g1.zip".
		String strZipFilePath = strTempPath + pSettingVo.getPathChar() + k12_strGuid;
		
		if(bNtlmUse){					
			SmbFile file = new SmbFile(strZipFilePath, ntlmAuth);
			//폴더가 없다면 생성한다.
			if(!RaonFileUtils.getExist(file)){
				RaonFileUtils.execMakeFolder(file);
			}
		} else {
			File file = new File(strZipFilePath);
			//폴더가 없다면 생성한다.
			if(!RaonFileUtils.getExist(file)){
				RaonFileUtils.execMakeFolder(file);
			}
		}
		
		strZipFilePath += pSettingVo.getPathChar() + k12_strGuid + ".zip";
		
		int iFileLength = 0;
		// With no streams, the path array sets the count. The arrays are read by index in step
		// with pFileOriginalName.
		if(pFileStream == null)
			iFileLength = pFilePath.length;
		else
			iFileLength = pFileStream.length;
		
		//압축시 동일파일명 다중처리
		String k16_strFileNameRuleEx = (String) pParameter.get("k16");
		boolean sameFileNameFlag = false;
		// Runs from the last name to the first and rewrites pFileOriginalName in place, so a name
		// renamed here is what earlier entries are compared against. Forward slashes become
		// backslashes before folder and name are split. Example: two "a.txt" entries with rule "i"
		// end as "a.txt" and "a (1).txt", with the later entry renamed.
		for(int i = iFileLength -1; i >= 0; i--){
			String strFileOriginalName = getBackslashReplace(pFileOriginalName[i]);
			pFileOriginalName[i] = strFileOriginalName;

			String strFileFolderPath = "";
			if(strFileOriginalName.indexOf("\\") > -1) {
				strFileFolderPath = strFileOriginalName.substring(0, strFileOriginalName.lastIndexOf('\\') + 1);
				strFileOriginalName = strFileOriginalName.substring(strFileOriginalName.lastIndexOf('\\') + 1);
			}

			String sTempSubFix = "";
			sameFileNameFlag = false;
			for(int j = iFileLength -1; j >= 0; j--){
				if(i != j) {
					// Folder and name are compared together, so equal names in different folders
					// do not clash.
					if(new StringBuilder(strFileFolderPath).append(strFileOriginalName).toString().equals(pFileOriginalName[j])) {
						sameFileNameFlag = true;
						break;
					}
				}
			}
			
			if(sameFileNameFlag){
				if(!RaonUtils.getNullOrEmpty(k16_strFileNameRuleEx)) {
					String sBaseFilename = RaonUtils.getFileNameOnly(strFileOriginalName);
					String sExtension = RaonUtils.getFileExtensionEx(strFileOriginalName);
					
					// Rule "i" tries " (1)", " (2)" and so on until the name is unique in the
					// list. A rule containing "i" has every "i" replaced by the counter. Any other
					// rule is appended once more on each try.
					if(k16_strFileNameRuleEx.equals("i")){
						int iTempSubFix = 0;
						do{
							iTempSubFix++;
							sTempSubFix = new StringBuilder(" (").append(iTempSubFix).append(")").toString();
							strFileOriginalName = sBaseFilename + sTempSubFix + sExtension;
							sameFileNameFlag = false;
							for(int j = iFileLength -1; j >= 0; j--){ 
								if(i != j) {
									if(new StringBuilder(strFileFolderPath).append(strFileOriginalName).toString().equals(pFileOriginalName[j])) {
										sameFileNameFlag = true;
										break;
									}
								}
							}
						} while(sameFileNameFlag);
						
						pFileOriginalName[i] = new StringBuilder(strFileFolderPath).append(strFileOriginalName).toString();
					} else if(k16_strFileNameRuleEx.indexOf("i") > -1){
						int iTempSubFix = 0;
						do{
							iTempSubFix++;
							sTempSubFix = k16_strFileNameRuleEx.replace("i", Integer.toString(iTempSubFix));
							strFileOriginalName = sBaseFilename + sTempSubFix + sExtension;
							sameFileNameFlag = false;
							for(int j = iFileLength -1; j >= 0; j--){ 
								if(i != j) {
									if(new StringBuilder(strFileFolderPath).append(strFileOriginalName).toString().equals(pFileOriginalName[j])) {
										sameFileNameFlag = true;
										break;
									}
								}
							}
						} while(sameFileNameFlag);
						
						pFileOriginalName[i] = new StringBuilder(strFileFolderPath).append(strFileOriginalName).toString();
					} else {
						do{
							sTempSubFix += k16_strFileNameRuleEx;
							strFileOriginalName = sBaseFilename + sTempSubFix + sExtension;
							sameFileNameFlag = false;
							for(int j = iFileLength -1; j >= 0; j--){ 
								if(i != j) {
									if(new StringBuilder(strFileFolderPath).append(strFileOriginalName).toString().equals(pFileOriginalName[j])) {
										sameFileNameFlag = true;
										break;
									}
								}
							}
						} while(sameFileNameFlag);
						
						pFileOriginalName[i] = new StringBuilder(strFileFolderPath).append(strFileOriginalName).toString();
					}
				} else {
					// Without a rule, a generated key and "_" go in front of the name, with no
					// second check for clashes.
					sTempSubFix = RaonUtils.generateUniqueKey(false, true);
					pFileOriginalName[i] = new StringBuilder(strFileFolderPath).append(sTempSubFix).append("_").append(strFileOriginalName).toString();
				}
			}
		} //for			
			
		boolean bUseHighCompressionRatio = pSettingVo.getUseHighCompressionRatio();
		ZipFile zipFile = null;
		ZipOutputStream zipOutputStream = null;
		SmbFileOutputStream sfos = null;
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(CompressionMethod.DEFLATE);
		// The setting only chooses between ULTRA and NO_COMPRESSION; both use the DEFLATE method.
		if(bUseHighCompressionRatio)
			parameters.setCompressionLevel(CompressionLevel.ULTRA);
		else
			parameters.setCompressionLevel(CompressionLevel.NO_COMPRESSION);
		
		//Server 압축 암호설정
		String strZipFilePassword = pSettingVo.getZipFilePassword();
		//client zip 압축 암호설정
		String k50_clientZipPassword = (String) pParameter.get("k50");
		//클라이언트에서 zip 암호가 넘어온 경우 클라이언트 값을 우선한다.
		if(!RaonUtils.getNullOrEmpty(k50_clientZipPassword)) {
			strZipFilePassword = k50_clientZipPassword;
		}

		if(!RaonUtils.getNullOrEmpty(strZipFilePassword)){
			//암호 세팅이된 경우
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
		}

		//SMB
		if(bNtlmUse){
			// SMB targets are written through a zip4j stream over an SMB output stream. Local
			// targets use zip4j's ZipFile, which adds each entry to the archive file as addStream
			// is called.
			sfos = new SmbFileOutputStream(new SmbFile(strZipFilePath, ntlmAuth));
			
			if(!RaonUtils.getNullOrEmpty(strZipFilePassword)){
				zipOutputStream = new ZipOutputStream(sfos, strZipFilePassword.toCharArray());
			} else {
				zipOutputStream = new ZipOutputStream(sfos);
			}
		} else {
			if(!RaonUtils.getNullOrEmpty(strZipFilePassword)){
				zipFile = new ZipFile(strZipFilePath, strZipFilePassword.toCharArray());
			} else {
				zipFile = new ZipFile(strZipFilePath);
			}
		}
			
		for (int i = 0; i < iFileLength; i++) {
			// An empty path marks a deleted file. An empty entry named after the original plus "
			// (Deleted)" is added in its place.
			if(pFileStream == null && pFilePath[i].equals("")) {
				//삭제된 파일은 zip 안에 표시만 한다.
				String strFileOriginalName = new StringBuilder(pFileOriginalName[i]).append(" (Deleted)").toString();
				parameters.setFileNameInZip(strFileOriginalName);
				
				if(bNtlmUse){
					zipOutputStream.putNextEntry(parameters);
					zipOutputStream.closeEntry();
				} else {
					zipFile.addStream(new ByteArrayInputStream("".getBytes()), parameters);
				}
			} else {
				parameters.setFileNameInZip(pFileOriginalName[i]);
				
				if(bNtlmUse){
					zipOutputStream.putNextEntry(parameters);
					
					byte[] buffer = new byte[StaticVariables.iBufferSize];
					BufferedInputStream bis = null;
					InputStream is = null;
					HttpURLConnection con = null;
					
					try {
						if(pFileStream != null)
							is = pFileStream[i];
						else {
							if(pFilePath[i].toLowerCase().startsWith("http")) {
								String strUrlAddress = getUrlEncoding(pFilePath[i]);
								URL url = new URL(strUrlAddress);
								logExec(pEvent, pSettingVo, "INFO", "strUrlAddress : " + strUrlAddress);

								con = (HttpURLConnection) url.openConnection();
								//https 프로토콜일 경우 인증서를 무시하는 기능
								if(pSettingVo.getUseExternalDownloadIgnoreSSL()) {
									if(url.getProtocol().equals("https")) {
										ignoreSsl(con);
									}
								}
		
								//외부다운로드 쿠키 설정
								if(pSettingVo.getExternalFileBasicCookieSetting()) {
									String strCookieValue = getCookieValue(pRequest);
									con.addRequestProperty("Cookie", strCookieValue);				
								}
								
								//http header정보 추가하기
								if(pHttpHeader != null){
									int pHttpHeaderLength = pHttpHeader.length;
									for (int j = 0; j < pHttpHeaderLength; j++) {
										String[] spHttpHeaderValue =  pHttpHeader[j].split(StaticVariables.strBackspace);
										con.addRequestProperty(spHttpHeaderValue[0], spHttpHeaderValue[1]);	
									}
								}
								
								//설정된 http header 추가하기
								HashMap hmAddHttpHeader = pSettingVo.getAddHttpHeader();
								
								if(hmAddHttpHeader != null){
									Iterator key = hmAddHttpHeader.keySet().iterator();
									while (key.hasNext()) {
										String strAddHttpHeaderKey = (String) key.next();
										String strAddHttpHeaderValue = (String) hmAddHttpHeader.get(strAddHttpHeaderKey);
										
										con.addRequestProperty(strAddHttpHeaderKey, strAddHttpHeaderValue);
									}
								}
							
								System.setProperty( "sun.net.client.defaultConnectTimeout", "30000" );
								System.setProperty( "sun.net.client.defaultReadTimeout", "30000" );
																	
								is = con.getInputStream();
							} else {
								is = new SmbFileInputStream(new SmbFile(pFilePath[i], ntlmAuth));
							}
						}
			
						bis = new BufferedInputStream(is);
						
						int iReadBytes = 0;
						while ((iReadBytes = bis.read(buffer)) != -1) {
							zipOutputStream.write(buffer, 0, iReadBytes);
						}			
					} finally {
						if(bis != null)
							bis.close();
						if(is != null)
							is.close();
						if(con != null)
							con.getInputStream().close();
						if (con != null)
							con.disconnect();
					
						// closeEntry runs in the finally block, so the entry is closed even after
						// a read failure, before the exception leaves the method.
						zipOutputStream.closeEntry();
						
						buffer = null;
					}
				} else {
					if(pFileStream != null)
						zipFile.addStream(pFileStream[i], parameters);
					else {						
						String strFilePath = pFilePath[i];
						
						if(strFilePath.toLowerCase().startsWith("http")) {
							HttpURLConnection con = null;
							try {		
								String strUrlAddress = getUrlEncoding(strFilePath);
								URL url = new URL(strUrlAddress);
								logExec(pEvent, pSettingVo, "INFO", "strUrlAddress : " + strUrlAddress);

								con = (HttpURLConnection) url.openConnection();
								//https 프로토콜일 경우 인증서를 무시하는 기능
								if(pSettingVo.getUseExternalDownloadIgnoreSSL()) {
									if(url.getProtocol().equals("https")) {
										ignoreSsl(con);
									}
								}
								
								//외부다운로드 쿠키 설정
								if(pSettingVo.getExternalFileBasicCookieSetting()) {
									String strCookieValue = getCookieValue(pRequest);
									con.addRequestProperty("Cookie", strCookieValue);		
								}
									
								//http header정보 추가하기
								if(pHttpHeader != null){
									int pHttpHeaderLength = pHttpHeader.length;
									for (int j = 0; j < pHttpHeaderLength; j++) {
										String[] spHttpHeaderValue =  pHttpHeader[j].split(StaticVariables.strBackspace);
										con.addRequestProperty(spHttpHeaderValue[0], spHttpHeaderValue[1]);								
									}
								}
								
								//설정된 http header 추가하기
								HashMap hmAddHttpHeader = pSettingVo.getAddHttpHeader();
								
								if(hmAddHttpHeader != null){
									Iterator key = hmAddHttpHeader.keySet().iterator();
									while (key.hasNext()) {
										String strAddHttpHeaderKey = (String) key.next();
										String strAddHttpHeaderValue = (String) hmAddHttpHeader.get(strAddHttpHeaderKey);
										
										con.addRequestProperty(strAddHttpHeaderKey, strAddHttpHeaderValue);
									}
								}
								
								System.setProperty( "sun.net.client.defaultConnectTimeout", "30000" );
								System.setProperty( "sun.net.client.defaultReadTimeout", "30000" );
															
								zipFile.addStream(con.getInputStream(), parameters);
								
							} catch (Exception ex) {
								throw new Exception(ex.toString());
							} finally {
								if(con != null) {
									con.getInputStream().close();
									con.disconnect();
								}
							}
						} else {
							FileInputStream fisZip = new FileInputStream(strFilePath);
							try {
								zipFile.addStream(fisZip, parameters);
							} finally {
								fisZip.close();
							}
						}			
					}
				}			
			}
		} //for	
		
		if(bNtlmUse){
			// the zip stream writes its central directory on close, so it is closed before the SMB stream
			zipOutputStream.close();
			sfos.close();
			
			// The result is the size of the finished archive, read back from SMB or disk.
			return RaonFileUtils.getSize(new SmbFile(strZipFilePath, ntlmAuth));
		} else {
			zipFile.setComment("This zip was created from K Upload.");
						
			return RaonFileUtils.getSize(new File(strZipFilePath));
		}
	}

	// True when the name has no "/", "\" or NUL character and is not "." or "..". Null returns
	// true, so callers that need a value have to check for it themselves.
	private static boolean isSingleNameComponent(String strName) {
		if(strName == null) {
			return true;
		}
		return strName.indexOf('/') < 0 && strName.indexOf('\\') < 0 && strName.indexOf('\0') < 0
				&& !strName.equals(".") && !strName.equals("..");
	}


	/**
	 * Zip아카이브 파일을 클라이언트에게 전송합니다.
	 * 
	 * @param pEvent
	 * @param pRequest
	 * @param pResponse
	 * @param pApplication
	 * @param pSettingVo
	 * @param pParameter
	 * @param pFilePath
	 * @param pFileStream
	 * @param pCustomValue
	 * @param pFileOriginalName
	 * @param pZipFileName
	 * @param pFileStreamLength
	 * @param pHttpHeader
	 * @throws Exception
	 */
	protected static void sendZipFileToClient(EventClass pEvent, HttpServletRequest pRequest, HttpServletResponse pResponse, ServletContext pApplication, SettingVo pSettingVo, HashMap<String, Object> pParameter, String[] pFilePath, InputStream[] pFileStream, String[] pCustomValue, String[] pFileOriginalName, String pZipFileName, String[] pFileStreamLength, String[] pHttpHeader) throws Exception {

		// Builds the zip as it streams it straight into the response, so no archive file is
		// written. Duplicate names are renamed as in compressionFiles. Every source is opened
		// before the first entry is written. The custom length header gives the sum of the source
		// sizes, not the zip size. html5 progress and the final state are stored by GUID as in
		// sendFileToClient.
		boolean bNtlmUse = pSettingVo.getNtlmUse();
		NtlmPasswordAuthentication ntlmAuth = pSettingVo.getNtlmAuth();

		String strTempPath = pSettingVo.getTempPath();
		String strRuntimes = pSettingVo.getRuntimes();

		String k12_strGuid = (String) pParameter.get("k12");

		int iFileLength = 0;

		if (pFileStream == null) {
			iFileLength = pFilePath.length;
		} else {
			iFileLength = pFileStream.length;
		}

		// =============================================================================================

		String k16_strFileNameRuleEx = (String) pParameter.get("k16");

		for (int i = iFileLength - 1; i >= 0; i--) {

			// 백슬래시 문자를 치환한 뒤 폴더 경로와 파일명을 분리한다.
			String strFileOriginalName = getBackslashReplace(pFileOriginalName[i]);
			pFileOriginalName[i] = strFileOriginalName;

			String strFileFolderPath = "";
			if (strFileOriginalName.indexOf("\\") > -1) {
				strFileFolderPath = strFileOriginalName.substring(0, strFileOriginalName.lastIndexOf('\\') + 1);
				strFileOriginalName = strFileOriginalName.substring(strFileOriginalName.lastIndexOf('\\') + 1);
			}

			String sTempSubFix = "";

			// k16 : 동일파일명이 존재할시 파일명 변경 규칙
			boolean bSameFileNameFlag = false;
			for (int j = iFileLength - 1; j >= 0; j--) {
				if (i != j) {
					if ((strFileFolderPath + strFileOriginalName).equals(pFileOriginalName[j])) {
						bSameFileNameFlag = true;
						break;
					}
				}
			}

			if (bSameFileNameFlag) {
				if (RaonUtils.getNullOrEmpty(k16_strFileNameRuleEx)) {
					sTempSubFix = RaonUtils.generateUniqueKey(false, true);
					// Without a rule, a generated key and "_" go in front of the name, with no
					// second check for clashes.
					pFileOriginalName[i] = strFileFolderPath + sTempSubFix + "_" + strFileOriginalName;
				} else {
					String sBaseFilename = RaonUtils.getFileNameOnly(strFileOriginalName);
					String sExtension = RaonUtils.getFileExtensionEx(strFileOriginalName);

					int iTempSubFix = 0;

					if (k16_strFileNameRuleEx.equals("i")) {
						do {
							iTempSubFix = iTempSubFix + 1;
							sTempSubFix = " (" + iTempSubFix + ")";
							strFileOriginalName = sBaseFilename + sTempSubFix + sExtension;

							bSameFileNameFlag = false;
							for (int j = iFileLength - 1; j >= 0; j--) {
								if (i != j) {
									if ((strFileFolderPath + strFileOriginalName).equals(pFileOriginalName[j])) {
										bSameFileNameFlag = true;
										break;
									}
								}
							}
						} while (bSameFileNameFlag);

						pFileOriginalName[i] = strFileFolderPath + strFileOriginalName;
					} else if (k16_strFileNameRuleEx.indexOf("i") > -1) {
						do {
							iTempSubFix = iTempSubFix + 1;
							sTempSubFix = k16_strFileNameRuleEx.replace("i", Integer.toString(iTempSubFix));
							strFileOriginalName = sBaseFilename + sTempSubFix + sExtension;

							bSameFileNameFlag = false;

							for (int j = iFileLength - 1; j >= 0; j--) {
								if (i != j) {
									if ((strFileFolderPath + strFileOriginalName).equals(pFileOriginalName[j])) {
										bSameFileNameFlag = true;
										break;
									}
								}
							}

						} while (bSameFileNameFlag);

						pFileOriginalName[i] = strFileFolderPath + strFileOriginalName;
					} else {
						do {
							sTempSubFix = sTempSubFix + k16_strFileNameRuleEx;
							strFileOriginalName = sBaseFilename + sTempSubFix + sExtension;

							bSameFileNameFlag = false;
							for (int j = iFileLength - 1; j >= 0; j--) {
								if (i != j) {
									if ((strFileFolderPath + strFileOriginalName).equals(pFileOriginalName[j])) {
										bSameFileNameFlag = true;
										break;
									}
								}
							}
						} while (bSameFileNameFlag);

						pFileOriginalName[i] = strFileFolderPath + strFileOriginalName;
					}
				}
			}
		}

		// =============================================================================================

		pResponse.setContentType("charset=UTF-8");
		String strUserAgent = pRequest.getHeader("User-Agent");
		if (strUserAgent != null) {
			strUserAgent = strUserAgent.toLowerCase();
		}
		if (strUserAgent != null && (strUserAgent.indexOf("chrome") < 0 || (strUserAgent.indexOf("mac os") >= 0 && strUserAgent.indexOf("safari") >= 0) || strUserAgent.indexOf("samsungbrowser") >= 0 || strUserAgent.indexOf("daum") >= 0)) {
			pResponse.addHeader("Content-Disposition", "attachment; filename*=utf-8''" + pZipFileName + ";");
		} else {
			pResponse.addHeader("Content-Disposition", "attachment; filename=\"" + pZipFileName + "\";");
		}

		pResponse.setContentType("application/zip");

		// Every input is opened in this loop, before any data is written, so URL sources keep
		// their connections open until their own entry is written.
		InputStream[] is = new InputStream[iFileLength];
		// =============================================================================================

		// 압축파일 내부 파일 총 사이즈
		long lTotalFileSize = 0L;
		for (int i = 0; i < iFileLength; i++) {
			if ((pFileStream != null) || !pFilePath[i].equals("")) {
				if (pFileStream == null) {
					if (pFilePath[i].toLowerCase().startsWith("http")) {
						String strUrlAddress = getUrlEncoding(pFilePath[i]);

						URL url = new URL(strUrlAddress);

						logExec(pEvent, pSettingVo, "INFO", "strUrlAddress : " + strUrlAddress);

						HttpURLConnection con = (HttpURLConnection) url.openConnection();
						if (pSettingVo.getUseExternalDownloadIgnoreSSL()) {
							if (url.getProtocol().equals("https")) {
								ignoreSsl(con);
							}
						}

						if (pSettingVo.getExternalFileBasicCookieSetting()) {
							String strCookieValue = getCookieValue(pRequest);
							con.addRequestProperty("Cookie", strCookieValue);
						}

						if (pHttpHeader != null) {
							int pHttpHeaderLength = pHttpHeader.length;
							for (int j = 0; j < pHttpHeaderLength; j++) {
								String[] spHttpHeaderValue = pHttpHeader[j].split(StaticVariables.strBackspace);
								con.addRequestProperty(spHttpHeaderValue[0], spHttpHeaderValue[1]);
							}
						}

						HashMap hmAddHttpHeader = pSettingVo.getAddHttpHeader();
						if (hmAddHttpHeader != null) {
							Iterator key = hmAddHttpHeader.keySet().iterator();
							while (key.hasNext()) {
								String strAddHttpHeaderKey = (String) key.next();
								String strAddHttpHeaderValue = (String) hmAddHttpHeader.get(strAddHttpHeaderKey);
								con.addRequestProperty(strAddHttpHeaderKey, strAddHttpHeaderValue);
							}
						}

						// response code 가 200 일 경우만 처리한다.
						if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
							String strConContentLength = con.getHeaderField("Content-Length");
							if (strConContentLength != null && !strConContentLength.equals("")) {
								lTotalFileSize = lTotalFileSize + Long.parseLong(strConContentLength);
							} else {
								lTotalFileSize = lTotalFileSize + con.getContentLength();
							}
						}

						con.disconnect();
						url = new URL(strUrlAddress);

						con = (HttpURLConnection) url.openConnection();
						if (pSettingVo.getUseExternalDownloadIgnoreSSL()) {
							if (url.getProtocol().equals("https")) {
								ignoreSsl(con);
							}
						}

						if (pSettingVo.getExternalFileBasicCookieSetting()) {
							String strCookieValue = getCookieValue(pRequest);
							con.addRequestProperty("Cookie", strCookieValue);
						}

						if (pHttpHeader != null) {
							int pHttpHeaderLength = pHttpHeader.length;
							for (int j = 0; j < pHttpHeaderLength; j++) {
								String[] spHttpHeaderValue = pHttpHeader[j].split(StaticVariables.strBackspace);
								con.addRequestProperty(spHttpHeaderValue[0], spHttpHeaderValue[1]);
							}
						}

						if (hmAddHttpHeader != null) {
							Iterator key = hmAddHttpHeader.keySet().iterator();
							while (key.hasNext()) {
								String strAddHttpHeaderKey = (String) key.next();
								String strAddHttpHeaderValue = (String) hmAddHttpHeader.get(strAddHttpHeaderKey);
								con.addRequestProperty(strAddHttpHeaderKey, strAddHttpHeaderValue);
							}
						}

						System.setProperty("sun.net.client.defaultConnectTimeout", "30000");// milliseconds
						System.setProperty("sun.net.client.defaultReadTimeout", "30000");// milliseconds

						is[i] = con.getInputStream();
					} else if (bNtlmUse) {
						lTotalFileSize = lTotalFileSize + RaonFileUtils.getSize(new SmbFile(pFilePath[i], ntlmAuth));
						is[i] = new SmbFileInputStream(new SmbFile(pFilePath[i], ntlmAuth));
					} else {
						lTotalFileSize = lTotalFileSize + RaonFileUtils.getSize(new File(pFilePath[i]));
						is[i] = new FileInputStream(new File(pFilePath[i]));
					}
				} else {
					if (RaonUtils.getNullOrEmpty(pFileStreamLength[i])) {
						lTotalFileSize = lTotalFileSize + pFileStream[i].available();
					} else {
						lTotalFileSize = lTotalFileSize + Long.parseLong(pFileStreamLength[i]);
					}
					is[i] = pFileStream[i];
				}
			}
		}

		// The header counts uncompressed source bytes, so it differs from the number of bytes
		// actually sent.
		pResponse.addHeader("X-Raon-Cl", Long.toString(lTotalFileSize));

		String strZipFilePassword = pSettingVo.getZipFilePassword();
		String k50_clientZipPassword = (String) pParameter.get("k50");

		if (!RaonUtils.getNullOrEmpty(k50_clientZipPassword)) {
			strZipFilePassword = k50_clientZipPassword;
		}

		ZipOutputStream zipOutputStream = null;
		if (!RaonUtils.getNullOrEmpty(strZipFilePassword)) {
			// The zip stream wraps the servlet output directly, and closing it at the end finishes
			// the response body.
			zipOutputStream = new ZipOutputStream(pResponse.getOutputStream(), strZipFilePassword.toCharArray());
		} else {
			zipOutputStream = new ZipOutputStream(pResponse.getOutputStream());
		}

		boolean bUseHighCompressionRatio = pSettingVo.getUseHighCompressionRatio();

		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(CompressionMethod.DEFLATE);

		if (bUseHighCompressionRatio) {
			parameters.setCompressionLevel(CompressionLevel.ULTRA);
		} else {
			parameters.setCompressionLevel(CompressionLevel.NO_COMPRESSION);
		}

		if (!RaonUtils.getNullOrEmpty(strZipFilePassword)) {
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
		}

		long lReadTotalBytes = 0L;
		boolean bCatchFlag = false;
		
		String strDownloadSizeCheck = (String) pParameter.get("k39");
		String strDownloadStatusSave = pSettingVo.getDownloadStatusSave();

		for (int i = 0; i < iFileLength; i++) {
			if ((pFileStream == null) && pFilePath[i].equals("")) {
				String strFileOriginalName = pFileOriginalName[i] + " (Deleted)";
				parameters.setFileNameInZip(strFileOriginalName);
				zipOutputStream.putNextEntry(parameters);
				zipOutputStream.closeEntry();
			} else {
				String strFileOriginalName = pFileOriginalName[i];
				// Backslashes from the rename step are turned back into "/" for the entry name, so
				// folder parts become folders in the zip.
				if (strFileOriginalName.indexOf("\\") > -1) {
					parameters.setFileNameInZip(strFileOriginalName.replaceAll("\\\\", "/"));
					zipOutputStream.putNextEntry(parameters);
				} else {
					parameters.setFileNameInZip(strFileOriginalName);
					zipOutputStream.putNextEntry(parameters);
				}

				byte buffer[] = new byte[StaticVariables.iBufferSize];
				try {
					int iReadBytes = 0;
					while ((iReadBytes = is[i].read(buffer)) != -1) {
						zipOutputStream.write(buffer, 0, iReadBytes);

						lReadTotalBytes = lReadTotalBytes + iReadBytes;

						// Progress is written after each buffer and counts uncompressed bytes read
						// from the sources.
						if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
							if (strDownloadStatusSave.equals("session")) {
								pApplication.setAttribute(k12_strGuid, lTotalFileSize + "|" + lReadTotalBytes);
							} else if (strDownloadStatusSave.equals("file")) {
								CommonUtils.downloadStatusInfoReadWrite(pEvent, pSettingVo, strTempPath, "W", k12_strGuid, lTotalFileSize + "|" + lReadTotalBytes);
							}
						}
					}
				} catch (Exception ex) {
					// A read failure marks the download as cancelled but does not stop the loop.
					// Later entries are still written, and no end status is stored afterwards.
					bCatchFlag = true;
					if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
						if (strDownloadStatusSave.equals("session")) {
							pApplication.setAttribute(k12_strGuid, "C|" + lTotalFileSize);
						} else if (strDownloadStatusSave.equals("file")) {
							CommonUtils.downloadStatusInfoReadWrite(pEvent, pSettingVo, strTempPath, "W", k12_strGuid, "C|" + lTotalFileSize);
						}
					}
				} finally {
					is[i].close();
					zipOutputStream.closeEntry();
					buffer = null;
				}
			}
		}

		zipOutputStream.close();
		
		if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && !bCatchFlag && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
			if (strDownloadStatusSave.equals("session")) {
				pApplication.setAttribute(k12_strGuid, "E|" + lTotalFileSize);
			} else if (strDownloadStatusSave.equals("file")) {
				CommonUtils.downloadStatusInfoReadWrite(pEvent, pSettingVo, strTempPath, "W", k12_strGuid, "E|" + lTotalFileSize);
			}
		}
	}


	/**
	 * Deflate(raw) 형식으로 압축된 byte 배열 데이터의 압축 해제를 수행 합니다.
	 * 
	 * @param pEvent
	 * @param pSettingVo
	 * @param pFileByte
	 * @return
	 * @throws Exception
	 */
	protected static byte[] decompressByteArrayInflate(EventClass pEvent, SettingVo pSettingVo, byte[] pFileByte) throws Exception {
		// Inflates raw deflate data held fully in memory; the true flag means no zlib header is
		// expected. Truncated input, or input that needs a dictionary, raises an error inside the
		// try, which is only logged, so the method returns null on failure.
		byte[] byReturn = null;

		// deflate(raw) 압축을 푼다.
		Inflater oInflate = new Inflater(true);
		oInflate.setInput(pFileByte);

		ByteArrayOutputStream oZipStream = new ByteArrayOutputStream();
		byte bRead[] = new byte[StaticVariables.iBufferSizeCompress];

		try {
			while (!oInflate.finished()) {
				int iBytesRead = oInflate.inflate(bRead);
				// Without this check, an inflater that has run out of input would keep returning 0
				// and the loop would never end.
				if (iBytesRead == 0 && (oInflate.needsInput() || oInflate.needsDictionary())) {
					throw new Exception("Incomplete deflate data");
				}
				oZipStream.write(bRead, 0, iBytesRead);
			}

			byReturn = oZipStream.toByteArray();
		} catch (Exception ex) {
			logExec(pEvent, pSettingVo, "ERROR", "Attempting to unzip file that is not zipped (inflate) - " + ex.toString());
		} finally {
			pFileByte = null;
			oZipStream.close();
			oInflate.end();
			bRead = null;
		}

		return byReturn;
	}


	/**
	 * GZip 형식으로 압축된 byte 배열 데이터의 압축 해제를 수행 합니다.
	 * 
	 * @param pEvent
	 * @param pSettingVo
	 * @param pFileByte
	 * @return
	 * @throws Exception
	 */
	protected static byte[] decompressByteArrayGZip(EventClass pEvent, SettingVo pSettingVo, byte[] pFileByte) throws Exception {
		// GZIPInputStream reads the gzip header in its constructor, so input without a gzip header
		// throws there, outside the try, to the caller. Errors later in the data are logged and
		// give null.
		byte[] byReturn = null;

		// gzip 압축을 푼다.
		GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(pFileByte));

		ByteArrayOutputStream oZipStream = new ByteArrayOutputStream();
		byte[] bRead = new byte[StaticVariables.iBufferSizeCompress];

		try {
			int iReadBytes = 0;
			while ((iReadBytes = gis.read(bRead)) != -1) {
				oZipStream.write(bRead, 0, iReadBytes);
			}
			byReturn = oZipStream.toByteArray();
		} catch (Exception ex) {
			logExec(pEvent, pSettingVo, "ERROR", "Attempting to unzip file that is not zipped (gzip) - " + ex.toString());
		} finally {
			pFileByte = null;
			oZipStream.close();
			gis.close();
			bRead = null;
		}

		return byReturn;
	}


	/**
	 * Zip 형식으로 압축된 byte 배열 데이터의 첫 항목 압축 해제를 수행 합니다.
	 * 
	 * @param pEvent
	 * @param pSettingVo
	 * @param pFileByte
	 * @return
	 * @throws Exception
	 */
	protected static byte[] decompressByteArrayZip(EventClass pEvent, SettingVo pSettingVo, byte[] pFileByte) throws Exception {

		// Only the first entry is extracted. An archive with no entries returns null.
		byte[] byReturn = null;

		// zip 압축을 푼다.
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(pFileByte));

		ByteArrayOutputStream oZipStream = new ByteArrayOutputStream();
		byte[] bRead = new byte[StaticVariables.iBufferSizeCompress];

		try {
			int iReadBytes = 0;
			ZipEntry ze = zis.getNextEntry();
			if (ze != null) {
				while ((iReadBytes = zis.read(bRead)) != -1) {
					oZipStream.write(bRead, 0, iReadBytes);
				}
				byReturn = oZipStream.toByteArray();
			}
		} catch (Exception ex) {
			logExec(pEvent, pSettingVo, "ERROR", "Attempting to unzip file that is not zipped (zip) - " + ex.toString());
		} finally {
			pFileByte = null;
			oZipStream.close();
			zis.closeEntry();
			zis.close();
			bRead = null;
		}

		return byReturn;
	}


	/**
	 * Deflate(raw) 형식으로 byte 배열 데이터의 압축을 수행 합니다.
	 * 
	 * @param pEvent
	 * @param pSettingVo
	 * @param pFileByte
	 * @return
	 * @throws Exception
	 */
	protected static byte[] compressByteArrayDeflate(EventClass pEvent, SettingVo pSettingVo, byte[] pFileByte) throws Exception {
		// Raw deflate at the best compression level, the format decompressByteArrayInflate
		// expects. finish() is called before the loop to mark the input as complete, so finished()
		// turns true once all output has been taken.
		byte[] byReturn = null;

		// deflate(raw) 압축으로 인코딩 한다.
		Deflater oDeflate = new Deflater(Deflater.BEST_COMPRESSION, true);
		oDeflate.setInput(pFileByte);
		oDeflate.finish();

		ByteArrayOutputStream oZipStream = new ByteArrayOutputStream();
		byte[] bRead = new byte[StaticVariables.iBufferSizeCompress];

		try {
			while (!oDeflate.finished()) {
				int iBytesRead = oDeflate.deflate(bRead);
				oZipStream.write(bRead, 0, iBytesRead);
			}
			byReturn = oZipStream.toByteArray();
		} catch (Exception ex) {
			logExec(pEvent, pSettingVo, "ERROR", "Attempting to zip file that is not zipped (deflate) - " + ex.toString());
		} finally {
			pFileByte = null;
			oZipStream.close();
			oDeflate.end();
			bRead = null;
		}

		return byReturn;
	}


	/**
	 * GZip 형식으로 byte 배열 데이터의 압축을 수행 합니다.
	 * 
	 * @param pEvent
	 * @param pSettingVo
	 * @param pFileByte
	 * @return
	 * @throws Exception
	 */
	protected static byte[] compressByteArrayGZip(EventClass pEvent, SettingVo pSettingVo, byte[] pFileByte) throws Exception {
		// The array is read only after close, because close writes the gzip trailer.
		byte[] byReturn = null;

		ByteArrayOutputStream oZipStream = new ByteArrayOutputStream();
		GZIPOutputStream gos = new GZIPOutputStream(oZipStream, 9);// 1 (best speed) ~ 9 (best compression)

		try {
			gos.write(pFileByte);
		} catch (Exception ex) {
			logExec(pEvent, pSettingVo, "ERROR", "Attempting to zip file that is not zipped (gzip) - " + ex.toString());
		} finally {
			pFileByte = null;
			gos.flush();
			gos.close();
			oZipStream.close();
		}

		byReturn = oZipStream.toByteArray();

		return byReturn;
	}

/**
	 * <code>compressByteArrayZip</code> method.
	 * <pre> 바이트 배열을 Zip으로 압축하는 메서드이다.</pre>
	 *
	 * @param pEvent EventClass : Event객체
	 * @param pSettingVo SettingVo : Property설정 객체(kupload.properties, kupload_admin.properties)
	 * @param pFileByte byte[] : 파일의 byte
	 * @return byte[] : 결과 byte
	 * @exception Exception : Exception
	 */
	protected static byte[] compressByteArrayZip(EventClass pEvent, SettingVo pSettingVo, byte[] pFileByte) throws Exception {
		// Wraps the bytes as one zip entry with a generated name at the ULTRA level. toByteArray
		// runs after close, so the entry trailer and the central directory are included.
		byte[] byReturn = null;

        ByteArrayOutputStream oZipStream = new ByteArrayOutputStream();
		ZipOutputStream zipOutputStream = new ZipOutputStream(oZipStream);

        String strFileName = "";

        //압축 항목의 파일명은 임의로 생성하여 사용
        strFileName = RaonUtils.generateUniqueKey(false, true);

        try {
        	ZipParameters parameters = new ZipParameters();
	        parameters.setCompressionMethod(CompressionMethod.DEFLATE);
	        parameters.setCompressionLevel(CompressionLevel.ULTRA);
	        parameters.setFileNameInZip(strFileName);

	        zipOutputStream.putNextEntry(parameters);
	        zipOutputStream.write(pFileByte);
        } catch(Exception ex) {
            logExec(pEvent, pSettingVo, "ERROR", "Attempting to zip file that is not zipped (zip) - " + ex.toString());
        } finally {
	        pFileByte = null;
	        zipOutputStream.closeEntry();
            zipOutputStream.close();
            oZipStream.close();
        }

        byReturn = oZipStream.toByteArray();

		return byReturn;
	}
	/**
	 * <code>getCompressRateValue</code> method.
	 * <pre> 압축율을 가져오는 메서드이다.</pre>
	 *
	 * @param pEvent EventClass : Event객체
	 * @param pRequest HttpServletRequest : HttpServletRequest
	 * @param pSettingVo SettingVo : Property설정 객체(kupload.properties, kupload_admin.properties)
	 * @param pCompressMode String : 압축 모드(1 : Deflate, 2 : GZip, 3 : Zip)
	 * @param pFilePath String : FilePath (Client FilePath or Server FilePath)
	 * @param pFileByte byte[] : 파일의 byte
	 * @param lFileSize long : 파일의 크기
	 * @return long : 압축율
	 * @exception Exception : Exception
	 * @see CommonUtils#compressByteArrayDeflate(EventClass, SettingVo, byte[])
	 * @see CommonUtils#compressByteArrayGZip(EventClass, SettingVo, byte[])
	 */
	protected static long getCompressRateValue(EventClass pEvent, HttpServletRequest pRequest, SettingVo pSettingVo, String pCompressMode, String pFilePath, byte[] pFileByte, long lFileSize) throws Exception{
		// Estimates the percentage saved by compression. Known archive extensions, or archive
		// content found by FileExtensionDetector, give 0. Sizes below the sample size give 100.
		// Otherwise a sample of iBufferSizeCompressRate bytes from the middle of the source, or
		// the whole of pFileByte, is compressed with mode 1, 2 or 3, and the saving is returned.
		int iBufferSizeCompressRate = StaticVariables.iBufferSizeCompressRate;

		boolean bNtlmUse = pSettingVo.getNtlmUse();
		NtlmPasswordAuthentication ntlmAuth = pSettingVo.getNtlmAuth();

		if (!RaonUtils.getNullOrEmpty(pFilePath)) {
			// 이미 압축된 zip, egg, gz, jar, rar, tar, tgz, z7z, bz2, iso형식은 압축율을 0으로 한다.
			// 확장자가 달라도 파일 내용이 압축 형식이면 압축율을 0으로 한다.
				String strFileExtension = "";
				strFileExtension = RaonUtils.getFileExtension(pFilePath);
				// Extensions are compared exactly as RaonUtils.getFileExtension returns them, with
				// no case change here.
				if (strFileExtension.equals("zip") || strFileExtension.equals("egg") || strFileExtension.equals("gz") ||
						strFileExtension.equals("jar") || strFileExtension.equals("rar") || strFileExtension.equals("tar") ||
						strFileExtension.equals("tgz") || strFileExtension.equals("z7z") || strFileExtension.equals("bz2") ||
						strFileExtension.equals("iso")) {
					return 0;
				} else if (new FileExtensionDetector().checkFileExtension(pFilePath, "zip", bNtlmUse, ntlmAuth) == 1 || new FileExtensionDetector().checkFileExtension(pFilePath, "gz", bNtlmUse, ntlmAuth) == 1 ||
						new FileExtensionDetector().checkFileExtension(pFilePath, "jar", bNtlmUse, ntlmAuth) == 1 || new FileExtensionDetector().checkFileExtension(pFilePath, "rar", bNtlmUse, ntlmAuth) == 1 ||
						new FileExtensionDetector().checkFileExtension(pFilePath, "tar", bNtlmUse, ntlmAuth) == 1 || new FileExtensionDetector().checkFileExtension(pFilePath, "tgz", bNtlmUse, ntlmAuth) == 1 ||
						new FileExtensionDetector().checkFileExtension(pFilePath, "z7z", bNtlmUse, ntlmAuth) == 1 || new FileExtensionDetector().checkFileExtension(pFilePath, "bz2", bNtlmUse, ntlmAuth) == 1 ||
						new FileExtensionDetector().checkFileExtension(pFilePath, "iso", bNtlmUse, ntlmAuth) == 1 ) {
					return 0;
				}
		}

		// 압축율 측정 버퍼 크기보다 작은 경우 100으로 리턴한다.
		if (lFileSize < iBufferSizeCompressRate) {
			return 100;
		}

	    SmbFileInputStream sfis = null;
		FileInputStream fis = null;

		HttpURLConnection con = null;

        int iCompressBytes = 0;

		try {
			InputStream is = null;
	        long lFileLength = 0;

	        if (pFileByte == null) {
	            if (pFilePath.startsWith("http")) {
	            	String strUrl = CommonUtils.getUrlEncoding(pFilePath);
	            	URL url = new URL(strUrl);
	            	con = (HttpURLConnection)url.openConnection();
                	if (pSettingVo.getUseExternalDownloadIgnoreSSL() && url.getProtocol().equals("https")) {
                        CommonUtils.ignoreSsl(con);
                	}

                	//외부파일 다운로드시 Cookie 전달
                	if (pSettingVo.getExternalFileBasicCookieSetting()) {
                		String strCookieValue = getCookieValue(pRequest);
                		con.addRequestProperty("Cookie", strCookieValue);
                	}
                	//외부파일 다운로드시 추가 Header 처리
                	HashMap hmAddHttpHeader = pSettingVo.getAddHttpHeader();
                	if ( hmAddHttpHeader != null ) {
	                	Iterator key = hmAddHttpHeader.keySet().iterator();
	                	while( key.hasNext() ){
	                	   String strAddHttpHeaderkey = (String)key.next();
	                	   String strAddHttpHeaderValue = (String)hmAddHttpHeader.get(strAddHttpHeaderkey);
	                	   con.addRequestProperty(strAddHttpHeaderkey, strAddHttpHeaderValue);
	                	}
                	}

	    	    	String strConContentLength = con.getHeaderField("Content-Length");
	    	    	if (strConContentLength != null && !strConContentLength.equals("")) {
	    	    		lFileLength = Long.parseLong(strConContentLength);
	    	    	} else {
	    	    		lFileLength = con.getContentLength();
	    	    	}
	    	    	con.disconnect();

	    	    	logExec(pEvent, pSettingVo, "INFO", "strUrl : " + strUrl);

	            	con = (HttpURLConnection)url.openConnection();
                	if (pSettingVo.getUseExternalDownloadIgnoreSSL() && url.getProtocol().equals("https")) {
                        CommonUtils.ignoreSsl(con);
                	}
                	//외부파일 다운로드시 Cookie 전달
                	if (pSettingVo.getExternalFileBasicCookieSetting()) {
                		String strCookieValue = getCookieValue(pRequest);
                		con.addRequestProperty("Cookie", strCookieValue);
                	}
                	//외부파일 다운로드시 추가 Header 처리
                	if ( hmAddHttpHeader != null ) {
	                	Iterator key = hmAddHttpHeader.keySet().iterator();
	                	while( key.hasNext() ){
	                	   String strAddHttpHeaderkey = (String)key.next();
	                	   String strAddHttpHeaderValue = (String)hmAddHttpHeader.get(strAddHttpHeaderkey);
	                	   con.addRequestProperty(strAddHttpHeaderkey, strAddHttpHeaderValue);
	                	}
                	}

                	//연결 및 읽기 타임아웃 설정
                	System.setProperty("sun.net.client.defaultConnectTimeout", "30000");
                	System.setProperty("sun.net.client.defaultReadTimeout", "30000");
	    	    	is = con.getInputStream();

	            } else {
	        		if (bNtlmUse) {
	        	        SmbFile file = new SmbFile(pFilePath, ntlmAuth);
	        	        lFileLength = file.length();
	        	        sfis = new SmbFileInputStream(file);
	        	        is = sfis;
	        	    }
	        		else {
		                File file = new File(pFilePath);
		                lFileLength = file.length();
		                fis = new FileInputStream(file);
		                is = fis;
	        		}
	            }
	        }

	        try {
	            byte[] compressBuffer = null;

	                // 버퍼 크기만큼의 바이트를 읽어서 처리
	                if (pFileByte == null) {
	                    byte[] buffer = new byte[iBufferSizeCompressRate];

	                    int iBufferLength = iBufferSizeCompressRate;
	                    // Skipping (length - sample) / 2 bytes centres the sample. Example: a
	                    // 1000000-byte file with a 100000-byte sample skips 450000 and reads bytes
	                    // 450000 to 549999.
	                    is.skip((lFileLength - iBufferSizeCompressRate) / 2); // 파일 중간 위치로 스킵
	                    is.read(buffer, 0, iBufferLength);

	                    if (pCompressMode.equals("1")) {
	                        compressBuffer = compressByteArrayDeflate(pEvent, pSettingVo, buffer);
	                    } else if (pCompressMode.equals("2")) {
	                        compressBuffer = compressByteArrayGZip(pEvent, pSettingVo, buffer);
	                    } else if (pCompressMode.equals("3")) {
	                    	compressBuffer = compressByteArrayZip(pEvent, pSettingVo, buffer);
	                    }
	                } else {
	                    if (pCompressMode.equals("1")) {
	                    	compressBuffer = compressByteArrayDeflate(pEvent, pSettingVo, pFileByte);
	                    } else if (pCompressMode.equals("2")) {
	                        compressBuffer = compressByteArrayGZip(pEvent, pSettingVo, pFileByte);
	                    } else if (pCompressMode.equals("3")) {
	                    	compressBuffer = compressByteArrayZip(pEvent, pSettingVo, pFileByte);
	                    }
	                }

	                iCompressBytes = compressBuffer.length;
	                compressBuffer = null;

        	} catch(Exception ex) {
        		logExec(pEvent, pSettingVo, "ERROR", "getCompressRateValue Catch Exception - " + ex.toString());
        	} finally {
                if (pFileByte == null) {
                    is.close();
                }
            }
		} finally {
			if (pFileByte == null) {
				if (pFilePath.startsWith("http")) {
        			con.disconnect();
				} else {
		    		if (bNtlmUse) {
		    			sfis.close();
		    		} else {
		    			fis.close();
		    		}
    			}
			}
			else {
				pFileByte = null;
			}
		}

        // Percentage saved relative to the sample size, rounded. Example: a 100000-byte sample
        // compressed to 30000 gives 70. A sample that grows when compressed gives a negative
        // value.
        return Math.round((iBufferSizeCompressRate - iCompressBytes) / (iBufferSizeCompressRate * 1.0) * 100);
	}
	/**
	 * <code>getBackslashReplace</code> method.
	 * <pre> Slash를 Backslash로 Replace하는 메서드이다.</pre>
	 * <pre> 예) aa/bb/cc.txt => aa\bb\cc.txt</pre>
	 *
	 * @param pString String : 대상문자열
	 * @return String : 변환결과
	 */
	public static String getBackslashReplace(String pString) {
		// Limit -1 keeps empty parts, so leading, trailing and doubled slashes each become one
		// backslash: "/a//b/" gives "\a\\b\".
		String[] arrString = pString.split("/", -1);
		String strReturnValue = "";

		int arrStringLen = arrString.length;
		for (int i = 0; i < arrStringLen; i++) {
			strReturnValue += arrString[i];
			if (i != (arrStringLen - 1)) {
				strReturnValue += "\\";
			}
		}
		return strReturnValue;
	}
	/**
	 * <code>getClientIpAddress</code> method.
	 * <pre> Client IpAddress를 가져오는 메서드이다.</pre>
	 *
	 * @param pRequest HttpServletRequest : HttpServletRequest
	 * @return String : ClientIp
	 */
	protected static String getClientIpAddress(HttpServletRequest pRequest){
		// X-FORWARDED-FOR is returned as sent, which can be a comma-separated list. The socket
		// address is used only when the header is empty.
		String strIpAddress = pRequest.getHeader("X-FORWARDED-FOR");
	    if (RaonUtils.getNullOrEmpty(strIpAddress)) {
	    	strIpAddress = pRequest.getRemoteAddr();
	    }
		return strIpAddress;
	}
	/**
	 * <code>getClientIpAddressEx</code> method.
	 * <pre>  Client IpAddress를 가져오는 메서드이다. proxy ip  체크를 강화함.</pre>
	 *
	 * @param pRequest HttpServletRequest : HttpServletRequest
	 * @return String : ClientIp
	 */
	protected static String getClientIpAddressEx(HttpServletRequest pRequest){
        // Tries each header in turn and moves on while the value is empty or "unknown" in any
        // letter case. The socket address is the last fallback.
        String strIpAddress = pRequest.getHeader("X-FORWARDED-FOR");

        if (RaonUtils.getNullOrEmpty(strIpAddress) || "unknown".equalsIgnoreCase(strIpAddress)) {
            strIpAddress = pRequest.getHeader("Proxy-Client-IP");
        }
        if (RaonUtils.getNullOrEmpty(strIpAddress) || "unknown".equalsIgnoreCase(strIpAddress)) {
            strIpAddress = pRequest.getHeader("WL-Proxy-Client-IP");
        }
        if (RaonUtils.getNullOrEmpty(strIpAddress) || "unknown".equalsIgnoreCase(strIpAddress)) {
            strIpAddress = pRequest.getHeader("HTTP_CLIENT_IP");
        }
        if (RaonUtils.getNullOrEmpty(strIpAddress) || "unknown".equalsIgnoreCase(strIpAddress)) {
            strIpAddress = pRequest.getHeader("HTTP_X_FORWARDED_FOR");
        }
        if (RaonUtils.getNullOrEmpty(strIpAddress) || "unknown".equalsIgnoreCase(strIpAddress)) {
            strIpAddress = pRequest.getHeader("X-Real-IP");
        }
        if (RaonUtils.getNullOrEmpty(strIpAddress) || "unknown".equalsIgnoreCase(strIpAddress)) {
            strIpAddress = pRequest.getHeader("X-RealIP");
        }

        if (RaonUtils.getNullOrEmpty(strIpAddress) || "unknown".equalsIgnoreCase(strIpAddress)) {
            strIpAddress = pRequest.getHeader("REMOTE_ADDR");
        }

        if (RaonUtils.getNullOrEmpty(strIpAddress) || "unknown".equalsIgnoreCase(strIpAddress)) {
            strIpAddress = pRequest.getRemoteAddr();
        }

		return strIpAddress;
	}
	/**
	 * <code>getLocalIpAddress</code> method.
	 * <pre> Local IpAddress를 가져오는 메서드이다.</pre>
	 *
	 * @return String : LocalIp
	 */
	protected static String getLocalIpAddress(){
		// Returns "" when the local host name cannot be resolved.
		String strIpAddress = "";
		try {
			InetAddress local = InetAddress.getLocalHost();
			strIpAddress = local.getHostAddress();
		} catch (UnknownHostException e) {
        }
        return strIpAddress;
	}

	/**
	 * <code>allowIpCheck</code> method.
	 * <pre> AllowIp를 체크하는 메서드이다.</pre>
	 *
	 * @param pAllowIpList String : AllowCheck할 지정IP
	 * @param pClientIpList String : AllowCheck할 ClientIP
	 * @return boolean : allow여부
	 */
	protected static boolean allowIpCheck(String pAllowIpList, String pClientIpList){
		boolean bReturn = false;
		String[] arrAllowIpList = pAllowIpList.split("\\,");
		int iArrAllowIpListCnt = arrAllowIpList.length;

		String[] arrClientIpList = pClientIpList.split("\\,");
		int iArrClientIpListCnt = arrClientIpList.length;

		for(int i=0; i<iArrAllowIpListCnt; i++){
			int iIpPartLength = arrAllowIpList[i].split("\\.", -1).length;

			for (int j=0; j<iArrClientIpListCnt; j++) {
				if ( (iIpPartLength == 4 && arrClientIpList[j].trim().equals(arrAllowIpList[i].trim())) ||  (iIpPartLength < 4 && arrClientIpList[j].trim().startsWith(arrAllowIpList[i].trim()) ) ) {
					bReturn = true;
					// break leaves only the inner loop, but once the result is true nothing sets
					// it back to false.
					break;
				}
			}
		}
		return bReturn;
	}
	/**
	 * <code>downloadStatusInfoReadWrite</code> method.
	 * <pre> 다운로드StatusInfo 작업 정보를 처리하는 메서드이다.</pre>
	 *
	 * @param pEvent EventClass : Event객체
	 * @param pSettingVo SettingVo : Property설정 객체(kupload.properties, kupload_admin.properties)
	 * @param pTempPath String : TempPath
	 * @param pMode String : 작업Mode(R:읽기, W:쓰기, D:삭제)
	 * @param pGuid String : GUID
	 * @param pStatus String : 전송의 Status(상태|filesize 형식, C:전송이 완료된 상태, E:전송이 에러난 상태, F:전송이 멈춘 상태)
	 * @return String : StatusInfo정보
	 * @exception ex :Exception
	 */
	protected static String downloadStatusInfoReadWrite(final EventClass pEvent, final SettingVo pSettingVo, final String pTempPath, final String pMode, final String pGuid, final String pStatus) throws Exception {
		// Progress is kept as empty marker files in <temp>/<guid>/, with the status text as the
		// file name, "|" written as "^" and ".tmp" added. "R" returns the status from the single
		// marker, or, when there are several, from the first C, E or F marker, or else from the
		// one with the largest number after "^". "W" deletes every marker except the chosen one
		// and then creates the new marker. "D" deletes the folder's files and the folder.
		String strPathChar = pSettingVo.getPathChar();

		if(!isSingleNameComponent(pGuid)) {
			throw new Exception("Invalid guid value.");
		}

		String strTempFilePath = getTempFolder(pEvent, pSettingVo, pTempPath, pGuid) + strPathChar;

		boolean bNtlmUse = pSettingVo.getNtlmUse();
		NtlmPasswordAuthentication ntlmAuth = pSettingVo.getNtlmAuth();

	    String[] fiParts = null;
		if (bNtlmUse) {
			final SmbFile diSource = new SmbFile(strTempFilePath, ntlmAuth);
        	fiParts = diSource.list(new SmbFilenameFilter() {
				public boolean accept(SmbFile dir, String name) {
        			return name.endsWith(".tmp");
				}
			});
		} else {
			final File diSource = new File(strTempFilePath);
        	fiParts = diSource.list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
        			return name.endsWith(".tmp");
				}
			});
		}
	    if (pMode.equals("R")) { //읽기
	    	if (fiParts.length == 1) {
	    		// replaceAll reads ".tmp" as a pattern, so its "." matches any character. The "^"
	    		// in the name becomes "|" again. Example: file "500^120.tmp" reads as "500|120".
	    		return fiParts[0].replaceAll(".tmp", "").replaceAll("\\^", "|");
	    	} else if (fiParts.length > 1) {
	    		int iFiPartsLength = fiParts.length;
	    		String strDownloadStatus = "";
	    		String strLastDownloadStatus = "";
		    	for (int i = 0; i < iFiPartsLength; i++) {
		    		strDownloadStatus = fiParts[i].replaceAll(".tmp", "");
		    		if (strDownloadStatus.substring(0, 1).equals("C") || strDownloadStatus.substring(0, 1).equals("E") || strDownloadStatus.substring(0, 1).equals("F")) {	//다운로드 완료한 상태, 에러가 난상태, 멈춘 상태는 먼저 발견된 상태를 가져온다.
		    			strLastDownloadStatus = strDownloadStatus;
		    			break;
		    		}
		    		else {
		    			if (RaonUtils.getNullOrEmpty(strLastDownloadStatus)) {
		    				strLastDownloadStatus = strDownloadStatus;
		    			} else {
		    				// For an in-progress marker named "total^read", the number after "^"
		    				// is the read count, so the marker with the most bytes read wins.
		    				if (Long.parseLong(strLastDownloadStatus.substring(strLastDownloadStatus.indexOf("^") + 1)) < Long.parseLong(strDownloadStatus.substring(strDownloadStatus.indexOf("^") + 1))) {
		    					strLastDownloadStatus = strDownloadStatus;
		    				}
		    			}
		    		}
		    	}
		    	return strLastDownloadStatus.replaceAll("\\^", "|");
	    	} else {
	    		return "";
	    	}
	    }
	    else if (pMode.equals("W")) {	//쓰기(상태 파일 생성)
	    	// Pruning runs only when more than one marker exists, so after a write the folder can
	    	// hold the kept marker plus the new one.
	    	if (fiParts.length > 1) {
	    		int iFiPartsLength = fiParts.length;
	    		String strDownloadStatus = "";
	    		String strLastDownloadStatus = "";
	    		int iLastIndex = -1;
		    	for (int i = 0; i < iFiPartsLength; i++) {
		    		strDownloadStatus = fiParts[i].replaceAll(".tmp", "");
		    		if (strDownloadStatus.substring(0, 1).equals("C") || strDownloadStatus.substring(0, 1).equals("E") || strDownloadStatus.substring(0, 1).equals("F")) { //다운로드 완료한 상태, 에러가 난상태, 멈춘 상태는 먼저 발견된 상태를 남긴다.
		    			iLastIndex = i;
		    			break;
		    		}
		    		else {
		    			if (iLastIndex == -1) {
		    				strLastDownloadStatus = strDownloadStatus;
		    				iLastIndex = i;
		    			} else {
		    				if (Long.parseLong(strLastDownloadStatus.substring(strLastDownloadStatus.indexOf("^") + 1)) < Long.parseLong(strDownloadStatus.substring(strDownloadStatus.indexOf("^") + 1))) {
		    					strLastDownloadStatus = strDownloadStatus;
		    					iLastIndex = i;
		    				}
		    			}
		    		}
		    	}
		    	for (int i = 0; i < iFiPartsLength; i++) {
		    		if (i == iLastIndex) {
		    			continue;
		    		}
		    		if (bNtlmUse) {
		    			new SmbFile(strTempFilePath + fiParts[i], ntlmAuth).delete();
		    		}
		    		else {
			    		new File(strTempFilePath + fiParts[i]).delete();
		    		}
		    	}
	    	}
	    	if (bNtlmUse) {
        		SmbFile file = new SmbFile(strTempFilePath + pStatus.replaceAll("\\|", "^") + ".tmp", ntlmAuth);
        		// An existing marker with the same text is left as it is. A new marker is created
        		// as an empty file, because only its name carries data.
        		if (!file.exists()) {
		    		SmbRandomAccessFile raf = null;
		        	try {
		        		raf = new SmbRandomAccessFile(file, "rw");
		                raf.setLength(0);
			        } catch(Exception ex) {
	    				throw new Exception(ex.toString());
			        } finally {
				    	if (raf != null) {
			    			raf.close();
				    	}
			        }
        		}
	    	}
	    	else {
	    		File file = new File(strTempFilePath + pStatus.replaceAll("\\|", "^") + ".tmp");
        		if (!file.exists()) {
		    		RandomAccessFile raf = null;
		        	try {
		        		raf = new RandomAccessFile(file, "rw");
		                raf.setLength(0);
			        } catch(Exception ex) {
	    				throw new Exception(ex.toString());
			        } finally {
				    	if (raf != null) {
			    			raf.close();
				    	}
			        }
        		}
	    	}

		} else if (pMode.equals("D")) {	//삭제
        	if (bNtlmUse) {
        		SmbFile file = new SmbFile(strTempFilePath, ntlmAuth);
        		// The folder was created by getTempFolder earlier in this same call, so the
        		// listing here finds a folder.
        		SmbFile[] files = file.listFiles();
        		int filesLength = files.length;
        		for (int i = 0; i < filesLength; i++) {
					files[i].delete();
				}
				file.delete();
        	}
        	else {
        		File file = new File(strTempFilePath);
        		File[] files = file.listFiles();
        		int filesLength = files.length;
        		for (int i = 0; i < filesLength; i++) {
					files[i].delete();
				}
				file.delete();
        	}
		}

		return "";
	}
	/**
	 * <code>hashValueExtract</code> method.
	 * <pre> 해쉬값을 추출하는 메서드이다.</pre>
	 *
	 * @param pEvent EventClass : Event객체
	 * @param pSettingVo SettingVo : Property설정 객체(kupload.properties, kupload_admin.properties)
	 * @param pFilePath String : FilePath (Client FilePath or Server FilePath)
	 * @param pHashMode String : 해쉬모드(1:MD5, 2:HmacSHA256)
	 * @param pHashKey String : 해쉬값 생성시 사용하는 키값(해쉬모드가 2번일때 사용)
	 * @return String : HashValue
	 * @exception Exception : Exception
	 */
    protected static String hashValueExtract(final EventClass pEvent, final SettingVo pSettingVo, final String pFilePath, final String pHashMode, String pHashKey) throws Exception{
    	// Hashes a server file with MD5 (mode "1") or HMAC-SHA256 (mode "2") and returns lowercase
    	// hex, or "" when the file is missing. The HMAC key is pHashKey cut to 16 characters, or
    	// the first 11 characters of the server version when pHashKey is empty.
    	String strHashValue = "";

    	//서버에 파일이 존재하는지 체크(파일이 존재할 경우 해쉬값을 추출한다. 파일이 존재하지 않으면 빈값을 리턴한다.)
    	boolean bNtlmUse = pSettingVo.getNtlmUse();
        NtlmPasswordAuthentication ntlmAuth = pSettingVo.getNtlmAuth();

        if ((!bNtlmUse && RaonFileUtils.getExist(new File(pFilePath))) || (bNtlmUse && RaonFileUtils.getExist(new SmbFile(pFilePath, ntlmAuth)))) {
        	SmbFileInputStream sfis = null;
    		FileInputStream fis = null;

    		InputStream is = null;
    		if (bNtlmUse) {
    			SmbFile file = new SmbFile(pFilePath, ntlmAuth);
    			sfis = new SmbFileInputStream(file);
    			is = sfis;
    		}
    		else {
    			File file = new File(pFilePath);
    			fis = new FileInputStream(file);
    			is = fis;
    		}
	    	MessageDigest md = null;
	    	Mac sha256_HMAC = null;
	    	if (pHashMode.equals("1")) {	//MD5
	    		md = MessageDigest.getInstance("MD5");
	    	} else if (pHashMode.equals("2")) {	//HmacSHA256
	    		sha256_HMAC = Mac.getInstance("HmacSHA256");
	    		String strSecret = StaticVariables.strServerVersion.substring(0, 11);

	    		if (pHashKey.equals("")) {
	    			strSecret = StaticVariables.strServerVersion.substring(0, 11);
	    		}
	    		else {
	    			if (pHashKey.length() > 16) {
	    				strSecret = pHashKey.substring(0, 16);
	    			}
	    			else {
	    				strSecret = pHashKey;
	    			}
	    		}
	    		SecretKeySpec secretKeySpecyIntegrity = new SecretKeySpec(strSecret.getBytes("UTF-8"), "HmacSHA256");
	    		sha256_HMAC.init(secretKeySpecyIntegrity);
	    	}

	    	byte[] buffer = new byte[StaticVariables.iBufferSize];
	    	int iBufferLength = StaticVariables.iBufferSize;

	    	int iReadBytes = 0;
	    	try {
		    	if (pHashMode.equals("1")) {	//MD5
					while ((iReadBytes = is.read(buffer, 0, iBufferLength)) != -1) {
						md.update(buffer, 0, iReadBytes);
					}
		    	} else if (pHashMode.equals("2")) {
					while ((iReadBytes = is.read(buffer, 0, iBufferLength)) != -1) {
						sha256_HMAC.update(buffer, 0, iReadBytes);
					}
		    	}
	    	} catch(Exception ex) {
				// Read errors are logged, and the hash is still finished over the bytes read so
				// far.
				logExec(pEvent, pSettingVo, "ERROR", "Error : " + ex.toString() + " - FilePath : " + pFilePath);
	    	} finally {
	    		is.close();
				buffer = null;
	    	}

	    	StringBuffer hashString = new StringBuffer();
	    	byte[] hashByte = null;
	    	if (pHashMode.equals("1")) {	//MD5
	    		hashByte = md.digest();
	    	} else if (pHashMode.equals("2")) {	//HmacSHA256
				hashByte = sha256_HMAC.doFinal();
	    	}
	    	int hashLength = hashByte.length;
			for(int i = 0 ; i < hashLength ; i++){
				// Each byte becomes two lowercase hex digits, the same way sendFileToClient
				// formats its HMAC.
				hashString.append(Integer.toString((hashByte[i] & 0xff) + 0x100, 16).substring(1) );
			}
        	strHashValue = hashString.toString();
        } else {
			logExec(pEvent, pSettingVo, "ERROR", "Error : Not found file on server - FilePath : " + pFilePath);
        }

    	return strHashValue;
    }

	// Returns pResponseString unchanged for same-host callers. When the Referer, or the Origin if
	// there is no Referer, names a different host and port, the text is placed between the tag
	// pair and surrounded by StaticVariables.strPostMessageText1 and strPostMessageText2. A
	// non-empty k22, or a null parameter map, turns the check on; an empty k22 or no Referer and
	// no Origin skips it.
	protected static String getResponseString(HttpServletRequest pRequest, HashMap<String, Object> pParameter, String pResponseString)
	{
		String strResponseString = "";

		String strUrlReferrer = pRequest.getHeader("Referer");

		if(strUrlReferrer == null)
			strUrlReferrer = pRequest.getHeader("Origin");

		if((pParameter == null || !RaonUtils.getNullOrEmpty((String) pParameter.get("k22"))) && strUrlReferrer != null)
		{
			strUrlReferrer = strUrlReferrer.replaceFirst("http://", "");
			strUrlReferrer = strUrlReferrer.replaceFirst("https://", "");

			int iSlashIndex = strUrlReferrer.indexOf("/");
			if(iSlashIndex > -1)
			{
				strUrlReferrer = strUrlReferrer.substring(0, iSlashIndex);
			}

			String strScheme = pRequest.getScheme();
			String strServerName = pRequest.getServerName();
			String strServerPort = Integer.toString(pRequest.getServerPort());
			String strDomain = strServerName;

			// The port is appended unless it is the scheme's default, the same way a default port
			// is left out of the referring address.
			if(!strScheme.equals("http") || strServerPort.equals("") || !strServerPort.equals("80"))
			{
				if(!strScheme.equals("https") || strServerPort.equals("") || !strServerPort.equals("443"))
				{
					strDomain += ":" + strServerPort;
				}
			}

			if(!strUrlReferrer.equals(strDomain))
			{
				strResponseString += StaticVariables.strPostMessageText1 + "<RAONK>" + pResponseString + "</RAONK>" + StaticVariables.strPostMessageText2;
			}
			else
			{
				strResponseString = pResponseString;
			}
		}
		else
		{
			strResponseString = pResponseString;
		}

		return strResponseString;
	}



	// Returns "027|..." when the configured pattern finds a match anywhere in the path, and ""
	// otherwise.
	protected static String checkFilePath(EventClass pEvent, SettingVo pSettingVo, String pFilePath)
	{
		String strReturnValue = "";

		//nullByte check - %00
		if(pSettingVo.getCheckFilePathPattern().matcher(pFilePath).find())
		{
			strReturnValue = "027|The file path contains a null byte attack string";
			logExec(pEvent, pSettingVo, "ERROR", "The file path contains a null byte attack string" + " - FilePath : " + pFilePath);
		}

		return strReturnValue;
	}



	// Checks a file name against the black-word list and then against the extension list, and
	// returns the first failure as "023|..." or "024|...", or "" when both pass. Mode 0 blocks the
	// listed extensions and mode 1 allows only them; both compare ignoring case. An empty list, or
	// another mode, lets every extension through.
	protected static String checkUploadFileName(EventClass pEvent, SettingVo pSettingVo, String pFileName)
	{
		String strReturnValue = "";

		//black word
		String[] arrFileBlackWordList = pSettingVo.getFileBlackWordList();
		if(arrFileBlackWordList != null)
		{
			logExec(pEvent, pSettingVo, "INFO", "FileBlackWord Check Start");

			int iFileBlackWordLength = arrFileBlackWordList.length;

			for(int i = 0; i < iFileBlackWordLength; i++)
			{
				if(pFileName.indexOf(arrFileBlackWordList[i]) > -1)
				{
					strReturnValue = "023|There does not allow the string included in file name";
					logExec(pEvent, pSettingVo, "ERROR", "There does not allow the string included in file name" + " - FileName : " + pFileName);
					break;
				}
			}
		}

		//file extension
		if(RaonUtils.getNullOrEmpty(strReturnValue))
		{
			String[] arrFileExtensionList = pSettingVo.getFileExtensionListUpload();

			if(arrFileExtensionList != null)
			{
				logExec(pEvent, pSettingVo, "INFO", "FileExtension Check Start");

				String strExtension = RaonUtils.getFileExtension(pFileName);

				// The configured pattern removes characters from the extension before it is
				// compared.
				strExtension = pSettingVo.getCheckFileExtensionPattern().matcher(strExtension).replaceAll("");

				int iAllowOrLimit = pSettingVo.getAllowOrLimitUpload();
				int iFileExtensionList = arrFileExtensionList.length;

				if(iAllowOrLimit == 0)
				{
					//listed extensions are blocked
					if(iFileExtensionList > 0)
					{
						boolean bCheckValue = false;

						for(int i = 0; i < iFileExtensionList; i++)
						{
							if(arrFileExtensionList[i].toLowerCase().equals(strExtension.toLowerCase()))
							{
								bCheckValue = true;
								break;
							}
						}

						if(bCheckValue)
						{
							strReturnValue = strExtension + " is not allowed file extension";
							strReturnValue = "024|" + strReturnValue;
							logExec(pEvent, pSettingVo, "ERROR", strExtension + " is not allowed file extension" + " - FileName : " + pFileName);
						}
					}
				}
				else if(iAllowOrLimit == 1)
				{
					//only listed extensions are allowed
					if(iFileExtensionList > 0)
					{
						boolean bCheckValue = false;

						for(int i = 0; i < iFileExtensionList; i++)
						{
							if(arrFileExtensionList[i].toLowerCase().equals(strExtension.toLowerCase()))
							{
								bCheckValue = true;
								break;
							}
						}

						if(!bCheckValue)
						{
							strReturnValue = strExtension + " is not allowed file extension";
							strReturnValue = "024|" + strReturnValue;
							logExec(pEvent, pSettingVo, "ERROR", strExtension + " is not allowed file extension" + " - FileName : " + pFileName);
						}
					}
				}
			}
		}

		return strReturnValue;
	}



	// With a configured list for upload ("U") or download ("D"), the canonical path of pFilePath
	// has to equal, or lie under, the canonical path of an allowed folder; otherwise "025|..." or
	// "026|..." is returned. No list, or another flag, returns "".
	protected static String allowDirectoryPathCheck(EventClass pEvent, SettingVo pSettingVo, String pFilePath, String pUploadDownloadFlag) throws Exception
	{
		String strReturnValue = "";

		String[] arrAllowDirectoryPath = null;

		if(pUploadDownloadFlag.equals("U"))
			arrAllowDirectoryPath = pSettingVo.getAllowUploadDirectoryPath();
		else if(pUploadDownloadFlag.equals("D"))
			arrAllowDirectoryPath = pSettingVo.getAllowDownloadDirectoryPath();

		if(arrAllowDirectoryPath != null)
		{
			boolean bAllowDirectoryPath = false;

			boolean bNtlmUse = pSettingVo.getNtlmUse();
			NtlmPasswordAuthentication ntlmAuth = pSettingVo.getNtlmAuth();

			int iAllowDirectoryPathLength = arrAllowDirectoryPath.length;
			for(int i = 0; i < iAllowDirectoryPathLength; i++)
			{
				if(arrAllowDirectoryPath[i] != null)
				{
					String strAllowDirectoryPath = "";
					String strFilePath = "";
					String strSeparator = "";

					if(bNtlmUse)
					{
						// Canonical forms resolve "." and ".." parts before the comparison.
						strAllowDirectoryPath = new SmbFile(arrAllowDirectoryPath[i], ntlmAuth).getCanonicalPath();
						strFilePath = new SmbFile(pFilePath, ntlmAuth).getCanonicalPath();
						strSeparator = "/";
					}
					else
					{
						strAllowDirectoryPath = new File(arrAllowDirectoryPath[i]).getCanonicalPath();
						strFilePath = new File(pFilePath).getCanonicalPath();
						strSeparator = File.separator;
					}

					if(isPathInDirectory(strFilePath, strAllowDirectoryPath, strSeparator))
					{
						bAllowDirectoryPath = true;
						break;
					}
				}
			}

			if(!bAllowDirectoryPath)
			{
				if(pUploadDownloadFlag.equals("U"))
				{
					strReturnValue = "025|This is not an uploadable path.";
					logExec(pEvent, pSettingVo, "ERROR", "This is not an uploadable path. - FilePath : " + pFilePath);
				}
				else if(pUploadDownloadFlag.equals("D"))
				{
					strReturnValue = "026|It is not a downloadable / openable path.";
					logExec(pEvent, pSettingVo, "ERROR", "It is not a downloadable / openable path. - FilePath : " + pFilePath);
				}
			}
		}

		return strReturnValue;
	}



	// A separator is added to the folder before the prefix test, so "/data/up" accepts
	// "/data/up/x" but not "/data/upload/x".
	private static boolean isPathInDirectory(String pPath, String pDirectoryPath, String pSeparator)
	{
		if(pPath.equals(pDirectoryPath))
			return true;

		String strDirectoryPath = pDirectoryPath.endsWith(pSeparator) ? pDirectoryPath : pDirectoryPath + pSeparator;

		return pPath.startsWith(strDirectoryPath);
	}



	// Download version of the extension rules. Mode 0 compares ignoring case, while mode 1
	// compares with exact case.
	protected static String checkDownloadFileExtension(EventClass pEvent, SettingVo pSettingVo, String pFilePath)
	{
		String strReturnValue = "";

		String[] arrFileExtensionList = pSettingVo.getFileExtensionListDownload();
		if(arrFileExtensionList != null)
		{
			logExec(pEvent, pSettingVo, "INFO", "FileExtension Check Start");

			String strExtension = RaonUtils.getFileExtension(pFilePath);

			int iAllowOrLimit = pSettingVo.getAllowOrLimitDownload();
			int iFileExtensionList = arrFileExtensionList.length;

			if(iAllowOrLimit == 0)
			{
				//listed extensions are blocked
				if(iFileExtensionList > 0)
				{
					boolean bCheckValue = false;

					for(int i = 0; i < iFileExtensionList; i++)
					{
						if(arrFileExtensionList[i].toLowerCase().equals(strExtension.toLowerCase()))
						{
							bCheckValue = true;
							break;
						}
					}

					if(bCheckValue)
					{
						strReturnValue = strExtension + " is not allowed file extension";
						strReturnValue = "024|" + strReturnValue;
						logExec(pEvent, pSettingVo, "ERROR", strExtension + " is not allowed file extension" + " - FilePath : " + pFilePath);
					}
				}
			}
			else if(iAllowOrLimit == 1)
			{
				//only listed extensions are allowed
				if(iFileExtensionList > 0)
				{
					boolean bCheckValue = false;

					for(int i = 0; i < iFileExtensionList; i++)
					{
						if(arrFileExtensionList[i].equals(strExtension))
						{
							bCheckValue = true;
							break;
						}
					}

					if(!bCheckValue)
					{
						strReturnValue = strExtension + " is not allowed file extension";
						strReturnValue = "024|" + strReturnValue;
						logExec(pEvent, pSettingVo, "ERROR", strExtension + " is not allowed file extension" + " - FilePath : " + pFilePath);
					}
				}
			}
		}

		return strReturnValue;
	}



	// Builds the allowed URL list with pDomain first, followed by the configured entries. With no
	// configured list and an empty pDirectDownload, pDomain alone is allowed. With no configured
	// list and pDirectDownload set, no check runs and "" is returned. A URL passes when it starts
	// with an entry, ignoring case, and the match ends at a boundary.
	protected static String allowExternalDownloadUrlCheck(EventClass pEvent, SettingVo pSettingVo, String pUrl, String pDomain, String pDirectDownload) throws Exception
	{
		String strReturnValue = "";

		String[] arrAllowExternalDownloadUrl = pSettingVo.getAllowExternalDownloadUrl();

		if(RaonUtils.getNullOrEmpty(pDirectDownload) && arrAllowExternalDownloadUrl == null)
		{
			arrAllowExternalDownloadUrl = new String[1];
			arrAllowExternalDownloadUrl[0] = pDomain;
		}
		else if(arrAllowExternalDownloadUrl != null)
		{
			String[] arrTemp = arrAllowExternalDownloadUrl;
			int iTempLength = arrTemp.length;

			arrAllowExternalDownloadUrl = new String[iTempLength + 1];
			arrAllowExternalDownloadUrl[0] = pDomain;

			for(int i = 0; i < iTempLength; i++)
			{
				arrAllowExternalDownloadUrl[i + 1] = arrTemp[i];
			}
		}

		if(arrAllowExternalDownloadUrl != null)
		{
			boolean bAllowExternalDownloadUrl = false;

			int iAllowExternalDownloadUrlLength = arrAllowExternalDownloadUrl.length;
			for(int i = 0; i < iAllowExternalDownloadUrlLength; i++)
			{
				String strAllowExternalDownloadUrl = arrAllowExternalDownloadUrl[i].toLowerCase();
				String strFilePath = pUrl.toLowerCase();

				if(strFilePath.startsWith(strAllowExternalDownloadUrl) && isUrlPrefixBoundary(strFilePath, strAllowExternalDownloadUrl))
				{
					bAllowExternalDownloadUrl = true;
					break;
				}
			}

			if(!bAllowExternalDownloadUrl)
			{
				strReturnValue = "028|It is not a downloadable / openable url.";
				logExec(pEvent, pSettingVo, "ERROR", "It is not a downloadable / openable url. - Url : " + pUrl);
			}
		}

		return strReturnValue;
	}



	private static boolean isUrlPrefixBoundary(String pUrl, String pPrefix)
	{
		int iSchemeIndex = pPrefix.indexOf("://");
		int iHostStart = (iSchemeIndex < 0) ? 0 : iSchemeIndex + 3;
		if(iHostStart == pPrefix.length() || pPrefix.indexOf('/', iHostStart) > -1 || pUrl.length() == pPrefix.length())
			return true;

		int iIndex = pPrefix.length();
		if(pUrl.charAt(iIndex) == ':')
		{
			iIndex++;
			while(iIndex < pUrl.length() && Character.isDigit(pUrl.charAt(iIndex)))
				iIndex++;
			if(iIndex == pPrefix.length() + 1)
				return false;
			if(iIndex == pUrl.length())
				return true;
		}
		return "/?#".indexOf(pUrl.charAt(iIndex)) > -1;
	}



	// Rebuilds the incoming cookies as "name=value;" pairs with no spaces, for forwarding on
	// external requests. No cookies gives "".
	protected static String getCookieValue(HttpServletRequest pRequest)
	{
		String strCookieValue = "";

		try
		{
			Cookie[] cookies = pRequest.getCookies();

			if(cookies != null)
			{
				int iCookieLength = cookies.length;

				for(int i = 0; i < iCookieLength; i++)
				{
					strCookieValue += cookies[i].getName() + "=" + cookies[i].getValue() + ";";
				}
			}
		}
		catch(Exception ex)
		{
			strCookieValue = "";
		}

		return strCookieValue;
	}



	// Keeps a custom error text for a download in <temp>/C_<guid>/C_<guid> + strTempSuffix. "C"
	// reports "Y" or "N" for the file and removes the folder when the file is missing. "R" reads
	// the file as UTF-8. "W" overwrites it. "D" deletes the file and then the folder. Each call
	// first makes the folder through getTempFolder.
	@SuppressWarnings("resource")
	protected static String downloadCustomErrorReadWrite(EventClass pEvent, SettingVo pSettingVo, String pTempPath, String pMode, String pGuid, String pText) throws Exception
	{
		String strResult = "";
		pGuid = "C_" + pGuid;

		String strPathChar = pSettingVo.getPathChar();

		String strTempFolderPath = getTempFolder(pEvent, pSettingVo, pTempPath, pGuid) + strPathChar;
		String strTempFilePath = strTempFolderPath + pGuid + StaticVariables.strTempSuffix;
		boolean bNtlmUse = pSettingVo.getNtlmUse();
		NtlmPasswordAuthentication ntlmAuth = pSettingVo.getNtlmAuth();

		if(pMode.equals("C"))
		{
			//check whether the temp file exists; remove the folder if it does not
			if(bNtlmUse)
			{
				SmbFile file = new SmbFile(strTempFilePath, ntlmAuth);

				if(RaonFileUtils.getExist(file))
					strResult = "Y";
				else
				{
					strResult = "N";

					SmbFile file2 = new SmbFile(strTempFolderPath, ntlmAuth);
					// The folder has just been made by getTempFolder, so without this delete a
					// check would leave an empty folder behind.
					file2.delete();
				}
			}
			else
			{
				File file = new File(strTempFilePath);

				if(RaonFileUtils.getExist(file))
					strResult = "Y";
				else
				{
					strResult = "N";

					File file2 = new File(strTempFolderPath);
					file2.delete();
				}
			}

			return strResult;
		}
		else if(pMode.equals("R"))
		{
			//read the temp file as UTF-8 text
			SmbFileInputStream sfis = null;
			FileInputStream fis = null;

			byte[] readBuffer = null;

			try
			{
				if(bNtlmUse)
				{
					SmbFile file = new SmbFile(strTempFilePath, ntlmAuth);
					sfis = new SmbFileInputStream(file);
					readBuffer = new byte[sfis.available()];

					while(readBuffer.length > 0 && sfis.read(readBuffer) != -1);
					strResult = new String(readBuffer, "UTF-8");
				}
				else
				{
					File file = new File(strTempFilePath);
					fis = new FileInputStream(file);
					readBuffer = new byte[fis.available()];

					while(readBuffer.length > 0 && fis.read(readBuffer) != -1);
					strResult = new String(readBuffer, "UTF-8");
				}
			}
			finally
			{
				if(bNtlmUse)
					sfis.close();
				else
					fis.close();
			}

			return strResult;
		}
		else if(pMode.equals("W"))
		{
			BufferedOutputStream bos = null;
			SmbFileOutputStream sfos = null;
			FileOutputStream fos = null;

			try
			{
				if(bNtlmUse)
				{
					SmbFile file = new SmbFile(strTempFilePath, ntlmAuth);
					sfos = new SmbFileOutputStream(file);
					bos = new BufferedOutputStream(sfos);
				}
				else
				{
					File file = new File(strTempFilePath);
					fos = new FileOutputStream(file);
					bos = new BufferedOutputStream(fos);
				}

				// The text is written as UTF-8 bytes, which is what mode "R" expects.
				bos.write(pText.getBytes("UTF-8"));
				bos.flush();
			}
			finally
			{
				if(bNtlmUse)
					sfos.close();
				else
					fos.close();

				bos.close();
			}

			return "";
		}
		else if(pMode.equals("D"))
		{
			//delete the temp file and its folder
			if(bNtlmUse)
			{
				SmbFile file1 = new SmbFile(strTempFilePath, ntlmAuth);
				file1.delete();

				SmbFile file2 = new SmbFile(strTempFolderPath, ntlmAuth);
				file2.delete();
			}
			else
			{
				File file1 = new File(strTempFilePath);
				file1.delete();

				File file2 = new File(strTempFolderPath);
				file2.delete();
			}

			return "";
		}

		return "";
	}



	protected static String getUrlEncoding(String pUrl)
	{
		String strResult = "";

		try
		{
			strResult = pUrl.replaceAll(" ", "%20");

			strResult = URLEncoder.encode(strResult, "UTF-8");

			strResult = strResult.replaceAll("%2520", "%20")
								 .replaceAll("%2f", "/").replaceAll("%2F", "/")
								 .replaceAll("%3f", "?").replaceAll("%3F", "?")
								 .replaceAll("%3a", ":").replaceAll("%3A", ":")
								 .replaceAll("%40", "@")
								 .replaceAll("%26", "&")
								 .replaceAll("%3d", "=").replaceAll("%3D", "=")
								 .replaceAll("%7e", "~").replaceAll("%7E", "~");
		}
		catch(Exception e)
		{
			//do nothing
		}

		return strResult;
	}



	// Returns the current time in UTC as 14 digits, from year to second.
	protected static String getDateUTC()
	{
		Date date = new Date();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		return sdf.format(date);
	}

	
	
	// Loads a logging configuration and reports whether a file was found. With SLF4J backed by
	// logback, a directory means its logback.xml. With SLF4J absent, or backed by the log4j2
	// binding, a directory means its log4j.properties; a ".properties" file goes to log4j 1 and
	// any other extension to the log4j2 XML loader. With any other SLF4J backend the method
	// returns false.
	public static boolean setLogConfigurationFile(String pLogConfigPath)
	{
		boolean bSlf4jFlag = false;
		
		try
		{
			if(Class.forName("org.slf4j.Logger") != null)
			{
				bSlf4jFlag = true;
				
				if(Slf4jLogger.getIsNullLogger())
					Slf4jLogger.setLogger();
			}
		}
		catch(ClassNotFoundException ex)
		{
			bSlf4jFlag = false;
		}
		
		if(bSlf4jFlag && !Slf4jLogger.getLoggerClassName().equals("org.apache.logging.slf4j.Log4jLogger"))
		{
			if(Slf4jLogger.getLoggerClassName().equals("ch.qos.logback.classic.Logger"))
			{
				if((new File(pLogConfigPath)).isDirectory())
					pLogConfigPath = (new File(pLogConfigPath, "logback.xml")).getPath();
				
				if((new File(pLogConfigPath)).exists())
				{
					new LogBackConfiguration(pLogConfigPath);
					
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		else
		{
			if((new File(pLogConfigPath)).isDirectory())
				pLogConfigPath = (new File(pLogConfigPath, "log4j.properties")).getPath();

			if((new File(pLogConfigPath)).exists())
			{
				String strExtension = RaonUtils.getFileExtension(pLogConfigPath); 
				
				if(strExtension.equals("properties"))
					PropertyConfigurator.configure(pLogConfigPath);
				else 
				{
					new Log4j2XmlConfiguration(pLogConfigPath);
				}
				
				return true;
			}
			else
			{
				return false;
			}
		}
	}
}
