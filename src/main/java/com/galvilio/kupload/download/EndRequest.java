/*
 * Handles the request a client sends when a download ends, in one of two modes chosen by the
 * X-raon-fdi header. With "1", it returns a hex HMAC-SHA256 for one file: a value stored under
 * guid_fileIndex is returned and then deleted, and otherwise the MAC is computed over the file or
 * over a requested byte range, read locally or over SMB. Any other header value runs
 * end-of-download cleanup instead: it reports a recorded custom error for non-html5 runtimes,
 * deletes the resume zip and its folder, and calls afterDownloadEventExec, which may set a
 * CustomError. Replies are "[OK]" or "[FAIL]" with encrypted text, and exceptions become a
 * code-500 failure.
 */
package com.galvilio.kupload.download;

import com.galvilio.kupload.common.CustomError;
import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.EventVo;
import com.galvilio.kupload.util.RaonFileUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/**
 * Keeps only the constructor's context; Run is the single entry point.
 */
public class EndRequest extends CommonUtils {
	
	private HttpServletRequest hsRequest = null;
	private HttpServletResponse hsResponse = null;
	private ServletContext scApplication = null;
	private EventClass hsEvent = null;
	private SettingVo settingVo = null;	
	/**
	 * Short-code request parameters (k12 guid, k26 path, k27 index, k77 range and others) plus
	 * secureMode and secureKey, which are used for encryption.
	 */
	private HashMap<String, Object> hmParameter = null;
	
	/** 
	 * Download End Request
	 *
	 * @param	HttpServletRequest		pRequest
	 * @param	HttpServletResponse		pResponse
	 * @param	ServletContext			pApplication
	 * @param	EventClass				pEvent
	 * @param	SettingVo				pSettingVo
	 * @param	HashMap<String, Object>	pParameter
	 */
	public EndRequest( HttpServletRequest pRequest, HttpServletResponse pResponse, ServletContext pApplication, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter ) {
		
		this.hsRequest = pRequest;
		this.hsResponse = pResponse;
		this.scApplication = pApplication;
		this.hsEvent = pEvent;
		this.settingVo = pSettingVo;
		this.hmParameter = pParameter;
	}
	
	/** 
	 * Run
	 *
	 * @return  String
	 * @throws  Exception
	 * 
	 */
	public String Run() throws Exception {
		
		try {
			
			String strResultMessage = "";
			
			// A missing header, or any value other than "1", selects the end-of-download branch.
			String fdi_strHashCheckFlag = hsRequest.getHeader("X-raon-fdi");	// Hash 지원여부
			
			// Hash check requested
			if( (fdi_strHashCheckFlag != null) && (fdi_strHashCheckFlag.equals("1")) ) {
				
				String strTempPath = settingVo.getTempPath();				// Temp Save Directory Path
				
				String k12_strGuid = (String) hmParameter.get("k12");		// Guid
				String k27_strFileIndex = (String) hmParameter.get("k27");	// File Index
				
				String strHashMac = "";										// 해시값(MAC)
				
				String strHashValueSave = settingVo.getHashValueSave();		// Hash Value Temp Save Type (file, session)
				
				if( strHashValueSave.equals("session") ) {
					// The key joins guid and file index, for example guid "abc" and index "2" give
					// "abc_2". A save mode other than session or file leaves strHashMac empty, so
					// the MAC is computed.
					strHashMac = (String) scApplication.getAttribute(k12_strGuid + "_" + k27_strFileIndex);
				} else if( strHashValueSave.equals("file") ) {
					strHashMac = downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "R", k12_strGuid + "_" + k27_strFileIndex, "");
				}
				
				// A stored hash is removed before it is returned, so a second request for the same
				// key computes the MAC from the file.
				if( !RaonUtils.getNullOrEmpty(strHashMac) ) {
					// Hash Value Status
					if( strHashValueSave.equals("session") ) {
						scApplication.removeAttribute(k12_strGuid + "_" + k27_strFileIndex);
					} else if( strHashValueSave.equals("file") ) {
						downloadStatusInfoReadWrite(hsEvent, settingVo, strTempPath, "D", k12_strGuid + "_" + k27_strFileIndex, "");
					}
					
					strResultMessage = "[OK]" + getEncryptStringCommon(strHashMac, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
					
				} else {
					// No stored hash: compute HMAC of the file
					String k26_strFilePath		= (String) hmParameter.get("k26");							// Path
					
					// An empty path or one starting with "http" is not hashed and gets the 018
					// failure below.
					if( !RaonUtils.getNullOrEmpty(k26_strFilePath) && !k26_strFilePath.startsWith("http") ) {
						
						// 다운로드 허용 경로 밖의 파일은 읽지 않는다.
						String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(hsEvent, settingVo, k26_strFilePath, "D");
						// An empty return means the path is allowed; any other text is sent to the
						// client as the failure message.
						if( !RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue) ) {
							return getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(strAllowDirectoryPathCheckReturnValue, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
						}
						
						boolean bNtlmUse = settingVo.getNtlmUse();					
						NtlmPasswordAuthentication ntlmAuth = settingVo.getNtlmAuth();
						
						// Without a range, the start stays 0 and the total is replaced by the file
						// length once the file is opened.
						String [] aryRange = null;
						long lStartPosition = 0;	
						long lEndPosition = -1;
						long lFileTotalSize = -1;
						
		 				String k77_strRange = (String) hmParameter.get("k77");		// Partial Download Request Range
		 				
		 				if( !RaonUtils.getNullOrEmpty(k77_strRange) ) {
		 					
		 					// The range is given without a unit. For example, "100-199" becomes
		 					// "bytes=100-199", and a split on "=" or "-" gives
		 					// ["bytes","100","199"], so the start is 100 and the end is 199.
		 					k77_strRange = "bytes=" + k77_strRange;
		 					aryRange = k77_strRange.split("=|-");
		 					lStartPosition = Long.parseLong(aryRange[1]);
		 					
		 					if( lStartPosition < 0 ) {
		 						lStartPosition = 0;
		 					}
		 					
		 					lEndPosition = Long.parseLong(aryRange[2]);
		 					
		 					String k19x_strResumeFileStartPos = (String) hmParameter.get("k19x");	// Resume Start Position
		 					// k19x overrides the range start for resume. With range 100-199 and
		 					// k19x "150", the start is 150 and the total becomes 199-150+1 = 50.
		 					if( !RaonUtils.getNullOrEmpty(k19x_strResumeFileStartPos) ) {
	 							lStartPosition = Long.parseLong(k19x_strResumeFileStartPos);
		 					}
		 					
		 					// The range is inclusive, so 100-199 gives 199-100+1 = 100 bytes.
		 					lFileTotalSize = (lEndPosition - lStartPosition) + 1;
		 				}
						
		 				// The MAC key is the UTF-8 bytes of the first 11 characters of the server
		 				// version string, or of secureKey when one is sent, so the client must
		 				// derive the same key.
		 				String strSecret = StaticVariables.strServerVersion.substring(0, 11);
						if( !RaonUtils.getNullOrEmpty( (String) hmParameter.get("secureKey") ) ) {
							strSecret = ((String) hmParameter.get("secureKey")).substring(0, 11);
						}
						
						Mac sha256_HMAC = null;
						
						sha256_HMAC = Mac.getInstance("HmacSHA256");
						SecretKeySpec secretKeySpecyIntegrity = new SecretKeySpec(strSecret.getBytes("UTF-8"), "HmacSHA256");
						sha256_HMAC.init(secretKeySpecyIntegrity);
						
						SmbFileInputStream sfis = null;
						FileInputStream fis = null;
						
						InputStream is = null;
		 				
						try {
							// With NTLM enabled, the path is opened as an SMB file using the
							// configured credentials; otherwise it is opened as a local file.
							if( bNtlmUse ) {
								SmbFile file = new SmbFile(k26_strFilePath, ntlmAuth);
								
								// With no range, the whole file is hashed: the total is the file
								// length, and the end is length minus 1.
								if( RaonUtils.getNullOrEmpty(k77_strRange) ) {
									lFileTotalSize =  file.length();
									lEndPosition = lFileTotalSize - 1;
								}
								
								sfis = new SmbFileInputStream(file);
								is = sfis;
							} else {
								File file = new File(k26_strFilePath);
								
								if( RaonUtils.getNullOrEmpty(k77_strRange) ) {
									lFileTotalSize =  file.length();
									lEndPosition = lFileTotalSize - 1;
								}
								
								fis = new FileInputStream(file);
								is = fis;
							}
							
							// Partial Download
							is.skip(lStartPosition);
							
							// Bytes before lStartPosition were skipped just above, so the MAC
							// covers only lFileTotalSize bytes from that offset.
							byte[] buffer = null;
							buffer = new byte[StaticVariables.iBufferSize];
							
							int iBufferLength = StaticVariables.iBufferSize;
							long lReadTotalBytes = 0;
							int iReadBytes = 0;
							
							while( true ) {
								
								// Each read asks for at most one buffer, and the last request
								// shrinks to the bytes left. For example, if 100 bytes remain and
								// the buffer is larger, it asks for 100. The loop stops when that
								// count reaches zero or the stream returns -1.
								if( (lFileTotalSize - lReadTotalBytes) < iBufferLength ) {
									iBufferLength = (int) (lFileTotalSize - lReadTotalBytes);
								}
								
								// End Of File
								if( iBufferLength == 0 ) {
									break;
								}
								
								iReadBytes = is.read(buffer, 0, iBufferLength);
								if( iReadBytes == -1 ) {
									break;
								}
								
								lReadTotalBytes += iReadBytes;

								// Only the bytes actually returned by read are fed into the MAC,
								// because read may return fewer than requested.
								sha256_HMAC.update(buffer, 0, iReadBytes);
							}
							
							StringBuffer hashString = new StringBuffer();
							byte[] hashByte = sha256_HMAC.doFinal();
							
							final int hashLength = hashByte.length;
							for( int i=0; i<hashLength; i++ ) {
								// Adding 0x100 forces three hex digits, and substring(1) drops the
								// leading 1. For example, byte 0x0A gives 10+256=266, then "10a",
								// then "0a". The 32-byte SHA-256 MAC becomes 64 hex characters.
								hashString.append(Integer.toString((hashByte[i] & 0xFF) + 0x100, 16).substring(1));
							}
							
							strHashMac = hashString.toString();
							
							strResultMessage = "[OK]" + getEncryptStringCommon(strHashMac, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
						} catch(Exception ex) {
							logExec(hsEvent, settingVo, "ERROR", "Error : " + ex.toString());
							throw new Exception(ex.toString());
						} finally {
							// Stream Close
							if( is != null ) {
								is.close();
							}
							
							if( bNtlmUse ) {
								if( sfis != null ) {
									sfis.close();
								}
							} else {
								if( fis != null ) {
									fis.close();
								}
							}
						}
					} else {
						// Reached for an empty or "http" path when no stored hash exists;
						// strHashMac is empty at this point.
						logExec(hsEvent, settingVo, "ERROR", "Hash value is null - HashMac : " + strHashMac);
						strResultMessage = "[FAIL]" + getEncryptStringCommon("018|Hash value is null", (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
					}
				}
				
			} else {
				
				String strPathChar = settingVo.getPathChar();								// Delimiter
				String strTempPath = settingVo.getTempPath();								// Temp Save Directory Path
				
				// Get Parameter
				String k12_strGuid = (String) hmParameter.get("k12");						// Guid
				
				String strRuntimes = settingVo.getRuntimes();								// Runtimes
				
				// Custom Error
				// HTML5 환경이 아닌경우에만 사용
				if( !strRuntimes.equals("html5") ) {
					// For non-html5 runtimes, "C" reports "Y" when a custom error is stored for
					// this guid. It is read with "R", then deleted with "D" so it is reported
					// once, and the request fails before any cleanup or event runs.
					if( downloadCustomErrorReadWrite(hsEvent, settingVo, strTempPath, "C", k12_strGuid, "").equals("Y") ) {
						String strResult = downloadCustomErrorReadWrite(hsEvent, settingVo, strTempPath, "R", k12_strGuid, "");
						logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + strResult);
						downloadCustomErrorReadWrite(hsEvent, settingVo, strTempPath, "D", k12_strGuid, "");
						return getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(strResult, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
					}
				}
				
				// Get Parameter
				String k26_aryFilePath[] 	  = getParameterValue(hmParameter, "k26");		// Path
				// Path, name and custom-value arrays are passed to the event handler together. The
				// path count also decides whether the zip cleanup runs.
				String k31_aryFileName[]  	  = getParameterValue(hmParameter, "k31");		// Name
				String k21_aryCustomValue[] = getParameterValue(hmParameter, "k21");		// Custom Value
				
				String k05_strResumeMode = (String) hmParameter.get("k05");					// Resume Mode
				
				// zip파일과 temp디렉토리 삭제처리
				if( (k26_aryFilePath.length > 1) && !RaonUtils.getNullOrEmpty(k05_strResumeMode) && k05_strResumeMode.equals("1") && !RaonUtils.getNullOrEmpty(k12_strGuid)
						&& k12_strGuid.indexOf("..") < 0 && k12_strGuid.indexOf('/') < 0 && k12_strGuid.indexOf('\\') < 0 ) {
					
					// The cleanup runs only when there are several paths, resume mode is "1" and
					// the guid has no "..", slash or backslash, so the folder built from it is a
					// direct child of the temp path. For example, temp "/tmp", separator "/" and
					// guid "g1" delete "/tmp/g1/g1.zip" and then the "/tmp/g1" folder.
					boolean bNtlmUse = settingVo.getNtlmUse();
					NtlmPasswordAuthentication ntlmAuth = settingVo.getNtlmAuth();
					
					String strZipFolderPath = strTempPath + strPathChar + k12_strGuid;
					String strZipFilePath = strZipFolderPath + strPathChar + k12_strGuid + ".zip";
					
					if( bNtlmUse ) {
						RaonFileUtils.execDelete(new SmbFile(strZipFilePath, ntlmAuth));
						RaonFileUtils.execDelete(new SmbFile(strZipFolderPath, ntlmAuth));
					} else {
						RaonFileUtils.execDelete(new File(strZipFilePath));
						RaonFileUtils.execDelete(new File(strZipFolderPath));
					}
				}
				
				// Create Custom Error Class
				CustomError objCustomError = null;
				
				// Without an event object, no handler runs and objCustomError stays null, so the
				// reply is "[OK]".
				if( hsEvent != null ) {
					try {
						EventVo parameterVo = new EventVo();
						
						parameterVo.setUpload(settingVo.getUpload());
						parameterVo.setRequest(hsRequest);
						parameterVo.setResponse(hsResponse);
						parameterVo.setDownloadFilePath(k26_aryFilePath);
						parameterVo.setDownloadFileName(k31_aryFileName);
						parameterVo.setDownloadCustomValue(k21_aryCustomValue);
						parameterVo.setCustomObject(settingVo.getCustomObject());
						
						// Event method
						hsEvent.afterDownloadEventExec(parameterVo);
						
						// The handler reports a failure by setting a CustomError on parameterVo,
						// not by throwing.
						objCustomError = parameterVo.getCustomError();
					} catch(Exception ex) {
						// An exception from the handler returns code 100 at once, and the
						// CustomError check is skipped.
						logExec(hsEvent, settingVo, "ERROR", "afterDownloadEvent Exception : " + ex.toString());
						String sTempResponseText = "100|afterDownloadEvent Exception : " + ex.getMessage();
						return getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
					}
				}
				
				if( objCustomError != null ) {
					// The error is sent as "code|message", for example code 900 with message
					// "denied" gives "900|denied", before encryption.
					strResultMessage = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
					logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + strResultMessage);
					strResultMessage = "[FAIL]" + getEncryptStringCommon(strResultMessage, (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true);
				} else {
					strResultMessage = "[OK]";
				}					
			}
			
			// Both branches reach here when nothing failed earlier; the early failures return
			// directly above.
			return getResponseString(hsRequest, hmParameter, strResultMessage);
		}
		// Exception
		catch( Exception ex ) {
			// Builds the same three-frame location summary as the status poll before replying with
			// code 500.
			StackTraceElement[] stackFrame = ex.getStackTrace();
			String strAddClassInfo = "";
			if( stackFrame.length > 2 )	{ strAddClassInfo += stackFrame[2].getClassName() + " " + stackFrame[2].getMethodName() + " line:"+ stackFrame[2].getLineNumber(); }
			if( stackFrame.length > 1 )	{ if( !strAddClassInfo.equals("") ) { strAddClassInfo += " "; } strAddClassInfo += stackFrame[1].getClassName() + " " + stackFrame[1].getMethodName() + " line:"+ stackFrame[1].getLineNumber(); }
			if( stackFrame.length > 0 )	{ if( !strAddClassInfo.equals("") ) { strAddClassInfo += " "; } strAddClassInfo += stackFrame[0].getClassName() + " " + stackFrame[0].getMethodName() + " line:"+ stackFrame[0].getLineNumber(); }
			
			logExec(hsEvent, settingVo, "ERROR", "Download End Request Error - " + strAddClassInfo + " - " + ex.toString());
			return getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("500|Download End Request Error Exception : " + ex.getMessage(), (String) hmParameter.get("secureMode"), (String) hmParameter.get("secureKey"), true));
		}
	}
	
}
