package com.galvilio.kupload.common;

import com.galvilio.kupload.RAONKHandler;
import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.EventVo;
import com.galvilio.kupload.util.RaonFileUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class GetFileSize extends CommonUtils {
	
	private HttpServletRequest hsRequest = null;
	private HttpServletResponse hsResponse = null;
	private EventClass hsEvent = null;
	private SettingVo settingVo = null;

	private HashMap<String, Object> hmParameter = null;

	public GetFileSize(HttpServletRequest pRequest, HttpServletResponse pResponse, EventClass pEvent,
			SettingVo pSettingVo, HashMap<String, Object> pParameter) {
		hsRequest = pRequest;// request 객체
		hsResponse = pResponse;// response 객체
		hsEvent = pEvent;// kupload 가 사용하는 event 클래스
		settingVo = pSettingVo;// 셋팅 정보 객체
		hmParameter = pParameter;// 넘어온 파라메터 객체
	}

	/**
	 * 고객이 지정한 파일들의 파일 사이즈를 구한다.<br/>
	 * {@link CommonUtils#getResponseString(HttpServletRequest, HashMap, String)}를 사용
	 * 하여 암호화 적용 및 response 할 메시지를 string 타입으로 return 한다.
	 * 
	 * @return
	 * @throws Exception
	 */
	public String Run() throws Exception {
		// NTLM 설정
		// =======================
		boolean bNtlmUse = settingVo.getNtlmUse();
		NtlmPasswordAuthentication ntlmAuth = settingVo.getNtlmAuth();
		// =======================
		
		int iSlashIndex = 0;
		
		// 파일 다운로드 태그 K30
		String[] k30_aryFilePath = getParameterValue(hmParameter, "k30");
		// 업로드/다운로드 갯수 만큼 콜백함수로 넘겨받을 커스텀값이 있을 경우
		String[] k21_aryCustomValue = getParameterValue(hmParameter, "k21");

		// 다운로드 전 이벤트 실행 - 클래스를 이용한 이벤트 등록 부분
		if (hsEvent != null) {
			try {
				EventVo parameterVo = new EventVo();
				parameterVo.setUpload(settingVo.getUpload());// 업로드시에 업로드 리스트 - UploadFileInfoVo
				parameterVo.setRequest(hsRequest);
				parameterVo.setResponse(hsResponse);
				parameterVo.setDownloadFilePath(k30_aryFilePath);
				parameterVo.setDownloadCustomValue(k21_aryCustomValue);
				parameterVo.setCustomObject(settingVo.getCustomObject());
				
				// 다운로드 시작 이벤트 함수
				hsEvent.beforeDownloadEventExec(parameterVo);

				k30_aryFilePath = parameterVo.getDownloadFilePath();
				boolean bPathDecrypt = parameterVo.getPathDecrypt();
				
				// 다운로드 이벤트 복호화 관련
				if (bPathDecrypt){
					for(int i=0, aryFileVirtualPathLength = k30_aryFilePath.length; i<aryFileVirtualPathLength; i++) {
						k30_aryFilePath[i] = RAONKHandler.getDecryptString(k30_aryFilePath[i]);
					}
				}
				
				// 다운로드 시 zip파일에 대한 암호 지정 관련
				String strZipFilePassword = parameterVo.getZipFilePassword();
				if (!RaonUtils.getNullOrEmpty(strZipFilePassword)) settingVo.setZipFilePassword(strZipFilePassword);
			} catch (Exception ex) {
				logExec(hsEvent, settingVo, "ERROR", "beforeDownloadEvent Exception : " + ex.toString());
				String sTempResponseText = "100|beforeDownloadEvent Exception : " + ex.getMessage();
				return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(sTempResponseText, ( String ) hmParameter.get("secureMode"), ( String ) hmParameter.get("secureKey"), true));
			}
		}
		
		String strServerName = hsRequest.getServerName();
		String strServerPort = Integer.toString(hsRequest.getServerPort());

		String strFileSize = "";
		if(!RaonUtils.getNullOrEmpty(k30_aryFilePath)) {
			for (int i = 0, iFilePathLength = k30_aryFilePath.length; i < iFilePathLength; i++) {
				logExec(hsEvent, settingVo, "INFO", "FilePath - " +  k30_aryFilePath[i]);		
				// 파일 경로가 값이 있을 때
				if (!RaonUtils.getNullOrEmpty(k30_aryFilePath[i])) {
					//NTLM - NTLM 사용(Window OS)
					//==========================================
					// ntlm 접근 가능 여부
					if (bNtlmUse && RaonFileUtils.getExist(new SmbFile(k30_aryFilePath[i], ntlmAuth))) {
						logExec(hsEvent, settingVo, "INFO", "Physical Path - " + k30_aryFilePath[i]);

						strFileSize += Long.toString(RaonFileUtils.getSize(new SmbFile(k30_aryFilePath[i], ntlmAuth)));
						
						// 마지막 개체의 파일 사이즈에는 구분자 제외
						if (i != iFilePathLength - 1) strFileSize += StaticVariables.strFormfeed;
					} 
					//==========================================
					else if (!bNtlmUse && RaonFileUtils.getExist(new File(k30_aryFilePath[i]))) {
						logExec(hsEvent, settingVo, "INFO", "Physical Path - " + k30_aryFilePath[i]);

						strFileSize += Long.toString(RaonFileUtils.getSize(new File(k30_aryFilePath[i])));
						
						// 마지막 개체의 파일 사이즈에는 구분자 제외
						if (i != iFilePathLength - 1) strFileSize += StaticVariables.strFormfeed;
					} 
					// 파일이 존재하지 않는 경우
					else {
						// 가상경로가 들어온 경우 - 서버대 서버일 경우 현재 서버에서는 존재하지 않는다.
						// host 가 http://이걸로 시작할 경우 제거해야 한다.
						logExec(hsEvent, settingVo, "INFO", "Virtual Path Before - " + k30_aryFilePath[i]);
						
						String strFilePath = k30_aryFilePath[i].replaceFirst("http://", "");
						strFilePath = strFilePath.replaceFirst("https://", "");
						iSlashIndex = strFilePath.indexOf("/");
						if (iSlashIndex > -1)
							strFilePath = strFilePath.substring(iSlashIndex);
						
						// context path 를 사용하고 있을 경우 해당값을 사용하지 않도록 한다.
						String strMakeContextpath = "";
						String strContextPath = settingVo.getContextPath();
						if (!RaonUtils.getNullOrEmpty(strContextPath)) {
							if (strContextPath.indexOf("/") == 0) {// 맨앞에 / 가 존재할 경우
								strMakeContextpath = strContextPath;
							} else {// 맨앞에 / 가 존재하지 않을 경우 만들어주도록 한다.
								strMakeContextpath = "/" + strContextPath;
							}
							
							if (strContextPath.lastIndexOf("/") == strContextPath.length() - 1) {// 맨 마지막에 / 가 존재할 경우
								strMakeContextpath = strMakeContextpath.substring(0, strMakeContextpath.length() - 1);
							}
							
							// 앞에서 만든 context path 로 시작하면 그 부분을 제거해 준다.
							if (strFilePath.startsWith(strMakeContextpath)) strFilePath = strFilePath.substring(strMakeContextpath.length());
							logExec(hsEvent, settingVo, "INFO", "Virtual Path(Context Path) After : " + strFilePath);
						} else {
							logExec(hsEvent, settingVo, "INFO", "Virtual Path After : " + strFilePath);
						}

						// getRealPath를 사용하여 서버 기준 물리경로로 변경한다.
						strFilePath = hsRequest.getSession().getServletContext().getRealPath(strFilePath);
						logExec(hsEvent, settingVo, "INFO", "Virtual Path Final : " + strFilePath);
			
						//NTLM - NTLM 사용(Window OS)
						//==========================================						
						if (bNtlmUse && strFilePath != null && RaonFileUtils.getExist(new SmbFile(strFilePath, ntlmAuth))) {
							strFileSize += Long.toString(RaonFileUtils.getSize(new SmbFile(strFilePath, ntlmAuth)));
							if (i != iFilePathLength - 1) strFileSize += StaticVariables.strFormfeed;
						}
						//==========================================
						else if (!bNtlmUse && strFilePath != null && RaonFileUtils.getExist(new File(strFilePath))) {
							strFileSize += Long.toString(RaonFileUtils.getSize(new File(strFilePath)));
							if (i != iFilePathLength - 1) strFileSize += StaticVariables.strFormfeed;
						} 
						// 바꿔줬는데도 아직 파일이 없는 경우 - 파일 사이즈 구할 수 없음
						// 외부 다운로드 체크가 되있는 경우 한번 더 해본다.
						else {
							// 타 서버/사이트에 파일이 존재하는 경우
							if (settingVo.getUseExternalDownload()) {
								logExec(hsEvent, settingVo, "INFO", "Outside Path Before : " + k30_aryFilePath[i]);
								
								String strScheme = hsRequest.getScheme();// http, https
								String strDomain = strScheme + "://" + strServerName;
								// 기본 포트(http 80, https 443)가 아닌 경우에만 포트를 붙인다.
								if ((!strScheme.equals("http") || strServerPort.equals("") || !strServerPort.equals("80")) &&
									(!strScheme.equals("https") || strServerPort.equals("") || !strServerPort.equals("443")))
									strDomain += ":" + strServerPort;

								// http:// ... 와 같이 도메인이 명시된 경우가 아닌 경우 서버의 도메인으로 대체시켜준다.
								if (k30_aryFilePath[i].indexOf("http://") == -1 && k30_aryFilePath[i].indexOf("https://") == -1) {
									iSlashIndex = k30_aryFilePath[i].indexOf("/");
									if (iSlashIndex > -1)
										k30_aryFilePath[i] = strDomain + k30_aryFilePath[i].substring(iSlashIndex);
									else
										k30_aryFilePath[i] = strDomain + "/" + k30_aryFilePath[i];
								}
								
								logExec(hsEvent, settingVo, "INFO", "Outside Path After : " + k30_aryFilePath[i]);
								
																
								//외부도메인 다운로드 파일에 대한 유효성 체크
								String strAllowExternalDownloadUrlCheckReturnValue = allowExternalDownloadUrlCheck(hsEvent, settingVo, k30_aryFilePath[i], strDomain, "1");
								if(!RaonUtils.getNullOrEmpty(strAllowExternalDownloadUrlCheckReturnValue)){
									// 에러 발생할 경우 파일 사이즈가 아니라 에러 메시지가 리턴된다.
									return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" +  getEncryptStringCommon(strAllowExternalDownloadUrlCheckReturnValue, ( String )hmParameter.get("secureMode"), ( String )hmParameter.get("secureKey"), true));
								}
								
								//파일 사이즈 체크
								URL url = new URL(getUrlEncoding(k30_aryFilePath[i]));
								
								HttpURLConnection con = (HttpURLConnection) url.openConnection();
								if (settingVo.getUseExternalDownloadIgnoreSSL() && url.getProtocol().equals("https"))
									ignoreSsl(con);
		
								// 외부 도메인 다운로드를 위한 동일한 쿠키 삽입
								if (settingVo.getExternalFileBasicCookieSetting()) {
									String strCookieValue = getCookieValue(hsRequest);
									con.addRequestProperty("Cookie", strCookieValue);
								}
		
								// 다운로드 시 http 헤더 추가
								HashMap hmAddHttpHeader = settingVo.getAddHttpHeader();
								if(hmAddHttpHeader != null) {
									Iterator key = hmAddHttpHeader.keySet().iterator();
									 while( key.hasNext() ) {
										 String strAddHttpHeaderKey = ( String ) key.next();
										 String strAddHttpHeaderValue = (String) hmAddHttpHeader.get( strAddHttpHeaderKey );
										 con.addRequestProperty(strAddHttpHeaderKey, strAddHttpHeaderValue);
									 }
								}
								
								if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
									strFileSize += Long.toString(con.getContentLengthLong());
									if (i != iFilePathLength - 1) strFileSize += StaticVariables.strFormfeed;
								} 
								// 아무것도 안붙이겠다. response code가 200아닐 경우에는 파일 사이즈를 못온 경우로 구분짓자.
								else {
									if (i != iFilePathLength - 1) strFileSize += StaticVariables.strFormfeed;
								}
								
								con.disconnect();
							} else if (i != iFilePathLength - 1) {
								strFileSize += StaticVariables.strFormfeed;
							}
						}// END 바꿔줬는데도 아직 파일이 없는 경우 END
					}// END 파일이 존재하지 않는 경우 END	
				} else if (i != iFilePathLength - 1) {// 파일 경로가 비어 있는 경우에도 구분자는 유지
					strFileSize += StaticVariables.strFormfeed;
				}// END 파일 경로가 값이 있을 때 END
			}// END for
		}// END !RaonUtils.getNullOrEmpty(k30_aryFilePath)
		// 파일 크기가 정상적으로 값이 들어간 경우
		if (!RaonUtils.getNullOrEmpty(strFileSize)) {
			logExec(hsEvent, settingVo, "INFO", "FileSize : " + strFileSize);
			
			// [OK] 붙여서 전송
			return CommonUtils.getResponseString(hsRequest, hmParameter, "[OK]" + getEncryptStringCommon(strFileSize, ( String ) hmParameter.get("secureMode"), ( String ) hmParameter.get("secureKey"), true));
		} else {
			// [OK] 붙여서 전송
			return CommonUtils.getResponseString(hsRequest, hmParameter, "[OK]");
		}
	}
}
