/*
 * Acts as the servlet entry point for file upload, download and preview requests. Process parses
 * request parameters into hmParameter through ParameterSetting and normalizes the temp and
 * physical paths on settingVo. It may start a once-a-day cleanup thread, then dispatches on the kc
 * command to one request class per operation, and wraps a non-empty result in a tag. settingVo and
 * hmParameter are instance state that every method shares, so initParameter, Process or Viewer
 * must fill hmParameter before getCustomErrorMessage, getRequestMode or getDownloadUrl read from
 * it. Viewer renders a preview page in two steps, and static helpers encrypt and decrypt strings
 * and files using cipher settings from StaticVariables.
 */
package com.galvilio.kupload;

import com.galvilio.kupload.cloud.DownloadEndRequest;
import com.galvilio.kupload.cloud.DownloadPrepareRequest;
import com.galvilio.kupload.cloud.UploadEndRequest;
import com.galvilio.kupload.cloud.UploadPrepareRequest;
import com.galvilio.kupload.common.CloudGarbageClean;
import com.galvilio.kupload.common.CloudGetFileSize;
import com.galvilio.kupload.common.ConfigXml;
import com.galvilio.kupload.common.EmptyImageOutput;
import com.galvilio.kupload.common.GarbageClean;
import com.galvilio.kupload.common.GetFileInfoInFolder;
import com.galvilio.kupload.common.GetFileSize;
import com.galvilio.kupload.common.HandlerCheck;
import com.galvilio.kupload.common.ParameterSetting;
import com.galvilio.kupload.download.CloudDownloadRequest;
import com.galvilio.kupload.download.CloudIntegratedDownloadRequest;
import com.galvilio.kupload.download.CloudIntegratedOpenRequest;
import com.galvilio.kupload.download.CloudOpenRequest;
import com.galvilio.kupload.download.DownloadRequest;
import com.galvilio.kupload.download.DownloadStatus;
import com.galvilio.kupload.download.IntegratedDownloadRequest;
import com.galvilio.kupload.download.IntegratedOpenRequest;
import com.galvilio.kupload.download.OpenRequest;
import com.galvilio.kupload.download.ViewerStatus;
import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.upload.CloudDeleteRequest;
import com.galvilio.kupload.upload.CloudEndRequest;
import com.galvilio.kupload.upload.CloudIntegratedUploadRequest;
import com.galvilio.kupload.upload.CloudPrepareRequest;
import com.galvilio.kupload.upload.CloudUploadEmptyRequest;
import com.galvilio.kupload.upload.CloudUploadRequest;
import com.galvilio.kupload.upload.DeleteRequest;
import com.galvilio.kupload.upload.EndRequest;
import com.galvilio.kupload.upload.EndRequestForMagicJs;
import com.galvilio.kupload.upload.EndRequestForMagicJsCrypto;
import com.galvilio.kupload.upload.IntegratedUploadRequest;
import com.galvilio.kupload.upload.IntegratedUploadRequestForMagicJs;
import com.galvilio.kupload.upload.IntegratedUploadRequestForMagicJsCrypto;
import com.galvilio.kupload.upload.PrepareRequest;
import com.galvilio.kupload.upload.UploadEmptyRequest;
import com.galvilio.kupload.upload.UploadRequest;
import com.galvilio.kupload.upload.UploadRequestForMagicJs;
import com.galvilio.kupload.upload.UploadRequestForMagicJsCrypto;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.EventVo;
import com.galvilio.kupload.util.RaonFileUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

/**
 * Extends CommonUtils, which supplies logExec, getTempPath, getClientIpAddress, getResponseString,
 * getEncryptStringCommon and the key and block byte helpers. Instance fields carry one request's
 * state, because Process reuses hmParameter once it is set instead of parsing the request again.
 */
public class RAONKHandler extends CommonUtils {
	
	/** 설정값 변수 */
	public SettingVo settingVo = new SettingVo();
	/** HTTP Request Parameter 변수 */
	public HashMap<String, Object> hmParameter = null;
	
	/**
	 * HTTP Request Parameter 값을 변수에 저장합니다.
	 * @param pRequest HttpServletRequest
	 * @throws Exception
	 */
	public void initParameter(HttpServletRequest pRequest) throws Exception {
		// Passes a null event, so ParameterSetting and logging run without any event hook.
		initParameter(pRequest, null);
	}
	
	/**
	 * Lets a caller parse parameters before calling Process. Once hmParameter is non-null, Process
	 * skips its own ParameterSetting run and uses the map built here.
	 */
	public void initParameter(HttpServletRequest pRequest, EventClass pEvent) throws Exception {
		// Collects the IP first and the GUID later, and each setLogAddText call replaces the
		// prefix, so log lines after this method carry both values.
		String strLogAddText = "";
		
		String strIpAddress = getClientIpAddress(pRequest);
		if(!RaonUtils.getNullOrEmpty(strIpAddress)) {
			strLogAddText += "IP : " + strIpAddress + " ";
			settingVo.setLogAddText(strLogAddText);
		}
		
		// cross domain check
		String strReferer = pRequest.getHeader("Referer");
		String strOrigin = pRequest.getHeader("Origin");
		// A Referer or Origin header marks the client as the html5 runtime. That flag later stops
		// Process from adding X-raon-err headers.
		if(strReferer != null || strOrigin != null) {
			settingVo.setRuntimes("html5");
		}
		
		// Runs after the runtimes flag is set, and settingVo is passed in, so ParameterSetting
		// sees the html5 value decided above.
		hmParameter = new ParameterSetting(pRequest, pEvent, settingVo).Run();
		
		// The GUID exists only after parsing, so it is appended to the log prefix after the IP.
		String strGuid = (String) hmParameter.get("k12"); // GUID
		if(!RaonUtils.getNullOrEmpty(strGuid)) {
			strLogAddText += "GUID : " + strGuid + " ";
			settingVo.setLogAddText(strLogAddText);
		}
	}

	/**
	 * Handler의 시작 지점이며, 받은 명령값에 따라 각각의 클래스에서 각각의 기능을 수행합니다.
	 * @param pRequest HttpServletRequest
	 * @param pResponse HttpServletResponse
	 * @param pApplication ServletContext
	 * @return 결과값
	 * @throws Exception
	 */
	public String Process(HttpServletRequest pRequest, HttpServletResponse pResponse, ServletContext pApplication, EventClass pEvent) throws Exception {
		// OPTIONS Method Return Process
		String strMethod = pRequest.getMethod();
		// Preflight OPTIONS requests return an empty string before any parameter parsing or
		// logging. An empty result is also never wrapped in the tag.
		if(strMethod.toLowerCase().equals("options")) {
			return "";
		}
		
		// request character set encoding setting
		pRequest.setCharacterEncoding("utf-8");		// UTF-8 고정
		
		// Stays empty for c20, c24 and a c900 event that writes nothing. For those commands the
		// method returns an empty string with no wrapper tag.
		String strResult = "";
		// Built the same way as in initParameter. Process rebuilds it here because it may be
		// called without initParameter.
		String strLogAddText = "";
		
		// ip parsing
		String strIpAddress = getClientIpAddress(pRequest);
		if(!RaonUtils.getNullOrEmpty(strIpAddress)) {
			strLogAddText += "IP : " + strIpAddress + " ";
			settingVo.setLogAddText(strLogAddText);
		}
		
		// cross domain check
		String strReferer = pRequest.getHeader("Referer");
		String strOrigin = pRequest.getHeader("Origin");
		// Same header rule as initParameter. When neither header is present, a user agent
		// containing "mac os" also selects html5.
		if(strReferer != null || strOrigin != null) {
			settingVo.setRuntimes("html5");
		} else {
			String strUserAgent = pRequest.getHeader("User-Agent");
			if(!RaonUtils.getNullOrEmpty(strUserAgent) && strUserAgent.toLowerCase().indexOf("mac os") >= 0) {
				settingVo.setRuntimes("html5");
			}
		}
		
		String strRuntimes = settingVo.getRuntimes();
		// Logs which runtime was decided; html5 here controls header and error behaviour for the
		// rest of the call.
		logExec(pEvent, settingVo, "INFO", "Runtimes : " + strRuntimes);
		
		String kc_strCommand = "";		// 명령값
		try {
			// Parses parameters only when initParameter or Viewer has not already done so on this
			// instance.
			if(hmParameter == null) {
				hmParameter = new ParameterSetting(pRequest, pEvent, settingVo).Run();
			}
			
			// Handler Test & Check
			String strHandlerCheck = (String) hmParameter.get("r");
			// r=check answers "[OK]" and r=test answers an empty string. Both are plain returns
			// inside the try, so they skip path setup, command dispatch and the wrapper tag at the
			// end of the method.
			if(!RaonUtils.getNullOrEmpty(strHandlerCheck) && (strHandlerCheck.equals("test") || strHandlerCheck.equals("check"))) {
				if(strHandlerCheck.equals("check")) {
					return "[OK]";
				} else {
					return "";
				}
			}
			
			// tempPath & physicalPath Setting
			String strTempPath = settingVo.getTempPath(); // tempPath
			if(!RaonUtils.getNullOrEmpty(strTempPath)) {
				if(strTempPath.indexOf("\\\\") == 0) {
					strTempPath = getBackslashReplace(strTempPath);
				} else {
					strTempPath = strTempPath.replaceAll("\\\\", "/");
				}
				// Writes back the normalized value, which getTempPath below then replaces with the
				// resolved absolute path.
				settingVo.setTempPath(strTempPath);
			}
			
			String strPhysicalPath = settingVo.getPhysicalPath(); // physicalPath
			if(!RaonUtils.getNullOrEmpty(strPhysicalPath)) {
				// Uses the same double-backslash rule as the temp path, so UNC physical paths keep
				// their own handling.
				if(strPhysicalPath.indexOf("\\\\") == 0) {
					strPhysicalPath = getBackslashReplace(strPhysicalPath);
				} else {
					strPhysicalPath = strPhysicalPath.replaceAll("\\\\", "/");
				}
				// Removes one trailing separator so the stored path ends with a name. For example,
				// "D:/files/" becomes "D:/files", and a path without a trailing separator is left
				// as it is.
				if((strPhysicalPath.lastIndexOf("\\") == strPhysicalPath.length() - 1) || (strPhysicalPath.lastIndexOf("/") == strPhysicalPath.length() - 1)) {
					strPhysicalPath = strPhysicalPath.substring(0, strPhysicalPath.length() - 1);
				}
				settingVo.setPhysicalPath(strPhysicalPath);
			}
			
			boolean bNtlmUse = settingVo.getNtlmUse();
			// With NTLM on, or any path not starting with a double backslash, the separator
			// becomes "/". A UNC path without NTLM keeps whatever pathChar settingVo already held.
			if(bNtlmUse || strPhysicalPath.indexOf("\\\\") != 0) {
				settingVo.setPathChar("/");
			}
			
			// Reads the command here, after the settings above are ready, because every branch
			// below depends on them.
			kc_strCommand = (String) hmParameter.get("kc");		// 명령값
			
			String strGuid = (String) hmParameter.get("k12"); // GUID
			if(!RaonUtils.getNullOrEmpty(strGuid)) {
				// Extends the IP prefix so later log lines from this request include the GUID.
				strLogAddText += "GUID : " + strGuid + " ";
				settingVo.setLogAddText(strLogAddText);
			}
			
			// Replaces the temp path normalized above with the absolute folder resolved by
			// getTempPath, which also receives the request.
			strTempPath = getTempPath(pEvent, settingVo, pRequest); // 임시 폴더 절대 경로
			settingVo.setTempPath(strTempPath);
			
			if(kc_strCommand != null) {
				// These commands touch client-supplied file paths. They get a pattern that matches
				// the literal text %00 or %zz, which the request classes use to test paths.
				if(kc_strCommand.equals("c01") || kc_strCommand.equals("c02") || kc_strCommand.equals("c04") || kc_strCommand.equals("c05") || kc_strCommand.equals("c10") ||
				   kc_strCommand.equals("c11") || kc_strCommand.equals("c14") || kc_strCommand.equals("c17") || kc_strCommand.equals("c70")) {
					settingVo.setCheckFilePathPattern(Pattern.compile("%00|%zz"));
					// Prepare, upload and empty-upload commands also check file extensions. The
					// pattern is "[^0-9a-zA-Z" plus each allowed special symbol plus "]". For
					// example, symbols "_" and "-" give "[^0-9a-zA-Z_-]", which matches any
					// character outside that set.
					if(kc_strCommand.equals("c01") || kc_strCommand.equals("c02") || kc_strCommand.equals("c04") || kc_strCommand.equals("c05") || kc_strCommand.equals("c70")) {
						String[] arrAllowExtensionSpecialSymbol = settingVo.getAllowExtensionSpecialSymbol();
						String strCheckFileExtensionPattern = "[^0-9a-zA-Z";
						
						// Symbols are appended as given, without escaping, so each must be legal
						// inside a regex character class. A null list leaves only letters and
						// digits allowed.
						if(arrAllowExtensionSpecialSymbol != null) {
							for(String strTemp : arrAllowExtensionSpecialSymbol)
								strCheckFileExtensionPattern += strTemp;
						}
						strCheckFileExtensionPattern += "]";
						
						settingVo.setCheckFileExtensionPattern(Pattern.compile(strCheckFileExtensionPattern));
					}
				}
				
				final SettingVo threadSettingVo;
				final HttpServletRequest threadRequest;
				final ServletContext threadContext;
				final EventClass threadEvent;
				// The current time is taken once, so the date formatted below and the comparison
				// in the lock use the same day.
				long curr = System.currentTimeMillis();
				// SimpleDateFormat is not thread-safe, so a new one is built per request instead
				// of being shared.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String strNowDate = sdf.format(new Date(curr));
				boolean bStartGarbageClean = false;
				synchronized(RAONKHandler.class) {
					// The first request on a day later than StaticVariables.strGarbageCleanDate
					// claims that day's cleanup, as does the first request while that field is
					// empty. It stores today's date while holding the class lock, so other threads
					// in the same class loader see the updated date and do not start a second
					// cleanup for that day.
					if(settingVo.getUseGarbageClean() && (RaonUtils.getNullOrEmpty(StaticVariables.strGarbageCleanDate) || sdf.parse(StaticVariables.strGarbageCleanDate).compareTo(sdf.parse(strNowDate)) < 0)) {
						StaticVariables.strGarbageCleanDate = strNowDate;
						bStartGarbageClean = true;
					}
				}
				if(bStartGarbageClean) {
					// Final copies let the anonymous thread capture these values. The thread
					// shares this same settingVo object with the request that is still running.
					threadSettingVo = settingVo;
					threadRequest = pRequest;
					// getSession() creates a session when none exists, so this call can add a
					// session to a request that had none.
					threadContext = pRequest.getSession().getServletContext();
					threadEvent = pEvent;
					// Cleanup runs off the request thread, so the response does not wait for it.
					// Its failures reach only the log.
					Thread threadGarbageClean = new Thread() {
						public void run() {
							try {
								// When no excluded directories are configured, a default set of
								// system folders is filled in. On Windows the set is canonical
								// paths built from environment variables; elsewhere it is fixed
								// Unix system directories.
								if(null == threadSettingVo.getNotAllowGarbageCleanDirectoryPath()) {
									if(System.getProperty("os.name").toLowerCase().indexOf("win") > -1) {
										// getCanonicalPath resolves each Windows folder to its
										// real form, so exclusion checks compare against resolved
										// paths.
										threadSettingVo.setNotAllowGarbageCleanDirectoryPath(new String[] {
											new File(System.getenv("USERPROFILE") + "\\Application Data").getCanonicalPath(),
											new File(System.getenv("USERPROFILE") + "\\AppData").getCanonicalPath(),
											new File(System.getenv("USERPROFILE") + "\\Local Settings\\Application Data").getCanonicalPath(),
											new File(System.getenv("USERPROFILE") + "\\Start Menu\\Programs").getCanonicalPath(),
											new File(System.getenv("windir")).getCanonicalPath(),
											new File(System.getenv("ProgramData")).getCanonicalPath(),
											new File(System.getenv("ProgramFiles")).getCanonicalPath(),
											new File(System.getenv("ProgramFiles(x86)")).getCanonicalPath()
										});
									} else {
										threadSettingVo.setNotAllowGarbageCleanDirectoryPath(new String[] {
											"/bin",
											"/boot",
											"/etc",
											"/sbin",
											"/usr/bin",
											"/usr/include",
											"/usr/lib",
											"/usr/sbin",
											"/lib"
										});
									}
								}
								// With cloud use on, ServerDirect auth and all four database
								// settings non-empty, CloudDbInit runs before the cloud cleaner.
								// ServerDirect without complete database settings runs only the
								// cloud cleaner, and every other case runs the local GarbageClean.
								if(threadSettingVo.getCloudUse() && threadSettingVo.getCloudAuthMethod().equals("ServerDirect") && !RaonUtils.getNullOrEmpty(threadSettingVo.getCloudDatabaseType()) && !RaonUtils.getNullOrEmpty(threadSettingVo.getCloudDatabaseUrl()) && !RaonUtils.getNullOrEmpty(threadSettingVo.getCloudDatabaseUserName()) && !RaonUtils.getNullOrEmpty(threadSettingVo.getCloudDatabasePassword())) {
									new CloudDbInit(threadSettingVo).Run();
									// hmParameter is read from the enclosing instance when the
									// thread runs, not captured in a final copy like the other
									// values.
									new CloudGarbageClean(threadEvent, threadSettingVo, hmParameter).Run();
								} else if(threadSettingVo.getCloudUse() && threadSettingVo.getCloudAuthMethod().equals("ServerDirect")) {
									new CloudGarbageClean(threadEvent, threadSettingVo, hmParameter).Run();
								} else {
									new GarbageClean(threadRequest, threadContext, threadEvent, threadSettingVo).Run();
								}
							} catch(Exception ex) {
								// Builds a short location from up to three stack frames, ordered
								// from the third frame down to the throwing frame. A one-frame
								// trace yields just frame 0.
								StackTraceElement[] stackFrame = ex.getStackTrace();
								String strAddClassInfo = "";
								if(stackFrame.length > 2) strAddClassInfo += stackFrame[2].getClassName() + " " + stackFrame[2].getMethodName() + " line:" + stackFrame[2].getLineNumber();
								if(stackFrame.length > 1) {
									if(!strAddClassInfo.equals("")) strAddClassInfo += " ";
									strAddClassInfo += stackFrame[1].getClassName() + " " + stackFrame[1].getMethodName() + " line:" + stackFrame[1].getLineNumber();
								}
								if(stackFrame.length > 0) {
									if(!strAddClassInfo.equals("")) strAddClassInfo += " ";
									strAddClassInfo += stackFrame[0].getClassName() + " " + stackFrame[0].getMethodName() + " line:" + stackFrame[0].getLineNumber();
								}
								// The error goes to the log with the captured event and settings,
								// because nothing above this thread can receive the exception.
								logExec(threadEvent, threadSettingVo, "ERROR", "GarbageClean Error - " + strAddClassInfo + " - " + ex.toString());
							}
						}
					};
					// Starts the cleanup and continues straight into command dispatch without
					// joining the thread.
					threadGarbageClean.start();
				}
				
				// Each branch selects one request class and returns its Run result. The classes
				// read their own parameters from hmParameter.
				if(kc_strCommand.equals("c00")) { // Check 명령
					// The check command needs only the request, settings and parameters, so
					// neither the response nor setUpload is involved.
					strResult = new HandlerCheck(pRequest, pEvent, settingVo, hmParameter).Run();
				} else if(kc_strCommand.equals("c01")) { // Prepare 명령
					// Puts this handler on settingVo so the request class and event hooks can
					// reach it, for example to call getParameterValue or logAdd.
					settingVo.setUpload(this);
					
					String k46_strCloudUse = (String) hmParameter.get("k46"); // Cloud 연계 사용 여부
					
					// The cloud class is chosen only when cloud use is on, the auth method is
					// ServerDirect and k46 equals "2". Any other k46 value, including a missing
					// one, uses the local prepare.
					if(settingVo.getCloudUse() && settingVo.getCloudAuthMethod().equals("ServerDirect") && !RaonUtils.getNullOrEmpty(k46_strCloudUse) && k46_strCloudUse.equals("2")) { // Cloud 연계 사용
						strResult = new CloudPrepareRequest(pRequest, pResponse, pEvent, settingVo, hmParameter).Run();
					} else {
						strResult = new PrepareRequest(pRequest, pResponse, pEvent, settingVo, hmParameter).Run();
					}
				} else if(kc_strCommand.equals("c02")) { // Upload 명령
					// Any non-empty km00 turns on monitoring for this upload.
					if(!RaonUtils.getNullOrEmpty(hmParameter.get("km00"))) {
						settingVo.setUseMonitor(true);
					}
					
					settingVo.setUpload(this);
					
					String k46_strCloudUse = (String) hmParameter.get("k46"); // Cloud 연계 사용 여부
					String k49_strUseCustomEncrypt = (String) hmParameter.get("k49"); // 전송 데이터 암호화 모드
					String k100_strIntegratedFlag = (String) hmParameter.get("k100"); // 통합 파일 업로드 여부
					
					// Checks run in order: cloud, then k49 "1", then k49 "2", then plain. Within
					// each, a k100 that is non-empty and not "0" picks the integrated class. For
					// example, k49="2" with k100="1" runs IntegratedUploadRequestForMagicJsCrypto.
					// The cloud branch ignores k49 entirely.
					if(settingVo.getCloudUse() && settingVo.getCloudAuthMethod().equals("ServerDirect") && !RaonUtils.getNullOrEmpty(k46_strCloudUse) && k46_strCloudUse.equals("2")) { // Cloud 연계 사용
						if(!RaonUtils.getNullOrEmpty(k100_strIntegratedFlag) && !k100_strIntegratedFlag.equals("0")) {
							strResult = new CloudIntegratedUploadRequest(pRequest, pResponse, pEvent, settingVo, hmParameter).Run();
						} else {
							strResult = new CloudUploadRequest(pRequest, pResponse, pEvent, settingVo, hmParameter).Run();
						}
					} else if(!RaonUtils.getNullOrEmpty(k49_strUseCustomEncrypt) && k49_strUseCustomEncrypt.equals("1")) { // 일부 암호화
						if(!RaonUtils.getNullOrEmpty(k100_strIntegratedFlag) && !k100_strIntegratedFlag.equals("0")) {
							strResult = new IntegratedUploadRequestForMagicJs(pRequest, pResponse, pEvent, settingVo, hmParameter).Run();
						} else {
							strResult = new UploadRequestForMagicJs(pRequest, pResponse, pEvent, settingVo, hmParameter).Run();
						}
					} else if(!RaonUtils.getNullOrEmpty(k49_strUseCustomEncrypt) && k49_strUseCustomEncrypt.equals("2")) { // 전체 암호화
						if(!RaonUtils.getNullOrEmpty(k100_strIntegratedFlag) && !k100_strIntegratedFlag.equals("0")) {
							strResult = new IntegratedUploadRequestForMagicJsCrypto(pRequest, pResponse, pEvent, settingVo, hmParameter).Run();
						} else {
							strResult = new UploadRequestForMagicJsCrypto(pRequest, pResponse, pEvent, settingVo, hmParameter).Run();
						}
					} else {
						if(!RaonUtils.getNullOrEmpty(k100_strIntegratedFlag) && !k100_strIntegratedFlag.equals("0")) { // 통합 업로드
							strResult = new IntegratedUploadRequest(pRequest, pResponse, pEvent, settingVo, hmParameter).Run();
						} else { // 일반 업로드
							strResult = new UploadRequest(pRequest, pResponse, pEvent, settingVo, hmParameter).Run();
						}
					}
				} else if(kc_strCommand.equals("c03")) { // File Upload EndRequest 명령
					settingVo.setUpload(this);
					
					String k46_strCloudUse = (String) hmParameter.get("k46"); // Cloud 연계 사용 여부
					String k49_strUseCustomEncrypt = (String) hmParameter.get("k49"); // 전송 데이터 암호화 모드
					
					// Uses the same order as upload, cloud before the two k49 modes, but has no
					// integrated variant.
					if(settingVo.getCloudUse() && settingVo.getCloudAuthMethod().equals("ServerDirect") && !RaonUtils.getNullOrEmpty(k46_strCloudUse) && k46_strCloudUse.equals("2")) { // Cloud 연계 사용
						strResult = new CloudEndRequest(pRequest, pResponse, pEvent, settingVo, hmParameter).Run();
					} else if(!RaonUtils.getNullOrEmpty(k49_strUseCustomEncrypt) && k49_strUseCustomEncrypt.equals("1")) { // 일부 암호화
						strResult = new EndRequestForMagicJs(pRequest, pResponse, pEvent, settingVo, hmParameter).Run();
					} else if(!RaonUtils.getNullOrEmpty(k49_strUseCustomEncrypt) && k49_strUseCustomEncrypt.equals("2")) { // 전체 암호화
						strResult = new EndRequestForMagicJsCrypto(pRequest, pResponse, pEvent, settingVo, hmParameter).Run();
					} else {
						strResult = new EndRequest(pRequest, pResponse, pEvent, settingVo, hmParameter).Run();
					}
				} else if(kc_strCommand.equals("c04") || kc_strCommand.equals("c05")) { // UploadEmpty 공통 명령
					settingVo.setUpload(this); 
					
					String k46_strCloudUse = (String) hmParameter.get("k46"); // Cloud 연계 사용 여부
					
					if(settingVo.getCloudUse() && settingVo.getCloudAuthMethod().equals("ServerDirect") && !RaonUtils.getNullOrEmpty(k46_strCloudUse) && k46_strCloudUse.equals("2")) { // Cloud 연계 사용
						strResult = new CloudUploadEmptyRequest(pRequest, pResponse, pEvent, settingVo, hmParameter).Run();
					} else {
						strResult = new UploadEmptyRequest(pRequest, pResponse, pEvent, settingVo, hmParameter).Run();
					}
				} else if(kc_strCommand.equals("c07")) { // Delete 명령
					String k46_strCloudUse = (String) hmParameter.get("k46"); // Cloud 연계 사용 여부
					
					if(settingVo.getCloudUse() && settingVo.getCloudAuthMethod().equals("ServerDirect") && !RaonUtils.getNullOrEmpty(k46_strCloudUse) && k46_strCloudUse.equals("2")) { // Cloud 연계 사용
						strResult = new CloudDeleteRequest(pEvent, settingVo, hmParameter).Run();
					} else {
						strResult = new DeleteRequest(pEvent, settingVo, hmParameter).Run();
					}
				} else if(kc_strCommand.equals("c10")) { // File Download Prepare 명령
					settingVo.setUpload(this);
					
					String k46_strCloudUse = (String) hmParameter.get("k46"); // Cloud 연계 사용 여부
					
					if(settingVo.getCloudUse() && settingVo.getCloudAuthMethod().equals("ServerDirect") && !RaonUtils.getNullOrEmpty(k46_strCloudUse) && k46_strCloudUse.equals("2")) { // Cloud 연계 사용
						strResult = new com.galvilio.kupload.download.CloudPrepareRequest(pRequest, pResponse, pEvent, settingVo, hmParameter).Run();
					} else {
						strResult = new com.galvilio.kupload.download.PrepareRequest(pRequest, pResponse, pEvent, settingVo, hmParameter).Run();
					}
				} else if(kc_strCommand.equals("c11")) { // File Download 명령
					// Monitoring is switched on by km00 exactly as for upload.
					if(!RaonUtils.getNullOrEmpty(hmParameter.get("km00"))) {
						settingVo.setUseMonitor(true);
					}
					
					settingVo.setUpload(this);
					
					String k46_strCloudUse = (String) hmParameter.get("k46"); // Cloud 연계 사용 여부
					String k100_strIntegratedFlag = (String) hmParameter.get("k100"); // 통합 파일 다운로드 여부
					
					// The cloud test matches the one used for upload, and the k100 rule picks the
					// integrated download. Download classes also receive the servlet context.
					if(settingVo.getCloudUse() && settingVo.getCloudAuthMethod().equals("ServerDirect") && !RaonUtils.getNullOrEmpty(k46_strCloudUse) && k46_strCloudUse.equals("2")) { // Cloud 연계 사용
						if(!RaonUtils.getNullOrEmpty(k100_strIntegratedFlag) && !k100_strIntegratedFlag.equals("0")) {
							strResult = new CloudIntegratedDownloadRequest(pRequest, pResponse, pApplication, pEvent, settingVo, hmParameter).Run();
						} else {
							strResult = new CloudDownloadRequest(pRequest, pResponse, pApplication, pEvent, settingVo, hmParameter).Run();
						}
					} else {
						if(!RaonUtils.getNullOrEmpty(k100_strIntegratedFlag) && !k100_strIntegratedFlag.equals("0")) { // 통합 다운로드
							strResult = new IntegratedDownloadRequest(pRequest, pResponse, pApplication, pEvent, settingVo, hmParameter).Run();
						} else { // 일반 다운로드
							strResult = new DownloadRequest(pRequest, pResponse, pApplication, pEvent, settingVo, hmParameter).Run();
						}
					}
				} else if(kc_strCommand.equals("c12")) { // FileDownload EndRequest 명령
					settingVo.setUpload(this);
					
					String k46_strCloudUse = (String) hmParameter.get("k46"); // Cloud 연계 사용 여부
					
					if(settingVo.getCloudUse() && settingVo.getCloudAuthMethod().equals("ServerDirect") && !RaonUtils.getNullOrEmpty(k46_strCloudUse) && k46_strCloudUse.equals("2")) { // Cloud 연계 사용
						// Qualified for the same reason as prepare, since CloudEndRequest and
						// EndRequest are imported from the upload package.
						strResult = new com.galvilio.kupload.download.CloudEndRequest(pRequest, pResponse, pApplication, pEvent, settingVo, hmParameter).Run();
					} else {
						strResult = new com.galvilio.kupload.download.EndRequest(pRequest, pResponse, pApplication, pEvent, settingVo, hmParameter).Run();
					}
				} else if(kc_strCommand.equals("c14")) { // File Open 명령
					settingVo.setUpload(this);
					
					String k46_strCloudUse = (String) hmParameter.get("k46"); // Cloud 연계 사용 여부
					
					if(settingVo.getCloudUse() && settingVo.getCloudAuthMethod().equals("ServerDirect") && !RaonUtils.getNullOrEmpty(k46_strCloudUse) && k46_strCloudUse.equals("2")) { // Cloud 연계 사용
						// A single file open goes through the same cloud test; c17 below handles
						// the integrated form.
						strResult = new CloudOpenRequest(pRequest, pResponse, pApplication, pEvent, settingVo, hmParameter).Run();
					} else {
						strResult = new OpenRequest(pRequest, pResponse, pApplication, pEvent, settingVo, hmParameter).Run();
					}
				} else if(kc_strCommand.equals("c15")) { // Download Status 명령
					// The status classes get the application context but no response object.
					strResult = new DownloadStatus(pRequest, pApplication, pEvent, settingVo, hmParameter).Run();
				} else if(kc_strCommand.equals("c16")) { // View Server Status 명령
					strResult = new ViewerStatus(pApplication, pEvent, settingVo, hmParameter).Run();
				} else if(kc_strCommand.equals("c17")) { // 통합 파일 Open 명령
					settingVo.setUpload(this);
					
					String k46_strCloudUse = (String) hmParameter.get("k46"); // Cloud 연계 사용 여부
					
					if(settingVo.getCloudUse() && settingVo.getCloudAuthMethod().equals("ServerDirect") && !RaonUtils.getNullOrEmpty(k46_strCloudUse) && k46_strCloudUse.equals("2")) { // Cloud 연계 사용
						// The integrated open uses the same k46 cloud rule as the single-file
						// open.
						strResult = new CloudIntegratedOpenRequest(pRequest, pResponse, pApplication, pEvent, settingVo, hmParameter).Run();
					} else {
						strResult = new IntegratedOpenRequest(pRequest, pResponse, pApplication, pEvent, settingVo, hmParameter).Run();
					}
				} else if(kc_strCommand.equals("c20")) { // Garbage Clean 명령
					
				} else if(kc_strCommand.equals("c21")) { // Config.xml 내용 반환 명령
					// The c20 branch above does nothing and leaves the result empty; cleanup
					// happens only through the daily thread. c21 returns ConfigXml's output.
					strResult = new ConfigXml(pRequest, pEvent, settingVo, hmParameter).Run();
				} else if(kc_strCommand.equals("c22")) { // 파일 사이즈 가져오기 명령
					String k46_strCloudUse = (String) hmParameter.get("k46"); // Cloud 연계 사용 여부
					
					if(settingVo.getCloudUse() && settingVo.getCloudAuthMethod().equals("ServerDirect") && !RaonUtils.getNullOrEmpty(k46_strCloudUse) && k46_strCloudUse.equals("2")) { // Cloud 연계 사용
						// File size has cloud and local variants, chosen by the same k46 rule.
						strResult = new CloudGetFileSize(pRequest, pResponse, pEvent, settingVo, hmParameter).Run();
					} else {
						strResult = new GetFileSize(pRequest, pResponse, pEvent, settingVo, hmParameter).Run();
					}
				} else if(kc_strCommand.equals("c23")) { // 빈 이미지 출력
					// Gets only the response and event, with no settings or parameters.
					strResult = new EmptyImageOutput(pResponse, pEvent).Run();
				} else if(kc_strCommand.equals("c24")) { // GC 호출 명령
					// Asks the JVM for a collection, which it may ignore, and returns an empty
					// string.
					System.gc();
				} else if(kc_strCommand.equals("c25")) { // 폴더 내 파일 정보 반환 명령
					// Folder file information is built by GetFileInfoInFolder from the request and
					// parameters.
					strResult = new GetFileInfoInFolder(pRequest, pEvent, settingVo, hmParameter).Run();
				} else if(kc_strCommand.equals("c70")) { // Cloud 업로드 Prepare 명령
					// c70 to c73 are cloud-only operations and run without the k46 or cloud-use
					// checks used above.
					settingVo.setUpload(this);
					
					strResult = new UploadPrepareRequest(pRequest, pResponse, pEvent, settingVo, hmParameter).Run();
				} else if(kc_strCommand.equals("c71")) { // Cloud 업로드 EndRequest 명령
					settingVo.setUpload(this); 
					
					strResult = new UploadEndRequest(pRequest, pResponse, pEvent, settingVo, hmParameter).Run();
				} else if(kc_strCommand.equals("c72")) { // Cloud 다운로드 Prepare 명령
					settingVo.setUpload(this);
					
					strResult = new DownloadPrepareRequest(pRequest, pResponse, pEvent, settingVo, hmParameter).Run();
				} else if(kc_strCommand.equals("c73")) { // Cloud 다운로드 EndRequest 명령
					settingVo.setUpload(this);
					
					strResult = new DownloadEndRequest(pRequest, pResponse, pEvent, settingVo, hmParameter).Run();
				} else if(kc_strCommand.equals("c900")) {
					// Hands this handler, the request and the response to the event's custom hook.
					// Any exception is logged and the result stays empty; a null pEvent also lands
					// here as a NullPointerException.
					try {
						EventVo parameterVo = new EventVo();
						parameterVo.setUpload(this);
						parameterVo.setRequest(pRequest);
						parameterVo.setResponse(pResponse);
						pEvent.customRequestEventExec(parameterVo);
					} catch(Exception ex) {
						logExec(pEvent, settingVo, "ERROR", "customRequestEvent Exception : " + ex.toString());
					}
				} else { // Wrong command
					// Non-html5 clients also get the error in an X-raon-err header. Every client
					// gets "[FAIL]" plus the code|message string encrypted with the request's
					// secure mode and key, passed through getResponseString.
					if(!strRuntimes.equals("html5")) pResponse.addHeader("X-raon-err", "002|Wrong command value");
					logExec(pEvent, settingVo, "ERROR", "Wrong command value - Command " + kc_strCommand);
					strResult = getResponseString(pRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("002|Wrong command value", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
				}
			} else {
				// Uses the same reply shape as an unknown command, with code 001, when kc is
				// absent.
				if(!strRuntimes.equals("html5")) pResponse.addHeader("X-raon-err", "001|Command value is null");
				logExec(pEvent, settingVo, "ERROR", "Command value is null - Command : " + kc_strCommand);
				strResult = getResponseString(pRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("001|Command value is null", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
			}
			
		} catch(Exception ex) {
			// A SocketException is recognized by its text. Such errors are neither logged nor
			// answered, and strResult keeps whatever value it had.
			if(ex.toString().indexOf("java.net.SocketException") == -1) {
				StackTraceElement[] stackFrame = ex.getStackTrace();
				String strAddClassInfo = "";
				// Uses the same three-frame summary as the cleanup thread, listed from the third
				// frame down to the throwing one.
				if(stackFrame.length > 2) strAddClassInfo += stackFrame[2].getClassName() + " " + stackFrame[2].getMethodName() + " line:" + stackFrame[2].getLineNumber();
				if(stackFrame.length > 1) {
					if(!strAddClassInfo.equals("")) strAddClassInfo += " ";
					strAddClassInfo += stackFrame[1].getClassName() + " " + stackFrame[1].getMethodName() + " line:" + stackFrame[1].getLineNumber();
				}
				if(stackFrame.length > 0) {
					if(!strAddClassInfo.equals("")) strAddClassInfo += " ";
					strAddClassInfo += stackFrame[0].getClassName() + " " + stackFrame[0].getMethodName() + " line:" + stackFrame[0].getLineNumber();
				}
				
				// A non-html5 download failure answers with status 500, the header and an empty
				// body instead of a [FAIL] string, and returns before the wrapping step.
				if(!strRuntimes.equals("html5") && kc_strCommand.equals("c11")) {
					pResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					pResponse.addHeader("X-raon-err", "000|Error occured on the server side");
					logExec(pEvent, settingVo, "ERROR", "Error occured on the server side - " + strAddClassInfo + " - " + ex.toString());
					return "";
				} else if(!strRuntimes.equals("html5")) {
					pResponse.addHeader("X-raon-err", "000|Error occured on the server side");
				}
				logExec(pEvent, settingVo, "ERROR", "Error occured on the server side - " + strAddClassInfo + " - " + ex.toString());
				
				if(hmParameter == null) {
					// When parsing itself failed and hmParameter is null, the error is encrypted
					// with mode "1" and an empty key.
					strResult = getResponseString(pRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("000|Error occured on the server side", "1", "", true));
				} else {
					strResult = getResponseString(pRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("000|Error occured on the server side", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
				}
			}
		}
		
		// Results containing a window.postMessage script are returned unwrapped. Every other
		// non-empty result is enclosed in the tag, and empty results stay empty.
		if(!strResult.equals("") && strResult.indexOf("window.postMessage") == -1) {
			strResult = "<RAONK>" + strResult + "</RAONK>";
		}
		
		return strResult;
	}
	
	/** Custom 에러 반환 */
	public String getCustomErrorMessage(String pCustomErrorCode, String pCustomErrorMessage) throws Exception {
		// The event is typed as a local so the call resolves to the EventClass overload, not the
		// HttpServletRequest one, which a bare null would make ambiguous.
		EventClass event = null;
		return getCustomErrorMessage(event, pCustomErrorCode, pCustomErrorMessage);
	}
	
	/** Custom 에러 반환 */
	public String getCustomErrorMessage(EventClass pEvent, String pCustomErrorCode, String pCustomErrorMessage) throws Exception {
		logExec(pEvent, settingVo, "ERROR", "Custom Error : code - " + pCustomErrorCode + " message - " + pCustomErrorMessage);
		// Needs hmParameter to be set. Returns "[FAIL]" plus "code|message" encrypted with the
		// request's secure settings, wrapped in the tag and not passed through getResponseString.
		return "<RAONK>[FAIL]" + CommonUtils.getEncryptStringCommon(pCustomErrorCode + "|" + pCustomErrorMessage, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true) + "</RAONK>";
	}
	
	public String getCustomErrorMessage(HttpServletRequest pRequest, String pCustomErrorCode, String pCustomErrorMessage) throws Exception {
		// Delegates with a null event, so the error is logged without an event hook.
		return getCustomErrorMessage(pRequest, null, pCustomErrorCode, pCustomErrorMessage);
	}
	
	public String getCustomErrorMessage(HttpServletRequest pRequest, EventClass pEvent, String pCustomErrorCode, String pCustomErrorMessage) throws Exception {
		logExec(pEvent, settingVo, "ERROR", "Custom Error : code - " + pCustomErrorCode + " message - " + pCustomErrorMessage);
		// Differs from the non-request variant in passing the already wrapped string through
		// getResponseString with this request.
		return getResponseString(pRequest, hmParameter, "<RAONK>[FAIL]" + CommonUtils.getEncryptStringCommon(pCustomErrorCode + "|" + pCustomErrorMessage, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true) + "</RAONK>");
	}
	
	/** Request key/name에 해당하는 Value Getter */
	public String[] getParameterValue(String pKeyName) {
		// A missing key or an unset map gives null. A single value comes back as a new one-element
		// array, while a multi-valued parameter returns the stored array itself.
		if(hmParameter != null && hmParameter.get(pKeyName) != null) {
			if(hmParameter.get(pKeyName) instanceof String) {
				String[] aryValue = new String[] { (String) hmParameter.get(pKeyName) };
				return aryValue;
			} else {
				String[] aryValue = (String[]) hmParameter.get(pKeyName);
				return aryValue;
			}
		}
		return null;
	}
	
	/**
	 * View Server를 사용하기 위한 Viewer 페이지 HTML 생성 I/F입니다.
	 * @param pRequest HttpServletRequest
	 * @param pResponse HttpServletResponse
	 * @return 생성된 HTML 내용
	 * @throws Exception
	 */
	public String Viewer(HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
		// Delegates with a null event, so logging in the viewer runs without a hook.
		return Viewer(pRequest, pResponse, null);
	}
	
	/**
	 * Runs twice for popup viewers. The first call returns a self-posting form, and the second,
	 * marked by vc, returns the viewer page for the file type.
	 */
	public String Viewer(HttpServletRequest pRequest, HttpServletResponse pResponse, EventClass pEvent) throws Exception {
		String strLogAddText = "";
		
		// ip parsing
		String strIpAddress = getClientIpAddress(pRequest);
		if(!RaonUtils.getNullOrEmpty(strIpAddress)) {
			strLogAddText += "IP : " + strIpAddress + " ";
			settingVo.setLogAddText(strLogAddText);
		}
		
		// The lower-cased encoding is used for both the response content type and the meta tag in
		// the generated HTML.
		String strEncoding = settingVo.getEncoding().toLowerCase();
		pResponse.setContentType("text/html; charset=" + strEncoding);	// 문자 인코딩 설정
		
		// When called without initParameter, the temp path is resolved before ParameterSetting
		// runs, matching the order Process uses.
		if(hmParameter == null) {
			String strTempPath = getTempPath(pEvent, settingVo, pRequest); // 임시 폴더 절대 경로
			settingVo.setTempPath(strTempPath);
			hmParameter = new ParameterSetting(pRequest, pEvent, settingVo).Run();
		}
		
		String strResultValue = "";
		
		/** 설정값 */
		String strJsPath = settingVo.getViewerJsPath(); // viewer js 경로
		String strBase64JsPath = settingVo.getViewerBase64JsPath(); // base64 js 경로
		String strCssPath = settingVo.getViewerCssPath(); // viewer css 경로
		String strJsPhotoViewerPath = settingVo.getJsPhotoViewerPath(); // photoviewer js 경로
		String strCssPhotoViewerPath = settingVo.getCssPhotoViewerPath(); // photoviewer css 경로
		String strLoadingImagePath = settingVo.getViewerLoadingImagePath(); // viewer img loading 경로
		String strBrokenImagePath = settingVo.getViewerBrokenImagePath(); // viewer img broken 경로
		
		StringBuffer sbResponseWriteString = new StringBuffer();
		
		/** 파라미터 값 */
		String k01_strParameterLevel = (String) hmParameter.get("k01"); // 파라미터 레벨
		String k31_strFileOriginalName = (String) hmParameter.get("k31"); // 파일명
		String k21_strCustomValue = (String) hmParameter.get("k21"); // 커스텀 값
		String k33_strDocumentDomain = (String) hmParameter.get("k33"); // 부모창 도메인명
		String strAddScript = "";
		// The domain is script-escaped because it sits inside a single-quoted JavaScript literal.
		// A missing value becomes "" so later checks see an empty string rather than null.
		if(!RaonUtils.getNullOrEmpty(k33_strDocumentDomain)) {
			strAddScript = "<script> document.domain = '" + escapeScript(k33_strDocumentDomain) + "'; </script>";
		} else {
			k33_strDocumentDomain = "";
		}
		String k34_strPopupInit = (String) hmParameter.get("k34"); // 팝업창뷰어 여부
		String k35_strViewerUrl = (String) hmParameter.get("k35"); // 팝업창뷰어 사용시 Url
		// Without k35, the form posts back to the URL of the current request.
		if(RaonUtils.getNullOrEmpty(k35_strViewerUrl)) {
			k35_strViewerUrl = pRequest.getRequestURL().toString();
		}
		String k36_strSkinName = (String) hmParameter.get("k36"); // Skin Name
		String k37_strRaonkRelease = (String) hmParameter.get("k37"); // Official Version 사용여부
		String k38_strDownloadUrl = (String) hmParameter.get("k38"); // 핸들러 주소
		
		// popup init / custom parameter string setting
		// vc 파라미터가 없을 경우(step 1) form 형태로 submit 해주기 위한 진행(전달된 파라미터 사용)
		String vc = pRequest.getParameter("vc");
		// Step one applies when popup init is set and vc is absent. It returns a page whose form
		// posts the parameter back with vc=1, so the second request skips this block.
		if(!RaonUtils.getNullOrEmpty(k34_strPopupInit) && vc == null) {
			logExec(pEvent, settingVo, "INFO", "RAONK Viewer Process Start");
			logExec(pEvent, settingVo, "INFO", "PopUpInit : " + k34_strPopupInit);
			
			String strParameterName = ""; // 파라미터명
			String strParameter = ""; // 파라미터 값
			// The first non-empty of k00, k01, k10 and k11 is used. Each "+" becomes "%2B" so a
			// plus in the value is not read as a space when later decoded.
			if(!RaonUtils.getNullOrEmpty(pRequest.getParameter("k00"))) {
				strParameterName = "k00";
				strParameter = pRequest.getParameter("k00").replaceAll("\\+", "%2B");
			} else if(!RaonUtils.getNullOrEmpty(pRequest.getParameter("k01"))) {
				strParameterName = "k01";
				strParameter = pRequest.getParameter("k01").replaceAll("\\+", "%2B");
			} else if(!RaonUtils.getNullOrEmpty(pRequest.getParameter("k10"))) {
				strParameterName = "k10";
				strParameter = pRequest.getParameter("k10").replaceAll("\\+", "%2B");
			} else if(!RaonUtils.getNullOrEmpty(pRequest.getParameter("k11"))) {
				strParameterName = "k11";
				strParameter = pRequest.getParameter("k11").replaceAll("\\+", "%2B");
			}
			
			String strCustomParameter = ""; // 커스텀 파라미터 String
			String strGetParameter = ""; // Viewer URL에 포함된 파라미터(겹치는 값이 있다면 추가하지 않음)
			
			// 전달 받은 viewerUrl에 포함된 파라미터 확인
			if(k35_strViewerUrl.indexOf("?") > -1) strGetParameter = k35_strViewerUrl.substring(k35_strViewerUrl.indexOf("?") + 1); // url에서 파라미터
			
			Iterator<String> iterator = hmParameter.keySet().iterator();
			while (iterator.hasNext()) { 
				String strKey = iterator.next();
				// 커스텀 파라미터 중 Viewer URL에 포함된 파라미터와 겹치지 않는 파라미터만 추가
				if(strKey.startsWith("[C]") && !strGetParameter.startsWith(strKey.substring(3) + "=") && strGetParameter.indexOf("&" + strKey.substring(3) + "=") == -1) {
					if(hmParameter.get(strKey) instanceof String) {
						strCustomParameter += "            <input type='hidden' name='" + escapeHtml(strKey.substring(3)) + "' value='" + escapeHtml((String)hmParameter.get(strKey)) + "' />";
					} else {
						String[] value = (String[])hmParameter.get(strKey);
						// A multi-valued custom parameter gives one hidden input per value, all
						// with the same name.
						for(int j = 0, valueLen = value.length; j < valueLen; j++){
							strCustomParameter += "            <input type='hidden' name='" + escapeHtml(strKey.substring(3)) + "' value='" + escapeHtml(value[j]) + "' />";
						}
					}
				}
			}
			
			// Parameter level "0" also forwards k21 URL-encoded; other levels send only the chosen
			// parameter, vc and the custom inputs.
			if(k01_strParameterLevel.equals("0")) {
				sbResponseWriteString.append("<html>");
				sbResponseWriteString.append("    <head>");
				sbResponseWriteString.append("        <title>RAONK Viewer</title>");
				sbResponseWriteString.append("        <meta http-equiv='Content-Type' content='text/html; charset=" + strEncoding + "'>");
				sbResponseWriteString.append("        " + strAddScript + "");
				sbResponseWriteString.append("        <script>");
				// Doubled braces are appended literally into the generated script.
				sbResponseWriteString.append("            function FormSubmit() {{");
				sbResponseWriteString.append("                var raonkForm = document.getElementById('raonkForm');");
				sbResponseWriteString.append("                raonkForm.submit();");
				sbResponseWriteString.append("            }}");
				sbResponseWriteString.append("        </script>");
				sbResponseWriteString.append("    </head>");
				sbResponseWriteString.append("    <body onload='FormSubmit();'>");
				sbResponseWriteString.append("        <form id='raonkForm' method='post' target='_self' action=\"" + escapeHtml(k35_strViewerUrl) + "\">");
				sbResponseWriteString.append("            <input type='hidden' name='" + strParameterName + "' value=\"" + escapeHtml(strParameter) + "\" />");
				sbResponseWriteString.append("            <input type='hidden' name='k21' value=\"" + URLEncoder.encode(k21_strCustomValue, "UTF-8") + "\" />");
				sbResponseWriteString.append("            <input type='hidden' name='vc' value=\"1\" />");
				sbResponseWriteString.append("" + strCustomParameter + "");
				sbResponseWriteString.append("        </form>");
				sbResponseWriteString.append("    </body>");
				sbResponseWriteString.append("</html>");
			} else {
				sbResponseWriteString.append("<html>");
				sbResponseWriteString.append("    <head>");
				sbResponseWriteString.append("        <title>RAONK Viewer</title>");
				sbResponseWriteString.append("        <meta http-equiv='Content-Type' content='text/html; charset=" + strEncoding + "'>");
				sbResponseWriteString.append("        " + strAddScript + "");
				sbResponseWriteString.append("        <script>");
				sbResponseWriteString.append("            function FormSubmit() {{");
				sbResponseWriteString.append("                var raonkForm = document.getElementById('raonkForm');");
				sbResponseWriteString.append("                raonkForm.submit();");
				sbResponseWriteString.append("            }}");
				sbResponseWriteString.append("        </script>");
				sbResponseWriteString.append("    </head>");
				sbResponseWriteString.append("    <body onload='FormSubmit();'>");
				sbResponseWriteString.append("        <form id='raonkForm' method='post' target='_self' action=\"" + escapeHtml(k35_strViewerUrl) + "\">");
				sbResponseWriteString.append("            <input type='hidden' name='" + strParameterName + "' value=\"" + escapeHtml(strParameter) + "\" />");
				sbResponseWriteString.append("            <input type='hidden' name='vc' value=\"1\" />");
				sbResponseWriteString.append("" + strCustomParameter + "");
				sbResponseWriteString.append("        </form>");
				sbResponseWriteString.append("    </body>");
				sbResponseWriteString.append("</html>");
			}
			strResultValue = sbResponseWriteString.toString();
			return strResultValue;
		}
		
		// Official Version 여부 (debugging or minified js 사용)
		boolean raonkRelease = true;
		if(!RaonUtils.getNullOrEmpty(k37_strRaonkRelease)) {
			raonkRelease = !k37_strRaonkRelease.equals("false");
		}
		
		try {
			// The lower-cased extension of k31 decides which of the viewer blocks below is
			// written.
			String strExtension = RaonUtils.getFileExtension(k31_strFileOriginalName).toLowerCase(); // 확장자
			String strViewerGuid = (String) hmParameter.get("k12"); // file guid
			
			logExec(pEvent, settingVo, "INFO", "extension : " + strExtension);
			
			// parameter value setting
			String strParameterName = ""; // 파라미터명
			String strParameter = ""; // 파라미터 값
			if(!RaonUtils.getNullOrEmpty(pRequest.getParameter("k00"))) {
				strParameterName = "k00";
				strParameter = pRequest.getParameter("k00").replaceAll("\\+", "%2B");
			} else if(!RaonUtils.getNullOrEmpty(pRequest.getParameter("k01"))) {
				strParameterName = "k01";
				strParameter = pRequest.getParameter("k01").replaceAll("\\+", "%2B");
			} else if(!RaonUtils.getNullOrEmpty(pRequest.getParameter("k10"))) {
				strParameterName = "k10";
				strParameter = pRequest.getParameter("k10").replaceAll("\\+", "%2B");
			} else if(!RaonUtils.getNullOrEmpty(pRequest.getParameter("k11"))) {
				strParameterName = "k11";
				strParameter = pRequest.getParameter("k11").replaceAll("\\+", "%2B");
			}
			
			logExec(pEvent, settingVo, "INFO", "downloadHandlerUrl : " + k38_strDownloadUrl);
			
			// create download url
			String strMakeDownloadUrl = k38_strDownloadUrl.indexOf("?") < 0 ? k38_strDownloadUrl + "?" : k38_strDownloadUrl + "&";
			strMakeDownloadUrl += strParameterName + "=" + strParameter;
			// Level "0" adds the URL-encoded k21 value to the download URL as well.
			if(k01_strParameterLevel.equals("0")) {
				strMakeDownloadUrl += "&k21=" + URLEncoder.encode(k21_strCustomValue, "UTF-8");
			}
			
			sbResponseWriteString = new StringBuffer();
			
			// 확장자 목록과 정확히 일치하는 경우만 이미지로 처리
			if(",bmp,gif,jpeg,jpg,png,tif,tiff,".indexOf("," + strExtension + ",") > -1) {
				// By default, clicking the image closes the window. With the image click setting
				// on, it calls ViewerImageClickEvent instead.
				String strImageClickText = "onclick='javascript:window.close();' alt='클릭하면 창이 닫힙니다.' title='클릭하면 창이 닫힙니다.'";
				if(settingVo.getUseViewerImageClickEvent()) {
					strImageClickText = "onclick='javascript:ViewerImageClickEvent();'";
				}
				sbResponseWriteString.append("<script type='text/javascript'>");
				// The generated ResizingImage waits 300 ms, then scales an oversized image by its
				// limiting side. For 2000x1000 with limits 1000x800, 2 is greater than 1.25, so
				// the width is set to 1000. It then resizes the window with browser-specific
				// margins.
				sbResponseWriteString.append("function ResizingImage(img, limit_width, limit_height) {");
				sbResponseWriteString.append("\tsetTimeout( function() { ");
				sbResponseWriteString.append("    \tif (img.width > limit_width || img.height > limit_height) {");
				sbResponseWriteString.append("        \tif ((img.width / img.height) > (limit_width / limit_height)) {");
				sbResponseWriteString.append("        \t    img.width = limit_width;");
				sbResponseWriteString.append("        \t} else {");
				sbResponseWriteString.append("        \t    img.height = limit_height;");
				sbResponseWriteString.append("        \t}");
				sbResponseWriteString.append("    \t}");
				sbResponseWriteString.append("    \t");
				sbResponseWriteString.append("    \tvar widthGap = 46;");
				sbResponseWriteString.append("    \tvar heightGap = 150;");
				sbResponseWriteString.append("    \t");
				sbResponseWriteString.append("    \tvar agent = navigator.userAgent.toLowerCase();");
				sbResponseWriteString.append("    \tvar opera = window.opera;");
				sbResponseWriteString.append("    \tif (agent.search('trident') > -1 || agent.search('msie') > -1) { ");
				sbResponseWriteString.append("        \theightGap = 130;");
				sbResponseWriteString.append("    \t} else if (raonkuploadBrowser.chrome == true) { ");
				sbResponseWriteString.append("        \t");
				sbResponseWriteString.append("    \t} else if (raonkuploadBrowser.gecko == true) { ");
				sbResponseWriteString.append("        \t");
				sbResponseWriteString.append("    \t} else if (raonkuploadBrowser.opera == true) { ");
				sbResponseWriteString.append("        \theightGap = 165;");
				sbResponseWriteString.append("    \t} else if (raonkuploadBrowser.safari == true) { ");
				sbResponseWriteString.append("        \theightGap = 125;");
				sbResponseWriteString.append("    \t}");
				sbResponseWriteString.append("    \t");
				sbResponseWriteString.append("    \twindowResize(img.width + widthGap, img.height + heightGap);");
				// Old IE below version 9 shows the plain header and table. Other browsers load the
				// photo viewer instead.
				sbResponseWriteString.append("    \tif(raonkuploadBrowser.ie && raonkuploadBrowser.ieVersion < 9){");
				sbResponseWriteString.append("    \t\t  document.getElementById('header').style.visibility='visible';");
				sbResponseWriteString.append("    \t\t  document.getElementById('wrapper').style.visibility='visible';");
				sbResponseWriteString.append("    \t\t  LoadViewerCss();");
				sbResponseWriteString.append("    \t\t}else{   ");
				sbResponseWriteString.append("    \t\t  LoadPhotoViewer();");
				sbResponseWriteString.append("    \t\t}");
				sbResponseWriteString.append("    }, 300);");
				sbResponseWriteString.append("} ");
				// A failed image load swaps in the broken-image path and loads the plain viewer
				// CSS.
				sbResponseWriteString.append("function ErrorImage(img) { ");
				sbResponseWriteString.append("    img.src = '" + strBrokenImagePath + "'; ");
				sbResponseWriteString.append("    LoadViewerCss(); ");
				sbResponseWriteString.append("} ");
				// viewer() opens PhotoViewer on the download URL. If PhotoViewer is undefined, it
				// reveals the hidden header and table instead.
				sbResponseWriteString.append("function viewer() { ");
				sbResponseWriteString.append("\tvar items = [");
				sbResponseWriteString.append("\t\t { src :\"" + escapeScript(strMakeDownloadUrl) + "\", title:\"" + escapeScript(k31_strFileOriginalName) + "\"}],");
				sbResponseWriteString.append("\toptions = {");
				sbResponseWriteString.append("\t\t  headerToolbar:[],");
				sbResponseWriteString.append("\t\t  footerToolbar: ['zoomIn','zoomOut','actualSize','rotateRight'],");
				sbResponseWriteString.append("\t\t  initMaximized : true,");
				sbResponseWriteString.append("\t\t  fixedContent: false");
				sbResponseWriteString.append("\t};");
				sbResponseWriteString.append("\tif(typeof PhotoViewer != 'undefined'){");
				sbResponseWriteString.append("\t\tnew PhotoViewer(items, options);");
				sbResponseWriteString.append("\t}else {");
				sbResponseWriteString.append("    \tdocument.getElementById('header').style.visibility='visible';");
				sbResponseWriteString.append("    \tdocument.getElementById('wrapper').style.visibility='visible';");
				sbResponseWriteString.append("    \tLoadViewerCss();");
				sbResponseWriteString.append("\t}");
				sbResponseWriteString.append("}");
				sbResponseWriteString.append("</script>");
				sbResponseWriteString.append("<strong id='header' style='visibility:hidden;' class='skin_" + escapeHtml(k36_strSkinName) + "'>" + escapeHtml(k31_strFileOriginalName) + "</strong>");
				sbResponseWriteString.append("<table id='wrapper' style='visibility:hidden;'>");
				sbResponseWriteString.append("<tr>");
				// The header and table start hidden, and either the resize path or the fallback in
				// viewer() makes them visible.
				sbResponseWriteString.append("    <td><img id='raonkObj' src=\"" + escapeHtml(strMakeDownloadUrl) + "\" onerror='javascript:ErrorImage(this);' onload='javascript:ResizingImage(this, screen.availWidth-20, screen.availHeight-170);' " + strImageClickText + " /></td>");
				sbResponseWriteString.append("</tr>");
				sbResponseWriteString.append("</table>");
			} else if(strExtension.equals("swf")) {
				sbResponseWriteString.append("<strong id='header' class='skin_" + escapeHtml(k36_strSkinName) + "'>" + escapeHtml(k31_strFileOriginalName) + "</strong>");
				sbResponseWriteString.append("<table id='wrapper'>");
				sbResponseWriteString.append("<tr>");
				sbResponseWriteString.append("    <td>");
				sbResponseWriteString.append("        <script type='text/javascript'>");
				sbResponseWriteString.append("            function Flash(id, url, w, h, bg, t) {");
				sbResponseWriteString.append("                document.writeln(\"<object classid='clsid:d27cdb6e-ae6d-11cf-96b8-444553540000' codebase='http://fpdownload.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=8,0,0,0' width='\" + w + \"' height='\" + h + \"' id='\" + id + \"'>\");");
				sbResponseWriteString.append("                document.writeln(\"<param name='movie' value='\" + url + \"' />\");");
				sbResponseWriteString.append("                document.writeln(\"<param name='wmode' value='\" + t + \"' />\");");
				sbResponseWriteString.append("                document.writeln(\"<param name='bgcolor' value='\" + bg + \"' />\");");
				sbResponseWriteString.append("                document.writeln(\"<param name='allowScriptAccess' value='always' />\");");
				sbResponseWriteString.append("                document.writeln(\"<param name='quality' value='high' />\");");
				sbResponseWriteString.append("                document.writeln(\"<param name='menu' value='false' />\");");
				sbResponseWriteString.append("                document.writeln(\"<embed src='\" + url + \"' wmode='\" + t + \"' width='\" + w + \"' height='\" + h + \"' name='\" + id + \"' bgcolor='\" + bg + \"' allowScriptAccess='always' quality='high' type='application/x-shockwave-flash' pluginspage='http://www.macromedia.com/go/getflashplayer' />\");");
				sbResponseWriteString.append("                document.writeln(\"</object>\");");
				sbResponseWriteString.append("            }");
				sbResponseWriteString.append("            Flash('raonkObj', '" + escapeScript(strMakeDownloadUrl) + "', '400', '400', '#ffffff', 'transparent');");
				sbResponseWriteString.append("            windowResize(500, 500);");
				sbResponseWriteString.append("        </script>");
				sbResponseWriteString.append("    </td>");
				sbResponseWriteString.append("</tr>");
				sbResponseWriteString.append("</table>");
			} else if(strExtension.equals("pdf") || strExtension.equals("htm") || strExtension.equals("html")) {
				sbResponseWriteString.append("<script type='text/javascript'>");
				sbResponseWriteString.append("LoadViewerCss();");
				sbResponseWriteString.append("</script>");
				sbResponseWriteString.append("<strong id='header' class='skin_" + escapeHtml(k36_strSkinName) + "'>" + escapeHtml(k31_strFileOriginalName) + "</strong>");
				sbResponseWriteString.append("<iframe src='" + escapeHtml(strMakeDownloadUrl) + "' width='100%' height='97%' scrolling='" + ((strExtension.equals("pdf")) ? "no" : "yes") + "' frameborder='0'></iframe>");
			} else if(strExtension.equals("xml") || strExtension.equals("txt")) {
				sbResponseWriteString.append("<script type='text/javascript'>");
				sbResponseWriteString.append("function populateIframe(data) {");
				sbResponseWriteString.append("    ");
				sbResponseWriteString.append("    var iframe = document.getElementById('raonkIframe'); ");
				// With a document domain set, the iframe first receives a javascript: URL that
				// sets document.domain to the parent's value. The domain is escaped twice because
				// it sits inside two nested string literals.
				if(!RaonUtils.getNullOrEmpty(k33_strDocumentDomain)) {
					sbResponseWriteString.append("    var srcUrl = 'document.open();'; ");
					sbResponseWriteString.append("    srcUrl += ' document.domain=\"" + escapeScript(escapeScript(k33_strDocumentDomain)) + "\";'; ");
					sbResponseWriteString.append("    srcUrl += ' document.close();'; ");
					sbResponseWriteString.append("    srcUrl = 'javascript:void(function(){' + encodeURIComponent(srcUrl) + '}())'; ");
					sbResponseWriteString.append("    iframe.src = srcUrl; ");
				}
				sbResponseWriteString.append("    var idoc = iframe.contentDocument || iframe.contentWindow.document; ");
				sbResponseWriteString.append("    ");
				// extension here is the page-level JavaScript variable set in the head. Gecko
				// opens the XML as text/html, while others use text/xml.
				sbResponseWriteString.append("    if (raonkuploadBrowser.gecko == true && extension == 'xml') ");
				sbResponseWriteString.append("        idoc.open('text/html');");
				sbResponseWriteString.append("    else if (extension == 'xml')");
				sbResponseWriteString.append("        idoc.open('text/xml');");
				sbResponseWriteString.append("    ");
				sbResponseWriteString.append("    idoc.write(\"<style>body { text-align:center; }</style>\");");
				sbResponseWriteString.append("    idoc.write(\"<textarea name='data' style='padding:10px; width:99%; height:99%; margin:0 auto;' readonly></textarea>\");");
				sbResponseWriteString.append("    idoc.getElementsByTagName('textarea')[0].value = data;");
				sbResponseWriteString.append("    idoc.close();");
				sbResponseWriteString.append("} ");
				sbResponseWriteString.append("raonkuploadAjaxText('" + escapeScript(strMakeDownloadUrl) + "',");
				sbResponseWriteString.append("    function (data) { populateIframe(data); }");
				sbResponseWriteString.append(");");
				sbResponseWriteString.append("");
				sbResponseWriteString.append("LoadViewerCss();");
				sbResponseWriteString.append("</script>");
				sbResponseWriteString.append("<strong id='header' class='skin_" + escapeHtml(k36_strSkinName) + "'>" + escapeHtml(k31_strFileOriginalName) + "</strong>");
				sbResponseWriteString.append("<iframe id='raonkIframe' width='100%' height='97%' scrolling='no' frameborder='0'></iframe>");
			} else {
				// Other file types load the base64 script, show a loading image and navigate to
				// the download URL. The page then calls raonkuploadCheckDownloadComplete with the
				// GUID, the handler URL and the parameter level.
				sbResponseWriteString.append("<script src='" + ((raonkRelease) ? strBase64JsPath + "?ver=" + StaticVariables.strServerVersion : "../js_dev/raonkupload.base64.js?ver=" + StaticVariables.strServerVersion) + "' type='text/javascript'></script>");
				sbResponseWriteString.append("<script type='text/javascript'>");
				sbResponseWriteString.append("LoadViewerCss();");
				sbResponseWriteString.append("</script>");
				sbResponseWriteString.append("<strong id='header' class='skin_" + escapeHtml(k36_strSkinName) + "'>" + escapeHtml(k31_strFileOriginalName) + "</strong>");
				sbResponseWriteString.append("<p class='loading_box'><span><img src='" + strLoadingImagePath + "' alt='로딩 이미지' title='로딩 이미지' /></span></p>");
				sbResponseWriteString.append("<script type='text/javascript'>");
				sbResponseWriteString.append("location.href = \"" + escapeScript(strMakeDownloadUrl) + "\";");
				sbResponseWriteString.append("" );
				sbResponseWriteString.append("raonkuploadCheckDownloadComplete('" + escapeScript(strViewerGuid) + "','" + escapeScript(k38_strDownloadUrl) + "','" + escapeScript(k01_strParameterLevel) + "');");
				sbResponseWriteString.append("</script>");
			}
			
			// The outer page wraps whichever body was built. Its head defines windowResize,
			// LoadViewerCss and LoadPhotoViewer, which the body scripts above call.
			StringBuffer sbResult = new StringBuffer();
			
			sbResult.append("<html>");
			sbResult.append("<head>");
			sbResult.append("<meta http-equiv='content-type' content='text/html; charset=" + strEncoding + "'>");
			sbResult.append("<title>RAONK Viewer</title>");
			sbResult.append("" + strAddScript + "");
			sbResult.append("" + ("<script src='" + ((raonkRelease) ? strJsPath + "?ver=" + StaticVariables.strServerVersion : "../js_dev/raonkupload.viewer.js?ver=" + StaticVariables.strServerVersion) + "' type='text/javascript'></script>") + "");
			sbResult.append("<script type='text/javascript'>");
			sbResult.append("    var extension = '" + escapeScript(strExtension) + "';");
			sbResult.append("    ");
			sbResult.append("    function windowResize(width, height) {");
			// Edge windows are kept at least 400 pixels wide before being resized and centered on
			// the screen.
			sbResult.append("        if(raonkuploadBrowser.edge && width < 400) width = 400;");
			sbResult.append("        window.resizeTo(width, height);");
			sbResult.append("        window.moveTo(((screen.width - width) / 2), ((screen.height - height) / 2)); ");
			sbResult.append("        ");
			sbResult.append("    }");
			sbResult.append("    function LoadViewerCss() {");
			sbResult.append("        var header = document.getElementsByTagName('head')[0];");
			sbResult.append("        ");
			sbResult.append("        var newCss = document.createElement('link');");
			sbResult.append("        newCss.type = 'text/css';");
			sbResult.append("        newCss.rel = 'stylesheet';");
			sbResult.append("        newCss.href = '" + ((raonkRelease) ? strCssPath + "?ver=" + StaticVariables.strServerVersion : "../css_dev/raonkupload.viewer.css?ver=" + StaticVariables.strServerVersion) + "';");
			sbResult.append("        header.appendChild(newCss);");
			sbResult.append("    }");
			// LoadPhotoViewer adds the photo viewer script and CSS, then calls viewer() after 200
			// ms. If the script is not loaded by then, viewer() falls back to the plain markup.
			sbResult.append("    function LoadPhotoViewer() {");
			sbResult.append("   \t   var header = document.getElementsByTagName('head')[0];");
			sbResult.append("   \t   var newJs = document.createElement('script');");
			sbResult.append("   \t   newJs.type = 'text/javascript';");
			sbResult.append("        newJs.src = '" + ((raonkRelease) ? strJsPhotoViewerPath + "?ver=" + StaticVariables.strServerVersion : "../js_dev/raonkupload.photoviewer.min.js?ver=" + StaticVariables.strServerVersion) + "';");
			sbResult.append("   \t   header.appendChild(newJs);");
			sbResult.append("   \t   var newCss = document.createElement('link');");
			sbResult.append("   \t   newCss.type = 'text/css';");
			sbResult.append("   \t   newCss.rel = 'stylesheet';");
			sbResult.append("        newCss.href = '" + ((raonkRelease) ? strCssPhotoViewerPath + "?ver=" + StaticVariables.strServerVersion : "../css_dev/raonkupload.photoviewer.css?ver=" + StaticVariables.strServerVersion) + "';");
			sbResult.append("   \t   header.appendChild(newCss);");
			sbResult.append("   \t   setTimeout(function(){");
			sbResult.append("   \t   \t\tviewer();");
			sbResult.append("   \t   }, 200);");
			sbResult.append("    }");
			sbResult.append("</script>");
			sbResult.append("</head>");
			sbResult.append("<body>");
			sbResult.append("" + sbResponseWriteString.toString() + "");
			sbResult.append("</body>");
			sbResult.append("</html>");
			
			logExec(pEvent, settingVo, "INFO", "RAONK Viewer Process End");
			
			strResultValue = sbResult.toString();
			return strResultValue;
			
		} catch(Exception e) {
			// On failure, returns an error page with the HTML-escaped exception text and logs only
			// the throwing frame's line number.
			StringBuffer sbResult = new StringBuffer();
			
			sbResult.append("<html>");
			sbResult.append("<head>");
			sbResult.append("<title>RAONK Viewer</title>");
			sbResult.append("" + ("<link href='" + ((raonkRelease) ? strCssPath + "?ver=" + StaticVariables.strServerVersion : "../css_dev/raonkupload.viewer.css?ver=" + StaticVariables.strServerVersion) + "' rel='stylesheet' type='text/css'>") + "");
			sbResult.append("</head>");
			sbResult.append("<body>");
			sbResult.append("<strong id='header' class='skin_blue'>Error</strong>");
			sbResult.append(escapeHtml(e.toString()));
			sbResult.append("</body>");
			sbResult.append("</html>");
			
			StackTraceElement[] stackFrame = e.getStackTrace();
			String strAddClassInfo = "";
			if(stackFrame.length > 0) strAddClassInfo += "line:" + stackFrame[0].getLineNumber();
			logExec(pEvent, settingVo, "ERROR", "Viewer Error - " + strAddClassInfo + " - " + e.toString());
			strResultValue = sbResult.toString();
			return strResultValue;
		}
	}
	
	/**
	 * 문자열 암호화 수행
	 * @param pString 암호화 값
	 * @return 암호화된 문자열
	 */
	public static String getEncryptString(String pString) {
		// Uses an empty key, which selects the built-in key derived from strUploadServerString.
		return getEncryptStringExec(pString, "");
	}
	
	public static String getEncryptString(String pString, String pKey) {
		return getEncryptStringExec(pString, pKey);
	}
	
	/**
	 * Key choice: an empty pKey uses the first 14 characters of strUploadServerString, a longer
	 * pKey is cut to its first 16 characters, and any other pKey is used as given. getKeyBytes
	 * with mode "1" produces bytes used as both key and IV, so the same text and key always give
	 * the same Base64 output.
	 */
	public static String getEncryptStringExec(String pString, String pKey) {
		String strReturnValue = "";
		try {
			// 키값 생성[UploadServerString Front 14자리 사용]
			String secret = StaticVariables.strUploadServerString.substring(0, 14);
			if(pKey.equals("")) {
				// 내부 설정 키 사용
			} else if(pKey.length() > 16) {
				// 전달 받은 Key값의 Front 16자리만 사용
				secret = pKey.substring(0, 16);
			} else {
				// 전달 받은 Key값 사용
				secret = pKey;
			}
			
			Cipher cipher = Cipher.getInstance(StaticVariables.strCipherTransformation);
			byte[] keyBytes = getKeyBytes(secret, "1");
			SecretKeySpec secretKeySpecyEncrypt = new SecretKeySpec(keyBytes, StaticVariables.strAesEncryptionAlgorithm);
			IvParameterSpec ivParameterSpec = new IvParameterSpec(keyBytes);
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpecyEncrypt, ivParameterSpec);

			// The text is encrypted as UTF-8 bytes and the cipher bytes are Base64-encoded. Any
			// exception leaves the result as an empty string.
			byte[] encrypted = cipher.doFinal(pString.getBytes("UTF-8"));
			strReturnValue = new String(Base64.encodeBase64(encrypted), "UTF-8");
		} catch(Exception e) {
			
		}
		
		return strReturnValue;
	}
	
	/**
	 * 문자열 복호화 수행
	 * @param pString 복호화 값
	 * @return 복호화된 문자열
	 */
	public static String getDecryptString(String pString) {
		return getDecryptStringExec(pString, "");
	}
	
	public static String getDecryptString(String pString, String pKey) {
		return getDecryptStringExec(pString, pKey);
	}
	
	/**
	 * Decryption must use the same key rules as encryption. Any failure, such as a wrong key or
	 * bad Base64, returns "", which cannot be told apart from empty plaintext.
	 */
	public static String getDecryptStringExec(String pString, String pKey) {
		String strReturnValue = "";
		try {
			// 키값 생성[UploadServerString Front 14자리 사용]
			String secret = StaticVariables.strUploadServerString.substring(0, 14);
			if(pKey.equals("")) {
				// 내부 설정 키 사용
			} else if(pKey.length() > 16) {
				// 전달 받은 Key값의 Front 16자리만 사용
				secret = pKey.substring(0, 16);
			} else {
				// 전달 받은 Key값 사용
				secret = pKey;
			}
			
			Cipher cipher = Cipher.getInstance(StaticVariables.strCipherTransformation);
			byte[] keyBytes = getKeyBytes(secret, "1");
			SecretKeySpec secretKeySpecyEncrypt = new SecretKeySpec(keyBytes, StaticVariables.strAesEncryptionAlgorithm);
			IvParameterSpec ivParameterSpec = new IvParameterSpec(keyBytes);
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpecyEncrypt, ivParameterSpec);

			byte[] decrypted = cipher.doFinal(Base64.decodeBase64(pString.getBytes("UTF-8")));
			strReturnValue = new String(decrypted, "UTF-8");
		} catch(Exception e) {
			
		}
		
		return strReturnValue;
	}
	
	/**
	 * 커스텀 파라미터 값 반환
	 * @return 커스텀 파라미터 값 String[]
	 */
	public String[] getCustomValue() {
		// Returns the k21 values through getParameterValue, so the result is null when k21 is
		// absent or parameters are unset.
		return getParameterValue("k21");
	}
	
	/**
	 * 명령값에 따른 구분값 반환(Upload, Download)
	 * @return 구분값
	 */
	public String getRequestMode() {
		// Needs hmParameter to be set. Commands not listed, such as c17, c24, c25 and c70 to c73,
		// return an empty mode, and c23 maps to "Check" like c00.
		String strMode = "";
		String kc_strCommand = (String)hmParameter.get("kc");
		if(kc_strCommand != null) {
			if(kc_strCommand.equals("c00"))
				strMode = "Check";
			else if(kc_strCommand.equals("c01") || kc_strCommand.equals("c02") || kc_strCommand.equals("c03") || kc_strCommand.equals("c04") || kc_strCommand.equals("c05") || kc_strCommand.equals("c07"))
				strMode = "Upload";
			else if(kc_strCommand.equals("c10") || kc_strCommand.equals("c11") || kc_strCommand.equals("c12") || kc_strCommand.equals("c14") || kc_strCommand.equals("c15") || kc_strCommand.equals("c16"))
				strMode = "Download";
			else if(kc_strCommand.equals("c20"))
				strMode = "Garbage";
			else if(kc_strCommand.equals("c21"))
				strMode = "Config";
			else if(kc_strCommand.equals("c22"))
				strMode = "FileSize";
			else if(kc_strCommand.equals("c23"))
				strMode = "Check";
		}
		
		return strMode;
	}
	
	/**
	 * Logging 입니다.
	 * 사용자 custom 로깅이 필요한 경우 이 함수를 사용해 주시기 바랍니다.
	 * @param pLogMode Log Mode(INFO, ERROR, WARN, DEBUG)
	 * @param pLogText Log Text
	 */
	public void logAdd(String pLogMode, String pLogText) {
		// Delegates with a null event.
		logAdd(pLogMode, pLogText, null);
	}
	
	public void logAdd(String pLogMode, String pLogText, EventClass pEvent) {
		// Logs through this instance's settingVo, so custom log lines carry the same IP and GUID
		// prefix as the handler's own lines.
		logExec(pEvent, settingVo, pLogMode, pLogText);
	}
	
	/**
	 * Hash Value 추출
	 * @param pFilePath 파일명 전체 경로
	 * @param pHashMode 해쉬값 추출 모드
	 * @throws Exception
	 */
	public String hashValueExtract(String pFilePath, String pHashMode) throws Exception {
		EventClass event = null;
		// The event is typed as a local so the call resolves to the EventClass overload; the hash
		// key passed on is "".
		return hashValueExtract(event, pFilePath, pHashMode);
	}
	public String hashValueExtract(EventClass pEvent, String pFilePath, String pHashMode) throws Exception {
		return CommonUtils.hashValueExtract(pEvent, settingVo, pFilePath, pHashMode, "");
	}
	
	public String hashValueExtract(String pFilePath, String pHashMode, String pHashKey) throws Exception {
		return hashValueExtract(null, pFilePath, pHashMode, pHashKey);
	}
	public String hashValueExtract(EventClass pEvent, String pFilePath, String pHashMode, String pHashKey) throws Exception {
		// Passes this instance's settingVo, so hashing uses the same settings as the rest of the
		// request.
		return CommonUtils.hashValueExtract(pEvent, settingVo, pFilePath, pHashMode, pHashKey);
	}

	/**
	 * AES128, AES256 암호화 수행
	 * @param pMode 암호화 모드(aes128, aes256)
	 * @param pKey 키값
	 * @param pFilePath 암호화 수행할 파일 경로
	 * @return 암호화 성공/실패 여부
	 */
	public static String encryptFile(String pMode, String pKey, String pFilePath) {
		// Returns "" without touching files when any argument is empty. Otherwise it returns
		// "[OK]" or a "[FAIL]" text, and on success replaces the file in place with its encrypted
		// form.
		String strReturnValue = "";
		if(RaonUtils.getNullOrEmpty(pMode) || RaonUtils.getNullOrEmpty(pKey) || RaonUtils.getNullOrEmpty(pFilePath)) {
			return strReturnValue;
		}
		
		try {
			String strMode = "";
			pMode = pMode.toLowerCase();
			// aes128 and aes256 cut the key to the configured size and pick key-byte mode "1" or
			// "2". Any other mode leaves the mode as "" for getKeyBytes.
			if(pMode.equals("aes128")) {
				if(pKey.length() > StaticVariables.iCipherKeySize128) pKey = pKey.substring(0, StaticVariables.iCipherKeySize128);
				strMode = "1";
			} else if(pMode.equals("aes256")) {
				if(pKey.length() > StaticVariables.iCipherKeySize256) pKey = pKey.substring(0, StaticVariables.iCipherKeySize256);
				strMode = "2";
			}
			
			Cipher cipher = Cipher.getInstance(StaticVariables.strCipherTransformation);
			byte[] bKeyBytes = getKeyBytes(pKey, strMode);
			// Unlike string encryption, the IV comes from getBlockBytes on the key rather than
			// reusing the key bytes.
			byte[] bBlockBytes = CommonUtils.getBlockBytes(pKey);
			SecretKeySpec secretKeySpecyEncrypt = new SecretKeySpec(bKeyBytes, StaticVariables.strAesEncryptionAlgorithm);
			IvParameterSpec ivParameterSpec = new IvParameterSpec(bBlockBytes);
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpecyEncrypt, ivParameterSpec);
			
			FileOutputStream fos = null;
			FileInputStream fis = null;
			
			BufferedOutputStream bout = null;
			BufferedInputStream bin = null;
			
			File fileout = new File(pFilePath + ".encrypt");
			// The output file is created before the input is opened. A missing input therefore
			// ends in the fail path, and the empty .encrypt file is deleted there.
			fos = new FileOutputStream(fileout);
			bout = new BufferedOutputStream(fos);
			File filein = new File(pFilePath);
			
			byte[] buffer = new byte[StaticVariables.iBufferSize];
			int iBufferLength = StaticVariables.iBufferSize;
			// The cipher buffer is sized from getOutputSize for one full read buffer and is reused
			// for every update and for doFinal's last padded block.
			byte[] cipherBuffer = new byte[cipher.getOutputSize(iBufferLength)];
			
			try {
				fis = new FileInputStream(filein);
				bin = new BufferedInputStream(fis);
				int iReadBytes = 0;
				int iCipherBytes = 0;
				while ((iReadBytes = bin.read(buffer, 0, iBufferLength)) != -1) {
					iCipherBytes = cipher.update(buffer, 0, iReadBytes, cipherBuffer);
					bout.write(cipherBuffer, 0, iCipherBytes);
				}
				
				iCipherBytes = cipher.doFinal(cipherBuffer, 0);
				bout.write(cipherBuffer, 0, iCipherBytes);
				bout.flush();
			} catch(IOException ex) {
				strReturnValue = "[FAIL]IOException - " + ex.toString();
			} catch(Exception ex) {
				strReturnValue = "[FAIL]Exception - " + ex.toString();
			} finally {
				// Streams close in finally, and "[OK]" is set only when neither catch recorded a
				// failure. An exception thrown while closing goes to the outer catch.
				if (bout != null) { bout.close(); } if (fos != null) { fos.close(); }
				if (bin != null) { bin.close(); } if (fis != null) { fis.close(); }
				buffer = null; cipherBuffer = null;
				
				if(strReturnValue.equals("")) strReturnValue = "[OK]";
			}
			
			// On success the original file is deleted and the .encrypt file moved into its path.
			// On failure only the partial output is removed, so the original stays.
			if(strReturnValue.equals("[OK]")) {
				RaonFileUtils.execDelete(filein);
				RaonFileUtils.fileMove(pFilePath + ".encrypt", pFilePath, true);
			} else {
				if(RaonFileUtils.getExist(fileout)) RaonFileUtils.execDelete(fileout);
			}
		} catch(Exception ex) {
			strReturnValue = "[FAIL]Exception - " + ex.toString();
		}
		
		return strReturnValue;
	}
	
	/**
	 * AES128, AES256 복호화 수행
	 * @param pMode 암호화 모드(aes128, aes256)
	 * @param pKey 키값
	 * @param pFilePath 복호화 수행할 파일 경로
	 * @return 복호화 성공/실패 여부
	 */
	public static String decryptFile(String pMode, String pKey, String pFilePath) {
		// Delegates with an empty save path, which makes decryption replace the encrypted file in
		// place.
		return decryptFile(pMode, pKey, pFilePath, "");
	}
	
	/**
	 * Uses the same key and IV rules as encryptFile. With pSaveFilePath, the plaintext goes to
	 * that path and the encrypted source is kept.
	 */
	public static String decryptFile(String pMode, String pKey, String pFilePath, String pSaveFilePath) {
		String strReturnValue = "";
		if(RaonUtils.getNullOrEmpty(pMode) || RaonUtils.getNullOrEmpty(pKey) || RaonUtils.getNullOrEmpty(pFilePath)) {
			return strReturnValue;
		}
		
		try {
			String strMode = "";
			pMode = pMode.toLowerCase();
			if(pMode.equals("aes128")) {
				if(pKey.length() > StaticVariables.iCipherKeySize128) pKey = pKey.substring(0, StaticVariables.iCipherKeySize128);
				strMode = "1";
			} else if(pMode.equals("aes256")) {
				if(pKey.length() > StaticVariables.iCipherKeySize256) pKey = pKey.substring(0, StaticVariables.iCipherKeySize256);
				strMode = "2";
			}
			
			Cipher cipher = Cipher.getInstance(StaticVariables.strCipherTransformation);
			byte[] bKeyBytes = getKeyBytes(pKey, strMode);
			byte[] bBlockBytes = getBlockBytes(pKey);
			SecretKeySpec secretKeySpecyEncrypt = new SecretKeySpec(bKeyBytes, StaticVariables.strAesEncryptionAlgorithm);
			IvParameterSpec ivParameterSpec = new IvParameterSpec(bBlockBytes);
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpecyEncrypt, ivParameterSpec);
			
			FileOutputStream fos = null;
			FileInputStream fis = null;
			
			BufferedOutputStream bout = null;
			BufferedInputStream bin = null;
			
			String strFilePath = "";
			// Without a save path, output goes to a sibling file with ".decrypt" appended.
			if(RaonUtils.getNullOrEmpty(pSaveFilePath)) strFilePath = pFilePath + ".decrypt";
			else strFilePath = pSaveFilePath;
			
			File fileout = new File(strFilePath);
			fos = new FileOutputStream(fileout);
			bout = new BufferedOutputStream(fos);
			
			File filein = new File(pFilePath);
			
			byte[] buffer = new byte[StaticVariables.iBufferSize];
			int iBufferLength = StaticVariables.iBufferSize;
			byte[] cipherBuffer = new byte[cipher.getOutputSize(iBufferLength)];
			
			try {
				fis = new FileInputStream(filein);
				bin = new BufferedInputStream(fis);
				int iReadBytes = 0;
				int iCipherBytes = 0;
				while ((iReadBytes = bin.read(buffer, 0, iBufferLength)) != -1) {
					iCipherBytes = cipher.update(buffer, 0, iReadBytes, cipherBuffer);
					bout.write(cipherBuffer, 0, iCipherBytes);
				}
				
				// doFinal checks and removes the padding, so a wrong key usually fails here and
				// leads to the fail path.
				iCipherBytes = cipher.doFinal(cipherBuffer, 0);
				bout.write(cipherBuffer, 0, iCipherBytes);
				bout.flush();
			} catch(IOException ex) {
				strReturnValue = "[FAIL]IOException - " + ex.toString();
			} catch(Exception ex) {
				strReturnValue = "[FAIL]Exception - " + ex.toString();
			} finally {
				if (bout != null) { bout.close(); } if (fos != null) { fos.close(); }
				if (bin != null) { bin.close(); } if (fis != null) { fis.close(); }
				buffer = null; cipherBuffer = null;
				
				if(strReturnValue.equals("")) strReturnValue = "[OK]";
			}
			
			if(strReturnValue.equals("[OK]")) {
				// The source is deleted and replaced only when no save path was given; with a save
				// path, both files remain.
				if(RaonUtils.getNullOrEmpty(pSaveFilePath)) {
					RaonFileUtils.execDelete(filein);
					RaonFileUtils.fileMove(pFilePath + ".decrypt", pFilePath, true);
				}
			} else {
				if(RaonFileUtils.getExist(fileout)) RaonFileUtils.execDelete(fileout);
			}
		} catch(Exception ex) {
			strReturnValue = "[FAIL]Exception - " + ex.toString();
		}
		
		return strReturnValue;
	}
	
	public String getDownloadUrl(String pHandlerUrl, String pFilePath, String pCacheKey, String pAllowIpList) {
		// Delegates with an empty GUID, so the file name in the link is just the path's extension
		// text.
		return getDownloadUrl(pHandlerUrl, "", pFilePath, pCacheKey, pAllowIpList);
	}
	public String getDownloadUrl(String pHandlerUrl, String pFileGuid, String pFilePath, String pCacheKey, String pAllowIpList) {
		String strReturnValue = "";
		try {
			String strFileName = pFileGuid + RaonUtils.getFileExtensionEx(pFilePath);
			// Builds name-formfeed-value pairs separated by strVertical for command c11 at
			// parameter level 1. The pairs also carry the GUID, the file name, an empty k21, the
			// absolute path and the monitor flag with allowed IPs.
			strReturnValue = "kc" + StaticVariables.strFormfeed + "c11" + StaticVariables.strVertical // 명령 c11 다운로드 진행
							+ "k01" + StaticVariables.strFormfeed + "1" + StaticVariables.strVertical // 파라미터 레벨
							+ "k12" + StaticVariables.strFormfeed + pFileGuid + StaticVariables.strVertical // 파일 GUID
							+ "k31" + StaticVariables.strFormfeed + strFileName + StaticVariables.strVertical // 파일명
							+ "k21" + StaticVariables.strFormfeed + StaticVariables.strVertical // 커스텀 파라미터 k21
							+ "k26" + StaticVariables.strFormfeed + pFilePath + StaticVariables.strVertical // 파일 절대 경로
							+ "km01" + StaticVariables.strFormfeed + "1" + StaticVariables.strVertical // Monitor Check Flag
							+ "km02" + StaticVariables.strFormfeed + pAllowIpList + StaticVariables.strVertical; // Monitor 접근 ip list
			// The pairs are encrypted with mode "1" and this request's secureKey as k00, so
			// hmParameter must be set. The cache key is URL-encoded and then has +, . and _
			// replaced, so "a b.c_d" becomes "a%20b%2Ec%5Fd".
			strReturnValue = pHandlerUrl + "?cache_key=" + URLEncoder.encode(pCacheKey, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\.", "%2E").replaceAll("\\_", "%5F") + "&k00=" + getEncryptStringCommon(strReturnValue, "1", (String) hmParameter.get("secureKey"), false);
		} catch(Exception e) {
		}
		return strReturnValue;
	}
	
	/**
	 * Null stays null. The five HTML-special characters become entities, so "<a href='x'>" becomes
	 * "&lt;a href=&#39;x&#39;&gt;", and it suits both attribute values and text.
	 */
	private static String escapeHtml(String pValue) {
		if(pValue == null) return null;
		StringBuilder sb = new StringBuilder(pValue.length());
		for(char c : pValue.toCharArray()) {
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private static String escapeScript(String pValue) {
		if(pValue == null) return null;
		StringBuilder sb = new StringBuilder(pValue.length());
		for(char c : pValue.toCharArray()) {
			if(c == '\\') {
				sb.append("\\\\");
			} else if(c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
