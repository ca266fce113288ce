/*
 * Receives one uploaded file or chunk whose body is hex text of encrypted bytes, optionally
 * wrapped in Base64, and writes the decrypted bytes to a local or SMB target. Run first validates
 * the request: the monitor key file, the chunk temp file or the html4 location with its
 * before-upload hook, and the path, name and directory checks. It then unwraps a session key with
 * an RSA private key taken from settings and streams the part through hex decoding and the block
 * cipher into the target, optionally buffering for decompression and feeding an HMAC. After
 * closing the streams it updates resume marker files. It then either finishes an html4 upload
 * (size and extension checks, response path, after-upload hook) or compares the chunk's HMAC with
 * the integrity value sent in the next multipart part.
 */
package com.galvilio.kupload.upload;

import com.dreamsecurity.jcaos.pkcs.PKCS8;
import com.dreamsecurity.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.dreamsecurity.jcaos.util.FileUtil;
import com.dreamsecurity.jcaos.util.encoders.Base64;
import com.dreamsecurity.jcaos.util.encoders.Hex;
import com.dreamsecurity.magiclinehub.MagicLineHubAPI;
import com.galvilio.kupload.RAONKHandler;
import com.galvilio.kupload.common.CustomError;
import com.galvilio.kupload.event.EventClass;
import org.apache.commons.codec.binary.Base64InputStream;
import com.galvilio.kupload.upload.multipartrequest.FilePart;
import com.galvilio.kupload.upload.multipartrequest.MultipartParser;
import com.galvilio.kupload.upload.multipartrequest.ParamPart;
import com.galvilio.kupload.upload.multipartrequest.Part;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.EventVo;
import com.galvilio.kupload.util.FileExtensionDetector;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;
import com.galvilio.kupload.util.RaonFileUtils;
import com.galvilio.kupload.util.RaonUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;
import jcifs.smb.SmbRandomAccessFile;

/**
 * Per-request worker: the constructor only stores its inputs, and Run does all reading, writing
 * and response building from them.
 */
public class UploadRequestForCustomEncrypt extends CommonUtils{
	private HttpServletRequest hsRequest = null;
	private HttpServletResponse hsResponse = null;
	private EventClass hsEvent = null;
	private SettingVo settingVo = null;
	/**
	 * String values under short keys such as k12 or k19, plus the parser objects stored under
	 * objPart and objParser; Run reads all of them from here.
	 */
	private HashMap<String, Object> hmParameter = null;

	public UploadRequestForCustomEncrypt(HttpServletRequest pRequest, HttpServletResponse pResponse, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter)
	{
		hsRequest = pRequest;
		hsResponse = pResponse;
		hsEvent = pEvent;
		settingVo = pSettingVo;
		hmParameter = pParameter;
	}
	/**
	 * Returns the full response text; every rejection returns "[FAIL]" plus an encrypted
	 * "code|message", and success returns "[OK]" alone for chunks or with encrypted file details
	 * for html4. Errors during key setup or resume-marker creation escape as exceptions.
	 */
	public String Run() throws Exception
	{
		String strPathChar = settingVo.getPathChar();
		boolean bNtlmUse = settingVo.getNtlmUse();
		NtlmPasswordAuthentication ntlmAuth = settingVo.getNtlmAuth();
		String strTempPath = settingVo.getTempPath();
		String strRuntimes = settingVo.getRuntimes();

		// The transfer key file is checked only when the runtime is not html5 and monitoring is
		// on; for example, temp "/tmp", path char "/", id "[basic]" and transfer "t1" give
		// "/tmp/[basic].t1/[basic].t1" plus the temp suffix.
		if (!strRuntimes.equals("html5"))
		{
			if (settingVo.getUseMonitor() == true)
			{
				String strServerId = settingVo.getMonitorServerId();
				if (RaonUtils.getNullOrEmpty(strServerId))
					strServerId = "[basic]";
	
				String strTransferId = (String) hmParameter.get("km00");
				String strValidKeyFolderPath = strTempPath + strPathChar + strServerId + "." + strTransferId;
				String strValidKeyFilePath = strValidKeyFolderPath + strPathChar + strServerId + "." + strTransferId + StaticVariables.strTempSuffix;
				File fileValidKeyFile = new File(strValidKeyFilePath);
				if (RaonFileUtils.getExist(fileValidKeyFile) == false)//유효키파일-미존재
				{
					logExec(hsEvent, settingVo, "ERROR", "The current transfer request is an invalid transfer request" + " - ServerId : " + strServerId + ", TrasnferId : " + strTransferId);
					hsResponse.addHeader("X-raon-err", "210|The current transfer request is an invalid transfer request");
					return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("210|The current transfer request is an invalid transfer request" + " - ServerId : " + strServerId, (String) hmParameter.get("secureMode"), true));
				}
			}
		}

		String k12_strGuid = (String) hmParameter.get("k12");
		String k23_strHtml4Flag = (String) hmParameter.get("k23");
		String k04_strCompressMode = (String) hmParameter.get("k04");
		boolean bCompressFlag = false;
		// Any non-empty k04 sets the flag, but only numeric values below 10 send bytes through the
		// memory buffer later; Integer.parseInt there throws on non-numeric text.
		if (!RaonUtils.getNullOrEmpty(k04_strCompressMode))
			bCompressFlag = true;

		String k19_strFileStartPos = (String) hmParameter.get("k19");
		long k19_lFileStartPos = 0;
		// The chunk's byte offset in the target defaults to 0; a non-numeric value throws
		// NumberFormatException out of Run.
		if (!RaonUtils.getNullOrEmpty(k19_strFileStartPos))
			k19_lFileStartPos = Long.parseLong(k19_strFileStartPos);

		logExec(hsEvent, settingVo, "INFO", "lFileStartPos : " + k19_lFileStartPos);

		String k27_strPartNumber = (String) hmParameter.get("k27");
		String k26_strFilePath = (String) hmParameter.get("k26");
		logExec(hsEvent, settingVo, "INFO", "strFilePath : " + k26_strFilePath);

		String strTempFolder = "";
		// An empty or "0" flag is the chunked path with a per-guid temp folder ending in the path
		// char; for other flags strTempFolder stays empty, so the temp file, rewrite and resume
		// names below are bare relative names.
		if (RaonUtils.getNullOrEmpty(k23_strHtml4Flag) || k23_strHtml4Flag.equals("0"))
		{
			strTempFolder = getTempFolder(hsEvent, settingVo, strTempPath, k12_strGuid) + strPathChar;
		}
		String strTempFilePath = strTempFolder + k12_strGuid + StaticVariables.strTempSuffix;

		String strNewFileLocation = "";
		CustomError objCustomError = null;
		String k14_strOriginalFileName = (String) hmParameter.get("k14");
		String k20_strFileIndex = (String) hmParameter.get("k20");
		String k21_strCustomValue = (String) hmParameter.get("k21");
		if (RaonUtils.getNullOrEmpty(k23_strHtml4Flag) || k23_strHtml4Flag.equals("0"))
		{
			//임시파일 존재유무체크
			if ((bNtlmUse && !(new SmbFile(strTempFilePath, ntlmAuth).exists()))
					|| (!bNtlmUse && !(new File(strTempFilePath).exists())))
			{
				logExec(hsEvent, settingVo, "ERROR", "Not found temp file on server" + " - strTempFilePath : " + strTempFilePath);
				return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon("029|Not found temp file on server", (String) hmParameter.get("secureMode"), true));
			}

			strNewFileLocation = k26_strFilePath;
		}
		else if (k23_strHtml4Flag.equals("1"))
		{
			// For html4 the location is resolved on the server; a result beginning with "error" is
			// split on "|" as "error|code|message", and parts 1 and 2 form the reply.
			strNewFileLocation = getFileLocationInfo(hsEvent, settingVo, hmParameter, hsRequest, true, k12_strGuid);
			if (RaonUtils.getNullOrEmpty(strNewFileLocation))
			{
				logExec(hsEvent, settingVo, "ERROR", "The file location is null or empty" + " - NewFileLocation : " + strNewFileLocation);
				return CommonUtils.getResponseString(hsRequest, null, "[FAIL]" + getEncryptStringCommon("005|The file location is null or empty", (String)hmParameter.get("secureMode"), true));
			}
			else if (strNewFileLocation.indexOf("error") == 0)
			{
				String[] ErrorInfo = strNewFileLocation.split("\\|");
				logExec(hsEvent, settingVo, "ERROR", "Error : " + ErrorInfo[2]);
				return CommonUtils.getResponseString(hsRequest, null, "[FAIL]" + getEncryptStringCommon(ErrorInfo[1] + "|" + ErrorInfo[2], (String)hmParameter.get("secureMode"), true));
			}

			logExec(hsEvent, settingVo, "INFO", "strNewFileLocation : " + strNewFileLocation);

			if(hsEvent != null)
			{
				// The original is kept so that the path is resolved again only when the hook
				// actually changed it.
				String strBeforeNewfilelocation = strNewFileLocation;
				// Separators are normalised to the platform character before the hook sees the
				// location.
				if(StaticVariables.strPathChar.equals("/"))
					strNewFileLocation = strNewFileLocation.replaceAll("\\\\", "/");
				else if (StaticVariables.strPathChar.equals("\\"))
					strNewFileLocation = getBackslashReplace(strNewFileLocation);

				try
				{
					if(k21_strCustomValue == null) k21_strCustomValue = "";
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

					hsEvent.beforeUploadEventExec(parameterVo);
					strNewFileLocation = parameterVo.getNewFileLocation();
					objCustomError = parameterVo.getCustomError();
				}
				catch(Exception ex)
				{
					logExec(hsEvent, settingVo, "ERROR", "beforeUploadEvent Exception : " + ex.toString());
					String sTempResponseText = "100|beforeUploadEvent Exception : " + ex.getMessage();
					return CommonUtils.getResponseString(hsRequest, null, "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), true));
				}

				// In Java source "\\\\" is two backslashes, so a location starting with a
				// UNC-style prefix keeps its backslashes, while any other has each single
				// backslash (the regex) turned into "/".
				if (strNewFileLocation.indexOf("\\\\") != 0)
					strNewFileLocation = strNewFileLocation.replaceAll("\\\\", "/");

				if (!strBeforeNewfilelocation.equals(strNewFileLocation))
				{
					strNewFileLocation = beforeUploadEventPathChange(settingVo, hmParameter, strNewFileLocation, true);
				}

				// A custom error set by the hook aborts before any file is opened or written.
				if(objCustomError != null)
				{
					String sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
					logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);
					sTempResponseText = "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), true);
					return CommonUtils.getResponseString(hsRequest, null, sTempResponseText);
				}
			}
		}//else if (k23_strHtml4Flag.equals("1")) {

		// Path, file name and allowed directory are checked in that order; each check returns
		// empty on success or the error text, which becomes the encrypted FAIL body.
		String strCheckFilePathReturnValue = checkFilePath(hsEvent, settingVo, strNewFileLocation);
		if (!RaonUtils.getNullOrEmpty(strCheckFilePathReturnValue)){
			return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(strCheckFilePathReturnValue, (String)hmParameter.get("secureMode"), true));
		}else{
			String strFileName = "";
			// The file name is taken from the final location, so a name changed by the hook is
			// also checked.
			if (bNtlmUse) {
				strFileName = (new SmbFile(strNewFileLocation, ntlmAuth)).getName();
			} else {
				strFileName = (new File(strNewFileLocation)).getName();
			}
			String strCheckFileNameReturnValue = checkUploadFileName(hsEvent, settingVo, strFileName);
			if (!RaonUtils.getNullOrEmpty(strCheckFileNameReturnValue)) {
				return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(strCheckFileNameReturnValue, (String) hmParameter.get("secureMode"), true));
			} else {
				String strAllowDirectoryPathCheckReturnValue = allowDirectoryPathCheck(hsEvent, settingVo, strNewFileLocation, "U");
				if (!RaonUtils.getNullOrEmpty(strAllowDirectoryPathCheckReturnValue))
					return CommonUtils.getResponseString(hsRequest, hmParameter, "[FAIL]" + getEncryptStringCommon(strAllowDirectoryPathCheckReturnValue, (String) hmParameter.get("secureMode"), true));
			}
		}

		FilePart filePart = (FilePart) hmParameter.get("objPart");
		boolean bRaonkEncoded = false;
		// Any non-empty RAONK-Encoded header means the hex text is itself Base64-encoded, and it
		// is unwrapped by Base64InputStream when the part is read.
		if (!RaonUtils.getNullOrEmpty(hsRequest.getHeader("RAONK-Encoded")))
		{
			logExec(hsEvent, settingVo, "INFO", "Header : RAONK-Encoded - " + hsRequest.getHeader("RAONK-Encoded"));
			bRaonkEncoded = true;
		}

		String k05_strResumeMode = (String) hmParameter.get("k05");
		String strResultMessage = "";
		boolean bIsCancel = false;
		boolean bIsCatch = false;

		Mac sha256_HMAC = null;
		// This 11-character prefix of the server version string is the HMAC key for every hash
		// below, including the re-inits, so all hashes compare with the same key; substring throws
		// if the string is shorter.
		String strSecret = StaticVariables.strServerVersion.substring(0, 11);

		String k50_strUseAppendUpload = (String) hmParameter.get("k50");

		String strCustomEncryptAlgorithm= "";
		String k54_strCipherKey = "";
		String strCustomEncryptKeyPath= "";
		String strCustomEncryptKeyString= "";
		String strPasswd = "";

		Cipher cipher = null;
		// The condition reduces to "k50 is not 1": only non-append uploads decrypt, and in append
		// mode cipher stays null and the loop writes hex-decoded bytes as they are.
		if (RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) || (!RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) && !k50_strUseAppendUpload.equals("1")))
		{
			strCustomEncryptAlgorithm = settingVo.getCustomEncryptAlgorithm();
			k54_strCipherKey = (String) hmParameter.get("k54");
			MagicLineHubAPI magiclinehub = new MagicLineHubAPI("DB");
			magiclinehub.init(settingVo.getCustomEncryptConfigRootPath(), settingVo.getCustomEncryptConfigPath());

			int keyLen = 16;
			int ivLen = 16;
			byte[] kmPri = null;

			strCustomEncryptKeyPath= settingVo.getCustomEncryptKeyPath();
			strCustomEncryptKeyString= settingVo.getCustomEncryptKeyString();
			// A key file path takes precedence over the key string; the string's bytes come from
			// the platform default charset.
			if (!RaonUtils.getNullOrEmpty(strCustomEncryptKeyPath))
			{
				kmPri = FileUtil.read(settingVo.getCustomEncryptKeyPath());
			}
			else if (!RaonUtils.getNullOrEmpty(strCustomEncryptKeyString))
			{
				kmPri = strCustomEncryptKeyString.getBytes();
			}

			strPasswd = settingVo.getCustomEncryptPassword();
			PKCS8PrivateKeyInfo priKey = null;
			//PKCS#8 Private키 복호화 - encrypted형식
			if (!RaonUtils.getNullOrEmpty(strPasswd))
			{
				PKCS8 pkcs8 = new PKCS8(strPasswd);
				priKey = pkcs8.decrypt(kmPri);
			}
			else
			{
				priKey = PKCS8PrivateKeyInfo.getInstance(kmPri);
			}

			// k54 is Base64 of an RSA-encrypted blob; the decrypted blob is ASCII hex where
			// characters 0-31 give the 16-byte key and 32-63 the 16-byte IV, e.g. 64 hex
			// characters yield 16 + 16 bytes.
			byte[] cipherKey = Base64.decode(k54_strCipherKey);
			cipher = Cipher.getInstance("RSA/ECB/PKCSV1_5Padding", "JCAOS");
			cipher.init(Cipher.DECRYPT_MODE, priKey.getPrivateKey());
			cipher.update(cipherKey);
			byte[] keyData = cipher.doFinal();

			String keyDataHex = new String(keyData);
			// substring throws if the decrypted text holds fewer than 64 hex characters.
			byte[] symKey = Hex.decode(keyDataHex.substring(0, keyLen*2));
			byte[] symIv = Hex.decode(keyDataHex.substring(keyLen*2, keyLen*2 + ivLen*2));

			SecretKey key = new SecretKeySpec(symKey, strCustomEncryptAlgorithm);
			IvParameterSpec iv = new IvParameterSpec(symIv);
			// The same variable now holds the symmetric CBC decryptor; the algorithm name comes
			// from settings and must accept a 16-byte key and IV, and PKCS5Padding makes doFinal
			// strip the padding.
			cipher = Cipher.getInstance(strCustomEncryptAlgorithm + "/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
		}

		String k03_strFileDateIntegrity = (String) hmParameter.get("k03");
		// The HMAC is used only when k03 is "1"; it covers the decrypted or decompressed bytes
		// written to the target, not the hex text received.
		if (!RaonUtils.getNullOrEmpty(k03_strFileDateIntegrity) && k03_strFileDateIntegrity.equals("1"))
		{
			sha256_HMAC = Mac.getInstance("HmacSHA256");
			SecretKeySpec secretKeySpecyIntegrity = new SecretKeySpec(strSecret.getBytes("UTF-8"), "HmacSHA256");
			sha256_HMAC.init(secretKeySpecyIntegrity);
		}
		String strHashMac = "";
		long lMultipartLength = 0;
		long lWriteMultipartLength = 0;
		SmbRandomAccessFile sraf = null;
		RandomAccessFile raf = null;

		SmbFileOutputStream sfos = null;
		FileOutputStream fos = null;

		Base64InputStream b64in = null;
		BufferedInputStream bin = null;
		BufferedOutputStream bout = null;

		SmbRandomAccessFile sraf_rewrite = null;
		RandomAccessFile raf_rewrite = null;
		FileOutputStream fos_rewrite = null;
		BufferedOutputStream bout_rewrite = null;

		// Append mode opens an appending stream; otherwise a read-write random access file is
		// used, seeking to the chunk offset only on the chunked path, so html4 writes start at
		// byte 0; "rw" does not truncate existing content.
		if (bNtlmUse) {
			SmbFile file = new SmbFile(strNewFileLocation, ntlmAuth);
			if (!RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) && k50_strUseAppendUpload.equals("1"))
			{
				sfos = new SmbFileOutputStream(file, true);
			}
			else
			{
				sraf = new SmbRandomAccessFile(file, "rw");
				if (RaonUtils.getNullOrEmpty(k23_strHtml4Flag) || k23_strHtml4Flag.equals("0"))
					sraf.seek(k19_lFileStartPos);
			}

			// A rewrite copy named "rewrite.<guid>.<offset>" in the temp folder, e.g.
			// "rewrite.g.1048576", receives the same bytes so it can be hashed again if the target
			// fails verification.
			if (sha256_HMAC != null && settingVo.getHashRealFileCheck() == true && settingVo.getHashFailFileReWrite() == true)
			{
				String strRewriteLocation = strTempFolder + "rewrite." + k12_strGuid + "." + Long.toString(k19_lFileStartPos);
				file = new SmbFile(strRewriteLocation, ntlmAuth);
				sraf_rewrite = new SmbRandomAccessFile(file, "rw");
			}

		} else {
			File file = new File(strNewFileLocation);
			if (!RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) && k50_strUseAppendUpload.equals("1"))
			{
				fos = new FileOutputStream(file, true);
			}
			else
			{
				raf = new RandomAccessFile(file, "rw");
				if (RaonUtils.getNullOrEmpty(k23_strHtml4Flag) || k23_strHtml4Flag.equals("0"))
					raf.seek(k19_lFileStartPos);

				// fos shares the random access file's descriptor, so writes through bout land at
				// the seeked position; on SMB, bout stays null and writes go straight to sraf or
				// sfos.
				fos = new FileOutputStream(raf.getFD());
			}
			bout = new BufferedOutputStream(fos);
			
			if (sha256_HMAC != null && settingVo.getHashRealFileCheck() == true && settingVo.getHashFailFileReWrite() == true)
			{
				String strRewriteLocation = strTempFolder + "rewrite." + k12_strGuid + "." + Long.toString(k19_lFileStartPos);
				file = new File(strRewriteLocation);
				raf_rewrite = new RandomAccessFile(file, "rw");
				fos_rewrite = new FileOutputStream(raf_rewrite.getFD());
				bout_rewrite = new BufferedOutputStream(fos_rewrite);
			}
		}
		
		// baos gathers the decrypted bytes only in compression mode, so the whole upload sits in
		// memory until it is decompressed.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[StaticVariables.iBufferSize];
		int iBufferLength = StaticVariables.iBufferSize;

		byte[] cipherBuffer = null;
		// Only a first allocation; each cipher.update call below replaces it with its own result
		// array.
		if (cipher != null)
			cipherBuffer = new byte[cipher.getOutputSize(iBufferLength)];

		try//get multipart file
		{
			if(bRaonkEncoded)
			{
				b64in = new Base64InputStream(filePart.getInputStream());
				bin = new BufferedInputStream(b64in);
			}
			else
				bin = new BufferedInputStream(filePart.getInputStream());
			int iReadBytes = 0;
			int iCipherBytes= 0;

			// Each pass reads an even count of hex characters and decodes it to half as many
			// bytes; with a buffer of 8, up to 7 characters are read, and an odd 7 is topped up to
			// 8, giving 4 bytes.
			iReadBytes = readEvenHexBytes(bin, buffer, iBufferLength);
			while(iReadBytes != -1)
			{
				if (!RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) && k50_strUseAppendUpload.equals("1"))
				{
					// Only the bytes read are copied, because Hex.decode takes a whole array; the
					// decoded result replaces buffer, which is why a full-size buffer is allocated
					// again before the next read.
					byte[] readBuffer = new byte[iReadBytes];
					System.arraycopy(buffer, 0, readBuffer, 0, iReadBytes);
					buffer = null;
					buffer = Hex.decode(readBuffer);
					iReadBytes = buffer.length;

					lMultipartLength += iReadBytes;
					if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10)
					{
						baos.write(buffer, 0, iReadBytes);
					}
					else
					{
						if (bNtlmUse) {
							sfos.write(buffer, 0, iReadBytes);
							if (sha256_HMAC != null && settingVo.getHashRealFileCheck() == true && settingVo.getHashFailFileReWrite() == true)
								sraf_rewrite.write(buffer, 0, iReadBytes);

						} else {
							bout.write(buffer, 0, iReadBytes);
							if (sha256_HMAC != null && settingVo.getHashRealFileCheck() == true && settingVo.getHashFailFileReWrite() == true)
								bout_rewrite.write(buffer, 0, iReadBytes);
						}
						if (sha256_HMAC != null)
							sha256_HMAC.update(buffer, 0, iReadBytes);
					}

					lWriteMultipartLength += iReadBytes;
					buffer = new byte[StaticVariables.iBufferSize];
				}
				else
				{
					byte[] readBuffer = new byte[iReadBytes];
					System.arraycopy(buffer, 0, readBuffer, 0, iReadBytes);

					cipherBuffer = null;
					// CBC update may return fewer bytes than it is given, or an empty array,
					// holding data back for the padding check; lengths and counters therefore
					// track decrypted output, not input.
					cipherBuffer = cipher.update(Hex.decode(readBuffer));
					iCipherBytes = cipherBuffer.length;

					lMultipartLength += iCipherBytes;
					// In compression mode nothing is written yet; otherwise each block goes to the
					// target, the rewrite copy when enabled, and the HMAC, in that order.
					if(bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10)
					{
						baos.write(cipherBuffer, 0, iCipherBytes);
					}
					else
					{
						if (bNtlmUse) {
							sraf.write(cipherBuffer, 0, iCipherBytes);
							if (sha256_HMAC != null && settingVo.getHashRealFileCheck() == true && settingVo.getHashFailFileReWrite() == true)
								sraf_rewrite.write(cipherBuffer, 0, iCipherBytes);

						} else {
							bout.write(cipherBuffer, 0, iCipherBytes);
							if (sha256_HMAC != null && settingVo.getHashRealFileCheck() == true && settingVo.getHashFailFileReWrite() == true)
								bout_rewrite.write(cipherBuffer, 0, iCipherBytes);

						}
						if (sha256_HMAC != null)
							sha256_HMAC.update(cipherBuffer, 0, iCipherBytes);
					}

					lWriteMultipartLength += iCipherBytes;
				}
				
				iReadBytes = readEvenHexBytes(bin, buffer, iBufferLength);
			}
			
			// Append uploads have no cipher, so there is no final block to flush.
			if (!RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) && k50_strUseAppendUpload.equals("1"))
			{
				//Do Nothing
			}
			else
			{
				cipherBuffer = null;
				// doFinal emits the held-back block without its padding; a padding failure is not
				// an IOException, so it lands in the generic catch and gives a 500 reply.
				cipherBuffer = cipher.doFinal();
				iCipherBytes = cipherBuffer.length;

				lMultipartLength += iCipherBytes;
				if(bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10)
				{
					baos.write(cipherBuffer, 0, iCipherBytes);
				}
				else
				{
					if (bNtlmUse) {
						sraf.write(cipherBuffer, 0, iCipherBytes);
						if (sha256_HMAC != null && settingVo.getHashRealFileCheck() == true && settingVo.getHashFailFileReWrite() == true)
							sraf_rewrite.write(cipherBuffer, 0, iCipherBytes);

					} else {
						bout.write(cipherBuffer, 0, iCipherBytes);
						// The final block is flushed here; for the other writes, closing bout in
						// finally also flushes.
						bout.flush();
						if (sha256_HMAC != null && settingVo.getHashRealFileCheck() == true && settingVo.getHashFailFileReWrite() == true)
						{
							bout_rewrite.write(cipherBuffer, 0, iCipherBytes);
							bout_rewrite.flush();
						}

					}
					if (sha256_HMAC != null)
						sha256_HMAC.update(cipherBuffer, 0, iCipherBytes);
				}

				lWriteMultipartLength += iCipherBytes;
			}

			// The whole buffered upload is decompressed at once and then written; lMultipartLength
			// is reset to the decompressed size so the on-disk re-hash reads the right span, while
			// lWriteMultipartLength keeps the pre-decompression count.
			if(bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10)
			{
				byte[] decompressBuffer = null;
				if (k04_strCompressMode.equals("1"))
				{
					decompressBuffer = decompressByteArrayInflate(hsEvent, settingVo, baos.toByteArray());
				}
				else if (k04_strCompressMode.equals("2"))
				{
					decompressBuffer = decompressByteArrayGZip(hsEvent, settingVo, baos.toByteArray());
				}
				else if (k04_strCompressMode.equals("3"))
				{
					decompressBuffer = decompressByteArrayZip(hsEvent, settingVo, baos.toByteArray());
				}

				int iDecompressBytes = decompressBuffer.length;
				lMultipartLength = iDecompressBytes;
				
				if (bNtlmUse) {
					sraf.write(decompressBuffer, 0, iDecompressBytes);
					if (sha256_HMAC != null && settingVo.getHashRealFileCheck() == true && settingVo.getHashFailFileReWrite() == true)
						sraf_rewrite.write(decompressBuffer, 0, iDecompressBytes);

				} else {
					bout.write(decompressBuffer, 0, iDecompressBytes);
					if (sha256_HMAC != null && settingVo.getHashRealFileCheck() == true && settingVo.getHashFailFileReWrite() == true)
						bout_rewrite.write(decompressBuffer, 0, iDecompressBytes);

				}
				
				if (sha256_HMAC != null)
					sha256_HMAC.update(decompressBuffer, 0, iDecompressBytes);

				decompressBuffer = null;
			}
		}
		catch(IOException ex){
			bIsCancel = true;
			bIsCatch = true;
			if (bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10)
			{
				System.gc();
			}
			logExec(hsEvent, settingVo, "ERROR", "Cancel - unexpected end of part");
			strResultMessage = "[FAIL]" + getEncryptStringCommon("777|Unexpected end of part", (String) hmParameter.get("secureMode"), true);
		}
		catch(Exception ex){
			logExec(hsEvent, settingVo, "ERROR", "Error : " + ex.toString());
			strResultMessage = "[FAIL]" + getEncryptStringCommon("500|" + ex.toString(), (String) hmParameter.get("secureMode"), true);
		}
		finally
		{
			// Streams are closed in the order they were opened: SMB closes the append stream or
			// random access file; local closes bout first so its buffer flushes into fos, and raf
			// exists only outside append mode.
			if (bNtlmUse) {
				if (!RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) && k50_strUseAppendUpload.equals("1"))
					sfos.close();
				else
					sraf.close();
				
				if (sha256_HMAC != null && settingVo.getHashRealFileCheck() == true && settingVo.getHashFailFileReWrite() == true)
					sraf_rewrite.close();
			} else {
				bout.close();
				fos.close();
				if (RaonUtils.getNullOrEmpty(k50_strUseAppendUpload) || !k50_strUseAppendUpload.equals("1"))
					raf.close();
				
				if (sha256_HMAC != null && settingVo.getHashRealFileCheck() == true && settingVo.getHashFailFileReWrite() == true)
				{
					bout_rewrite.close();
					fos_rewrite.close();
					raf_rewrite.close();
				}
			}
			
			if(bCompressFlag && Integer.parseInt(k04_strCompressMode) < 10)
			{
				baos.close();
				baos = null;
			}
			if (!bIsCancel) //주의 bIsCancel이 true일 경우 파일 업로드 취소로 판단하여 bin.close() 되지 않도록 한다.
				bin.close();
			if(bRaonkEncoded) b64in.close();
			buffer = null;
			cipherBuffer = null;

			// In resume mode "1", an existing marker is found by dropping the 7-character
			// "resume." prefix and splitting on "^", so "resume.3^4096" plus suffix gives part
			// "3"; a cancelled read replaces it, and a completed one deletes it.
			if(!RaonUtils.getNullOrEmpty(k05_strResumeMode) && k05_strResumeMode.equals("1")){
				int iIndex = -1;
				if (bNtlmUse) {
					SmbFile[] childFile = RaonFileUtils.getListFiles(new SmbFile(strTempFolder, ntlmAuth), "resume.");
					for (int i = 0; i < childFile.length; i++) {
						if (childFile[i].isFile()) {
							String strName = childFile[i].getName();
							strName = strName.substring(7);
							String[] spName = strName.split("\\^");
							if (spName[0].equals(k27_strPartNumber)) {
								iIndex = i;
								break;
							}
						}
					}

					if(bIsCatch)
					{
						if(iIndex != -1)
							childFile[iIndex].delete();
						// The new marker is an empty file whose name alone records the bytes
						// written in this request, e.g. "resume.3^2048" plus the resume suffix.
						SmbFile file = new SmbFile(strTempFolder + "resume." + k27_strPartNumber + "^" + lWriteMultipartLength + StaticVariables.strResumeTempSuffix, ntlmAuth);
						SmbRandomAccessFile raf_resume = null;
						try
						{
							raf_resume = new SmbRandomAccessFile(file, "rw");
							raf_resume.setLength(0);
						}
						catch(Exception ex)
						{
							// Failing to create the marker is rethrown, so the exception leaves
							// Run instead of returning strResultMessage.
							throw new Exception(ex.toString());
						}
						finally
						{
							if(raf_resume != null)
								raf_resume.close();
						}
					}
					else if(iIndex != -1)
					{
						childFile[iIndex].delete();
					}
				} else {
					File[] childFile = RaonFileUtils.getListFiles(new File(strTempFolder), "resume.");
					for (int i = 0; i < childFile.length; i++) {
						if (childFile[i].isFile()) {
							String strName = childFile[i].getName();
							strName = strName.substring(7);
							String[] spName = strName.split("\\^");
							if (spName[0].equals(k27_strPartNumber)) {
								iIndex = i;
								break;
							}
						}
					}

					if(bIsCatch)
					{
						if(iIndex != -1)
							childFile[iIndex].delete();
						File file = new File(strTempFolder + "resume." + k27_strPartNumber + "^" + lWriteMultipartLength + StaticVariables.strResumeTempSuffix);
						RandomAccessFile raf_resume = null;
						try
						{
							raf_resume = new RandomAccessFile(file, "rw");
							raf_resume.setLength(0);
						}
						catch(Exception ex)
						{
							throw new Exception(ex.toString());
						}
						finally
						{
							if(raf_resume != null)
								raf_resume.close();
						}
					}
					else if(iIndex != -1)
					{
						childFile[iIndex].delete();
					}
				}
			}
		}

		// An empty message here means streaming finished without an error reply.
		if (RaonUtils.getNullOrEmpty(strResultMessage)) {
			if (!RaonUtils.getNullOrEmpty(k23_strHtml4Flag) && !k23_strHtml4Flag.equals("0")) {
				if (k23_strHtml4Flag.equals("1")) {
					String k24_strAllowedZeroFileSize = (String) hmParameter.get("k24");
					// When k24 is "0", a zero-byte result is deleted and rejected with 019.
					if (!RaonUtils.getNullOrEmpty(k24_strAllowedZeroFileSize) && k24_strAllowedZeroFileSize.equals("0") &&
							((bNtlmUse && RaonFileUtils.getSize(new SmbFile(strNewFileLocation, ntlmAuth)) == 0) ||
									(!bNtlmUse && RaonFileUtils.getSize(new File(strNewFileLocation)) == 0)))
					{
						if (bNtlmUse)
							RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
						else
							RaonFileUtils.execDelete(new File(strNewFileLocation));

						logExec(hsEvent, settingVo, "ERROR", "0 byte files can not be transferred");
						return CommonUtils.getResponseString(hsRequest, null, "[FAIL]" + getEncryptStringCommon("019|0 byte files can not be transferred", (String) hmParameter.get("secureMode"), true));
					}

					// The k40 limit is compared with the size of the final written file, so a
					// decompressed file is measured after decompression.
					String k40_strHtml4LimitFileSize = (String) hmParameter.get("k40");
					if (!RaonUtils.getNullOrEmpty(k40_strHtml4LimitFileSize) && ((bNtlmUse &&
							RaonFileUtils.getSize(new SmbFile(strNewFileLocation, ntlmAuth)) > Long.parseLong(k40_strHtml4LimitFileSize)) ||
							(!bNtlmUse && RaonFileUtils.getSize(new File(strNewFileLocation)) > Long.parseLong(k40_strHtml4LimitFileSize)))) {
						if (bNtlmUse)
							RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
						else
							RaonFileUtils.execDelete(new File(strNewFileLocation));

						logExec(hsEvent, settingVo, "ERROR", "Files larger than " + k40_strHtml4LimitFileSize + " can not be uploaded");
						return CommonUtils.getResponseString(hsRequest, null, "[FAIL]" + getEncryptStringCommon("020|Files larger than " + k40_strHtml4LimitFileSize + " can not be uploaded", (String) hmParameter.get("secureMode"), true));
					}

					String k29_strFileExtensionDetector = (String) hmParameter.get("k29");
					if (!RaonUtils.getNullOrEmpty(k29_strFileExtensionDetector)) {
						// A 0 from the detector means content and extension disagree, so the file
						// is deleted and 021 is returned.
						if (new FileExtensionDetector().
								checkFileExtension(strNewFileLocation, "", bNtlmUse, ntlmAuth) == 0) {
							if (bNtlmUse) {
								RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
							} else {
								RaonFileUtils.execDelete(new File(strNewFileLocation));
							}
							logExec(hsEvent, settingVo, "ERROR", "This file is an extension of falsification has been detected");
							return CommonUtils.getResponseString(hsRequest, null, "[FAIL]" + getEncryptStringCommon("021|This file is an extension of falsification has been detected", (String) hmParameter.get("secureMode"), true));
						}
					}

					String k41_strHtml4LimitTotalFileSize = (String) hmParameter.get("k41");
					String k42_strHtml4PreTotalFileSize = (String) hmParameter.get("k42");
					// The file's size plus the earlier total (k42) must not pass k41; for example
					// 300 + 800 = 1100 > 1000 deletes the file and returns 022.
					if (!RaonUtils.getNullOrEmpty(k41_strHtml4LimitTotalFileSize) && !RaonUtils.getNullOrEmpty(k42_strHtml4PreTotalFileSize) && ((bNtlmUse
							&& (RaonFileUtils.getSize(new SmbFile(strNewFileLocation, ntlmAuth)) + Long.parseLong(k42_strHtml4PreTotalFileSize)) > Long.parseLong(k41_strHtml4LimitTotalFileSize))
							|| (!bNtlmUse && (RaonFileUtils.getSize(new File(strNewFileLocation)) + Long.parseLong(k42_strHtml4PreTotalFileSize)) > Long.parseLong(k41_strHtml4LimitTotalFileSize)))) {
						if (bNtlmUse) {
							RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
						} else {
							RaonFileUtils.execDelete(new File(strNewFileLocation));
						}
						logExec(hsEvent, settingVo, "ERROR", "Total Files larger than " + k41_strHtml4LimitTotalFileSize + " can not be uploaded");
						return CommonUtils.getResponseString(hsRequest, null, "[FAIL]" + getEncryptStringCommon("022|Total Files larger than " + k41_strHtml4LimitTotalFileSize + " can not be uploaded", (String) hmParameter.get("secureMode"), true));
					}
					logExec(hsEvent, settingVo, "INFO", "End Start");
					logExec(hsEvent, settingVo, "INFO", "strNewFileLocation : " + strNewFileLocation);

					String strPhysicalPath = settingVo.getPhysicalPath();
					String strVirtualPath = settingVo.getVirtualPath();
					objCustomError = null;
					String strResponseFileServerPath = "";
					String sTempResponseText = "";
					// A physical path setting reports the server location unchanged; a virtual
					// path setting maps it back to a URL path instead.
					if (!RaonUtils.getNullOrEmpty(strPhysicalPath)) {
						logExec(hsEvent, settingVo, "INFO", "PhysicalPath Upload");
						strResponseFileServerPath = strNewFileLocation;
						logExec(hsEvent, settingVo, "INFO", "responseFileServerPath : " + strResponseFileServerPath);
					} else if (!RaonUtils.getNullOrEmpty(strVirtualPath)) {
						logExec(hsEvent, settingVo, "INFO", "VirtualPath Upload");
						if (strVirtualPath.endsWith("/"))
							strVirtualPath = strVirtualPath.substring(0, strVirtualPath.length() - 1);

						String strRealVirtualPath = hsRequest.getSession().getServletContext().getRealPath(strVirtualPath);
						strRealVirtualPath = strRealVirtualPath.replaceAll("\\\\", "/");
						strResponseFileServerPath = strNewFileLocation.replaceAll("\\\\", "/");
						strResponseFileServerPath = strVirtualPath + strResponseFileServerPath.replace(strRealVirtualPath, "");
						logExec(hsEvent, settingVo, "INFO", "responseFileServerPath : " + strResponseFileServerPath);
						String strContextPath = settingVo.getContextPath();
						String strMakeContextpath = "";

						//ContextPath처리
						if (!strContextPath.equals("")) {
							logExec(hsEvent, settingVo, "INFO", "responseFileServerPath(Context Path-Y-Pre) : " + strResponseFileServerPath);
							if (strContextPath.indexOf("/") == 0) {
								strMakeContextpath = strContextPath;
							} else {
								strMakeContextpath = "/" + strContextPath;
							}

							if (strContextPath.lastIndexOf("/") != strContextPath.length() - 1) {
								strMakeContextpath = strMakeContextpath + "/";
							}

							strResponseFileServerPath = strMakeContextpath + strResponseFileServerPath.substring(1, strResponseFileServerPath.length());
							logExec(hsEvent, settingVo, "INFO", "responseFileServerPath(Context Path-Y-After) : " + strResponseFileServerPath);
						} else {
							logExec(hsEvent, settingVo, "INFO", "responseFileServerPath(Context Path-N-After) : " + strResponseFileServerPath);
						}
					}

					String strResponseCustomValue = "";
					String k06_strHashExtract = (String) hmParameter.get("k06");
					String strHashValue = "";
					// When k06 is non-empty and not "0", a hash sent in k25 is used as is;
					// otherwise one is computed from the written file using the k06 mode.
					if (!RaonUtils.getNullOrEmpty(k06_strHashExtract) && !k06_strHashExtract.equals("0"))
					{
						strHashValue = (String) hmParameter.get("k25");
						if(RaonUtils.getNullOrEmpty(strHashValue))
							strHashValue = CommonUtils.hashValueExtract(hsEvent, settingVo, strNewFileLocation, k06_strHashExtract, "");
					}

					if (hsEvent != null) {
						try
						{
							if(k21_strCustomValue == null) k21_strCustomValue = "";

							EventVo parameterVo = new EventVo();
							parameterVo.setUpload(settingVo.getUpload());
							parameterVo.setRequest(hsRequest);
							parameterVo.setResponse(hsResponse);
							parameterVo.setNewFileLocation(strNewFileLocation);
							parameterVo.setResponseFileServerPath(strResponseFileServerPath);
							parameterVo.setCustomValue(k21_strCustomValue);
							parameterVo.setFileIndex(k20_strFileIndex);
							parameterVo.setCustomObject(settingVo.getCustomObject());
							parameterVo.setOriginalFileName(k14_strOriginalFileName);
							parameterVo.setGuid(k12_strGuid);
							parameterVo.setHashValue(strHashValue);
							// The after-upload hook can replace the response path, ask for path
							// encryption, and set a custom value or a custom error.
							hsEvent.afterUploadEventExec(parameterVo);
							strResponseFileServerPath = parameterVo.getResponseFileServerPath();

							boolean bPathEncrypt = parameterVo.getPathEncrypt();
							// The file name is taken after whichever separator comes last, e.g.
							// "/up/a.txt" gives "a.txt", and the reply becomes the encrypted full
							// path + "/a.txt|"; with no separator the name is empty.
							if (bPathEncrypt == true)
							{
								String strResponseFileName = "";
								int iTempIndex1 = strResponseFileServerPath.lastIndexOf("/");
								int iTempIndex2 = strResponseFileServerPath.lastIndexOf("\\");
								if (iTempIndex1 != -1 && iTempIndex1 > iTempIndex2)
									strResponseFileName = strResponseFileServerPath.substring(iTempIndex1 + 1);
								else if (iTempIndex2 != -1 && iTempIndex2 > iTempIndex1)
									strResponseFileName = strResponseFileServerPath.substring(iTempIndex2 + 1);

								strResponseFileServerPath = RAONKHandler.getEncryptString(strResponseFileServerPath) + "/" + strResponseFileName + "|";
							}
							strResponseCustomValue = parameterVo.getResponseCustomValue();
							objCustomError = parameterVo.getCustomError();
						}
						catch(Exception ex)
						{
							logExec(hsEvent, settingVo, "ERROR", "afterUploadEvent Exception : " + ex.toString());
							sTempResponseText = "100|afterUploadEvent Exception : " + ex.getMessage();
							return CommonUtils.getResponseString(hsRequest, null, "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String)hmParameter.get("secureMode"), true));
						}
					}

					if (objCustomError != null) {
						sTempResponseText = objCustomError.getErrorCode() + "|" + objCustomError.getErrorMessage();
						logExec(hsEvent, settingVo, "ERROR", "Custom Error : " + sTempResponseText);
						strResultMessage = "[FAIL]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), true);
					} else {
						// The success body is "name:path", the custom value and the file size,
						// split by form-feed separators, with "hash::" in front when a hash was
						// extracted.
						sTempResponseText = k14_strOriginalFileName + ":";
						sTempResponseText += strResponseFileServerPath + StaticVariables.strFormfeed;
						sTempResponseText += strResponseCustomValue + StaticVariables.strFormfeed;
						sTempResponseText += bNtlmUse ? RaonFileUtils.getSize(new SmbFile(strNewFileLocation, ntlmAuth)) : RaonFileUtils.getSize(new File(strNewFileLocation));
						if (!RaonUtils.getNullOrEmpty(k06_strHashExtract) && !k06_strHashExtract.equals("0"))
						{
							sTempResponseText = strHashValue + "::" + sTempResponseText;
						}

						strResultMessage = "[OK]" + getEncryptStringCommon(sTempResponseText, (String) hmParameter.get("secureMode"), true);
						logExec(hsEvent, settingVo, "INFO", "File upload OK");
					}

					// Only the html4 result is wrapped in the response format here; the chunk path
					// returns its bare message.
					strResultMessage = CommonUtils.getResponseString(hsRequest, null, strResultMessage);
				}
			} else {
				
				//Integrity 체크
				if (sha256_HMAC != null)
				{
					MultipartParser parser = (MultipartParser) hmParameter.get("objParser");
					Part part = parser.readNextPart();
					if (part != null) {
						ParamPart paramPart = (ParamPart) part;
						String strFormDataIntegrity = paramPart.getStringValue();
						logExec(hsEvent, settingVo, "INFO", "strFormDataIntegrity : " + strFormDataIntegrity);

						StringBuffer hashString = new StringBuffer();
						byte[] hashByte = sha256_HMAC.doFinal();
						int hashLength = hashByte.length;
						for (int i = 0; i < hashLength; i++) {
							// Adding 0x100 forces three hex digits, and dropping the first keeps a
							// zero-padded pair, e.g. 0x0A gives 266, "10a", then "0a".
							hashString.append(Integer.toString((hashByte[i] & 0xff) + 0x100, 16).substring(1));
						}

						strHashMac = hashString.toString();
						logExec(hsEvent, settingVo, "INFO", "strHashMac : " + strHashMac);

						String strHashRealFileValue = strHashMac;//실제 파일 검증 해시값 초기화
						// The target is hashed again from disk, starting at the chunk offset and
						// reading exactly lMultipartLength bytes, or less if the file ends; for
						// example 10 bytes with a buffer of 8 read 8, then 2, then stop.
						if (settingVo.getHashRealFileCheck() == true)//실제 파일 검증 처리
						{
							sha256_HMAC = null;
							sha256_HMAC = Mac.getInstance("HmacSHA256");
							SecretKeySpec secretKeySpecyIntegrity = new SecretKeySpec(strSecret.getBytes("UTF-8"), "HmacSHA256");
							sha256_HMAC.init(secretKeySpecyIntegrity);

							InputStream is = null;
							buffer = new byte[StaticVariables.iBufferSize];
							iBufferLength = StaticVariables.iBufferSize;
							try {
								if (bNtlmUse) {
									SmbFile file = new SmbFile(strNewFileLocation, ntlmAuth);
									is = new SmbFileInputStream(file);
								} else {
									File file = new File(strNewFileLocation);
									is = new FileInputStream(file);
								}

								is.skip(k19_lFileStartPos);
								int iReadBytes = 0;
								long lReadTotalBytes = 0;

								while (true) {
									if ((lMultipartLength - lReadTotalBytes) < iBufferLength)
										iBufferLength = (int) (lMultipartLength - lReadTotalBytes);
									if (iBufferLength == 0)
										break;

									iReadBytes = is.read(buffer, 0, iBufferLength);
									if (iReadBytes == -1)
										break;

									lReadTotalBytes += iReadBytes;
									sha256_HMAC.update(buffer, 0, iReadBytes);
								}
							} finally {
								is.close();
								buffer = null;
							}

							hashString = new StringBuffer();
							hashByte = sha256_HMAC.doFinal();
							hashLength = hashByte.length;
							for (int i = 0; i < hashLength; i++) {
								hashString.append(Integer.toString((hashByte[i] & 0xff) + 0x100, 16).substring(1));
							}

							strHashRealFileValue = hashString.toString();
							logExec(hsEvent, settingVo, "INFO", "strHashRealFileValue : " + strHashRealFileValue);
						}

						String strHashRewriteFileValue = strFormDataIntegrity;//리라이트파일 검증 해시값 초기화
						// When the streamed hash already mismatched, or the disk hash matched, the
						// rewrite copy is deleted; otherwise the stream was correct but disk
						// disagreed, so the copy is hashed to see whether it holds good data.
						if (settingVo.getHashRealFileCheck() == true && settingVo.getHashFailFileReWrite() == true && (!strHashMac.equals(strFormDataIntegrity) || strHashRealFileValue.equals(strFormDataIntegrity) == true))//리라이트 파일 검증 에러처리
						{
							//리라이트파일 삭제 구문
							String strRewriteLocation = strTempFolder + "rewrite." + k12_strGuid + "." + Long.toString(k19_lFileStartPos);
							if (bNtlmUse) {
								SmbFile file = new SmbFile(strRewriteLocation, ntlmAuth);
								RaonFileUtils.execDelete(file);
							} else {
								File file = new File(strRewriteLocation);
								RaonFileUtils.execDelete(file);
							}
						} else if (settingVo.getHashRealFileCheck() == true && settingVo.getHashFailFileReWrite() == true)//리라이트 파일 검증 처리
						{
							String strRewriteLocation = strTempFolder + "rewrite." + k12_strGuid + "." + Long.toString(k19_lFileStartPos);

							sha256_HMAC = null;
							sha256_HMAC = Mac.getInstance("HmacSHA256");
							SecretKeySpec secretKeySpecyIntegrity = new SecretKeySpec(strSecret.getBytes("UTF-8"), "HmacSHA256");
							sha256_HMAC.init(secretKeySpecyIntegrity);

							InputStream is = null;
							try {
								if (bNtlmUse) {
									SmbFile file = new SmbFile(strRewriteLocation, ntlmAuth);
									is = new SmbFileInputStream(file);
								} else {
									File file = new File(strRewriteLocation);
									is = new FileInputStream(file);
								}

								buffer = new byte[StaticVariables.iBufferSize];
								iBufferLength = StaticVariables.iBufferSize;
								int iReadBytes = 0;
								long lReadTotalBytes = 0;

								while (true) {
									if ((lMultipartLength - lReadTotalBytes) < iBufferLength)
										iBufferLength = (int) (lMultipartLength - lReadTotalBytes);
									if (iBufferLength == 0)
										break;

									iReadBytes = is.read(buffer, 0, iBufferLength);
									if (iReadBytes == -1)
										break;

									lReadTotalBytes += iReadBytes;
									sha256_HMAC.update(buffer, 0, iReadBytes);
								}
							} finally {
								is.close();
								buffer = null;
							}

							hashString = new StringBuffer();
							hashByte = sha256_HMAC.doFinal();
							hashLength = hashByte.length;
							for (int i = 0; i < hashLength; i++) {
								hashString.append(Integer.toString((hashByte[i] & 0xff) + 0x100, 16).substring(1));
							}

							strHashRewriteFileValue = hashString.toString();
							logExec(hsEvent, settingVo, "INFO", "strHashRewriteFileValue : " + strHashRewriteFileValue);

							if (!strHashRewriteFileValue.equals(strFormDataIntegrity)) {
								//리라이트파일 삭제 구문

								if (bNtlmUse) {
									SmbFile file = new SmbFile(strRewriteLocation, ntlmAuth);
									RaonFileUtils.execDelete(file);
								} else {
									File file = new File(strRewriteLocation);
									RaonFileUtils.execDelete(file);
								}
							} else {
								//리라이트파일명 + 최종해시값

								RaonFileUtils.fileMove(settingVo, strRewriteLocation, strRewriteLocation + "." + strHashRewriteFileValue, true);
							}
						}

						//전송전 + (실제파일 검증 & 리라이트 미사용) || 전송전 + (실제 파일 검증 & 리라이트 사용)
						if (!strHashMac.equals(strFormDataIntegrity) || (settingVo.getHashRealFileCheck() == true && settingVo.getHashFailFileReWrite() == false && !strHashRealFileValue.equals(strFormDataIntegrity)) || (settingVo.getHashRealFileCheck() == true && settingVo.getHashFailFileReWrite() == true && !strHashRewriteFileValue.equals(strFormDataIntegrity))) {
							if (bNtlmUse) {
								RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
								RaonFileUtils.execDelete(new SmbFile(strTempFolder, ntlmAuth));
								RaonFileUtils.execDelete(new SmbFile(strTempFilePath, ntlmAuth));
							} else {
								RaonFileUtils.execDelete(new File(strNewFileLocation));
								RaonFileUtils.execDelete(new File(strTempFolder));
								RaonFileUtils.execDelete(new File(strTempFilePath));
							}

							String strErrorMessage = "";
							// The first comparison that failed picks the message, so a streamed
							// mismatch is reported even if disk also differs.
							if (!strHashMac.equals(strFormDataIntegrity))
								strErrorMessage = "File data before transfer and file data after transfer do not match";
							else if (!strHashRealFileValue.equals(strFormDataIntegrity))
								strErrorMessage = "File data before transfer and real file data do not match";
							else if (!strHashRewriteFileValue.equals(strFormDataIntegrity))
								strErrorMessage = "File data before transfer and rewritten file data do not match";
							logExec(hsEvent, settingVo, "ERROR", "Error : " + strErrorMessage);
							strResultMessage = "[FAIL]" + getEncryptStringCommon("014|" + strErrorMessage, (String) hmParameter.get("secureMode"), true);
							// This failure returns the bare message without passing through
							// getResponseString.
							return strResultMessage;
						}
					}
				}//if (sha256_HMAC != null) {

				// Reached after a passed integrity check and also when no HMAC was requested.
				logExec(hsEvent, settingVo, "INFO", "File Save OK");
				strResultMessage = "[OK]";
			}
		}
		return strResultMessage;
	}

	/**
	 * Reads at most pLength - 1 bytes to leave room for one more, and when an odd count comes back
	 * it reads one extra byte so hex pairs are not split, e.g. 5 becomes 6. The count stays odd
	 * only if the stream ends first, and -1 means end of stream.
	 */
	private int readEvenHexBytes(BufferedInputStream pIn, byte[] pBuffer, int pLength) throws IOException
	{
		int iRead = pIn.read(pBuffer, 0, pLength - 1);
		if (iRead > 0 && iRead % 2 == 1)
		{
			int iNext = pIn.read();
			if (iNext != -1)
				pBuffer[iRead++] = (byte) iNext;
		}
		return iRead;
	}
}
