package com.galvilio.kupload.util;

import com.galvilio.kupload.RAONKHandler;
import com.galvilio.kupload.common.CustomError;

import java.io.InputStream;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Per-request holder for upload and download handling. No setter validates its argument, so
 * whatever is stored, null included, is what the matching getter returns. String fields start as
 * empty strings, while arrays, maps, the handler, request and response start as null. Only the
 * latter need null checks when nothing has been set.
 */
public class EventVo
{
    /**
     * Null until setUpload is called.
     */
    private RAONKHandler upload = null;

    /**
     * Null until setRequest is called. The getter returns the same request object that was stored.
     */
    private HttpServletRequest hsRequest = null;

    /**
     * Null until setResponse is called. The getter returns the stored object, so writes through it
     * reach that same response.
     */
    private HttpServletResponse hsResponse = null;

    /**
     * 저장 된 파일의 경로
     */
    private String strNewFileLocation = "";

    /**
     * 응답 된 파일의 경로
     */
    private String strResponseFileServerPath = "";

    /**
     * 원본 파일 명
     */
    private String strOriginalFileName = "";

    /**
     * kuploadform에 전달 된 Custom값
     */
    private String strCustomValue = "";

    /**
     * Starts empty and is set independently of strCustomValue.
     */
    private String strResponseCustomValue = "";

    /**
     * 파일 인덱스 값
     */
    private String strFileIndex = "";

    /**
     * 다운로드 될 파일 경로 목록
     */
    private String[] aryDownloadFilePath = null;

    /**
     * 다운로드 될 오브젝트 키 목록
     */
    private String[] aryDownloadFileObjectKey = null;

    /**
     * 다운로드 될 파일 이름 목록
     */
    private String[] aryDownloadFileName = null;

    /**
     * 다운로드 될 파일 Custom값 목록
     */
    private String[] aryDownloadCustomValue = null;

    /**
     * 다운로드 될 파일 Stream Length 목록
     */
    private long[] lDownloadFileStreamLength = null;

    /**
     * 다운로드 될 파일 Stream 목록
     */
    private InputStream[] aryDownloadFileStream = null;

    /**
     * 이어받기 된 파일 Stream을 Skip하는 여부
     */
    private boolean bDownloadFileStreamSkip = true;

    /**
     * 이어받기에 사용되는 파일 읽기 시작 위치
     */
    private long lStartPositionByHeader = 0L;

    /**
     * 이어받기에 사용되는 파일 읽기 끝 위치
     */
    private long lEndPositionByHeader = -1L;

    /**
     * 다운로드 상태
     */
    private String strDownloadStatus = "";

    /**
     * 다운로드 할 파일의 전체 길이
     */
    private long lDownloadTotalFileLength = 0L;

    /**
     * 이어받기 일 때, 다운로드된 파일 길이
     */
    private long lDownloadedFileLength = 0L;

    /**
     * 다운로드 예외처리
     */
    private Exception eExecutingDownloadException = null;

    /**
     * CustomError Value Object
     */
    private CustomError objCustomError = null;

    /**
     * RTU를 이용하여 업로드 하는 경우, amc에서 전달되는 경로를 암호화 할 것인지 여부
     */
    private boolean bPathEncrypt = false;

    /**
     * RTU를 이용하여 업로드 하는 경우, amc에서 전달되는 경로를 복호화 할 것인지 여부
     */
    private boolean bPathDecrypt = false;

    // /////////////////////////////////
    // 사용자 정의 변수 선언
    // /////////////////////////////////
    private HashMap<String, Object> hmCustomObject = null;

    /**
     * ZIP다운로드 비밀번호
     */
    private String strZipFilePassword = "";

    /**
     * 업로드 전송 시 유지되는 FileHash 값 (업로드 후, 업로드 된 파일 조회를 위해 사용 됨)
     */
    private String strGuid = "";

    /**
     * HashValue 값 (업로드 후, 업로드 된 파일 조회를 위해 사용 됨)
     */
    private String strHashValue = "";

    /**
     * Raw HashMap with no type arguments, so key and value types are not checked at compile time.
     * Starts null.
     */
    private HashMap hmAddHttpHeader = null;

    /**
     * 중단 상태 값
     */
    private boolean bResumeFlag = true;

    /**
     * Skip 상태 값
     */
    private boolean bSkipFlag = false;

    // /////////////////////////////////
    // API(Open/Download) 추가 속성
    // /////////////////////////////////
    /**
     * API(Open/Download)사용 시, rtused 속성으로 전달된 값
     */
    private String strShareValue = "";

    // /////////////////////////////////
    // Log
    // /////////////////////////////////
    /**
     * 로그의 모드 값
     */
    private String strLogMode = "";

    /**
     * 로그의 일시 값
     */
    private String strDatetime = "";

    /**
     * 로그의 경로 정보 값
     */
    private String strPathInfo = "";

    /**
     * 로그의 로그텍스트
     */
    private String strLogText = "";

    /**
     * 로그 기록 여부
     */
    private boolean bLogWriteFlag = true;

    /**
     * 파일해쉬 값
     */
    private String strOriginalFileHash = "";

    /**
     * 파일해쉬 값
     */
    private String strEncryptedFileHash = "";

    /**
     * 전자서명 값
     */
    private String strSignedData = "";

    /**
     * 전자서명 검증 값
     */
    private int bSignedDataCheck = -1;

    /**
     * Gateway로 데이터 전송을 위한 암호화 키
     */
    private String strCipherKey = "";

    /**
     * 업로드 된 presignedurl 정보 (업로드 후, 업로드 된 파일 조회를 위해 사용 됨)
     */
    private String strPresignedUrl = "";

    /**
     * 인증 방식 값
     */
    private String strAuthMethod = "";

    // /////////////////////////////////////////
    // S3/Gateway 업로드 추가 선언
    // /////////////////////////////////////////

    /**
     * 업로드 될 파일의 Object Key (업로드 후, 업로드 된 파일 조회를 위해 사용 됨)
     */
    private String strObjectKey = "";

    /**
     * 업로드 된 object key를 기준으로 파일명만 제공한다.
     */
    private String strObjectKeyTitleOnly = "";

    /**
     * 업로드 된 object key를 기준으로 폴더경로 만을 제공한다.
     */
    private String strObjectKeyFolderPath = "";

    /**
     * 업로드 된 파일의 확장자 소문자 제공
     */
    private String strFileExtension = "";

    /**
     * 업로드 할 파일의 전체 크기
     */
    private String strFileSize = "";

    /**
     * 업로드 된 파일의 전체 크기
     */
    private String strSentFileSize = "";

    /**
     * 업로드 상태 표시
     */
    private String strStatus = "";

    /**
     * 업로드 실패 시, 메시지 표시
     */
    private String strFailMessage = "";

    /**
     * S3 업로드 임시 자격 증명의 액세스 키 ID 값
     */
    private String strTempAccessKeyId = "";

    /**
     * S3 업로드 임시 자격 증명의 비밀 액세스 키 값
     */
    private String strTempSecretKey = "";

    /**
     * S3 업로드 임시 자격 증명의 세션 토큰 값
     */
    private String strSessionToken = "";

    /**
     * the upload to get
     */
    public RAONKHandler getUpload()
    {
        return upload;
    }

    /**
     * the upload to set
     */
    public void setUpload(RAONKHandler pUpload)
    {
        upload = pUpload;
    }

    /**
     * the strRequest to get
     */
    public HttpServletRequest getRequest()
    {
        return hsRequest;
    }

    /**
     * the strRequest to set
     */
    public void setRequest(HttpServletRequest pRequest)
    {
        hsRequest = pRequest;
    }

    /**
     * the strResponse to get
     */
    public HttpServletResponse getResponse()
    {
        return hsResponse;
    }

    /**
     * the strResponse to set
     */
    public void setResponse(HttpServletResponse pResponse)
    {
        hsResponse = pResponse;
    }

    /**
     * the strNewFileLocation to get
     */
    public String getNewFileLocation()
    {
        return strNewFileLocation;
    }

    /**
     * the strNewFileLocation to set
     */
    public void setNewFileLocation(String pNewFileLocation)
    {
        strNewFileLocation = pNewFileLocation;
    }

    /**
     * the strResponseFileServerPath to get
     */
    public String getResponseFileServerPath()
    {
        return strResponseFileServerPath;
    }

    /**
     * the strResponseFileServerPath to set
     */
    public void setResponseFileServerPath(String pResponseFileServerPath)
    {
        strResponseFileServerPath = pResponseFileServerPath;
    }

    /**
     * the strOriginalFileName to get
     */
    public String getOriginalFileName()
    {
        return strOriginalFileName;
    }

    /**
     * the strOriginalFileName to set
     */
    public void setOriginalFileName(String pOriginalFileName)
    {
        strOriginalFileName = pOriginalFileName;
    }

    /**
     * Upload시 넘어오는 requestParameter중 custom 값
     */
    public String getCustomValue()
    {
        return strCustomValue;
    }

    /**
     * Upload시 넘어오는 requestParameter중 custom 값
     */
    public void setCustomValue(String pCustomValue)
    {
        strCustomValue = pCustomValue;
    }

    /**
     * the strResponseCustomValue to get
     */
    public String getResponseCustomValue()
    {
        return strResponseCustomValue;
    }

    /**
     * the strResponseCustomValue to set
     */
    public void setResponseCustomValue(String pResponseCustomValue)
    {
        strResponseCustomValue = pResponseCustomValue;
    }

    /**
     * the strFileIndex to get
     */
    public String getFileIndex()
    {
        return strFileIndex;
    }

    /**
     * the strFileIndex to set
     */
    public void setFileIndex(String pFileIndex)
    {
        strFileIndex = pFileIndex;
    }

    /**
     * the aryDownloadFilePath to get
     */
    public String[] getDownloadFilePath()
    {
        // Returns the stored array itself, not a copy. Changing an element changes what every
        // later caller sees.
        return aryDownloadFilePath;
    }

    /**
     * the aryDownloadFilePath to set
     */
    public void setDownloadFilePath(String[] pDownloadFilePath)
    {
        // Keeps a reference to the caller's array. Later changes to that array show through the
        // getter.
        aryDownloadFilePath = pDownloadFilePath;
    }

    /**
     * the aryDownloadFileObjectKey to get
     */
    public String[] getDownloadFileObjectKey()
    {
        return aryDownloadFileObjectKey;
    }

    /**
     * the aryDownloadFileObjectKey to set
     */
    public void setDownloadFileObjectKey(String[] pDownloadFileObjectKey)
    {
        aryDownloadFileObjectKey = pDownloadFileObjectKey;
    }

    /**
     * the aryDownloadFileName to get
     */
    public String[] getDownloadFileName()
    {
        return aryDownloadFileName;
    }

    /**
     * the aryDownloadFileName to set
     */
    public void setDownloadFileName(String[] pDownloadFileName)
    {
        aryDownloadFileName = pDownloadFileName;
    }

    /**
     * the aryDownloadCustomValue to get
     */
    public String[] getDownloadCustomValue()
    {
        return aryDownloadCustomValue;
    }

    /**
     * the aryDownloadCustomValue to set
     */
    public void setDownloadCustomValue(String[] pDownloadCustomValue)
    {
        aryDownloadCustomValue = pDownloadCustomValue;
    }

    /**
     * the lDownloadFileStreamLength to get
     */
    public long[] getDownloadFileStreamLength()
    {
        // Null until set, so check before indexing. Lengths are long, so values above the int
        // range fit.
        return lDownloadFileStreamLength;
    }

    /**
     * the lDownloadFileStreamLength to set
     */
    public void setDownloadFileStreamLength(long[] pDownloadFileStreamLength)
    {
        lDownloadFileStreamLength = pDownloadFileStreamLength;
    }

    /**
     * the aryDownloadFileStream to get
     */
    public InputStream[] getDownloadFileStream()
    {
        // Streams are stored as given. This class never opens, reads or closes them, so closing is
        // up to whoever set or reads them.
        return aryDownloadFileStream;
    }

    /**
     * the aryDownloadFileStream to set
     */
    public void setDownloadFileStream(InputStream[] pDownloadFileStream)
    {
        // Replaces the whole stream array. Streams held by the previous array are not closed here.
        aryDownloadFileStream = pDownloadFileStream;
    }

    /**
     * the bDownloadFileStreamSkip to get
     */
    public boolean getDownloadFileStreamSkip()
    {
        // Defaults to true, so skipping is on unless a caller turns it off.
        return bDownloadFileStreamSkip;
    }

    /**
     * the bDownloadFileStreamSkip to set
     */
    public void setDownloadFileStreamSkip(boolean pDownloadFileStreamSkip)
    {
        bDownloadFileStreamSkip = pDownloadFileStreamSkip;
    }

    /**
     * the lStartPositionByHeader to get
     */
    public long getStartPositionByHeader()
    {
        // Starts at 0, the first byte of the file.
        return lStartPositionByHeader;
    }

    /**
     * the lStartPositionByHeader to set
     */
    public void setStartPositionByHeader(long pStartPositionByHeader)
    {
        lStartPositionByHeader = pStartPositionByHeader;
    }

    /**
     * the lEndPositionByHeader to get
     */
    public long getEndPositionByHeader()
    {
        // Defaults to -1, a value no byte position can take, while the start position defaults to
        // 0.
        return lEndPositionByHeader;
    }

    /**
     * the lEndPositionByHeader to set
     */
    public void setEndPositionByHeader(long pEndPositionByHeader)
    {
        lEndPositionByHeader = pEndPositionByHeader;
    }

    /**
     * the strDownloadStatus to get
     */
    public String getDownloadStatus()
    {
        return strDownloadStatus;
    }

    /**
     * the strDownloadStatus to set
     */
    public void setDownloadStatus(String pDownloadStatus)
    {
        strDownloadStatus = pDownloadStatus;
    }

    /**
     * the lDownloadTotalFileLength to get
     */
    public long getDownloadTotalFileLength()
    {
        return lDownloadTotalFileLength;
    }

    /**
     * the lDownloadTotalFileLength to set
     */
    public void setDownloadTotalFileLength(long pDownloadTotalFileLength)
    {
        lDownloadTotalFileLength = pDownloadTotalFileLength;
    }

    /**
     * the lDownloadedFileLength to get
     */
    public long getDownloadedFileLength()
    {
        // Starts at 0. The start, end and downloaded length are independent fields, and nothing
        // here keeps them consistent.
        return lDownloadedFileLength;
    }

    /**
     * the lDownloadedFileLength to set
     */
    public void setDownloadedFileLength(long pDownloadedFileLength)
    {
        lDownloadedFileLength = pDownloadedFileLength;
    }

    /**
     * the eExecutingDownloadException to get
     */
    public Exception getExecutingDownloadException()
    {
        // Null until an exception is stored. Storing null clears it again.
        return eExecutingDownloadException;
    }

    /**
     * the eExecutingDownloadException to set
     */
    public void setExecutingDownloadException(Exception pExecutingDownloadException)
    {
        eExecutingDownloadException = pExecutingDownloadException;
    }

    /**
     * the objCustomError to get
     */
    public CustomError getCustomError()
    {
        // Null until one of the setCustomError overloads has run.
        return objCustomError;
    }

    /**
     * the objCustomError to set
     */
    public void setCustomError(String pErrorMessage)
    {
        // Builds a new CustomError from the message alone, replacing any error stored earlier.
        objCustomError = new CustomError(pErrorMessage);
    }

    /**
     * the objCustomError to set
     */
    public void setCustomError(String pCode, String pErrorMessage)
    {
        // Same as the message-only overload but with a code. Whichever overload runs last wins.
        objCustomError = new CustomError(pCode, pErrorMessage);
    }

    /**
     * RTU를 이용하여 업로드 하는 경우, amc에서 전달되는 경로를 암호화 할 것인지 여부를 반환한다.
     */
    public boolean getPathEncrypt()
    {
        return bPathEncrypt;
    }

    /**
     * RTU를 이용하여 업로드 하는 경우, amc에서 전달되는 경로를 암호화 할 것인지 여부를 설정한다.
     */
    public void setPathEncrypt(boolean pPathEncrypt)
    {
        bPathEncrypt = pPathEncrypt;
    }

    /**
     * RTU를 이용하여 업로드 하는 경우, amc에서 전달되는 경로를 복호화 할 것인지 여부를 반환한다.
     */
    public boolean getPathDecrypt()
    {
        return bPathDecrypt;
    }

    /**
     * RTU를 이용하여 업로드 하는 경우, amc에서 전달되는 경로를 복호화 할 것인지 여부를 설정한다.
     */
    public void setPathDecrypt(boolean pPathDecrypt)
    {
        bPathDecrypt = pPathDecrypt;
    }

    // /////////////////////////////////
    // 사용자 정의 변수 선언
    // /////////////////////////////////
    /**
     * 사용자 변수 정의
     */
    public HashMap<String, Object> getCustomObject()
    {
        // Returns the stored map itself. Entries put through it are seen by every holder of this
        // object.
        return this.hmCustomObject;
    }

    /**
     * 사용자 변수 정의
     * 
     * @param pCustomObject
     */
    public void setCustomObject(HashMap<String, Object> pCustomObject)
    {
        // Stores the caller's map reference, not a copy.
        this.hmCustomObject = pCustomObject;
    }

    /**
     * ZIP다운로드 비밀번호
     */
    public String getZipFilePassword()
    {
        return this.strZipFilePassword;
    }

    /**
     * ZIP다운로드 비밀번호
     */
    public void setZipFilePassword(String pZipFilePassword)
    {
        this.strZipFilePassword = pZipFilePassword;
    }

    /**
     * 업로드 전송 시 유지되는 FileHash 값 (업로드 후, 업로드 된 파일 조회를 위해 사용 됨)
     */
    public String getGuid()
    {
        return this.strGuid;
    }

    /**
     * 업로드 전송 시 유지되는 FileHash 값 (업로드 후, 업로드 된 파일 조회를 위해 사용 됨)
     */
    public void setGuid(String pGuid)
    {
        this.strGuid = pGuid;
    }

    /**
     * HashValue 값 (업로드 후, 업로드 된 파일 조회를 위해 사용 됨)
     */
    public String getHashValue()
    {
        return this.strHashValue;
    }

    /**
     * HashValue 값 (업로드 후, 업로드 된 파일 조회를 위해 사용 됨)
     */
    public void setHashValue(String pHashValue)
    {
        this.strHashValue = pHashValue;
    }

    /**
     * the hmAddHttpHeader to get
     */
    public HashMap getAddHttpHeader()
    {
        // Values come back as Object from this raw map, and callers cast them themselves.
        return hmAddHttpHeader;
    }

    /**
     * the hmAddHttpHeader to set
     */
    public void setAddHttpHeader(HashMap pAddHttpHeader)
    {
        hmAddHttpHeader = pAddHttpHeader;
    }

    /**
     * Pause 상태 값
     */
    public boolean getResumeFlag()
    {
        // Defaults to true when never set.
        return this.bResumeFlag;
    }

    /**
     * Pause 상태 값
     */
    public void setResumeFlag(boolean pResumeFlag)
    {
        this.bResumeFlag = pResumeFlag;
    }

    /**
     * Skip 상태 값
     */
    public boolean getSkipFlag()
    {
        // Defaults to false when never set.
        return this.bSkipFlag;
    }

    /**
     * Skip 상태 값
     */
    public void setSkipFlag(boolean pSkipFlag)
    {
        this.bSkipFlag = pSkipFlag;
    }

    // /////////////////////////////////
    // API(Open/Download) 추가 속성
    // /////////////////////////////////
    /**
     * API(Open/Download)사용 시, rtused 속성으로 전달된 값
     */
    public String getShareValue()
    {
        return this.strShareValue;
    }

    /**
     * API(Open/Download)사용 시, rtused 속성으로 전달된 값
     */
    public void setShareValue(String pShareValue)
    {
        this.strShareValue = pShareValue;
    }

    // /////////////////////////////////
    // Log 프로퍼티 정보
    // /////////////////////////////////
    /**
     * Log 모드
     */
    public String getLogMode()
    {
        return this.strLogMode;
    }

    /**
     * Log 모드
     */
    public void setLogMode(String pLogMode)
    {
        this.strLogMode = pLogMode;
    }

    /**
     * Log Datetime
     */
    public String getDatetime()
    {
        return this.strDatetime;
    }

    /**
     * Log Datetime
     */
    public void setDatetime(String pDatetime)
    {
        this.strDatetime = pDatetime;
    }

    /**
     * Log Pathinfo
     */
    public String getPathInfo()
    {
        return this.strPathInfo;
    }

    /**
     * Log Pathinfo
     */
    public void setPathInfo(String pPathInfo)
    {
        this.strPathInfo = pPathInfo;
    }

    /**
     * Log strLogText
     */
    public String getLogText()
    {
        return this.strLogText;
    }

    /**
     * Log strLogText
     */
    public void setLogText(String pLogText)
    {
        this.strLogText = pLogText;
    }

    /**
     * Log bLogWriteFlag
     */
    public boolean getLogWriteFlag()
    {
        // Defaults to true, so logging stays on unless switched off.
        return this.bLogWriteFlag;
    }

    /**
     * Log bLogWriteFlag
     */
    public void setLogWriteFlag(boolean bLogWriteFlag)
    {
        // The parameter has the same name as the field, so the this. prefix is what makes this
        // assign the field rather than the parameter.
        this.bLogWriteFlag = bLogWriteFlag;
    }

    // /////////////////////////////////
    // 파일해쉬검증 프로퍼티 정보
    // /////////////////////////////////
    /**
     * AMC에서전달해준 파일해쉬 값
     */
    public String getOriginalFileHash()
    {
        return this.strOriginalFileHash;
    }

    /**
     * AMC에서전달해준 파일해쉬 값
     */
    public void setOriginalFileHash(String pOriginalFileHash)
    {
        this.strOriginalFileHash = pOriginalFileHash;
    }

    /**
     * AMC에서전달해준 파일해쉬 값
     */
    public String getEncryptedFileHash()
    {
        return this.strEncryptedFileHash;
    }

    /**
     * AMC에서전달해준 파일해쉬 값
     */
    public void setEncryptedFileHash(String pEncryptedFileHash)
    {
        this.strEncryptedFileHash = pEncryptedFileHash;
    }

    /**
     * AMC에서전달해준 전자서명 값
     */
    public String getSignedData()
    {
        return this.strSignedData;
    }

    /**
     * AMC에서전달해준 전자서명 값
     */
    public void setSignedData(String pSignedData)
    {
        this.strSignedData = pSignedData;
    }

    /**
     * AMC에서전달해준 전자서명 검증 값
     */
    public int getSignedDataCheck()
    {
        // Despite the b prefix this is an int, not a boolean. It starts at -1 until a check result
        // is stored.
        return this.bSignedDataCheck;
    }

    /**
     * AMC에서전달해준 전자서명 검증 값
     */
    public void setSignedDataCheck(int pSignedDataCheck)
    {
        this.bSignedDataCheck = pSignedDataCheck;
    }

    // /////////////////////////////////
    // Gateway 추가 속성
    // /////////////////////////////////
    /**
     * Gateway로 데이터 전송을 위한 암호화 키
     */
    public String getCipherKey()
    {
        // Returned as stored. Starts as an empty string.
        return strCipherKey;
    }

    /**
     * Gateway로 데이터 전송을 위한 암호화 키
     */
    public void setCipherKey(String pCipherKey)
    {
        this.strCipherKey = pCipherKey;
    }

    /**
     * PresignedUrl 값
     */
    public String getPresignedUrl()
    {
        return this.strPresignedUrl;
    }

    /**
     * PresignedUrl 값
     */
    public void setPresignedUrl(String pPresignedUrl)
    {
        this.strPresignedUrl = pPresignedUrl;
    }

    /**
     * AuthMethod 값
     */
    public String getAuthMethod()
    {
        return this.strAuthMethod;
    }

    /**
     * AuthMethod 값
     */
    public void setAuthMethod(String pAuthMethod)
    {
        this.strAuthMethod = pAuthMethod;
    }

    // /////////////////////////////////
    // S3/Gateway 추가 속성
    // /////////////////////////////////
    /**
     * 업로드 될 파일의 Object Key
     */
    public String getObjectKey()
    {
        return this.strObjectKey;
    }

    /**
     * 업로드 될 파일의 Object Key
     */
    public void setObjectKey(String pObjectKey)
    {
        this.strObjectKey = pObjectKey;
    }

    /**
     * 업로드 된 object key를 기준으로 파일명만 제공한다.
     */
    public String getObjectKeyTitleOnly()
    {
        // Stored separately from strObjectKey and never derived from it here, so the two can
        // disagree if only one is updated.
        return this.strObjectKeyTitleOnly;
    }

    /**
     * 업로드 된 object key를 기준으로 파일명만 제공한다.
     */
    public void setObjectKeyTitleOnly(String pObjectKeyTitleOnly)
    {
        this.strObjectKeyTitleOnly = pObjectKeyTitleOnly;
    }

    /**
     * 업로드 된 object key를 기준으로 폴더경로 만을 제공한다.
     */
    public String getObjectKeyFolderPath()
    {
        // Also set independently of strObjectKey. Updating the key does not change this value.
        return this.strObjectKeyFolderPath;
    }

    /**
     * 업로드 된 object key를 기준으로 폴더경로 만을 제공한다.
     */
    public void setObjectKeyFolderPath(String pObjectKeyFolderPath)
    {
        this.strObjectKeyFolderPath = pObjectKeyFolderPath;
    }

    /**
     * 업로드 된 파일의 확장자 소문자 제공
     */
    public String getFileExtension()
    {
        return this.strFileExtension;
    }

    /**
     * 업로드 된 파일의 확장자 소문자 제공
     */
    public void setFileExtension(String pFileExtension)
    {
        // Stored exactly as given. The setter does not change the case of the value.
        this.strFileExtension = pFileExtension;
    }

    /**
     * 업로드 할 파일의 전체 크기
     */
    public String getFileSize()
    {
        // Sizes are kept as strings, not numbers. Callers must parse them and handle the
        // empty-string default.
        return this.strFileSize;
    }

    /**
     * 업로드 할 파일의 전체 크기
     */
    public void setFileSize(String pFileSize)
    {
        this.strFileSize = pFileSize;
    }

    /**
     * 업로드 된 파일의 전체 크기
     */
    public String getSentFileSize()
    {
        return this.strSentFileSize;
    }

    /**
     * 업로드 된 파일의 전체 크기
     */
    public void setSentFileSize(String pSentFileSize)
    {
        // String like the total size, and set independently of it, so nothing here keeps sent size
        // at or below total size.
        this.strSentFileSize = pSentFileSize;
    }

    /**
     * 업로드 상태 값
     */
    public String getStatus()
    {
        return this.strStatus;
    }

    /**
     * 업로드 상태 값
     */
    public void setStatus(String pStatus)
    {
        this.strStatus = pStatus;
    }

    /**
     * 업로드 실패 시, 메시지 표시
     */
    public String getFailMessage()
    {
        return this.strFailMessage;
    }

    /**
     * 업로드 실패 시, 메시지 표시
     */
    public void setFailMessage(String pFailMessage)
    {
        this.strFailMessage = pFailMessage;
    }

    /**
     * S3 업로드 임시 자격 증명의 엑세스 키 ID 값
     */
    public String getTempAccessKeyId()
    {
        // The three temporary credential values start empty and are set one by one, so nothing
        // here keeps them from belonging to different credential sets.
        return this.strTempAccessKeyId;
    }

    /**
     * S3 업로드 임시 자격 증명의 엑세스 키 ID 값
     */
    public void setTempAccessKeyId(String pTempAccessKeyId)
    {
        this.strTempAccessKeyId = pTempAccessKeyId;
    }

    /**
     * S3 업로드 임시 자격 증명의 비밀 엑세스 키 값
     */
    public String getTempSecretKey()
    {
        return this.strTempSecretKey;
    }

    /**
     * S3 업로드 임시 자격 증명의 비밀 엑세스 키 값
     */
    public void setTempSecretKey(String pTempSecretKey)
    {
        this.strTempSecretKey = pTempSecretKey;
    }

    /**
     * S3 업로드 임시 자격 증명의 세션 토큰 값
     */
    public String getSessionToken()
    {
        // Set independently of the access key ID and secret key.
        return this.strSessionToken;
    }

    /**
     * S3 업로드 임시 자격 증명의 세션 토큰 값
     */
    public void setSessionToken(String pSessionToken)
    {
        this.strSessionToken = pSessionToken;
    }
}
