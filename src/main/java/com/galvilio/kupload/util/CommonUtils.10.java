package com.galvilio.kupload.util;
import com.galvilio.kupload.event.EventClass;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFilenameFilter;
import jcifs.smb.SmbRandomAccessFile;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

public class CommonUtils {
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
		int iBufferSizeCompressRate = StaticVariables.iBufferSizeCompressRate;

		boolean bNtlmUse = pSettingVo.getNtlmUse();
		NtlmPasswordAuthentication ntlmAuth = pSettingVo.getNtlmAuth();

		if (!RaonUtils.getNullOrEmpty(pFilePath)) {
			// 이미 압축된 zip, egg, gz, jar, rar, tar, tgz, z7z, bz2, iso형식은 압축율을 0으로 한다.
			// 확장자가 달라도 파일 내용이 압축 형식이면 압축율을 0으로 한다.
				String strFileExtension = "";
				strFileExtension = RaonUtils.getFileExtension(pFilePath);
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
                	if (pSettingVo.getUseExternalDownloadIgnoreSSL() && url.getProtocol().equals("https")) {
                        CommonUtils.ignoreSsl();
                	}
	            	con = (HttpURLConnection)url.openConnection();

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
				if ( (iIpPartLength == 4 && arrClientIpList[j].trim().equals(arrAllowIpList[i].trim())) ||  (iIpPartLength < 4 && arrClientIpList[j].trim().indexOf(arrAllowIpList[i].trim()) > -1 ) ) {
					bReturn = true;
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
		String strPathChar = pSettingVo.getPathChar();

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
				hashString.append(Integer.toString((hashByte[i] & 0xff) + 0x100, 16).substring(1) );
			}
        	strHashValue = hashString.toString();
        } else {
			logExec(pEvent, pSettingVo, "ERROR", "Error : Not found file on server - FilePath : " + pFilePath);
        }

    	return strHashValue;
    }
}
