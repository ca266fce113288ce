package com.galvilio.kupload.util;
import com.galvilio.kupload.event.EventClass;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.apache.commons.codec.binary.Base64;

public class CommonUtils {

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
		
		File[] childFile = RaonFileUtils.getListFiles(pFile);
		String modifyDate;
		String garbageCleanDate;
		Date modifyDateFull;
		Date deleteDateFull;
		
		// The cutoff is rebuilt on every entry, so a long walk compares later entries against a
		// slightly later cutoff.
		for (int i = 0; i < childFile.length; i++) {
			
			modifyDateFull = new Date(childFile[i].lastModified());
			modifyDate = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.KOREA).format(modifyDateFull);
			
			deleteDateFull = new Date(); 
			
			Calendar cal = Calendar.getInstance();
			cal.add(cal.DATE, (-1 * pGarbageCleanDay)); // pGarbageCleanDay일 전
				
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
						
						File fNewfilelocation = new File(strNewfilelocation);		
						if (RaonFileUtils.getExist(fNewfilelocation)) {
							RaonFileUtils.execDelete(fNewfilelocation);
						}
						
						RaonFileUtils.execDelete(childFile[i]);
					}
				} else { // 디렉토리 일 경우 recursive call						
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
	
}
