/*
 * Serves one file-open request, sending either a stream supplied by the download event hook or an
 * object read from cloud storage, and returns an empty string on success or a "[FAIL]"-prefixed
 * encrypted "code|message" text. Run first checks the "krv" request-validation value, or rejects
 * the request when forced validation is on and krv is empty. It then gives the event hook a chance
 * to supply the stream. When the hook supplies none, it validates the path, asks the cloud
 * connector for the object's size and sends the object. After sending, the after-download hook may
 * set a custom error, and a "k12" guid is marked "ok" in the servlet context; any exception
 * becomes a 500 failure.
 */
package com.galvilio.kupload.download;

import com.galvilio.kcloud.connector.RAONKHandler;
import com.galvilio.kcloud.connector.util.ParameterVo;
import com.galvilio.kcloud.connector.util.RAONKParameterVo;
import com.galvilio.kupload.common.CustomError;
import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CloudCommonUtils;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.EventVo;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Each instance carries the objects of one request, set once by the constructor and read by Run;
 * logExec, getEncryptStringCommon, the check methods and cloudSendFileToClient come from
 * CloudCommonUtils.
 */
public class CloudOpenRequest extends CloudCommonUtils{
  private HttpServletRequest hsRequest = null;
  private HttpServletResponse hsResponse = null;
  private ServletContext scApplication = null;
  private EventClass hsEvent = null;
  private SettingVo settingVo = null;
  /**
   * Request parameters keyed by short codes; Run casts every value it reads to String, except
   * "k44", which may also be a String[].
   */
  private HashMap<String, Object> hmParameter = null;
  
  public CloudOpenRequest(HttpServletRequest pRequest, HttpServletResponse pResponse, ServletContext pApplication, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter){
	this.hsRequest = pRequest;
	this.hsResponse = pResponse;
	this.scApplication = pApplication;
	this.hsEvent = pEvent;
	this.settingVo = pSettingVo;
	this.hmParameter = pParameter;
  }
  
  /**
   * Every failure return is built the same way: "[FAIL]" followed by "code|message" encrypted with
   * the request's secureMode and secureKey, then passed through CommonUtils.getResponseString. The
   * codes are 403, 404, 405, 100, 310 and 500.
   */
  public String Run() throws Exception{
	try{
	  String krv_strRequestValidation = (String)this.hmParameter.get("krv");
	  
	  if(!RaonUtils.getNullOrEmpty(krv_strRequestValidation)){
	    String strUserAgent = this.hsRequest.getHeader("User-Agent");
	    // Under the "agent" runtime the user agent must begin with RAONKDEXT5, ignoring case. A
	    // missing header fails, and so does one that has the token later on, because indexOf then
	    // returns more than 0.
	    if(settingVo.getRuntimes().equals("agent") && (RaonUtils.getNullOrEmpty(strUserAgent) || strUserAgent.toUpperCase().indexOf("RAONKDEXT5") != 0)){
	      logExec(this.hsEvent, this.settingVo, "ERROR", (new StringBuilder("UserAgent Check - strUserAgent : ")).append(strUserAgent).append(" , strRequestValidation : ").append(krv_strRequestValidation).toString());
	      return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, (new StringBuilder("[FAIL]")).append(getEncryptStringCommon("403|Download request validation failed", (String)this.hmParameter.get("secureMode"), (String)this.hmParameter.get("secureKey"), true)).toString());
	    }
	    
	    // krv and the current UTC value are compared as longs, so both must use the same numeric
	    // format. A non-numeric krv makes parseLong throw, which the outer catch turns into a 500
	    // failure.
	    String strNowDate = CommonUtils.getDateUTC();
	    // A krv smaller than now means the request has expired, e.g. krv 100 against now 101 gives
	    // 404.
	    if(Long.parseLong(krv_strRequestValidation) < Long.parseLong(strNowDate)){
	      logExec(this.hsEvent, this.settingVo, "ERROR", (new StringBuilder("Request Validation Check - strRequestValidation : ")).append(krv_strRequestValidation).append(" , strNowDate : ").append(strNowDate).toString());
	      return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, (new StringBuilder("[FAIL]")).append(getEncryptStringCommon("404|Download request validation failed", (String)this.hmParameter.get("secureMode"), (String)this.hmParameter.get("secureKey"), true)).toString());
	    }
	  }else{
	    // An empty krv is accepted unless the settings force validation, in which case the request
	    // fails with 405.
	    if(this.settingVo.getUseForceRequestValidation()){
          logExec(this.hsEvent, this.settingVo, "ERROR", (new StringBuilder("Request Validation Server Force - strRequestValidation : ")).append(krv_strRequestValidation).toString());
          return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, (new StringBuilder("[FAIL]")).append(getEncryptStringCommon("405|Download request validation failed", (String)this.hmParameter.get("secureMode"), (String)this.hmParameter.get("secureKey"), true)).toString());
	    }
	  }
	  
	  // Stays empty unless the after-download hook reports a custom error, so an empty return
	  // means success.
	  String strResultMessage = "";
	  
	  String k26_strFilePath = (String)this.hmParameter.get("k26");
	  String k21_strCustomValue = (String)this.hmParameter.get("k21");
	  
	  InputStream isFileStream = null;
	  String strFileStreamLength = null;
	  
	  // The hook receives the single path and custom value as one-element arrays. Its stream and
	  // length are used only when it returns exactly one element; otherwise isFileStream stays
	  // null and the cloud branch runs.
	  if(this.hsEvent != null){
		try{
		  EventVo parameterVo = new EventVo();
		  parameterVo.setRequest(this.hsRequest);
		  parameterVo.setResponse(this.hsResponse);
		  parameterVo.setDownloadFilePath(new String[]{k26_strFilePath});
		  parameterVo.setDownloadCustomValue(new String[]{k21_strCustomValue});
		  parameterVo.setCustomObject(settingVo.getCustomObject());
		  this.hsEvent.executeDownloadEventExec(parameterVo);
		  
		  InputStream[] aryDownloadFileStream = parameterVo.getDownloadFileStream();
		  if(aryDownloadFileStream != null && aryDownloadFileStream.length == 1){
		    isFileStream = aryDownloadFileStream[0];
		  }
		  
		  long[] aryDownloadFileStreamLength = parameterVo.getDownloadFileStreamLength();
		  if(aryDownloadFileStreamLength != null && aryDownloadFileStreamLength.length == 1){
		    strFileStreamLength = Long.toString(aryDownloadFileStreamLength[0]);
		  }
		  
		  HashMap hmAddHttpHeader = parameterVo.getAddHttpHeader();
		  if(hmAddHttpHeader != null){
		    // Headers added by the hook replace those in settingVo, which is later passed to
		    // cloudSendFileToClient.
		    settingVo.setAddHttpHeader(hmAddHttpHeader);
		  }
		}catch(Exception ex){
		  logExec(this.hsEvent, this.settingVo, "ERROR", (new StringBuilder("executeDownloadEvent Exception : ")).append(ex.toString()).toString());
		  String sTempResponseText = (new StringBuilder("100|executeDownloadEvent Exception : ")).append(ex.getMessage()).toString();
          return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, (new StringBuilder("[FAIL]")).append(getEncryptStringCommon(sTempResponseText, (String)this.hmParameter.get("secureMode"), (String)this.hmParameter.get("secureKey"), true)).toString());
		}
	  }
	  
      String k31_strFileOriginalName = (String)this.hmParameter.get("k31");
      // Without "k31", the name becomes a generated unique key followed by whatever
      // getFileExtensionEx returns for the k26 path. A given name is instead passed through
      // getHeaderFileName with the request and settings.
      if(RaonUtils.getNullOrEmpty(k31_strFileOriginalName)){
        String strFileExtEx = RaonUtils.getFileExtensionEx(k26_strFilePath);
        k31_strFileOriginalName = (new StringBuilder(String.valueOf(RaonUtils.generateUniqueKey(false, true)))).append(strFileExtEx).toString();
      }else{
	    k31_strFileOriginalName = getHeaderFileName(this.hsRequest, this.settingVo, k31_strFileOriginalName);
	  }
      
      logExec(this.hsEvent, this.settingVo, "INFO", (new StringBuilder("strFileOriginalName : ")).append(k31_strFileOriginalName).toString());
	  

	  ArrayList<String> k44_alHttpHeader = new ArrayList<String>();
	  // "k44" may arrive as one String or as a String[]; both are collected into
	  // k44_strHttpHeader. When it is absent the array is empty, not null.
	  if(this.hmParameter.get("k44") != null){
		if(!(this.hmParameter.get("k44") instanceof String)){
		  String[] strHttpHeader = (String[])this.hmParameter.get("k44");
		  int iHttpHeaderLength = strHttpHeader.length;
		  for(int i=0; i<iHttpHeaderLength; i++){
			k44_alHttpHeader.add(strHttpHeader[i]);
		  }
		}else{
		  k44_alHttpHeader.add((String)this.hmParameter.get("k44"));
		}
	  }
	  String[] k44_strHttpHeader = k44_alHttpHeader.toArray(new String[k44_alHttpHeader.size()]);
	  
	  // Stays 0 on the stream branch and whenever the object info does not report a size.
	  long lFileSize = 0;

      // Path, extension and directory checks run only for cloud objects, in this order. Each
      // returns a non-empty message on failure, and the first such message is sent back as the
      // failure text.
      if(isFileStream == null){
        String strCheckFilePathReturnValue = checkFilePath(this.hsEvent, this.settingVo, k26_strFilePath);
        if(!RaonUtils.getNullOrEmpty(strCheckFilePathReturnValue)){
          return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, (new StringBuilder("[FAIL]")).append(getEncryptStringCommon(strCheckFilePathReturnValue, (String)this.hmParameter.get("secureMode"), (String)this.hmParameter.get("secureKey"), true)).toString());
        }
                  
        String strCheckDownloadFileExtensionReturnValue = checkDownloadFileExtension(this.hsEvent, this.settingVo, k26_strFilePath);
        if(!RaonUtils.getNullOrEmpty(strCheckDownloadFileExtensionReturnValue)){
          return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, (new StringBuilder("[FAIL]")).append(getEncryptStringCommon(strCheckDownloadFileExtensionReturnValue, (String)this.hmParameter.get("secureMode"), (String)this.hmParameter.get("secureKey"), true)).toString());
        }
        
        String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(this.hsEvent, this.settingVo, k26_strFilePath, "D");
        if(!RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue)){
          return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, (new StringBuilder("[FAIL]")).append(getEncryptStringCommon(strAllowDirectoryPathCheckReturnValue, (String)this.hmParameter.get("secureMode"), (String)this.hmParameter.get("secureKey"), true)).toString());
        }
      	
        // Only plain text and HTML get a response charset, which cloudGetEncodingType derives from
        // the request, settings, path and headers.
        String strMimiType = getMimeType(k26_strFilePath);
        if(strMimiType.equals("text/plain") || strMimiType.equals("text/html")){
          String strEncodingType = this.cloudGetEncodingType(this.hsRequest, this.settingVo, k26_strFilePath, k44_strHttpHeader);
          hsResponse.setCharacterEncoding(strEncodingType);
        }
        
        RAONKHandler connector = new RAONKHandler();
        ParameterVo parameterVo = null;
        RAONKParameterVo raonkParameterVo = new RAONKParameterVo();
        
        // Debug and log settings are copied only when configured; otherwise the connector gets a
        // default RAONKParameterVo.
        if(this.settingVo.getRAONKParameterVo() != null)
        {
            raonkParameterVo.setIsDebugMode(this.settingVo.getRAONKParameterVo().getIsDebugMode());
            raonkParameterVo.setLogType(this.settingVo.getRAONKParameterVo().getLogType());
            raonkParameterVo.setLogLevel(this.settingVo.getRAONKParameterVo().getLogLevel());
            raonkParameterVo.setLogConfigPath(this.settingVo.getRAONKParameterVo().getLogConfigPath());
        }      
        HashMap<String, Object> hmResult = new HashMap<String, Object>();
        String strKCloudConnectorResult = "";
        String strCommand = "";
        
        // The cloud type, ignoring case, selects the command prefix. Any other type leaves the
        // prefix empty, so the command becomes just "eachdownload". A null type throws and ends in
        // a 500 failure.
        if(this.settingVo.getCloudType().toLowerCase().equals("s3"))
    	{
    		strCommand = "s3.sdk.";
    	}
    	else if(this.settingVo.getCloudType().toLowerCase().equals("s3v2"))
    	{
    		strCommand = "s3v2.sdk.";
    	}
    	else if(this.settingVo.getCloudType().toLowerCase().equals("azure"))
    	{
    		strCommand = "azure.sdk.";
    	}
        
        //get object info here
        parameterVo = new ParameterVo();
        parameterVo.setCommand(strCommand + "eachdownload");
        parameterVo.setDebugMode(raonkParameterVo);
        // This call asks only for object metadata, using k26 as the object key, before any data is
        // sent.
        parameterVo.setMode("getObjectInfo");
  		parameterVo.setRegion(this.settingVo.getCloudRegion());
  		parameterVo.setEndPoint(this.settingVo.getCloudEndPoint());
  		parameterVo.setAccessKey(this.settingVo.getCloudAccessKeyId());
  		parameterVo.setSecretKey(this.settingVo.getCloudSecretKey());
  		parameterVo.setProtocolType(this.settingVo.getCloudProtocolType());
  		parameterVo.setBucketName(this.settingVo.getCloudBucket());
  		parameterVo.setS3Acl(this.settingVo.getCloudS3Acl());
  		parameterVo.setDownloadObjectKey(k26_strFilePath);
        
        hmResult = connector.Process(parameterVo);
        strKCloudConnectorResult = (String)hmResult.get("strResult");
        
        // A connector result starting with "[FAIL]" is logged in full, but the client only
        // receives the generic 310 message.
        if(strKCloudConnectorResult.indexOf("[FAIL]") == 0){
        
        	logExec(this.hsEvent, this.settingVo, "ERROR", (new StringBuilder("Error occured on the server side - getObjectInfo Fail: ")).append(strKCloudConnectorResult).toString());
            return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, (new StringBuilder("[FAIL]")).append(getEncryptStringCommon("310|Error occured on the server side", (String)this.hmParameter.get("secureMode"), (String)this.hmParameter.get("secureKey"), true)).toString());
			
        }
        
        // Drops the first four characters, then splits the rest on "|". Field 0 says whether the
        // size is known and field 1 holds it: a remainder of "true|2048" gives lFileSize 2048,
        // while anything but "true" in field 0 leaves it 0. If field 1 is missing after "true",
        // the index error becomes a 500 failure.
        strKCloudConnectorResult = strKCloudConnectorResult.substring(4);
        String arrKCloudConnectorResult[] = strKCloudConnectorResult.split("\\|");
  
        if(Boolean.parseBoolean(arrKCloudConnectorResult[0])){
        	lFileSize =  Long.parseLong(arrKCloudConnectorResult[1]);
        }
        
        // Cloud branch: passes the object path, no stream, the collected headers and the size from
        // getObjectInfo.
        cloudSendFileToClient(this.hsRequest, this.hsResponse, this.scApplication, this.settingVo, this.hmParameter, k26_strFilePath, null, k21_strCustomValue, k31_strFileOriginalName, true, null, false, this.hsEvent, k44_strHttpHeader, lFileSize);
      }else{
        // Stream branch: passes the hook's stream and its length string (null if none was given),
        // no headers, and lFileSize 0.
        cloudSendFileToClient(this.hsRequest, this.hsResponse, this.scApplication, this.settingVo, this.hmParameter, null, isFileStream, k21_strCustomValue, k31_strFileOriginalName, true, strFileStreamLength, false, this.hsEvent, null, lFileSize);
      }
	  
	  // The after-download hook runs only after the file has been sent, so a failure here,
	  // reported as 100, follows data already written to the response.
	  CustomError objCustomError = null;
	  if(hsEvent != null){
		try{
		  EventVo parameterVo = new EventVo();
		  parameterVo.setUpload(this.settingVo.getUpload());
		  parameterVo.setRequest(this.hsRequest);
		  parameterVo.setResponse(this.hsResponse);
		  parameterVo.setDownloadFilePath(new String[]{k26_strFilePath});
		  parameterVo.setDownloadCustomValue(new String[]{k21_strCustomValue});
		  parameterVo.setCustomObject(settingVo.getCustomObject());
		  hsEvent.afterDownloadEventExec(parameterVo);
			
		  objCustomError = parameterVo.getCustomError();
		}catch(Exception ex){
		  logExec(this.hsEvent, this.settingVo, "ERROR", (new StringBuilder("afterDownloadEvent Exception : ")).append(ex.toString()).toString());
		  String sTempResponseText = (new StringBuilder("100|afterDownloadEvent Exception : ")).append(ex.getMessage()).toString();
          return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, (new StringBuilder("[FAIL]")).append(getEncryptStringCommon(sTempResponseText, (String)this.hmParameter.get("secureMode"), (String)this.hmParameter.get("secureKey"), true)).toString());
		}
	  }
      
      // A custom error replaces the empty result with a "[FAIL]" response. The guid marking and
      // the "File Open OK" log below still run.
      if(objCustomError != null){
        strResultMessage = (new StringBuilder(String.valueOf(objCustomError.getErrorCode()))).append("|").append(objCustomError.getErrorMessage()).toString();
        logExec(this.hsEvent, this.settingVo, "ERROR", (new StringBuilder("Custom Error : ")).append(strResultMessage).toString());
        strResultMessage = CommonUtils.getResponseString(this.hsRequest, this.hmParameter, (new StringBuilder("[FAIL]")).append(getEncryptStringCommon(strResultMessage, (String)this.hmParameter.get("secureMode"), (String)this.hmParameter.get("secureKey"), true)).toString());
      }
      
      // A non-empty guid is stored as an application-scope attribute with value "ok"; this is
      // reached only when no earlier step returned.
      String k12_strGuid = (String)this.hmParameter.get("k12");
      if(!RaonUtils.getNullOrEmpty(k12_strGuid)){
        this.scApplication.setAttribute(k12_strGuid, "ok");
      }
      
      logExec(this.hsEvent, this.settingVo, "INFO", "File Open OK");
      return strResultMessage;
	}catch(Exception ex){
	  // Up to three of the topmost stack frames are joined, deepest of the three first and
	  // separated by spaces, e.g. "C2 m2 line:9 C1 m1 line:5 C0 m0 line:3" when there are at least
	  // three frames.
	  StackTraceElement[] stackFrame = ex.getStackTrace();
      String strAddClassInfo = "";
      if(stackFrame.length > 2){
      	strAddClassInfo = (new StringBuilder(String.valueOf(strAddClassInfo))).append(stackFrame[2].getClassName()).append(" ").append(stackFrame[2].getMethodName()).append(" line:").append(stackFrame[2].getLineNumber()).toString();
      }
      if(stackFrame.length > 1){
        if(!(strAddClassInfo.equals(""))){
          strAddClassInfo = (new StringBuilder(String.valueOf(strAddClassInfo))).append(" ").toString();
        }
        strAddClassInfo = (new StringBuilder(String.valueOf(strAddClassInfo))).append(stackFrame[1].getClassName()).append(" ").append(stackFrame[1].getMethodName()).append(" line:").append(stackFrame[1].getLineNumber()).toString();
      }
      if(stackFrame.length > 0){
        if(!(strAddClassInfo.equals(""))){
          strAddClassInfo = (new StringBuilder(String.valueOf(strAddClassInfo))).append(" ").toString();
        }
        strAddClassInfo = (new StringBuilder(String.valueOf(strAddClassInfo))).append(stackFrame[0].getClassName()).append(" ").append(stackFrame[0].getMethodName()).append(" line:").append(stackFrame[0].getLineNumber()).toString();
      }
      logExec(this.hsEvent, this.settingVo, "ERROR", (new StringBuilder("Cloud Open Request Error - ")).append(strAddClassInfo).append(" - ").append(ex.toString()).toString());
      // Unlike the 310 case, the exception's own message is encrypted into the 500 response sent
      // to the client.
      return CommonUtils.getResponseString(this.hsRequest, this.hmParameter, (new StringBuilder("[FAIL]")).append(getEncryptStringCommon((new StringBuilder("500|Cloud Open Request Error Exception : ")).append(ex.getMessage()).toString(), (String)this.hmParameter.get("secureMode"), (String)this.hmParameter.get("secureKey"), true)).toString());
	}
  }
}
