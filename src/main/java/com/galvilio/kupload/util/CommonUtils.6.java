package com.galvilio.kupload.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import javax.servlet.http.HttpServletRequest;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class CommonUtils {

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
		
		byte[] BOM 						= new byte[4];
		
	    if(pFilePath.startsWith("http")){
	    	url = new URL(CommonUtils.getUrlEncoding(pFilePath));
	    	
	    	if (pSettingVo.getUseExternalDownloadIgnoreSSL()){
				if (url.getProtocol().equals("https")){	
					CommonUtils.ignoreSsl();
				}
			}
	    	
	    	con = (HttpURLConnection)url.openConnection();
			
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
					
				    if (pSettingVo.getUseExternalDownloadIgnoreSSL()){
						if (url.getProtocol().equals("https")){	
							CommonUtils.ignoreSsl();
						}
					}
				    
					con = (HttpURLConnection)url.openConnection();
					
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
        catch(Exception e)
        {
        	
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

		
		if( cOctets > 0 ) bUtf8 = false;
		
		if( bAllAscii ) bUtf8 = false;
		
		return bUtf8;
	}
	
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
	
	public static byte[] getBlockBytes(String key) throws UnsupportedEncodingException {
		byte[] blockBytes = new byte[StaticVariables.iCipherBlockSize];
		byte[] parameterIvBytes = key.getBytes(StaticVariables.strCharacterEncoding);
		System.arraycopy(parameterIvBytes, 0, blockBytes, 0, Math.min(parameterIvBytes.length, blockBytes.length));

		return blockBytes;
	}
	
	protected static String getHeaderFileName(HttpServletRequest pRequest, SettingVo pSettingVo, String pFileName) throws Exception
	{
		String strRefinedFileName = "";

		strRefinedFileName = pFileName;
		
		String strUserAgent = pRequest.getHeader("User-Agent");
		
		if(!RaonUtils.getNullOrEmpty(strUserAgent)){
			strUserAgent = strUserAgent.toLowerCase();
		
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
		            String tempStr = strUserAgent.substring(strUserAgent.indexOf("msie"), strUserAgent.length());
		            double version = Double.parseDouble(tempStr.substring(4, tempStr.indexOf(";")));

		            if(strUserAgent.indexOf("msie") >= 0 && strUserAgent.indexOf("trident") == -1 && version < 8) {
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
}
