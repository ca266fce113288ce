package com.galvilio.kupload.util;
import com.galvilio.kupload.event.EventClass;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;
import org.apache.log4j.PropertyConfigurator;

public class CommonUtils
{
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



	private static boolean isPathInDirectory(String pPath, String pDirectoryPath, String pSeparator)
	{
		if(pPath.equals(pDirectoryPath))
			return true;

		String strDirectoryPath = pDirectoryPath.endsWith(pSeparator) ? pDirectoryPath : pDirectoryPath + pSeparator;

		return pPath.startsWith(strDirectoryPath);
	}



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
						if(arrFileExtensionList[i].equals(strExtension))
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

				if(strFilePath.startsWith(strAllowExternalDownloadUrl))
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



	protected static String getDateUTC()
	{
		Date date = new Date();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		return sdf.format(date);
	}

	
	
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
