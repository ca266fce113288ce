/*
 * Stand-in for the cloud storage connector, which can't be had here. The stand-in keeps cloud
 * objects as files in a local folder (see RAONKHandler). This class carries one request: the
 * setters are the ones the callers use, the getters the ones the stand-in handler reads. Region,
 * keys, protocol, ACL, error code/message, part number/size and the database pool settings are
 * stored but not used, because a local folder needs none of them.
 */
package com.galvilio.kcloud.connector.util;

import java.io.InputStream;
import java.util.ArrayList;

public class ParameterVo {
	private String strCommand = null;
	private String strMode = null;
	private RAONKParameterVo raonkParameterVo = null;

	// Where the data lives.
	private String strRegion = null;
	private String strEndPoint = null;
	private String strAccessKey = null;
	private String strSecretKey = null;
	private String strProtocolType = null;
	private String strBucketName = null;
	private String strS3Acl = null;

	// Upload.
	private String strGuid = null;
	private String strObjectKey = null;
	private String strOriginalFileName = null;
	private String strUploadFolderNameRule = null;
	private String strUploadFileNameRule = null;
	private String strUploadFileNameRuleEx = null;
	private boolean bUploadFailAbort = false;
	private long lFileSize = -1L;
	private int iPartNumber = 0;
	private long lPartOffset = 0L;
	private long lPartSize = 0L;
	private InputStream isUploadInputStream = null;
	private ArrayList<String> alPartList = null;
	private String strErrorCode = null;
	private String strErrorMessage = null;
	private int iGarbageCleanDay = 0;

	// Download.
	private String strDownloadObjectKey = null;
	private String strStartOffset = null;
	private String strEndOffset = null;

	// Database.
	private String strDatabaseType = null;
	private String strDatabaseUrl = null;
	private String strDatabaseUserName = null;
	private String strDatabasePassword = null;
	private String strDatabaseMaxActive = null;
	private String strDatabaseMaxIdle = null;
	private String strDatabaseSchemaName = null;

	public String getCommand() {
		return this.strCommand;
	}

	public void setCommand(String pCommand) {
		this.strCommand = pCommand;
	}

	public String getMode() {
		return this.strMode;
	}

	public void setMode(String pMode) {
		this.strMode = pMode;
	}

	public RAONKParameterVo getDebugMode() {
		return this.raonkParameterVo;
	}

	public void setDebugMode(RAONKParameterVo pDebugMode) {
		this.raonkParameterVo = pDebugMode;
	}

	public void setRegion(String pRegion) {
		this.strRegion = pRegion;
	}

	public String getEndPoint() {
		return this.strEndPoint;
	}

	public void setEndPoint(String pEndPoint) {
		this.strEndPoint = pEndPoint;
	}

	public void setAccessKey(String pAccessKey) {
		this.strAccessKey = pAccessKey;
	}

	public void setSecretKey(String pSecretKey) {
		this.strSecretKey = pSecretKey;
	}

	public void setProtocolType(String pProtocolType) {
		this.strProtocolType = pProtocolType;
	}

	public String getBucketName() {
		return this.strBucketName;
	}

	public void setBucketName(String pBucketName) {
		this.strBucketName = pBucketName;
	}

	public void setS3Acl(String pS3Acl) {
		this.strS3Acl = pS3Acl;
	}

	public String getGuid() {
		return this.strGuid;
	}

	public void setGuid(String pGuid) {
		this.strGuid = pGuid;
	}

	public String getObjectKey() {
		return this.strObjectKey;
	}

	public void setObjectKey(String pObjectKey) {
		this.strObjectKey = pObjectKey;
	}

	public String getOriginalFileName() {
		return this.strOriginalFileName;
	}

	public void setOriginalFileName(String pOriginalFileName) {
		this.strOriginalFileName = pOriginalFileName;
	}

	public String getUploadFolderNameRule() {
		return this.strUploadFolderNameRule;
	}

	public void setUploadFolderNameRule(String pUploadFolderNameRule) {
		this.strUploadFolderNameRule = pUploadFolderNameRule;
	}

	public String getUploadFileNameRule() {
		return this.strUploadFileNameRule;
	}

	public void setUploadFileNameRule(String pUploadFileNameRule) {
		this.strUploadFileNameRule = pUploadFileNameRule;
	}

	public String getUploadFileNameRuleEx() {
		return this.strUploadFileNameRuleEx;
	}

	public void setUploadFileNameRuleEx(String pUploadFileNameRuleEx) {
		this.strUploadFileNameRuleEx = pUploadFileNameRuleEx;
	}

	public void setUploadFailAbort(boolean pUploadFailAbort) {
		this.bUploadFailAbort = pUploadFailAbort;
	}

	public long getFileSize() {
		return this.lFileSize;
	}

	public void setFileSize(long pFileSize) {
		this.lFileSize = pFileSize;
	}

	public void setPartNumber(int pPartNumber) {
		this.iPartNumber = pPartNumber;
	}

	public long getPartOffset() {
		return this.lPartOffset;
	}

	public void setPartOffset(long pPartOffset) {
		this.lPartOffset = pPartOffset;
	}

	public void setPartSize(long pPartSize) {
		this.lPartSize = pPartSize;
	}

	public InputStream getUploadInputStream() {
		return this.isUploadInputStream;
	}

	public void setUploadInputStream(InputStream pUploadInputStream) {
		this.isUploadInputStream = pUploadInputStream;
	}

	public ArrayList<String> getPartList() {
		return this.alPartList;
	}

	public void setPartList(ArrayList<String> pPartList) {
		this.alPartList = pPartList;
	}

	public void setErrorCode(String pErrorCode) {
		this.strErrorCode = pErrorCode;
	}

	public void setErrorMessage(String pErrorMessage) {
		this.strErrorMessage = pErrorMessage;
	}

	public int getGarbageCleanDay() {
		return this.iGarbageCleanDay;
	}

	public void setGarbageCleanDay(int pGarbageCleanDay) {
		this.iGarbageCleanDay = pGarbageCleanDay;
	}

	public String getDownloadObjectKey() {
		return this.strDownloadObjectKey;
	}

	public void setDownloadObjectKey(String pDownloadObjectKey) {
		this.strDownloadObjectKey = pDownloadObjectKey;
	}

	public String getStartOffset() {
		return this.strStartOffset;
	}

	public void setStartOffset(String pStartOffset) {
		this.strStartOffset = pStartOffset;
	}

	public String getEndOffset() {
		return this.strEndOffset;
	}

	public void setEndOffset(String pEndOffset) {
		this.strEndOffset = pEndOffset;
	}

	public String getDatabaseType() {
		return this.strDatabaseType;
	}

	public void setDatabaseType(String pDatabaseType) {
		this.strDatabaseType = pDatabaseType;
	}

	public String getDatabaseUrl() {
		return this.strDatabaseUrl;
	}

	public void setDatabaseUrl(String pDatabaseUrl) {
		this.strDatabaseUrl = pDatabaseUrl;
	}

	public String getDatabaseUserName() {
		return this.strDatabaseUserName;
	}

	public void setDatabaseUserName(String pDatabaseUserName) {
		this.strDatabaseUserName = pDatabaseUserName;
	}

	public String getDatabasePassword() {
		return this.strDatabasePassword;
	}

	public void setDatabasePassword(String pDatabasePassword) {
		this.strDatabasePassword = pDatabasePassword;
	}

	public void setDatabaseMaxActive(String pDatabaseMaxActive) {
		this.strDatabaseMaxActive = pDatabaseMaxActive;
	}

	public void setDatabaseMaxIdle(String pDatabaseMaxIdle) {
		this.strDatabaseMaxIdle = pDatabaseMaxIdle;
	}

	public void setDatabaseSchemaName(String pDatabaseSchemaName) {
		this.strDatabaseSchemaName = pDatabaseSchemaName;
	}
}
