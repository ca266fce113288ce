/*
 * Holds the runtime settings of the upload and download handler in one mutable object: paths,
 * viewer asset locations, logging, extension and path rules, hash and garbage-clean switches,
 * monitoring, cloud storage and custom encryption. Callers fill it through setters and later read
 * it back through getters. Each field starts with the default in its initializer, and a getter
 * returns that default until the matching setter runs. A few methods do more than store a value:
 * setDebugMode can load a log configuration and take the debug flag from the result, and
 * setCloudInfo unpacks a map of named keys into many fields at once. setFileNameRule and
 * setFileNameRuleEx fall back to fixed values for unknown input, and setBufferSize writes a
 * clamped value into static state rather than into this object.
 */
package com.galvilio.kupload.util;

import com.galvilio.kupload.RAONKHandler;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Most setters store their argument as given, with no checks. Arrays, maps and patterns are kept
 * by reference, so a caller that changes a passed array or map afterwards changes what the getters
 * return.
 */
public class SettingVo
{

	// RaonKUpload instance
	private RAONKHandler upload = null;

	// 디렉토리, 실행파일 경로 구분자
	private String strPathChar = File.separator;

	// runtime type
	private String strRuntimes = "agent";

	// upload file temp directory
	private String strTempPath = "";

	// 다운로드 virtualPath
	private String strVirtualPath = "";

	// 다운로드 physicalPath
	private String strPhysicalPath = "";

	// 컨텍스트 패스
	private String strContextPath = "";

	// 설정 파일 경로 1
	private String strConfigPhysicalPath = "";

	// 설정 파일 경로 2
	private String strConfigPhysicalFullPath = "";

	// 업로드 완료파일 임시 디렉토리 물리적 파일 회수 기준 시간(일)
	private int iGarbageCleanDay = 2;

	// 디버그 권한
	private boolean bIsDebugMode = false;

	// 디버그 로그 타입
	private String strLogType = "C";

	// 디버그 로그 레벨
	private String strLogLevel = "DEBUG";

	// RAONKParameterVo Object
	private RAONKParameterVo raonkParameterVo = null;

	// Default Encoding Type
	private String strEncoding = "UTF-8";

	// ntlm setting use (=true:ntlm authentication, =false:no use)
	private boolean bNtlmUse = false;
	/**
	 * Built only by setNtlmAuthentication and null until then, so readers should check getNtlmUse
	 * before using it.
	 */
	private jcifs.smb.NtlmPasswordAuthentication ntlmAuth = null;

	// start physicalpath slash allowed
	private boolean bStartPhysicalPathSlashAllowed = false;


	// 다운로드 가능 루트 디렉토리 경로
	private String strDownloadRootPath = "";

	// Viewer Javascript Path
	private String strViewerJsPath = "../js/raonkupload.viewer.js";

	// Photo Viewer Javascript Path
	private String strJsPhotoViewerPath = "../js/raonkupload.photoviewer.min.js";

	// Photo Viewer Css Path
	private String strCssPhotoViewerPath = "../css/raonkupload.photoviewer.min.css";

	// Viewer base64 encode Javascript Path
	private String strViewerBase64JsPath = "../js/raonkupload.base64.js";

	// Viewer Css Path
	private String strViewerCssPath = "../css/raonkupload.viewer.min.css";

	// Viewer Loading Image Path
	private String strViewerLoadingImagePath = "../images/loading.gif";

	// Viewer Broken Image Path
	private String strViewerBrokenImagePath = "../images/broken.png";

	// other browser download filename encoding type
	private String strDownloadFileNameEncodingToEtcBrowser = "UTF-8";

	// log add text(message)
	private String strLogAddText = "";

	// custom object param
	private HashMap<String, Object> hmCustomObject = null;

	// zip file password
	private String strZipFilePassword = "";

	// download status save value (session / cookie)
	private String strDownloadStatusSave = "session";

	// download real file status check status save 여부 (session / cookie)
	private String strHashValueSave = "session";

	// add http header value
	private HashMap	hmAddHttpHeader = null;

	// file black word list
	private String[] arrFileBlackWordList = null;

	// extension check - allow extension special symbol
	private String[] arrAllowExtensionSpecialSymbol = null;

	// allow upload directory path list
	private String[] arrAllowUploadDirectoryPath = null;

	// allow download directory path list
	private String[] arrAllowDownloadDirectoryPath = null;

	// filename rule(GUID / REALFILENAME)
	private String strFileNameRule = null;

	// real filename 일 경우 업로드시 적용 rule (empty / _ / # / i)
	private String strFileNameRuleEx = null;

	// allow or limit  - 업로드 확장자 범위
	private int iAllowOrLimitUpload = 0;

	// file extension list - 업로드 확장자 목록
	private String[] arrFileExtensionListUpload = null;

	// allow or limit - 다운로드 확장자 범위
	private int iAllowOrLimitDownload = 0;

	// file extension list - 다운로드 확장자 목록
	private String[] arrFileExtensionListDownload = null;

	/**
	 * Defaults to true and is only stored and returned here; no method in this class reads it.
	 */
	private boolean bExternalFileBasicCookieSetting = true;

	/**
	 * Defaults to false; like the neighbouring flags it has no logic in this class beyond its
	 * getter and setter.
	 */
	private boolean bZipFailFileAllow = false;

	private boolean bUseViewerImageClickEvent = false;

	/**
	 * Stays null until a caller supplies an already compiled Pattern; this class never builds or
	 * applies a pattern itself.
	 */
	private Pattern checkFilePathPattern = null;

	/**
	 * Same contract as the path pattern above: null by default, set and read as a compiled
	 * Pattern.
	 */
	private Pattern checkFileExtensionPattern = null;

	// externalDownload
	private boolean bUseExternalDownload = true;

	// externalDownload use ssl ignore
	private boolean bUseExternalDownloadIgnoreSSL = false;

	// allow externalDownload url
	private String[] arrAllowExternalDownloadUrl = null;

	// garbage clean 작업이 이루어지지 않은 directory list
	private String[] arrNotAllowGarbageCleanDirectoryPath = null;

	// hash value check가 이루어지는 start and end event pass 여부
	private boolean bHashRealFileCheck = false;

	// download start / end event
	private boolean bUseExecutingDownloadEvent = false;

	// hash injection 실패 파일 임시 업로드 디렉토리에 다른 이름으로 다시 복사
	private boolean bHashFailFileReWrite = false;

	// hash injection 실패 파일 임시 업로드 디렉토리에 복사 할 횟수
	private int iHashFailFileReWriteCount = 1;

	/**
	 * Defaults to false and is held here only for callers to read through
	 * getTransferEncodingChunked.
	 */
	private boolean bTransferEncodingChunked = false;

	// upload garbage clean 사용 유무
	private boolean bUseGarbageClean = true;

	// upload end 또는 upload cancel, abort 발생 시 temp 디렉토리 파일 삭제 유무
	private boolean bUseUploadEndTempDelete = true;

	// 글로벌 쉐어드 밸리 사용 유무
	private boolean bUseShareValue = false;

	// 업로드 파일 압축률 사용 유무
	private boolean bUseHighCompressionRatio = false;

	// 업로드 실행시 referer, tkvalue 강제 여부
	private boolean bUseForceRequestValidation = false;

	// os cmd 업로드 경로 사용 유무
	private boolean bUseUploadOsPath = false;

	// 업로드 진행 중 파일명 뒷부분 인코딩 된 추가 문자열 사용 유무
	private boolean bUseUploadingFileNameSuffixAdd = false;

	/**
	 * One of the few switches that default to true; callers must turn it off explicitly.
	 */
	private boolean bUseEmptyFileSizeCheck = true;

	private boolean bAllowErrorMessageIncludeDownloadPath = false;

	/**
	 * Empty string by default; stored and returned unchanged.
	 */
	private String strPocTestParameterName = "";

	/**
	 * Defaults to false; this class only stores it.
	 */
	private boolean bRemoveUploadedFileExtension = false;



	// Server Monitoring 사용 유무
	private boolean bUseMonitor = false;

	// Server Monitoring Database Type (mysql / cubrid / oracle)
	private String strMonitorDatabaseType = "";

	// Server Monitoring Database Url
	private String strMonitorDatabaseUrl = "";

	// Server Monitoring Database ID
	private String strMonitorDatabaseId = "";

	// Server Monitoring Database PW
	private String strMonitorDatabasePassword = "";

	// Server Monitoring Server ID
	private String strMonitorServerId = "";

	// Server Monitoring Handler Url
	private String strMonitorHandlerUrl = "";




	// Cloud 사용 유무
	private boolean bCloudUse = false;

	// Cloud type (s3/objectstorage)
	private String strCloudType = "";

	// Cloud Auth Method
	private String strCloudAuthMethod = "";

	// Cloud Auth header
	private String strCloudAuthHeader = "";

	// Cloud Access Key Id
	private String strCloudAccessKeyId = "";

	// Cloud Secret Key
	private String strCloudSecretKey = "";

	// Cloud Endpoint
	private String strCloudEndPoint = "";

	// Cloud Region
	private String strCloudRegion = "";

	// Cloud Protocol Type (https / http)
	private String strCloudProtocolType = "";

	// Cloud Bucket
	private String strCloudBucket = "";

	// S3 ACL
	private String strCloudS3Acl = "";

	// Cloud Disable Overwite policy
	private boolean bCloudDisableOverwrite = false;

	// Cloud Use Content-Type (s3)
	private boolean bCloudUseContentType = false;

	// Cloud Session Token
	private String strCloudSessionToken = "";

	// Cloud Project Info (PROJECT_ID / PROJECT_NAME : EX. PROJECT_ID/myproject or PROJECT_NAME/myproject)
	private String strCloudProject = "";

    // Cloud Domain Info (DOMAIN_ID / DOMAIN_NAME : EX. DOMAIN_ID/mydomain or DOMAIN_NAME/mydomain)
    private String strCloudDomain = "";

    // Cloud Target Database Type Setting (mysql / cubrid / oracle)
    private String strCloudDatabaseType = "";

    // Cloud Database URL Setting
    private String strCloudDatabaseUrl = "";

    // Cloud Database User Name Setting
    private String strCloudDatabaseUserName = "";

    // Cloud Database User Password Setting
    private String strCloudDatabasePassword = "";

    // Cloud Database maxActive Setting
    private String strCloudDatabaseMaxActive = "";

    // Cloud Database maxIdle Setting
    private String strCloudDatabaseMaxIdle = "";

    // Cloud Database schemaName Setting
    private String strCloudDatabaseSchemaName = "";



    // S-Work Auth Key
    private String strSWorkAuthKey = "";

    // CustomEncrypt Algorithm
	private String strCustomEncryptAlgorithm = "";

	// CustomEncrypt Config Root Directory Path
	private String strCustomEncryptConfigRootPath = "~/WEB-INF";

	// CustomEncrypt Config Directory Path
	private String strCustomEncryptConfigPath = "";

	// CustomEncrypt Key File Path
	private String strCustomEncryptKeyPath = "";

	// CustomEncrypt Key String
	private String strCustomEncryptKeyString = "";

	// CustomEncrypt Password
	private String strCustomEncryptPassword = "";

	// OpenFolderApp File Path
	private String strOpenFolderApp = "";




	/**
	 * Returns null until setUpload has been called.
	 */
	public RAONKHandler getUpload() {
		return upload;
	}

	public void setUpload(RAONKHandler pUpload) {
		this.upload = pUpload;
	}

	/**
	 * Returns File.separator unless setPathChar replaced it.
	 */
	public String getPathChar() {
		return strPathChar;
	}

	public void setPathChar(String pPathChar) {
		this.strPathChar = pPathChar;
	}

	public String getRuntimes() {
		return strRuntimes;
	}

	public void setRuntimes(String pRuntimes) {
		this.strRuntimes = pRuntimes;
	}

	public String getTempPath() {
		return strTempPath;
	}

	public void setTempPath(String pTempPath) {
		this.strTempPath = pTempPath;
	}

	public String getVirtualPath() {
		return strVirtualPath;
	}

	public void setVirtualPath(String pVirtualPath) {
		this.strVirtualPath = pVirtualPath;
	}

	public String getPhysicalPath() {
		return strPhysicalPath;
	}

	public void setPhysicalPath(String pPhysicalPath) {
		this.strPhysicalPath = pPhysicalPath;
	}

	public String getContextPath() {
		return strContextPath;
	}

	public void setContextPath(String pContextPath) {
		this.strContextPath = pContextPath;
	}

	public String getConfigPhysicalPath() {
		return strConfigPhysicalPath;
	}

	public void setConfigPhysicalPath(String pConfigPhysicalPath) {
		this.strConfigPhysicalPath = pConfigPhysicalPath;
	}

	public String getConfigPhysicalFullPath() {
		return strConfigPhysicalFullPath;
	}

	public void setConfigPhysicalFullPath(String pConfigPhysicalFullPath) {
		this.strConfigPhysicalFullPath = pConfigPhysicalFullPath;
	}

	/**
	 * The default of 2 applies until this is set; the setter accepts any int, including zero or
	 * negative values, without checking.
	 */
	public int getGarbageCleanDay() {
		return iGarbageCleanDay;
	}

	public void setGarbageCleanDay(int pGarbageCleanDay) {
		this.iGarbageCleanDay = pGarbageCleanDay;
	}

	/**
	 * Sets only the debug flag and log type. Unlike the other two overloads, it leaves
	 * raonkParameterVo and strLogLevel as they were and loads no log configuration.
	 */
	public void setDebugMode(boolean pIsDebugMode, String pLogType) {
		this.bIsDebugMode = pIsDebugMode;
		this.strLogType = pLogType;
	}

	/**
	 * Builds a fresh parameter object from the three arguments, replacing any earlier one. For log
	 * type "L", a log configuration file decides the final debug flag.
	 */
	public void setDebugMode(boolean pIsDebugMode, String pLogType, String pLogConfigPath) {
		// Any parameter object stored earlier is discarded, so getRAONKParameterVo afterwards
		// returns only these three values; the level stays at the parameter object's own default.
		this.raonkParameterVo = new RAONKParameterVo();
		this.raonkParameterVo.setIsDebugMode(pIsDebugMode);
		this.raonkParameterVo.setLogType(pLogType);
		this.raonkParameterVo.setLogConfigPath(pLogConfigPath);

		// The flag is first copied as given; the "L" branch below may then overwrite it.
		this.bIsDebugMode = pIsDebugMode;
		this.strLogType = pLogType;

		// The null check comes first so that a null log type skips the branch instead of throwing.
		if ((pLogType != null) && (pLogType.equals("L"))) {
			// With type "L" and no usable path, debugging is turned off even if the caller asked
			// for it. For example, (true, "L", "") ends with getIsDebugMode() false.
			if (RaonUtils.getNullOrEmpty(pLogConfigPath)) {
				this.bIsDebugMode = false;
			} else {
				// The debug flag takes the boolean result of loading the configuration, so a load
				// that returns false also turns debugging off.
				this.bIsDebugMode = CommonUtils.setLogConfigurationFile(pLogConfigPath);
			}
		}
	}

	/**
	 * Takes all logging settings from the given object and keeps that same object as the stored
	 * parameter object. A null argument throws NullPointerException at the first getter call.
	 */
	public void setDebugMode(RAONKParameterVo parameterVo) {
		this.raonkParameterVo = parameterVo;
		this.bIsDebugMode = parameterVo.getIsDebugMode();
		this.strLogType = parameterVo.getLogType();
		// This is the only method that sets the log level; the other overloads leave it at "DEBUG"
		// or at its last value.
		this.strLogLevel = parameterVo.getLogLevel();

		if ((strLogType != null) && (strLogType.equals("L"))) {
			String strLogConfigPath = parameterVo.getLogConfigPath();
			// Unlike the three-argument overload, an empty path here keeps the object's own flag.
			// For example, type "L", empty path and debug true ends with true here, where the
			// other overload gives false.
			if (!RaonUtils.getNullOrEmpty(strLogConfigPath)) {
				this.bIsDebugMode = CommonUtils.setLogConfigurationFile(strLogConfigPath);
			}
		}
	}

	/**
	 * Null until one of the two setDebugMode overloads that take a config path or a parameter
	 * object has run; the two-argument overload never sets it.
	 */
	public RAONKParameterVo getRAONKParameterVo() {
		return this.raonkParameterVo;
	}

	/**
	 * Returns the value stored or derived by the most recent setDebugMode call, or false if none
	 * has run.
	 */
	public boolean getIsDebugMode() {
		return bIsDebugMode;
	}

	public String getLogType() {
		return strLogType;
	}

	public String getLogLevel() {
		return strLogLevel;
	}

	public String getEncoding() {
		return strEncoding;
	}

	public void setEncoding(String pEncoding) {
		this.strEncoding = pEncoding;
	}

	/**
	 * This is the only method that sets bNtlmUse, and it always sets it to true. No method here
	 * sets it back to false, so once credentials are given the flag stays on for the life of this
	 * object.
	 */
	public void setNtlmAuthentication(String pDomain, String pUsername, String pPassword) {
		this.bNtlmUse = true;
		this.ntlmAuth = new jcifs.smb.NtlmPasswordAuthentication(pDomain, pUsername, pPassword);
	}

	/**
	 * False until setNtlmAuthentication runs; true afterwards.
	 */
	public boolean getNtlmUse() {
		return bNtlmUse;
	}

	public jcifs.smb.NtlmPasswordAuthentication getNtlmAuth() {
		return ntlmAuth;
	}

	/**
	 * Defaults to false; stored and returned without checks.
	 */
	public boolean getStartPhysicalPathSlashAllowed() {
		return bStartPhysicalPathSlashAllowed;
	}

	public void setStartPhysicalPathSlashAllowed(boolean pStartPhysicalPathSlashAllowed) {
		this.bStartPhysicalPathSlashAllowed = pStartPhysicalPathSlashAllowed;
	}



	public String getDownloadRootPath() {
		return strDownloadRootPath;
	}

	public void setDownloadRootPath(String pDownloadRootPath) {
		this.strDownloadRootPath = pDownloadRootPath;
	}

	public String getViewerJsPath() {
		return strViewerJsPath;
	}

	/**
	 * Reads the same field that setPhotoViewerJsPath writes; the getter and setter names differ in
	 * word order.
	 */
	public String getJsPhotoViewerPath() {
		return strJsPhotoViewerPath;
	}

	/**
	 * Reads the same field that setPhotoViewerCssPath writes.
	 */
	public String getCssPhotoViewerPath() {
		return strCssPhotoViewerPath;
	}


	public void setViewerJsPath(String pViewerJsPath) {
		this.strViewerJsPath = pViewerJsPath;
	}

	/**
	 * Writes strJsPhotoViewerPath, which is read back through getJsPhotoViewerPath.
	 */
	public void setPhotoViewerJsPath(String pPhotoViewerJsPath) {
		this.strJsPhotoViewerPath = pPhotoViewerJsPath;
	}

	/**
	 * Writes strCssPhotoViewerPath, which is read back through getCssPhotoViewerPath.
	 */
	public void setPhotoViewerCssPath(String pPhotoViewerCssPath) {
		this.strCssPhotoViewerPath = pPhotoViewerCssPath;
	}

	public String getViewerBase64JsPath() {
		return strViewerBase64JsPath;
	}
	public void setViewerBase64JsPath(String pViewerBase64JsPath) {
		this.strViewerBase64JsPath = pViewerBase64JsPath;
	}

	public String getViewerCssPath() {
		return strViewerCssPath;
	}

	public void setViewerCssPath(String pViewerCssPath) {
		this.strViewerCssPath = pViewerCssPath;
	}

	public String getViewerLoadingImagePath() {
		return strViewerLoadingImagePath;
	}

	public void setViewerLoadingImagePath(String pViewerLoadingImagePath) {
		this.strViewerLoadingImagePath = pViewerLoadingImagePath;
	}

	public String getViewerBrokenImagePath() {
		return strViewerBrokenImagePath;
	}

	public void setViewerBrokenImagePath(String pViewerBrokenImagePath) {
		this.strViewerBrokenImagePath = pViewerBrokenImagePath;
	}

	public String getDownloadFileNameEncodingToEtcBrowser() {
		return strDownloadFileNameEncodingToEtcBrowser;
	}

	public void setDownloadFileNameEncodingToEtcBrowser(
			String pDownloadFileNameEncodingToEtcBrowser) {
		this.strDownloadFileNameEncodingToEtcBrowser = pDownloadFileNameEncodingToEtcBrowser;
	}

	public String getLogAddText() {
		return strLogAddText;
	}

	public void setLogAddText(String pLogAddText) {
		this.strLogAddText = pLogAddText;
	}

	/**
	 * Null until setCustomObject is called.
	 */
	public HashMap<String, Object> getCustomObject() {
		return hmCustomObject;
	}

	public void setCustomObject(HashMap<String, Object> pCustomObject) {
		this.hmCustomObject = pCustomObject;
	}

	public String getZipFilePassword() {
		return strZipFilePassword;
	}

	public void setZipFilePassword(String pZipFilePassword) {
		this.strZipFilePassword = pZipFilePassword;
	}

	public String getDownloadStatusSave() {
		return strDownloadStatusSave;
	}

	public void setDownloadStatusSave(String pDownloadStatusSave) {
		this.strDownloadStatusSave = pDownloadStatusSave;
	}


	public String getHashValueSave() {
		return strHashValueSave;
	}

	public void setHashValueSave(String pHashValueSave) {
		this.strHashValueSave = pHashValueSave;
	}

	/**
	 * Raw HashMap with no key or value types, so readers must cast the entries they take out; null
	 * until set.
	 */
	public HashMap getAddHttpHeader() {
		return this.hmAddHttpHeader;
	}

	public void setAddHttpHeader(HashMap pAddHttpHeader) {
		this.hmAddHttpHeader = pAddHttpHeader;
	}

	/**
	 * Null unless a list has been set; callers reading it must handle null.
	 */
	public String[] getFileBlackWordList() {
		return this.arrFileBlackWordList;
	}

	public void setFileBlackWordList(String[] pFileBlackWordList) {
		this.arrFileBlackWordList = pFileBlackWordList;
	}

	public String[] getAllowExtensionSpecialSymbol() {
		return this.arrAllowExtensionSpecialSymbol;
	}

	public void setAllowExtensionSpecialSymbol(String[] pAllowExtensionSpecialSymbol) {
		this.arrAllowExtensionSpecialSymbol = pAllowExtensionSpecialSymbol;
	}

	/**
	 * Null until set; this class performs no path matching against it.
	 */
	public String[] getAllowUploadDirectoryPath() {
		return this.arrAllowUploadDirectoryPath;
	}

	public void setAllowUploadDirectoryPath(String[] pAllowUploadDirectoryPath) {
		this.arrAllowUploadDirectoryPath = pAllowUploadDirectoryPath;
	}

	public String[] getAllowDownloadDirectoryPath() {
		return this.arrAllowDownloadDirectoryPath;
	}

	public void setAllowDownloadDirectoryPath(String[] pAllowDownloadDirectoryPath) {
		this.arrAllowDownloadDirectoryPath = pAllowDownloadDirectoryPath;
	}

	/**
	 * Null until setFileNameRule has run, because the field has no default value.
	 */
	public String getFileNameRule() {
		return this.strFileNameRule;
	}

	/**
	 * Only the exact, case-sensitive strings "GUID" and "REALFILENAME" are kept, and any other
	 * value becomes "GUID". For example, "realfilename" and "NAME" both end as "GUID". A null
	 * argument throws NullPointerException from the first equals call.
	 */
	public void setFileNameRule(String pFileNameRule) {
		if ((!pFileNameRule.equals("GUID")) && (!pFileNameRule.equals("REALFILENAME"))) {
			this.strFileNameRule = "GUID";
		} else {
			this.strFileNameRule = pFileNameRule;
		}
	}

	/**
	 * Null until setFileNameRuleEx has run.
	 */
	public String getFileNameRuleEx() {
		return this.strFileNameRuleEx;
	}

	/**
	 * Accepts only the four values "", "_", "#" and "i", and anything else becomes "_". For
	 * example, "-" or "I" is stored as "_". A null argument throws NullPointerException.
	 */
	public void setFileNameRuleEx(String pFileNameRuleEx) {
		if ((!pFileNameRuleEx.equals("")) && (!pFileNameRuleEx.equals("_")) && (!pFileNameRuleEx.equals("#"))
				&& (!pFileNameRuleEx.equals("i"))) {
			this.strFileNameRuleEx = "_";
		} else {
			this.strFileNameRuleEx = pFileNameRuleEx;
		}
	}

	/**
	 * Returns 0 until setUploadCheckFileExtension supplies a mode.
	 */
	public int getAllowOrLimitUpload() {
		return this.iAllowOrLimitUpload;
	}

	public String[] getFileExtensionListUpload() {
		return this.arrFileExtensionListUpload;
	}

	/**
	 * Sets the mode and its extension list together, so a list is never stored without a mode. The
	 * mode int is stored as given with no range check.
	 */
	public void setUploadCheckFileExtension(int pAllowOrLimit, String[] pFileExtensionList) {
		this.iAllowOrLimitUpload = pAllowOrLimit;
		this.arrFileExtensionListUpload = pFileExtensionList;
	}

	public int getAllowOrLimitDownload() {
		return this.iAllowOrLimitDownload;
	}

	public String[] getFileExtensionListDownload() {
		return this.arrFileExtensionListDownload;
	}

	/**
	 * Download counterpart of setUploadCheckFileExtension; it sets its own pair of fields
	 * independently of the upload pair.
	 */
	public void setDownloadCheckFileExtension(int pAllowOrLimit, String[] pFileExtensionList) {
		this.iAllowOrLimitDownload = pAllowOrLimit;
		this.arrFileExtensionListDownload = pFileExtensionList;
	}

	public boolean getExternalFileBasicCookieSetting() {
		return this.bExternalFileBasicCookieSetting;
	}

	public void setExternalFileBasicCookieSetting(boolean pExternalFileBasicCookieSetting) {
		this.bExternalFileBasicCookieSetting = pExternalFileBasicCookieSetting;
	}

	public boolean getZipFailFileAllow() {
		return this.bZipFailFileAllow;
	}

	public void setZipFailFileAllow(boolean pZipFailFileAllow) {
		this.bZipFailFileAllow = pZipFailFileAllow;
	}

	public boolean getUseViewerImageClickEvent() {
		return this.bUseViewerImageClickEvent;
	}

	public void setUseViewerImageClickEvent(boolean pUseViewerImageClickEvent) {
		this.bUseViewerImageClickEvent = pUseViewerImageClickEvent;
	}

	/**
	 * Returns null unless a compiled pattern was supplied.
	 */
	public Pattern getCheckFilePathPattern() {
		return this.checkFilePathPattern;
	}

	public void setCheckFilePathPattern(Pattern pCheckFilePathPattern) {
		this.checkFilePathPattern = pCheckFilePathPattern;
	}

	public Pattern getCheckFileExtensionPattern() {
		return this.checkFileExtensionPattern;
	}

	public void setCheckFileExtensionPattern(Pattern pCheckFileExtensionPattern) {
		this.checkFileExtensionPattern = pCheckFileExtensionPattern;
	}

	public boolean getUseExternalDownload() {
		return this.bUseExternalDownload;
	}

	public void setUseExternalDownload(boolean pUseExternalDownload) {
		this.bUseExternalDownload = pUseExternalDownload;
	}

	/**
	 * Defaults to false; only stored here.
	 */
	public boolean getUseExternalDownloadIgnoreSSL() {
		return this.bUseExternalDownloadIgnoreSSL;
	}

	public void setUseExternalDownloadIgnoreSSL(boolean pUseExternalDownloadIgnoreSSL) {
		this.bUseExternalDownloadIgnoreSSL = pUseExternalDownloadIgnoreSSL;
	}

	/**
	 * Null until set; this class performs no URL matching itself.
	 */
	public String[] getAllowExternalDownloadUrl() {
		return this.arrAllowExternalDownloadUrl;
	}

	public void setAllowExternalDownloadUrl(String[] pAllowExternalDownloadUrl) {
		this.arrAllowExternalDownloadUrl = pAllowExternalDownloadUrl;
	}

	/**
	 * Null until set; this class does not consult it when cleaning.
	 */
	public String[] getNotAllowGarbageCleanDirectoryPath() {
		return arrNotAllowGarbageCleanDirectoryPath;
	}

	public void setNotAllowGarbageCleanDirectoryPath(String[] pNotAllowGarbageCleanDirectoryPath) {
		this.arrNotAllowGarbageCleanDirectoryPath = pNotAllowGarbageCleanDirectoryPath;
	}

	public boolean getHashRealFileCheck() {
		return bHashRealFileCheck;
	}

	public void setHashRealFileCheck(boolean pHashRealFileCheck) {
		this.bHashRealFileCheck = pHashRealFileCheck;
	}

	public boolean getUseExecutingDownloadEvent() {
		return bUseExecutingDownloadEvent;
	}

	public void setUseExecutingDownloadEvent(boolean pUseExecutingDownloadEvent) {
		this.bUseExecutingDownloadEvent = pUseExecutingDownloadEvent;
	}

	public boolean getHashFailFileReWrite() {
		return bHashFailFileReWrite;
	}

	public void setHashFailFileReWrite(boolean pHashFailFileReWrite) {
		this.bHashFailFileReWrite = pHashFailFileReWrite;
	}

	/**
	 * Defaults to 1; the setter accepts any int without a range check.
	 */
	public int getHashFailFileReWriteCount() {
		return iHashFailFileReWriteCount;
	}

	public void setHashFailFileReWriteCount(int pHashFailFileReWriteCount) {
		this.iHashFailFileReWriteCount = pHashFailFileReWriteCount;
	}

	public boolean getTransferEncodingChunked() {
		return bTransferEncodingChunked;
	}

	public void setTransferEncodingChunked(boolean pTransferEncodingChunked) {
		this.bTransferEncodingChunked = pTransferEncodingChunked;
	}

	public boolean getUseGarbageClean() {
		return bUseGarbageClean;
	}

	public void setUseGarbageClean(boolean pUseGarbageClean) {
		this.bUseGarbageClean = pUseGarbageClean;
	}

	public boolean getUseUploadEndTempDelete() {
		return bUseUploadEndTempDelete;
	}

	public void setUseUploadEndTempDelete(boolean pUseUploadEndTempDelete) {
		this.bUseUploadEndTempDelete = pUseUploadEndTempDelete;
	}

	/**
	 * Clamps the requested size into the range 32768 to 1048576 and writes it to the static
	 * StaticVariables.iBufferSize, not to this object. The value is therefore shared by every
	 * instance that reads that static field, and the last call wins. This class has no getter for
	 * it.
	 */
	public void setBufferSize(int pSize) {
		int iBufferSize = pSize;

		// Traced: 4096 becomes 32768, 65536 passes through unchanged, and 2000000 becomes 1048576.
		if (iBufferSize < 32768) {
			iBufferSize = 32768;
		}
		else if (iBufferSize > 1048576) {
			iBufferSize = 1048576;
		}

		StaticVariables.iBufferSize = iBufferSize;
	}

	/**
	 * Defaults to false; only stored here.
	 */
	public boolean getUseShareValue() {
		return bUseShareValue;
	}

	public void setUseShareValue(boolean pUseShareValue) {
		this.bUseShareValue = pUseShareValue;
	}

	public boolean getUseHighCompressionRatio() {
		return bUseHighCompressionRatio;
	}

	public void setUseHighCompressionRatio(boolean pUseHighCompressionRatio) {
		this.bUseHighCompressionRatio = pUseHighCompressionRatio;
	}

	public boolean getUseForceRequestValidation() {
		return bUseForceRequestValidation;
	}

	public void setUseForceRequestValidation(boolean pUseForceRequestValidation) {
		this.bUseForceRequestValidation = pUseForceRequestValidation;
	}

	public boolean getUseUploadOsPath() {
		return bUseUploadOsPath;
	}

	public void setUseUploadOsPath(boolean pUseUploadOsPath) {
		this.bUseUploadOsPath = pUseUploadOsPath;
	}

	public boolean getUseUploadingFileNameSuffixAdd() {
		return bUseUploadingFileNameSuffixAdd;
	}

	public void setUseUploadingFileNameSuffixAdd(boolean pUseUploadingFileNameSuffixAdd) {
		this.bUseUploadingFileNameSuffixAdd = pUseUploadingFileNameSuffixAdd;
	}

	public boolean getUseEmptyFileSizeCheck() {
		return bUseEmptyFileSizeCheck;
	}

	public void setUseEmptyFileSizeCheck(boolean pUseEmptyFileSizeCheck) {
		this.bUseEmptyFileSizeCheck = pUseEmptyFileSizeCheck;
	}

	public boolean getAllowErrorMessageIncludeDownloadPath() {
		return bAllowErrorMessageIncludeDownloadPath;
	}

	public void setAllowErrorMessageIncludeDownloadPath(boolean pAllowErrorMessageIncludeDownloadPath) {
		this.bAllowErrorMessageIncludeDownloadPath = pAllowErrorMessageIncludeDownloadPath;
	}

	public String getPocTestParameterName() {
		return strPocTestParameterName;
	}

	public void setPocTestParameterName(String pPocTestParameterName) {
		this.strPocTestParameterName = pPocTestParameterName;
	}

	public boolean getRemoveUploadedFileExtension() {
		return bRemoveUploadedFileExtension;
	}

	public void setRemoveUploadedFileExtension(boolean pRemoveUploadedFileExtension) {
		this.bRemoveUploadedFileExtension = pRemoveUploadedFileExtension;
	}

	/**
	 * Defaults to false; the monitoring fields below are stored independently of it.
	 */
	public boolean getUseMonitor() {
		return bUseMonitor;
	}

	public void setUseMonitor(boolean pUseMonitor) {
		this.bUseMonitor = pUseMonitor;
	}

	public String getMonitorDatabaseType() {
		return strMonitorDatabaseType;
	}

	/**
	 * The parameter has the same name as the field, so the this. prefix is what makes the
	 * assignment reach the field; the same holds for the next three setters.
	 */
	public void setMonitorDatabaseType(String strMonitorDatabaseType) {
		this.strMonitorDatabaseType = strMonitorDatabaseType;
	}

	public String getMonitorDatabaseUrl() {
		return strMonitorDatabaseUrl;
	}

	public void setMonitorDatabaseUrl(String strMonitorDatabaseUrl) {
		this.strMonitorDatabaseUrl = strMonitorDatabaseUrl;
	}

	public String getMonitorDatabaseId() {
		return strMonitorDatabaseId;
	}

	public void setMonitorDatabaseId(String strMonitorDatabaseId) {
		this.strMonitorDatabaseId = strMonitorDatabaseId;
	}

	public String getMonitorDatabasePassword() {
		return strMonitorDatabasePassword;
	}

	public void setMonitorDatabasePassword(String strMonitorDatabasePassword) {
		this.strMonitorDatabasePassword = strMonitorDatabasePassword;
	}

	public String getMonitorServerId() {
		return strMonitorServerId;
	}

	public void setMonitorServerId(String pMonitorServerId) {
		this.strMonitorServerId = pMonitorServerId;
	}

	public String getMonitorHandlerUrl() {
		return strMonitorHandlerUrl;
	}

	public void setMonitorHandlerUrl(String pMonitorHandlerUrl) {
		this.strMonitorHandlerUrl = pMonitorHandlerUrl;
	}

	/**
	 * Unpacks a settings map by fixed key names, and calling it at all turns cloud use on. Some
	 * keys are always assigned, and others only overwrite their field when present and non-empty,
	 * so the two groups behave differently on missing keys.
	 */
	@SuppressWarnings({ "rawtypes" })
	public void setCloudInfo(HashMap pCloudInfo) {
		// Set to true even if the map holds none of the expected keys. No method here resets it,
		// so a later getCloudUse() stays true.
		this.bCloudUse = true;
		// Each unconditional read replaces the field outright. A missing key stores null in place
		// of the "" default, and a value that is not a String throws ClassCastException from the
		// cast.
		this.strCloudType = (String)pCloudInfo.get("CloudType");
		this.strCloudAuthMethod = (String)pCloudInfo.get("CloudAuthMethod");
		this.strCloudAuthHeader = (String)pCloudInfo.get("CloudAuthHeader");
		this.strCloudAccessKeyId = (String)pCloudInfo.get("CloudAccessKeyId");
		this.strCloudSecretKey = (String)pCloudInfo.get("CloudSecretKey");
		this.strCloudEndPoint = (String)pCloudInfo.get("CloudEndPoint");
		// Guarded fields keep their previous value (initially "") when the key is absent or
		// RaonUtils.getNullOrEmpty reports it empty.
		if (!RaonUtils.getNullOrEmpty(pCloudInfo.get("CloudRegion"))) {
			this.strCloudRegion = (String)pCloudInfo.get("CloudRegion");
		}
		this.strCloudProtocolType = (String)pCloudInfo.get("CloudProtocolType");
		this.strCloudBucket = (String)pCloudInfo.get("CloudBucket");
		if (!RaonUtils.getNullOrEmpty(pCloudInfo.get("CloudS3Acl"))) {
			this.strCloudS3Acl = (String)pCloudInfo.get("CloudS3Acl");
		}
		// Both spellings of the key, "CloudDisableOverwirte" and "CloudDisableOverwrite", are
		// checked, and either one can turn the flag on. The == test compares by reference, so it
		// matches only when the stored object is Boolean.TRUE itself, which is what autoboxing of
		// true produces. Neither check ever sets the flag back to false.
		if (!RaonUtils.getNullOrEmpty(pCloudInfo.get("CloudDisableOverwirte")) && pCloudInfo.get("CloudDisableOverwirte") == Boolean.TRUE) {
			this.bCloudDisableOverwrite = true;
		}
		if (!RaonUtils.getNullOrEmpty(pCloudInfo.get("CloudDisableOverwrite")) && pCloudInfo.get("CloudDisableOverwrite") == Boolean.TRUE) {
			this.bCloudDisableOverwrite = true;
		}
		// Uses the same reference comparison against Boolean.TRUE; once set true, a later call
		// whose map lacks the key leaves it true.
		if (!RaonUtils.getNullOrEmpty(pCloudInfo.get("CloudUseContentType")) && pCloudInfo.get("CloudUseContentType") == Boolean.TRUE) {
			this.bCloudUseContentType = true;
		}
		if (!RaonUtils.getNullOrEmpty(pCloudInfo.get("CloudSessionToken"))) {
			this.strCloudSessionToken = (String)pCloudInfo.get("CloudSessionToken");
		}
		// Both the type and the value must pass the check before they are joined with "/". If
		// either is missing, the field keeps its earlier value.
		if (!RaonUtils.getNullOrEmpty(pCloudInfo.get("CloudProjectType")) &&
			!RaonUtils.getNullOrEmpty(pCloudInfo.get("CloudProjectValue"))) {
			this.strCloudProject = (String)pCloudInfo.get("CloudProjectType") + "/" + (String)pCloudInfo.get("CloudProjectValue");
		}

		// Built like the project string: for example, type "DOMAIN_NAME" and value "d1" give
		// "DOMAIN_NAME/d1". If either part is missing, nothing changes.
		if (!RaonUtils.getNullOrEmpty(pCloudInfo.get("CloudDomainType")) &&
			!RaonUtils.getNullOrEmpty(pCloudInfo.get("CloudDomainValue"))) {
			this.strCloudDomain = (String)pCloudInfo.get("CloudDomainType") + "/" + (String)pCloudInfo.get("CloudDomainValue");
		}

		// Database settings are read as Strings, including the pool sizes, so a number placed in
		// the map under these keys fails the cast; absent keys store null.
		this.strCloudDatabaseType = (String)pCloudInfo.get("CloudDatabaseType");
		this.strCloudDatabaseUrl = (String)pCloudInfo.get("CloudDatabaseUrl");
		this.strCloudDatabaseUserName = (String)pCloudInfo.get("CloudDatabaseUserName");
		this.strCloudDatabasePassword = (String)pCloudInfo.get("CloudDatabasePassword");
		this.strCloudDatabaseMaxActive = (String)pCloudInfo.get("CloudDatabaseMaxActive");
		this.strCloudDatabaseMaxIdle = (String)pCloudInfo.get("CloudDatabaseMaxIdle");
		// Only the schema name is guarded, so it alone keeps its "" default when missing.
		if (!RaonUtils.getNullOrEmpty(pCloudInfo.get("CloudDatabaseSchemaName"))) {
			this.strCloudDatabaseSchemaName = (String)pCloudInfo.get("CloudDatabaseSchemaName");
		}
	}

	/**
	 * False until setCloudInfo is first called, then true for good.
	 */
	public boolean getCloudUse() {
		return bCloudUse;
	}

	public String getCloudType() {
		return strCloudType;
	}

	public String getCloudAuthMethod() {
		return strCloudAuthMethod;
	}

	public String getCloudAuthHeader() {
		return strCloudAuthHeader;
	}

	public String getCloudAccessKeyId() {
		return strCloudAccessKeyId;
	}

	public String getCloudSecretKey() {
		return strCloudSecretKey;
	}

	public String getCloudEndPoint() {
		return strCloudEndPoint;
	}

	public String getCloudRegion() {
		return strCloudRegion;
	}

	public String getCloudProtocolType() {
		return strCloudProtocolType;
	}

	public String getCloudBucket() {
		return strCloudBucket;
	}

	public String getCloudS3Acl() {
		return strCloudS3Acl;
	}

	/**
	 * Returns the same field as getCloudDisableOverwrite, so both getter names always agree.
	 */
	public boolean getCloudDisableOverwirte() {
		return bCloudDisableOverwrite;
	}

	public boolean getCloudDisableOverwrite() {
		return bCloudDisableOverwrite;
	}

	public boolean getCloudUseContentType() {
		return bCloudUseContentType;
	}

	public String getCloudSessionToken() {
		return strCloudSessionToken;
	}

	public String getCloudProject() {
		return strCloudProject;
	}

	public String getCloudDomain() {
		return strCloudDomain;
	}

	public String getCloudDatabaseType() {
		return strCloudDatabaseType;
	}

	public String getCloudDatabaseUrl() {
		return strCloudDatabaseUrl;
	}

	public String getCloudDatabaseUserName() {
		return strCloudDatabaseUserName;
	}

	public String getCloudDatabasePassword() {
		return strCloudDatabasePassword;
	}

	public String getCloudDatabaseMaxActive() {
		return strCloudDatabaseMaxActive;
	}

	public String getCloudDatabaseMaxIdle() {
		return strCloudDatabaseMaxIdle;
	}

	public String getCloudDatabaseSchemaName() {
		return strCloudDatabaseSchemaName;
	}

	public String getSWorkAuthKey() {
		return strSWorkAuthKey;
	}

	public void setSWorkAuthKey(String pSWorkAuthKey) {
		this.strSWorkAuthKey = pSWorkAuthKey;
	}

	public String getCustomEncryptAlgorithm() {
		return strCustomEncryptAlgorithm;
	}

	public void setCustomEncryptAlgorithm(String pCustomEncryptAlgorithm) {
		this.strCustomEncryptAlgorithm = pCustomEncryptAlgorithm;
	}

	/**
	 * Defaults to "~/WEB-INF"; this class stores the string as given and does not resolve it.
	 */
	public String getCustomEncryptConfigRootPath() {
		return strCustomEncryptConfigRootPath;
	}

	public String getCustomEncryptConfigPath() {
		return strCustomEncryptConfigPath;
	}

	/**
	 * Changes only the config path; the root path keeps its current value.
	 */
	public void setCustomEncryptConfigPath(String pCustomEncryptConfigPath) {
		this.strCustomEncryptConfigPath = pCustomEncryptConfigPath;
	}

	public void setCustomEncryptConfigRootPath(String pCustomEncryptConfigRootPath) {
		this.strCustomEncryptConfigRootPath = pCustomEncryptConfigRootPath;
	}

	/**
	 * Two-argument overload that sets the root and the config path together, overwriting the root
	 * that the one-argument form leaves alone.
	 */
	public void setCustomEncryptConfigPath(String pCustomEncryptConfigRootPath, String pCustomEncryptConfigPath) {
		this.strCustomEncryptConfigRootPath = pCustomEncryptConfigRootPath;
		this.strCustomEncryptConfigPath = pCustomEncryptConfigPath;
	}

	public String getCustomEncryptKeyPath() {
		return strCustomEncryptKeyPath;
	}

	/**
	 * Stored as given; this class neither reads the file nor checks the path.
	 */
	public void setCustomEncryptKeyPath(String pCustomEncryptKeyPath) {
		this.strCustomEncryptKeyPath = pCustomEncryptKeyPath;
	}

	public String getCustomEncryptKeyString() {
		return strCustomEncryptKeyString;
	}

	/**
	 * Key material is kept as a plain String and returned unchanged by its getter.
	 */
	public void setCustomEncryptKeyString(String pCustomEncryptKeyString) {
		this.strCustomEncryptKeyString = pCustomEncryptKeyString;
	}

	public String getCustomEncryptPassword() {
		return strCustomEncryptPassword;
	}

	public void setCustomEncryptPassword(String pCustomEncryptPassword) {
		this.strCustomEncryptPassword = pCustomEncryptPassword;
	}

	/**
	 * Empty string by default; stored and returned without checks.
	 */
	public String getOpenFolderApp() {
		return strOpenFolderApp;
	}

	public void setOpenFolderApp(String pOpenFolderApp) {
		this.strOpenFolderApp = pOpenFolderApp;
	}
}
