/*
 * Runs the preparation step of an upload. It checks the request, settles a temporary folder keyed
 * by the k12 GUID, and decides whether an earlier upload for that GUID can resume or must be
 * discarded. It then resolves and checks the target location and creates the target file at the
 * declared size from k13. Run is the only entry point. It reads the servlet objects, event
 * handler, settings and parameter map that the constructor stored, and in the pocTest case it
 * rewrites some of those parameters. Each file operation goes through either java.io or jcifs SMB
 * with NTLM, depending on settingVo.getNtlmUse(). Each result is "[OK]" or "[FAIL]" followed by
 * getEncryptStringCommon output built from strVertical-joined fields or a "code|message" pair.
 */
package com.galvilio.kupload.upload;

import com.galvilio.kupload.common.CustomError;
import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.EventVo;
import com.galvilio.kupload.util.RaonFileUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

/**
 * Extends CommonUtils so that Run can call the unqualified helpers it uses, such as logExec,
 * getEncryptStringCommon, fileLocationInfoReadWrite, getFileLocationInfo, shareValueInfoReadWrite
 * and the check methods.
 */
public class PrepareRequest extends CommonUtils
{
	/**
	 * Only the constructor sets the five fields, and Run reads them. hmParameter is the one Run
	 * also changes, in place, in the pocTest branch.
	 */
	private HttpServletRequest hsRequest = null;
	private HttpServletResponse hsResponse = null;
	private EventClass hsEvent = null;
	private SettingVo settingVo = null;
	private HashMap<String, Object> hmParameter = null;
	
	
	/**
	 * Stores references only and does no checking, so all validation happens in Run. Run later
	 * calls hmParameter.get, settingVo getters and hsRequest.getHeader on these references without
	 * null checks, apart from hsEvent.
	 */
	public PrepareRequest(HttpServletRequest pRequest, HttpServletResponse pResponse, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter)
	{
		hsRequest = pRequest;
		hsResponse = pResponse;
		hsEvent = pEvent;
		settingVo = pSettingVo;
		hmParameter = pParameter;
	}
	
	/**
	 * Accepts a name only if it is a single path segment: non-empty, with no '/', '\' or NUL, and
	 * not "." or "..". For example "abc123" passes, while "a/b", "..", "" and null fail. Run uses
	 * this on the GUID before joining it into the temp folder path.
	 */
	private static boolean isPlainFolderName(String strName)
	{
		return !RaonUtils.getNullOrEmpty(strName) && strName.indexOf('/') < 0 && strName.indexOf('\\') < 0
				&& strName.indexOf('\0') < 0 && !strName.equals(".") && !strName.equals("..");
	}
	
	/**
	 * Returns a response string and never throws for the checks it performs. Each failure becomes
	 * "[FAIL]" plus an encrypted "code|message", and any unexpected exception is turned into code
	 * 500 by the outer catch. Each success is "[OK]" plus encrypted fields joined by
	 * StaticVariables.strVertical.
	 */
	public String Run() throws Exception
	{
		try
		{
			//request validation start
			String krv_strRequestValidation = (String)hmParameter.get("krv");
			// A non-empty krv value is checked against the agent and time rules below. An absent
			// or empty one is rejected only when forced request validation is switched on (402).
			if (! RaonUtils.getNullOrEmpty(krv_strRequestValidation))
			{			
				// The User-Agent header is read here but is used only by the "agent" runtime check
				// and in its log line.
				String strUserAgent = hsRequest.getHeader("User-Agent");			
				//request validation1. UserAgent Check
				if (settingVo.getRuntimes().equals("agent"))
				{
					// Upper-casing first makes the prefix test case-insensitive. The header must
					// begin with the expected token, so a missing header or one that holds the
					// token anywhere other than position 0 fails with 400.
					if (RaonUtils.getNullOrEmpty(strUserAgent) || !(strUserAgent.toUpperCase().indexOf("RAONKDEXT5") == 0))
					{
						logExec(hsEvent, settingVo, "ERROR", "UserAgent Check - strUserAgent : " + strUserAgent+ " , strRequestValidation : "+krv_strRequestValidation);
						return	"[FAIL]" + getEncryptStringCommon("400|Upload request validation failed", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);  // 400:request validation check fail
					}	
				}	
					
				//request validation2: Time Check				
				String strNowDate = CommonUtils.getDateUTC();				
				// Both sides are parsed as long and compared numerically. krv must not be earlier
				// than the current UTC value: for example, krv 1000 against a current 1001 fails
				// with 401, while equal values pass. A non-numeric krv throws
				// NumberFormatException and ends in the outer catch as 500.
				if (Long.parseLong(krv_strRequestValidation) < Long.parseLong(strNowDate))
				{
					logExec(hsEvent, settingVo, "ERROR", "Request Validation Check - strRequestValidation : " + krv_strRequestValidation  + " , strNowDate : "+ strNowDate);
					return	"[FAIL]" + getEncryptStringCommon("401|Upload request validation failed", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);  // 401:time check fail
				}
			}
			else
			{
				if (settingVo.getUseForceRequestValidation())
				{
					logExec(hsEvent, settingVo, "ERROR", "Request Validation Server Force - strRequestValidation : " + krv_strRequestValidation);
					return	"[FAIL]" + getEncryptStringCommon("402|Upload request validation failed", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);  //:402 request validation check fail
				}
			}
			
			//request validation End

            String strPathChar = StaticVariables.strPathChar;
			// Settings are read once into locals. bNtlmUse then chooses the SMB or local branch at
			// every later file step, and ntlmAuth is passed to each SmbFile created.
			boolean 						bNtlmUse 		= settingVo.getNtlmUse(); 
			NtlmPasswordAuthentication 		ntlmAuth 		= settingVo.getNtlmAuth(); 
            String strTempPath = settingVo.getTempPath();
            boolean useShareValue = settingVo.getUseShareValue();
            String strShareValue = "";
                    // k14 is only passed through: to the event objects, to the location record
                    // written with the target path, and to the extension re-add when extensions
                    // are stripped.
                    String k14_strOriginalFileName = (String)hmParameter.get("k14");
                    
                    //pocTest 업로드 value를 보내기 위한 파라미터 업데이트
                    if ( !RaonUtils.getNullOrEmpty(settingVo.getPocTestParameterName()) && hmParameter.containsKey(settingVo.getPocTestParameterName())  && !RaonUtils.getNullOrEmpty(hmParameter.get(settingVo.getPocTestParameterName())) )
                    {
                        hmParameter.remove("k05");
                        hmParameter.put("k05", "0");
                        
                        hmParameter.remove("k11");
                        hmParameter.put("k11", "0");
                        
                        hmParameter.remove("k12");
                        hmParameter.put("k12" , (String)hmParameter.get(settingVo.getPocTestParameterName())); //Guid
                        
                        hmParameter.remove("k15");
                        hmParameter.put("k15" ,"GUID"); //Guid사용 유무
                    }

                    String k12_strGuid = (String)hmParameter.get("k12");

                    // The GUID is joined directly into the temp folder path, so it is limited to
                    // one plain segment before any path is built. A null k12 also lands here and
                    // fails with 500.
                    if (!isPlainFolderName(k12_strGuid))
                    {
                        logExec(hsEvent, settingVo, "ERROR", "Invalid guid - Guid : " + k12_strGuid);
                        return "[FAIL]" + getEncryptStringCommon("500|Invalid guid", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);
                    }

                    // Keeps the GUID as received. Collision suffixes are always built from this
                    // base rather than stacked on each other, and the final response compares
                    // against it to tell whether a new GUID was issued.
                    String strPreviousGuid = k12_strGuid;                    
                    //임시 폴더 경로
                    String strTempFolder = (strTempPath + strPathChar + k12_strGuid + strPathChar);             
                    
                    String k05_strResumeMode = (String)hmParameter.get("k05");                 
                    String k11_strResumeFlag = (String)hmParameter.get("k11");
                    String k20_strFileIndex = (String)hmParameter.get("k20");
                    String k21_strCustomValue = (String)hmParameter.get("k21");
                    // A missing k21 becomes an empty string so that the event handlers always
                    // receive a non-null custom value.
                    if (k21_strCustomValue == null)
                    {
                    	k21_strCustomValue = "";
                    }   
                   
                    //이어올리기가 아닌 경우 임시 폴더 존재시 새로운 Guid을 발급하여 신규 폴더로 만듬.
                    if (!k05_strResumeMode.equals("1") || (RaonUtils.getNullOrEmpty(k11_strResumeFlag) || !k11_strResumeFlag.equals("1")) )
                    {
                    	SmbFile sfTempFolder;
                    	File   fTempFolder;
                        if (bNtlmUse)
                        {
                        	// For SMB the temp folder is a jcifs SmbFile opened with the NTLM
                        	// credentials. Existence is checked through RaonFileUtils in the same
                        	// way as for local files.
                        	sfTempFolder = new SmbFile(strTempFolder, ntlmAuth);
                        	
                            // Loops until an unused folder name is found. Each try takes the next
                            // value of the shared static counter, so the counter keeps rising
                            // across requests and the same suffix is never offered twice by this
                            // loop.
                            while (RaonFileUtils.getExist(sfTempFolder))
                            {
                            	// The candidate is the original GUID, an underscore and the
                            	// counter value passed through paddingLeft with "0" and 12. The
                            	// counter is incremented only after it has been read, so the next
                            	// collision gets the next value.
                            	k12_strGuid = strPreviousGuid + "_" + paddingLeft(Long.toString(StaticVariables.lGuidAdditionNumber),"0",12,-1);
                                StaticVariables.lGuidAdditionNumber = StaticVariables.lGuidAdditionNumber + 1;
                                strTempFolder = (strTempPath + strPathChar + k12_strGuid + strPathChar);
                                sfTempFolder = new SmbFile(strTempFolder, ntlmAuth);
                            }
                        }
                        else
                        {
                        	// This is the local-disk version of the SMB loop above and uses the
                        	// same naming and counter.
                        	fTempFolder = new File(strTempFolder);
                            while (RaonFileUtils.getExist(fTempFolder))
                            {
                            	k12_strGuid = strPreviousGuid + "_" + paddingLeft(Long.toString(StaticVariables.lGuidAdditionNumber),"0",12,-1);
                                StaticVariables.lGuidAdditionNumber = StaticVariables.lGuidAdditionNumber + 1;
                                strTempFolder = (strTempPath + strPathChar + k12_strGuid + strPathChar);
                                fTempFolder = new File(strTempFolder);
                            }
                        }
                    }
                    
                    // The working temp folder path comes from getTempFolder for the GUID that was
                    // finally chosen, which may be renamed. A separator is added so that file
                    // names can be appended directly.
                    strTempFolder = getTempFolder(hsEvent, settingVo, strTempPath, k12_strGuid) + strPathChar;                    
                    //임시 폴더 경로 설정 끝.
                    
                    //업로드 파일 사이즈
                    long k13_lFileSize = Long.parseLong((String)hmParameter.get("k13"));	
                    String strTempFilePath;
                    // Reads the location recorded earlier for this GUID. An empty string means
                    // nothing was recorded, which sends the flow to the no-record branch further
                    // down.
                    String strNewFileLocation = fileLocationInfoReadWrite(hsEvent, settingVo, "R", k12_strGuid, "");
                    // This temp file inside the GUID folder is the "link file". Its presence is
                    // required before Run can report success, and it is deleted together with the
                    // folder when a prior upload is discarded.
                    strTempFilePath = strTempFolder + k12_strGuid + StaticVariables.strTempSuffix;

                    // Set on every path that discards or clears an earlier upload's files. When
                    // true, the final success response reports size "0" instead of the created
                    // file's length.
                    boolean bResumeZeroSize = false;
                    if ( !strNewFileLocation.equals("") )
                    {
                        if(strNewFileLocation.indexOf(StaticVariables.strVertical) > -1 )
                        {
                            // The record is written as "path<strVertical>original name" at the end
                            // of Run, so only the first part is the target path.
                            strNewFileLocation = strNewFileLocation.split(StaticVariables.strVertical)[0];
                        }
                        if (bNtlmUse)
                        {
                        	SmbFile sfNewDirLocation = new SmbFile(strNewFileLocation, ntlmAuth);
                            // A recorded target that still exists is the only case in which resume
                            // can succeed. If it is gone, only the temp file and folder are
                            // removed (the branch at the end of this block).
                            if (RaonFileUtils.getExist(sfNewDirLocation))
                            {
                                //이어올리기 요청일 때만 resume 파일 목록을 읽음.
                                if (k05_strResumeMode.equals("1") && (!RaonUtils.getNullOrEmpty(k11_strResumeFlag) && k11_strResumeFlag.equals("1")) )
                                {
                                    String strResumeWriteMultipartLength = "";
                                    
                                    // A trailing "/" is added if absent, because jcifs lists
                                    // children only for URLs that end with a slash.
                                    SmbFile sfTempFolderDir = new SmbFile(strTempFolder + (strTempFolder.substring(strTempFolder.length()-1).equals("/")?"":"/"), ntlmAuth);
                                    // Only entries whose names start with "resume." are read.
                                    // Together they describe which parts of the file are already
                                    // written.
                                    SmbFile[] sfChildFile = RaonFileUtils.getListFiles(sfTempFolderDir, "resume.");
                                    
                                    for (int i = 0; i < sfChildFile.length; i++)
                                    {
                                        if (sfChildFile[i].isFile())
                                        {
                                        	String strName = sfChildFile[i].getName();
                                            if (!strResumeWriteMultipartLength.equals(""))
                                            {
                                            	strResumeWriteMultipartLength = strResumeWriteMultipartLength + ",";
                                            }
                                            // Drops the 7-character "resume." prefix, turns '^'
                                            // into '|' and removes strResumeTempSuffix. For
                                            // example, files for "100^200" and "300^400" yield
                                            // "100|200,300|400". Non-file entries are skipped.
                                            strResumeWriteMultipartLength = strResumeWriteMultipartLength + strName.substring(7).replace("^", "|").replace(StaticVariables.strResumeTempSuffix, "");
                                        }
                                    }                                                 
                                    // Every listed entry is deleted after being read, so each
                                    // resume list is handed to the client once. A later resume
                                    // starts with no markers unless new ones are written.
                                    for (int i = sfChildFile.length - 1; i >= 0; i--)
                                    {                               	
                                    	sfChildFile[i].delete();
                                    }
                                    // "-" stands in for an empty list so that the response always
                                    // has a non-empty fourth field.
                                    if (strResumeWriteMultipartLength.equals(""))
                                    {
                                        strResumeWriteMultipartLength = "-";
                                    }
                                    
                                    // Resume goes ahead only if the existing target is exactly the
                                    // declared size k13. Any other size means it does not match
                                    // this upload, so the target and temp data are discarded.
                                    if (k13_lFileSize == RaonFileUtils.getSize(sfNewDirLocation))
                                    {
                                        boolean bResumeFlag = true;
                                        try
                                        {
	                                        // The before-resume event receives the request, the
	                                        // response, the recorded location, the GUID and the
	                                        // caller's values. The handler may refuse the resume
	                                        // through the resume flag.
	                                        EventVo parameterVo = new EventVo();
	                                        parameterVo.setUpload(settingVo.getUpload());
	                                        parameterVo.setRequest(hsRequest);
	                                        parameterVo.setResponse(hsResponse);
	                                        parameterVo.setNewFileLocation(strNewFileLocation);
	                                        parameterVo.setCustomValue(k21_strCustomValue);
	                                        parameterVo.setFileIndex(k20_strFileIndex);   
	                                        parameterVo.setCustomObject(settingVo.getCustomObject());
	                                        parameterVo.setOriginalFileName(k14_strOriginalFileName);
	                                        parameterVo.setGuid(k12_strGuid);	    
                                            // The shared value is read from storage only when
                                            // sharing is enabled. Otherwise the event receives the
                                            // empty default set above.
                                            if (useShareValue)
                                            {
                                               strShareValue = shareValueInfoReadWrite(hsEvent, settingVo, "R", k12_strGuid, "");		      
                                            }
                                            parameterVo.setShareValue(strShareValue);
	                                        hsEvent.beforeResumeUploadEventExec(parameterVo);
	                                        bResumeFlag = parameterVo.getResumeFlag();
                                        
                                        } 
                                        catch (Exception ex)
                                        {
                                        	// Any exception from the resume handler or the share
                                        	// read ends the request with code 100 and the
                                        	// exception message. Nothing is deleted in that case.
                                        	logExec(hsEvent, settingVo, "ERROR", "beforeResumeUploadEvent Exception : " + ex.toString());
                                            String sTempResponseText = "100|beforeResumeUploadEvent Exception : "+ ex.getMessage();
                                            return "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);
                                        }  
                                        
                                        if (bResumeFlag)
                                        {
                                            // With the uploading-suffix setting on, a location
                                            // whose last nine characters equal strTempSuffix is
                                            // reported without them. Shorter locations are left
                                            // unchanged.
                                            if (settingVo.getUseUploadingFileNameSuffixAdd() && strNewFileLocation.length() > 9)
                                            {
                                                if (strNewFileLocation.substring(strNewFileLocation.length() - 9).equals(StaticVariables.strTempSuffix))
                                                {
                                                	strNewFileLocation = strNewFileLocation.substring(0, strNewFileLocation.length() - 9);
                                                }
                                            }
                                            
                                        	// Resume response fields: the location, the current
                                        	// size of the existing target, "-" and the resume
                                        	// list. No new file is created on this path.
                                        	return "[OK]" + getEncryptStringCommon(strNewFileLocation + StaticVariables.strVertical + Long.toString(RaonFileUtils.getSize(sfNewDirLocation)) + StaticVariables.strVertical + "-" + StaticVariables.strVertical + strResumeWriteMultipartLength, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);
                                        }
                                        else
                                        {                                        	
                                            // A refused resume discards the earlier target, the
                                            // link file and the temp folder. The flow then
                                            // continues as a fresh upload, with size reported as
                                            // 0.
                                            RaonFileUtils.execDelete(sfNewDirLocation);
                                            RaonFileUtils.execDelete(new SmbFile(strTempFilePath, ntlmAuth));
                                            RaonFileUtils.execDelete(new SmbFile(strTempFolder, ntlmAuth));
                                            bResumeZeroSize = true;
                                        }
                                    }
                                    else
                                    {                                    	
                        	            // A size mismatch discards the same three items as a
                        	            // refused resume.
                        	            RaonFileUtils.execDelete(sfNewDirLocation);
                        	            RaonFileUtils.execDelete(new SmbFile(strTempFilePath, ntlmAuth));
                        	            RaonFileUtils.execDelete(new SmbFile(strTempFolder, ntlmAuth));
                        	            bResumeZeroSize = true;
                                    }
                                }
                                else
                                {                              	
                    	            // The earlier target exists but this is not a resume request,
                    	            // so its leftover data is removed before a fresh upload.
                    	            RaonFileUtils.execDelete(sfNewDirLocation);
                    	            RaonFileUtils.execDelete(new SmbFile(strTempFilePath, ntlmAuth));
                    	            RaonFileUtils.execDelete(new SmbFile(strTempFolder, ntlmAuth));
                    	            bResumeZeroSize = true;
                                }
                            }
                            else
                            {
                            	
                	            // The recorded target no longer exists, so only the temp link file
                	            // and the folder are cleared.
                	            RaonFileUtils.execDelete(new SmbFile(strTempFilePath, ntlmAuth));
                	            RaonFileUtils.execDelete(new SmbFile(strTempFolder, ntlmAuth));
                	            bResumeZeroSize = true;
                            }
                        }
                    	else
                        {
                        	// Local-disk version of the SMB resume logic above, with the same
                        	// decisions and response fields. java.io listing needs no trailing
                        	// slash, so the folder is used as-is.
                        	File fNewDirLocation = new File(strNewFileLocation);                    	
                            if (RaonFileUtils.getExist(fNewDirLocation))
                            {
                                if (k05_strResumeMode.equals("1") && (!RaonUtils.getNullOrEmpty(k11_strResumeFlag) && k11_strResumeFlag.equals("1")) )
                                {
                                    String strResumeWriteMultipartLength = "";
                                    
                                    File fTempFolderDir = new File(strTempFolder);
                                    File[] fChildFile = RaonFileUtils.getListFiles(fTempFolderDir, "resume.");
                                    
                                    for (int i = 0; i < fChildFile.length; i++)
                                    {
                                        if (fChildFile[i].isFile())
                                        {
                                        	String strName = fChildFile[i].getName();
                                            if (!strResumeWriteMultipartLength.equals(""))
                                            {
                                            	strResumeWriteMultipartLength = strResumeWriteMultipartLength + ",";
                                            }
                                            strResumeWriteMultipartLength = strResumeWriteMultipartLength + strName.substring(7).replace("^", "|").replace(StaticVariables.strResumeTempSuffix, "");
                                        }
                                    }                                                 
                                    // Deletion happens after every name has been collected, so the
                                    // list reflects all marker files present when it was read.
                                    for (int i = fChildFile.length -1 ; i >= 0; i--)
                                    {                                    	
                                    	fChildFile[i].delete();
                                    }
                                    
                                    if (strResumeWriteMultipartLength.equals(""))
                                    {
                                        strResumeWriteMultipartLength = "-";
                                    }
                                    
                                    if (k13_lFileSize == RaonFileUtils.getSize(fNewDirLocation))
                                    {
                                        boolean bResumeFlag = true;
                                        try
                                        {
                                        	EventVo parameterVo = new EventVo();
	                                        parameterVo.setUpload(settingVo.getUpload());
	                                        parameterVo.setRequest(hsRequest);
	                                        parameterVo.setResponse(hsResponse);
	                                        parameterVo.setNewFileLocation(strNewFileLocation);
	                                        parameterVo.setCustomValue(k21_strCustomValue);
	                                        parameterVo.setFileIndex(k20_strFileIndex);   
	                                        parameterVo.setCustomObject(settingVo.getCustomObject());
	                                        parameterVo.setOriginalFileName(k14_strOriginalFileName);
	                                        parameterVo.setGuid(k12_strGuid);
	                                        if (useShareValue)
	                                        {
	                                           strShareValue = shareValueInfoReadWrite(hsEvent, settingVo, "R", k12_strGuid, "");
	                                        }
	                                        parameterVo.setShareValue(strShareValue);
	                                        hsEvent.beforeResumeUploadEventExec(parameterVo);
	                                        bResumeFlag = parameterVo.getResumeFlag();
                                        } 
                                        catch (Exception ex)
                                        {
                                        	logExec(hsEvent, settingVo, "ERROR", "beforeResumeUploadEvent Exception : " + ex.toString());
                                            String sTempResponseText = "100|beforeResumeUploadEvent Exception : "+ ex.getMessage();
                                            return "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);
                                        }  
                                        
                                        if (bResumeFlag)
                                        {
                                            if (settingVo.getUseUploadingFileNameSuffixAdd() && strNewFileLocation.length() > 9)
                                            {
                                                if (strNewFileLocation.substring(strNewFileLocation.length() - 9).equals(StaticVariables.strTempSuffix))
                                                {
                                                	strNewFileLocation = strNewFileLocation.substring(0, strNewFileLocation.length() - 9);
                                                }
                                            }                                            
                                        	return "[OK]" + getEncryptStringCommon(strNewFileLocation + StaticVariables.strVertical + Long.toString(RaonFileUtils.getSize(fNewDirLocation)) + StaticVariables.strVertical + "-" + StaticVariables.strVertical + strResumeWriteMultipartLength, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);
                                        }
                                        else
                                        {                                        	
                                            // The handler refused the resume: the earlier target,
                                            // link file and temp folder are removed and the flow
                                            // continues as a fresh upload.
                                            RaonFileUtils.execDelete(fNewDirLocation);
                                            RaonFileUtils.execDelete(new File(strTempFilePath));
                                            RaonFileUtils.execDelete(new File(strTempFolder));
                                            
                                            bResumeZeroSize = true;
                                        }
                                    }
                                    else
                                    {                                    	
                        	            // A size mismatch with the declared k13 means the earlier
                        	            // data cannot be resumed, so it is discarded.
                        	            RaonFileUtils.execDelete(fNewDirLocation);
                        	            RaonFileUtils.execDelete(new File(strTempFilePath));
                        	            RaonFileUtils.execDelete(new File(strTempFolder));
                        	            
                        	            bResumeZeroSize = true;
                                    }
                                }
                                else
                                {            
                    	            // A non-resume request meets a leftover target, which is
                    	            // discarded before the fresh upload.
                    	            RaonFileUtils.execDelete(fNewDirLocation);
                    	            RaonFileUtils.execDelete(new File(strTempFilePath));
                    	            RaonFileUtils.execDelete(new File(strTempFolder));
                    	            
                    	            bResumeZeroSize = true;
                                }
                            }
                            else
                            {
                            	
                	            // The recorded path is gone, so only the temp items are removed.
                	            RaonFileUtils.execDelete(new File(strTempFilePath));
                	            RaonFileUtils.execDelete(new File(strTempFolder));
                	            
                	            bResumeZeroSize = true;
                            }   
                        }
                    }
                    else
                    {
                        //이어올리기 요청일 때 임시 파일 삭제
                        if (k05_strResumeMode.equals("1") && (!RaonUtils.getNullOrEmpty(k11_strResumeFlag) && k11_strResumeFlag.equals("1")) )
                        {                        	
        	                if (bNtlmUse)
        	                {
        	                	RaonFileUtils.execDelete(new SmbFile(strTempFilePath, ntlmAuth));
        	                    RaonFileUtils.execDelete(new SmbFile(strTempFolder, ntlmAuth));
        	                    
        	                    bResumeZeroSize = true;
        	                }
        	                else
        	                {
        	                	RaonFileUtils.execDelete(new File(strTempFilePath));
        	                    RaonFileUtils.execDelete(new File(strTempFolder));
        	                    
        	                    bResumeZeroSize = true;
        	                }
                        }
                    }

                    // Computes the target for this upload. The result carries the path and an
                    // existence flag, separated by strVertical.
                    strNewFileLocation = getFileLocationInfo(hsEvent, settingVo, hmParameter, hsRequest, true, k12_strGuid);
                    // Index 1 is read before index 0 is reassigned, because both come from the
                    // same combined string. A result without the separator throws here and ends in
                    // the outer catch.
                    String strExistFlag = strNewFileLocation.split(StaticVariables.strVertical)[1];
                    strNewFileLocation = strNewFileLocation.split(StaticVariables.strVertical)[0];

                     //이어올리기 오류 처리 끝   

                     if (RaonUtils.getNullOrEmpty(strNewFileLocation))
                     {
                        logExec(hsEvent, settingVo, "ERROR", "The file location is null or empty - NewFileLocation : " + strNewFileLocation);
                        return "[FAIL]" + getEncryptStringCommon("005|The file location is null or empty", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);
                     }
                     // A location that starts with "error" carries the error code in the second
                     // pipe-separated field and the message in the third, and these two are passed
                     // on as the failure payload.
                     if (strNewFileLocation.indexOf("error") == 0)
                     {
                        String[] ErrorInfo = strNewFileLocation.split("\\|");
                        logExec(hsEvent, settingVo, "ERROR", "Error : " + ErrorInfo[2]);
                        return "[FAIL]" + getEncryptStringCommon(ErrorInfo[1] + "|" + ErrorInfo[2], (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);
                     }
                     logExec(hsEvent, settingVo, "INFO", "strNewFileLocation : " + strNewFileLocation);

                     // The event below may set a custom error or the skip flag. With no event
                     // handler both keep these defaults, so the normal create path runs.
                     CustomError objCustomError = null;
                     boolean bSkipFlag = false;
                     
                     if (hsEvent != null)
                     {
                    	// The location as computed before the event, kept so that any change made
                    	// by the handler can be detected afterwards.
                    	String strBeforeNewfilelocation = strNewFileLocation;
                     	
                        // Separators are normalised to the platform's path character before the
                        // handler sees the location: backslashes become '/' on '/' systems, and
                        // getBackslashReplace is used on '\' systems.
                        if ( StaticVariables.strPathChar.equals("/") )
                        {
                        	strNewFileLocation = strNewFileLocation.replaceAll("\\\\", "/");
                        }
                        else if ( StaticVariables.strPathChar.equals("\\") )
                        {
                        	strNewFileLocation = getBackslashReplace(strNewFileLocation);
                        }
                                        	
                        try
                        {                     	
                        	EventVo parameterVo = new EventVo();
	                        parameterVo.setUpload(settingVo.getUpload());
	                        parameterVo.setRequest(hsRequest);
	                        parameterVo.setResponse(hsResponse);
	                        parameterVo.setNewFileLocation(strNewFileLocation);
	                        parameterVo.setCustomValue(k21_strCustomValue);
	                        parameterVo.setFileIndex(k20_strFileIndex);   
	                        parameterVo.setCustomObject(settingVo.getCustomObject());
	                        parameterVo.setOriginalFileName(k14_strOriginalFileName);
	                        parameterVo.setGuid(k12_strGuid);
	                        // The handler can replace the location, attach a custom error, ask for
	                        // the upload to be skipped and supply a shared value. All four are
	                        // read back straight after the call.
	                        hsEvent.beforeUploadEventExec(parameterVo);
	                        strNewFileLocation = parameterVo.getNewFileLocation();
	                        objCustomError = parameterVo.getCustomError();
	                        bSkipFlag = parameterVo.getSkipFlag();
	                        strShareValue = parameterVo.getShareValue();
	                        
	                        // The shared value is stored for this GUID only when sharing is
	                        // enabled and the handler left a non-empty value. The resume path
	                        // reads this stored value back.
	                        if (useShareValue && !RaonUtils.getNullOrEmpty(strShareValue))
                            {
                               shareValueInfoReadWrite(hsEvent, settingVo, "W", k12_strGuid, strShareValue);
                            }
                        }
                        catch (Exception ex)
                        {
                        	// Any exception from the handler or from the share write ends the
                        	// request with code 100.
                        	logExec(hsEvent, settingVo, "ERROR", "beforeUploadEvent Exception : " + ex.toString());                     	
                            String sTempResponseText = "100|beforeUploadEvent Exception : "+ ex.getMessage();
                            return "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);
                        }  
                        
                        // Locations that begin with two backslashes (UNC form) keep their
                        // backslashes, and all others are converted to '/'. Later folder
                        // extraction relies on this split between the two forms.
                        if (strNewFileLocation.indexOf("\\\\") != 0)
                        {
                        	strNewFileLocation = strNewFileLocation.replaceAll("\\\\", "/");
                        }                        
                        
                        //beforeUploadEvent 경로 체크
                        if (!strBeforeNewfilelocation.equals(strNewFileLocation))
                        {
                            // If the location differs from the pre-event value,
                            // beforeUploadEventPathChange recomputes it and returns a new path and
                            // existence flag in the same "path<strVertical>flag" form.
                            strNewFileLocation = beforeUploadEventPathChange(settingVo, hmParameter, strNewFileLocation, true);
                            strExistFlag = strNewFileLocation.split(StaticVariables.strVertical)[1];

                            strNewFileLocation = strNewFileLocation.split(StaticVariables.strVertical)[0];
                        }
                     }

                    if (settingVo.getRemoveUploadedFileExtension())
                    {
                         // Strips everything from the last dot onward, for example "/up/a.txt"
                         // becomes "/up/a". A name with no dot is left unchanged.
                         int iExtensionGubun = strNewFileLocation.lastIndexOf(".");
                         if(iExtensionGubun > -1)
                    	 {
                             strNewFileLocation = strNewFileLocation.substring(0, iExtensionGubun);
                    	 }
                    }

                    //strExistFlag 1:같은 파일명이 존재함(덮어쓰기), 0:같은 파일명이 존재하지 않음.

                    if (settingVo.getUseUploadingFileNameSuffixAdd() && (strExistFlag.equals("2") || strExistFlag.equals("3")))
                    {
                    	if (bNtlmUse)
    	                {
    	                	RaonFileUtils.execDelete(new SmbFile(strNewFileLocation + StaticVariables.strTempSuffix, ntlmAuth));
    	                }
    	                else
    	                {
    	                	RaonFileUtils.execDelete(new File(strNewFileLocation + StaticVariables.strTempSuffix));
    	                }
                        // The mapping is "2" to "1" and "3" to "0".
                        if (strExistFlag.equals("2"))
                        {
                        	strExistFlag = "1";
                        }
                        else if (strExistFlag.equals("3"))
                        {
                        	strExistFlag = "0";
                        }
                    }

                    //실제파일 덮어쓰기 대상
                    String strOverwriteFileLocation = strNewFileLocation;

                    if (settingVo.getRemoveUploadedFileExtension())
                    {
                        // Re-appends the extension RaonUtils derives from the original client file
                        // name. As a result, every later check and the created file use the full
                        // name.
                        strNewFileLocation += RaonUtils.getFileExtensionEx(k14_strOriginalFileName);
                    }
                    
                   //사용자 정의 에러코드가 있을경우 바로 FAIL로 리턴해 줄수 있도록 함.
                   if ( objCustomError == null)
                   {
                      //체크해야 하는 정규화 경로위치 설정.
                      String strCheckFilePathReturnValue = checkFilePath(hsEvent, settingVo, strNewFileLocation);
                      if (!RaonUtils.getNullOrEmpty(strCheckFilePathReturnValue))
                      {
                         return "[FAIL]" + getEncryptStringCommon(strCheckFilePathReturnValue, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);
                      }

                      //파일명 체크
                      String strFileName = ""; 
                      // Only the last path segment is taken, through SmbFile or File getName, for
                      // the file-name rules.
                      if (bNtlmUse)
  	                  {
                    	  SmbFile tmp = new SmbFile(strNewFileLocation, ntlmAuth);
  	                  	  strFileName = tmp.getName();
  	                  }
  	                  else
  	                  {
  	                  	  File tmp = new File(strNewFileLocation);
  	                  	  strFileName = tmp.getName();
  	                  }
                      String fStrCheckFileNameReturnValue = checkUploadFileName(hsEvent, settingVo, strFileName);
                      if (!RaonUtils.getNullOrEmpty(fStrCheckFileNameReturnValue))
                      {
                          return "[FAIL]" + getEncryptStringCommon(fStrCheckFileNameReturnValue, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);
                      }
                      
                       //업로드 허용 경로 체크
                      String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(hsEvent, settingVo, strNewFileLocation, "U");
                      if(!RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue))
                      {
                          return "[FAIL]" + getEncryptStringCommon(strAllowDirectoryPathCheckReturnValue, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);
                      }                      
                      //파일명에 대한  설정체크 끝.
                      //실제파일 덮어쓰기
                      if (strExistFlag.equals("1") && ! bSkipFlag)
                      {
                    	if (bNtlmUse)
    	                {
    	                	RaonFileUtils.execDelete(new SmbFile(strOverwriteFileLocation, ntlmAuth));
    	                }
    	                else
    	                {
    	                	RaonFileUtils.execDelete(new File(strOverwriteFileLocation));
    	                }
                      }
                      // Skip: the existing file is kept, the location record is still written for
                      // this GUID, and no new file is created.
                      if (strExistFlag.equals("1") && bSkipFlag)//기존파일 존재 && 업로드 스킵설정
                      {
                    	  fileLocationInfoReadWrite(hsEvent, settingVo, "W", k12_strGuid, (strNewFileLocation + StaticVariables.strVertical + k14_strOriginalFileName));
                    	  if (bNtlmUse)
                          {
                    		  SmbFile sfRealFilePath = new SmbFile(strNewFileLocation, ntlmAuth);                     
                              
                              // 링크파일 존재 확인
                              SmbFile sfTempFile = new SmbFile(strTempFilePath, ntlmAuth);
                              // Even when skipping, the link file must exist. Otherwise the reply
                              // is 013, although the location has already been recorded.
                              if (!sfTempFile.exists())
                              {
                            	  logExec(hsEvent, settingVo, "ERROR", "Link file does not exist - TempFilePath : " + strTempFilePath);
                    	          return "[FAIL]" + getEncryptStringCommon("013|Link file does not exist", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);
                              }              
                              // Skip response fields: the location, the existing file's size, "-",
                              // "-" and the marker "FESKIP".
                              return "[OK]" + getEncryptStringCommon(strNewFileLocation + StaticVariables.strVertical + Long.toString(RaonFileUtils.getSize(sfRealFilePath)) + StaticVariables.strVertical + "-" + StaticVariables.strVertical + "-" + StaticVariables.strVertical + "FESKIP", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);
                          }
                    	  else
                    	  {
                    		  File fRealFilePath = new File(strNewFileLocation);
                              
                              // 링크파일 존재 확인
                              File fTempFile = new File(strTempFilePath);                     
                              if (!fTempFile.exists())
                              {
                            	  logExec(hsEvent, settingVo, "ERROR", "Link file does not exist - TempFilePath : " + strTempFilePath);
                    	          return "[FAIL]" + getEncryptStringCommon("013|Link file does not exist", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);
                              }              
                              return "[OK]" + getEncryptStringCommon(strNewFileLocation + StaticVariables.strVertical + Long.toString(RaonFileUtils.getSize(fRealFilePath)) + StaticVariables.strVertical + "-" + StaticVariables.strVertical + "-" + StaticVariables.strVertical + "FESKIP", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);
                          }                       
                      }
                      
                      // With the uploading-suffix setting on, the file is created under the
                      // suffixed name. The suffix is removed again only in the reported location.
                      if (settingVo.getUseUploadingFileNameSuffixAdd())
                      {
                          strNewFileLocation = strNewFileLocation + StaticVariables.strTempSuffix;
                      }

                      String strNewFolderLocation = "";
                           
                      // The parent folder is the part before the last '/' for normal paths, or
                      // before the last '\' for UNC paths. For example "/up/d/a.txt" gives "/up/d"
                      // and "\\srv\share\a.txt" gives "\\srv\share". A path without that separator
                      // throws and ends in the outer catch.
                      if (strNewFileLocation.indexOf("\\\\") != 0)
                      {
                    	  strNewFolderLocation = strNewFileLocation.substring(0, strNewFileLocation.lastIndexOf("/"));
                      }
                      else
                      {
                    	  strNewFolderLocation = strNewFileLocation.substring(0, strNewFileLocation.lastIndexOf("\\"));
                    	  
                      }
					  //폴더 경로 얻기 (종료)       
                       
                      //폴더 생성                            
                      if (bNtlmUse)
                      {
                    	SmbFile sfRealFilePath = new SmbFile(strNewFolderLocation, ntlmAuth);
                          if (RaonFileUtils.getExist(sfRealFilePath) == false)
                          {
                              RaonFileUtils.execMakeFolder(sfRealFilePath);
                          }
                      }
                      else
                      {
                    	File fRealFilePath = new File(strNewFolderLocation);
                          if (RaonFileUtils.getExist(fRealFilePath) == false)
                          {
                              RaonFileUtils.execMakeFolder(fRealFilePath);
                          }
                      }
				      //폴더 생성(종료)
                      if (bNtlmUse)
                      {
                    	// Existence is checked again after the creation attempt. If the folder is
                    	// still missing the reply is 008, before any file is opened.
                    	Boolean bFolderCheck = false;
                        SmbFile sfRealFilePath = new SmbFile(strNewFolderLocation, ntlmAuth);

                        if (RaonFileUtils.getExist(sfRealFilePath) == true)
                        {
                        	bFolderCheck = true;
                        }

                        if (bFolderCheck == false)
                        {
                        	logExec(hsEvent, settingVo, "ERROR", "Not found directory on server - NewFolderLocation : " + strNewFolderLocation);
                            return "[FAIL]" + getEncryptStringCommon("008|Not found directory on server", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);
                        }
                      }
                      else
                      {
                    	Boolean bFolderCheck = false;
                    	File fRealFilePath = new File(strNewFolderLocation);

                              if (RaonFileUtils.getExist(fRealFilePath) == true)
                              {
                            	  bFolderCheck = true;
                              }

                              if (bFolderCheck == false)
                              {
                                  logExec(hsEvent, settingVo, "ERROR", "Not found directory on server - NewFolderLocation : " + strNewFolderLocation);
                                  return "[FAIL]" + getEncryptStringCommon("008|Not found directory on server", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);
                              }
                      }
                      
                      String strResultMessage = "";
                      if (bNtlmUse)
                      {
                    	  // Opening in "rw" mode creates the file if it is absent, and setLength
                    	  // sizes it to the declared k13 bytes. This is why the size check below
                    	  // can compare with k13.
                    	  SmbRandomAccessFile smbOut = null;
                    	  SmbFile sfRealFilePath = new SmbFile(strNewFileLocation, ntlmAuth);
  	                     try
  	                     {  
  	                    	smbOut = new SmbRandomAccessFile(sfRealFilePath, "rw");
  	                    	
  	                    	smbOut.setLength(k13_lFileSize); 
  	                     }
  	                     catch (IOException ex)
  	                     {
  	                    	 logExec(hsEvent, settingVo, "ERROR", "Error : " + ex.toString() + " - NewFileLocation : " + strNewFileLocation);
  	                         // Any failure while opening or sizing is held as a 500 reply carrying
  	                         // the exception text. The handle is closed first and the reply
  	                         // returned after that.
  	                         strResultMessage = "[FAIL]" + getEncryptStringCommon("500|" + ex.toString(), (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);                         
  	                     }
  	                     catch (Exception ex)
  	                     {
  	                    	 logExec(hsEvent, settingVo, "ERROR", "Error : " + ex.toString() + " - strNewFileLocation : " + strNewFileLocation);
  	                         strResultMessage = "[FAIL]" + getEncryptStringCommon("500|" + ex.toString(), (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);                         
  	                     }
  	                     finally
  	                     {                	
  	                    	// The handle is closed on every path. An exception thrown by close
  	                    	// itself goes to the outer catch.
  	                    	if (smbOut != null)
  	                    	{
  	                    		smbOut.close();
  	                    	}
  	                     }
  	                    // 생성 확인
  	                     if (!RaonUtils.getNullOrEmpty(strResultMessage))
  	                     {
  	                    	return strResultMessage;
  	                     }
  	                     
  	                     sfRealFilePath = new SmbFile(strNewFileLocation, ntlmAuth);                     
  	                     // The file is checked again after closing. A missing file gives 011, and
  	                     // with the empty-size check enabled a length different from k13 gives
  	                     // 012.
  	                     if (!RaonFileUtils.getExist(sfRealFilePath))
  	                     {
  	                    	logExec(hsEvent, settingVo, "ERROR", "File not created - NewFileLocation : " + strNewFileLocation);
  	      	                return "[FAIL]" + getEncryptStringCommon("011|File not created", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);                     
  	                     }
  	                     else
  	                     {
  	                    	 if (settingVo.getUseEmptyFileSizeCheck() && RaonFileUtils.getSize(sfRealFilePath) != k13_lFileSize)
  	                    	 {
  	                    		 logExec(hsEvent, settingVo, "ERROR", "The size of the generated file does not match the actual size - RealFileSize : " + RaonFileUtils.getSize(sfRealFilePath) + ", CheckFileSize" + k13_lFileSize);
  	                             return "[FAIL]" + getEncryptStringCommon("012|The size of the generated file does not match the actual size", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);             
  	                    	 }
  	                    	 
  	                    	 //absolute path 저장
  	                    	 fileLocationInfoReadWrite(hsEvent, settingVo, "W", k12_strGuid, (strNewFileLocation + StaticVariables.strVertical + k14_strOriginalFileName));

  	                    	 SmbFile sfTempFile = new SmbFile(strTempFilePath, ntlmAuth);	                        
  	                         // The link file is checked only after the record has been written, so
  	                         // a 013 reply here leaves the record in place.
  	                         if (!sfTempFile.exists())
  	                         {
  	                        	logExec(hsEvent, settingVo, "ERROR", "Link file does not exist - TempFilePath : " + strTempFilePath);
  	                             return "[FAIL]" + getEncryptStringCommon("013|Link file does not exist", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);             
  	                         }
  	                     }
                      }
                      else
                      {
                    	  // Local-disk version of the creation above: RandomAccessFile instead of
                    	  // SmbRandomAccessFile, with the same codes 500, 011, 012 and 013.
                    	  RandomAccessFile smbOut = null;
                    	  File fRealFilePath = new File(strNewFileLocation);
                    	  try
                    	  {
                    		  smbOut = new RandomAccessFile(fRealFilePath, "rw");
                    		  smbOut.setLength(k13_lFileSize); 
                    	  }
                    	  catch (IOException ex)
                    	  {
                    		  logExec(hsEvent, settingVo, "ERROR", "Error : " + ex.toString() + " - NewFileLocation : " + strNewFileLocation);
                      	      strResultMessage = "[FAIL]" + getEncryptStringCommon("500|" + ex.toString(), (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);                         
                    	  }
                    	  catch (Exception ex)
                    	  {
                    		  logExec(hsEvent, settingVo, "ERROR", "Error : " + ex.toString() + " - NewFileLocation : " + strNewFileLocation);
                              strResultMessage = "[FAIL]" + getEncryptStringCommon("500|" + ex.toString(), (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);                         
                    	  }
                    	  finally
                    	  {                	
                    		 if (smbOut != null)
                    		 {
                    			 smbOut.close();
                    		 }
                    	  }
                    	  // 생성 확인
                    	  if (!RaonUtils.getNullOrEmpty(strResultMessage))
                    	  {
                    		 return strResultMessage;
                    	  }

                    	  fRealFilePath = new File(strNewFileLocation);                     
                    	  if (!RaonFileUtils.getExist(fRealFilePath))
                    	  {
                    		  logExec(hsEvent, settingVo, "ERROR", "File not created - NewFileLocation : " + strNewFileLocation);
      	      	              return "[FAIL]" + getEncryptStringCommon("011|File not created", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);                     
                    	  }
                    	  else
                    	  {
                    		  if (settingVo.getUseEmptyFileSizeCheck() && RaonFileUtils.getSize(fRealFilePath) != k13_lFileSize)
                    		  {
                    			  logExec(hsEvent, settingVo, "ERROR", "The size of the generated file does not match the actual size - RealFileSize : " + RaonFileUtils.getSize(fRealFilePath) + ", CheckFileSize" + k13_lFileSize);
                                  return "[FAIL]" + getEncryptStringCommon("012|The size of the generated file does not match the actual size", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);             
                    		  }
                                                              
                    		  //absolute path 저장
                    		  fileLocationInfoReadWrite(hsEvent, settingVo, "W", k12_strGuid, (strNewFileLocation + StaticVariables.strVertical + k14_strOriginalFileName));

                    		  File fTempFile = new File(strTempFilePath);	                        
                    		  if (!fTempFile.exists())
                    		  {
                    			  logExec(hsEvent, settingVo, "ERROR", "Link file does not exist - TempFilePath : " + strTempFilePath);
                                  return "[FAIL]" + getEncryptStringCommon("013|Link file does not exist", (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);             
                    		  }
                    	  }
                      }
                      
                      // The length is read from the path as created, which may still carry the
                      // uploading suffix, so it matches the file actually on disk.
                      String strFileLength = "";                      
                      if (bNtlmUse)
                      {
                    	  SmbFile sfRealFilePath = new SmbFile(strNewFileLocation, ntlmAuth);
                    	  strFileLength = Long.toString(RaonFileUtils.getSize(sfRealFilePath));
                      }
                      else
                      {
                    	  File fRealFilePath = new File(strNewFileLocation);
                    	  strFileLength = Long.toString(RaonFileUtils.getSize(fRealFilePath));
                      }
                      
                      // The suffix is removed only from the reported location, and only when the
                      // last nine characters equal strTempSuffix.
                      if (settingVo.getUseUploadingFileNameSuffixAdd() && strNewFileLocation.length() > 9)
                      {
                          if (strNewFileLocation.substring(strNewFileLocation.length() - 9).equals(StaticVariables.strTempSuffix))
                          {
                        	  strNewFileLocation = strNewFileLocation.substring(0, strNewFileLocation.length() - 9);
                          }
                      }                      
                      
                      String strResult = "";
                      // When the collision loop renamed the GUID, the new GUID goes in the third
                      // field so the client can use it. For example, a sent "g" that became a
                      // suffixed "g" is returned there. If the GUID is unchanged the field is "-".
                      if (!k12_strGuid.equals(strPreviousGuid))
                      {
                          // The size field is "0" whenever earlier data was discarded or cleared
                          // above. Otherwise it is the created file's length.
                          strResult = strNewFileLocation + StaticVariables.strVertical + (bResumeZeroSize? "0":strFileLength) + StaticVariables.strVertical + k12_strGuid + StaticVariables.strVertical + "-";
                      }
                      else
                      {
                    	  strResult = strNewFileLocation + StaticVariables.strVertical + (bResumeZeroSize? "0":strFileLength) + StaticVariables.strVertical + "-" + StaticVariables.strVertical + "-";
                      }
                      
                      return "[OK]" + getEncryptStringCommon(strResult, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);
                  }
                   else
                   {
                      // The handler's custom error code and message become the failure payload
                      // with no file work done. The overwrite deletion above is also skipped.
                      String sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
                      logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);
                      sTempResponseText = "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);
                      return sTempResponseText;
                   }
        }
		catch(Exception ex)
		{ 
			// Builds a short trail of up to three stack frames, deepest first: frame 2, then 1,
			// then 0. For example, a two-frame trace gives "frame1 frame0".
			StackTraceElement[] stackFrame = ex.getStackTrace();
			String strAddClassInfo = "";
			
			// Each frame is written as "class method line:n", and entries are separated by single
			// spaces only when an earlier one exists.
			if (stackFrame.length > 2) { strAddClassInfo = strAddClassInfo + stackFrame[2].getClassName() + " " + stackFrame[2].getMethodName() + " line:" + stackFrame[2].getLineNumber(); }
			if (stackFrame.length > 1) { if (!strAddClassInfo.equals("")) { strAddClassInfo += " "; } strAddClassInfo = strAddClassInfo + stackFrame[1].getClassName() + " " + stackFrame[1].getMethodName() + " line:" + stackFrame[1].getLineNumber(); }
			if (stackFrame.length > 0) { if (!strAddClassInfo.equals("")) { strAddClassInfo += " "; } strAddClassInfo = strAddClassInfo + stackFrame[0].getClassName() + " " + stackFrame[0].getMethodName() + " line:" + stackFrame[0].getLineNumber(); }

			logExec(hsEvent, settingVo, "ERROR", "Upload Prepare Request Error - " + strAddClassInfo + " - " + ex.toString());

			// Every uncaught exception, including parse errors on krv or k13 and missing
			// parameters, ends here with code 500 and the exception message.
			return "[FAIL]" + getEncryptStringCommon("500|Upload Prepare Request Error Exception : "+ex.getMessage(), (String)hmParameter.get("secureMode"), (String)hmParameter.get("secureKey"),true);
		}
	}
}
