package com.galvilio.kupload.util;

import com.galvilio.kupload.common.CustomError;
import com.galvilio.kupload.event.EventClass;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletContext;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class CommonUtils {
    protected static void sendFileToClient(HttpServletRequest pRequest, HttpServletResponse pResponse, ServletContext pApplication, 
            SettingVo pSettingVo, HashMap<String, Object> pParameter, String pFilePath, 
            InputStream pFileStream, String pCustomValue, String pFileOriginalName, boolean pOpenFlag, 
            String pFileStreamLength, boolean pDownloadFileStreamSkip, EventClass pEvent, String[] pHttpHeader) throws Exception{
        //set variable setting
        boolean bNtlmUse = pSettingVo.getNtlmUse();
        NtlmPasswordAuthentication ntlmAuth = pSettingVo.getNtlmAuth();
        String strTempPath = pSettingVo.getTempPath();
        String strRuntimes = pSettingVo.getRuntimes();
        long lFileLength = 0;
        String strRange = pRequest.getHeader("Range");
        String k77_strRange = (String) pParameter.get("k77");
        if(!RaonUtils.getNullOrEmpty(k77_strRange)) {
            strRange = "bytes=" + k77_strRange;
        }

        String[] aryRange = null;
        long lStartPosition = 0;
        long lEndPosition = -1;
        if(!RaonUtils.getNullOrEmpty(strRange)){
            logExec(pEvent, pSettingVo, "INFO", "Range : " + strRange );
            aryRange = strRange.split("=|-");
            lStartPosition = Long.parseLong(aryRange[1]);
            if(lStartPosition < 0) lStartPosition = 0;
            logExec(pEvent, pSettingVo, "INFO", "startPosition : " + lStartPosition);
        }

        String k04_strCompressMode = (String) pParameter.get("k04");
        boolean bCompressFlag = false;
        if(!RaonUtils.getNullOrEmpty(k04_strCompressMode)) {
            bCompressFlag = true;
        }
        
        SmbFileInputStream sfis = null;
        FileInputStream fis = null;
        HttpURLConnection con = null;
        boolean bCatchFlag = false;
        CustomError objCustomError = null;
        boolean bDownloadStop = false;
        try {
            InputStream is = null;
            OutputStream os = null;
            boolean bOutsideUrlFlag = false;
            String k05_strResumeMode = (String) pParameter.get("k05");

            if(!RaonUtils.getNullOrEmpty(pFilePath)){
                if(pFilePath.startsWith("http")) {
                    bOutsideUrlFlag = true;
                    URL url = new URL(getUrlEncoding(pFilePath));
                    
                    if(pSettingVo.getUseExternalDownloadIgnoreSSL() && url.getProtocol().equals("https")) {
                        ignoreSsl();
                    }
                    
                    con = (HttpURLConnection) url.openConnection();
                    if(pSettingVo.getExternalFileBasicCookieSetting()) {
                        String strCookieValue = getCookieValue(pRequest);
                        con.addRequestProperty("Cookie", strCookieValue);
                    }
                    if(pHttpHeader!=null) {
                        int pHttpHeaderLength = pHttpHeader.length;
                        for(int i=0;i<pHttpHeaderLength;i++) {
                            String[] spHttpHeaderValue = pHttpHeader[i].split(StaticVariables.strBackspace);
                            con.addRequestProperty(spHttpHeaderValue[0], spHttpHeaderValue[1]);
                        }
                    }
                    
                    HashMap hmAddHttpHeader = pSettingVo.getAddHttpHeader();
                    if(hmAddHttpHeader!=null){
                        Iterator key = hmAddHttpHeader.keySet().iterator();
                        while(key.hasNext()){
                            String strAddHttpHeaderKey = (String)key.next();
                            String strAddHttpHeaderValue = (String)hmAddHttpHeader.get(strAddHttpHeaderKey);
                            con.addRequestProperty(strAddHttpHeaderKey, strAddHttpHeaderValue);
                        }
                    }
                    
                    String strConContentLength = con.getHeaderField("Content-Length");
                    if(strConContentLength==null||strConContentLength.equals("")) {
                        lFileLength = con.getContentLength();
                    } else {
                        lFileLength = Long.parseLong(strConContentLength);
                    }
                    
                    con.disconnect();
                    
                    logExec(pEvent, pSettingVo, "INFO", "strUrl : " + pFilePath);
                    //download설정
                    con = (HttpURLConnection) url.openConnection();
                    if(pSettingVo.getExternalFileBasicCookieSetting()) {
                        String strCookieValue = getCookieValue(pRequest);
                        con.addRequestProperty("Cookie", strCookieValue);
                    }
                    if(pHttpHeader!=null) {
                        int pHttpHeaderLength = pHttpHeader.length;
                        for(int i=0;i<pHttpHeaderLength;i++) {
                            String[] spHttpHeaderValue = pHttpHeader[i].split(StaticVariables.strBackspace);
                            con.addRequestProperty(spHttpHeaderValue[0], spHttpHeaderValue[1]);
                        }
                    }
                    
                    if(hmAddHttpHeader!=null){
                        Iterator key = hmAddHttpHeader.keySet().iterator();
                        while(key.hasNext()){
                            String strAddHttpHeaderKey = (String)key.next();
                            String strAddHttpHeaderValue = (String)hmAddHttpHeader.get(strAddHttpHeaderKey);
                            con.addRequestProperty(strAddHttpHeaderKey, strAddHttpHeaderValue);
                        }
                    }
                    
                    if(!RaonUtils.getNullOrEmpty(strRange)) {
                        con.setRequestProperty("Range", "bytes=" + Long.toString(lStartPosition) + "-");
                    }
                    
                    System.setProperty("sun.net.client.defaultConnectTimeout", "30000");
                    System.setProperty("sun.net.client.defaultReadTimeout", "30000");
                    is = con.getInputStream();
                } else {
                    if(bNtlmUse){
                        SmbFile file = new SmbFile(pFilePath, ntlmAuth);
                        lFileLength = RaonFileUtils.getSize(file);
                        sfis = new SmbFileInputStream(file);
                        is = sfis;
                    } else {
                        File file = new File(pFilePath);
                        lFileLength = RaonFileUtils.getSize(file);
                        fis = new FileInputStream(file);
                        is = fis;
                    }
                }
            } else {
                if(RaonUtils.getNullOrEmpty(pFileStreamLength))
                    lFileLength = pFileStream.available();
                else
                    lFileLength = Long.parseLong(pFileStreamLength);
                is = pFileStream;
            }
            
            //endPosition구하기
            if(!RaonUtils.getNullOrEmpty(strRange) && aryRange.length==3){
                lEndPosition = Long.parseLong(aryRange[2]);
                logExec(pEvent, pSettingVo, "INFO", "endPosition Before : " + lEndPosition);
                if(lEndPosition<=0 || lEndPosition>=lFileLength){
                    if(lStartPosition == 0){
                        lEndPosition = lFileLength - 1;
                    } else {
                        lEndPosition = -1;
                    }
                }
                logExec(pEvent, pSettingVo, "INFO", "endPosition After : " + lEndPosition);
            }
            
            //파일데이터 암호화
            String k02_strFileDateEncrypt = (String) pParameter.get("k02");
            //파일데이터 무결성 체크
            String k03_strFileDateIntegrity = (String) pParameter.get("k03");
            
            pResponse.setContentType("charset=UTF-8");
            
            //openflag값에 따라서 inline/attachment가 결정된다.
            String strDisposition = "";        
            if(!pOpenFlag) {
                strDisposition = "attachment";
            } else {
                strDisposition = "inline";
            }
            
            String strUserAgent = pRequest.getHeader("User-Agent"); 
            if(strUserAgent!=null) {
                strUserAgent = strUserAgent.toLowerCase();
            }
            
            if(strUserAgent!=null&&((strUserAgent.indexOf("chrome")<0) || (strUserAgent.indexOf("mac os")>=0&&strUserAgent.indexOf("safari")>=0) || (strUserAgent.indexOf("samsungbrowser")>=0) || (strUserAgent.indexOf("daum")>=0))){//Chrome이 아니거나 Mac Safari, 삼성, 다음 브라우저인 경우
                pResponse.addHeader("Content-Disposition", strDisposition +"; filename*=utf-8''" + pFileOriginalName + ";");
            } else {
                pResponse.addHeader("Content-Disposition", strDisposition +"; filename=\"" + pFileOriginalName + "\";");
            }
            
            String strMimiType = "";
            if(bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10){
                if(k04_strCompressMode.equals("1") || k04_strCompressMode.equals("2")){
                    strMimiType = "application/gzip";
                } else if(k04_strCompressMode.equals("3")){
                    strMimiType = "application/zip";
                }
            } else {
                strMimiType = getMimeType(pFilePath);
            }
            logExec(pEvent, pSettingVo, "INFO", "strMimiType : " + strMimiType );
            pResponse.setContentType(strMimiType);
            
            //전송해야 할 파일크기 산정
            logExec(pEvent, pSettingVo, "INFO", "startByte : " + lStartPosition);
            long lContentLength = 0;
            if(lEndPosition==-1){
                lContentLength = lFileLength - lStartPosition;
                logExec(pEvent, pSettingVo, "INFO", "fileLength = " + lFileLength + " - startPosition = " + lStartPosition);
            } else {
                lContentLength = lEndPosition - lStartPosition + 1;
                logExec(pEvent, pSettingVo, "INFO", "endPosition = " + lEndPosition + " - startPosition = " + lStartPosition + " + 1" );
            }
            logExec(pEvent, pSettingVo, "INFO", "contentLength check : " + lContentLength);
                        
            //base secure key가 따로 입력될 경우 처리
            String strSecret = StaticVariables.strServerVersion.substring(0, 11);
            if(!RaonUtils.getNullOrEmpty((String)pParameter.get("secureKey"))) {
                strSecret = ((String)pParameter.get("secureKey")).substring(0, 11);
            }
            
            Cipher cipher = null;
            Mac sha256_HMAC = null;
            
            long lResponseContentLength = lContentLength;

            //암호화 부분
            if(!RaonUtils.getNullOrEmpty(k02_strFileDateEncrypt) &&  (k02_strFileDateEncrypt.equals("1")||k02_strFileDateEncrypt.equals("2") ) ) {
                cipher = Cipher.getInstance(StaticVariables.strCipherTransformation);
                byte[] bKeyBytes = getKeyBytes(strSecret,k02_strFileDateEncrypt);
                byte[] bBlockBytes = getBlockBytes(strSecret);
                SecretKeySpec secretKeySpecyEncrypt = new SecretKeySpec(bKeyBytes,StaticVariables.strAesEncryptionAlgorithm); 
                IvParameterSpec ivParameterSpec = new IvParameterSpec(bBlockBytes);
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpecyEncrypt,ivParameterSpec);
                
                //AES암호화하게되면 bloksize에 따라서 padding이 발생되게 되고 그에 따라서 전송크기가 달라진다.
                long nPaddLen = StaticVariables.iCipherBlockSize - (lContentLength%StaticVariables.iCipherBlockSize);
                
                lResponseContentLength = lContentLength+nPaddLen;
                
                lFileLength = lFileLength+nPaddLen;
                
                if(lEndPosition!=-1){
                    lEndPosition = lEndPosition+nPaddLen;
                }
                
                
            }
            
            //hmac값을 session이나 file값으로 저장해서 값을 유지시킨다
            String k12_strGuid = (String) pParameter.get("k12");
            
            //무결성 부분
            if(!RaonUtils.getNullOrEmpty(k03_strFileDateIntegrity) && k03_strFileDateIntegrity.equals("1")){
                sha256_HMAC = Mac.getInstance("HmacSHA256");
                SecretKeySpec secretKeySpecyIntegrity = new SecretKeySpec(strSecret.getBytes("UTF-8"), "HmacSHA256");
                sha256_HMAC.init(secretKeySpecyIntegrity);
                
                //resume hashvalue 처리부분(첫번째 점검값)
                if(!RaonUtils.getNullOrEmpty(pParameter.get("k19x"))) {

                    long lResumeFileStartPos = Long.parseLong((String)pParameter.get("k19x"));
                    if(lStartPosition > lResumeFileStartPos) {
                        long lResumeFileEndPos = lStartPosition - 1;
                        long lResumeFileTotalSize = lResumeFileEndPos - lResumeFileStartPos + 1;

                        SmbFileInputStream sfis_rhash = null;
                        FileInputStream fis_rhash = null;
                        HttpURLConnection con_rhash = null;
                        InputStream is_rhash = null;
                        
                        try {
                            if(!RaonUtils.getNullOrEmpty(pFilePath)){
                                if(pFilePath.startsWith("http")) {
                                    URL url = new URL(getUrlEncoding(pFilePath));
                                    if(pSettingVo.getUseExternalDownloadIgnoreSSL() && url.getProtocol().equals("https")) {
                                        ignoreSsl();
                                    }
                                    logExec(pEvent, pSettingVo, "INFO", "strUrl : " + pFilePath);
                                    
                                    con_rhash = (HttpURLConnection) url.openConnection();
                                    if(pSettingVo.getExternalFileBasicCookieSetting()) {
                                        String strCookieValue = getCookieValue(pRequest);
                                        con_rhash.addRequestProperty("Cookie", strCookieValue);
                                    }
                                    if(pHttpHeader!=null) {
                                        int pHttpHeaderLength = pHttpHeader.length;
                                        for(int i=0;i<pHttpHeaderLength;i++) {
                                            String[] spHttpHeaderValue = pHttpHeader[i].split(StaticVariables.strBackspace);
                                            con_rhash.addRequestProperty(spHttpHeaderValue[0], spHttpHeaderValue[1]);
                                        }
                                    }

                                    HashMap hmAddHttpHeader = pSettingVo.getAddHttpHeader();                        
                                    if(hmAddHttpHeader!=null){
                                        Iterator key = hmAddHttpHeader.keySet().iterator();
                                        while(key.hasNext()){
                                            String strAddHttpHeaderKey = (String)key.next();
                                            String strAddHttpHeaderValue = (String)hmAddHttpHeader.get(strAddHttpHeaderKey);
                                            con_rhash.addRequestProperty(strAddHttpHeaderKey, strAddHttpHeaderValue);
                                        }
                                    }

                                    con_rhash.setRequestProperty("Range", "bytes=" + Long.toString(lResumeFileStartPos) + "-");

                                    System.setProperty("sun.net.client.defaultConnectTimeout", "30000");
                                    System.setProperty("sun.net.client.defaultReadTimeout", "30000");
                                    is_rhash = con_rhash.getInputStream();
                                } else {
                                    if(bNtlmUse){
                                        SmbFile file = new SmbFile(pFilePath, ntlmAuth);
                                        sfis_rhash = new SmbFileInputStream(file);
                                        is_rhash = sfis_rhash;
                                    } else {
                                        File file = new File(pFilePath);
                                        fis_rhash = new FileInputStream(file);
                                        is_rhash = fis_rhash;
                                    }
                                }
                            } else {
                                is_rhash = pFileStream;
                            }
                
                            //outerUrl & openFlag == true일때 아닌 경우는 skip필요(multi range인 resume같이)
                            if(!bOutsideUrlFlag && !pOpenFlag && pDownloadFileStreamSkip) {
                                is_rhash.skip(lResumeFileStartPos);
                            }

                            byte[] buffer_rhash = null;
                            int iBufferLength_rhash = StaticVariables.iBufferSize;
                            long lReadTotalBytes_rhash = 0;
                            int iReadBytes_rhash = 0;
                            buffer_rhash = new byte[StaticVariables.iBufferSize];
                            while (true) {
                                //허용전송 bytesize
                                if (lResumeFileTotalSize - lReadTotalBytes_rhash < iBufferLength_rhash) {
                                    iBufferLength_rhash = (int) (lResumeFileTotalSize - lReadTotalBytes_rhash);
                                } 
                                
                                if (iBufferLength_rhash == 0) break; //전송이 종료된 경우
                                if ((iReadBytes_rhash = is_rhash.read(buffer_rhash, 0, iBufferLength_rhash)) == -1) break; //전송이 끝났을경우
                                
                                lReadTotalBytes_rhash += iReadBytes_rhash;
                                sha256_HMAC.update(buffer_rhash, 0, iReadBytes_rhash);
                            }
                        
                        } catch(Exception ex) { 
                            logExec(pEvent, pSettingVo, "ERROR", "Error : " + ex.toString() );
                            throw new Exception(ex.toString()); 
                        } finally {
                            if(!RaonUtils.getNullOrEmpty(pFilePath)){
                                is_rhash.close();
                            
                                if(pFilePath.startsWith("http")) {
                                    con_rhash.disconnect();
                                } else if(bNtlmUse) {
                                    sfis_rhash.close();
                                } else {
                                    fis_rhash.close();
                                }
                            }
                        }
                    }
                }
            }
            
            if(!bCompressFlag || Integer.parseInt(k04_strCompressMode) >= 10){
                if(!RaonUtils.getNullOrEmpty(strRange)) {
                    pResponse.setStatus(206);
                    if(lEndPosition==-1){
                        pResponse.addHeader("Content-Range", "bytes " + Long.toString(lStartPosition) + "-" + Long.toString(lFileLength-1) + "/" + Long.toString(lFileLength));
                        logExec(pEvent, pSettingVo, "INFO", "Content-Range : bytes " + Long.toString(lStartPosition) + "-" + Long.toString(lFileLength-1) + "/" + Long.toString(lFileLength));
                    } else {
                        pResponse.addHeader("Content-Range", "bytes " + Long.toString(lStartPosition) + "-" + Long.toString(lEndPosition) + "/" + Long.toString(lFileLength));
                        logExec(pEvent, pSettingVo, "INFO", "Content-Range : bytes " + Long.toString(lStartPosition) + "-" + Long.toString(lEndPosition) + "/" + Long.toString(lFileLength));
                    }
                }
            }

            //accept-ranges
            if(!RaonUtils.getNullOrEmpty(k05_strResumeMode) && k05_strResumeMode.equals("1")) {
                pResponse.addHeader("Accept-Ranges", "bytes");

                String strLastModified = "";
                if(!RaonUtils.getNullOrEmpty(pFilePath) && !pFilePath.startsWith("http")){
                    if(bNtlmUse) {
                        strLastModified = Long.toString(((new SmbFile(pFilePath, ntlmAuth)).lastModified()));
                    } else {
                        strLastModified = Long.toString((new File(pFilePath)).lastModified());
                    }
                }
                String strEtag = pFileOriginalName +" "+ strLastModified;
                pResponse.addHeader("Etag", "\"" + strEtag + "\"");
                pResponse.addHeader("Last-Modified", strLastModified);    
            }

            //outerUrl & openFlag == true일때 아닌 경우는 skip필요(multi range인 resume같이)
            if(!bOutsideUrlFlag && !pOpenFlag && pDownloadFileStreamSkip) {
                is.skip(lStartPosition);
            }
          
            if(!bCompressFlag || Integer.parseInt(k04_strCompressMode) >= 10){
                if(!pSettingVo.getTransferEncodingChunked()) {
                    //Content-Length
                    //SetContentLength는 최대값32bit까지만 반영되므로 큰 값은 setContentLengthLong 또는 헤더로 설정
                      if(lResponseContentLength <= 2147483647){ 
                        pResponse.setContentLength((int)lResponseContentLength);
                    } else {
                        boolean bMethodExistFlag = false;
                        try {           
                            if(ServletResponse.class.getMethod("setContentLengthLong", new Class[] { long.class }) != null) {
                                bMethodExistFlag = true;
                            }
                        } catch (Exception ex) {}

                        if(bMethodExistFlag) {
                          pResponse.setContentLengthLong(lResponseContentLength);
                        } else {
                          pResponse.addHeader("Content-Length", Long.toString(lResponseContentLength));
                        }
                    }
                    logExec(pEvent, pSettingVo, "INFO", "Content-Length : " + Long.toString(lResponseContentLength));
                }
                pResponse.addHeader("X-raon-cl", Long.toString(lResponseContentLength));
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            String strDownloadSizeCheck = (String) pParameter.get("k39");

            //html5용 다운로드 데이터 체크
            String strDownloadStatusSave = pSettingVo.getDownloadStatusSave();

            long lReadTotalBytes = 0;
            long lResponseTotalBytes = 0;
            byte[] buffer = null;
            byte[] cipherBuffer = null;
            
            //속도제한
            String kmax_strDownloadMaxBandWidth = (String) pParameter.get("kmax");
            double dBufferBandWidthTime = 0.0;
            if(!RaonUtils.getNullOrEmpty(kmax_strDownloadMaxBandWidth)){
              // 밀리초에 BufferSize 만큼 전송을 해야하므로...
              dBufferBandWidthTime = StaticVariables.iBufferSize * 1000d / Long.parseLong(kmax_strDownloadMaxBandWidth) * 0.5;
            }
            long lStartTimeMillis = 0;
            long lEndTimeMillis = 0;
            double dSleepTimeMillis = 0;
            double dExcuteBufferBandWidthTime = 0;
            
            try {
                os = pResponse.getOutputStream();
                //다운로드 데이터 전송부분
                int iBufferLength = StaticVariables.iBufferSize;
                buffer = new byte[iBufferLength];
                //암호화용 outputbuffer를 만들어주는 부분
                if(cipher!=null) cipherBuffer = new byte[cipher.getOutputSize(iBufferLength)];
                int iReadBytes = 0;
                int iCipherBytes = 0;
                while (true) {
                    //허용전송 bytesize
                  if (lContentLength - lReadTotalBytes < iBufferLength) {
                      iBufferLength = (int)(lContentLength - lReadTotalBytes);
                  } 
                  
                  if (iBufferLength == 0) break; //전송이 종료된 경우
                  if ((iReadBytes = is.read(buffer, 0, iBufferLength)) == -1) break; //전송이 끝났을경우
  
                  lReadTotalBytes += iReadBytes;
                  if(sha256_HMAC!=null) {
                      sha256_HMAC.update(buffer, 0, iReadBytes);
                      if(lContentLength==lReadTotalBytes){
                          StringBuffer hashString = new StringBuffer();
                          byte[] hashByte = sha256_HMAC.doFinal();
                          int i = 0, hashLength = hashByte.length;
                          for(;i<hashLength;i++) {
                              hashString.append(Integer.toString((hashByte[i]&0xff) + 0x100, 16).substring(1));
                          }
                          String strHashMac = hashString.toString();
                          logExec(pEvent, pSettingVo, "INFO", "strHashMac : " + strHashMac );
                        
                          String k27_strFileIndex = (String) pParameter.get("k27");
                          if(!RaonUtils.getNullOrEmpty(k12_strGuid)) {
                              String strHashValueSave = pSettingVo.getHashValueSave();
                              if(strHashValueSave.equals("session")) {
                                  pApplication.setAttribute(k12_strGuid + "_" + k27_strFileIndex, strHashMac);
                              } else if(strHashValueSave.equals("file")) {
                                  //데이터 유지시킬 값이 해쉬값
                                  downloadStatusInfoReadWrite(pEvent, pSettingVo, strTempPath, "W", k12_strGuid + "_" + k27_strFileIndex, strHashMac);
                              }
                          }
                      }
                  }
                  
                  if(bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10){
                      baos.write(buffer, 0, iReadBytes);
                  } else {
                      if(dBufferBandWidthTime > 0) {
                          lStartTimeMillis = System.currentTimeMillis();
                      }
                      
                      if(cipher==null){
                          os.write(buffer, 0, iReadBytes);
                          lResponseTotalBytes += iReadBytes;
                      } else {
                          iCipherBytes = cipher.update(buffer,0,iReadBytes,cipherBuffer);
                          os.write(cipherBuffer, 0, iCipherBytes);
                          lResponseTotalBytes += iCipherBytes;
                      }
                      
                      if(dBufferBandWidthTime > 0) {
                      lEndTimeMillis = System.currentTimeMillis();
                      //마지막 배열인 경우
                      if(iReadBytes < StaticVariables.iBufferSize) {
                          dExcuteBufferBandWidthTime = dBufferBandWidthTime * iReadBytes / StaticVariables.iBufferSize;
                      } else {
                          dExcuteBufferBandWidthTime = dBufferBandWidthTime;
                      }
                      
                      dSleepTimeMillis = dExcuteBufferBandWidthTime - (lEndTimeMillis - lStartTimeMillis);
                      if(dSleepTimeMillis > 0) {
                          try {
                              Thread.sleep((long)Math.floor(dSleepTimeMillis));    
                          } catch(Exception ex1) {}
                      }
                      }
                  }
                  
                  //html5 다운로드 진행상태 저장
                  if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && sha256_HMAC==null && !pOpenFlag && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))) {
                      if(strDownloadStatusSave.equals("session")) {
                          pApplication.setAttribute(k12_strGuid, lFileLength + "|" + (lReadTotalBytes));
                      } else if(strDownloadStatusSave.equals("file")) {
                          downloadStatusInfoReadWrite(pEvent, pSettingVo, strTempPath, "W", k12_strGuid, lFileLength + "|" + (lReadTotalBytes));
                      }
                  }
                }
                
                if(bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10){
                    byte[] compressBuffer = null;
                    if(k04_strCompressMode.equals("1")) {
                        compressBuffer = compressByteArrayDeflate(pEvent, pSettingVo, baos.toByteArray());
                    } else if(k04_strCompressMode.equals("2")) {
                        compressBuffer = compressByteArrayGZip(pEvent, pSettingVo, baos.toByteArray());
                    } else if(k04_strCompressMode.equals("3")) {
                        compressBuffer = compressByteArrayZip(pEvent, pSettingVo, baos.toByteArray());
                    }
                    
                    int iCompressBytes = compressBuffer.length;
                    lResponseContentLength = iCompressBytes;
                    
                    if(!RaonUtils.getNullOrEmpty(k02_strFileDateEncrypt) &&  (k02_strFileDateEncrypt.equals("1")||k02_strFileDateEncrypt.equals("2") ) ) {  
                        cipherBuffer = new byte[cipher.getOutputSize(iCompressBytes)];
                        
                        //AES암호화하게되면 bloksize에 따라서 padding이 발생되게 되고 그에 따라서 전송크기가 달라진다.
                        long nPaddLen = StaticVariables.iCipherBlockSize - (iCompressBytes%StaticVariables.iCipherBlockSize);
                        lResponseContentLength = iCompressBytes + nPaddLen;
                    }   

                    if(!pSettingVo.getTransferEncodingChunked()) {
                        //Content-Length
                        //SetContentLength는 최대값32bit까지만 반영되므로 큰 값은 setContentLengthLong 또는 헤더로 설정
                          if(lResponseContentLength <= 2147483647){ 
                            pResponse.setContentLength((int)lResponseContentLength);
                        } else {
                            boolean bMethodExistFlag = false;
                            try {           
                                if(ServletResponse.class.getMethod("setContentLengthLong", new Class[] { long.class }) != null) {
                                    bMethodExistFlag = true;
                                }
                            } catch (Exception ex) {}

                            if(bMethodExistFlag) {
                              pResponse.setContentLengthLong(lResponseContentLength);
                            } else {
                              pResponse.addHeader("Content-Length", Long.toString(lResponseContentLength));
                            }
                        }
                        logExec(pEvent, pSettingVo, "INFO", "Content-Length : " + Long.toString(lResponseContentLength));
                    }
                    pResponse.addHeader("X-raon-cl", Long.toString(lResponseContentLength));
                    
                    if(cipher==null){
                        os.write(compressBuffer, 0, iCompressBytes);
                        lResponseTotalBytes += iCompressBytes;
                    } else {
                        iCipherBytes = cipher.update(compressBuffer,0,iCompressBytes,cipherBuffer);
                        os.write(cipherBuffer, 0, iCipherBytes);
                        lResponseTotalBytes += iCipherBytes;
                    }
                    compressBuffer = null;
                }
                
                if(cipher!=null){
                    iCipherBytes = cipher.doFinal(cipherBuffer,0);
                    os.write(cipherBuffer, 0, iCipherBytes);
                    lResponseTotalBytes += iCipherBytes;
                    os.flush();
                }

                //다운로드 events 실행 - 완료
                if(pSettingVo.getUseExecutingDownloadEvent() && pEvent!=null) {
                    try {
                        EventVo parameterVo = new EventVo();
                        parameterVo.setRequest(pRequest);
                        parameterVo.setResponse(pResponse);
                        parameterVo.setDownloadFilePath(new String[]{ pFilePath });
                        parameterVo.setDownloadCustomValue(new String[]{ pCustomValue });
                        parameterVo.setStartPositionByHeader(lStartPosition);
                        parameterVo.setEndPositionByHeader(lEndPosition);
                        parameterVo.setDownloadStatus("I");
                        parameterVo.setDownloadTotalFileLength(lFileLength);
                        parameterVo.setDownloadedFileLength(lResponseTotalBytes);
                        pEvent.executingDownloadEventExec(parameterVo);
                        //End downlaod Event 
                    } catch(Exception ex) {
                        logExec(pEvent, pSettingVo, "ERROR", "executingDownloadEvent Exception : " + ex.toString());
                    }
                }
            } catch (Exception ex) {
                StackTraceElement[] stackFrame = ex.getStackTrace();
                String strAddClassInfo = "";
                if(stackFrame.length > 0) {
                    strAddClassInfo = strAddClassInfo + stackFrame[0].getClassName() + " ";
                    strAddClassInfo = strAddClassInfo + stackFrame[0].getMethodName() + " line:";
                    strAddClassInfo = strAddClassInfo + stackFrame[0].getLineNumber();
                }
                logExec(pEvent, pSettingVo, "INFO", "Download Catch Exception : " + strAddClassInfo + " - " + ex.toString());
                //catch부분을 탔다는 의미
                bCatchFlag = true;
                
                if(bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
                    System.gc();
                }

                //다운로드 events 실행 - 에러발생
                if(pSettingVo.getUseExecutingDownloadEvent() && pEvent!=null) {
                    try {
                        EventVo parameterVo = new EventVo();
                        parameterVo.setRequest(pRequest);
                        parameterVo.setResponse(pResponse);
                        parameterVo.setDownloadFilePath(new String[]{ pFilePath });
                        parameterVo.setDownloadCustomValue(new String[]{ pCustomValue });
                        parameterVo.setStartPositionByHeader(lStartPosition);
                        parameterVo.setEndPositionByHeader(lEndPosition);
                        parameterVo.setDownloadStatus("C");
                        parameterVo.setDownloadTotalFileLength(lFileLength);
                        parameterVo.setDownloadedFileLength(lResponseTotalBytes);
                        parameterVo.setExecutingDownloadException(ex);
                        pEvent.executingDownloadEventExec(parameterVo);
                        objCustomError = parameterVo.getCustomError();
                    } catch(Exception ex1) {
                        logExec(pEvent, pSettingVo, "ERROR", "executingDownloadEvent Exception : " + ex1.toString());
                    }
                }
                
                if(objCustomError == null) {
                    //html5 다운로드 취소상태 저장
                    if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && sha256_HMAC==null && !pOpenFlag && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))){
                        if(strDownloadStatusSave.equals("session")) {
                            pApplication.setAttribute(k12_strGuid, "C" + "|" + lFileLength);
                        } else if(strDownloadStatusSave.equals("file")) {
                            downloadStatusInfoReadWrite(pEvent, pSettingVo, strTempPath, "W", k12_strGuid, "C" + "|" + lFileLength);
                        }
                    }
                }
            } finally {
                if(bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10) {
                    baos.close();
                    baos = null;
                }
                os.close();
                is.close();
                
                buffer = null;
                if(cipher != null) cipherBuffer = null;

                if(objCustomError != null) {
                    String sTempResponseText = objCustomError.getErrorCode()+"|"+objCustomError.getErrorMessage();
                    logExec(pEvent, pSettingVo, "ERROR", "Custom Error : " + sTempResponseText);
                    
                    if(!strRuntimes.equals("html5")) {
                        downloadCustomErrorReadWrite(pEvent, pSettingVo, strTempPath, "W", k12_strGuid, sTempResponseText);
                        return;
                    }
                    if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && sha256_HMAC==null && !pOpenFlag && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))){
                        if(strDownloadStatusSave.equals("session")) {
                            pApplication.setAttribute(k12_strGuid, "F" + "|" + lFileLength + "|" + sTempResponseText);
                        } else if(strDownloadStatusSave.equals("file")) {
                            downloadStatusInfoReadWrite(pEvent, pSettingVo, strTempPath, "W", k12_strGuid, "F" + "|" + lFileLength + "|" + sTempResponseText);
                        }
                    }
                    return;
                }

                //html5 다운로드 완료상태 저장
                if(strRuntimes.equals("html5") && !RaonUtils.getNullOrEmpty(k12_strGuid) && sha256_HMAC==null && !bCatchFlag && !pOpenFlag && (RaonUtils.getNullOrEmpty(strDownloadSizeCheck) || !strDownloadSizeCheck.equals("0"))&& !bDownloadStop){
                    if(strDownloadStatusSave.equals("session")) {
                        pApplication.setAttribute(k12_strGuid, "E" + "|" + lFileLength);
                    } else if(strDownloadStatusSave.equals("file")) {
                        downloadStatusInfoReadWrite(pEvent, pSettingVo, strTempPath, "W", k12_strGuid, "E" + "|" + lFileLength);
                    }
                }
            }
        } finally {
            if(!RaonUtils.getNullOrEmpty(pFilePath)) {
                if(pFilePath.startsWith("http")) {
                    con.disconnect();
                } else if(bNtlmUse) {
                    sfis.close();
                } else {
                    fis.close();
                }
            } else {
                pFileStream.close();
            }
        }
    }
}
