package com.galvilio.kupload.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/**
 * Content-versus-extension checks for files on local disk or NAS. The checks are those of
 * CloudFileExtensionDetector; only the bytes are read from the file itself.
 */
public class FileExtensionDetector extends CloudFileExtensionDetector {
	private boolean bNtlmUse = false;
	private NtlmPasswordAuthentication ntlmAuth = null;

	/**
	 * 1 means the content matches the extension and 0 a mismatch; see CloudFileExtensionDetector.
	 */
	public int checkFileExtension(String pFilePath, String pFileExtName, boolean pNtlmUse, NtlmPasswordAuthentication pNtlmAuth) {
		this.bNtlmUse = pNtlmUse;
		this.ntlmAuth = pNtlmAuth;
		return checkFileExtension(pFilePath, pFileExtName, null);
	}

	/**
	 * Reads up to length bytes at offset. With bMustRead true, a shorter read becomes null.
	 */
	byte[] FileToByteArray(String path, long offset, int length, boolean bMustRead, SettingVo settingVo) {
		byte[] fileBytes = new byte[length];
		int iReadTotal = 0;
		try {
			InputStream in = bNtlmUse ? new SmbFileInputStream(new SmbFile(path, ntlmAuth)) : new FileInputStream(path);
			try {
				in.skip(offset);
				int iRead = 0;
				while (iReadTotal < length && (iRead = in.read(fileBytes, iReadTotal, length - iReadTotal)) > 0) {
					iReadTotal += iRead;
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}

		if (iReadTotal != length && bMustRead) {
			return null;
		}
		return Arrays.copyOf(fileBytes, iReadTotal);
	}
}
