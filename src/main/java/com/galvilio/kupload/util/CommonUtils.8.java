package com.galvilio.kupload.util;
import com.galvilio.kupload.event.EventClass;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import javax.servlet.http.HttpServletRequest;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class CommonUtils {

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
		if(!isSingleNameComponent(k12_strGuid)) {
			throw new Exception("Invalid k12 value.");
		}
		String strTempPath = pSettingVo.getTempPath();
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
		if(pFileStream == null)
			iFileLength = pFilePath.length;
		else
			iFileLength = pFileStream.length;
		
		//압축시 동일파일명 다중처리
		String k16_strFileNameRuleEx = (String) pParameter.get("k16");
		boolean sameFileNameFlag = false;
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
								//https 프로토콜일 경우 인증서를 무시하는 기능
								if(pSettingVo.getUseExternalDownloadIgnoreSSL()) {
									if(url.getProtocol().equals("https")) {
										ignoreSsl();
									}
								}
								logExec(pEvent, pSettingVo, "INFO", "strUrlAddress : " + strUrlAddress);

								con = (HttpURLConnection) url.openConnection();
		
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
								//https 프로토콜일 경우 인증서를 무시하는 기능
								if(pSettingVo.getUseExternalDownloadIgnoreSSL()) {
									if(url.getProtocol().equals("https")) {
										ignoreSsl();
									}
								}
								logExec(pEvent, pSettingVo, "INFO", "strUrlAddress : " + strUrlAddress);

								con = (HttpURLConnection) url.openConnection();
								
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
							zipFile.addStream(new FileInputStream(strFilePath), parameters);
						}			
					}
				}			
			}
		} //for	
		
		if(bNtlmUse){
			// the zip stream writes its central directory on close, so it is closed before the SMB stream
			zipOutputStream.close();
			sfos.close();
			
			return RaonFileUtils.getSize(new SmbFile(strZipFilePath, ntlmAuth));
		} else {
			zipFile.setComment("This zip was created from K Upload.");
						
			return RaonFileUtils.getSize(new File(strZipFilePath));
		}
	}

	private static boolean isSingleNameComponent(String strName) {
		if(strName == null) {
			return true;
		}
		return strName.indexOf('/') < 0 && strName.indexOf('\\') < 0 && strName.indexOf('\0') < 0
				&& !strName.equals(".") && !strName.equals("..");
	}

}
