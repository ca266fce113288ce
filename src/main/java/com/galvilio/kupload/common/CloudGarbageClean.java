/*
 * Removes stale upload leftovers from cloud storage and from a local or SMB temporary folder. Run
 * branches on the configured cloud type. For s3 and s3v2 it sends one garbageclean request,
 * carrying the retention days, to the cloud connector and maps the reply to "[OK]" or an encrypted
 * 308 failure. For azure it first refuses a temp folder on the not-allowed list, then walks the
 * folder with one of the two innerDeleteFolderGarbage overloads. The walk deletes entries older
 * than the retention days, and a file with the temp suffix has its cloud object deleted through
 * the shared ParameterVo before the local file is removed.
 */
package com.galvilio.kupload.common;

import com.galvilio.kcloud.connector.RAONKHandler;
import com.galvilio.kcloud.connector.util.ParameterVo;
import com.galvilio.kcloud.connector.util.RAONKParameterVo;
import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.RaonFileUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.apache.commons.codec.binary.Base64;

public class CloudGarbageClean extends CommonUtils {

	private EventClass hsEvent = null;
	private SettingVo settingVo = null;
	/**
	 * The caller passes these in; hmParameter supplies the secureMode and secureKey that encrypt
	 * failure messages sent back to the client.
	 */
	private HashMap<String, Object> hmParameter = null;

	public CloudGarbageClean(EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter) {
		this.hsEvent = pEvent;
		this.settingVo = pSettingVo;
		this.hmParameter = pParameter;
	}
	
	@SuppressWarnings("unchecked")
	public String Run() throws Exception {

		// One connector instance serves every Process call in this run, including each call made
		// during the azure folder walk.
		RAONKHandler connector = new RAONKHandler();
		ParameterVo parameterVo = null;
		// Debug and logging options are copied into a fresh RAONKParameterVo; when the settings
		// carry none, the defaults of a new instance are passed on instead.
		RAONKParameterVo raonkParameterVo = new RAONKParameterVo();
		if(this.settingVo.getRAONKParameterVo() != null) {
			raonkParameterVo.setIsDebugMode(this.settingVo.getRAONKParameterVo().getIsDebugMode());
			raonkParameterVo.setLogType(this.settingVo.getRAONKParameterVo().getLogType());
			raonkParameterVo.setLogLevel(this.settingVo.getRAONKParameterVo().getLogLevel());
			raonkParameterVo.setLogConfigPath(this.settingVo.getRAONKParameterVo().getLogConfigPath());
		}
		
		HashMap<String, Object> hmResult = new HashMap<String, Object>();
		String strKCloudConnectorResult = "";
		logExec(this.hsEvent, this.settingVo, "INFO", "GarbageClean Start");
		String strCommand = "";
		
		////////////////////////////////////////////////////////////////////////////////////////
		/// CloudType 이 S3 인 경우
		///
		if(this.settingVo.getCloudType().toLowerCase().equals("s3")) {
			strCommand = "s3.sdk.";
			
			parameterVo = new ParameterVo();
			// Command Dispatcher : 반드시 atype.bsdk.operation 형식 준수
			parameterVo.setCommand(strCommand + "eachupload");
			parameterVo.setDatabaseType(this.settingVo.getCloudDatabaseType());
			parameterVo.setDebugMode(raonkParameterVo);
			// Here the whole cleanup is one connector request in garbageclean mode, with the
			// retention days set below; no local folder is read in this branch.
			parameterVo.setMode("garbageclean");

			// S3 연결 설정
			parameterVo.setRegion(this.settingVo.getCloudRegion());
			parameterVo.setEndPoint(this.settingVo.getCloudEndPoint());
			parameterVo.setAccessKey(this.settingVo.getCloudAccessKeyId());
			parameterVo.setSecretKey(this.settingVo.getCloudSecretKey());
			parameterVo.setProtocolType(this.settingVo.getCloudProtocolType());
			parameterVo.setBucketName(this.settingVo.getCloudBucket());
			parameterVo.setS3Acl(this.settingVo.getCloudS3Acl());
			
			// Garbage 삭제 일수 설정
			parameterVo.setGarbageCleanDay(this.settingVo.getGarbageCleanDay());
			
			// 쿼리 수행
			hmResult = connector.Process(parameterVo);
			strKCloudConnectorResult = (String) hmResult.get("strResult");
			
			// 결과 받기 
			if(strKCloudConnectorResult.indexOf("[FAIL]") != 0) {
				return "[OK]";
			} else {
				logExec(this.hsEvent, this.settingVo, "ERROR", "Error occured on the server side - garbageclean Fail: " + strKCloudConnectorResult);
				// The client gets a fixed 308 code encrypted with the request's secureMode and
				// secureKey; the connector's own text goes only to the log.
				return "[FAIL]" + getEncryptStringCommon("308|Error occured on the server side", (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true);
			}			
		} 
		
		////////////////////////////////////////////////////////////////////////////////////////
		/// CloudType 이 S3v2 인 경우
		///
		else if(this.settingVo.getCloudType().toLowerCase().equals("s3v2")) {
			strCommand = "s3v2.sdk.";
			
			parameterVo = new ParameterVo();
			// Command Dispatcher : 반드시 atype.bsdk.operation 형식 준수
			parameterVo.setCommand(strCommand + "eachupload");
			parameterVo.setDatabaseType(this.settingVo.getCloudDatabaseType());
			parameterVo.setDebugMode(raonkParameterVo);
			parameterVo.setMode("garbageclean");

			// S3 연결 설정
			parameterVo.setRegion(this.settingVo.getCloudRegion());
			parameterVo.setEndPoint(this.settingVo.getCloudEndPoint());
			parameterVo.setAccessKey(this.settingVo.getCloudAccessKeyId());
			parameterVo.setSecretKey(this.settingVo.getCloudSecretKey());
			parameterVo.setProtocolType(this.settingVo.getCloudProtocolType());
			parameterVo.setBucketName(this.settingVo.getCloudBucket());
			parameterVo.setS3Acl(this.settingVo.getCloudS3Acl());
			
			// Garbage 삭제 일수 설정
			parameterVo.setGarbageCleanDay(this.settingVo.getGarbageCleanDay());
			
			// 쿼리 수행
			hmResult = connector.Process(parameterVo);
			strKCloudConnectorResult = (String) hmResult.get("strResult");
			
			// 결과 받기 
			if(strKCloudConnectorResult.indexOf("[FAIL]") != 0) {
				return "[OK]";
			} else {
				logExec(this.hsEvent, this.settingVo, "ERROR", "Error occured on the server side - garbageclean Fail: " + strKCloudConnectorResult);
				return "[FAIL]" + getEncryptStringCommon("308|Error occured on the server side", (String) this.hmParameter.get("secureMode"), (String) this.hmParameter.get("secureKey"), true);
			}			
		} 

		////////////////////////////////////////////////////////////////////////////////////////
		/// CloudType 이 Azure 인 경우
		///
		else if(this.settingVo.getCloudType().toLowerCase().equals("azure")) {
			strCommand = "azure.sdk.";
			
			boolean bNtlmUse = this.settingVo.getNtlmUse();
			NtlmPasswordAuthentication ntlmAuth = this.settingVo.getNtlmAuth();
			String strTempPath = this.settingVo.getTempPath();
			// The temp path is canonicalised before comparing but the list entries are compared as
			// written, ignoring case, so an entry matches only when it is given in canonical form.
			String[] arrNotAllowGarbageCleanDirectoryPath = this.settingVo.getNotAllowGarbageCleanDirectoryPath();
			
			if(arrNotAllowGarbageCleanDirectoryPath != null) {
				
				int iArrNotAllowGarbageCleanDirectoryPathLength = arrNotAllowGarbageCleanDirectoryPath.length;
				boolean bDirectoryPathCheck = false;
				
				for(int i=0; i < iArrNotAllowGarbageCleanDirectoryPathLength; i++) {
					if(bNtlmUse) {
						// With NTLM the compared value is the SmbFile canonical path string, so
						// entries meant to protect an SMB temp folder need that form.
						if(new SmbFile(strTempPath, ntlmAuth).getCanonicalPath().toLowerCase().equals(arrNotAllowGarbageCleanDirectoryPath[i].toLowerCase())) {
							bDirectoryPathCheck = true;
							break;
						}
					} else {
						if(new File(strTempPath).getCanonicalPath().toLowerCase().equals(arrNotAllowGarbageCleanDirectoryPath[i].toLowerCase())) {
							bDirectoryPathCheck = true;
							break;
						}
					}
				}
				
				if(bDirectoryPathCheck) {
					logExec(this.hsEvent, this.settingVo, "ERROR", "Not allowed garbage clean directory path - TempPath : " + strTempPath);
					// A protected temp folder ends the run with an empty string before any request
					// is built, so nothing is deleted locally or in the cloud.
					return "";
				}
			} 
			
			// 지정된 일수만큼 저장소에 삭제되지 않고 남아있는 임시파일은 삭제처리
			int iGarbageCleanDay = this.settingVo.getGarbageCleanDay();
			
			// Any exception from the walk is swallowed and the branch still returns an empty
			// string; entries deleted before the failure stay deleted.
			try {
				
				parameterVo = new ParameterVo();
				// Command Dispatcher : 반드시 atype.bsdk.operation 형식 준수
				parameterVo.setCommand(strCommand + "eachupload");
				parameterVo.setDebugMode(raonkParameterVo);
				// Unlike the s3 branches, this request uses deleteobject mode and carries no
				// database type or retention days; the walk sets an object key on it before each
				// Process call.
				parameterVo.setMode("deleteobject");

				// 클라우드 연결 설정
				parameterVo.setRegion(this.settingVo.getCloudRegion());
				parameterVo.setEndPoint(this.settingVo.getCloudEndPoint());
				parameterVo.setAccessKey(this.settingVo.getCloudAccessKeyId());
				parameterVo.setSecretKey(this.settingVo.getCloudSecretKey());
				parameterVo.setProtocolType(this.settingVo.getCloudProtocolType());
				parameterVo.setBucketName(this.settingVo.getCloudBucket());
				parameterVo.setS3Acl(this.settingVo.getCloudS3Acl());
				
				if(bNtlmUse) {
					// jcifs lists a directory only through a URL ending in a slash, so one is
					// appended when missing; an empty temp path makes substring throw, which the
					// catch below swallows.
					SmbFile file = new SmbFile(strTempPath + (strTempPath.substring(strTempPath.length() - 1).equals("/")?"":"/"), ntlmAuth);
					if(RaonFileUtils.getExist(file)) {
						// The slash-terminated path is passed down so that it appears in the log
						// message when an SMB error ends a folder's walk.
						innerDeleteFolderGarbage(this.hsEvent, this.settingVo, strTempPath + (strTempPath.substring(strTempPath.length() - 1).equals("/")?"":"/"), iGarbageCleanDay, file, ntlmAuth, connector, parameterVo);
					}
				} else {
					File file = new File(strTempPath);
					if(RaonFileUtils.getExist(file)) {
						innerDeleteFolderGarbage(strTempPath, iGarbageCleanDay, file, connector, parameterVo);
					}
				}
			} catch(Exception ex) {}
			
			// 결과 받기 
			return "";
		} 
		
		// Any other cloud type does nothing and returns an empty string, like the azure branch.
		return "";
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	/// Description : 지정한 일수만큼 업로드되지 않은 임시 파일 삭제
	///					단, 삭제할 물리적인 파일 안에 저장된 Key값(전체경로)에 해당하는 파일을 찾아서 삭제한다.
	/// arg : File 타입의 Temp Directory 기본경로
	/// return : 없음
	public static void innerDeleteFolderGarbage(String pTempPath, int pGarbageCleanDay, File pFile, RAONKHandler connector, ParameterVo parameterVo) throws Exception {
		
		// Children are listed once before the loop; pTempPath is only passed down through the
		// recursion and is not read otherwise in this overload.
		File[] childFile = RaonFileUtils.getListFiles(pFile);
		
        Date date1 = null;	// File 날짜 개체
        Date date2 = null;	// 현재 날짜 개체
        for(int i=0; i < childFile.length; i++) {
        	
        	date1 = new Date(childFile[i].lastModified());
        	String modifyDate = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.KOREA).format(date1); 
        	date2 = new Date();
        	
        	// The cutoff is the current moment moved back pGarbageCleanDay days: the calendar
        	// supplies year, month and day, and the current time of day from date2 is appended, so
        	// with 3 days an entry is old once its timestamp is more than three days behind now.
        	Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -1 * pGarbageCleanDay);
            String year = Integer.toString(cal.get(Calendar.YEAR));
            // Calendar months count from 0, hence the +1; month and day are padded to two digits
            // (March gives 03) so both strings have 17 digits and their numeric order matches time
            // order.
            String month = Integer.toString(cal.get(Calendar.MONTH) + 1);
            month = month.length() > 1 ? month : "0" + month;
            String day = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
            day = day.length() > 1 ? day : "0" + day;
            String garbageCleanDate = year + month + day + (new SimpleDateFormat("HHmmssSSS", Locale.KOREA).format(date2));

            // Folder or File 의 최근 수정된 날짜가 지정한 일수만큼 경과 한 경우
            // 하위에 디렉토리가 존재한다면 Depth 안의 File 을 지우기위해 Function 을 다시 호출한다.
			if(Long.parseLong(modifyDate) < Long.parseLong(garbageCleanDate)) {
				// Only entries older than the cutoff are touched, so a recently modified folder is
				// never descended into even if it holds old files.
				if(RaonFileUtils.isFile(childFile[i])) {

					// 임시 접미사가 없는 파일은 바로 삭제한다.
					if(RaonFileUtils.getName(childFile[i]).indexOf(StaticVariables.strTempSuffix) == -1) {
						// A file without the temp suffix is deleted locally with no connector
						// call.
						RaonFileUtils.execDelete(childFile[i]);
					} else {
						// child .temp 삭제
						// 물리파일안에 저장된 Fullpath(Key값)를 구한다.
					    String strObjectKey = "";
					    FileInputStream fin = null;
					    BufferedInputStream bis = null;
					    ByteArrayOutputStream arrayBuff = new ByteArrayOutputStream();
					    byte[] buffer = new byte[StaticVariables.iBufferSize];
					    
					    try {
							// The whole temp file is read into memory; its content is Base64 text
							// that decodes as UTF-8, and the object key is the part before the
							// first strVertical match.
							fin = new FileInputStream(childFile[i]);
					    	bis = new BufferedInputStream(fin);
					    	
							int len = 0;
							while ((len = bis.read(buffer)) >= 0) {
								arrayBuff.write(buffer, 0, len);
							}
							
							// 디코딩하여 Key값에 해당하는 Fullpath 를 변경
							strObjectKey = new String(new Base64().decode(arrayBuff.toByteArray()), "UTF-8");
							// split treats strVertical as a regular expression; only the first
							// field is kept as the key.
							strObjectKey = strObjectKey.split(StaticVariables.strVertical)[0];
					    } catch(Exception ex) {
					    	// A read or decode failure is rethrown as a plain Exception carrying
					    	// only the message text, which ends the whole walk, not just this
					    	// file.
					    	throw new Exception(ex.toString());
					    } finally {
							// The streams are closed whether or not reading succeeded, bis before
							// the fin it wraps.
							arrayBuff.close();
					    	if(bis != null) bis.close();
					    	if(fin != null) fin.close();
					    	buffer = null;
					    }
						
					    // parameterVo is shared by every call in the walk, so each temp file
					    // replaces the key left by the previous one just before its own Process
					    // call.
					    parameterVo.setObjectKey(strObjectKey);
						
						// 쿼리 수행
						String strResult = (String) connector.Process(parameterVo).get("strResult");
					    
						// .temp 삭제
						if(strResult.indexOf("[FAIL]") != 0) {
							RaonFileUtils.execDelete(childFile[i]);
						}
					}
				} else {
					// Old subfolders are walked with the same cutoff, connector and shared
					// request.
					innerDeleteFolderGarbage(pTempPath, pGarbageCleanDay, childFile[i], connector, parameterVo);
				}
			}
		}
		
		// 쓰레기 폴더와 지정한 일수 이상 지난 파일이 다 삭제 됬다면 빈 폴더가 존재하게 된다.
		// 빈 폴더를 최종적으로 삭제한다.
		File[] childFileFolder = RaonFileUtils.getListFiles(pFile);
		for(int i=0; i < childFileFolder.length; i++) {
			if(!childFileFolder[i].isFile()) {
				RaonFileUtils.execDelete(childFileFolder[i]);
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	/// Description : 지정한 일수만큼 업로드되지 않은 임시 파일 삭제
	///					단, 삭제할 물리적인 파일 안에 저장된 Key값(전체경로)에 해당하는 파일을 찾아서 삭제한다.
	/// arg : SmbFile 타입의 Temp Directory 기본경로
	/// return : 없음
	public static void innerDeleteFolderGarbage(EventClass pEvent, SettingVo pSettingVo, String pTempPath, int pGarbageCleanDay, SmbFile pFile, NtlmPasswordAuthentication ntlmAuth, RAONKHandler connector, ParameterVo parameterVo) throws Exception {
		try {
			// Works like the File overload but over SMB; an SmbException anywhere in this folder
			// is caught below and ends only this folder's walk.
			SmbFile[] childFile = RaonFileUtils.getListFiles(pFile);
			
	        Date date1 = null;	// File 날짜 개체
	        Date date2 = null;	// 현재 날짜 개체
	        for(int i=0; i < childFile.length; i++) {
	        	
	        	date1 = new Date(childFile[i].lastModified());
	        	String modifyDate = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.KOREA).format(date1); 
	        	date2 = new Date();
	        	
	        	// The cutoff is built exactly as in the File overload: now minus pGarbageCleanDay
	        	// days, and both values are compared as 17-digit numbers.
	        	Calendar cal = Calendar.getInstance();
	            cal.add(Calendar.DATE, -1 * pGarbageCleanDay);
	            String year = Integer.toString(cal.get(Calendar.YEAR));
	            String month = Integer.toString(cal.get(Calendar.MONTH) + 1);
	            month = month.length() > 1 ? month : "0" + month;
	            String day = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
	            day = day.length() > 1 ? day : "0" + day;
	            String garbageCleanDate = year + month + day + (new SimpleDateFormat("HHmmssSSS", Locale.KOREA).format(date2));
	
	            // Folder or File 의 최근 수정된 날짜가 지정한 일수만큼 경과 한 경우
	            // 하위에 디렉토리가 존재한다면 Depth 안의 File 을 지우기위해 Function 을 다시 호출한다.
				if(Long.parseLong(modifyDate) < Long.parseLong(garbageCleanDate)) {
					if(RaonFileUtils.isFile(childFile[i])) {
						// 임시 접미사가 없는 파일은 바로 삭제한다.
						if(RaonFileUtils.getName(childFile[i]).indexOf(StaticVariables.strTempSuffix) == -1) {
							RaonFileUtils.execDelete(childFile[i]);
						} else {
							// child .temp 삭제
							// 물리파일안에 저장된 Fullpath(Key값)를 구한다.
						    String strObjectKey = "";
							SmbFileInputStream fin = null;
						    BufferedInputStream bis = null;
						    ByteArrayOutputStream arrayBuff = new ByteArrayOutputStream();
						    byte[] buffer = new byte[StaticVariables.iBufferSize];
						    
						    try {
								fin = new SmbFileInputStream(childFile[i]);
						    	bis = new BufferedInputStream(fin);
						    	
								int len = 0;
								while ((len = bis.read(buffer)) >= 0) {
									arrayBuff.write(buffer, 0, len);
								}
								
								// 디코딩하여 Key값에 해당하는 Fullpath 를 변경
								strObjectKey = new String(new Base64().decode(arrayBuff.toByteArray()), "UTF-8");
								strObjectKey = strObjectKey.split(StaticVariables.strVertical)[0];
						    } catch(Exception ex) {
						    	// The rethrown exception is a plain Exception, not an
						    	// SmbException, so it passes the catch at the end of this method
						    	// and ends the whole walk.
						    	throw new Exception(ex.toString());
						    } finally {
								arrayBuff.close();
						    	if(bis != null) bis.close();
						    	if(fin != null) fin.close();
						    	buffer = null;
						    }
							
						    // The same shared parameterVo is overwritten with this file's key
						    // before the Process call.
						    parameterVo.setObjectKey(strObjectKey);
							
							// 쿼리 수행
							String strResult = (String) connector.Process(parameterVo).get("strResult");
						    
							// .temp 삭제
							if(strResult.indexOf("[FAIL]") != 0) {
								RaonFileUtils.execDelete(childFile[i]);
							}
						}
					} else {
						innerDeleteFolderGarbage(pEvent, pSettingVo, pTempPath, pGarbageCleanDay, childFile[i], ntlmAuth, connector, parameterVo);
					}
				}
			}			
			// 쓰레기 폴더와 지정한 일수 이상 지난 파일이 다 삭제 됬다면 빈 폴더가 존재하게 된다.
			// 빈 폴더를 최종적으로 삭제한다.
			SmbFile[] childFileFolder = RaonFileUtils.getListFiles(pFile);
			for(int i=0; i < childFileFolder.length; i++) {
				// Unlike the File overload, a folder is deleted only when it lists no children, so
				// folders still holding recent or undeletable files survive.
				if(!childFileFolder[i].isFile() && RaonFileUtils.getListFiles(childFileFolder[i]).length == 0) {
					RaonFileUtils.execDelete(childFileFolder[i]);
				}
			}
		} catch(SmbException ex) {
			// The error is logged and not rethrown, so when this call was a recursive one the
			// parent's loop moves on to its next child.
			logExec(pEvent, pSettingVo, "ERROR", "ERROR - Delete Directory Fail - TempPath1 : " + pTempPath + ", TempPath2 : " + RaonFileUtils.getPath(pFile));
		}
	}
}
