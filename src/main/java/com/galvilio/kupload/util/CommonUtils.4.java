package com.galvilio.kupload.util;

import com.galvilio.kupload.event.EventClass;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.servlet.http.HttpServletRequest;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import org.apache.commons.codec.binary.Base64;

@SuppressWarnings({"deprecation", "unchecked", "restriction"})
public class CommonUtils {

	

/**
	 * pFilePath 를 변경
	 */
	protected static String beforeUploadEventPathChange(SettingVo pSettingVo, HashMap<String, Object> pParameter, String pFilePath, boolean pFileNameExec)
		throws Exception {
		String strPathChar = pSettingVo.getPathChar();
		boolean bNtlmUse = pSettingVo.getNtlmUse();
		NtlmPasswordAuthentication ntlmAuth = pSettingVo.getNtlmAuth();
		
		String strReturnPath = pFilePath;
		String strFileFolderPath = pFilePath.substring(0, pFilePath.lastIndexOf(strPathChar));
		String strFileName = pFilePath.substring(pFilePath.lastIndexOf(strPathChar) + 1, pFilePath.length());
		
		
		String strFileNameOnly = RaonUtils.getFileNameOnly(strFileName);
		String strExtensionEx = RaonUtils.getFileExtensionEx(strFileName);
		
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
				strReturnPath = strReturnPath + strPrevExtensionEx;
			}
		}
		
		return strReturnPath + StaticVariables.strVertical + strExistFlag;
	}
	
	protected static String fileLocationInfoReadWrite(EventClass pEvent, SettingVo pSettingVo, String pMode, String pGuid, String pNewfilelocation) throws Exception {
		
		String strPathChar = pSettingVo.getPathChar();
		boolean bNtlmUse = pSettingVo.getNtlmUse();
		NtlmPasswordAuthentication ntlmAuth = pSettingVo.getNtlmAuth();
		String strTempPath = pSettingVo.getTempPath();
		
		String strGuid = pGuid;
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
			if (bis != null) {
				try {
					while ((len = bis.read(buffer)) >= 0) {
						arrayBuff.write(buffer, 0, len);
					}
					
					strNewfilelocation = new String(new Base64().decode(arrayBuff.toByteArray()), "UTF-8");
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
			
			return strNewfilelocation;
		}
		/* Write */
		else if (pMode.equals("W")) {
			if (bNtlmUse) {
				SmbFileOutputStream sfos = null;
				try {
					sfos = new SmbFileOutputStream(new SmbFile(strTempFilePath, ntlmAuth));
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
				if (pSettingVo.getUseExternalDownloadIgnoreSSL() && url.getProtocol().equals("https")) {
					ignoreSsl();
				}
			} catch (Exception ex) {
				strAddLog = strAddLog + "ignoreSsl Exception : " + ex.toString();
			}
			
			try {
				con = (HttpURLConnection) url.openConnection();
			} catch (Exception ex) {
				strAddLog = strAddLog + "openConnection Exception : " + ex.toString();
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
				String strConContentLength = con.getHeaderField("Content-Length");
				if ((strConContentLength == null) || strConContentLength.equals("")) {
					lConContentLength = con.getContentLength();
				} else {
					lConContentLength = Long.parseLong(strConContentLength);
				}
			} catch (Exception ex) {
				strAddLog = strAddLog + "ContentLength Exception : " + ex.toString();
			}
			
			try {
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
	
	public static void ignoreSsl() throws Exception {
		HostnameVerifier hv = new HostnameVerifier() {
				public boolean verify(String urlHostName, SSLSession session) {
					return true;
				}
			};
		trustAllHttpsCertificates();
		HttpsURLConnection.setDefaultHostnameVerifier(hv);
	}

    private static void trustAllHttpsCertificates() throws Exception {
		TrustManager[] trustAllCerts = new TrustManager[1]; 
		TrustManager tm = new miTM(); 
		trustAllCerts[0] = tm;
		SSLContext sc = SSLContext.getInstance("SSL"); 
		sc.init(null, trustAllCerts, null); 
		HttpsURLConnection.setDefaultSSLSocketFactory( sc.getSocketFactory() );
	}
}
