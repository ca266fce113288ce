package com.galvilio.kupload.util;
import com.galvilio.kupload.event.EventClass;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class CommonUtils {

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
						if (pSettingVo.getUseExternalDownloadIgnoreSSL()) {
							if (url.getProtocol().equals("https")) {
								ignoreSsl();
							}
						}

						logExec(pEvent, pSettingVo, "INFO", "strUrlAddress : " + strUrlAddress);

						HttpURLConnection con = (HttpURLConnection) url.openConnection();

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

						if (pSettingVo.getUseExternalDownloadIgnoreSSL()) {
							if (url.getProtocol().equals("https")) {
								ignoreSsl();
							}
						}

						con = (HttpURLConnection) url.openConnection();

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

		pResponse.addHeader("X-Raon-Cl", Long.toString(lTotalFileSize));

		String strZipFilePassword = pSettingVo.getZipFilePassword();
		String k50_clientZipPassword = (String) pParameter.get("k50");

		if (!RaonUtils.getNullOrEmpty(k50_clientZipPassword)) {
			strZipFilePassword = k50_clientZipPassword;
		}

		ZipOutputStream zipOutputStream = null;
		if (!RaonUtils.getNullOrEmpty(strZipFilePassword)) {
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

						if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
							if (strDownloadStatusSave.equals("session")) {
								pApplication.setAttribute(k12_strGuid, lTotalFileSize + "|" + lReadTotalBytes);
							} else if (strDownloadStatusSave.equals("file")) {
								CommonUtils.downloadStatusInfoReadWrite(pEvent, pSettingVo, strTempPath, "W", k12_strGuid, lTotalFileSize + "|" + lReadTotalBytes);
							}
						}
					}
				} catch (Exception ex) {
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
		byte[] byReturn = null;

		// deflate(raw) 압축을 푼다.
		Inflater oInflate = new Inflater(true);
		oInflate.setInput(pFileByte);

		ByteArrayOutputStream oZipStream = new ByteArrayOutputStream();
		byte bRead[] = new byte[StaticVariables.iBufferSizeCompress];

		try {
			while (!oInflate.finished()) {
				int iBytesRead = oInflate.inflate(bRead);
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
	
}
