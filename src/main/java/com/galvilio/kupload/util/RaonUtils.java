/*
 * Static helpers for file names and keys. The three name parsers first drop any directory part by
 * cutting after whichever of '/' or '\\' comes last, so mixed separators work, and then split the
 * rest at its last dot. getFileNameByPath does only that first cut.
 */
package com.galvilio.kupload.util;

import java.util.UUID;

public class RaonUtils {
	/**
	 * Returns true for null, for a String equal to "", and for a zero-length String[]; anything
	 * else, including a blank string or an empty collection, gives false.
	 */
	public static boolean getNullOrEmpty(Object pObj) {
		if (pObj != null && (!(pObj instanceof String) || !pObj.equals("")) && (!(pObj instanceof String[]) || ((String[]) pObj).length != 0)) {
			return false;
		}
		return true;
	}
	
	public static String getFileExtension(String pFilePathOrName) {
		if (pFilePathOrName.indexOf("/") > -1 || pFilePathOrName.indexOf("\\") > -1) {
			int iIdxTemp1 = pFilePathOrName.lastIndexOf("/");
			int iIdxTemp2 = pFilePathOrName.lastIndexOf("\\");
			// The separator further to the right ends the directory, so "C:\\dir/a.tar.gz" keeps
			// "a.tar.gz".
			if (iIdxTemp1 > iIdxTemp2) {
				pFilePathOrName = pFilePathOrName.substring(iIdxTemp1 + 1);
			} else {
				pFilePathOrName = pFilePathOrName.substring(iIdxTemp2 + 1);
			}
		}
		String strFileExtension = "";
		// Splitting at the last dot gives "gz" for "a.tar.gz"; a name with no dot returns "".
		int iExtensionGubun = pFilePathOrName.lastIndexOf(".");
		if (iExtensionGubun > -1) {
			strFileExtension = pFilePathOrName.substring(iExtensionGubun + 1);
		}
		return strFileExtension;
    }
	
	public static String getFileExtensionEx(String pFilePathOrName) {
		if (pFilePathOrName.indexOf("/") > -1 || pFilePathOrName.indexOf("\\") > -1) {
			int iIdxTemp1 = pFilePathOrName.lastIndexOf("/");
			int iIdxTemp2 = pFilePathOrName.lastIndexOf("\\");
			if (iIdxTemp1 > iIdxTemp2) {
				pFilePathOrName = pFilePathOrName.substring(iIdxTemp1 + 1);
			} else {
				pFilePathOrName = pFilePathOrName.substring(iIdxTemp2 + 1);
			}
		}
		String strFileExtension = "";
		int iExtensionGubun = pFilePathOrName.lastIndexOf(".");
		if (iExtensionGubun > -1) {
			// Unlike getFileExtension, the dot is kept, so "a.tar.gz" gives ".gz".
			strFileExtension = pFilePathOrName.substring(iExtensionGubun);
		}
		return strFileExtension;
	}
	
	public static String getFileNameOnly(String pFileName) {
		if (pFileName.indexOf("/") > -1 || pFileName.indexOf("\\") > -1) {
			int iIdxTemp1 = pFileName.lastIndexOf("/");
			int iIdxTemp2 = pFileName.lastIndexOf("\\");
			if (iIdxTemp1 > iIdxTemp2) {
				pFileName = pFileName.substring(iIdxTemp1 + 1);
			} else {
				pFileName = pFileName.substring(iIdxTemp2 + 1);
			}
		}
		String strFileName = "";
		int iExtensionGubun = pFileName.lastIndexOf(".");
		// Only the last extension is cut, so "a.tar.gz" gives "a.tar", and ".profile" gives "".
		if (iExtensionGubun > -1) {
			strFileName = pFileName.substring(0, iExtensionGubun);
		} else {
			strFileName = pFileName;
		}
		return strFileName;
	}
	
	public static String generateUniqueKey(boolean pLower, boolean pRemoveDash) {
		String strGuid = UUID.randomUUID().toString();
		if (pRemoveDash) {
			// The 36-character UUID text has four dashes, so this leaves 32 hex digits;
			// UUID.toString is already lower case, so only upper case needs converting.
			strGuid = strGuid.replaceAll("\\-", "");
		}			
		if (!pLower) {
			strGuid = strGuid.toUpperCase();
		}
		return strGuid;
	}
	
	public static String getFileNameByPath(String pFilePath) {
		String strFileName = "";
		if (pFilePath.indexOf("/") > -1 || pFilePath.indexOf("\\") > -1) {
			int iIdxTemp1 = pFilePath.lastIndexOf("/");
			int iIdxTemp2 = pFilePath.lastIndexOf("\\");
			if (iIdxTemp1 > iIdxTemp2) {
				strFileName = pFilePath.substring(iIdxTemp1 + 1);
			} else {
				strFileName = pFilePath.substring(iIdxTemp2 + 1);
			}
		} else {
			strFileName = pFilePath;
		}
		return strFileName;
	}
	
}
