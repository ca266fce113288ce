/*
 * Builds file downloads from cloud objects or caller-supplied streams. It can zip several files
 * into a temp file on a local disk or SMB share, or stream one zip straight into the response. It
 * can send one file with Range support, optional in-memory compression, block-cipher encryption,
 * an HMAC-SHA256 digest and bandwidth throttling. It also estimates a compression rate from a
 * sample and guesses a text file's encoding. Every cloud read builds a ParameterVo from the
 * SettingVo cloud settings, using a command prefix chosen by cloud type, and treats a result
 * string that starts with "[FAIL]" as "no stream". For html5 runtimes, progress and final state
 * are written under the k12 guid, either as ServletContext attributes or through
 * downloadStatusInfoReadWrite, in the forms "total|done", "C|total", "F|total|error" and
 * "E|total".
 */
package com.galvilio.kupload.util;

import com.galvilio.kcloud.connector.RAONKHandler;
import com.galvilio.kcloud.connector.util.ParameterVo;
import com.galvilio.kcloud.connector.util.RAONKParameterVo;
import com.galvilio.kupload.common.CustomError;
import com.galvilio.kupload.event.EventClass;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * K Upload Cloud 모드의 다운로드 관련 처리에 사용되는 클래스 입니다.</br>
 */
public class CloudCommonUtils extends CommonUtils {

	/**
     * 다중 파일 압축에 사용되는 메소드 입니다.</br>
	 * @param pEvent			- 이벤트 클래스
     * @param pRequest			- 웹 요청 객체
     * @param pSettingVo		- 설정 정보
     * @param pParameter		- 이벤트 처리에 사용할 전송 파라미터
     * @param pFilePath			- 클라우드 파일 경로 (객체 키)
     * @param pFileStream		- 서버 파일 스트림 객체
     * @param pFileOriginalName	- 압축 파일 내에 저장될 파일명
     * @param pHttpHeader		- Http Header 값 (사용하지 않음)
     * @return long				- 압축된 파일의 사이즈
     * @throws Exception		- 예외처리된 에러
	 */
    protected static long cloudCompressionFiles(EventClass pEvent, HttpServletRequest pRequest, SettingVo pSettingVo, HashMap<String, Object> pParameter
    		, String[] pFilePath, InputStream[] pFileStream, String[] pFileOriginalName, String[] pHttpHeader) throws Exception {

		// The NTLM flag picks, for every folder and zip operation below, between an SMB share
		// reached through jcifs with ntlmAuth and the local filesystem.
		boolean bNtlmUse = pSettingVo.getNtlmUse();
		NtlmPasswordAuthentication ntlmAuth = pSettingVo.getNtlmAuth();

		// The k12 guid names both the per-request temp folder and the zip inside it. For example,
		// temp path "/tmp", path char "/" and guid "abc" give folder "/tmp/abc" and, after the
		// later reassignment, zip "/tmp/abc/abc.zip".
		String k12_strGuid = (String)pParameter.get("k12");

    	String strTempPath = pSettingVo.getTempPath();
    	String strZipFilePath = strTempPath + pSettingVo.getPathChar() + k12_strGuid; 
    	// The folder has to exist before the SMB output stream or zip4j ZipFile opens the zip file
    	// inside it, so it is created here when missing.
    	if(bNtlmUse){
			SmbFile file = new SmbFile(strZipFilePath, ntlmAuth);
    		if(!RaonFileUtils.getExist(file)){
    			RaonFileUtils.execMakeFolder(file);
    		}
    	}else{
	    	File file = new File(strZipFilePath);
	    	if(!RaonFileUtils.getExist(file)){
	    		RaonFileUtils.execMakeFolder(file);
	    	}
    	}
	    
    	// From here on strZipFilePath names the zip file itself, not its folder.
    	strZipFilePath = strZipFilePath + pSettingVo.getPathChar() + k12_strGuid + ".zip";	    	
    	
    	
        // When streams are given their count rules; otherwise the path count does.
        // pFileOriginalName must be index-aligned with whichever array is used and at least as
        // long.
        int iFileLength = 0;
        if(pFileStream == null){
        	iFileLength = pFilePath.length;
        }else{
        	iFileLength = pFileStream.length;
        }
        
        // k16 is the rename rule for duplicate entry names. When it is null or empty, duplicates
        // get a unique-key prefix instead.
        String k16_strFileNameRuleEx = (String)pParameter.get("k16");
        
        //중복된 파일명 처리 부분
        for(int i = iFileLength-1; i >= 0; i--){
        	// The loop runs from the last index down, and each new name is written back into
        	// pFileOriginalName before lower indices are checked. So the first occurrence keeps
        	// its name: for ["a.txt","a.txt"] with rule "i", index 1 sees index 0 and becomes "a
        	// (1).txt", then index 0 finds no match and stays "a.txt". The getBackslashReplace
        	// result is stored back so that later comparisons use the same form.
        	String strFileOriginalName = getBackslashReplace(pFileOriginalName[i]);
        	pFileOriginalName[i] = strFileOriginalName;
        	String strFileFolderPath = "";
        	
        	// The name is split into a folder prefix that keeps its trailing backslash and a bare
        	// name. For example, "docs\\a.txt" gives "docs\\" and "a.txt". Renaming touches only
        	// the bare name, and every comparison rebuilds prefix plus name.
        	if(strFileOriginalName.indexOf("\\")>-1){
    			strFileFolderPath = strFileOriginalName.substring(0, strFileOriginalName.lastIndexOf('\\')+1);
    			strFileOriginalName = strFileOriginalName.substring(strFileOriginalName.lastIndexOf('\\')+1);
    		}
        	
        	String sTempSubFix = "";
            
        	boolean bSameFileNameFlag = false;
        	// This is a linear scan against every other slot, so detecting duplicates costs O(n²)
        	// comparisons for n files.
        	for(int j = iFileLength-1; j >= 0; j--){
            	if(i != j){
            		if((strFileFolderPath + strFileOriginalName).equals(pFileOriginalName[j])){
            			bSameFileNameFlag = true;
            			break;
            		}
            	}
        	}
            
            if(bSameFileNameFlag){
            	if(!RaonUtils.getNullOrEmpty(k16_strFileNameRuleEx)){
                	String sBaseFilename = RaonUtils.getFileNameOnly(strFileOriginalName);
                    String sExtension = RaonUtils.getFileExtensionEx(strFileOriginalName);
                	                	
                	// With the exact rule "i", a counter starting at 1 is tried until the name is
                	// free. If "a (1).txt" is already taken by another slot, the loop goes on to
                	// produce "a (2).txt".
                	if(k16_strFileNameRuleEx.equals("i")){
                        /* 특수 문자 규칙 1. i : file_name.jpg => file_name (1).jpg */
                		int iTempSubFix = 0;
                		
                		do{
            		    	sTempSubFix = " (" + ++iTempSubFix + ")";
            		    	strFileOriginalName = sBaseFilename + sTempSubFix + sExtension;
            		    	bSameFileNameFlag = false;
            		    	for(int j = iFileLength-1; j >= 0; j--){
            		    		if(i != j){
            		    			if((strFileFolderPath + strFileOriginalName).equals(pFileOriginalName[j])){
            		    				bSameFileNameFlag = true;
            		    				break;
            		    			}
            		    		}
            		    	}
                		} while(bSameFileNameFlag);
                		
                		pFileOriginalName[i] = strFileFolderPath + strFileOriginalName;
                	}
                	else if(k16_strFileNameRuleEx.indexOf("i") > -1){
                		/* 특수 문자 규칙 2. i 를 포함한 규칙 : i 를 번호로 치환 (예: _i => file_name_1.jpg) */
                		int iTempSubFix = 0;
        	            
                		do{
            		    	// Every letter i in the rule is replaced by the counter, so rule "_i"
            		    	// with counter 3 yields "_3". Any rule containing an i anywhere takes
            		    	// this branch, so "_file" yields "_f1le" on the first try.
            		    	sTempSubFix = k16_strFileNameRuleEx.replace("i", Integer.toString(++iTempSubFix));
            		    	strFileOriginalName = sBaseFilename + sTempSubFix + sExtension;
            		    	bSameFileNameFlag = false;
            		    	for(int j = iFileLength-1; j >= 0; j--){
            		    		if(i != j){
            		    			if((strFileFolderPath + strFileOriginalName).equals(pFileOriginalName[j])){
            		    				bSameFileNameFlag = true;
            		    				break;
            		    			}
            		    		}
            		    	}
                		} while(bSameFileNameFlag);
                		
                		pFileOriginalName[i] = strFileFolderPath + strFileOriginalName;
                	}
                	else{
                		/* 특수 문자 규칙 3. 규칙 문자열을 덧붙임 (예: _copy => file_name_copy.jpg) */
                		do{
            		    	// The rule string is appended again on each collision. With rule "_c",
            		    	// "a.txt" becomes "a_c.txt", then "a_c_c.txt" if that name is also
            		    	// taken.
            		    	sTempSubFix = sTempSubFix + k16_strFileNameRuleEx;
            		    	strFileOriginalName = sBaseFilename + sTempSubFix + sExtension;
            		    	bSameFileNameFlag = false;
            		    	for(int j = iFileLength-1; j >= 0; j--){
            		    		if(i != j){
            		    			if((strFileFolderPath + strFileOriginalName).equals(pFileOriginalName[j])){
            		    				bSameFileNameFlag = true;
            		    				break;
            		    			}
            		    		}
            		    	}
                		} while(bSameFileNameFlag);
                		
                		pFileOriginalName[i] = strFileFolderPath + strFileOriginalName;
                	}
            	}
            	else{
            		// 변경된 파일명을 "고유키_파일명" 형식으로 저장하는 부분
		        	sTempSubFix = RaonUtils.generateUniqueKey(false, true);
		        	// There is no retry loop here; the generated key alone is what separates the
		        	// renamed entry from the others.
		        	pFileOriginalName[i] = strFileFolderPath + sTempSubFix + "_" + strFileOriginalName;
            	}
            }
        }
        // 여기까지 중복된 파일명 처리 부분
    	
	    boolean bUseHighCompressionRatio = pSettingVo.getUseHighCompressionRatio();
	    // Only one output path is used: zipFile for local disk, or zipOutputStream over sfos for
	    // SMB. The other references stay null for the whole call.
	    net.lingala.zip4j.ZipFile zipFile = null;
	    net.lingala.zip4j.io.outputstream.ZipOutputStream zipOutputStream = null;
	    SmbFileOutputStream sfos = null;
	    
		// A single ZipParameters is reused for every entry. Only the name in the zip changes per
		// entry, so the compression and encryption settings apply to every entry.
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(CompressionMethod.DEFLATE);
	    // With the high-ratio option off, entries are still written with the DEFLATE method but at
	    // NO_COMPRESSION level.
	    if(bUseHighCompressionRatio){
	    	parameters.setCompressionLevel(CompressionLevel.ULTRA);
	    }else{
	    	parameters.setCompressionLevel(CompressionLevel.NO_COMPRESSION);
	    }
    		
	    // A client-sent k50 password overrides the configured one. Either being non-empty turns on
	    // standard zip encryption for every entry.
	    String strZipFilePassword = pSettingVo.getZipFilePassword();
	    String k50_clientZipPassword = (String)pParameter.get("k50");
	    if(!RaonUtils.getNullOrEmpty(k50_clientZipPassword)){
	    	strZipFilePassword = k50_clientZipPassword;
	    }
	    
	    if(!RaonUtils.getNullOrEmpty(strZipFilePassword)){
	    	parameters.setEncryptFiles(true);
    		parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
	    }
	    
	    // On SMB, entries are streamed through ZipOutputStream and closed by hand. Locally,
	    // ZipFile.addStream writes each entry to the file itself.
	    if(bNtlmUse){
	    	sfos = new SmbFileOutputStream(new SmbFile(strZipFilePath, ntlmAuth));
	    	if(!RaonUtils.getNullOrEmpty(strZipFilePassword)){
	    		zipOutputStream = new ZipOutputStream(sfos, strZipFilePassword.toCharArray());
	    	}else{
	    		zipOutputStream = new ZipOutputStream(sfos);
	    	}
	    }else{
	    	if(!RaonUtils.getNullOrEmpty(strZipFilePassword)){
	    		zipFile = new net.lingala.zip4j.ZipFile(strZipFilePath, strZipFilePassword.toCharArray());
	    	}else{
	    		zipFile = new net.lingala.zip4j.ZipFile(strZipFilePath);
	    	}
	    }

		// An unknown cloud type leaves the prefix empty, so the connector command is just
		// "eachdownload".
		String strCommand = "";
		if(pSettingVo.getCloudType().toLowerCase().equals("s3")){
			strCommand = "s3.sdk.";
		}
		else if(pSettingVo.getCloudType().toLowerCase().equals("s3v2")){
			strCommand = "s3v2.sdk.";
		}
		else if(pSettingVo.getCloudType().toLowerCase().equals("azure")){
			strCommand = "azure.sdk.";
		}
        
	    // Entries are written in array order, which is also the order the renamed names are stored
	    // in.
	    for(int i=0; i<iFileLength; i++){
	    	// With no streams, an empty object key marks a deleted file. It becomes a zero-length
	    	// entry whose name gets a " (Deleted)" suffix.
	    	if(pFileStream == null && pFilePath[i].equals("")){
	    		String strFileOriginalName = pFileOriginalName[i] + " (Deleted)";
	    		parameters.setFileNameInZip(strFileOriginalName);
	    		    		
	    		if(bNtlmUse){
	    			zipOutputStream.putNextEntry(parameters);
		        	zipOutputStream.closeEntry();
	    		}else{
	    			zipFile.addStream(new ByteArrayInputStream(new byte[0]), parameters);
	    		}
	    	}else{
	    		parameters.setFileNameInZip(pFileOriginalName[i]);
	    		
	    		if(bNtlmUse){
	    			// The entry must be opened before any bytes are written. closeEntry sits in
	    			// the finally below so the next putNextEntry always starts from a closed
	    			// entry.
	    			zipOutputStream.putNextEntry(parameters);
	    			
			    	// Chunked Buffer 사용하는 부분
			    	byte[] buffer = new byte[StaticVariables.iBufferSize];
		            // con is never assigned in this block, so the two con checks in the finally
		            // never run.
		            BufferedInputStream bis = null;
		            InputStream is = null;
		            HttpURLConnection con = null;
			    	
			    	try{
	            		// A caller-supplied stream is consumed and then closed by the finally
	            		// here. Callers must not reuse pFileStream entries after this call.
	            		if(pFileStream != null){
	            			is = pFileStream[i];
	            		}else{
	            			String strFilePath = pFilePath[i];
	            			RAONKHandler connector = new RAONKHandler();
			        		ParameterVo parameterVo = null;
			                RAONKParameterVo raonkParameterVo = new RAONKParameterVo();
			                // Debug and log settings are copied field by field into a new
			                // RAONKParameterVo, so the connector does not share the settings
			                // object.
			                if(pSettingVo.getRAONKParameterVo() != null){
			                	raonkParameterVo.setIsDebugMode(pSettingVo.getRAONKParameterVo().getIsDebugMode());
			                	raonkParameterVo.setLogType(pSettingVo.getRAONKParameterVo().getLogType());
			                	raonkParameterVo.setLogLevel(pSettingVo.getRAONKParameterVo().getLogLevel());
			                	raonkParameterVo.setLogConfigPath(pSettingVo.getRAONKParameterVo().getLogConfigPath());
			                }
			                
			                HashMap<String, Object> hmResult = new HashMap<String, Object>();
			        		String strKCloudConnectorResult = "";
			        		parameterVo = new ParameterVo();
			        		
			        		parameterVo.setCommand(strCommand + "eachdownload");
			        		parameterVo.setDebugMode(raonkParameterVo);
			        		parameterVo.setMode("getobjectinputstream");
			        		
			        		parameterVo.setRegion(pSettingVo.getCloudRegion());
			        		parameterVo.setEndPoint(pSettingVo.getCloudEndPoint());
			        		parameterVo.setAccessKey(pSettingVo.getCloudAccessKeyId());
			        		parameterVo.setSecretKey(pSettingVo.getCloudSecretKey());
			        		parameterVo.setProtocolType(pSettingVo.getCloudProtocolType());
			        		parameterVo.setBucketName(pSettingVo.getCloudBucket());
			        		parameterVo.setS3Acl(pSettingVo.getCloudS3Acl());
			        		parameterVo.setDownloadObjectKey(strFilePath);
			        		
			        		// Process performs the cloud read. Its map carries a result string
			        		// under "strResult" and, on success, the object stream under
			        		// "objectInputStream".
			        		hmResult = connector.Process(parameterVo);
			        		strKCloudConnectorResult = (String)hmResult.get("strResult");
			        		
			        		// Any result that does not begin with "[FAIL]" counts as success,
			        		// including one with "[FAIL]" later in the string.
			        		if(strKCloudConnectorResult.indexOf("[FAIL]") != 0){
			        			is = (InputStream)hmResult.get("objectInputStream");
			        		}
		            	}
					
				        // Bytes are copied in StaticVariables.iBufferSize chunks until end of
				        // stream. The entry's size in the zip is whatever the stream delivered.
				        bis = new BufferedInputStream(is);
				        int iReadBytes = 0;
				        while ((iReadBytes = bis.read(buffer)) != -1) {
				            zipOutputStream.write(buffer, 0, iReadBytes);
				        }
                    }finally{ //END of try
                    	// Closing the wrapper and then the raw stream is in a finally, so a read
                    	// error still releases the cloud connection before the exception leaves
                    	// the method.
                    	if (bis != null){
                    		bis.close();
                    	}if (is != null){
                    		is.close();
                    	}if (con != null){
                    		con.getInputStream().close();
                    	}if (con != null){
                    		con.disconnect();
                    	}  
	
					    zipOutputStream.closeEntry();
                    	buffer = null;
                    }
			    	// 여기까지 Chunked Buffer 사용법
	    		}
	    		else{
		    		// Locally, a caller stream is handed to addStream as is. This branch does not
		    		// close it.
		    		if(pFileStream != null){
		    			zipFile.addStream(pFileStream[i], parameters);
		    		}else{
		    			String strFilePath = pFilePath[i];
            			RAONKHandler connector = new RAONKHandler();
		        		ParameterVo parameterVo = null;
		                RAONKParameterVo raonkParameterVo = new RAONKParameterVo();
		                if(pSettingVo.getRAONKParameterVo() != null){
		                	raonkParameterVo.setIsDebugMode(pSettingVo.getRAONKParameterVo().getIsDebugMode());
		                	raonkParameterVo.setLogType(pSettingVo.getRAONKParameterVo().getLogType());
		                	raonkParameterVo.setLogLevel(pSettingVo.getRAONKParameterVo().getLogLevel());
		                	raonkParameterVo.setLogConfigPath(pSettingVo.getRAONKParameterVo().getLogConfigPath());
		                }
		                
		                HashMap<String, Object> hmResult = new HashMap<String, Object>();
                		String strKCloudConnectorResult = "";
		        		parameterVo = new ParameterVo();
		        		
		        		parameterVo.setCommand(strCommand + "eachdownload");
		        		parameterVo.setDebugMode(raonkParameterVo);
		        		parameterVo.setMode("getobjectinputstream");
		        		
		        		parameterVo.setRegion(pSettingVo.getCloudRegion());
		        		parameterVo.setEndPoint(pSettingVo.getCloudEndPoint());
		        		parameterVo.setAccessKey(pSettingVo.getCloudAccessKeyId());
		        		parameterVo.setSecretKey(pSettingVo.getCloudSecretKey());
		        		parameterVo.setProtocolType(pSettingVo.getCloudProtocolType());
		        		parameterVo.setBucketName(pSettingVo.getCloudBucket());
		        		parameterVo.setS3Acl(pSettingVo.getCloudS3Acl());
		        		parameterVo.setDownloadObjectKey(strFilePath);
		        		
		        		hmResult = connector.Process(parameterVo);
		        		strKCloudConnectorResult = (String)hmResult.get("strResult");
		        		
		        		// When the cloud read fails, no entry at all is written for that index.
		        		// When it succeeds, the object stream is closed in the finally even if
		        		// addStream throws.
		        		if(strKCloudConnectorResult.indexOf("[FAIL]") != 0){
		        			InputStream objectIs = (InputStream)hmResult.get("objectInputStream");
		        			try{
		        				zipFile.addStream(objectIs, parameters);
		        			}finally{
		        				objectIs.close();
		        			}
		        		}
		    		}
	    		}
	    	}
	    }
	    
	    // The zip stream is closed before the SMB stream so the zip's trailing directory is
	    // written while the share stream is still open. The size is then read back from the share.
	    if(bNtlmUse){
		    zipOutputStream.close();
	    	sfos.close();
		    return RaonFileUtils.getSize(new SmbFile(strZipFilePath, ntlmAuth));
	    }else{
	    	// The returned value is the finished zip's size in bytes on disk, as reported by
	    	// RaonFileUtils.getSize.
	    	zipFile.setComment("This zip was created from K Upload.");
		    return RaonFileUtils.getSize(new File(strZipFilePath));
	    }
	}

    /**
     * 단일 파일에 대한 압축 미리보기에서 사용되는 메소드 입니다.</br>
     * @param pEvent			- 이벤트 클래스
     * @param pRequest			- 웹 요청 객체
     * @param pSettingVo		- 설정 정보
     * @param pCompressMode		- 압축 모드 (1: Deflate, 2: GZip, 3: Zip)
     * @param pFilePath			- 클라우드 파일 경로 (객체 키)
     * @param pFileByte			- 압축률을 계산할 바이트 값 (null 이면 클라우드에서 읽음)
     * @param lFileSize			- 서버 파일의 길이
     * @return long				- 압축률 (%)
     * @throws Exception		- 예외처리된 에러
	 */
    @SuppressWarnings("unused")
	protected static long cloudGetCompressRateValue(EventClass pEvent, HttpServletRequest pRequest, SettingVo pSettingVo, String pCompressMode, String pFilePath, byte[] pFileByte, long lFileSize) throws Exception{
    	// If compression fails and is logged below, this stays 0, so the formula at the end then
    	// reports 100.
    	int iCompressBytes = 0;
    	// The sample size in bytes serves as both the size threshold and the denominator of the
    	// rate.
    	int iBufferSizeCompressRate = StaticVariables.iBufferSizeCompressRate;
    	
    	// Archive and image formats return 0 at once: first by the path's extension, then by
    	// CloudFileExtensionDetector content checks. A result of 1 means a match, and the || chain
    	// stops at the first match.
    	if(!RaonUtils.getNullOrEmpty(pFilePath)){
    		String strFileExtension = RaonUtils.getFileExtension(pFilePath);
    		if(strFileExtension.equals("zip") || strFileExtension.equals("egg") 
    		|| strFileExtension.equals("gz") || strFileExtension.equals("jar") 
    		|| strFileExtension.equals("rar") || strFileExtension.equals("tar") 
    		|| strFileExtension.equals("tgz") || strFileExtension.equals("z7z") 
    		|| strFileExtension.equals("bz2") || strFileExtension.equals("iso")){
    			return 0;
    		}
    		else if(new CloudFileExtensionDetector().checkFileExtension(pFilePath, "zip", pSettingVo) == 1
    		|| new CloudFileExtensionDetector().checkFileExtension(pFilePath, "gz", pSettingVo) == 1
    		|| new CloudFileExtensionDetector().checkFileExtension(pFilePath, "jar", pSettingVo) == 1
    		|| new CloudFileExtensionDetector().checkFileExtension(pFilePath, "rar", pSettingVo) == 1
    		|| new CloudFileExtensionDetector().checkFileExtension(pFilePath, "tar", pSettingVo) == 1
    		|| new CloudFileExtensionDetector().checkFileExtension(pFilePath, "tgz", pSettingVo) == 1
    		|| new CloudFileExtensionDetector().checkFileExtension(pFilePath, "z7z", pSettingVo) == 1
    		|| new CloudFileExtensionDetector().checkFileExtension(pFilePath, "bz2", pSettingVo) == 1
    		|| new CloudFileExtensionDetector().checkFileExtension(pFilePath, "iso", pSettingVo) == 1){
    			return 0;
    		}
    	}
    	
		// A file smaller than one sample is reported as 100 without reading anything from the
		// cloud.
		if(lFileSize < iBufferSizeCompressRate){
			return 100L;
		}else{
			// 설정값만큼 읽어서 미리보기 체크
			String strCommand = "";
			if(pSettingVo.getCloudType().toLowerCase().equals("s3")){
				strCommand = "s3.sdk.";
			}
			else if(pSettingVo.getCloudType().toLowerCase().equals("s3v2")){
				strCommand = "s3v2.sdk.";
			}
			else if(pSettingVo.getCloudType().toLowerCase().equals("azure")){
				strCommand = "azure.sdk.";
			}

			try{
				InputStream is = null;
				long lFileLength = 0l;
				// A null pFileByte means the sample comes from the cloud object. Otherwise the
				// caller's bytes are compressed and no connector call is made.
				if(pFileByte == null){
        			RAONKHandler connector = new RAONKHandler();
	        		ParameterVo parameterVo = null;
	                RAONKParameterVo raonkParameterVo = new RAONKParameterVo();
	                if(pSettingVo.getRAONKParameterVo() != null){
	                	raonkParameterVo.setIsDebugMode(pSettingVo.getRAONKParameterVo().getIsDebugMode());
	                	raonkParameterVo.setLogType(pSettingVo.getRAONKParameterVo().getLogType());
	                	raonkParameterVo.setLogLevel(pSettingVo.getRAONKParameterVo().getLogLevel());
	                	raonkParameterVo.setLogConfigPath(pSettingVo.getRAONKParameterVo().getLogConfigPath());
	                }
	                
	                HashMap<String, Object> hmResult = new HashMap<String, Object>();
	        		String strKCloudConnectorResult = "";
	        		parameterVo = new ParameterVo();
	        		
	        		parameterVo.setCommand(strCommand + "eachdownload");
	        		parameterVo.setDebugMode(raonkParameterVo);
	        		parameterVo.setMode("getobjectinputstream");
	        		
	        		parameterVo.setRegion(pSettingVo.getCloudRegion());
	        		parameterVo.setEndPoint(pSettingVo.getCloudEndPoint());
	        		parameterVo.setAccessKey(pSettingVo.getCloudAccessKeyId());
	        		parameterVo.setSecretKey(pSettingVo.getCloudSecretKey());
	        		parameterVo.setProtocolType(pSettingVo.getCloudProtocolType());
	        		parameterVo.setBucketName(pSettingVo.getCloudBucket());
	        		parameterVo.setS3Acl(pSettingVo.getCloudS3Acl());
	        		parameterVo.setDownloadObjectKey(pFilePath);
	        		
	        		hmResult = connector.Process(parameterVo);
	        		strKCloudConnectorResult = (String)hmResult.get("strResult");
	        		
	        		if(strKCloudConnectorResult.indexOf("[FAIL]") != 0){
	        			// On success the result string holds the object length in decimal from
	        			// index 4 on. That value positions the sample below.
	        			lFileLength = Long.parseLong(strKCloudConnectorResult.substring(4));
	    				is = (InputStream)hmResult.get("objectInputStream");
	        		}
				}
				
				try{
					byte[] compressBuffer = null;
					if(pFileByte == null){
						// The buffer is exactly one sample long, and a single read call fills it.
						byte[] buffer = new byte[iBufferSizeCompressRate];
						int iBufferLength = iBufferSizeCompressRate;
						// The sample is taken from the middle of the object. For example, with
						// length 1,000,000 and sample 100,000, the skip is 450,000, so bytes
						// 450,000 to 549,999 are compressed.
						is.skip((lFileLength-iBufferSizeCompressRate)/2);
						is.read(buffer, 0, iBufferLength);
						
						// Mode 1 is Deflate, 2 is GZip and 3 is Zip. Any other mode leaves
						// compressBuffer null, so reading its length throws, the catch logs it,
						// and the rate comes out as 100.
						if (pCompressMode.equals("1")) {
				        	compressBuffer = compressByteArrayDeflate(pEvent, pSettingVo, buffer);
				        }
				        else if (pCompressMode.equals("2")){
				        	compressBuffer = compressByteArrayGZip(pEvent, pSettingVo, buffer);
				        }
				        else if (pCompressMode.equals("3")){
				        	compressBuffer = compressByteArrayZip(pEvent, pSettingVo, buffer);
				        }
					}else{
						if (pCompressMode.equals("1")) {
				        	compressBuffer = compressByteArrayDeflate(pEvent, pSettingVo, pFileByte);
				        }
				        else if (pCompressMode.equals("2")){
				        	compressBuffer = compressByteArrayGZip(pEvent, pSettingVo, pFileByte);
				        }
				        else if (pCompressMode.equals("3")){
				        	compressBuffer = compressByteArrayZip(pEvent, pSettingVo, pFileByte);
				        }
					}
					
					// Only the compressed length is kept; the compressed bytes are dropped right
					// away.
					iCompressBytes = compressBuffer.length;
					compressBuffer = null;
				} catch (Exception ex) {
		            // Errors are logged and not rethrown, so the caller still gets a number from
		            // the formula below.
		            logExec(pEvent, pSettingVo, "ERROR", "getCompressRateValue Catch Exception - " + ex.toString());
		        } finally {
		        	// The cloud stream is closed only on the path that opened it; caller bytes
		        	// need no closing.
		        	if(pFileByte == null){
		        		is.close();
		        	}
		        }				
			}finally{
				if(pFileByte != null){
					pFileByte = null;
				}
			}

			// The rate is (sample − compressed) / sample × 100, rounded. For example, sample
			// 100,000 compressed to 30,000 gives 70. A sample that grows when compressed gives a
			// negative value.
			return Math.round((iBufferSizeCompressRate-iCompressBytes) / ((double)iBufferSizeCompressRate * 1.0D) * 100.0D);
		}
    }

    /**
     * 하나의 파일에 대한 다운로드 기능을 위해 Response로 파일 전송을 처리하는 메소드 입니다.</br>
     * @param pRequest				- 웹 요청 객체
     * @param pResponse				- 웹 응답 객체
     * @param pApplication			- 서블릿 컨텍스트
     * @param pSettingVo			- 설정 정보
     * @param pParameter			- 전송 파라미터
     * @param pFilePath				- 클라우드 파일 경로 (객체 키)
     * @param pFileStream			- 서버 파일 스트림 객체
     * @param pCustomValue			- 사용자가 다운로드 이벤트에서 사용할 사용자 정의값
     * @param pFileOriginalName		- 실제 다운로드 파일명
     * @param pOpenFlag				- 파일 미리보기 (inline) 여부
     * @param pFileStreamLength		- 서버 파일 스트림 길이
     * @param pDownloadFileStreamSkip - 스트림 skip 처리 여부 (사용하지 않음)
     * @param pEvent				- 이벤트 클래스
     * @param pHttpHeader			- Http Header 값 (사용하지 않음)
     * @param pFileSize				- 서버 파일의 전체 길이
     * @throws Exception			- 예외처리된 에러
	 */
	protected static void cloudSendFileToClient(HttpServletRequest pRequest, HttpServletResponse pResponse, ServletContext pApplication, SettingVo pSettingVo, HashMap<String, Object> pParameter, String pFilePath, InputStream pFileStream, String pCustomValue
    		, String pFileOriginalName, boolean pOpenFlag, String pFileStreamLength, boolean pDownloadFileStreamSkip, EventClass pEvent, String[] pHttpHeader, long pFileSize) throws Exception {
    	// The temp path is used only when download status or a custom error is stored in files.
    	String strTempPath = pSettingVo.getTempPath();
    	
    	String strRuntimes = pSettingVo.getRuntimes();
    	
    	long lFileLength = 0;
    	long lContentLength = 0l;
    	// A k77 parameter overrides the Range header. It carries only "start-end", so the "bytes="
    	// prefix is added to give both sources the same shape.
    	String strRange = pRequest.getHeader("Range");
    	
    	String k77_strRange = (String)pParameter.get("k77");
    	if(!RaonUtils.getNullOrEmpty(k77_strRange)){
    		strRange = "bytes=" + k77_strRange;
    	}
    	
    	// lEndPosition −1 means "up to end of file" throughout this method.
    	String[] aryRange = null;
    	long lStartPosition = 0l;
    	long lEndPosition = -1l;    	
    	
    	if(!RaonUtils.getNullOrEmpty(strRange)){
    		logExec(pEvent, pSettingVo, "INFO", "Range : " + strRange);
    		// Splitting on "=" or "-" turns "bytes=100-199" into ["bytes","100","199"].
    		// "bytes=100-" gives a length-2 array because String.split drops trailing empties, so
    		// no end is parsed. "bytes=-500" gives an empty start, which becomes 0.
    		aryRange = strRange.split("=|-");
    		lStartPosition = aryRange[1].length() > 0 ? Long.parseLong(aryRange[1]) : 0;
    		if(lStartPosition < 0l){
    			lStartPosition = 0l;
    		}
    		logExec(pEvent, pSettingVo, "INFO", "startPosition : " + lStartPosition);
    	}

    	// Any non-empty k04 sets the compress flag. Later checks treat modes below 10 as in-memory
    	// compression and modes 10 and up like a plain send.
    	String k04_strCompressMode = (String)pParameter.get("k04");
        boolean bCompressFlag = false;
        if(!RaonUtils.getNullOrEmpty(k04_strCompressMode)){
        	bCompressFlag = true;
        }

        String k12_strGuid = (String)pParameter.get("k12");
        
        // bCatchFlag, objCustomError and bDownloadStop together decide which final html5 status
        // the inner finally writes.
        boolean bCatchFlag = false;
        CustomError objCustomError = null;
        boolean bDownloadStop = false;

        String strCommand = "";
		if(pSettingVo.getCloudType().toLowerCase().equals("s3")){
			strCommand = "s3.sdk.";
		}
		else if(pSettingVo.getCloudType().toLowerCase().equals("s3v2")){
			strCommand = "s3v2.sdk.";
		}
		else if(pSettingVo.getCloudType().toLowerCase().equals("azure")){
			strCommand = "azure.sdk.";
		}
        
        // The outer try exists so a caller-supplied stream is closed in its finally even when
        // setup before the send fails.
        try{
        	InputStream is = null;
        	OutputStream os = null;
        	
        	String k05_strResumeMode = (String)pParameter.get("k05");
            
            // An empty object key selects stream mode, where the caller's stream and length are
            // used instead of a cloud read.
            if(RaonUtils.getNullOrEmpty(pFilePath)){
            	// Stream 으로 다운로드 요청하는 부분
            	if(RaonUtils.getNullOrEmpty(pFileStreamLength)){
	        		// Without an explicit length, available() is taken as the file length. It
	        		// counts only bytes readable without blocking.
	        		lFileLength = pFileStream.available();
	            }else{
	            	lFileLength = Long.parseLong(pFileStreamLength);
	            }
            	
	            // 이어받기 모드에서 range 요청 (start-end) 처리 부분
	            if(!RaonUtils.getNullOrEmpty(strRange) && aryRange.length == 3 && aryRange[1].length() > 0){
	            	// An end is parsed only for a three-part range whose start is non-empty, so
	            	// suffix ranges like "bytes=-500" keep end −1.
	            	lEndPosition = Long.parseLong(aryRange[2]);
	            	logExec(pEvent, pSettingVo, "INFO", "endPosition Before : " + lEndPosition);
	            	
	            	// An end that is zero or less, or that is past the file, is clamped. From
	            	// start 0 it becomes length − 1; otherwise it becomes open-ended. With length
	            	// 1000, "bytes=0-5000" gives end 999 and "bytes=200-5000" gives end −1.
	            	if(lEndPosition <= 0l || lEndPosition >= lFileLength){
	            		if(lStartPosition == 0l){
	            			lEndPosition = lFileLength - 1l;
	            		}else{
	            			lEndPosition = -1l;
	            		}
	            	}
	            	
	            	logExec(pEvent, pSettingVo, "INFO", "endPosition After : " + lEndPosition);
	            }
	            
	            is = pFileStream;
            	// Stream 으로 다운로드 요청하는 부분 (끝)
            }else{
	            // path로 받은 파일 다운로드 하는 부분
            	lFileLength = pFileSize;
            	
	            // 이어받기 모드에서 range 요청 (start-end) 처리 부분
	            if(!RaonUtils.getNullOrEmpty(strRange) && aryRange.length == 3 && aryRange[1].length() > 0){
	            	// This repeats the stream-mode clamp, here against pFileSize, before the
	            	// connector reports the real object length.
	            	lEndPosition = Long.parseLong(aryRange[2]);
	            	logExec(pEvent, pSettingVo, "INFO", "endPosition Before : " + lEndPosition);
	            	
	            	if(lEndPosition <= 0l || lEndPosition >= lFileLength){
	            		if(lStartPosition == 0l){
	            			lEndPosition = lFileLength - 1l;
	            		}else{
	            			lEndPosition = -1l;
	            		}
	            	}
	            	
	            	logExec(pEvent, pSettingVo, "INFO", "endPosition After : " + lEndPosition);
	            }
                
                // The connector request mirrors the other cloud reads in this class, plus start
                // and end offsets when a range was requested.
                RAONKHandler connector = new RAONKHandler();
        		ParameterVo parameterVo = null;
                RAONKParameterVo raonkParameterVo = new RAONKParameterVo();
                if(pSettingVo.getRAONKParameterVo() != null){
                	raonkParameterVo.setIsDebugMode(pSettingVo.getRAONKParameterVo().getIsDebugMode());
                	raonkParameterVo.setLogType(pSettingVo.getRAONKParameterVo().getLogType());
                	raonkParameterVo.setLogLevel(pSettingVo.getRAONKParameterVo().getLogLevel());
                	raonkParameterVo.setLogConfigPath(pSettingVo.getRAONKParameterVo().getLogConfigPath());
                }
                
                HashMap<String, Object> hmResult = new HashMap<String, Object>();
        		String strKCloudConnectorResult = "";
        		
        		parameterVo = new ParameterVo();
            	
            	parameterVo.setCommand(strCommand + "eachdownload");
        		parameterVo.setDebugMode(raonkParameterVo);
        		parameterVo.setMode("getobjectinputstream");
            	
        		parameterVo.setRegion(pSettingVo.getCloudRegion());
        		parameterVo.setEndPoint(pSettingVo.getCloudEndPoint());
        		parameterVo.setAccessKey(pSettingVo.getCloudAccessKeyId());
        		parameterVo.setSecretKey(pSettingVo.getCloudSecretKey());
        		parameterVo.setProtocolType(pSettingVo.getCloudProtocolType());
        		parameterVo.setBucketName(pSettingVo.getCloudBucket());
        		parameterVo.setS3Acl(pSettingVo.getCloudS3Acl());
        		parameterVo.setDownloadObjectKey(pFilePath);
            	
            	// The offsets are sent only when a range exists. Azure is handled separately
            	// later, where the stream is moved forward by skip instead.
            	if(!RaonUtils.getNullOrEmpty(strRange)){
	        		parameterVo.setStartOffset(Long.toString(lStartPosition));
	        		parameterVo.setEndOffset(Long.toString(lEndPosition));
            	}
            	
            	hmResult = connector.Process(parameterVo);
        		strKCloudConnectorResult = (String)hmResult.get("strResult");
        		
        		if(strKCloudConnectorResult.indexOf("[FAIL]") != 0){
        			// The length reported by the connector replaces pFileSize and becomes the file
        			// length used for Content-Length and Content-Range below.
        			lFileLength = Long.parseLong(strKCloudConnectorResult.substring(4));
    				is = (InputStream)hmResult.get("objectInputStream");
        		}
            	
            	// path로 받은 파일 다운로드 하는 부분 (끝)
            }

            // k02 values "1" or "2" turn on encryption and pick the key derivation. k03 value "1"
            // turns on the HMAC digest.
            String k02_strFileDateEncrypt = (String)pParameter.get("k02");
            String k03_strFileDateIntegrity = (String)pParameter.get("k03");

            // response 객체 셋팅 부분
            pResponse.setContentType("charset=UTF-8");
            
            // Without pOpenFlag the browser is told to save the file; with it the browser may show
            // the file in its own window.
            String strDisposition = "";
            if(pOpenFlag == false){	// 기존 다운로드 방식
            	strDisposition = "attachment";
            }else{	// 파일 미리보기에서 새창열기
            	strDisposition = "inline";
            }
            
            // The User-Agent is lower-cased so the substring tests below ignore case. A missing
            // header leaves it null, which selects the quoted filename form.
            String strUserAgent = pRequest.getHeader("User-Agent");
            if(strUserAgent != null){
            	strUserAgent = strUserAgent.toLowerCase();
            }
            // The RFC 5987 filename* form is sent to any agent that does not mention chrome, to
            // agents mentioning both mac os and safari, and to daum. Other Chrome agents get a
            // plain quoted filename. In both forms the name is inserted exactly as given.
            if(strUserAgent != null && (strUserAgent.indexOf("chrome") < 0
            		|| (strUserAgent.indexOf("mac os") >= 0 && strUserAgent.indexOf("safari") >= 0)
            		|| strUserAgent.indexOf("daum") >= 0))
            {
            	pResponse.addHeader("Content-Disposition", strDisposition + "; filename*=utf-8''" + pFileOriginalName + ";");
            }
            else{
            	pResponse.addHeader("Content-Disposition", strDisposition + "; filename=\"" + pFileOriginalName + "\";");
            }
    		
            // 파일 mimiType 반환값 string
            String strMimiType = "";
            
            // 압축 다운로드 처리 부분
            if(bCompressFlag && (Integer.parseInt(k04_strCompressMode)<10)){
            	// Modes 1 and 2 are both labelled gzip and mode 3 zip. Any other mode below 10
            	// leaves the MIME type empty, while modes of 10 and up take the path's MIME type.
            	if(k04_strCompressMode.equals("1") || k04_strCompressMode.equals("2")){
            		// gz
                	strMimiType = "application/gzip";
                }
                else if(k04_strCompressMode.equals("3")){
                	// Zip
                	strMimiType = "application/zip";
                }
            }else{
            	// 다운로드 전송 부분
            	strMimiType = getMimeType(pFilePath); 
            }

    		logExec(pEvent, pSettingVo, "INFO", "strMimiType : " + strMimiType);
            
            // This replaces the "charset=UTF-8" content type set earlier with the chosen MIME
            // type.
            pResponse.setContentType(strMimiType);
            
            logExec(pEvent, pSettingVo, "INFO", "startByte : " + lStartPosition);
            
            // Open-ended ranges send from start to end of file; closed ranges send end − start +
            // 1. With length 1000 and start 200 that is 800 bytes; start 200 and end 499 gives
            // 300.
            if(lEndPosition == -1l){
	    		lContentLength = lFileLength - lStartPosition;
	    		logExec(pEvent, pSettingVo, "INFO", "fileLength = " + lFileLength + " - startPosition = " + lStartPosition);
	    	}
	    	else{
	    		lContentLength = lEndPosition-lStartPosition+1;
	    		logExec(pEvent, pSettingVo, "INFO", "endPosition = " + lEndPosition + " - startPosition = " + lStartPosition + " + 1");
	    	}
	    	logExec(pEvent, pSettingVo, "INFO", "contentLength check : " + lContentLength);
            
    		// The shared secret is the first 11 characters of the server version or of a non-empty
    		// secureKey parameter. A shorter secureKey makes substring throw before anything is
    		// sent.
    		String strSecret = StaticVariables.strServerVersion.substring(0, 11);
    		if(!RaonUtils.getNullOrEmpty((String)pParameter.get("secureKey"))){
    			strSecret = ((String)pParameter.get("secureKey")).substring(0, 11);
    		}
    		
            // Both stay null unless requested. The send loop tests them for null to decide whether
            // to encrypt and whether to hash.
            Cipher cipher = null;
            Mac sha256_HMAC = null;
            
            // lResponseContentLength is the byte count the client actually receives. It differs
            // from lContentLength once padding or compression applies.
            long lResponseContentLength = lContentLength;

            // 암호화 처리 부분
            if(!RaonUtils.getNullOrEmpty(k02_strFileDateEncrypt) && (k02_strFileDateEncrypt.equals("1") || k02_strFileDateEncrypt.equals("2"))) {
    			// Key bytes come from getKeyBytes with the secret and the k02 mode, and the IV
    			// from getBlockBytes with the secret. So the client can derive both from the same
    			// secret.
    			cipher = Cipher.getInstance(StaticVariables.strCipherTransformation);
            	byte[] bKeyBytes = getKeyBytes(strSecret, k02_strFileDateEncrypt);
            	byte[] bBlockBytes = CommonUtils.getBlockBytes(strSecret);
            	SecretKeySpec secretKeySpecyEncrypt = new SecretKeySpec(bKeyBytes, StaticVariables.strAesEncryptionAlgorithm);	
            	IvParameterSpec ivParameterSpec = new IvParameterSpec(bBlockBytes);
            	cipher.init(Cipher.ENCRYPT_MODE, secretKeySpecyEncrypt, ivParameterSpec);
            	
            	// Block단위 암호화시 규격에 맞춰 구성하기 위한 처리 세팅 부분
				long nPaddLen = StaticVariables.iCipherBlockSize - (lContentLength % StaticVariables.iCipherBlockSize);
				// The padding is block − (length mod block), so a length that is already a
				// multiple gains a whole block. With a block size of 16, length 1000 becomes 1008
				// and length 1024 becomes 1040.
				lResponseContentLength = lContentLength + nPaddLen;

				// The total length and a closed end position grow by the same padding, so the
				// Content-Range header below describes the encrypted byte range.
				lFileLength += nPaddLen;
				if(lEndPosition != -1l){
					lEndPosition += nPaddLen;
				}
	        }
            
            if(!RaonUtils.getNullOrEmpty(k03_strFileDateIntegrity) && k03_strFileDateIntegrity.equals("1")){
            	 // The HMAC is keyed with the UTF-8 bytes of the same 11-character secret and is
            	 // computed over the plaintext bytes read, before any encryption.
            	 sha256_HMAC = Mac.getInstance("HmacSHA256");
       		     SecretKeySpec secretKeySpecyIntegrity = new SecretKeySpec(strSecret.getBytes("UTF-8"), "HmacSHA256");
       		     sha256_HMAC.init(secretKeySpecyIntegrity);
            }
            
            // 압축처리가 아니고 Range 표시되는 부분
            if(!bCompressFlag || (Integer.parseInt(k04_strCompressMode)>=10)){
            	// With a range present, the reply is 206 with Content-Range. In-memory compression
            	// modes skip this block because the compressed body no longer matches the byte
            	// range.
            	if(!RaonUtils.getNullOrEmpty(strRange)){
            		pResponse.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT); // 206
            		
            		// Content-Range : bytes start-end/전체사이즈
            		if(lEndPosition == -1l){
            			// Open-ended example: start 200 and length 1000 give "bytes 200-999/1000".
            			pResponse.addHeader("Content-Range", "bytes " + Long.toString(lStartPosition) + "-" + Long.toString(lFileLength - 1l) + "/" + Long.toString(lFileLength));
            			logExec(pEvent, pSettingVo, "INFO", "Content-Range : bytes " + Long.toString(lStartPosition) + "-" + Long.toString(lFileLength - 1l) + "/" + Long.toString(lFileLength));    		
            		}
            		else{
            			pResponse.addHeader("Content-Range", "bytes " + Long.toString(lStartPosition) + "-" + Long.toString(lEndPosition) + "/" + Long.toString(lFileLength));
            			logExec(pEvent, pSettingVo, "INFO", "Content-Range : bytes " + Long.toString(lStartPosition) + "-" + Long.toString(lEndPosition) + "/" + Long.toString(lFileLength));
            		}
            	}
            }
            
            // 이어받기 Response Header 셋팅
            if(!RaonUtils.getNullOrEmpty(k05_strResumeMode) && k05_strResumeMode.equals("1")){
            	// Resume mode advertises byte ranges and sends an ETag built from the download
            	// name and an empty Last-Modified.
            	pResponse.addHeader("Accept-Ranges", "bytes");
            	
            	// Last-Modified 값은 빈 값으로 전송
            	String strLastModified = "";
            	if(!RaonUtils.getNullOrEmpty(pFilePath)){
            		// The result of startsWith is not used, so strLastModified stays empty.
            		pFilePath.startsWith("http");
            	}
            	// For name "a.txt" the ETag header value is "\"a.txt \"", with the space left
            	// before the empty Last-Modified.
            	String strEtag = pFileOriginalName + " " + strLastModified; 
            	pResponse.addHeader("Etag", "\"" + strEtag + "\"");
            	pResponse.addHeader("Last-Modified", strLastModified);
            }
    		
            // Azure streams are not opened at the offset, so the start of the range is skipped
            // here before reading.
            if(pSettingVo.getCloudType().toLowerCase().equals("azure")){ // azure 는 바로 취득하지 않고 skip 으로 이동
    			is.skip(lStartPosition);
    		}
    		
    		// Header에 Content-Length 넣어주는 부분
    		if(!bCompressFlag || (Integer.parseInt(k04_strCompressMode)>=10)){
    			// Content-Length is left out when chunked transfer is configured. The X-raon-cl
    			// header always carries the length for the client.
    			if(!pSettingVo.getTransferEncodingChunked()) {
        			pResponse.addHeader("Content-Length", Long.toString(lResponseContentLength));
        			logExec(pEvent, pSettingVo, "INFO", "Content-Length : " + Long.toString(lResponseContentLength));
    			}
    			pResponse.addHeader("X-raon-cl", Long.toString(lResponseContentLength));
    		}
    		
            // In compression modes the whole requested range is gathered here in memory before it
            // is compressed, so memory use grows with the file size.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            long lTotalBytes = 0l;
            long lSendTotalBytes = 0l;
            byte[] buffer = null;
            byte[] cipherBuffer = null;
            
            // 다운로드 bandwidth 셋팅 부분
            String kmax_strDownloadMaxBandWidth = (String)pParameter.get("kmax");
    	
            // The target time per full buffer is bufferSize × 1000 / kmax, halved. For example, a
            // 65,536-byte buffer with kmax 1,048,576 gives 62.5 × 0.5 = 31.25 ms. No kmax means no
            // throttling.
            double dBufferBandWidthTime = 0.0f;
    		if(!RaonUtils.getNullOrEmpty(kmax_strDownloadMaxBandWidth)){
    			dBufferBandWidthTime = ((StaticVariables.iBufferSize * 1000.0) / Long.parseLong(kmax_strDownloadMaxBandWidth)) * 0.5;
    		}
    		
    		long lStartTimeMillis = 0l;
    		long lEndTimeMillis = 0l;
            
    		// 다운로드 bandwidth 처리 관련 변수 선언
    		double dSleepTimeMillis = 0;
    		double dExcuteBufferBandWidthTime = 0;
            
    		try {
    			// The response stream is taken here. The inner finally closes it in every outcome,
    			// including after a custom error.
    			os = pResponse.getOutputStream();
    			int iBufferLength = StaticVariables.iBufferSize;
    			buffer = new byte[iBufferLength];

    			// The cipher buffer is sized for one full input buffer, which also leaves room for
    			// the final padded block written by doFinal.
    			if (cipher != null) {
    				cipherBuffer = new byte[cipher.getOutputSize(iBufferLength)];
    			}

    			int iReadBytes = 0;
    			int iCipherBytes = 0;
    			while(true) {
    				// The last read is shortened so no more than lContentLength bytes are taken.
    				// For example, content 1000 with a buffer of 512 reads 512, then 488, then
    				// stops at 0.
    				if (lContentLength-lTotalBytes < iBufferLength) {
    					iBufferLength = (int) (lContentLength - lTotalBytes);
    				}
    				
    				if(iBufferLength == 0)
    					break;
    				
    				// A short read is fine: the next pass just asks again for what remains.
    				iReadBytes = is.read(buffer, 0, iBufferLength);
    				
    				if (iReadBytes == -1)
    					break;
    				
    				lTotalBytes += iReadBytes;
    				// hmac처리 부분
    				if (sha256_HMAC != null) {
    					// The digest is updated with every chunk, and it is finished only when the
    					// total read equals the requested length. A stream that ends early leaves
    					// no digest stored.
    					sha256_HMAC.update(buffer, 0, iReadBytes);

    					if (lContentLength == lTotalBytes) {
    						StringBuffer hashString = new StringBuffer();
    						byte[] hashByte  = sha256_HMAC.doFinal();
    						
    						for (int i = 0, len = hashByte.length; i < len; i++) {
    							// Adding 0x100 before hex conversion and dropping the first
    							// character always gives two lowercase digits. For example, byte
    							// 0x0a becomes "10a" and then "0a".
    							hashString.append(Integer.toString((hashByte[i]&0xff) + 0x100, 16).substring(1));
    						}
    						
    						String strHashMac = hashString.toString();

    						logExec(pEvent, pSettingVo, "INFO", "strHashMac : " + strHashMac);
    		        		
    						String k27_strFileIndex = (String)pParameter.get("k27");
    						if(!RaonUtils.getNullOrEmpty(k12_strGuid)){
    							// The hex digest is stored in the ServletContext under guid + "_"
    							// + k27 file index, for a later request to read.
    							pApplication.setAttribute(k12_strGuid + "_" + k27_strFileIndex, strHashMac);
    						}
    					}
    				}
    				
    				// Compression modes only collect bytes here. The client receives nothing until
    				// the loop ends.
    				if (bCompressFlag && (Integer.parseInt(k04_strCompressMode)<10)) {
    					baos.write(buffer, 0, iReadBytes);
    				}else {
    					// 다운로드 bandwidth 셋팅 부분 (전반부분) -----------------------------------------			
    					if (dBufferBandWidthTime > 0) {
    						// Timing covers only the write of this chunk, so slow reads from the
    						// source are not counted against the throttle.
    						lStartTimeMillis = System.currentTimeMillis(); // 버퍼 전송 시작 시간을 기록
    					}

    					// 다운로드 전송 부분
    					if(cipher == null){
    						os.write(buffer, 0, iReadBytes);
    						lSendTotalBytes += iReadBytes;
    					}else{
    						// cipher.update may return fewer bytes than it took in, because it
    						// holds back an incomplete block until the next update or doFinal.
    						iCipherBytes = cipher.update(buffer, 0, iReadBytes, cipherBuffer);
    						os.write(cipherBuffer, 0, iCipherBytes);
    						lSendTotalBytes += iCipherBytes;
    					}
    					
    					// 다운로드 bandwidth 셋팅 부분 (후반부분) -----------------------------------------			
    					if (dBufferBandWidthTime > 0) {
    						lEndTimeMillis = System.currentTimeMillis(); // 버퍼 전송 종료 시간을 기록

    						// 읽은 바이트 수에 비례한 목표 시간만큼 sleep
    						if (iReadBytes < StaticVariables.iBufferSize) {
    							// Partial chunks get a proportional share of the target time. Half
    							// a buffer, for example, earns half of dBufferBandWidthTime.
    							dExcuteBufferBandWidthTime = (dBufferBandWidthTime * iReadBytes) / StaticVariables.iBufferSize;
    						} else {
    							dExcuteBufferBandWidthTime = dBufferBandWidthTime;
    						}

    						// The sleep is the target time minus the time the write already took.
    						// Fast writes sleep the difference and slow ones not at all.
    						dSleepTimeMillis = dExcuteBufferBandWidthTime - (lEndTimeMillis - lStartTimeMillis);
    						if (dSleepTimeMillis > 0) {
    							try {
    								Thread.sleep((long)Math.floor(dSleepTimeMillis));
    							} catch (Exception ex) {
    							}
    						}
    					}
    				}
    				
    				// html5 다운로드 시 다운로드 진행 상태 정보 저장하는 부분
    				if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && sha256_HMAC == null && pOpenFlag == false){
    					String strDownloadSizeCheck = (String)pParameter.get("k39");
    	    			if(RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0")){
    	    				String strDownloadStatusSave = pSettingVo.getDownloadStatusSave();
    	    				if(strDownloadStatusSave.equals("session")){
    	    					pApplication.setAttribute(k12_strGuid, lFileLength + "|" + lTotalBytes);
    	    				}
    	    				else if(strDownloadStatusSave.equals("file")){
    	    					downloadStatusInfoReadWrite(pEvent, pSettingVo, strTempPath, "W", k12_strGuid, lFileLength + "|" + lTotalBytes);
    	    				}
    	    			}
    				}
    			}
		    	    			
    			// Compress 사용하는 부분
    			byte[] compressBuffer = null;
    			// After the loop, compression modes compress the whole buffered range in one call
    			// and send it in a single write.
    			int iCompressBytes = 0;
    			if (bCompressFlag && (Integer.parseInt(k04_strCompressMode)<10)) {
    				if (k04_strCompressMode.equals("1")) {
    					compressBuffer = compressByteArrayDeflate(pEvent, pSettingVo, baos.toByteArray());
    				} else if(k04_strCompressMode.equals("2")) {
    					compressBuffer = compressByteArrayGZip(pEvent, pSettingVo, baos.toByteArray());
    				} else if(k04_strCompressMode.equals("3")) {
    					compressBuffer = compressByteArrayZip(pEvent, pSettingVo, baos.toByteArray());
    				}
    			
    				// As in the rate estimate, a mode below 10 other than 1, 2 or 3 leaves
    				// compressBuffer null, and this line throws into the catch below.
    				iCompressBytes = compressBuffer.length;
    				lResponseContentLength = iCompressBytes;

    				// 암호화 처리 부분
    				if(!RaonUtils.getNullOrEmpty(k02_strFileDateEncrypt) && (k02_strFileDateEncrypt.equals("1") || k02_strFileDateEncrypt.equals("2"))) {
    					// The cipher buffer is resized to fit the whole compressed body plus the
    					// final block.
    					cipherBuffer = new byte[cipher.getOutputSize(iCompressBytes)];

    					// Block단위 암호화시 규격에 맞춰 구성하기 위한 처리 세팅 부분
    					long nPaddLen = StaticVariables.iCipherBlockSize - (iCompressBytes % StaticVariables.iCipherBlockSize);
    					// The same padding rule as before is applied to the compressed length.
    					// With a block size of 16, 500 compressed bytes are sent as 512.
    					lResponseContentLength = iCompressBytes + nPaddLen;
    				}
    				
    				// Here the length headers are added after the body length is known, since the
    				// earlier header block skips compression modes.
    				if(!pSettingVo.getTransferEncodingChunked()) {
            			pResponse.addHeader("Content-Length", Long.toString(lResponseContentLength));
    	    			logExec(pEvent, pSettingVo, "INFO", "Content-Length : " + Long.toString(lResponseContentLength));
    				}
	    			pResponse.addHeader("X-raon-cl", Long.toString(lResponseContentLength));
    				
    				if(cipher == null){
						os.write(compressBuffer, 0, iCompressBytes);
						lSendTotalBytes += iCompressBytes;
					}else{
						iCipherBytes = cipher.update(compressBuffer, 0, iCompressBytes, cipherBuffer);
						os.write(cipherBuffer, 0, iCipherBytes);
						lSendTotalBytes += iCipherBytes;
					}

    				compressBuffer = null;
				}

				if(cipher != null){
					// doFinal emits the held-back bytes and the padding. It must run after every
					// update and before the stream closes, or the client receives a truncated last
					// block.
					iCipherBytes = cipher.doFinal(cipherBuffer, 0);
					os.write(cipherBuffer, 0, iCipherBytes);
					lSendTotalBytes += iCipherBytes;
					os.flush();
				}
    			
		        // 3.1.A.3. Download Event 실행하는 부분
				if(pSettingVo.getUseExecutingDownloadEvent() && pEvent != null){
					try{
						// The executing-download event gets status "I" with the bytes actually
						// sent, which count the encrypted output when a cipher is used.
						EventVo parameterVo = new EventVo();
				        parameterVo.setRequest(pRequest);
				        parameterVo.setResponse(pResponse);
				        parameterVo.setDownloadFileObjectKey(new String[] {pFilePath});
				        parameterVo.setDownloadCustomValue(new String[] {pCustomValue});
				        parameterVo.setStartPositionByHeader(lStartPosition);
				        parameterVo.setEndPositionByHeader(lEndPosition);
				        parameterVo.setDownloadStatus("I");
				        parameterVo.setDownloadTotalFileLength(lFileLength);
				        parameterVo.setDownloadedFileLength(lSendTotalBytes);
						
						pEvent.executingDownloadEventExec(parameterVo);
					}catch(Exception ex){
			            logExec(pEvent, pSettingVo, "ERROR", "executingDownloadEvent Exception : " + ex.toString());
					}
				}
    		} catch (Exception ex) {
    			// Only the first stack frame is logged, as class, method and line, next to the
    			// exception text.
    			StackTraceElement [] stackFrame = ex.getStackTrace();
    			String strAddClassInfo = "";
    			if(stackFrame.length > 0){
    				strAddClassInfo = stackFrame[0].getClassName()+" " + stackFrame[0].getMethodName() + " line:" + stackFrame[0].getLineNumber();
    	        }
    			logExec(pEvent, pSettingVo, "INFO", "Download Catch Exception : " + strAddClassInfo + " - " + ex.toString());
    			
    			// Once set, this flag stops the completion status from being written in the
    			// finally.
    			bCatchFlag = true;
    			// 압축 모드에서 예외 발생 시 메모리 정리 시도
    			if (bCompressFlag && (Integer.parseInt(k04_strCompressMode)<10)){
    				// The in-memory buffer for compression modes can be large, so collection is
    				// requested once it is no longer needed.
    				System.gc();
    			}
    			
    	        // The event sees status "C" and the exception. It may set a CustomError, which
    	        // changes what the finally reports.
    	        if(pSettingVo.getUseExecutingDownloadEvent() && pEvent != null){
    	        	try{
    	        		EventVo parameterVo = new EventVo();
    			        parameterVo.setRequest(pRequest);
    			        parameterVo.setResponse(pResponse);
    			        parameterVo.setDownloadFilePath(new String[] {pFilePath});
    			        parameterVo.setDownloadCustomValue(new String[] {pCustomValue});
    			        parameterVo.setStartPositionByHeader(lStartPosition);
    			        parameterVo.setEndPositionByHeader(lEndPosition);
    			        parameterVo.setDownloadStatus("C");
    			        parameterVo.setDownloadTotalFileLength(lFileLength);
    			        parameterVo.setDownloadedFileLength(lSendTotalBytes);
    					parameterVo.setExecutingDownloadException(ex);
    					
    					pEvent.executingDownloadEventExec(parameterVo);
    					
    					// A custom error from the handler replaces the plain cancel status with an
    					// "F" status or an error file in the finally.
    					objCustomError = parameterVo.getCustomError();
    	        	}catch(Exception ex2){
    		            logExec(pEvent, pSettingVo, "ERROR", "executingDownloadEvent Exception : " + ex2.toString());
    				}
    	        }
    	        
    	        // 3.1.A.4. Download Event 에서 사용자 에러가 지정된 경우 취소 상태를 저장하지 않음
		        // html5 다운로드 시 다운로드 취소 상태 정보 저장하는 부분
				if(objCustomError == null && strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && sha256_HMAC == null && pOpenFlag == false){			
	    			// The cancel status "C|total" is written under the same conditions as
	    			// progress, and only when no custom error was set.
	    			String strDownloadSizeCheck = (String)pParameter.get("k39");
	    			if(RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0")){
	    				String strDownloadStatusSave = pSettingVo.getDownloadStatusSave();
	    				if(strDownloadStatusSave.equals("session")){
	    					pApplication.setAttribute(k12_strGuid, "C|" + lFileLength);
	    				}
	    				else if(strDownloadStatusSave.equals("file")){
	    					downloadStatusInfoReadWrite(pEvent, pSettingVo, strTempPath, "W", k12_strGuid, "C|" + lFileLength);
	    				}
	    			}
				}
    		} finally {
    			// The byte buffer exists in every mode, but it is closed and dropped only in
    			// compression modes.
    			if (bCompressFlag && (Integer.parseInt(k04_strCompressMode)<10)) {
    				baos.close();
    				baos = null;
    			}
    			
    			// The response stream and the source stream are closed before any status is
    			// written, whether the send succeeded or failed.
    			os.close();
    			if (is != null) {
    				is.close();
    			}
    			buffer = null;

    			if (cipher != null) {
    				cipherBuffer = null;
    			}
    			
    			// 3.1.A.5. Download Event 중 에러가 날 경우 에러 로그에 담고 종료하는 부분
    			if(objCustomError != null){
    				// The error text is "code|message". It is appended to "F|total|" for html5, or
    				// written to a custom error file for other runtimes.
    				String sTempResponseText = objCustomError.getErrorCode()+"|"+objCustomError.getErrorMessage();
    				
    				// log info setting & response process
    				logExec(pEvent, pSettingVo, "ERROR", "Custom Error : " + sTempResponseText);
    				
    				if(!strRuntimes.equals("html5")){
    					downloadCustomErrorReadWrite(pEvent, pSettingVo, strTempPath, "W", k12_strGuid, sTempResponseText);
    				}
    				else if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && sha256_HMAC == null && pOpenFlag == false){
    					String strDownloadSizeCheck = (String)pParameter.get("k39");
    	    			if(RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0")){
    	    				String strDownloadStatusSave = pSettingVo.getDownloadStatusSave();
    	    				if(strDownloadStatusSave.equals("session")){
    	    					pApplication.setAttribute(k12_strGuid, "F|" + lFileLength + "|" + sTempResponseText);
    	    				}
    	    				else if(strDownloadStatusSave.equals("file")){
    	    					downloadStatusInfoReadWrite(pEvent, pSettingVo, strTempPath, "W", k12_strGuid, "F|" + lFileLength + "|" + sTempResponseText);
    	    				}
    	    			}
    				}
    				
    				// Returning here skips the completion status, so a custom error always wins
    				// over "E".
    				return;
    			}

                // html5 다운로드 시 다운로드 완료 상태 정보 저장하는 부분
                if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && sha256_HMAC == null 
                && !bCatchFlag && pOpenFlag == false && !bDownloadStop) {
	    			// "E|total" marks completion only when no exception was caught, no digest was
	    			// computed, and the download was not an inline open.
	    			String strDownloadSizeCheck = (String)pParameter.get("k39");
	    			if(RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0")){
	    				String strDownloadStatusSave = pSettingVo.getDownloadStatusSave();
	    				if(strDownloadStatusSave.equals("session")){
	    					pApplication.setAttribute(k12_strGuid, "E|" + lFileLength);
	    				}
	    				else if(strDownloadStatusSave.equals("file")){
	    					downloadStatusInfoReadWrite(pEvent, pSettingVo, strTempPath, "W", k12_strGuid, "E|" + lFileLength);
	    				}
	    			}
    			}
    		}
        }finally{
        	// In stream mode the caller's stream is closed here even when setup failed before the
        	// inner try opened anything.
        	if(RaonUtils.getNullOrEmpty(pFilePath)){
        		pFileStream.close();
        	}
        }
    }
	
	/**
     * 다중 파일 다운로드 기능을 위해 파일들을 압축해서 Response로 파일을 전송하는 메소드 입니다.</br>
     * @param pEvent				- 이벤트 클래스
     * @param pRequest				- 웹 요청 객체
     * @param pResponse				- 웹 응답 객체
     * @param pApplication			- 서블릿 컨텍스트
     * @param pSettingVo			- 설정 정보
     * @param pParameter			- 전송 파라미터
     * @param pFilePath				- 클라우드 파일 경로 (객체 키)
     * @param pFileStream			- 서버 파일 스트림 객체
     * @param pCustomValue			- 사용자가 다운로드 이벤트에서 사용할 사용자 정의값
     * @param pFileOriginalName		- 실제 다운로드 파일명
     * @param pZipFileName			- 다운로드 압축파일명
     * @param pFileStreamLength		- 서버 파일 스트림 길이 (배열)
     * @param pHttpHeader			- Http Header 값 (사용하지 않음)
     * @throws Exception			- 예외처리된 에러
	 */
	protected static void cloudSendZipFileToClient(EventClass pEvent, HttpServletRequest pRequest, HttpServletResponse pResponse, ServletContext pApplication, SettingVo pSettingVo, HashMap<String, Object> pParameter, String[] pFilePath, InputStream[] pFileStream, String[] pCustomValue
    		, String[] pFileOriginalName, String pZipFileName, String[] pFileStreamLength
    		, String[] pHttpHeader) throws Exception {
		// The temp path is used only when html5 status is stored in files.
		String strTempPath = pSettingVo.getTempPath();
    	
    	String strRuntimes = pSettingVo.getRuntimes();
    	
        String k12_strGuid = (String)pParameter.get("k12");
		
        // This method uses the same count rule as the temp-file zip method: streams when given,
        // otherwise object keys.
        int iFileLength = 0;
        if(pFileStream == null){
        	iFileLength = pFilePath.length;
        }else{
        	iFileLength = pFileStream.length;
        }
        
        String k16_strFileNameRuleEx = (String)pParameter.get("k16");
        
        //중복된 파일명 처리 부분
        for(int i = iFileLength-1; i >= 0; i--){
        	// Duplicate names are renamed here exactly as in cloudCompressionFiles. For example,
        	// with rule "_c", three "a.txt" entries end up as "a.txt", "a_c.txt" and "a_c_c.txt",
        	// and the later indices get the longer names.
        	String strFileOriginalName = getBackslashReplace(pFileOriginalName[i]);
        	pFileOriginalName[i] = strFileOriginalName;
        	String strFileFolderPath = "";
        	
        	if(strFileOriginalName.indexOf("\\")>-1){
    			strFileFolderPath = strFileOriginalName.substring(0, strFileOriginalName.lastIndexOf('\\')+1);
    			strFileOriginalName = strFileOriginalName.substring(strFileOriginalName.lastIndexOf('\\')+1);
    		}
        	
        	String sTempSubFix = "";
            
        	boolean bSameFileNameFlag = false;
        	for(int j = iFileLength-1; j >= 0; j--){
            	if(i != j){
            		if((strFileFolderPath + strFileOriginalName).equals(pFileOriginalName[j])){
            			bSameFileNameFlag = true;
            			break;
            		}
            	}
        	}
            
            if(bSameFileNameFlag){
            	if(!RaonUtils.getNullOrEmpty(k16_strFileNameRuleEx)){
                	String sBaseFilename = RaonUtils.getFileNameOnly(strFileOriginalName);
                    String sExtension = RaonUtils.getFileExtensionEx(strFileOriginalName);
                	                	
                	if(k16_strFileNameRuleEx.equals("i")){
                        /* 특수 문자 규칙 1. i : file_name.jpg => file_name (1).jpg */
                		int iTempSubFix = 0;
                		
                		do{
            		    	sTempSubFix = " (" + ++iTempSubFix + ")";
            		    	strFileOriginalName = sBaseFilename + sTempSubFix + sExtension;
            		    	bSameFileNameFlag = false;
            		    	for(int j = iFileLength-1; j >= 0; j--){
            		    		if(i != j){
            		    			if((strFileFolderPath + strFileOriginalName).equals(pFileOriginalName[j])){
            		    				bSameFileNameFlag = true;
            		    				break;
            		    			}
            		    		}
            		    	}
                		} while(bSameFileNameFlag);
                		
                		pFileOriginalName[i] = strFileFolderPath + strFileOriginalName;
                	}
                	else if(k16_strFileNameRuleEx.indexOf("i") > -1){
                		/* 특수 문자 규칙 2. i 를 포함한 규칙 : i 를 번호로 치환 (예: _i => file_name_1.jpg) */
                		int iTempSubFix = 0;
        	            
                		do{
            		    	sTempSubFix = k16_strFileNameRuleEx.replace("i", Integer.toString(++iTempSubFix));
            		    	strFileOriginalName = sBaseFilename + sTempSubFix + sExtension;
            		    	bSameFileNameFlag = false;
            		    	for(int j = iFileLength-1; j >= 0; j--){
            		    		if(i != j){
            		    			if((strFileFolderPath + strFileOriginalName).equals(pFileOriginalName[j])){
            		    				bSameFileNameFlag = true;
            		    				break;
            		    			}
            		    		}
            		    	}
                		} while(bSameFileNameFlag);
                		
                		pFileOriginalName[i] = strFileFolderPath + strFileOriginalName;
                	}
                	else{
                		/* 특수 문자 규칙 3. 규칙 문자열을 덧붙임 (예: _copy => file_name_copy.jpg) */
                		do{
            		    	sTempSubFix = sTempSubFix + k16_strFileNameRuleEx;
            		    	strFileOriginalName = sBaseFilename + sTempSubFix + sExtension;
            		    	bSameFileNameFlag = false;
            		    	for(int j = iFileLength-1; j >= 0; j--){
            		    		if(i != j){
            		    			if((strFileFolderPath + strFileOriginalName).equals(pFileOriginalName[j])){
            		    				bSameFileNameFlag = true;
            		    				break;
            		    			}
            		    		}
            		    	}
                		} while(bSameFileNameFlag);
                		
                		pFileOriginalName[i] = strFileFolderPath + strFileOriginalName;
                	}
            	}
            	else{
            		// 변경된 파일명을 "고유키_파일명" 형식으로 저장하는 부분
		        	sTempSubFix = RaonUtils.generateUniqueKey(false, true);
		        	pFileOriginalName[i] = strFileFolderPath + sTempSubFix + "_" + strFileOriginalName;
            	}
            }
        }
        // 여기까지 중복된 파일명 처리 부분
        
        pResponse.setContentType("charset=UTF-8");

        // Filename form is chosen per User-Agent as in the single-file send, and the zip name is
        // inserted as given.
        String strUserAgent = pRequest.getHeader("User-Agent");
        if(strUserAgent != null){
        	strUserAgent = strUserAgent.toLowerCase();
        }
        if(strUserAgent != null && (strUserAgent.indexOf("chrome") < 0
        		|| (strUserAgent.indexOf("mac os") >= 0 && strUserAgent.indexOf("safari") >= 0)
        		|| strUserAgent.indexOf("daum") >= 0))
        {
        	pResponse.addHeader("Content-Disposition", "attachment; filename*=utf-8''" + pZipFileName + ";");
        }
        else{
        	pResponse.addHeader("Content-Disposition", "attachment; filename=\"" + pZipFileName + "\";");
        }
        
        // This replaces the earlier "charset=UTF-8" type; a plain zip MIME type is sent without a
        // charset.
        pResponse.setContentType("application/zip");
    		
        // 3.1.B.1. 전체 파일의 크기 구하는 부분
        InputStream[] is = new InputStream[iFileLength];
        // The total is the sum of the uncompressed source lengths. No Content-Length is sent,
        // because the zip's own size is known only after writing.
        long lTotalFileSize = 0l;
        // The finally of this try closes any source stream still open, including all the ones
        // opened up front if headers or zipping fail.
        try{
        
		String strCommand = "";
		if(pSettingVo.getCloudType().toLowerCase().equals("s3")){
			strCommand = "s3.sdk.";
		}
		else if(pSettingVo.getCloudType().toLowerCase().equals("s3v2")){
			strCommand = "s3v2.sdk.";
		}
		else if(pSettingVo.getCloudType().toLowerCase().equals("azure")){
			strCommand = "azure.sdk.";
		}
        
        // Every source is opened before any zip bytes are written, so the summed size can go out
        // in the X-Raon-Cl header first. For example, objects of 100, 200 and 300 bytes give 600.
        for(int i=0; i<iFileLength; i++){
        	// Deleted entries are skipped here. A failed cloud read leaves is[i] null and adds
        	// nothing to the total.
        	if(pFileStream != null || !pFilePath[i].equals("")){
        		if(pFileStream == null){
        			RAONKHandler connector = new RAONKHandler();
	        		ParameterVo parameterVo = null;
	                RAONKParameterVo raonkParameterVo = new RAONKParameterVo();
	                if(pSettingVo.getRAONKParameterVo() != null){
	                	raonkParameterVo.setIsDebugMode(pSettingVo.getRAONKParameterVo().getIsDebugMode());
	                	raonkParameterVo.setLogType(pSettingVo.getRAONKParameterVo().getLogType());
	                	raonkParameterVo.setLogLevel(pSettingVo.getRAONKParameterVo().getLogLevel());
	                	raonkParameterVo.setLogConfigPath(pSettingVo.getRAONKParameterVo().getLogConfigPath());
	                }
	                
	                HashMap<String, Object> hmResult = new HashMap<String, Object>();
	        		String strKCloudConnectorResult = "";
	        		parameterVo = new ParameterVo();
	        		
	        		parameterVo.setCommand(strCommand + "eachdownload");
	        		parameterVo.setDebugMode(raonkParameterVo);
	        		parameterVo.setMode("getobjectinputstream");
	        		
	        		parameterVo.setRegion(pSettingVo.getCloudRegion());
	        		parameterVo.setEndPoint(pSettingVo.getCloudEndPoint());
	        		parameterVo.setAccessKey(pSettingVo.getCloudAccessKeyId());
	        		parameterVo.setSecretKey(pSettingVo.getCloudSecretKey());
	        		parameterVo.setProtocolType(pSettingVo.getCloudProtocolType());
	        		parameterVo.setBucketName(pSettingVo.getCloudBucket());
	        		parameterVo.setS3Acl(pSettingVo.getCloudS3Acl());
	        		parameterVo.setDownloadObjectKey(pFilePath[i]);
	        		
	        		hmResult = connector.Process(parameterVo);
	        		strKCloudConnectorResult = (String)hmResult.get("strResult");
	        		
	        		if(strKCloudConnectorResult.indexOf("[FAIL]") != 0){
	        			// The length comes from the result string after its first four characters,
	        			// as in the other cloud reads.
	        			lTotalFileSize += Long.parseLong(strKCloudConnectorResult.substring(4));
	    				is[i] = (InputStream)hmResult.get("objectInputStream");
	        		}
        		}
        		else{
                    // Without an explicit length, available() supplies the size of a caller
                    // stream.
                    if(RaonUtils.getNullOrEmpty(pFileStreamLength[i])){
		        		lTotalFileSize += pFileStream[i].available();
		            }else{
		            	lTotalFileSize += Long.parseLong(pFileStreamLength[i]);
		            }
                    is[i] = pFileStream[i];
        		}
        	}
        }
        
        //3.1.B.2. 전체 파일사이즈를 세팅하는 부분
        pResponse.addHeader("X-Raon-Cl", Long.toString(lTotalFileSize));
        
        //3.1.B.3. Zip 파일 비밀번호 설정 부분
        String strZipFilePassword = pSettingVo.getZipFilePassword();
        // As in the temp-file method, a client k50 password overrides the configured one.
        String k50_clientZipPassword = (String)pParameter.get("k50");
        if(!RaonUtils.getNullOrEmpty(k50_clientZipPassword)){
            strZipFilePassword = k50_clientZipPassword;
        }

        // The zip is written straight into the response stream, so nothing is buffered on disk.
        ZipOutputStream zipOutputStream = null;
        if(!RaonUtils.getNullOrEmpty(strZipFilePassword)){
        	zipOutputStream = new ZipOutputStream(pResponse.getOutputStream(), strZipFilePassword.toCharArray());
        }else{
        	zipOutputStream = new ZipOutputStream(pResponse.getOutputStream());
        }
        
        //3.1.B.4. Zip 파일 고성능 압축 옵션 설정 부분
	    boolean bUseHighCompressionRatio = pSettingVo.getUseHighCompressionRatio();
		// One parameter object is shared by every entry, with only the name changing per entry.
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(CompressionMethod.DEFLATE);
	    if(bUseHighCompressionRatio){
	    	parameters.setCompressionLevel(CompressionLevel.ULTRA);
	    }else{
	    	parameters.setCompressionLevel(CompressionLevel.NO_COMPRESSION);
	    }
	    
	    if(!RaonUtils.getNullOrEmpty(strZipFilePassword)){
	    	parameters.setEncryptFiles(true);
    		parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
	    }
	    
	    //3.1.B.5. 압축 Entry 추가 부분
	    long lReadTotalBytes = 0l;
		// bCatchFlag records that any entry failed, which stops the final "E" status from being
		// written.
		boolean bCatchFlag = false;
		// k39 equal to "0" turns off all status writes in this method.
		String strDownloadSizeCheck = (String)pParameter.get("k39");
		String strDownloadStatusSave = pSettingVo.getDownloadStatusSave();
		
	    for(int i=0; i<iFileLength; i++){
	    	// A deleted file becomes an empty entry with a " (Deleted)" suffix, as in the
	    	// temp-file method.
	    	if(pFileStream == null && pFilePath[i].equals("")){
	    		String strFileOriginalName = pFileOriginalName[i] + " (Deleted)"; 
	    		parameters.setFileNameInZip(strFileOriginalName);
	    		zipOutputStream.putNextEntry(parameters);
	        	zipOutputStream.closeEntry();
    		}else{
	    		String strFileOriginalName = pFileOriginalName[i];
	    		// Backslashes become forward slashes so the folder prefix forms a directory path
	    		// inside the zip. For example, "docs\\a.txt" becomes "docs/a.txt".
	    		if(strFileOriginalName.indexOf("\\")>-1){
	    			parameters.setFileNameInZip(strFileOriginalName.replaceAll("\\\\","/"));
	    			zipOutputStream.putNextEntry(parameters);
	    		}else{
	    			parameters.setFileNameInZip(strFileOriginalName);
	    			zipOutputStream.putNextEntry(parameters);
	    		}
	    		
	    		// A fresh buffer of StaticVariables.iBufferSize bytes is allocated per entry and
	    		// released in the finally.
	    		byte[] buffer = new byte[StaticVariables.iBufferSize];
	    		
	    		try{
			        int iReadBytes = 0;
			        // A source whose cloud read failed is null here, so reading it throws into the
			        // catch below.
			        while((iReadBytes = is[i].read(buffer)) != -1){
			        	zipOutputStream.write(buffer, 0, iReadBytes);
			        	
	    				// The running total counts raw source bytes across all entries. It reaches
	    				// lTotalFileSize when every source has been read fully.
	    				lReadTotalBytes += iReadBytes;
	    				
	    				// Progress is written after each buffer as "total|read-so-far", for
	    				// example "600|250" while the second of three files is being read.
	    				if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid)
		    			&& (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))){
		    				if(strDownloadStatusSave.equals("session")){
		    					pApplication.setAttribute(k12_strGuid, lTotalFileSize + "|" + lReadTotalBytes);
		    				}
		    				else if(strDownloadStatusSave.equals("file")){
		    					downloadStatusInfoReadWrite(pEvent, pSettingVo, strTempPath, "W", k12_strGuid, lTotalFileSize + "|" + lReadTotalBytes);
		    				}
		    			}
			        }
				} catch (Exception ex) {
	                // A failure ends only the current entry. The loop goes on to later files, and
	                // the final status stays "C".
	                bCatchFlag = true;
					if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid)
					&& (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))){
						if(strDownloadStatusSave.equals("session")){
	    					pApplication.setAttribute(k12_strGuid, "C|" + lTotalFileSize);
	    				}
	    				else if(strDownloadStatusSave.equals("file")){
	    					downloadStatusInfoReadWrite(pEvent, pSettingVo, strTempPath, "W", k12_strGuid, "C|" + lTotalFileSize);
	    				}
					}
				} finally {
			    	// The stream is closed and nulled so the outer finally does not close it
			    	// again. closeEntry then finishes the entry, partial or not.
			    	is[i].close();
			    	is[i] = null;
			    	zipOutputStream.closeEntry();
			    	buffer = null;
				}
    		}
	    }
	    // Closing the zip stream writes the zip's trailing directory to the response and closes
	    // the response stream.
	    zipOutputStream.close();
	    // "E|total" is stored only if no entry failed during the copy.
	    if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && !bCatchFlag
	    && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))){
    		if(strDownloadStatusSave.equals("session")){
				pApplication.setAttribute(k12_strGuid, "E|" + lTotalFileSize);
			}
			else if(strDownloadStatusSave.equals("file")){
				downloadStatusInfoReadWrite(pEvent, pSettingVo, strTempPath, "W", k12_strGuid, "E|" + lTotalFileSize);
			}
		}
        }finally{
        	// This catches sources opened up front but never reached, for example when an earlier
        	// step throws.
        	for(int j=0; j<iFileLength; j++){
        		if(is[j] != null){
        			is[j].close();
        		}
        	}
        }
    }
	
	/**
     * 텍스트 파일에 대한 문자열 인코딩 체크에 사용되는 메소드 입니다.</br>
     * @param pRequest			- 웹 요청 객체
     * @param pSettingVo		- 설정 정보
     * @param pFilePath			- 클라우드 파일 경로 (객체 키)
     * @param pHttpHeader		- Http Header 값 (사용하지 않음)
     * @return String			- 문자열 인코딩 체크 결과
     * @throws Exception		- 예외처리된 에러
	 */
	protected static String cloudGetEncodingType(HttpServletRequest pRequest, SettingVo pSettingVo, String pFilePath, String[] pHttpHeader) throws Exception {
        // EUC-KR is the fallback when no byte order mark is found and the content is not judged
        // UTF-8.
        String strEncodingType = "EUC-KR";
        
        InputStream is = null;
        BufferedInputStream bin = null;
        // Only the first four bytes are read for the byte order mark check. If the cloud read
        // fails, they stay zero and the content scan runs instead.
        byte[] BOM = new byte[4];
        
        // The command prefix is chosen from the cloud type exactly as in the other cloud reads.
        String strCommand = "";
		if(pSettingVo.getCloudType().toLowerCase().equals("s3")){
			strCommand = "s3.sdk.";
		}
		else if(pSettingVo.getCloudType().toLowerCase().equals("s3v2")){
			strCommand = "s3v2.sdk.";
		}
		else if(pSettingVo.getCloudType().toLowerCase().equals("azure")){
			strCommand = "azure.sdk.";
		}
		
		RAONKHandler connector = new RAONKHandler();
		ParameterVo parameterVo = null;
        RAONKParameterVo raonkParameterVo = new RAONKParameterVo();
        if(pSettingVo.getRAONKParameterVo() != null){
        	raonkParameterVo.setIsDebugMode(pSettingVo.getRAONKParameterVo().getIsDebugMode());
        	raonkParameterVo.setLogType(pSettingVo.getRAONKParameterVo().getLogType());
        	raonkParameterVo.setLogLevel(pSettingVo.getRAONKParameterVo().getLogLevel());
        	raonkParameterVo.setLogConfigPath(pSettingVo.getRAONKParameterVo().getLogConfigPath());
        }
        
        HashMap<String, Object> hmResult = new HashMap<String, Object>();
		String strKCloudConnectorResult = "";
		parameterVo = new ParameterVo();
		
		parameterVo.setCommand(strCommand + "eachdownload");
		parameterVo.setDebugMode(raonkParameterVo);
		parameterVo.setMode("getobjectinputstream");
		
		parameterVo.setRegion(pSettingVo.getCloudRegion());
		parameterVo.setEndPoint(pSettingVo.getCloudEndPoint());
		parameterVo.setAccessKey(pSettingVo.getCloudAccessKeyId());
		parameterVo.setSecretKey(pSettingVo.getCloudSecretKey());
		parameterVo.setProtocolType(pSettingVo.getCloudProtocolType());
		parameterVo.setBucketName(pSettingVo.getCloudBucket());
		parameterVo.setS3Acl(pSettingVo.getCloudS3Acl());
		parameterVo.setDownloadObjectKey(pFilePath);
		
		hmResult = connector.Process(parameterVo);
		strKCloudConnectorResult = (String)hmResult.get("strResult");
		
		if(strKCloudConnectorResult.indexOf("[FAIL]") != 0){
			is = (InputStream)hmResult.get("objectInputStream");
			
			// A single read of up to four bytes is taken, and the stream is closed at once. The
			// full scan below opens a new stream from the start.
			is.read(BOM, 0, 4);
			
	        is.close();
		}
        
        try{
            // The tests run in order. The UTF-16LE test excludes a following 00 00, so a UTF-32LE
            // mark, which starts with the same two bytes, reaches its own branch.
            if (((BOM[0] & 0xFF) == 0xEF) && ((BOM[1] & 0xFF) == 0xBB) && ((BOM[2] & 0xFF) == 0xBF)) {
                strEncodingType = "UTF-8";
            }else if (((BOM[0] & 0xFF) == 0xFE) && ((BOM[1] & 0xFF) == 0xFF)) {
                strEncodingType = "UTF-16BE";
            }else if (((BOM[0] & 0xFF) == 0xFF) && ((BOM[1] & 0xFF) == 0xFE) && !(((BOM[2] & 0xFF) == 0x00) && ((BOM[3] & 0xFF) == 0x00))) {
                strEncodingType = "UTF-16LE";
            }else if (((BOM[0] & 0xFF) == 0x00) && ((BOM[1] & 0xFF) == 0x00) && ((BOM[2] & 0xFF) == 0xFE) && ((BOM[3] & 0xFF) == 0xFF)) {
                strEncodingType = "UTF-32BE";
            }else if (((BOM[0] & 0xFF) == 0xFF) && ((BOM[1] & 0xFF) == 0xFE) && ((BOM[2] & 0xFF) == 0x00) && ((BOM[3] & 0xFF) == 0x00)) {
                strEncodingType = "UTF-32LE";
            }else{
            	long lFileLength = 0l;
            	boolean bUtf8 = true;
            	
            	// A new request is built because the first stream was consumed and closed.
            	parameterVo = new ParameterVo();
        		
        		parameterVo.setCommand(strCommand + "eachdownload");
        		parameterVo.setDebugMode(raonkParameterVo);
        		parameterVo.setMode("getobjectinputstream");
        		
        		parameterVo.setRegion(pSettingVo.getCloudRegion());
        		parameterVo.setEndPoint(pSettingVo.getCloudEndPoint());
        		parameterVo.setAccessKey(pSettingVo.getCloudAccessKeyId());
        		parameterVo.setSecretKey(pSettingVo.getCloudSecretKey());
        		parameterVo.setProtocolType(pSettingVo.getCloudProtocolType());
        		parameterVo.setBucketName(pSettingVo.getCloudBucket());
        		parameterVo.setS3Acl(pSettingVo.getCloudS3Acl());
        		parameterVo.setDownloadObjectKey(pFilePath);
        		
        		hmResult = connector.Process(parameterVo);
        		strKCloudConnectorResult = (String)hmResult.get("strResult");
        		
        		if(strKCloudConnectorResult.indexOf("[FAIL]") != 0){
				    lFileLength = Long.parseLong(strKCloudConnectorResult.substring(4));
				    // This cast requires the connector to return a BufferedInputStream for this
				    // call; any other stream type throws ClassCastException.
				    bin = (BufferedInputStream)hmResult.get("objectInputStream");
        		}
				
				// Only objects under 5,242,880 bytes are scanned in full, because getIsUtf8 loads
				// the whole stream into memory. Larger files are reported as EUC-KR.
				if(lFileLength < 5242880){ // 5MB 미만일 때만 utf-8 여부를 검사
					bUtf8 = getIsUtf8(bin);
					if(!bUtf8){
						strEncodingType = "EUC-KR";
					}else{
						strEncodingType = "UTF-8";
					}
				}else{
					strEncodingType = "EUC-KR";
				}
            }
        }
        finally{
        	// Only the scan stream is closed here; the first stream was already closed after
        	// reading the mark bytes.
        	if (bin != null){
        		bin.close();
        	}
        }

        return strEncodingType;
    }
	
    /**
     * 문자열 인코딩 체크에서 UTF-8 문자열 확인 체크에 사용되는 메소드 입니다.</br>
     * @param bin			- 체크할 텍스트 파일
     * @return boolean		- 문자열이 utf-8 인 경우 true / 그외 false
     * @throws Exception		- 예외처리된 에러
	 */
	protected static boolean getIsUtf8(BufferedInputStream bin) throws Exception {
		byte[] buffer = null; 
		
		// The whole stream is copied into memory one byte at a time before checking, so memory use
		// matches the file size.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try{
			int read;
			while ((read = bin.read()) != -1){
				baos.write(read);
			}
			buffer = baos.toByteArray();
		} finally{
			baos.close();
		}
		
		boolean bUtf8 = true;
		boolean bAllAscii = true;
		// cOctets is the number of continuation bytes still expected for the current multi-byte
		// sequence.
		int cOctets = 0;
		for ( int i=0; i < buffer.length; i++ ) {
			int chr = buffer[i] & 0xFF;
			// Any byte with the high bit set means the text is not pure ASCII.
			if ((chr & 0x80) != 0) bAllAscii = false;
			if (cOctets == 0) {
				if (chr >= 0x80) {
				    // The leading 1 bits of a lead byte are counted, then one is removed to get
				    // the continuation count. For example, 0xE3 (1110 0011) counts 3 and expects
				    // 2.
				    do {
						chr = (chr << 1) & 0xFF;
						cOctets++;
					} while ((chr & 0x80) != 0);
				    cOctets--;
				    // A byte of the form 10xxxxxx counts one leading bit, so 0 continuations are
				    // expected. A continuation byte with no lead byte therefore fails the check.
				    if (cOctets == 0) {
				    	bUtf8 = false;
				    	break;
				    }
				}
			} else {
				// Every continuation byte must match 10xxxxxx; anything else ends the scan as not
				// UTF-8.
				if ((chr & 0xC0) != 0x80) {
					bUtf8 = false;
					break;
				}
				cOctets--;
			}
		}
		// A sequence cut off by the end of the data fails the check.
		if (cOctets > 0) bUtf8 = false;
		// Pure ASCII, and also empty input, returns false, so the caller reports EUC-KR for such
		// files.
		if (bAllAscii) bUtf8 = false;
		return bUtf8;
	}    

}
