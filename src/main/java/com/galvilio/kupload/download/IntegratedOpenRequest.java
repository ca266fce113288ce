/*
 * Serves one file download for a request: it reads the k30, k31 and k21 parameter arrays, lets an
 * event hook rewrite the paths or supply streams, and resolves each path through a physical, a
 * virtual (servlet real path) and an external URL lookup. A second hook may then hand over
 * streams, the resolved paths or URLs are validated, and only the first path or stream is passed
 * to sendFileToClient before an after-download hook runs. The hooks can change the shared
 * SettingVo (zip password, extra headers, custom object), which the later steps read. Every return
 * yields an empty string; failure is reported only through a 404 or 500 status and a log entry.
 */
package com.galvilio.kupload.download;

import com.galvilio.kupload.RAONKHandler;
import com.galvilio.kupload.common.CustomError;
import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.EventVo;
import com.galvilio.kupload.util.RaonFileUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles one request per instance; the helpers it calls unqualified (getParameterValue, logExec,
 * checkFilePath, sendFileToClient and the other checks) are inherited from CommonUtils or its
 * ancestors.
 */
public class IntegratedOpenRequest extends CommonUtils {
	private HttpServletRequest hsRequest = null;
	private HttpServletResponse hsResponse = null;
	private ServletContext scApplication = null;
	private EventClass hsEvent = null;
	private SettingVo settingVo = null;
	
	/**
	 * Request parameters keyed by k-codes; a value may be a single String or a String[], as the
	 * k44 handling in Run shows.
	 */
	private HashMap<String, Object> hmParameter = null;
	
	/**
	 * Only stores the references; nothing is read or checked until Run is called.
	 */
	public IntegratedOpenRequest ( HttpServletRequest pRequest, HttpServletResponse pResponse, ServletContext pApplication, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter ) {
		this.hsRequest = pRequest;
		this.hsResponse = pResponse;
		this.hsEvent = pEvent;
		this.scApplication = pApplication;
		this.settingVo = pSettingVo;
		this.hmParameter = pParameter;
	}
	
	/**
	 * Closes every non-null stream from index pStart to the end, ignoring close failures so one
	 * bad stream does not stop the rest. With a three-element array and pStart 1, indices 1 and 2
	 * are closed and index 0 is left open for sending.
	 */
	private static void closeStreams( InputStream[] pStream, int pStart ) {
		for ( int j = pStart; j < pStream.length; j++ ) {
			if ( pStream[j] != null ) {
				try {
					pStream[j].close();
				} catch ( Exception e ) {
				}
			}
		}
	}
	
	/**
	 * Runs the steps in a fixed order: before-download hook, path resolution, execute-download
	 * hook, validation, sending, after-download hook. A failing step sets the status and returns
	 * at once, so the later hooks do not run.
	 */
	public String Run() throws Exception {
		// These three reads sit outside the try, so an exception from getParameterValue propagates
		// from Run instead of becoming a 500.
		String[] k30_aryFileVirtualPath = getParameterValue( hmParameter, "k30" );
		String[] k31_aryFileName = getParameterValue( hmParameter, "k31" );
		String[] k21_aryCustomValue = getParameterValue( hmParameter, "k21" );
		try {
			// When NTLM use is on, every existence check below builds a jcifs SmbFile with this
			// authentication; otherwise a java.io.File is used.
			boolean bNtlmUse = settingVo.getNtlmUse();
			jcifs.smb.NtlmPasswordAuthentication ntlmAuth = settingVo.getNtlmAuth();
			String[] aryReturnValue;
			int i;
			// The count comes from the original k30 array; a null array throws here and ends in
			// the outer catch with a 500 and a "FilePath - NULL" log entry.
			int iFileCount = k30_aryFileVirtualPath.length;
			
			// Either of these two flags, set from the before-download hook's results, skips the
			// whole path resolution loop.
			boolean bIsStreamDownload = false;
			boolean bIsStreamLengthSetting = false;
			long[] lDownloadFileStreamLength;
			InputStream[] aryDownloadFileStream;
			
			CustomError objCustomError = null;
			
			String k43_strDirectDownload = (String)hmParameter.get( "k43" );
			
			// k44 may arrive as one String or as a String[]; both forms are gathered into a list
			// and then an array, so a single string becomes a one-element array.
			ArrayList<String> k44_alHttpHeader = new ArrayList<String>();
	        if ( hmParameter.get( "k44" ) != null ) {
                if ( ( hmParameter.get( "k44" ) instanceof String ) == false ) {
                    String[] strHttpHeader = (String[])hmParameter.get( "k44" );
                    int iHttpHeaderLength = strHttpHeader.length;
                    for ( i = 0; i < iHttpHeaderLength; i++ ) {
                    	k44_alHttpHeader.add( strHttpHeader[i] );
                    }
                } else {
                    k44_alHttpHeader.add( (String)hmParameter.get( "k44" ) );
                }
	        }
			
	        String[] k44_strHttpHeader = k44_alHttpHeader.toArray( new String[k44_alHttpHeader.size()] );
	        
			// Before Event
			if ( this.hsEvent != null ) {
				try {
					EventVo eventVo = new EventVo();
					eventVo.setUpload( settingVo.getUpload() );
					eventVo.setRequest( this.hsRequest );
					eventVo.setResponse( this.hsResponse );
					eventVo.setDownloadFilePath( k30_aryFileVirtualPath );
					eventVo.setDownloadFileName( k31_aryFileName );
					eventVo.setDownloadCustomValue( k21_aryCustomValue );
					eventVo.setCustomObject( settingVo.getCustomObject() );
						
					this.hsEvent.beforeDownloadEventExec( eventVo );

					// The hook may replace the path array; every later step uses whatever array it
					// returns.
					k30_aryFileVirtualPath = eventVo.getDownloadFilePath();
					boolean bPathDecrypt = eventVo.getPathDecrypt();
					// Decryption overwrites the entries in place, in the array the hook returned.
					if ( bPathDecrypt ) {
						int aryFileVirtualPathLength = k30_aryFileVirtualPath.length;
						for ( i = 0; i < aryFileVirtualPathLength; i++ ) {
							k30_aryFileVirtualPath[ i ] = RAONKHandler.getDecryptString( k30_aryFileVirtualPath[ i ] );
						}
					}
					// The custom error is only recorded here; it is acted on after the try block,
					// once the zip password, headers and stream data below have been read.
					objCustomError = eventVo.getCustomError();
					
					// Zip Password
					String strZipFilePassword = eventVo.getZipFilePassword();
					// A non-empty password from the hook overrides the configured zip password in
					// the shared settings.
					if ( !RaonUtils.getNullOrEmpty( strZipFilePassword ) ) {
						settingVo.setZipFilePassword( strZipFilePassword );
					}
					// HTTP Response Header
					HashMap hmAddHttpHeader = eventVo.getAddHttpHeader();
					if ( hmAddHttpHeader != null ) {
						settingVo.setAddHttpHeader( hmAddHttpHeader );
					}
					
					lDownloadFileStreamLength = eventVo.getDownloadFileStreamLength();
					// Stream-length mode needs exactly one length per file: two files with two
					// lengths set it, two files with one length do not.
					if ( lDownloadFileStreamLength != null && iFileCount == lDownloadFileStreamLength.length ) {
						bIsStreamLengthSetting = true;
					}
					
					aryDownloadFileStream = eventVo.getDownloadFileStream();
					// Without matching lengths, exactly one hook stream switches to stream
					// download; that stream is closed here, so only the flag survives and any
					// stream actually sent comes from the execute-download hook.
					if ( bIsStreamLengthSetting == false ) {
						if ( aryDownloadFileStream != null && aryDownloadFileStream.length == 1 ) {
							bIsStreamDownload = true;
							for ( i = 0; i < aryDownloadFileStream.length; i++ ) {
								aryDownloadFileStream[i].close();
							}
						}
					}	
				} catch (Exception ex) {
					// Any exception thrown by the hook or while reading its results ends the
					// request with a 500.
					logExec(this.hsEvent, settingVo, "ERROR", "beforeDownloadEvent Exception : " + ex.toString());
					
					hsResponse.setStatus(500);
					return "";
				}
			}
			
			// A hook-reported error stops the download before any path is resolved; its code and
			// message are only logged.
			if ( objCustomError != null ) {
				String sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
				
				logExec(this.hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);
				
				hsResponse.setStatus(500);
				return "";
			}
			
			// Resolves each path in turn, trying a physical path, then a virtual path, then an
			// external URL, and stores the result back into k30.
			if ( bIsStreamLengthSetting == false && bIsStreamDownload == false ) {
				for ( i = 0; i < iFileCount; i++ ) {
					String strFilePath = k30_aryFileVirtualPath[i];
					boolean bFileCheck = false;
					
					String strDownloadRootPath = settingVo.getDownloadRootPath();
					
					String strScheme = hsRequest.getScheme();
					String strServerName = hsRequest.getServerName();
					String strServerPort = Integer.toString( hsRequest.getServerPort() );
					
					String strDomain;
					int iSlashIndex;
					
					strDomain = strScheme + "://" + strServerName;
					
					if ( strScheme.equals( "http" ) == false || strServerPort.equals( "" ) == true || strServerPort.equals( "80" ) == false ) {
						if ( strScheme.equals( "https" ) == false || strServerPort.equals( "" ) == true || strServerPort.equals( "443" ) == false ) {
							strDomain += ":" + strServerPort;	
						}
					}
					logExec(this.hsEvent, settingVo, "INFO", "strDomain : " + strDomain );
					logExec(this.hsEvent, settingVo, "INFO", "strFilePath : " + strFilePath );
					
					// Check Mechanism ( 1. Physicalpath -> 2. Virtualpath -> 3. Outsidepath )
					String strMakeFilePath = "";
					// The physical lookup runs only when k43 is empty and the path is non-empty
					// and does not start with "http".
					if ( RaonUtils.getNullOrEmpty( k43_strDirectDownload ) == true &&
						 strFilePath.startsWith( "http" ) == false && strFilePath.equals( "" ) == false ) {					
						
						// k43_strDirectDownload - Download as physical path ( Not Set )
						// ==============================================================================
						// Check if the server file exists ( first alternative )
						// ==============================================================================
						logExec(this.hsEvent, settingVo, "INFO", "physicalpath Check start" );
						
						// Root and path are joined as plain strings with no separator added, so
						// root "/data" and path "/a/b.txt" give "/data/a/b.txt".
						strMakeFilePath = strDownloadRootPath + strFilePath;
						logExec(this.hsEvent, settingVo, "INFO", "strFilePath(After) : " + strMakeFilePath );
						
						if ( bNtlmUse == true ) {
							jcifs.smb.SmbFile file = new jcifs.smb.SmbFile(strMakeFilePath, ntlmAuth);
							if ( RaonFileUtils.getExist(file) == true ) {
								bFileCheck = true;
								// On a hit the path becomes the full physical path, and the later
								// lookups are skipped.
								strFilePath = strMakeFilePath;
							}
						} else {
							File file = new File(strMakeFilePath);
							if ( RaonFileUtils.getExist(file) == true ) {
								bFileCheck = true;
								strFilePath = strMakeFilePath;
							}
						}
						
						if ( bFileCheck == false ) {
							logExec(this.hsEvent, settingVo, "INFO", "Not found file of physicalpath on server" );
						}
					}
				
					if ( bFileCheck == false ) {
						// Unlike the physical step, URLs are accepted here; their scheme and host
						// are stripped to leave a server-relative path.
						if ( RaonUtils.getNullOrEmpty( k43_strDirectDownload ) == true &&
							 strFilePath.equals( "" ) == false ) {
							
							// k43_strDirectDownload - Download as virtual path ( Not Set )
							// ==============================================================================
							// Check if the server file exists ( second alternative )
							// ==============================================================================
							logExec(this.hsEvent, settingVo, "INFO", "virtualpath Check start" );
							
							strMakeFilePath = strFilePath.replaceFirst( "http://", "" );						
							strMakeFilePath = strMakeFilePath.replaceFirst( "https://", "" );
							
							iSlashIndex = strMakeFilePath.indexOf( "/" );
							if ( iSlashIndex > -1 ) {
								strMakeFilePath = strMakeFilePath.substring( iSlashIndex );
							}
							
							// Context Level check
							String strMakeContextpath = "";
							
							// The context path gets a leading slash and loses a trailing one, then
							// is removed from the front of the path: "ctx/" becomes "/ctx", and
							// "/ctx/a.txt" becomes "/a.txt".
							String strContextPath = settingVo.getContextPath();
							if ( !RaonUtils.getNullOrEmpty( strContextPath ) ) {
								logExec(this.hsEvent, settingVo, "INFO", "strFilePath(Context Path-Y-Pre) : " + strMakeFilePath );
								
								if ( strContextPath.indexOf( "/" ) == 0 ) {
									strMakeContextpath = strContextPath;									
								} else {
									strMakeContextpath = "/" + strContextPath;
								}
								
								if ( strContextPath.lastIndexOf( "/" ) == ( strContextPath.length() - 1 ) ) {
									strMakeContextpath = strMakeContextpath.substring( 0, strMakeContextpath.length() - 1 );
								}
								
								if ( strMakeFilePath.startsWith( strMakeContextpath ) ) {
									strMakeFilePath = strMakeFilePath.substring( strMakeContextpath.length() );
								}
								
								logExec(this.hsEvent, settingVo, "INFO", "strFilePath(Context Path-Y-After) : " + strMakeFilePath );
							} else {
								logExec(this.hsEvent, settingVo, "INFO", "strFilePath(After) : " + strMakeFilePath );
							}
							
							// Resolve to the real path on the server
							strMakeFilePath = hsRequest.getSession().getServletContext().getRealPath( strDownloadRootPath + strMakeFilePath );
							
							logExec(this.hsEvent, settingVo, "INFO", "strFilePath(Final) : " + strMakeFilePath );
							
							// getRealPath returns null when the container cannot map the path to a
							// file system location, so the existence check is skipped in that
							// case.
							if ( RaonUtils.getNullOrEmpty( strMakeFilePath ) == false ) {
								if ( bNtlmUse == true ) {								
									jcifs.smb.SmbFile file = new jcifs.smb.SmbFile( strMakeFilePath, ntlmAuth );
									if ( RaonFileUtils.getExist( file ) == true ) {
										bFileCheck = true;
										strFilePath = strMakeFilePath;
									}
								} else {
									File file = new File( strMakeFilePath );
									if ( RaonFileUtils.getExist( file ) == true ) {
										bFileCheck = true;
										strFilePath = strMakeFilePath;
									}
								}
							}
							
							if ( bFileCheck == false ) {
								logExec(this.hsEvent, settingVo, "INFO", "Not found file of virtualpath on server" );
							}
						}
						
						if ( bFileCheck == false ) {
							String strReturnValue = "";
							
							// With external download off, or an empty path, strReturnValue stays
							// empty and the file is treated as missing below.
							if ( settingVo.getUseExternalDownload() == true && 
								 strFilePath.equals( "" ) == false ) {
								
								// ==============================================================================
								// Check if the file exists as an external web file ( third alternative )
								// ==============================================================================
								logExec(this.hsEvent, settingVo, "INFO", "outsidepath Check start" );
								
								try {
									// A path that is not a URL is rebuilt as one on this server
									// from its first slash onward, so "/files/a.txt" becomes
									// strDomain + "/files/a.txt" and "a.txt" becomes strDomain +
									// "/a.txt".
									if ( strFilePath.startsWith( "http" ) == false ) {
										iSlashIndex = strFilePath.indexOf( "/" );
										if ( iSlashIndex > -1 ) {
											strFilePath = strDomain + strFilePath.substring( iSlashIndex );
										} else {
											strFilePath = strDomain + "/" + strFilePath;
										}
									}
									
									if ( strFilePath.startsWith( "http" ) == true ) {
										// A non-empty message from the allowed-URL check ends the
										// request with a 500 before checkExternalWebFile is
										// called.
										String strAllowExternalDownloadUrlCheckReturnValue = allowExternalDownloadUrlCheck( this.hsEvent, settingVo, strFilePath, strDomain, k43_strDirectDownload );
										
										if ( !RaonUtils.getNullOrEmpty( strAllowExternalDownloadUrlCheckReturnValue ) ) {
											
											hsResponse.setStatus(500);
											return "";
										}
										
										// A non-empty result holds the path and the length
										// separated by StaticVariables.strVertical; it is split
										// below.
										strReturnValue = checkExternalWebFile( this.hsEvent, strFilePath, hsRequest, settingVo, k44_strHttpHeader );										
									}									
									
									logExec(this.hsEvent, settingVo, "INFO", "strFilePath(After) : " + strFilePath );
		
								} catch (Exception ex) {
									// Errors in this step are treated like a file not found rather
									// than failing the request.
									strReturnValue = "";
									logExec(this.hsEvent, settingVo, "ERROR", "External Web File Error : " + ex.toString() );
								}
							}
							
							if ( RaonUtils.getNullOrEmpty( strReturnValue ) == true ) {
								boolean bZipFailFileAllow = settingVo.getZipFailFileAllow();
								// A missing file fails with 404 when there is only one file or the
								// zip-fail allowance is off; with three files and the allowance
								// on, the missing entry becomes "" and the loop continues.
								if ( iFileCount <= 1 || bZipFailFileAllow == false ) {
									logExec(this.hsEvent, settingVo, "ERROR", "File to download does not exist - FilePath : " + strFilePath );
									
									hsResponse.setStatus(404);
									return "";
									
								} else {
									strFilePath = "";
								}
								
							} else {
								// The parsed length is not kept; a non-numeric length, or a result
								// without the separator, throws outside the inner try and ends in
								// the outer catch with a 500.
								aryReturnValue = strReturnValue.split( StaticVariables.strVertical );
								strFilePath = aryReturnValue[0];			// Real path
								Long.parseLong( aryReturnValue[1] );	// Length
							}	
						}
					}
					
					// The resolved path, or "" for a tolerated missing file, replaces the input so
					// the later checks and the send step see it.
					k30_aryFileVirtualPath[i] = strFilePath;
				}
			}
			logExec(this.hsEvent, settingVo, "INFO", "File Prepare OK");
			
			// Both arrays are indexed by file; slots left null mean sending by path instead of by
			// stream.
			InputStream[] aryFileStream = new InputStream[iFileCount];
			String[] aryFileStreamLength = new String[iFileCount];
			boolean bDownloadFileStreamSkip = true;			
			
			// Reset so that only the execute-download hook's error is checked below.
			objCustomError = null;
			
			// executeDownloadEvent
			if ( this.hsEvent != null) {
				try {
					EventVo eventVo = new EventVo();
					eventVo.setRequest( this.hsRequest );
					eventVo.setResponse( this.hsResponse );
					eventVo.setDownloadFilePath( k30_aryFileVirtualPath );
					eventVo.setDownloadCustomValue( k21_aryCustomValue );
					eventVo.setCustomObject( settingVo.getCustomObject() );
					this.hsEvent.executeDownloadEventExec( eventVo );
					
					objCustomError = eventVo.getCustomError();
					
					aryDownloadFileStream = eventVo.getDownloadFileStream();
					if ( aryDownloadFileStream != null && aryDownloadFileStream.length > 0 ) {
						// At most iFileCount streams are copied: with two files and three hook
						// streams, the third is not taken.
						for ( i = 0; i < Math.min( iFileCount, aryDownloadFileStream.length ); i++ ) {
							aryFileStream[i] = aryDownloadFileStream[i];							
						}						
					}
					
					long[] aryDownloadFileStreamLength = eventVo.getDownloadFileStreamLength();
					if ( aryDownloadFileStreamLength != null && aryDownloadFileStreamLength.length > 0 ) {
						for ( i = 0; i < Math.min( iFileCount, aryDownloadFileStreamLength.length ); i++ ) {
							// Lengths are kept as strings because sendFileToClient receives them
							// in that form.
							aryFileStreamLength[i] = Long.toString( aryDownloadFileStreamLength[i] );							
						}						
					}
					
					bDownloadFileStreamSkip = eventVo.getDownloadFileStreamSkip();
					// On a hook error all copied streams are closed here, since the request
					// returns below without sending any.
					if ( objCustomError != null ) {
						closeStreams( aryFileStream, 0 );
					}
					
					// Zip Password
					String strZipFilePassword = eventVo.getZipFilePassword();
					if ( !RaonUtils.getNullOrEmpty( strZipFilePassword ) ) {
						settingVo.setZipFilePassword( strZipFilePassword );
					}
					// HTTP Response Header
					HashMap hmAddHttpHeader = eventVo.getAddHttpHeader();
					if ( hmAddHttpHeader != null ) {
						settingVo.setAddHttpHeader( hmAddHttpHeader );
					}					
					// The hook's custom object replaces the one in the shared settings, so sending
					// and the after-download hook see its version.
					settingVo.setCustomObject( eventVo.getCustomObject() );
					
				} catch (Exception ex) {
					logExec(this.hsEvent, settingVo, "ERROR", "executeDownloadEvent Exception : " + ex.toString());
					
					hsResponse.setStatus(500);
					return "";
				}
			}
			
			if ( objCustomError != null ) {
				String sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
				
				logExec(this.hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);
				
				hsResponse.setStatus(500);
				return "";
			}
			
			// Only the first stream is ever sent, so the rest are closed here; the first stays
			// open for sendFileToClient.
			closeStreams( aryFileStream, 1 );
			// Validation runs only when no stream was supplied, and it checks every file although
			// only the first is sent.
			if ( aryFileStream[0] == null ) {
				for ( i = 0; i < iFileCount; i++ ) {
					// Local paths pass the path, extension and directory checks; URLs, and every
					// path when k43 is set, go through the external URL check instead.
					if ( RaonUtils.getNullOrEmpty( k43_strDirectDownload ) == true &&
						 k30_aryFileVirtualPath[i].startsWith( "http" ) == false ) {
						// Check if the file path is available
						String strCheckFilePathReturnValue = checkFilePath( this.hsEvent, settingVo, k30_aryFileVirtualPath[i] );
						
						// Each check returns a message when it rejects the path; any non-empty
						// message ends the request with a 500.
						if ( !RaonUtils.getNullOrEmpty( strCheckFilePathReturnValue ) ) {
							
							hsResponse.setStatus(500);
							return "";
						}
						
						String strCheckDownloadFileExtensionReturnValue = checkDownloadFileExtension( this.hsEvent, settingVo, k30_aryFileVirtualPath[i] );
						if ( !RaonUtils.getNullOrEmpty( strCheckDownloadFileExtensionReturnValue ) ) {
		
							hsResponse.setStatus(500);
							return "";
						}
						
						// Check file directory path violation
						String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck( this.hsEvent, settingVo, k30_aryFileVirtualPath[i], "D" );
						if ( !RaonUtils.getNullOrEmpty( strAllowDirectoryPathCheckReturnValue ) ) {
		
							hsResponse.setStatus(500);
							return "";
						}
						
					} else {
						// With external download disabled, a URL or a k43 path cannot be served
						// and fails with 404.
						if ( settingVo.getUseExternalDownload() == false ) {
							logExec(this.hsEvent, settingVo, "ERROR", "File to download does not exist - FilePath : " + k30_aryFileVirtualPath[i] );
							
							hsResponse.setStatus(404);
							return "";								
						}
						
						// The domain is rebuilt with the same default-port rule as in the
						// resolution loop.
						String strScheme = hsRequest.getScheme();
						String strServerName = hsRequest.getServerName();
						String strServerPort = Integer.toString( hsRequest.getServerPort() );
						
						String strDomain;
						
						strDomain = strScheme + "://" + strServerName;
						
						if ( strScheme.equals( "http" ) == false || strServerPort.equals( "" ) == true || strServerPort.equals( "80" ) == false ) {
							if ( strScheme.equals( "https" ) == false || strServerPort.equals( "" ) == true || strServerPort.equals( "443" ) == false ) {
								strDomain = strDomain + ":" + strServerPort;
							}
						}
						logExec(this.hsEvent, settingVo, "INFO", "strDomain : " + strDomain );
						
						String strAllowExternalDownloadUrlCheckReturnValue = allowExternalDownloadUrlCheck( this.hsEvent, settingVo, k30_aryFileVirtualPath[i], strDomain, k43_strDirectDownload );
						
						if ( !RaonUtils.getNullOrEmpty( strAllowExternalDownloadUrlCheckReturnValue ) ) {
							
							hsResponse.setStatus(500);
							return "";
						}
					}						
				}
			}
			
			// The cast expects k31 to be held as a single String or absent; a String[] here throws
			// and ends in the outer catch.
			String k31_strFileOriginalName = (String)hmParameter.get( "k31" );										// Original file name
			
			// No original file name: generate a unique one with the file's extension
			if ( RaonUtils.getNullOrEmpty( k31_strFileOriginalName ) == true ) {
	    		// The name is the unique key followed directly by getFileExtensionEx's result for
	    		// the first path.
	    		String strFileExtEx = RaonUtils.getFileExtensionEx( k30_aryFileVirtualPath[0] );
				k31_strFileOriginalName = RaonUtils.generateUniqueKey( false, true ) + strFileExtEx;
			} else {
				// A supplied name is passed through getHeaderFileName with the request and
				// settings before use.
				k31_strFileOriginalName = getHeaderFileName(this.hsRequest, settingVo, k31_strFileOriginalName);
			}
			logExec(this.hsEvent, settingVo, "INFO", "headerFileName : " + k31_strFileOriginalName);
			
			if ( aryFileStream[0] == null ) {
				// A last existence check on the first path only; URL paths and requests with k43
				// set skip it and go straight to sending.
				if ( RaonUtils.getNullOrEmpty( k43_strDirectDownload ) == true && k30_aryFileVirtualPath[0].startsWith( "http" ) == false ) {
					// Check if the file exists
					boolean bFileExists = false;
					if ( bNtlmUse == true ) {
						jcifs.smb.SmbFile file = new jcifs.smb.SmbFile( k30_aryFileVirtualPath[0], ntlmAuth );
						if ( RaonFileUtils.getExist( file ) == true ) {
							bFileExists = true;
						}
					} else {
						File file = new File( k30_aryFileVirtualPath[0] );
						if ( RaonFileUtils.getExist( file ) == true ) {
							bFileExists = true;
						}
					}
	
					if ( bFileExists == false ) {
						logExec(this.hsEvent, settingVo, "ERROR", "File to download does not exist - FilePath : " + k30_aryFileVirtualPath[0] );
						
						this.hsResponse.setStatus(404);
						return "";
					}
				}
				
				// Sends by path with the gathered k44 headers; the custom value is the first k21
				// entry, or "" when k21 is null.
				sendFileToClient(hsRequest, hsResponse, scApplication, settingVo, hmParameter, k30_aryFileVirtualPath[0], null,
						k21_aryCustomValue == null ? "" : k21_aryCustomValue[0], k31_strFileOriginalName, true, null, bDownloadFileStreamSkip, this.hsEvent, k44_strHttpHeader);
			} else {
				// Sends the first hook stream with its length string; no k44 headers are passed in
				// this branch.
				sendFileToClient(hsRequest, hsResponse, scApplication, settingVo, hmParameter, null, aryFileStream[0],
						k21_aryCustomValue == null ? "" : k21_aryCustomValue[0], k31_strFileOriginalName, true, aryFileStreamLength[0], bDownloadFileStreamSkip, this.hsEvent, null);
			}
			logExec(this.hsEvent, settingVo, "INFO", "File download OK");
			
			String strResultMessage = "";
			objCustomError = null;
			
			// Complete Event
			if ( this.hsEvent != null ) {
				try {
					EventVo parameterVo = new EventVo();
					
					parameterVo.setUpload( settingVo.getUpload() );
					parameterVo.setRequest( this.hsRequest );
					parameterVo.setResponse( this.hsResponse );
					parameterVo.setDownloadFilePath( k30_aryFileVirtualPath );
					parameterVo.setDownloadFileName( k31_aryFileName );
					parameterVo.setDownloadCustomValue( k21_aryCustomValue );
					parameterVo.setCustomObject( settingVo.getCustomObject() );
						
					// Runs after the file has been sent; an error or exception here still sets a
					// 500 status.
					this.hsEvent.afterDownloadEventExec( parameterVo );
					
					objCustomError = parameterVo.getCustomError();
	
				} catch (Exception ex) {
					logExec(this.hsEvent, settingVo, "ERROR", "afterDownloadEvent Exception : " + ex.toString());
					
					hsResponse.setStatus(500);
					return "";
				}
			}
			
			if ( objCustomError != null ) {
				strResultMessage = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
				
				logExec(this.hsEvent, settingVo, "ERROR", "Custom Error : " + strResultMessage);
				
				hsResponse.setStatus(500);
				return "";
			}
		} 
		catch (Exception ex) {
			// Collects up to three top stack frames, written from frame 2 down to frame 0 and
			// separated by spaces, so with three or more frames the log ends with frame 0, where
			// the exception was thrown.
			StackTraceElement[] stackFrame = ex.getStackTrace();
			
			String strAddClassInfo = "";
			if (stackFrame.length > 2) {
				strAddClassInfo += stackFrame[2].getClassName() + " " + stackFrame[2].getMethodName() + " line:" + stackFrame[2].getLineNumber();
			}
			if (stackFrame.length > 1) {
				if (!strAddClassInfo.equals("")) {
					strAddClassInfo += " ";
				}
				strAddClassInfo += stackFrame[1].getClassName() + " " + stackFrame[1].getMethodName() + " line:" + stackFrame[1].getLineNumber();
			}
			if (stackFrame.length > 0) {
				if (!strAddClassInfo.equals("")) {
					strAddClassInfo += " ";
				}
				strAddClassInfo += stackFrame[0].getClassName() + " " + stackFrame[0].getMethodName() + " line:" + stackFrame[0].getLineNumber();
			}
						
			// The logged path list is the current k30 array, so it shows resolved paths when the
			// failure came after resolution.
			if ( k30_aryFileVirtualPath != null ) {
				logExec(this.hsEvent, settingVo, "ERROR", "Integrated Open Request Error - " + strAddClassInfo + " - " + ex.toString() + " : FilePath - " + Arrays.toString(k30_aryFileVirtualPath));
			} else {
				logExec(this.hsEvent, settingVo, "ERROR", "Integrated Open Error - " + strAddClassInfo + " - " + ex.toString() + " : FilePath - NULL");
			}
			
			hsResponse.setStatus(500);
			return "";
		}
		
		// Success also returns an empty string; the caller can only tell outcomes apart by the
		// response status.
		return "";
	}
}
