/*
 * Serves one integrated download request by first validating it and letting an optional event
 * handler rewrite paths or supply streams. It then resolves each requested path to a local,
 * virtual or external file, sends either a single file or a zip, and runs the remaining hooks. One
 * object holds the servlet request, response, application context, event handler, settings and
 * parameter map, and its single method Run reads them in a fixed order. Failures inside the main
 * try block set an HTTP status and report a code and message, either in the X-raon-err header or,
 * for the html5 runtime, as an F|0| status string stored under the transfer id. Hook results such
 * as the zip password, extra headers and custom object are written back into the shared settings
 * object, where the later send helpers read them.
 */
package com.galvilio.kupload.download;

import com.galvilio.kupload.RAONKHandler;
import com.galvilio.kupload.common.CustomError;
import com.galvilio.kupload.common.MonitorGetServerId;
import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.EventVo;
import com.galvilio.kupload.util.RaonFileUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

/**
 * Extends CommonUtils, so logging, parameter lookup, status writing, path checks and the send
 * helpers are called as inherited members. Every return from Run yields an empty string, so
 * results reach the client only through the response and the status store.
 */
public class IntegratedDownloadRequest extends CommonUtils {
	
	/* 변수 선언 */
	private HttpServletRequest		hsRequest						= null;
	/**
	 * The request and response serve both checks (User-Agent, scheme, host, port, session context)
	 * and output (status codes and headers). The response is also handed to each event hook
	 * through EventVo.
	 */
	private HttpServletResponse		hsResponse						= null;
	/**
	 * Application context that stores html5 failure status strings as attributes keyed by the
	 * transfer id when the status save mode is session.
	 */
	private ServletContext			scApplication					= null;
	/**
	 * Optional event handler; when it is null every hook block is skipped and no stream is
	 * supplied, so files are read from their resolved paths.
	 */
	private EventClass				hsEvent							= null; 
	/**
	 * Settings are read throughout and also mutated by Run: hook results overwrite the zip
	 * password, extra HTTP headers and custom object before the send helpers read them.
	 */
	private SettingVo				settingVo						= null;
	/**
	 * Request parameters keyed by short codes; the k44 handling below shows that a value may be
	 * either a single String or a String array.
	 */
	private HashMap<String, Object>	hmParameter						= null;

	/* 생성자 */
	public IntegratedDownloadRequest(
		HttpServletRequest			pRequest
		,HttpServletResponse		pResponse
		,ServletContext				pApplication
		,EventClass					pEvent
		,SettingVo					pSettingVo
		,HashMap<String, Object>	pParameter)
	{
		// Only stores the references and validates nothing. A null settings object or parameter
		// map therefore fails at the first reads in Run, which sit before its try block.
		hsRequest			= pRequest;
		hsResponse			= pResponse;
		hsEvent				= pEvent;
		scApplication		= pApplication;
		settingVo			= pSettingVo;
		hmParameter			= pParameter;
	}
	
	/* 통합다운로드 */
	public String Run() throws Exception
	{
		// These reads happen before the try block, so a failure here propagates to the caller
		// instead of being reported through X-raon-err or the status store. strRuntimes picks the
		// error channel everywhere below: html5 uses the status store, and any other value uses
		// the response header.
		String			strTempPath								= settingVo.getTempPath();											//temp경로
		String			strRuntimes								= settingVo.getRuntimes();											//runtimes설정값
		// The transfer id k12 keys html5 status entries, custom error entries and the temporary
		// zip folder. When it is empty, no html5 failure status is written.
		String			k12_strGuid								= (String) hmParameter.get("k12");									//transfer id
		String[]		k30_aryFileVirtualPath					= getParameterValue(hmParameter, "k30");							//파일 실제경로 배열
		String[]		k31_aryFileName							= getParameterValue(hmParameter, "k31");							//다운로드 대상 파일명 배열
		String[]		k21_aryCustomValue						= getParameterValue(hmParameter, "k21");							//다운로드 대상 Custom값 배열
		// k39 equal to "0" suppresses writing an html5 failure status; an empty value or any other
		// value allows it when a transfer id is present.
		String			strDownloadSizeCheck					= (String) hmParameter.get("k39");									//다운로드 사이즈 체크값
		String			strDownloadStatusSave					= settingVo.getDownloadStatusSave();								//다운로드 상태정보 저장 위치 (session or file)
		String			strPathChar								= settingVo.getPathChar();											//경로 구분자
		// Both flags are set only by the before-download hook, and path resolution runs only when
		// neither of them is set.
		boolean			bIsStreamDownload						= false;															//stream 다운로드인가 ?
		boolean			bIsStreamLengthSetting					= false;															//stream 길이 셋팅이 되었는가 ?
		CustomError		objCustomError							= null;																//Event Class CustomError Object
		
		try {
			
			/* 요청정보 유효성 검증 */
			String krv_strRequestValidation = (String) hmParameter.get("krv");	//요청정보 유효성 값
			// A non-empty krv is an expiry stamp compared with the current UTC value below. An
			// empty krv is accepted unless forced validation is configured, in which case the
			// request fails with code 405.
			if (!RaonUtils.getNullOrEmpty(krv_strRequestValidation)) {
				
		    	String		strUserAgent					= hsRequest.getHeader("User-Agent");
				// For the agent runtime the User-Agent must start with RAONKDEXT5, compared after
				// upper-casing, and a missing header fails as well. A failure yields status 500
				// and code 403. This check runs only when krv is present.
				if (settingVo.getRuntimes().equals("agent") && (RaonUtils.getNullOrEmpty(strUserAgent) || strUserAgent.toUpperCase().indexOf("RAONKDEXT5")!=0)) {
		    		logExec(hsEvent, settingVo, "ERROR", "UserAgent Check - strUserAgent : "+strUserAgent+" , strRequestValidation : "+krv_strRequestValidation);
		    		hsResponse.setStatus(500);
		    		
		    		// Shared error pattern: a non-html5 runtime gets the code and message in the
		    		// X-raon-err header. html5 instead records F|0|code|message under the transfer
		    		// id, in the application context or in a status file depending on the save
		    		// mode, and only when a transfer id exists and k39 is not "0". Every branch
		    		// returns an empty string.
		    		if (!strRuntimes.equals("html5")) {
		    			hsResponse.addHeader("X-raon-err", "403|Download request validation failed");
			    		return "";
			    	} else if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
			    		if (strDownloadStatusSave.equals("session")) {
			    			scApplication.setAttribute(k12_strGuid, "F|0|403|Download request validation failed");
			    		} else if (strDownloadStatusSave.equals("file")) {
			    			downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|403|Download request validation failed");
			    		}
			    		return "";
			    	} else {
			    		return "";
			    	}
		    	}
		    	
		    	String strNowDate = CommonUtils.getDateUTC();
				// Both values are parsed as long, so the comparison is numeric and only a strictly
				// smaller stamp fails with code 404. For example, krv 1000 against a current value
				// of 1001 fails, while 1001 against 1001 passes. A non-numeric krv throws
				// NumberFormatException, which the outer catch reports as code 500.
				if (Long.parseLong(krv_strRequestValidation) < Long.parseLong(strNowDate))
				{
					logExec(hsEvent, settingVo, "ERROR", "Request Validation Check - strRequestValidation : "+krv_strRequestValidation+" , strNowDate : "+strNowDate);
		    		hsResponse.setStatus(500);
			
		    		if (!strRuntimes.equals("html5")) {
		    			hsResponse.addHeader("X-raon-err", "404|Download request validation failed");
			    		return "";
			    	} else if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
			    		if (strDownloadStatusSave.equals("session")) {
			    			scApplication.setAttribute(k12_strGuid, "F|0|404|Download request validation failed");
			    		} else if (strDownloadStatusSave.equals("file")) {
			    			downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|404|Download request validation failed");
			    		}
			    		return "";
			    	} else {
			    		return "";
			    	}
		    	}
			} else {
				if (settingVo.getUseForceRequestValidation()) {
					logExec(hsEvent, settingVo, "ERROR", "Request Validation Server Force - strRequestValidation : "+krv_strRequestValidation);
		    		hsResponse.setStatus(500);
		    		
		    		if (!strRuntimes.equals("html5")) {
		    			hsResponse.addHeader("X-raon-err", "405|Download request validation failed");
			    		return "";
			    	} else if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
			    		if (strDownloadStatusSave.equals("session")) {
			    			scApplication.setAttribute(k12_strGuid, "F|0|405|Download request validation failed");
			    		} else if (strDownloadStatusSave.equals("file")) {
			    			downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|405|Download request validation failed");
			    		}
			    		return "";
			    	} else {
			    		return "";
			    	}
				}
			}
						
			/* 인증관련 정보 */
			boolean						bNtlmUse					= settingVo.getNtlmUse();							//Ntlm인증 사용 여부
			// The NTLM setting chooses between SmbFile and File for every existence check and
			// delete in this method.
			NtlmPasswordAuthentication	ntlmAuth					= settingVo.getNtlmAuth();							//Ntlm인증정보 
		
			String			k05_strResumeMode						= (String) hmParameter.get("k05");									//이어받기 모드값
			
			// The file count comes from the k30 paths as received. The hook may replace the array
			// later, but this count is not recomputed, and the loops below index the arrays by it.
			int				iFileCount								= k30_aryFileVirtualPath.length;									//다운로드 대상 파일 수
			
			/* 통합다운로드 파라미터 : 직접 다운로드 */
			String			k43_strDirectDownload					= (String) hmParameter.get("k43");									//직접 다운로드 사용 여부
			
			/* 통합다운로드 파라미터 : 요청 http 헤더 정보 */
			ArrayList<String> k44_alHttpHeader						= new ArrayList<String>();													//요청 http 헤더 정보
			// k44 may arrive as one String or as a String array, and both forms are normalized
			// into one array for the helpers. For example, a single header string becomes a
			// one-element array, and an absent k44 becomes an empty array.
			if (hmParameter.get("k44") != null) {
				if (!(hmParameter.get("k44") instanceof String)) {
					String[] strHttpHeader		= (String[]) hmParameter.get("k44");
					int iHttpHeaderLength		= strHttpHeader.length;
					
					for (int i=0; i<iHttpHeaderLength; i++) {
						k44_alHttpHeader.add(strHttpHeader[i]);
					}
				} else {
					k44_alHttpHeader.add((String) hmParameter.get("k44"));
				}
			}
			String[] k44_strHttpHeader								= k44_alHttpHeader.toArray(new String[k44_alHttpHeader.size()]);	//요청 http 헤더 정보
			
			/* InputStream 사용시 사용할 변수 선언 */
			long[]			lDownloadFileStreamLength				= null;
			InputStream[]	aryDownloadFileStream					= null;
			
			/* Event Class 연동 */
			if (hsEvent != null) {
				// Before-download hook: the handler sees the paths, names and custom values. It
				// may replace the path array, request path decryption, or set a custom error, a
				// zip password or extra headers, and it may supply streams and lengths.
				try {
					EventVo	eventVo								= new EventVo();
					eventVo.setUpload(settingVo.getUpload());
					eventVo.setRequest(hsRequest);
					eventVo.setResponse(hsResponse);
					eventVo.setDownloadFilePath(k30_aryFileVirtualPath);
					eventVo.setDownloadFileName(k31_aryFileName);
					eventVo.setDownloadCustomValue(k21_aryCustomValue);
					eventVo.setCustomObject(settingVo.getCustomObject());
					hsEvent.beforeDownloadEventExec(eventVo);
					
					// The hook's path array replaces the request's array. When decryption is
					// flagged, each element is decrypted in place with
					// RAONKHandler.getDecryptString.
					k30_aryFileVirtualPath							= eventVo.getDownloadFilePath();
					
					/* k30 값 복호화 */
					boolean pathDecrypt								= eventVo.getPathDecrypt();
					if ( pathDecrypt )
					{
						int aryFileVirtualPathLength				= k30_aryFileVirtualPath.length;
						for (int i=0;i<aryFileVirtualPathLength;i++)
						{
							k30_aryFileVirtualPath[i]				= RAONKHandler.getDecryptString(k30_aryFileVirtualPath[i]);
						}
					}
					
					objCustomError									= eventVo.getCustomError();
					
					/* 압축 다운로드시 암호설정 처리 */
					String strZipFilePassword						= eventVo.getZipFilePassword();
					// Only a non-empty password overrides the setting, so the hook cannot clear a
					// configured password this way.
					if (!RaonUtils.getNullOrEmpty(strZipFilePassword))
					{
						settingVo.setZipFilePassword(strZipFilePassword);
					}
		            
		            /* 추가 Http Header 정보 처리 */
		        	HashMap hmAddHttpHeader							= eventVo.getAddHttpHeader();
		        	if (hmAddHttpHeader != null)
		        	{
		        		settingVo.setAddHttpHeader(hmAddHttpHeader);
		        	}
		            
		        	/* StreamDownload시 내보낼 Stream 정보 처리 */
		        	lDownloadFileStreamLength						= eventVo.getDownloadFileStreamLength();
		        	if (lDownloadFileStreamLength != null)
		        	{
		        		// Lengths count only when there is one per requested file. For example,
		        		// three paths with three lengths set the flag, while two lengths for three
		        		// paths are ignored. A set flag skips path resolution and the pre-zip step
		        		// below.
		        		if (iFileCount == lDownloadFileStreamLength.length)
		        		{
		        			bIsStreamLengthSetting = true;
		        		}
		        	}
		        	
		        	/* Stream Download Check */
		        	aryDownloadFileStream							= eventVo.getDownloadFileStream();
		    		// Stream mode is chosen only when lengths were not matched and the hook
		    		// returned exactly one stream. With one requested file, or with several files
		    		// and a resume mode other than 1, that stream is closed here. With resume mode
		    		// 1 it is handed to compressionFiles together with the original names.
		    		if (!bIsStreamLengthSetting && aryDownloadFileStream != null && aryDownloadFileStream.length == 1) {
		    			
	    				bIsStreamDownload = true;
	    				
		    			if (iFileCount == 1)
		    			{
		    				aryDownloadFileStream[0].close();
		    			} else {
			    			
		    				if (!"1".equals(k05_strResumeMode))
		    				{
		    					for (int i=0;i<aryDownloadFileStream.length;i++)
		    					{
		    						aryDownloadFileStream[i].close();
		    					}
		    				} else {
		    					String[] k31_aryFileOriginalName	= getParameterValue(hmParameter, "k31");
		    					
		    					/* 압축 처리 */
		    					compressionFiles(hsEvent, hsRequest, settingVo, hmParameter, null, aryDownloadFileStream, k31_aryFileOriginalName, null);
		    				}
		    			}
		    		}
				} catch (Exception ex) {
					// Any exception from the hook block, including decryption or compression
					// failures, is reported as code 100 with the exception message.
					logExec(hsEvent, settingVo, "ERROR", "beforeDownloadEvent Exception : "+ex.toString());
					String	sTempResponseText = "100|beforeDownloadEvent Exception : "+ex.getMessage();
					hsResponse.setStatus(500);
					
					if (!strRuntimes.equals("html5")) {
			    		hsResponse.addHeader("X-raon-err", sTempResponseText);
			    		return "";
			    	} else if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
			    		if (strDownloadStatusSave.equals("session")) {
			    			scApplication.setAttribute(k12_strGuid, "F|0|"+sTempResponseText);
			    		} else if (strDownloadStatusSave.equals("file")) {
			    			downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|"+sTempResponseText);
			    		}
			    		return "";
			    	} else {
			    		return "";
			    	}
				}
			}
			
			/* Error Check */
			if (objCustomError != null)
			{
				// A custom error set by the before-download hook aborts with status 500. Its code
				// and message are joined by a vertical bar; for example, code 900 and message
				// Denied give 900|Denied.
				String	sTempResponseText = objCustomError.getErrorCode()+"|"+objCustomError.getErrorMessage();
				logExec(hsEvent, settingVo, "ERROR", "Custom Error : "+sTempResponseText);
				
				hsResponse.setStatus(500);
				
				if (!strRuntimes.equals("html5")) {
		    		hsResponse.addHeader("X-raon-err", sTempResponseText);
		    		return "";
		    	} else if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
		    		if (strDownloadStatusSave.equals("session")) {
		    			scApplication.setAttribute(k12_strGuid, "F|0|"+sTempResponseText);
		    		} else if (strDownloadStatusSave.equals("file")) {
		    			downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|"+sTempResponseText);
		    		}
		    		return "";
		    	} else {
		    		return "";
		    	}
			}
			
			// Path resolution below is skipped when the hook supplied matching lengths or a single
			// stream, and the paths then stay as the hook left them.
			if (!bIsStreamLengthSetting) {
				
				if (!bIsStreamDownload) {
					
					/* 실제경로, 가상경로 잘못 지정시 재시도를...(시작) */
					String		strFilePath									= "";
					
					// Each path is tried as a physical path, then as a virtual path, then as an
					// external URL, and the first hit replaces k30[i] with the resolved location.
					for (int i=0; i<iFileCount; i++) {
						
						boolean	bFileCheck									= false;
						
						strFilePath												= k30_aryFileVirtualPath[i];
						String strDownloadRootPath								= settingVo.getDownloadRootPath();
						
						String	strScheme										= hsRequest.getScheme();
						String	strServerName									= hsRequest.getServerName();
						String	strServerPort									= Integer.toString(hsRequest.getServerPort());
						String	strDomain										= strScheme+"://"+strServerName;
						if (!(strScheme.equals("http") && !strServerPort.equals("") && strServerPort.equals("80")) &&
							!(strScheme.equals("https") && !strServerPort.equals("") && strServerPort.equals("443")))
						{
							strDomain											+= ":"+strServerPort;
						}
						logExec(hsEvent, settingVo, "INFO", "strDomain : "+strDomain);			
						logExec(hsEvent, settingVo, "INFO", "strFilePath : "+strFilePath);
						
						String strMakeFilePath									= "";
						
						// The physical lookup runs only when direct download (k43) is not
						// requested and the path is non-empty and does not start with http. The
						// candidate is the download root concatenated with the path, with no
						// separator added; for example, root /data and path /a.txt give
						// /data/a.txt.
						if (RaonUtils.getNullOrEmpty(k43_strDirectDownload))
						{
							if (!strFilePath.startsWith("http") && !strFilePath.equals("")) {
								
								logExec(hsEvent, settingVo, "INFO", "physicalpath Check start");
								
								strMakeFilePath									= strDownloadRootPath + strFilePath;
								logExec(hsEvent, settingVo, "INFO", "strFilePath(After) : "+strMakeFilePath);
								
								if (bNtlmUse)
								{
									SmbFile	file = new SmbFile(strMakeFilePath, ntlmAuth);
									if (RaonFileUtils.getExist(file))
									{
										bFileCheck = true;
										strFilePath									= strMakeFilePath;
									}
								} else {
									File file = new File(strMakeFilePath);
									if (RaonFileUtils.getExist(file))
									{
										bFileCheck = true;
										strFilePath									= strMakeFilePath;
									}
								}
								if (!bFileCheck)
								{
									logExec(hsEvent, settingVo, "INFO", "Not found file of physicalpath on server");
								}
							}
						}
						
						if (!bFileCheck)
						{
							int iSlashIndex										= -1;
							
							if (RaonUtils.getNullOrEmpty(k43_strDirectDownload))
							{
								if (!strFilePath.equals("")) {
									
									logExec(hsEvent, settingVo, "INFO", "virtualpath Check start");
									
									strMakeFilePath								= strFilePath.replaceFirst("http://", ""); 
									strMakeFilePath								= strMakeFilePath.replaceFirst("https://", "");
									iSlashIndex									= strMakeFilePath.indexOf("/");
									if (iSlashIndex > -1)
									{
										strMakeFilePath							= strMakeFilePath.substring(iSlashIndex);
									}
									
									/* Context Path 제거 */
									String strMakeContextpath					= "";
									String strContextPath						= settingVo.getContextPath();
									if (!RaonUtils.getNullOrEmpty(strContextPath)) {
										
										logExec(hsEvent, settingVo, "INFO", "strFilePath(Context Path-Y-Pre) : "+strMakeFilePath);
										
										// The context path is normalized to a leading slash with
										// no trailing slash; for example, app/ becomes /app, so
										// /app/f.txt is cut to /f.txt. A context path of /
										// normalizes to an empty string and leaves the path
										// unchanged.
										if (strContextPath.indexOf("/") == 0) {
											strMakeContextpath					= strContextPath;
										} else {
											strMakeContextpath					= "/"+strContextPath;
										}
										if (strContextPath.lastIndexOf("/") == (strContextPath.length()-1))
										{
											strMakeContextpath					= strMakeContextpath.substring(0, strMakeContextpath.length()-1);
										}
										
										if (strMakeFilePath.startsWith(strMakeContextpath)) strMakeFilePath = strMakeFilePath.substring(strMakeContextpath.length());
										
										logExec(hsEvent, settingVo, "INFO", "strFilePath(Context Path-Y-After) : "+strMakeFilePath);
									} else {
										logExec(hsEvent, settingVo, "INFO", "strFilePath(After) : "+strMakeFilePath);
									}
									
									// The root plus the remaining path is mapped through the
									// servlet context's getRealPath, which returns null for paths
									// it cannot translate. The non-empty check below guards the
									// existence test against that case.
									strMakeFilePath								= hsRequest.getSession().getServletContext().getRealPath(strDownloadRootPath + strMakeFilePath);
									logExec(hsEvent, settingVo, "INFO", "strFilePath(Final) : "+strMakeFilePath);
									
									if (!RaonUtils.getNullOrEmpty(strMakeFilePath))
									{
										if (bNtlmUse)
										{
											SmbFile	file = new SmbFile(strMakeFilePath, ntlmAuth);
											if (RaonFileUtils.getExist(file))
											{
												bFileCheck = true;
												strFilePath							= strMakeFilePath;
											}
										} else {
											File file = new File(strMakeFilePath);
											if (RaonFileUtils.getExist(file))
											{
												bFileCheck = true;
												strFilePath							= strMakeFilePath;
											}
										}
									}
									if (!bFileCheck)
									{
										logExec(hsEvent, settingVo, "INFO", "Not found file of virtualpath on server");
									}
								}
							}
							
							if (!bFileCheck)
							{
								String strReturnValue								= "";
								
								// The external lookup requires the external download setting and a
								// non-empty path. A path without http is turned into a URL on this
								// server by appending everything from its first slash to the
								// domain: /docs/a.txt gives domain/docs/a.txt, a.txt gives
								// domain/a.txt, and files/a.txt gives domain/a.txt.
								if (settingVo.getUseExternalDownload() && !strFilePath.equals(""))
								{
									logExec(hsEvent, settingVo, "INFO", "outsidepath Check start");
									
									try {
										if (!strFilePath.startsWith("http")) {
											iSlashIndex								= strFilePath.indexOf("/");
											if (iSlashIndex > -1)
											{
												strFilePath							= strDomain + strFilePath.substring(iSlashIndex);
											} else {
												strFilePath							= strDomain + "/" + strFilePath;
											}
										}
										
										if (strFilePath.startsWith("http"))
										{
											//external download url check
											String strAllowExternalDownloadUrlCheckReturnValue = allowExternalDownloadUrlCheck(hsEvent, settingVo, strFilePath, strDomain, k43_strDirectDownload);
											// A non-empty result from the allow-list check is the
											// error text, reported with status 500; an empty
											// result means the URL is permitted.
											if (!RaonUtils.getNullOrEmpty(strAllowExternalDownloadUrlCheckReturnValue))
											{
												hsResponse.setStatus(500);
												
												if (!strRuntimes.equals("html5")) 
												{
													hsResponse.addHeader("X-raon-err", strAllowExternalDownloadUrlCheckReturnValue);
										    		return "";
										    	} else if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
										    		if (strDownloadStatusSave.equals("session")) 
										    		{
										    			scApplication.setAttribute(k12_strGuid, "F|0|"+strAllowExternalDownloadUrlCheckReturnValue);
										    		} else if (strDownloadStatusSave.equals("file")) {
										    			downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|"+strAllowExternalDownloadUrlCheckReturnValue);
										    		}
										    		return "";
										    	} else {
										    		return "";
										    	}
											}
											
											// An empty result means not found; otherwise the
											// result is split on StaticVariables.strVertical, with
											// the resolved path first and the size second.
											// Exceptions inside this try are logged and treated as
											// not found.
											strReturnValue						= checkExternalWebFile(hsEvent, strFilePath, hsRequest, settingVo, k44_strHttpHeader);
										}
										logExec(hsEvent, settingVo, "INFO", "strFilePath(After) : "+strFilePath);
									} catch (Exception ex) {
										strReturnValue							= "";
										logExec(hsEvent, settingVo, "ERROR", "External Web File Error : "+ex.toString());
									}
								}
								if ( RaonUtils.getNullOrEmpty(strReturnValue) ) {
									
									boolean bZipFailFileAllow					= settingVo.getZipFailFileAllow();
									
									// With several files and zip-fail-allow set, a missing file
									// becomes an empty path and the loop continues; otherwise the
									// request stops with 404 and code 017.
									if ( (iFileCount > 1) && bZipFailFileAllow) {
										/* 다운로드 대상 파일 정보를 가져오지 못했지만 다중 파일의 경우 설정에 따라 무시 가능 */
										strFilePath								= "";
									} else {
										logExec(hsEvent, settingVo, "ERROR", "File to download does not exist - FilePath : "+strFilePath);
										hsResponse.setStatus(404);
										
							    		if (!strRuntimes.equals("html5")) {
							    			hsResponse.addHeader("X-raon-err", "017|File to download does not exist");
								    		return "";
								    	} else if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
								    		if (strDownloadStatusSave.equals("session")) {
								    			scApplication.setAttribute(k12_strGuid, "F|0|017|File to download does not exist");
								    		} else if (strDownloadStatusSave.equals("file")) {
								    			downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|017|File to download does not exist");
								    		}
								    		return "";
								    	} else {
								    		return "";
								    	}
									}
								} else {
									// The size field is parsed only to validate its format. A
									// non-numeric size, or a result with no second field, throws
									// outside the inner try, and the outer catch reports it as
									// code 500.
									String[] aryReturnValue						= strReturnValue.split(StaticVariables.strVertical);
									strFilePath									= aryReturnValue[0];

									/* 파일 크기 값 형식 검증 */
									Long.parseLong(aryReturnValue[1]);
								}
							}
						}
						// Stores the resolved path, or the empty marker for a skipped file, back
						// into the shared array used by compression, the checks and sending.
						k30_aryFileVirtualPath[i]

								= strFilePath;
					}
					
					/* 실제경로, 가상경로 잘못 지정시 재시도를...(종료) */
					
					/* 다중파일이고 압축다운로드인 경우 */
					if ((iFileCount > 1) && !RaonUtils.getNullOrEmpty(k05_strResumeMode) && k05_strResumeMode.equals("1"))
					{
						// Resume mode 1 with several files pre-builds the zip from the resolved
						// paths with compressionFiles. The temporary zip under the transfer id
						// folder is deleted near the end of Run, after sending.
						String[] k31_aryFileOriginalName						= getParameterValue(hmParameter, "k31");
	
						/* 압축 처리 */
						compressionFiles(hsEvent, hsRequest, settingVo, hmParameter, k30_aryFileVirtualPath, null, k31_aryFileOriginalName, k44_strHttpHeader);
					}
				}
			}
			
			/* 정상종료 로그 */
			logExec(hsEvent, settingVo, "INFO", "File Prepare OK");
			
			/* 모니터링을 사용할 경우 */
			if (settingVo.getUseMonitor()) {
				
				// Monitoring: the valid-key file check is skipped only for a pre-fetch request
				// (km01 equal to 1) whose client IP is in the km02 allow list. Every other request
				// must have the file.
				String		km01_strPreFetch							= (String) hmParameter.get("km01");		//pre-fetch
				String		km02_strAllowIpList							= (String) hmParameter.get("km02");		//허용된 IP목록
				
				/* pre-fetch 요청이 아니거나 허용된 IP가 아니면 server id 값과 transfer id 값을 이용하여 Valid 파일 존재여부 판단 */
				if ( (RaonUtils.getNullOrEmpty(km01_strPreFetch) || !km01_strPreFetch.equals("1")) || (RaonUtils.getNullOrEmpty(km02_strAllowIpList) || !allowIpCheck(km02_strAllowIpList, getClientIpAddressEx(hsRequest))) )
				{
					/* 모니터링 관련 Valid 파일 체크 (시작) */
					String		strServerId									= settingVo.getMonitorServerId();		//모니터링 Server Id 값
					// The server id falls back to [basic]. If the monitor DBManager class loads,
					// MonitorGetServerId supplies the id, and any failure or empty result keeps
					// [basic]. Configured values [hostname] or #hostname# are replaced by the
					// local host name.
					if (RaonUtils.getNullOrEmpty(strServerId)) {
						strServerId											= "[basic]";
						try {
							Class<?> classMonitorDBManager					= Class.forName("com.galvilio.kupload.monitor.db.DBManager");
							if (classMonitorDBManager != null) {
								strServerId									= new MonitorGetServerId().Run();
								if (RaonUtils.getNullOrEmpty(strServerId)) {
									strServerId								= "[basic]";
								}
							}
						} catch ( ClassNotFoundException cnfe ) {
							strServerId										= "[basic]";
						} catch ( Exception e ) {
							strServerId										= "[basic]";
						}
					} else {
						try {
							if (strServerId.equals("[hostname]") || strServerId.equals("#hostname#")) {
								strServerId									= InetAddress.getLocalHost().getHostName();
							}
						} catch ( Exception e ) {
							strServerId										= "[basic]";
						}
					}
					
					String		strTransferId								= (String) hmParameter.get("km00");																	//모니터링 Transfer Id 값
					 
					// Example with separator /, temp /tmp, server id [basic] and transfer id t1:
					// the folder is /tmp/[basic].t1, and the file is /tmp/[basic].t1/[basic].t1
					// followed by the temp suffix.
					String		strValidKeyFolderPath						= strTempPath + strPathChar + strServerId + "." + strTransferId;									//Valid 파일 폴더 패스 (필수 존재 파일, 미존재시 예외처리)
					String		strValidKeyFilePath							= strValidKeyFolderPath + strPathChar + strServerId + "." + strTransferId + StaticVariables.strTempSuffix;	//Valid 파일 패스 (필수 존재 파일, 미존재시 예외처리)
					
					/* Valid 파일이 존재하지 않으면 예외처리 */
					if (!(bNtlmUse
								&& RaonFileUtils.getExist(new SmbFile(strValidKeyFilePath, ntlmAuth)))
							&&
							!(!bNtlmUse
								&& RaonFileUtils.getExist(new File(strValidKeyFilePath))))
					{
						// The key file counts as missing unless it exists in the storage that
						// matches the NTLM setting. If the request was a pre-fetch, reaching here
						// means its IP check failed, so that is logged before the 401 response
						// with code 211.
						if (!(RaonUtils.getNullOrEmpty(km01_strPreFetch) || !km01_strPreFetch.equals("1")))
						{
							logExec(hsEvent, settingVo, "ERROR", "IP not allowed - Client ID : "+getClientIpAddressEx(hsRequest)+", AllowIpList : "+km02_strAllowIpList);
						}
						logExec(hsEvent, settingVo, "ERROR", "The current download request is an invalid download request - ServerId : "+strServerId+", TrasnferId : "+strTransferId);
						
						hsResponse.setStatus(401);
						
						if (!strRuntimes.equals("html5")) {
			    			hsResponse.addHeader("X-raon-err", "211|The current download request is an invalid download request - ServerId : "+strServerId);
				    		return "";
				    	} else if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
				    		if (strDownloadStatusSave.equals("session")) {
				    			scApplication.setAttribute(k12_strGuid, "F|0|211|The current download request is an invalid download request - ServerId : "+strServerId);
				    		} else if (strDownloadStatusSave.equals("file")) {
				    			downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|211|The current download request is an invalid download request - ServerId : "+strServerId);
				    		}
				    		return "";
				    	} else {
				    		return "";
				    	}
					}
					/* 모니터링 관련 Valid 파일 체크 (종료) */
				}
			}
			
			/* 다운로드 실행 전에 Custom Error를 확인해야하는 경우 */
			if (settingVo.getUseExecutingDownloadEvent()) {
				// Before sending, non-html5 runtimes consult the custom error store for this
				// transfer id. C checks for an entry (Y if present), R reads it into X-raon-err
				// and D deletes it, in that order, and the request ends with status 500.
				if (hsEvent != null) {
					
					if (!strRuntimes.equals("html5")) {
						if (CommonUtils.downloadCustomErrorReadWrite(hsEvent, settingVo, strTempPath, "C", k12_strGuid, "").equals("Y"))
						{
							hsResponse.setStatus(500);
							hsResponse.addHeader("X-raon-err", CommonUtils.downloadCustomErrorReadWrite(hsEvent, settingVo, strTempPath, "R", k12_strGuid, ""));
							
							CommonUtils.downloadCustomErrorReadWrite(hsEvent, settingVo, strTempPath, "D", k12_strGuid, "");
							return "";
						}
					}
				}
			}
			
			// Resume mode 2 sends the zip found at temp/guid/guid.zip, named by k32 or
			// download.zip, with the skip flag passed as true. The end hook inside the other
			// branch does not run on this path.
			if (!RaonUtils.getNullOrEmpty(k05_strResumeMode) && k05_strResumeMode.equals("2"))
			{
				String k32_strZipFileName								= (String) hmParameter.get("k32");
				if (RaonUtils.getNullOrEmpty(k32_strZipFileName)) {
					k32_strZipFileName									= "download.zip";
				} else {
					k32_strZipFileName									= getHeaderFileName(hsRequest, settingVo, k32_strZipFileName);
				}
				
				String strZipFilePath									= strTempPath + settingVo.getPathChar() + k12_strGuid + settingVo.getPathChar() + k12_strGuid + ".zip";
				sendFileToClient(hsRequest, hsResponse, scApplication, settingVo, hmParameter, strZipFilePath, null, null, k32_strZipFileName, false, null, true, hsEvent, null);
			} else {
				
				// Streams and lengths are sized to the file count and stay null unless the execute
				// hook supplies them. A null first stream later selects path-based sending.
				InputStream[]		aryFileStream						= new InputStream[iFileCount];
				String[]			aryFileStreamLength					= new String[iFileCount];
				boolean				bDownloadFileStreamSkip				= true;
				objCustomError											= null;
				
				if (hsEvent != null) {
					try {
						EventVo	eventVo									= new EventVo();
						eventVo.setRequest(hsRequest);
						eventVo.setResponse(hsResponse);
						eventVo.setDownloadFilePath(k30_aryFileVirtualPath);
						eventVo.setDownloadCustomValue(k21_aryCustomValue);
						eventVo.setCustomObject(settingVo.getCustomObject());
						// The execute-download hook may supply streams, lengths, a skip flag, a
						// zip password, extra headers, a custom object or a custom error. Streams
						// and lengths are copied up to the file count, so an array shorter than
						// the count throws here and is reported as code 100, while extra entries
						// are ignored.
						hsEvent.executeDownloadEventExec(eventVo);
						
						objCustomError									= eventVo.getCustomError();
						
						aryDownloadFileStream							= eventVo.getDownloadFileStream();
			        	if (aryDownloadFileStream != null && aryDownloadFileStream.length > 0)
			        	{
			        		for (int i=0; i<iFileCount; i++)
			        		{
			        			aryFileStream[i]							= aryDownloadFileStream[i];
			        		}
			        	}
			        	
			        	long[] aryDownloadFileStreamLength				= eventVo.getDownloadFileStreamLength();
			        	if (aryDownloadFileStreamLength != null && aryDownloadFileStreamLength.length > 0)
			        	{
			        		for (int i=0; i<iFileCount; i++)
			        		{
			        			aryFileStreamLength[i]						= Long.toString(aryDownloadFileStreamLength[i]);
			        		}
			        	}
		        		
		        		// 파일 Skip Check
						bDownloadFileStreamSkip							= eventVo.getDownloadFileStreamSkip();
						
		        		//압축파일 암호 설정
		        		String strZipFilePassword						= eventVo.getZipFilePassword();
		        		if (!RaonUtils.getNullOrEmpty(strZipFilePassword))
		        		{
		        			settingVo.setZipFilePassword(strZipFilePassword);
		        		}
		        		
		        		//추가 Http Header 정보
		        		HashMap hmAddHttpHeader							= eventVo.getAddHttpHeader();
		        		if (hmAddHttpHeader != null)
		        		{
		        			settingVo.setAddHttpHeader(hmAddHttpHeader);
		        		}
		        		
		        		//Custom object 값 제어
		        		settingVo.setCustomObject(eventVo.getCustomObject());
					} catch (Exception ex) {
			        	logExec(hsEvent, settingVo, "ERROR", "executeDownloadEvent Exception : "+ex.toString());
			        	String	sTempResponseText = "100|executeDownloadEvent Exception : "+ex.getMessage();
						hsResponse.setStatus(500);
						
						if (!strRuntimes.equals("html5"))
						{
				    		hsResponse.addHeader("X-raon-err", sTempResponseText);
				    		return "";
				    	} else if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
				    		if (strDownloadStatusSave.equals("session")) {
				    			scApplication.setAttribute(k12_strGuid, "F|0|"+sTempResponseText);
				    		} else if (strDownloadStatusSave.equals("file")) {
				    			downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|"+sTempResponseText);
				    		}
				    		return "";
				    	} else {
				    		return "";
				    	}
			        }
				}
				
				if (objCustomError != null)
				{
					String	sTempResponseText = objCustomError.getErrorCode()+"|"+objCustomError.getErrorMessage();
					logExec(hsEvent, settingVo, "ERROR", "Custom Error : "+sTempResponseText);
					
					hsResponse.setStatus(500);
					
					if (!strRuntimes.equals("html5"))
					{
						hsResponse.addHeader("X-raon-err", sTempResponseText);
			    		return "";
			    	} else if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
			    		if (strDownloadStatusSave.equals("session")) {
			    			scApplication.setAttribute(k12_strGuid, "F|0|"+sTempResponseText);
			    		} else if (strDownloadStatusSave.equals("file")) {
			    			downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|"+sTempResponseText);
			    		}
						return "";
			    	} else {
			    		return "";
			    	}
				}
				
				// Path checks run only when no stream replaced the files. Local paths (no direct
				// download, not http) pass checkFilePath, the extension check and the
				// allowed-directory check in that order, and the first non-empty message fails the
				// request with 500. Other paths need external download enabled (otherwise 404,
				// code 017) and must pass the URL allow list.
				if (aryFileStream[0] == null) {
					
					for (int i=0; i<iFileCount; i++) {
						
						/* 통합 다운로드 체크 (시작) */
						if (RaonUtils.getNullOrEmpty(k43_strDirectDownload) && !k30_aryFileVirtualPath[i].startsWith("http"))
						{
							//check file path
							String strCheckFilePathReturnValue		= checkFilePath(hsEvent, settingVo, k30_aryFileVirtualPath[i]);
							if (!RaonUtils.getNullOrEmpty(strCheckFilePathReturnValue))
							{
								hsResponse.setStatus(500);
								
								if (!strRuntimes.equals("html5")) 
								{
									hsResponse.addHeader("X-raon-err", strCheckFilePathReturnValue);
						    		return "";
						    	} else if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
						    		if (strDownloadStatusSave.equals("session")) 
						    		{
						    			scApplication.setAttribute(k12_strGuid, "F|0|"+strCheckFilePathReturnValue);
						    		} else if (strDownloadStatusSave.equals("file")) {
						    			downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|"+strCheckFilePathReturnValue);
						    		}
						    		return "";
						    	} else {
						    		return "";
						    	}
							}
	
							//check download file extension
							String strCheckDownloadFileExtensionReturnValue	= checkDownloadFileExtension(hsEvent, settingVo, k30_aryFileVirtualPath[i]);
							if (!RaonUtils.getNullOrEmpty(strCheckDownloadFileExtensionReturnValue))
							{
								hsResponse.setStatus(500);
								
								if (!strRuntimes.equals("html5")) 
								{
									hsResponse.addHeader("X-raon-err", strCheckDownloadFileExtensionReturnValue);
						    		return "";
						    	} else if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
						    		if (strDownloadStatusSave.equals("session")) 
						    		{
						    			scApplication.setAttribute(k12_strGuid, "F|0|"+strCheckDownloadFileExtensionReturnValue);
						    		} else if (strDownloadStatusSave.equals("file")) {
						    			downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|"+strCheckDownloadFileExtensionReturnValue);
						    		}
						    		return "";
						    	} else {
						    		return "";
						    	}
							}
							
							//check Allow directory path
							String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(hsEvent, settingVo, k30_aryFileVirtualPath[i], "D");
							if (!RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue))
							{
								hsResponse.setStatus(500);
								
								if (!strRuntimes.equals("html5")) 
								{
									hsResponse.addHeader("X-raon-err", strAllowDirectoryPathCheckReturnValue);
						    		return "";
						    	} else if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
						    		if (strDownloadStatusSave.equals("session")) 
						    		{
						    			scApplication.setAttribute(k12_strGuid, "F|0|"+strAllowDirectoryPathCheckReturnValue);
						    		} else if (strDownloadStatusSave.equals("file")) {
						    			downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|"+strAllowDirectoryPathCheckReturnValue);
						    		}
						    		return "";
						    	} else {
						    		return "";
						    	}
							}
						} else {
							
							/* 외부 다운로드 미사용시 파일 없음 처리 */
							if (!settingVo.getUseExternalDownload())
							{
								logExec(hsEvent, settingVo, "ERROR", "File to download does not exist - FilePath : "+k30_aryFileVirtualPath[i]);
								hsResponse.setStatus(404);
								
								if (!strRuntimes.equals("html5"))
								{
									hsResponse.addHeader("X-raon-err", "017|File to download does not exist");
									return "";
								} else if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
									if (strDownloadStatusSave.equals("session")) 
									{
										scApplication.setAttribute(k12_strGuid, "F|0|017|File to download does not exist");
									} else if (strDownloadStatusSave.equals("file")) {
										downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|017|File to download does not exist");
									}
									return "";
								} else {
									return "";
								}
							} else {
								
								String	strScheme							= hsRequest.getScheme();
								String	strServerName						= hsRequest.getServerName();
								String	strServerPort						= Integer.toString(hsRequest.getServerPort());
								String	strDomain							= strScheme+"://"+strServerName;
								if (!(strScheme.equals("http") && !strServerPort.equals("") && strServerPort.equals("80")) &&
									!(strScheme.equals("https") && !strServerPort.equals("") && strServerPort.equals("443")))
								{
									strDomain								+= ":"+strServerPort;
								}
								logExec(hsEvent, settingVo, "INFO", "strDomain : "+strDomain);	
								
								//external download url check
								String strAllowExternalDownloadUrlCheckReturnValue = allowExternalDownloadUrlCheck(hsEvent, settingVo, k30_aryFileVirtualPath[i], strDomain, k43_strDirectDownload);
								if (!RaonUtils.getNullOrEmpty(strAllowExternalDownloadUrlCheckReturnValue))
								{
									hsResponse.setStatus(500);
									
									if (!strRuntimes.equals("html5")) 
									{
										hsResponse.addHeader("X-raon-err", strAllowExternalDownloadUrlCheckReturnValue);
							    		return "";
							    	} else if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
							    		if (strDownloadStatusSave.equals("session")) 
							    		{
							    			scApplication.setAttribute(k12_strGuid, "F|0|"+strAllowExternalDownloadUrlCheckReturnValue);
							    		} else if (strDownloadStatusSave.equals("file")) {
							    			downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|"+strAllowExternalDownloadUrlCheckReturnValue);
							    		}
							    		return "";
							    	} else {
							    		return "";
							    	}
								}
							}
						}
						/* 통합 다운로드 체크 (종료) */
					}
				}
				
				/* 다운로드 처리 */
				/* 1개 파일만 다운로드 */
				if (iFileCount == 1) {
					
					// Single file: the header name is k31 read as a plain String. When it is
					// empty, a unique key followed by whatever getFileExtensionEx returns for the
					// first path is used; otherwise getHeaderFileName prepares the name for the
					// header.
					String k31_strFileOriginalName								= (String) hmParameter.get("k31");
					if (RaonUtils.getNullOrEmpty(k31_strFileOriginalName)) {
						
						String	strFileExtEx								= RaonUtils.getFileExtensionEx(k30_aryFileVirtualPath[0]);
						k31_strFileOriginalName								= RaonUtils.generateUniqueKey(false, true) + strFileExtEx;
					} else {
						
						k31_strFileOriginalName								= getHeaderFileName(hsRequest, settingVo, k31_strFileOriginalName);
					}
					
					logExec(hsEvent, settingVo, "INFO", "headerFileName : "+k31_strFileOriginalName);
					
					if (aryFileStream[0] == null) {
						
						/* 통합다운로드 체크 (시작) */
						if (RaonUtils.getNullOrEmpty(k43_strDirectDownload))
						{
							// Only local, non-direct paths are rechecked for existence just before
							// sending, and a missing file ends with 404 and code 017. URL paths go
							// straight to sendFileToClient together with the request headers from
							// k44.
							if (!k30_aryFileVirtualPath[0].startsWith("http")) {
								
								boolean bFileExists								= false;
								
								if (bNtlmUse) {
									SmbFile	file = new SmbFile(k30_aryFileVirtualPath[0], ntlmAuth);
									if (RaonFileUtils.getExist(file))
									{
										bFileExists = true;
									}
								} else {
									File file = new File(k30_aryFileVirtualPath[0]);
									if (RaonFileUtils.getExist(file))
									{
										bFileExists = true;
									}
								}
								
								if (!bFileExists)
								{
									logExec(hsEvent, settingVo, "ERROR", "File to download does not exist - FilePath : "+k30_aryFileVirtualPath[0]);
									hsResponse.setStatus(404);
									
									if (!strRuntimes.equals("html5"))
									{
										hsResponse.addHeader("X-raon-err", "017|File to download does not exist");
										return "";
									} else if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
										if (strDownloadStatusSave.equals("session")) 
										{
											scApplication.setAttribute(k12_strGuid, "F|0|017|File to download does not exist");
										} else if (strDownloadStatusSave.equals("file")) {
											downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|017|File to download does not exist");
										}
										return "";
									} else {
										return "";
									}
								}
							}
						}
						/* 통합 다운로드 체크 (종료) */
						sendFileToClient(hsRequest, hsResponse, scApplication, settingVo, hmParameter, k30_aryFileVirtualPath[0], null, (k21_aryCustomValue == null ? "" : k21_aryCustomValue[0]), k31_strFileOriginalName, false, null, bDownloadFileStreamSkip, hsEvent, k44_strHttpHeader);
					} else {
						// Stream sending passes the first stream and its length string, which
						// stays null when the hook gave no lengths.
						sendFileToClient(hsRequest, hsResponse, scApplication, settingVo, hmParameter, null, aryFileStream[0], (k21_aryCustomValue == null ? "" : k21_aryCustomValue[0]), k31_strFileOriginalName, false, aryFileStreamLength[0], bDownloadFileStreamSkip, hsEvent, null);
					}
				}
				/* 2개 이상의 파일을 다운로드 */
				else {
					// Several files: the zip name comes from k32 or defaults to download.zip. The
					// zip is built from the resolved paths when no stream was supplied, and
					// otherwise from the hook's streams and length strings.
					String k32_strZipFileName									= (String) hmParameter.get("k32");
					if (RaonUtils.getNullOrEmpty(k32_strZipFileName)) {
						k32_strZipFileName										= "download.zip";
					} else
					{
						k32_strZipFileName										= getHeaderFileName(hsRequest, settingVo, k32_strZipFileName); 
					}
					
					String[] k31_aryFileOriginalName							= getParameterValue(hmParameter, "k31");
					
					
					if (aryFileStream[0] == null) {
						sendZipFileToClient(hsEvent, hsRequest, hsResponse, scApplication, settingVo, hmParameter, k30_aryFileVirtualPath, null, k21_aryCustomValue, k31_aryFileOriginalName, k32_strZipFileName, null, k44_strHttpHeader);
					} else {
						sendZipFileToClient(hsEvent, hsRequest, hsResponse, scApplication, settingVo, hmParameter, null, aryFileStream, k21_aryCustomValue, k31_aryFileOriginalName, k32_strZipFileName, aryFileStreamLength, null);
					}
				}
				
				/* Event Class 연동 */
				if (hsEvent != null) {
					// The end hook runs after the body has been sent; an exception from it is
					// reported as code 100.
					try {
						EventVo	eventVo									= new EventVo();
						eventVo.setRequest(hsRequest);
						eventVo.setResponse(hsResponse);
						eventVo.setDownloadFilePath(k30_aryFileVirtualPath);
						eventVo.setDownloadCustomValue(k21_aryCustomValue);
						eventVo.setCustomObject(settingVo.getCustomObject());
						hsEvent.executeDownloadEndEventExec(eventVo);
					} catch (Exception ex) {
			        	logExec(hsEvent, settingVo, "ERROR", "executeDownloadEndEvent Exception : "+ex.toString());
			        	String	sTempResponseText = "100|executeDownloadEndEvent Exception : "+ex.getMessage();
						hsResponse.setStatus(500);
						
						if (!strRuntimes.equals("html5"))
						{
				    		hsResponse.addHeader("X-raon-err", sTempResponseText);
				    		return "";
				    	} else if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
				    		if (strDownloadStatusSave.equals("session")) {
				    			scApplication.setAttribute(k12_strGuid, "F|0|"+sTempResponseText);
				    		} else if (strDownloadStatusSave.equals("file")) {
				    			downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|"+sTempResponseText);
				    		}
				    		return "";
				    	} else {
				    		return "";
				    	}
			        }
				}
			}
			
			/* 정상종료 로그 */
			logExec(hsEvent, settingVo, "INFO", "File download OK");
			
			/* 다운로드 처리 전에 생성된 Custom Error를 확인해야한다면 에러 메시지 전송 */
			String	strResultMessage = "";
			// After sending, non-html5 runtimes check the custom error store again. An entry is
			// read, logged, deleted and returned in X-raon-err with status 500.
			if (!strRuntimes.equals("html5"))
			{
				if (CommonUtils.downloadCustomErrorReadWrite(hsEvent, settingVo, strTempPath, "C", k12_strGuid, "").equals("Y"))
				{
					strResultMessage = CommonUtils.downloadCustomErrorReadWrite(hsEvent, settingVo, strTempPath, "R", k12_strGuid, "");
					logExec(hsEvent, settingVo, "ERROR", "Custom Error : "+strResultMessage);
					CommonUtils.downloadCustomErrorReadWrite(hsEvent, settingVo, strTempPath, "D", k12_strGuid, "");
					hsResponse.setStatus(500);
					
					if (!strRuntimes.equals("html5"))
					{
			    		hsResponse.addHeader("X-raon-err", strResultMessage);
			    		return "";
			    	} else if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
			    		if (strDownloadStatusSave.equals("session")) {
			    			scApplication.setAttribute(k12_strGuid, "F|0|"+strResultMessage);
			    		} else if (strDownloadStatusSave.equals("file")) {
			    			downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|"+strResultMessage);
			    		}
			    		return "";
			    	} else {
			    		return "";
			    	}
				}
			}
			
			/* 압축다운로드시 생성된 임시 압축파일 삭제 */
			if (k30_aryFileVirtualPath.length > 1 && !RaonUtils.getNullOrEmpty(k05_strResumeMode) && k05_strResumeMode.equals("1") && !RaonUtils.getNullOrEmpty(k12_strGuid))
			{
				// Deletes the temporary zip file first and then its folder, using the same path
				// layout as the resume mode 2 source. This cleanup runs only for resume mode 1
				// with several files and a transfer id.
				String strZipFolderPath										= strTempPath + strPathChar + k12_strGuid;
				String strZipFilePath										= strTempPath + strPathChar + k12_strGuid + strPathChar + k12_strGuid + ".zip";
				
				if (bNtlmUse)
				{
					RaonFileUtils.execDelete(new SmbFile(strZipFilePath, ntlmAuth));
					RaonFileUtils.execDelete(new SmbFile(strZipFolderPath, ntlmAuth));
				} else {
					RaonFileUtils.execDelete(new File(strZipFilePath));
					RaonFileUtils.execDelete(new File(strZipFolderPath));
				}
			}
			
			// The after-download hook gets a fresh EventVo carrying upload info, names and the
			// current custom object. Any custom error it sets is reported with status 500 even
			// though the file has already been sent.
			objCustomError													= null;
			if (hsEvent != null) {
				try {
					EventVo	parameterVo										= new EventVo();
					parameterVo.setUpload(settingVo.getUpload());
					parameterVo.setRequest(hsRequest);
					parameterVo.setResponse(hsResponse);
					parameterVo.setDownloadFilePath(k30_aryFileVirtualPath);
					parameterVo.setDownloadFileName(k31_aryFileName);
					parameterVo.setDownloadCustomValue(k21_aryCustomValue);
					parameterVo.setCustomObject(settingVo.getCustomObject());
					hsEvent.afterDownloadEventExec(parameterVo);
					
					objCustomError											= parameterVo.getCustomError();
				} catch (Exception ex) {
		        	logExec(hsEvent, settingVo, "ERROR", "afterDownloadEvent Exception : "+ex.toString());
		        	String	sTempResponseText = "100|afterDownloadEvent Exception : "+ex.getMessage();
					hsResponse.setStatus(500);
					
					if (!strRuntimes.equals("html5"))
					{
			    		hsResponse.addHeader("X-raon-err", sTempResponseText);
			    		return "";
			    	} else if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
			    		if (strDownloadStatusSave.equals("session")) {
			    			scApplication.setAttribute(k12_strGuid, "F|0|"+sTempResponseText);
			    		} else if (strDownloadStatusSave.equals("file")) {
			    			downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|"+sTempResponseText);
			    		}
			    		return "";
			    	} else {
			    		return "";
			    	}
		        }
			}
			
			/* 다운로드에 성공했지만 업로더 컨트롤러에 에러를 출력해야할때 */
			if (objCustomError != null)
			{
				strResultMessage = objCustomError.getErrorCode()+"|"+objCustomError.getErrorMessage();
				logExec(hsEvent, settingVo, "ERROR", "Custom Error : "+strResultMessage);
				
				hsResponse.setStatus(500);
				
				if (!strRuntimes.equals("html5"))
				{
					hsResponse.addHeader("X-raon-err", strResultMessage);
		    		return "";
		    	} else if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
		    		if (strDownloadStatusSave.equals("session")) {
		    			scApplication.setAttribute(k12_strGuid, "F|0|"+strResultMessage);
		    		} else if (strDownloadStatusSave.equals("file")) {
		    			downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|"+strResultMessage);
		    		}
		    		return "";
		    	} else {
		    		return "";
		    	}
			}

			// Normal completion also returns an empty string, so the caller learns the outcome
			// only through the response and the status store.
			return "";
		} catch (Exception ex) {
			// Logs up to three stack frames, starting with the third from the top, then the
			// second, then the top frame, each as class, method and line. For example, a two-frame
			// trace yields frame 1 followed by frame 0.
			StackTraceElement[] stackFrame = ex.getStackTrace();
			String strAddClassInfo = "";
			if (stackFrame.length > 2) { strAddClassInfo = strAddClassInfo + stackFrame[2].getClassName() + " " + stackFrame[2].getMethodName() + " line:"+ stackFrame[2].getLineNumber();}
			if (stackFrame.length > 1) { if (!strAddClassInfo.equals("")) {strAddClassInfo = strAddClassInfo + " ";} strAddClassInfo = strAddClassInfo + stackFrame[1].getClassName() + " " + stackFrame[1].getMethodName() + " line:"+ stackFrame[1].getLineNumber(); }
			if (stackFrame.length > 0) { if (!strAddClassInfo.equals("")) {strAddClassInfo = strAddClassInfo + " ";} strAddClassInfo = strAddClassInfo + stackFrame[0].getClassName() + " " + stackFrame[0].getMethodName() + " line:"+ stackFrame[0].getLineNumber(); }
						
			// The path list is printed with Arrays.toString when the array exists and as NULL
			// otherwise. By this point the array may already hold resolved or hook-supplied paths.
			if (k30_aryFileVirtualPath != null) {
				logExec(
						hsEvent
						,settingVo
						,"ERROR"
						,"Integrated Download Request Error - " + strAddClassInfo + " - " + ex.toString() + " : FilePath - "+Arrays.toString(k30_aryFileVirtualPath)
						);
			} else {
				logExec(
						hsEvent
						,settingVo
						,"ERROR"
						,"Integrated Download Request Error - " + strAddClassInfo + " - " + ex.toString() + " : FilePath - NULL"
						);
			}
			
			// Any unexpected exception becomes status 500 with code 500 through the same header or
			// status-store channel, and Run still returns normally.
			String sTempResponseText = "500|Integrated Download Request Error Exception : "+ex.getMessage();
			hsResponse.setStatus(500);
			if (!strRuntimes.equals("html5")) {
				hsResponse.addHeader("X-raon-err", sTempResponseText);
			} else if (strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
				if (strDownloadStatusSave.equals("session")) {
					scApplication.setAttribute(k12_strGuid, "F|0|"+sTempResponseText);
				} else if (strDownloadStatusSave.equals("file")) {
					downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "W", k12_strGuid, "F|0|"+sTempResponseText);
				}
			}
		    return "";
		}
	}
}
