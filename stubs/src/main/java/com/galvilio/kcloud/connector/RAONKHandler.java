/*
 * Stand-in for the cloud storage connector, which can't be had here. It keeps cloud objects as
 * files in a local folder: the end point (CloudEndPoint) must be an existing local folder, the
 * bucket is a folder under it, and an object key is a path inside the bucket. Pending uploads
 * (their records and parts) are kept as files in the hidden folder ".kcloud-uploads" of the
 * bucket, so they outlive a request and a handler instance. The same code serves the s3, s3v2
 * and azure commands; azure keeps uploaded parts per object key (it has no guid at "end"), s3 and
 * s3v2 keep them per guid.
 *
 * Results: "strResult" always starts with "[OK]" or "[FAIL]"; any error becomes "[FAIL]message"
 * and nothing is thrown to the caller.
 */
package com.galvilio.kcloud.connector;

import com.galvilio.kcloud.connector.util.ParameterVo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class RAONKHandler {
	private static final String STATE_FOLDER = ".kcloud-uploads";
	private static final String RECORD_FILE = "upload.properties";
	private static final String PART_SUFFIX = ".part";
	private static final int BUFFER_SIZE = 65536;
	private static final int MAX_SUFFIX_TRIES = 10000;
	private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

	public RAONKHandler() {
	}

	/**
	 * Runs one command. The map always holds "strResult"; "getobjectinputstream" also puts an
	 * open java.io.BufferedInputStream under "objectInputStream", which the caller closes.
	 */
	public HashMap<String, Object> Process(ParameterVo pParameterVo) {
		HashMap<String, Object> hmResult = new HashMap<String, Object>();
		String strResult = null;
		try {
			strResult = dispatch(pParameterVo, hmResult);
		} catch (Throwable ex) {
			strResult = "[FAIL]" + describe(ex);
			hmResult.remove("objectInputStream");
		}
		if (strResult == null) {
			strResult = "[FAIL]no result";
		}
		hmResult.put("strResult", strResult);

		if (pParameterVo != null && pParameterVo.getDebugMode() != null && pParameterVo.getDebugMode().getIsDebugMode()) {
			System.out.println("[kcloud stand-in] " + pParameterVo.getCommand() + " " + pParameterVo.getMode() + " -> " + strResult);
		}
		return hmResult;
	}

	private String dispatch(ParameterVo pParameterVo, HashMap<String, Object> pResult) throws Exception {
		if (pParameterVo == null) {
			throw new IllegalArgumentException("no parameters were given");
		}
		String strCommand = trimToEmpty(pParameterVo.getCommand()).toLowerCase(Locale.ROOT);
		if (strCommand.equals("db.init")) {
			return databaseInit(pParameterVo);
		}

		String strType = "";
		String strAction = "";
		String[] arrPrefix = { "s3.sdk.", "s3v2.sdk.", "azure.sdk." };
		for (int i = 0; i < arrPrefix.length; i++) {
			if (strCommand.startsWith(arrPrefix[i])) {
				strType = arrPrefix[i].substring(0, arrPrefix[i].indexOf('.'));
				strAction = strCommand.substring(arrPrefix[i].length());
			}
		}
		if (strType.length() == 0 || !(strAction.equals("eachupload") || strAction.equals("eachdownload"))) {
			throw new IllegalArgumentException("unknown command: " + pParameterVo.getCommand());
		}
		boolean bAzure = strType.equals("azure");
		String strMode = trimToEmpty(pParameterVo.getMode()).toLowerCase(Locale.ROOT);
		File fileBucket = getBucketFolder(pParameterVo);

		if (strAction.equals("eachdownload")) {
			if (strMode.equals("getobjectinfo")) {
				return getDownloadObjectInfo(fileBucket, pParameterVo);
			} else if (strMode.equals("getobjectinputstream")) {
				return getObjectInputStream(fileBucket, pParameterVo, bAzure, pResult);
			}
		} else {
			switch (strMode) {
			case "getobjectinfo":
				return getUploadObjectInfo(fileBucket, pParameterVo);
			case "getobjectkey":
				return getNewObjectKey(fileBucket, pParameterVo);
			case "getobjectkeyforbeforeevent":
				return getObjectKeyForBeforeEvent(fileBucket, pParameterVo);
			case "prepare":
				return prepareUpload(fileBucket, pParameterVo);
			case "upload":
				return uploadPart(fileBucket, pParameterVo, bAzure);
			case "single":
				return uploadSingle(fileBucket, pParameterVo);
			case "end":
				return endUpload(fileBucket, pParameterVo, bAzure);
			case "abort":
				dropUpload(fileBucket, getUploadFolder(fileBucket, requireGuid(pParameterVo.getGuid())));
				return "[OK]";
			case "getobjectsize":
				return getObjectSize(fileBucket, pParameterVo);
			case "deleteobject":
				return deleteObject(fileBucket, pParameterVo, bAzure);
			case "garbageclean":
				return garbageClean(fileBucket, pParameterVo);
			default:
				break;
			}
		}
		throw new IllegalArgumentException("unknown mode \"" + pParameterVo.getMode() + "\" for command " + pParameterVo.getCommand());
	}

	// ----------------------------------------------------------------------------------------
	// eachupload
	// ----------------------------------------------------------------------------------------

	/** "[OK]objectKey|fileSize" of the pending upload of the guid, or "[OK]" when there is none. */
	private static String getUploadObjectInfo(File pBucket, ParameterVo pParameterVo) throws Exception {
		Properties propRecord = readRecord(getUploadFolder(pBucket, requireGuid(pParameterVo.getGuid())));
		if (propRecord == null) {
			return "[OK]";
		}
		return "[OK]" + propRecord.getProperty("objectKey", "") + "|" + propRecord.getProperty("fileSize", "-1");
	}

	/**
	 * "[OK]newObjectKey" built like the local file location of CommonUtils: the folder rule
	 * ("/yyyy/mm/dd" style, date tokens replaced, other names kept), then the guid (rule "GUID" or
	 * no rule) or the original name (any other rule) plus the original extension, made unique
	 * with the ex rule.
	 */
	private static String getNewObjectKey(File pBucket, ParameterVo pParameterVo) throws Exception {
		String strFolder = getFolderFromRule(pParameterVo.getUploadFolderNameRule());
		String strOriginalName = getBaseName(pParameterVo.getOriginalFileName());
		String strNameOnly = getNameOnly(strOriginalName);
		String strExtension = getExtension(strOriginalName);

		String strFileNameRule = pParameterVo.getUploadFileNameRule();
		if (isEmpty(strFileNameRule) || strFileNameRule.equalsIgnoreCase("GUID")) {
			strNameOnly = requireGuid(pParameterVo.getGuid());
		}
		if (strNameOnly.indexOf('/') > -1 || strNameOnly.indexOf('\\') > -1) {
			throw new IllegalArgumentException("the file name may not contain a path separator: " + strNameOnly);
		}
		return "[OK]" + makeUniqueKey(pBucket, strFolder, strNameOnly, strExtension, pParameterVo.getUploadFileNameRuleEx(), pParameterVo.getGuid());
	}

	/** "[OK]key" for the key a before-upload event chose, made unique with the ex rule. */
	private static String getObjectKeyForBeforeEvent(File pBucket, ParameterVo pParameterVo) throws Exception {
		String strKey = pParameterVo.getObjectKey();
		if (isEmpty(strKey)) {
			throw new IllegalArgumentException("the object key is empty");
		}
		int iSlash = strKey.lastIndexOf('/');
		String strFolder = strKey.substring(0, iSlash + 1);
		String strName = strKey.substring(iSlash + 1);
		if (strName.length() == 0) {
			throw new IllegalArgumentException("the object key has no file name: " + strKey);
		}
		return "[OK]" + makeUniqueKey(pBucket, strFolder, getNameOnly(strName), getExtension(strName), pParameterVo.getUploadFileNameRuleEx(), pParameterVo.getGuid());
	}

	/** Records guid, key, original name and size; a new prepare for a guid drops its old upload. */
	private static String prepareUpload(File pBucket, ParameterVo pParameterVo) throws Exception {
		String strGuid = requireGuid(pParameterVo.getGuid());
		String strKey = pParameterVo.getObjectKey();
		getObjectFile(pBucket, strKey);

		Properties propRecord = new Properties();
		propRecord.setProperty("guid", strGuid);
		propRecord.setProperty("objectKey", strKey);
		propRecord.setProperty("originalFileName", pParameterVo.getOriginalFileName() == null ? "" : pParameterVo.getOriginalFileName());
		propRecord.setProperty("fileSize", Long.toString(pParameterVo.getFileSize()));

		File fileTemp = newTempFile(pBucket);
		try (OutputStream osRecord = new FileOutputStream(fileTemp)) {
			propRecord.store(osRecord, "pending upload (kcloud stand-in)");
		} catch (IOException ex) {
			fileTemp.delete();
			throw ex;
		}
		File fileUpload = getUploadFolder(pBucket, strGuid);
		dropUpload(pBucket, fileUpload);
		moveIntoPlace(fileTemp, new File(fileUpload, RECORD_FILE));
		return "[OK]";
	}

	/** Stores one part, read from the stream to its end, under its offset. */
	private static String uploadPart(File pBucket, ParameterVo pParameterVo, boolean pAzure) throws Exception {
		InputStream isUpload = requireStream(pParameterVo);
		long lOffset = pParameterVo.getPartOffset();
		if (lOffset < 0L) {
			throw new IllegalArgumentException("the part offset is negative: " + lOffset);
		}
		String strKey = pParameterVo.getObjectKey();
		getObjectFile(pBucket, strKey);
		String strNormalKey = normalizeKey(strKey);

		File filePartFolder = null;
		if (pAzure) {
			filePartFolder = getBlockFolder(pBucket, strNormalKey);
		} else {
			String strGuid = requireGuid(pParameterVo.getGuid());
			filePartFolder = getUploadFolder(pBucket, strGuid);
			Properties propRecord = readRecord(filePartFolder);
			if (propRecord == null) {
				throw new IllegalArgumentException("no pending upload for guid " + strGuid + " (prepare was not called or the upload has ended)");
			}
			if (!normalizeKey(propRecord.getProperty("objectKey")).equals(strNormalKey)) {
				throw new IllegalArgumentException("the object key " + strKey + " is not the one prepared for guid " + strGuid + ": " + propRecord.getProperty("objectKey"));
			}
		}
		makeFolder(filePartFolder);
		File fileTemp = writeStreamToTemp(pBucket, isUpload);
		moveIntoPlace(fileTemp, new File(filePartFolder, getPartName(lOffset)));
		return "[OK]";
	}

	/** Stores a whole object, read from the stream to its end. */
	private static String uploadSingle(File pBucket, ParameterVo pParameterVo) throws Exception {
		InputStream isUpload = requireStream(pParameterVo);
		File fileObject = getObjectFile(pBucket, pParameterVo.getObjectKey());
		File fileTemp = writeStreamToTemp(pBucket, isUpload);
		moveIntoPlace(fileTemp, fileObject);
		return "[OK]";
	}

	/**
	 * Joins the parts in offset order into the object. s3/s3v2: the parts of the guid, answer
	 * "[OK]objectKey|originalFileName". azure: the listed parts (zero-padded offsets) of the
	 * object key, answer "[OK]".
	 */
	private static String endUpload(File pBucket, ParameterVo pParameterVo, boolean pAzure) throws Exception {
		if (pAzure) {
			String strKey = pParameterVo.getObjectKey();
			File fileObject = getObjectFile(pBucket, strKey);
			String strNormalKey = normalizeKey(strKey);
			ArrayList<String> alPartList = pParameterVo.getPartList();
			if (alPartList == null) {
				throw new IllegalArgumentException("no part list was given");
			}
			File fileBlocks = getBlockFolder(pBucket, strNormalKey);
			TreeMap<Long, File> tmParts = new TreeMap<Long, File>();
			for (String strPartId : alPartList) {
				String strId = trimToEmpty(strPartId);
				if (strId.length() == 0 || !strId.matches("[0-9]+")) {
					throw new IllegalArgumentException("invalid part id: " + strPartId);
				}
				long lOffset = Long.parseLong(strId);
				File filePart = new File(fileBlocks, getPartName(lOffset));
				if (!filePart.isFile()) {
					throw new IllegalArgumentException("part " + strPartId + " of " + strKey + " was not uploaded");
				}
				tmParts.put(Long.valueOf(lOffset), filePart);
			}
			joinParts(pBucket, tmParts, -1L, fileObject);
			deleteTree(fileBlocks);
			dropRecordsOfKey(pBucket, strNormalKey);
			return "[OK]";
		}

		String strGuid = requireGuid(pParameterVo.getGuid());
		File fileUpload = getUploadFolder(pBucket, strGuid);
		Properties propRecord = readRecord(fileUpload);
		if (propRecord == null) {
			throw new IllegalArgumentException("no pending upload for guid " + strGuid);
		}
		String strKey = propRecord.getProperty("objectKey", "");
		File fileObject = getObjectFile(pBucket, strKey);

		TreeMap<Long, File> tmParts = new TreeMap<Long, File>();
		File[] arrFile = fileUpload.listFiles();
		if (arrFile != null) {
			for (File filePart : arrFile) {
				String strName = filePart.getName();
				if (strName.endsWith(PART_SUFFIX) && strName.substring(0, strName.length() - PART_SUFFIX.length()).matches("[0-9]{20}")) {
					tmParts.put(Long.valueOf(strName.substring(0, 20)), filePart);
				}
			}
		}
		long lFileSize = -1L;
		try {
			lFileSize = Long.parseLong(propRecord.getProperty("fileSize", "-1"));
		} catch (NumberFormatException ex) {
			lFileSize = -1L;
		}
		joinParts(pBucket, tmParts, lFileSize, fileObject);
		deleteTree(fileUpload);
		return "[OK]" + strKey + "|" + propRecord.getProperty("originalFileName", "");
	}

	/** "[OK]bytes" of a stored object. */
	private static String getObjectSize(File pBucket, ParameterVo pParameterVo) throws Exception {
		File fileObject = getObjectFile(pBucket, pParameterVo.getObjectKey());
		if (!fileObject.isFile()) {
			throw new IllegalArgumentException("no such object: " + pParameterVo.getObjectKey());
		}
		return "[OK]" + fileObject.length();
	}

	/**
	 * Deletes the object; a missing object is not an error. For azure the uncommitted parts and
	 * pending records of the key go too.
	 */
	private static String deleteObject(File pBucket, ParameterVo pParameterVo, boolean pAzure) throws Exception {
		String strKey = pParameterVo.getObjectKey();
		File fileObject = getObjectFile(pBucket, strKey);
		if (fileObject.isFile() && !fileObject.delete() && fileObject.exists()) {
			throw new IOException("cannot delete object " + strKey);
		}
		if (pAzure) {
			String strNormalKey = normalizeKey(strKey);
			deleteTree(getBlockFolder(pBucket, strNormalKey));
			dropRecordsOfKey(pBucket, strNormalKey);
		}
		return "[OK]";
	}

	/** Drops pending uploads (and stray temp files) untouched for the given number of days. */
	private static String garbageClean(File pBucket, ParameterVo pParameterVo) throws Exception {
		int iDays = pParameterVo.getGarbageCleanDay();
		if (iDays < 0) {
			throw new IllegalArgumentException("the garbage clean day count is negative: " + iDays);
		}
		File[] arrChild = new File(pBucket, STATE_FOLDER).listFiles();
		if (arrChild == null) {
			return "[OK]";
		}
		long lCutoff = System.currentTimeMillis() - iDays * DAY_MILLIS;
		for (File fileChild : arrChild) {
			String strName = fileChild.getName();
			if (strName.startsWith("u-")) {
				long lLastUse = getLastModified(fileChild);
				Properties propRecord = readRecord(fileChild);
				String strNormalKey = propRecord == null ? null : normalizeKeyOrNull(propRecord.getProperty("objectKey"));
				if (strNormalKey != null) {
					lLastUse = Math.max(lLastUse, getLastModified(getBlockFolder(pBucket, strNormalKey)));
				}
				if (lLastUse < lCutoff) {
					dropUpload(pBucket, fileChild);
				}
			} else if (strName.startsWith("b-")) {
				if (getLastModified(fileChild) < lCutoff) {
					deleteTree(fileChild);
				}
			} else if (strName.equals("tmp")) {
				File[] arrTemp = fileChild.listFiles();
				if (arrTemp != null) {
					for (File fileTemp : arrTemp) {
						if (fileTemp.lastModified() < lCutoff) {
							deleteTree(fileTemp);
						}
					}
				}
			}
		}
		return "[OK]";
	}

	// ----------------------------------------------------------------------------------------
	// eachdownload
	// ----------------------------------------------------------------------------------------

	/** "[OK]true|size" for a stored object, "[OK]false|0" otherwise. */
	private static String getDownloadObjectInfo(File pBucket, ParameterVo pParameterVo) throws Exception {
		File fileObject = getObjectFile(pBucket, pParameterVo.getDownloadObjectKey());
		if (fileObject.isFile()) {
			return "[OK]true|" + fileObject.length();
		}
		return "[OK]false|0";
	}

	/**
	 * "[OK]totalSize" and an open BufferedInputStream. s3/s3v2: positioned at startOffset and
	 * ending after endOffset (inclusive, as in an HTTP Range; empty or "-1" means to the end).
	 * azure: the whole object from 0, the callers skip to the offset themselves.
	 */
	private static String getObjectInputStream(File pBucket, ParameterVo pParameterVo, boolean pAzure, HashMap<String, Object> pResult) throws Exception {
		String strKey = pParameterVo.getDownloadObjectKey();
		File fileObject = getObjectFile(pBucket, strKey);
		if (!fileObject.isFile()) {
			throw new IllegalArgumentException("no such object: " + strKey);
		}
		long lSize = fileObject.length();
		long lStart = 0L;
		long lEnd = lSize - 1L;
		if (!pAzure) {
			String strStart = trimToEmpty(pParameterVo.getStartOffset());
			String strEnd = trimToEmpty(pParameterVo.getEndOffset());
			if (strStart.length() > 0) {
				lStart = Long.parseLong(strStart);
			}
			if (lStart < 0L || lStart > lSize) {
				throw new IllegalArgumentException("start offset " + lStart + " is outside the object of " + lSize + " bytes");
			}
			if (strEnd.length() > 0 && !strEnd.equals("-1")) {
				long lRequestedEnd = Long.parseLong(strEnd);
				if (lRequestedEnd < lStart) {
					throw new IllegalArgumentException("end offset " + lRequestedEnd + " is before the start offset " + lStart);
				}
				lEnd = Math.min(lRequestedEnd, lSize - 1L);
			}
		}

		FileInputStream fisObject = new FileInputStream(fileObject);
		try {
			fisObject.getChannel().position(lStart);
		} catch (IOException ex) {
			fisObject.close();
			throw ex;
		}
		pResult.put("objectInputStream", new BufferedInputStream(new RangeInputStream(fisObject, lEnd - lStart + 1L)));
		return "[OK]" + lSize;
	}

	// ----------------------------------------------------------------------------------------
	// db.init
	// ----------------------------------------------------------------------------------------

	/** Opens and closes one JDBC connection to check the settings; no schema is made. */
	private static String databaseInit(ParameterVo pParameterVo) throws Exception {
		String strUrl = pParameterVo.getDatabaseUrl();
		if (isEmpty(strUrl)) {
			throw new IllegalArgumentException("the database url is empty (database type " + pParameterVo.getDatabaseType() + ")");
		}
		Properties propLogin = new Properties();
		if (pParameterVo.getDatabaseUserName() != null) {
			propLogin.setProperty("user", pParameterVo.getDatabaseUserName());
		}
		if (pParameterVo.getDatabasePassword() != null) {
			propLogin.setProperty("password", pParameterVo.getDatabasePassword());
		}
		try (Connection conDatabase = DriverManager.getConnection(strUrl, propLogin)) {
			if (conDatabase == null) {
				throw new IllegalArgumentException("no JDBC driver accepts the url (database type " + pParameterVo.getDatabaseType() + ")");
			}
		}
		return "[OK]";
	}

	// ----------------------------------------------------------------------------------------
	// Keys and folders
	// ----------------------------------------------------------------------------------------

	/** The bucket folder under the end point; the end point must be an existing local folder. */
	private static File getBucketFolder(ParameterVo pParameterVo) throws Exception {
		String strEndPoint = pParameterVo.getEndPoint();
		if (isEmpty(strEndPoint)) {
			throw new IllegalArgumentException("the end point is empty");
		}
		File fileEndPoint = new File(strEndPoint);
		if (!fileEndPoint.isDirectory()) {
			throw new IllegalArgumentException("the end point is not an existing local folder: " + strEndPoint);
		}
		String strBucket = pParameterVo.getBucketName();
		if (isEmpty(strBucket) || strBucket.indexOf('/') > -1 || strBucket.indexOf('\\') > -1 || strBucket.indexOf('\0') > -1
				|| strBucket.trim().matches("\\.*")) {
			throw new IllegalArgumentException("invalid bucket name: " + strBucket);
		}
		File fileBucket = new File(fileEndPoint, strBucket);
		if (fileBucket.exists() && !fileBucket.isDirectory()) {
			throw new IllegalArgumentException("the bucket is not a folder: " + fileBucket.getPath());
		}
		return fileBucket.getCanonicalFile();
	}

	/**
	 * The key with empty segments dropped ("/a//b" gives "a/b"). Rejects empty keys, null
	 * characters, segments made only of dots (split on "/" and "\") and the state folder.
	 */
	private static String normalizeKey(String pKey) {
		if (isEmpty(pKey)) {
			throw new IllegalArgumentException("the object key is empty");
		}
		if (pKey.indexOf('\0') > -1) {
			throw new IllegalArgumentException("the object key contains a null character");
		}
		String[] arrSegment = pKey.split("[/\\\\]", -1);
		for (int i = 0; i < arrSegment.length; i++) {
			if (arrSegment[i].length() > 0 && arrSegment[i].trim().matches("\\.+")) {
				throw new IllegalArgumentException("the object key may not hold a \".\" or \"..\" segment: " + pKey);
			}
		}
		StringBuilder sbKey = new StringBuilder();
		String[] arrPart = pKey.split("/");
		for (int i = 0; i < arrPart.length; i++) {
			if (arrPart[i].length() > 0) {
				if (sbKey.length() > 0) {
					sbKey.append('/');
				}
				sbKey.append(arrPart[i]);
			}
		}
		String strKey = sbKey.toString();
		if (strKey.length() == 0) {
			throw new IllegalArgumentException("the object key is empty: " + pKey);
		}
		if (strKey.equals(STATE_FOLDER) || strKey.startsWith(STATE_FOLDER + "/")) {
			throw new IllegalArgumentException("the object key uses the reserved folder " + STATE_FOLDER + ": " + pKey);
		}
		return strKey;
	}

	private static String normalizeKeyOrNull(String pKey) {
		try {
			return normalizeKey(pKey);
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	/** The file of an object key; the canonical path must stay inside the bucket. */
	private static File getObjectFile(File pBucket, String pKey) throws Exception {
		String strKey = normalizeKey(pKey);
		File fileObject = new File(pBucket, strKey.replace('/', File.separatorChar)).getCanonicalFile();
		String strBucket = pBucket.getPath() + File.separator;
		String strPath = fileObject.getPath();
		if (!strPath.startsWith(strBucket) || strPath.startsWith(strBucket + STATE_FOLDER + File.separator) || strPath.equals(strBucket + STATE_FOLDER)) {
			throw new IllegalArgumentException("the object key leads outside the bucket: " + pKey);
		}
		return fileObject;
	}

	private static File getUploadFolder(File pBucket, String pGuid) throws Exception {
		return new File(new File(pBucket, STATE_FOLDER), "u-" + getHash(pGuid));
	}

	private static File getBlockFolder(File pBucket, String pNormalKey) throws Exception {
		return new File(new File(pBucket, STATE_FOLDER), "b-" + getHash(pNormalKey));
	}

	private static String getPartName(long pOffset) {
		return String.format("%020d", Long.valueOf(pOffset)) + PART_SUFFIX;
	}

	/** Folder part of a key from a rule such as "/yyyy/mm/dd"; a rule with bad characters adds nothing. */
	private static String getFolderFromRule(String pRule) {
		if (isEmpty(pRule)) {
			return "";
		}
		if (pRule.matches(".*[:*?\"<>|\\x00].*")) {
			return "";
		}
		String[] arrCheck = pRule.split("[/\\\\]", -1);
		for (int i = 0; i < arrCheck.length; i++) {
			if (arrCheck[i].matches("\\s*\\.\\.[.\\s]*")) {
				return "";
			}
		}
		Date dtNow = new Date();
		StringBuilder sbFolder = new StringBuilder();
		String[] arrPart = pRule.split("/");
		for (int i = 0; i < arrPart.length; i++) {
			if (arrPart[i].length() == 0 || arrPart[i].equals(".")) {
				continue;
			}
			String strLower = arrPart[i].toLowerCase(Locale.ROOT);
			String strFormat = null;
			if (strLower.equals("yyyy")) {
				strFormat = "yyyy";
			} else if (strLower.equals("mm")) {
				strFormat = "MM";
			} else if (strLower.equals("dd")) {
				strFormat = "dd";
			} else if (strLower.equals("hh")) {
				strFormat = "HH";
			} else if (strLower.equals("mi")) {
				strFormat = "mm";
			} else if (strLower.equals("yyyymm")) {
				strFormat = "yyyyMM";
			} else if (strLower.equals("yyyymmdd")) {
				strFormat = "yyyyMMdd";
			} else if (strLower.equals("yyyymmddhh")) {
				strFormat = "yyyyMMddHH";
			} else if (strLower.equals("yyyymmddhhmi")) {
				strFormat = "yyyyMMddHHmm";
			}
			sbFolder.append(strFormat == null ? arrPart[i] : new SimpleDateFormat(strFormat, Locale.KOREA).format(dtNow)).append('/');
		}
		return sbFolder.toString();
	}

	/**
	 * pFolder + pNameOnly + pExtension, or, when that key is taken (an object or folder exists, or
	 * another guid's pending upload holds it) and an ex rule is set, the first free key with a
	 * suffix: rule "i" gives " (1)", " (2)"...; a rule holding "i" has every "i" replaced by the
	 * counter ("_i" gives "_1"); any other rule is appended once more per try. Without an ex rule
	 * the taken key is returned as it is (the upload overwrites).
	 */
	private static String makeUniqueKey(File pBucket, String pFolder, String pNameOnly, String pExtension, String pExRule, String pOwnGuid) throws Exception {
		if ((pNameOnly + pExtension).length() == 0) {
			throw new IllegalArgumentException("the file name is empty");
		}
		Set<String> setPending = getPendingKeys(pBucket, pOwnGuid);
		String strKey = pFolder + pNameOnly + pExtension;
		if (!isKeyTaken(pBucket, strKey, setPending) || isEmpty(pExRule)) {
			return strKey;
		}
		String strSuffix = "";
		int iTry = 0;
		while (isKeyTaken(pBucket, strKey, setPending)) {
			iTry++;
			if (iTry > MAX_SUFFIX_TRIES) {
				throw new IOException("no free object key found for " + pFolder + pNameOnly + pExtension);
			}
			if (pExRule.equals("i")) {
				strSuffix = " (" + iTry + ")";
			} else if (pExRule.indexOf('i') > -1) {
				strSuffix = pExRule.replace("i", Integer.toString(iTry));
			} else {
				strSuffix = strSuffix + pExRule;
			}
			strKey = pFolder + pNameOnly + strSuffix + pExtension;
		}
		return strKey;
	}

	private static boolean isKeyTaken(File pBucket, String pKey, Set<String> pPending) throws Exception {
		File fileObject = getObjectFile(pBucket, pKey);
		String strNormalKey = normalizeKey(pKey);
		return fileObject.exists() || pPending.contains(strNormalKey) || getBlockFolder(pBucket, strNormalKey).exists();
	}

	/** Normalized keys of the pending uploads, except the one of pOwnGuid. */
	private static Set<String> getPendingKeys(File pBucket, String pOwnGuid) throws Exception {
		Set<String> setKey = new HashSet<String>();
		File[] arrChild = new File(pBucket, STATE_FOLDER).listFiles();
		if (arrChild != null) {
			for (File fileChild : arrChild) {
				if (fileChild.getName().startsWith("u-")) {
					Properties propRecord = readRecord(fileChild);
					if (propRecord != null && !propRecord.getProperty("guid", "").equals(pOwnGuid)) {
						String strNormalKey = normalizeKeyOrNull(propRecord.getProperty("objectKey"));
						if (strNormalKey != null) {
							setKey.add(strNormalKey);
						}
					}
				}
			}
		}
		return setKey;
	}

	// ----------------------------------------------------------------------------------------
	// Pending upload state
	// ----------------------------------------------------------------------------------------

	private static Properties readRecord(File pUploadFolder) throws Exception {
		File fileRecord = new File(pUploadFolder, RECORD_FILE);
		if (!fileRecord.isFile()) {
			return null;
		}
		Properties propRecord = new Properties();
		try (InputStream isRecord = new FileInputStream(fileRecord)) {
			propRecord.load(isRecord);
		}
		return propRecord;
	}

	/** Removes an upload folder with its parts, and the azure parts of its recorded key. */
	private static void dropUpload(File pBucket, File pUploadFolder) throws Exception {
		Properties propRecord = readRecord(pUploadFolder);
		if (propRecord != null) {
			String strNormalKey = normalizeKeyOrNull(propRecord.getProperty("objectKey"));
			if (strNormalKey != null) {
				deleteTree(getBlockFolder(pBucket, strNormalKey));
			}
		}
		deleteTree(pUploadFolder);
	}

	private static void dropRecordsOfKey(File pBucket, String pNormalKey) throws Exception {
		File[] arrChild = new File(pBucket, STATE_FOLDER).listFiles();
		if (arrChild == null) {
			return;
		}
		for (File fileChild : arrChild) {
			if (fileChild.getName().startsWith("u-")) {
				Properties propRecord = readRecord(fileChild);
				if (propRecord != null && pNormalKey.equals(normalizeKeyOrNull(propRecord.getProperty("objectKey")))) {
					deleteTree(fileChild);
				}
			}
		}
	}

	/**
	 * Writes the parts, in offset order, each at its offset into a new object. Fails when a gap
	 * is left or when the size differs from pExpectedSize (unless it is negative).
	 */
	private static void joinParts(File pBucket, TreeMap<Long, File> pParts, long pExpectedSize, File pObject) throws Exception {
		File fileTemp = newTempFile(pBucket);
		boolean bDone = false;
		try {
			long lCovered = 0L;
			byte[] arrBuffer = new byte[BUFFER_SIZE];
			try (RandomAccessFile rafObject = new RandomAccessFile(fileTemp, "rw")) {
				for (Map.Entry<Long, File> entry : pParts.entrySet()) {
					long lOffset = entry.getKey().longValue();
					if (lOffset > lCovered) {
						throw new IOException("no part holds the bytes from offset " + lCovered + " (the next part starts at " + lOffset + ")");
					}
					rafObject.seek(lOffset);
					try (InputStream isPart = new FileInputStream(entry.getValue())) {
						int iRead = 0;
						while ((iRead = isPart.read(arrBuffer)) != -1) {
							rafObject.write(arrBuffer, 0, iRead);
						}
					}
					lCovered = Math.max(lCovered, rafObject.getFilePointer());
				}
			}
			if (pExpectedSize >= 0L && lCovered != pExpectedSize) {
				throw new IOException("the parts hold " + lCovered + " bytes but the prepared file size is " + pExpectedSize);
			}
			moveIntoPlace(fileTemp, pObject);
			bDone = true;
		} finally {
			if (!bDone) {
				fileTemp.delete();
			}
		}
	}

	private static File newTempFile(File pBucket) throws Exception {
		File fileTempFolder = new File(new File(pBucket, STATE_FOLDER), "tmp");
		makeFolder(fileTempFolder);
		return File.createTempFile("kcloud", ".tmp", fileTempFolder);
	}

	private static File writeStreamToTemp(File pBucket, InputStream pInput) throws Exception {
		File fileTemp = newTempFile(pBucket);
		boolean bDone = false;
		try (OutputStream osTemp = new FileOutputStream(fileTemp)) {
			byte[] arrBuffer = new byte[BUFFER_SIZE];
			int iRead = 0;
			while ((iRead = pInput.read(arrBuffer)) != -1) {
				osTemp.write(arrBuffer, 0, iRead);
			}
			bDone = true;
		} finally {
			if (!bDone) {
				fileTemp.delete();
			}
		}
		return fileTemp;
	}

	/** Renames the finished temp file over the target, so readers never see half a file. */
	private static void moveIntoPlace(File pSource, File pTarget) throws Exception {
		try {
			if (pTarget.isDirectory()) {
				throw new IOException("a folder is in the way of " + pTarget.getPath());
			}
			makeFolder(pTarget.getParentFile());
			try {
				Files.move(pSource.toPath(), pTarget.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException ex) {
				Files.move(pSource.toPath(), pTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			if (pSource.exists()) {
				pSource.delete();
			}
		}
	}

	private static void makeFolder(File pFolder) throws IOException {
		if (pFolder != null && !pFolder.isDirectory() && !pFolder.mkdirs() && !pFolder.isDirectory()) {
			throw new IOException("cannot create folder " + pFolder.getPath());
		}
	}

	private static void deleteTree(File pFile) throws IOException {
		if (!Files.isSymbolicLink(pFile.toPath()) && pFile.isDirectory()) {
			File[] arrChild = pFile.listFiles();
			if (arrChild != null) {
				for (File fileChild : arrChild) {
					deleteTree(fileChild);
				}
			}
		}
		if (!pFile.delete() && (pFile.exists() || Files.isSymbolicLink(pFile.toPath()))) {
			throw new IOException("cannot delete " + pFile.getPath());
		}
	}

	/** Newest modification time of a folder and its direct children; 0 when it is missing. */
	private static long getLastModified(File pFile) {
		long lLast = pFile.lastModified();
		File[] arrChild = pFile.listFiles();
		if (arrChild != null) {
			for (File fileChild : arrChild) {
				lLast = Math.max(lLast, fileChild.lastModified());
			}
		}
		return lLast;
	}

	// ----------------------------------------------------------------------------------------
	// Small helpers
	// ----------------------------------------------------------------------------------------

	private static String requireGuid(String pGuid) {
		if (isEmpty(pGuid)) {
			throw new IllegalArgumentException("the guid is empty");
		}
		return pGuid;
	}

	private static InputStream requireStream(ParameterVo pParameterVo) {
		if (pParameterVo.getUploadInputStream() == null) {
			throw new IllegalArgumentException("no upload stream was given");
		}
		return pParameterVo.getUploadInputStream();
	}

	/** File name after the last "/" or "\". */
	private static String getBaseName(String pFileName) {
		if (pFileName == null) {
			return "";
		}
		int iIndex = Math.max(pFileName.lastIndexOf('/'), pFileName.lastIndexOf('\\'));
		return pFileName.substring(iIndex + 1);
	}

	/** Name before the last dot ("a.tar.gz" gives "a.tar"). */
	private static String getNameOnly(String pFileName) {
		int iDot = pFileName.lastIndexOf('.');
		return iDot > -1 ? pFileName.substring(0, iDot) : pFileName;
	}

	/** Extension with its dot ("a.tar.gz" gives ".gz"), or "". */
	private static String getExtension(String pFileName) {
		int iDot = pFileName.lastIndexOf('.');
		return iDot > -1 ? pFileName.substring(iDot) : "";
	}

	private static String getHash(String pValue) throws Exception {
		byte[] arrDigest = MessageDigest.getInstance("SHA-256").digest(pValue.getBytes(StandardCharsets.UTF_8));
		StringBuilder sbHex = new StringBuilder();
		for (int i = 0; i < arrDigest.length; i++) {
			sbHex.append(String.format("%02x", Integer.valueOf(arrDigest[i] & 0xff)));
		}
		return sbHex.toString();
	}

	private static boolean isEmpty(String pValue) {
		return pValue == null || pValue.length() == 0;
	}

	private static String trimToEmpty(String pValue) {
		return pValue == null ? "" : pValue.trim();
	}

	private static String describe(Throwable pError) {
		if (pError instanceof IllegalArgumentException && pError.getMessage() != null) {
			return pError.getMessage();
		}
		return pError.toString();
	}

	/** Reads at most pLimit bytes of the wrapped stream. */
	private static final class RangeInputStream extends FilterInputStream {
		private long lRemaining;

		RangeInputStream(InputStream pInput, long pLimit) {
			super(pInput);
			this.lRemaining = Math.max(0L, pLimit);
		}

		@Override
		public int read() throws IOException {
			if (this.lRemaining <= 0L) {
				return -1;
			}
			int iByte = super.read();
			if (iByte >= 0) {
				this.lRemaining--;
			}
			return iByte;
		}

		@Override
		public int read(byte[] pBuffer, int pOffset, int pLength) throws IOException {
			if (pLength == 0) {
				return 0;
			}
			if (this.lRemaining <= 0L) {
				return -1;
			}
			int iRead = super.read(pBuffer, pOffset, (int) Math.min(pLength, this.lRemaining));
			if (iRead > 0) {
				this.lRemaining -= iRead;
			}
			return iRead;
		}

		@Override
		public long skip(long pCount) throws IOException {
			long lSkipped = super.skip(Math.min(Math.max(0L, pCount), this.lRemaining));
			if (lSkipped > 0L) {
				this.lRemaining -= lSkipped;
			}
			return lSkipped;
		}

		@Override
		public int available() throws IOException {
			return (int) Math.min(super.available(), this.lRemaining);
		}

		@Override
		public boolean markSupported() {
			return false;
		}

		@Override
		public synchronized void mark(int pLimit) {
		}

		@Override
		public synchronized void reset() throws IOException {
			throw new IOException("mark/reset is not supported");
		}
	}
}
