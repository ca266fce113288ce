/*
 * Checks whether the bytes of a cloud-stored object agree with its file extension.
 * checkFileExtension takes the extension from the given name or from the path, folds a few
 * spellings onto one form, and routes to one is_ method per extension group. Each of those methods
 * pulls byte ranges through FileToByteArray, which downloads them via RAONKHandler using the cloud
 * settings in SettingVo, and compares them with fixed keys through ArrSliceFormTo and is_match. A
 * match gives 1, a mismatch 0, and several paths return -1 when bytes could not be read or the
 * extension has no check. is_textFormat calls back into checkFileExtension for other extensions,
 * so the order of ExtList is part of how the code works.
 */
package com.galvilio.kupload.util;

import com.galvilio.kcloud.connector.RAONKHandler;
import com.galvilio.kcloud.connector.util.ParameterVo;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Besides the chunk size and the extension list it keeps no state, so one instance can serve many
 * calls; every check downloads again whatever bytes it needs.
 */
public class CloudFileExtensionDetector {
	
	/**
	 * Chunk size of 3 MiB used by the whole-object scans in is_docx, is_xlsx, is_ppt, is_pptx,
	 * is_hwp and is_hwpx; those reads pass bMustRead false, so a shorter final chunk is still
	 * returned and scanned.
	 */
	final int _BUFFSIZE = 3145728;
	
	/**
	 * Order matters: is_textFormat walks this array from index 8 and skips indices 19 to 28, which
	 * hold exactly asp through xml; adding or removing an entry before index 29 shifts those
	 * bounds and can make is_textFormat call itself without end.
	 */
	static final String ExtList[] = { 
			"doc", "docx", "xls", "xlsx", "ppt", "pptx", "hwp", "hwpx",
			"bmp", "jpg", "jpeg", "png", "tif", "tiff", "gif", "dwg", "wmf", "emf", "psd",
			"asp", "aspx", "jsp", "txt", "htm", "html", "java", "cs", "php", "xml",
			"jar", "rar", "tar", "tgz", "gz", "z7z", "bz2", "zip", 
			"mp4", "swf",  "flv", "avi", "wmv",  "wma", "asf", "mp3", "mov", "mid", "mpg", "mpeg", "ra", "ram", "iso",
			"pdf", "mdb", "rtf", "msg", "pst", "cab", "chm", "chmi", "eml", "hlp", "lnk", "ttf", "mdf", "ico", "cur", "xmp",
			"com", "exe", "dll", "ocx", "lib", "msi", "obj", "ps", "eps"
		};
	
	/**
	 * Extension names compared in checkFileExtension and the is_ methods; toString on a String
	 * returns that same string, so every test is a plain equals against these lowercase values.
	 */
	class FileExts {
		public static final String doc = "doc";
		public static final String docx = "docx";
		public static final String xls = "xls";
		public static final String xlsx = "xlsx";
		public static final String ppt = "ppt";
		public static final String pptx = "pptx";
		public static final String hwp = "hwp";
		public static final String hwpx = "hwpx";

		public static final String bmp = "bmp";
		public static final String jpg = "jpg";
		public static final String jpeg = "jpeg";
		public static final String png = "png";
		public static final String tif = "tif";
		public static final String tiff = "tiff";
		public static final String gif = "gif";
		public static final String dwg = "dwg";
		public static final String wmf = "wmf";
		public static final String emf = "emf";
		public static final String psd = "psd";

		public static final String asp = "asp";
		public static final String aspx = "aspx"; 
		public static final String jsp = "jsp"; 
		public static final String txt = "txt";
		public static final String htm = "htm";
		public static final String html = "html";
		public static final String java = "java";
		public static final String cs = "cs";
		public static final String php = "php";
		public static final String xml = "xml";

		public static final String jar = "jar";
		public static final String rar = "rar"; 
		public static final String tar = "tar"; 
		public static final String tgz = "tgz";
		public static final String gz = "gz"; 
		public static final String z7z = "z7z"; 
		public static final String bz2 = "bz2"; 
		public static final String zip = "zip";
		
		public static final String mp4 = "mp4";
		public static final String swf = "swf";
		public static final String flv = "flv";
		public static final String avi = "avi"; 
		public static final String wmv = "wmv";  
		public static final String wma = "wma"; 
		public static final String asf = "asf"; 
		public static final String mp3 = "mp3"; 
		public static final String mov = "mov"; 
		public static final String mid = "mid"; 
		public static final String mpg = "mpg"; 
		public static final String mpeg = "mpeg"; 
		public static final String ra = "ra"; 
		public static final String ram = "ram"; 
		public static final String iso = "iso"; 

		public static final String pdf = "pdf";
		public static final String mdb = "mdb";
		public static final String rtf = "rtf";
		public static final String msg = "msg"; 
		public static final String pst = "pst"; 
		public static final String cab = "cab"; 
		public static final String chm = "chm"; 
		public static final String chmi = "chmi"; 
		public static final String eml = "eml";
		public static final String hlp = "hlp"; 
		public static final String lnk = "lnk"; 
		public static final String ttf = "ttf"; 
		public static final String mdf = "mdf";  
		public static final String ico = "ico"; 
		public static final String cur = "cur"; 
		public static final String xmp = "xmp"; 

		public static final String com = "com"; 
		public static final String exe = "exe"; 
		public static final String dll = "dll"; 
		public static final String ocx = "ocx";  
		public static final String lib = "lib"; 
		public static final String msi = "msi"; 
		public static final String obj = "obj"; 
		public static final String ps = "ps"; 
		public static final String eps = "eps"; 
	}

	/**
	 * Copies length bytes starting at offset into a new array; offset plus length must stay inside
	 * arrSource or arraycopy throws. For example ArrSliceFormTo(buf, 512, 8) returns bytes 512
	 * through 519.
	 */
	byte[] ArrSliceFormTo(byte[] arrSource, int offset, int length) {
		byte arrDest[] = new byte[length];
		System.arraycopy(arrSource, offset, arrDest, 0, length);
		return arrDest;
	}

	/**
	 * Returns 1 when the first arrSecond.length bytes of arrFirst equal arrSecond, else 0, and an
	 * empty arrFirst always gives 0. Only arrSecond's length is walked, so arrFirst must be at
	 * least that long; is_doc, is_xls and is_ppt pass an 8-byte slice against 4- or 5-byte keys,
	 * which compares just the leading 4 or 5 bytes.
	 */
	int is_match(byte[] arrFirst, byte[] arrSecond) {
		int	bMatch = 1;
		if (arrFirst.length == 0)
			return 0;
		int nArrLen = arrSecond.length;
		for (int nIdx = 0; nIdx < nArrLen; nIdx++) {
			if (arrFirst[nIdx] != arrSecond[nIdx]) {
				bMatch = 0;
				break;
			}
		}
		return bMatch;
	}

	/**
	 * Returns 1 when the first eight bytes equal the compound-document key; the input needs at
	 * least eight bytes, which every caller ensures by checking for 15 or 1024 first.
	 */
	int is_compoundDocument(byte[] arrFileCont) {
		int bMatch = 0;
		byte	arrCompoundDoc[] = { -48, -49, 17, -32, -95, -79, 26, -31 };
		byte	arrComp[] = ArrSliceFormTo(arrFileCont, 0, arrCompoundDoc.length);
		bMatch = is_match(arrComp, arrCompoundDoc);
		return bMatch;
	} 

	/**
	 * Same test against the five-byte zip key; the office and text paths use it to tell a zip
	 * container from a compound one.
	 */
	int is_zipDocument(byte[] arrFileCont) {
		int bMatch = 0;
		byte	arrZipDoc[] = { 80, 75, 3, 4, 20 };
		byte	arrComp[] = ArrSliceFormTo(arrFileCont, 0, arrZipDoc.length);
		bMatch = is_match(arrComp, arrZipDoc);
		return bMatch;
	} 

	/**
	 * Returns the text after the last dot, or an empty string when there is no dot or the input is
	 * empty, lowercased when bLower is true. For example "report.tar.gz" gives "gz" and "a.B.DOCX"
	 * gives "docx".
	 */
	String GetFileExtension(String strSourceFile, boolean bLower) {
		String rtn_value = "";
		if( strSourceFile.length() > 0 )
		{
			int idx = strSourceFile.lastIndexOf(".");

			if( idx > -1 ) rtn_value = strSourceFile.substring( idx + 1 );
		}
		if (bLower == true) rtn_value = rtn_value.toLowerCase();

		return rtn_value;
	}
	
	/**
	 * A non-empty sFileExtName takes priority over the path and is used exactly as given, without
	 * lowercasing, while the extension taken from the path is lowercased. Extensions with no
	 * branch below, including the empty one from a path without a dot, end up in is_otherFormat.
	 */
	public int checkFileExtension(String sFilePath, String sFileExtName, SettingVo settingVo) {
		int		nResult = -1;
		String	sFileExt = null;
		
		if (sFileExtName != null && !sFileExtName.equals(""))
			sFileExt = sFileExtName;
		else
			sFileExt = GetFileExtension(sFilePath, true);
		
		// Folds alternate spellings onto the names the dispatch tests: tiff, chmi and html keep
		// their first three letters (tif, chm, htm), jpeg and mpeg lose every 'e' (jpg, mpg), and
		// 7z becomes z7z to match its ExtList entry.
		if (sFileExt.equals(FileExts.tiff.toString()) 
			|| sFileExt.equals(FileExts.chmi.toString())
			|| sFileExt.equals(FileExts.html.toString())) {
			sFileExt = sFileExt.substring(0, 3);
			
		} else if (sFileExt.equals(FileExts.jpeg.toString())
			|| sFileExt.equals(FileExts.mpeg.toString())) {
			sFileExt = sFileExt.replaceAll("e", "");
			
		} else if (sFileExt.equals("7z")) {
			sFileExt = FileExts.z7z.toString();
		}
		
		// Each branch returns 1 on a match. The office, image and media checks return 0 both on a
		// mismatch and when bytes could not be read, while the text, zip, tar and other checks
		// start at -1 and keep it for unreadable or unchecked cases.
		if (FileExts.doc.toString().equals(sFileExt)) {
			nResult =  is_doc(sFilePath, sFileExt, settingVo);
		} else if (FileExts.docx.toString().equals(sFileExt)) {
			nResult = is_docx(sFilePath, sFileExt, settingVo);
		} else if (FileExts.xls.toString().equals(sFileExt)) {
			nResult = is_xls(sFilePath, sFileExt, settingVo);
		} else if (FileExts.xlsx.toString().equals(sFileExt)) {
			nResult = is_xlsx(sFilePath, sFileExt, settingVo);
		} else if (FileExts.ppt.toString().equals(sFileExt)) {
			nResult = is_ppt(sFilePath, sFileExt, settingVo);
		} else if (FileExts.pptx.toString().equals(sFileExt)) {
			nResult = is_pptx(sFilePath, sFileExt, settingVo);
		} else if (FileExts.hwp.toString().equals(sFileExt)) {
			nResult = is_hwp(sFilePath, sFileExt, settingVo);
		} else if (FileExts.hwpx.toString().equals(sFileExt)) {
			nResult = is_hwpx(sFilePath, sFileExt, settingVo);
		} else if (FileExts.bmp.toString().equals(sFileExt)
					|| FileExts.jpg.toString().equals(sFileExt)
					|| FileExts.png.toString().equals(sFileExt)
					|| FileExts.tif.toString().equals(sFileExt)
					|| FileExts.gif.toString().equals(sFileExt)
					|| FileExts.dwg.toString().equals(sFileExt)
					|| FileExts.wmf.toString().equals(sFileExt)
					|| FileExts.emf.toString().equals(sFileExt)
					|| FileExts.psd.toString().equals(sFileExt))	{
			nResult = is_imageFormat(sFilePath, sFileExt, settingVo);
		} else if (FileExts.mp4.toString().equals(sFileExt)
					|| FileExts.swf.toString().equals(sFileExt)
					|| FileExts.flv.toString().equals(sFileExt)
					|| FileExts.avi.toString().equals(sFileExt)
					|| FileExts.wmv.toString().equals(sFileExt)
					|| FileExts.wma.toString().equals(sFileExt)
					|| FileExts.asf.toString().equals(sFileExt)
					|| FileExts.mp3.toString().equals(sFileExt)
					|| FileExts.mov.toString().equals(sFileExt)
					|| FileExts.mid.toString().equals(sFileExt)
					|| FileExts.mpg.toString().equals(sFileExt)
					|| FileExts.ra.toString().equals(sFileExt)
					|| FileExts.ram.toString().equals(sFileExt)
					|| FileExts.iso.toString().equals(sFileExt)) {
			nResult = is_moveAndMediaFormat(sFilePath, sFileExt, settingVo);
		} else if (FileExts.asp.toString().equals(sFileExt)
					|| FileExts.aspx.toString().equals(sFileExt)
					|| FileExts.jsp.toString().equals(sFileExt)
					|| FileExts.txt.toString().equals(sFileExt)
					|| FileExts.htm.toString().equals(sFileExt)
					|| FileExts.java .toString().equals(sFileExt)
					|| FileExts.cs.toString().equals(sFileExt)
					|| FileExts.php.toString().equals(sFileExt)
					|| FileExts.xml.toString().equals(sFileExt)) {
			nResult = is_textFormat(sFilePath, sFileExt, settingVo);
		} else if (FileExts.jar.toString().equals(sFileExt)
					|| FileExts.rar.toString().equals(sFileExt)
					|| FileExts.tgz.toString().equals(sFileExt)
					|| FileExts.gz.toString().equals(sFileExt)
					|| FileExts.z7z.toString().equals(sFileExt)
					|| FileExts.bz2.toString().equals(sFileExt)
					|| FileExts.zip.toString().equals(sFileExt)) {
			nResult = is_zipFormat(sFilePath, sFileExt, settingVo);
		} else if (FileExts.tar.toString().equals(sFileExt)) {
			nResult = is_zipFormatTar(sFilePath, sFileExt, settingVo);
		} else {
			nResult = is_otherFormat(sFilePath, sFileExt, settingVo);
		}
		
		return nResult;
	}
	
	/**
	 * Downloads up to length bytes of the object named by path, starting at offset, through the
	 * RAONKHandler connector. With bMustRead true a short read gives null, so callers can count on
	 * a full buffer; with false the shorter array comes back, which the chunk scans rely on to
	 * reach the end of the object.
	 */
	byte[] FileToByteArray(String path, long offset, int length, boolean bMustRead, SettingVo settingVo) {
		byte[] fileBytes = null;
		try {
			InputStream in = null;
			try {
				RAONKHandler connector = new RAONKHandler();
				ParameterVo parameterVo = null;
				com.galvilio.kcloud.connector.util.RAONKParameterVo raonkParameterVo = new com.galvilio.kcloud.connector.util.RAONKParameterVo();
				// Only the debug and logging settings are copied; when settingVo has none, a fresh
				// RAONKParameterVo with its defaults is sent.
				if (settingVo.getRAONKParameterVo() != null) {
					raonkParameterVo.setIsDebugMode(settingVo.getRAONKParameterVo().getIsDebugMode());
					raonkParameterVo.setLogType(settingVo.getRAONKParameterVo().getLogType());
					raonkParameterVo.setLogLevel(settingVo.getRAONKParameterVo().getLogLevel());
					raonkParameterVo.setLogConfigPath(settingVo.getRAONKParameterVo().getLogConfigPath());
				}
				
				HashMap<String, Object> hmResult = new HashMap<String, Object>();
				String strKCloudConnectorResult = "";
				String strCommand = "";
				// The cloud type picks the command prefix; any other value leaves it empty, so the
				// command is just "eachdownload".
				if (settingVo.getCloudType().toLowerCase().equals("s3")) {
					strCommand = "s3.sdk.";
				} else if (settingVo.getCloudType().toLowerCase().equals("s3v2")) {
					strCommand = "s3v2.sdk.";
				} else if (settingVo.getCloudType().toLowerCase().equals("azure")) {
					strCommand = "azure.sdk.";
				}
	
				parameterVo = new ParameterVo();
				parameterVo.setCommand(strCommand + "eachdownload");
				parameterVo.setDebugMode(raonkParameterVo);
				parameterVo.setMode("getobjectinputstream");
				parameterVo.setRegion(settingVo.getCloudRegion());
				parameterVo.setEndPoint(settingVo.getCloudEndPoint());
				parameterVo.setAccessKey(settingVo.getCloudAccessKeyId());
				parameterVo.setSecretKey(settingVo.getCloudSecretKey());
				parameterVo.setProtocolType(settingVo.getCloudProtocolType());
				parameterVo.setBucketName(settingVo.getCloudBucket());
				parameterVo.setS3Acl(settingVo.getCloudS3Acl());
				parameterVo.setDownloadObjectKey(path);
				// The range goes over as decimal strings: offset 1152 with length 16 sends 1152
				// and 1168.
				parameterVo.setStartOffset(Long.toString(offset));
				parameterVo.setEndOffset(Long.toString(offset + length));
				
				hmResult = connector.Process(parameterVo);
				strKCloudConnectorResult = (String)hmResult.get("strResult");
				// Only a result string that begins with [FAIL] counts as failure; anything else
				// means the stream under objectInputStream is read.
				if (!(strKCloudConnectorResult.indexOf("[FAIL]") == 0)) {
					in = (InputStream)hmResult.get("objectInputStream");
					if (settingVo.getCloudType().toLowerCase().equals("azure")) { // azure 는 처음부터 받으므로 offset 까지 skip
						in.skip(offset);
					}
					byte[] buff = new byte[length];
					int nTotal = 0;
					int nRead = 0;
					// read may return fewer bytes than asked, so the loop keeps filling the same
					// buffer until length bytes arrive or the stream ends. A 1024-byte request on
					// a 600-byte object leaves nTotal at 600.
					while (nTotal < length && (nRead = in.read(buff, nTotal, length - nTotal)) > 0)
						nTotal += nRead;
					// Trims to the bytes actually read, which is what lets the length test below
					// detect a short object.
					fileBytes = ArrSliceFormTo(buff, 0, nTotal);
				}
			
			} finally {
				// Runs even when reading throws. After a [FAIL] result in is still null, so this
				// call throws and the outer catch leads to a null return.
				in.close();
			}
			
			// bMustRead callers want all or nothing: a 10-byte request that got 6 bytes returns
			// null, not a partial header.
			if (length != fileBytes.length) {
				if (bMustRead)
					fileBytes = null;
			}
		} catch (Exception e) {
		}
		// After any exception fileBytes is returned as it stood, so callers see null unless the
		// bytes had already been copied.
		return fileBytes;
	}

	/**
	 * Needs a full 1024-byte header starting with the compound-document key, then compares the 8
	 * bytes at offset 512 with seven keys in turn, stopping at the first match. A short or
	 * unreadable object, or one without the compound key, returns 0.
	 */
	int is_doc(String sFilePath, String sFileExt, SettingVo settingVo) {
		int		nResult = 0;
		byte	arrHeader[] = { -20, -91, -63, 0 };
		byte	arrHeader1[] = { -37, -91, 45, 0 };
		byte	arrHeader2[] = { 127, -2, 52, 10 };
		byte	arrHeader3[] = { 18, 52, 86, 120, -112, -1 };
		byte	arrHeader4[] = { 49, -66, 0, 0, 0, -85, 0, 0 };
		byte	arrHeader5[] = { 13, 68, 79, 67};
		byte	arrHeader6[] = { -49, 17, -32, -95, -79, 26, -31, 0 };
		
		byte	arrComp[] = FileToByteArray(sFilePath, 0, 1024, true, settingVo);
		if (arrComp != null && arrComp.length >= 1024
				&& is_compoundDocument(arrComp) == 1) {
			nResult = is_match(ArrSliceFormTo(arrComp, 512, 8), arrHeader);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 512, 8), arrHeader1);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 512, 8), arrHeader2);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 512, 8), arrHeader3);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 512, 8), arrHeader4);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 512, 8), arrHeader5);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 512, 8), arrHeader6);
		}
		
		return nResult;
	}

	/**
	 * A zip container is scanned chunk by chunk for a five-byte key anywhere in the object, while
	 * a non-zip object passes only if it is a compound document. Fewer than 1024 readable bytes
	 * returns 0.
	 */
	int is_docx(String sFilePath, String sFileExt, SettingVo settingVo) {
		int		nResult = 0;
		byte	arrKeyBase[] = { 119, 111, 114, 100, 47 };
		byte	arrComp[] = FileToByteArray(sFilePath, 0, 1024, true, settingVo);
		
		if (arrComp != null && arrComp.length >= 1024) {
			if (is_zipDocument(arrComp) == 1) {
				long	nOffset = 0;
				int		nReadSize = 3145728;
				// The loop ends on a match, on a null read, or when a chunk holds exactly
				// key-length bytes, which is what a read from the overlap point at the end of the
				// object returns: a 1000-byte object gives 1000 bytes, then a read at 995 gives 5
				// and stops.
				do {
					arrComp = null;
					nReadSize = _BUFFSIZE;
					arrComp = FileToByteArray(sFilePath, nOffset, _BUFFSIZE, false, settingVo);
					if (arrComp == null)
						break;
					nReadSize = arrComp.length;
					// The two-byte precheck skips most positions before slicing and comparing. The
					// scan stops key-length bytes short of the chunk end; those tail bytes are
					// scanned at the start of the next chunk.
					for (int n = 0; n < (nReadSize - arrKeyBase.length); n++) {
						if (arrComp[n] == arrKeyBase[0] && arrComp[n + 1] == arrKeyBase[1]) {
							nResult = is_match(ArrSliceFormTo(arrComp, n, arrKeyBase.length), arrKeyBase);
							if (nResult == 1)
								break;
						}
					}
					// Stepping back by the key length makes chunks overlap, so a key cut by a
					// chunk boundary is still seen whole: with a 3145728-byte chunk and a
					// five-byte key the next read starts at 3145723.
					nOffset += (nReadSize - arrKeyBase.length);
				} while (nResult != 1 && nReadSize != arrKeyBase.length);
			} else {
				nResult = is_compoundDocument(arrComp);
			}
		}

		return nResult;
	}

	/**
	 * Compares the 8 bytes at offset 512 with eight keys. Only the first key depends on the
	 * compound-document check; the other seven are tried whatever the first eight bytes hold. If
	 * none match, 16 bytes at offset 1152 are fetched and compared with one more key.
	 */
	int is_xls(String sFilePath, String sFileExt, SettingVo settingVo) {
		int		nResult = 0;
		byte	arrHeader[] = { 9, 8, 16, 0, 0, 6, 5, 0 };
		byte	arrHeader1[] = { -3, -1, -1, -1, 16 };
		byte	arrHeader2[] = { -3, -1, -1, -1, 31 };

		byte	arrHeader3[] = { -3, -1, -1, -1, 34 };
		byte	arrHeader4[] = { -3, -1, -1, -1, 35 };

		byte	arrHeader5[] = { -3, -1, -1, -1, 40 };
		byte	arrHeader6[] = { -3, -1, -1, -1, 41 };
		byte	arrHeader7[] = { -3, -1, -1, -1, 32, 0, 0, 0 };

		byte	arrComp[] = FileToByteArray(sFilePath, 0, 1024, true, settingVo);
		
		if (arrComp != null && arrComp.length >= 1024) {
			if (is_compoundDocument(arrComp) == 1)
				nResult = is_match(ArrSliceFormTo(arrComp, 512, 8), arrHeader);

			if (nResult == 1)
				return nResult;

			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 512, 8), arrHeader1);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 512, 8), arrHeader2);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 512, 8), arrHeader3);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 512, 8), arrHeader4);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 512, 8), arrHeader5);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 512, 8), arrHeader6);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 512, 8), arrHeader7);
			if (nResult == 0) {
				byte arrOld[] = { 87, 0, 111, 0, 114, 0, 107, 0, 98, 0, 111, 0, 111, 0, 107, 0 };
				// This separate request uses bMustRead, so an object shorter than 1168 bytes gives
				// null and the result stays 0.
				arrComp = FileToByteArray(sFilePath, 1152, arrOld.length, true, settingVo);
				if (arrComp != null && arrComp.length >= arrOld.length)
					nResult = is_match(arrComp, arrOld);
			}
		}

		return nResult;
	}

	/**
	 * Same scheme as is_docx with a three-byte key, falling back to the compound-document check
	 * when the object is not a zip.
	 */
	int is_xlsx(String sFilePath, String sFileExt, SettingVo settingVo) {
		int		nResult = 0;
		byte	arrKeyBase[] = { 120, 108, 47 };
		byte	arrComp[] = FileToByteArray(sFilePath, 0, 1024, true, settingVo);

		if (arrComp != null && arrComp.length >= 1024) {
			if (is_zipDocument(arrComp) == 1) {
				long	nOffset = 0;
				int		nReadSize = 3145728;
				do {
					arrComp = null;
					nReadSize = _BUFFSIZE;
					arrComp = FileToByteArray(sFilePath, nOffset, _BUFFSIZE, false, settingVo);
					if (arrComp == null)
						break;
					nReadSize = arrComp.length;
					for (int n = 0; n < (nReadSize - arrKeyBase.length); n++) {
						if (arrComp[n] == arrKeyBase[0] && arrComp[n + 1] == arrKeyBase[1]) {
							nResult = is_match(ArrSliceFormTo(arrComp, n, arrKeyBase.length), arrKeyBase);
							if (nResult == 1)
								break;
						}
					}
					nOffset += (nReadSize - arrKeyBase.length);
				} while (nResult != 1 && nReadSize != arrKeyBase.length);
			} else {
				nResult = is_compoundDocument(arrComp);
			}
		}

		return nResult;
	}

	/**
	 * Works like is_xls on the 8 bytes at offset 512. When no key matches, it scans the whole
	 * object in 3 MiB chunks for a nine-byte key, with the same overlap and stop rules as is_docx.
	 */
	int is_ppt(String sFilePath, String sFileExt, SettingVo settingVo) {
		int		nResult = 0;
		byte	arrHeader[] = { 0, 110, 30, -16 };
		byte	arrHeader1[] = { 15, 0, -24, 3 };
		byte	arrHeader2[] = { -96, 70, 29, -16 };
		byte	arrHeader3[] = { -3, -1, -1, -1, 14, 0, 0, 0 };
		byte	arrHeader4[] = { -3, -1, -1, -1, 28, 0, 0, 0 };
		byte	arrHeader5[] = { -3, -1, -1, -1, 38, 0, 0, 0 };
		byte	arrHeader6[] = { -3, -1, -1, -1, 67, 0, 0, 0 };
		byte	arrComp[] = FileToByteArray(sFilePath, 0, 1024, true, settingVo);
		
		if (arrComp != null && arrComp.length >= 1024) {
			if (is_compoundDocument(arrComp) == 1)
				nResult = is_match(ArrSliceFormTo(arrComp, 512, 8), arrHeader);
			if (nResult == 1)
				return nResult;

			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 512, 8), arrHeader1);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 512, 8), arrHeader2);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 512, 8), arrHeader3);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 512, 8), arrHeader4);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 512, 8), arrHeader5);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 512, 8), arrHeader6);

			// This fallback can download the entire object before giving up, so a large object
			// that does not match costs its full size in transfers.
			if (nResult == 0) {
				byte arrOld[] = { 80, 111, 119, 101, 114, 80, 111, 105, 110 };
				long nOffset = 0;
				int	nReadSize = 3145728;
				do {
					arrComp = null;
					nReadSize = _BUFFSIZE;
					arrComp = FileToByteArray(sFilePath, nOffset, _BUFFSIZE, false, settingVo);
					if (arrComp == null)
						break;
					nReadSize = arrComp.length;
					for (int n = 0; n < (nReadSize - arrOld.length); n++) {
						if (arrComp[n] == arrOld[0] && arrComp[n + 1] == arrOld[1]) {
							nResult = is_match(ArrSliceFormTo(arrComp, n, arrOld.length), arrOld);
							if (nResult == 1)
								break;
						}
					}
					nOffset += (nReadSize - arrOld.length);
				} while (nResult != 1 && nReadSize != arrOld.length);
			}
		}

		return nResult;
	}

	/**
	 * Same as is_docx with a four-byte key; a non-zip object falls back to the compound-document
	 * check.
	 */
	int is_pptx(String sFilePath, String sFileExt, SettingVo settingVo) {
		int nResult = 0;
		byte arrKeyBase[] = { 112, 112, 116, 47 };
		byte arrComp[] = FileToByteArray(sFilePath, 0, 1024, true, settingVo);

		if (arrComp != null && arrComp.length >= 1024) {
			if (is_zipDocument(arrComp) == 1) {
				long nOffset = 0;
				int nReadSize = 3145728;
				do {
					arrComp = null;
					nReadSize = _BUFFSIZE;
					arrComp = FileToByteArray(sFilePath, nOffset, _BUFFSIZE, false, settingVo);
					if (arrComp == null)
						break;
					nReadSize = arrComp.length;
					for (int n = 0; n < (nReadSize - arrKeyBase.length); n++) {
						if (arrComp[n] == arrKeyBase[0] && arrComp[n + 1] == arrKeyBase[1]) {
							nResult = is_match(ArrSliceFormTo(arrComp, n, arrKeyBase.length), arrKeyBase);
							if (nResult == 1)
								break;
						}
					}
					nOffset += (nReadSize - arrKeyBase.length);
				} while (nResult != 1 && nReadSize != arrKeyBase.length);
			} else {
				nResult = is_compoundDocument(arrComp);
			}
		}

		return nResult;
	}

	/**
	 * Needs a compound header, then compares the first 17 bytes with the key and, failing that,
	 * scans the whole object for the same 17 bytes. Unlike is_docx there is no separate path for
	 * non-compound objects: they return 0.
	 */
	int is_hwp(String sFilePath, String sFileExt, SettingVo settingVo) {
		int nResult = 0;
		byte arrHeader[] = { 72, 87, 80, 32, 68, 111, 99, 117, 109, 101, 110, 116, 32, 70, 105, 108, 101 };
		byte arrComp[] = FileToByteArray(sFilePath, 0, 1024, true, settingVo);

		if (arrComp != null && arrComp.length >= 1024
				&& is_compoundDocument(arrComp) == 1) {
			nResult = is_match(ArrSliceFormTo(arrComp, 0, 17), arrHeader);
			if (nResult == 1)
				return nResult;
			long	nOffset = 0;
			int		nReadSize = 3145728;
			do {
				arrComp = null;
				nReadSize = _BUFFSIZE;
				arrComp = FileToByteArray(sFilePath, nOffset, _BUFFSIZE, false, settingVo);
				if (arrComp == null)
					break;
				nReadSize = arrComp.length;
				for (int n = 0; n < (nReadSize - arrHeader.length); n++) {
					if (arrComp[n] == arrHeader[0] && arrComp[n + 1] == arrHeader[1]) {
						nResult = is_match(ArrSliceFormTo(arrComp, n, arrHeader.length), arrHeader);
						if (nResult == 1)
							break;
					}
				}
				// The overlap here is 17 bytes, the key length, so each read starts 17 bytes
				// before the end of the previous chunk.
				nOffset += (nReadSize - arrHeader.length);
			} while (nResult != 1 && nReadSize != arrHeader.length);
		}

		return nResult;
	}

	/**
	 * Same as is_docx with a four-byte key; a non-zip object falls back to the compound-document
	 * check.
	 */
	int is_hwpx(String sFilePath, String sFileExt, SettingVo settingVo) {
		int	nResult = 0;
		byte arrKeyBase[] = { 47, 104, 119, 112 };
		byte arrComp[] = FileToByteArray(sFilePath, 0, 1024, true, settingVo);

		if (arrComp != null && arrComp.length >= 1024) {
			if (is_zipDocument(arrComp) == 1) {
				long	nOffset = 0;
				int		nReadSize = 3145728;
				do {
					arrComp = null;
					nReadSize = _BUFFSIZE;
					arrComp = FileToByteArray(sFilePath, nOffset, _BUFFSIZE, false, settingVo);
					if (arrComp == null)
						break;
					nReadSize = arrComp.length;
					for (int n = 0; n < (nReadSize - arrKeyBase.length); n++) {
						if (arrComp[n] == arrKeyBase[0] && 
								arrComp[n + 1] == arrKeyBase[1]) {
							nResult = is_match(ArrSliceFormTo(arrComp, n, arrKeyBase.length), arrKeyBase);
							if (nResult == 1)
								break;
						}
					}
					nOffset += (nReadSize - arrKeyBase.length);
				} while (nResult != 1 && nReadSize != arrKeyBase.length);
			} else {
				nResult = is_compoundDocument(arrComp);
			}
		}

		return nResult;
	}

	/**
	 * Needs 10 readable bytes, then compares the key of the given extension at offset 0, so a png
	 * renamed to jpg returns 0. tif accepts any of three keys, and an extension with no branch
	 * here stays 0.
	 */
	int is_imageFormat(String sFilePath, String sFileExt, SettingVo settingVo) {
		int	nResult = 0;
		byte arrBMP[] = { 66, 77 };
		byte arrJPG[] = { -1, -40 };
		byte arrPNG[] = { -119, 80, 78, 71 };
		byte arrTIF1[] = { 73, 32, 73 };
		byte arrTIF2[] = { 73, 73, 42 };
		byte arrTIF3[] = { 77, 77 };
		byte arrGIF[] = { 71, 73, 70, 56 };
		byte arrDWG[] = { 65, 67, 49, 48 };
		byte arrWMF[] = { -41, -51, -58, -102 };
		byte arrEMF[] = { 1, 0, 0, 0 };
		byte arrPSD[] = { 56, 66, 80, 83 };
		byte arrComp[] = FileToByteArray(sFilePath, 0, 10, true, settingVo);

		if (arrComp != null && arrComp.length >= 10) {
			if (FileExts.bmp.toString().equals(sFileExt))
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrBMP.length), arrBMP);
			else if (FileExts.jpg.toString().equals(sFileExt))
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrJPG.length), arrJPG);
			else if (FileExts.png.toString().equals(sFileExt))
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrPNG.length), arrPNG);
			else if (FileExts.tif.toString().equals(sFileExt)) {
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrTIF1.length), arrTIF1);
				if (nResult == 0)
					nResult = is_match(ArrSliceFormTo(arrComp, 0, arrTIF2.length), arrTIF2);
				if (nResult == 0)
					nResult = is_match(ArrSliceFormTo(arrComp, 0, arrTIF3.length), arrTIF3);
			} else if (FileExts.gif.toString().equals(sFileExt))
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrGIF.length), arrGIF);
			else if (FileExts.dwg.toString().equals(sFileExt))
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrDWG.length), arrDWG);
			else if (FileExts.wmf.toString().equals(sFileExt))
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrWMF.length), arrWMF);
			else if (FileExts.emf.toString().equals(sFileExt))
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrEMF.length), arrEMF);
			else if (FileExts.psd.toString().equals(sFileExt))
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrPSD.length), arrPSD);
		}

		return nResult;
	}

	/**
	 * Each extension compares its own key; mp4 and mov read theirs at offset 4 and the rest at
	 * offset 0. mov accepts any of seven keys, and ra and ram share one key.
	 */
	int is_moveAndMediaFormat(String sFilePath, String sFileExt, SettingVo settingVo) {
		int	nResult = 0;
		// Fifteen bytes cover every key here, including those read at offset 4. Shorter objects
		// return 0.
		byte arrComp[] = FileToByteArray(sFilePath, 0, 15, true, settingVo);
		if (arrComp != null && arrComp.length >= 15) {
			if (FileExts.mp4.toString().equals(sFileExt)) {
				byte arrKey[] = { 102, 116, 121, 112 };
				nResult = is_match(ArrSliceFormTo(arrComp, 4, arrKey.length), arrKey);
			} else if (FileExts.swf.toString().equals(sFileExt)) {
				byte arrKey[] = { 67, 87, 83 };
				byte arrKey1[] = { 70, 87, 83 };
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
				if (nResult == 0)
					nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey1.length), arrKey1);
			} else if (FileExts.flv.toString().equals(sFileExt)) {
				byte arrKey[] = { 70, 76, 86 };
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
			} else if (FileExts.avi.toString().equals(sFileExt)) {
				byte arrKey[] = { 82, 73, 70, 70 };
				byte arrKey1[] = { 65, 86, 73, 32 };
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
				if (nResult == 0)
					nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey1.length), arrKey1);
			} else if (FileExts.wmv.toString().equals(sFileExt) 
						|| FileExts.wma.toString().equals(sFileExt) 
						|| FileExts.asf.toString().equals(sFileExt)) {
				byte arrKey[] = { 48, 38, -78, 117, -114, 102, -49, 17 };
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
			} else if (FileExts.mp3.toString().equals(sFileExt)) {
				byte arrKey[] = { 73, 68, 51 };
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
			} else if (FileExts.mov.toString().equals(sFileExt)) {
				byte arrKey[] = { 109, 111, 111, 118 };
				byte arrKey1[] = { 102, 114, 101, 101 };
				byte arrKey2[] = { 109, 100, 97, 116 };
				byte arrKey3[] = { 119, 105, 100, 101 };
				byte arrKey4[] = { 112, 110, 111, 116 };
				byte arrKey5[] = { 115, 107, 105, 112 };
				byte arrKey6[] = { 102, 116, 121, 112 };
				nResult = is_match(ArrSliceFormTo(arrComp, 4, arrKey.length), arrKey);
				if (nResult == 0)
					nResult = is_match(ArrSliceFormTo(arrComp, 4, arrKey1.length), arrKey1);
				if (nResult == 0)
					nResult = is_match(ArrSliceFormTo(arrComp, 4, arrKey2.length), arrKey2);
				if (nResult == 0)
					nResult = is_match(ArrSliceFormTo(arrComp, 4, arrKey3.length), arrKey3);
				if (nResult == 0)
					nResult = is_match(ArrSliceFormTo(arrComp, 4, arrKey4.length), arrKey4);
				if (nResult == 0)
					nResult = is_match(ArrSliceFormTo(arrComp, 4, arrKey5.length), arrKey5);
				if (nResult == 0)
					nResult = is_match(ArrSliceFormTo(arrComp, 4, arrKey6.length), arrKey6);
			} else if (FileExts.mid.toString().equals(sFileExt)) {
				byte arrKey[] = { 77, 84, 104, 100 };
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
			} else if (FileExts.mpg.toString().equals(sFileExt)) {
				byte arrKey[] = { 0, 0, 1, -70 };
				byte arrKey1[] = { 0, 0, 1, -77 };
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
				if (nResult == 0)
					nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey1.length), arrKey1);
			} else if (FileExts.ra.toString().equals(sFileExt)) {
				byte arrKey[] = { 114, 116, 115, 112, 58, 47, 47 };
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
			} else if (FileExts.ram.toString().equals(sFileExt)) {
				byte arrKey[] = { 114, 116, 115, 112, 58, 47, 47 };
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
			} else if (FileExts.iso.toString().equals(sFileExt)) {
				byte arrKey[] = { 67, 68, 48, 48, 49 };
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
				if (nResult == 0) {
					// For iso, a miss at offset 0 triggers a second request at offset 32769, whose
					// first five bytes are compared with the same key; an object too short for
					// that range gives null and the result stays 0.
					arrComp = FileToByteArray(sFilePath, 32769, 15, true, settingVo);
					if (arrComp != null && arrComp.length >= 15)
						nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
				}
			}
		}

		return nResult;
	}

	//text format
	int is_textFormat(String sFilePath, String sFileExt, SettingVo settingVo) {
		// Starts at -1 and never returns 1: 0 means the content is a compound document or a zip,
		// or matches the key of a non-text extension; otherwise -1 comes back.
		int	nResult = -1;
		byte arrComp[] = FileToByteArray(sFilePath, 0, 1024, true, settingVo);
		// Objects shorter than 1024 bytes skip these two container checks but still go through the
		// loop below.
		if (arrComp != null && arrComp.length >= 1024) {
			if (is_compoundDocument(arrComp) == 1)
				return 0;
			
			if (is_zipDocument(arrComp) == 1)
				return 0;
		}
		
		// a text file whose content matches another known binary format is rejected
		for (int i=8; i<ExtList.length; i++)
		{
			// Indices 19 to 28 are the text extensions, and checking them would route straight
			// back into this method without end. Starting at 8 leaves out the office extensions at
			// 0 to 7.
			if(i >= 19 && i <= 28) continue;
			String extValue = ExtList[i].toString();
			// Each call dispatches again as if the object had that extension, so one text check
			// can run up to 59 extension checks, each with its own downloads. Only a result of
			// exactly 1 counts; 0 and -1 are both passed over.
			int temResult = checkFileExtension(sFilePath, extValue, settingVo);
			if(temResult == 1 ) {
				nResult = 0;
				break;
			}
		}

		return nResult;
	}

	//zip format
	int is_zipFormat(String sFilePath, String sFileExt, SettingVo settingVo) {
		// Returns -1 when fewer than 15 bytes can be read; otherwise each extension compares its
		// keys at offset 0, with zip accepting either of two and jar any of four. tar goes to
		// is_zipFormatTar instead.
		int nResult = -1;
		byte	arrComp[] = FileToByteArray(sFilePath, 0, 15, true, settingVo);
		if (arrComp == null 
				|| (arrComp != null && arrComp.length < 15))
			return nResult;

		if (FileExts.zip.toString().equals(sFileExt)) {
			byte arrKey[] = { 80, 75 };
			byte arrKey1[] = { 87, 105, 110, 90, 105, 112 };
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey1.length), arrKey1);
		} else if (FileExts.jar.toString().equals(sFileExt)) {
			byte arrKey[] = { 80, 75, 3, 4 };
			byte arrKey1[] = { 95, 39, -88, -119 };
			byte arrKey2[] = { 74, 65, 82, 67, 83, 0};
			byte arrKey3[] = { 80, 75, 3, 4, 20, 0, 8, 0 };
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey1.length), arrKey1);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey2.length), arrKey2);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey3.length), arrKey3);
		} else if (FileExts.rar.toString().equals(sFileExt)) {
			byte arrKey[] = { 82, 97, 114, 33, 26, 7, 0 };
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
		} else if (FileExts.gz.toString().equals(sFileExt)) {
			byte arrKey[] = { 31, -117, 8 };
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
		} else if (FileExts.z7z.toString().equals(sFileExt)) {
			byte arrKey[] = { 55, 122, -68, -81, 39, 28 };
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
		} else if (FileExts.bz2.toString().equals(sFileExt)) {
			byte arrKey[] = { 66, 90, 104 };
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
		}

		return nResult;
	}

	//zipFormatTar
	int is_zipFormatTar(String sFilePath, String sFileExt, SettingVo settingVo) {
		// Tries three places in turn, each with its own request: 2 bytes at offset 0, 5 bytes at
		// offset 257, then the first 5 of 8 bytes at offset 100 against eight keys that differ
		// only in their last byte. A failed or short read at any stage returns -1, and a readable
		// object that matches nothing returns 0, kept from the last comparison.
		int nResult = -1;
		byte	arrComp[] = FileToByteArray(sFilePath, 0, 15, true, settingVo);
		if (arrComp == null 
				|| (arrComp != null && arrComp.length < 15))
			return nResult;

		byte arrKey[] = { 31, -117 };
		nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
		if (nResult == 0) {
			// Each miss resets to -1 before the next request, so a later read that fails reports
			// -1 rather than the previous 0.
			nResult = -1;
			arrComp = FileToByteArray(sFilePath, 257, 5, true, settingVo);
			if (arrComp != null && arrComp.length >= 5) {
				byte arrKey1[] = { 117, 115, 116, 97, 114 };
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey1.length), arrKey1);
				if (nResult == 0) {
					nResult = -1;
					arrComp = FileToByteArray(sFilePath, 100, 8, true, settingVo);
					if (arrComp != null && arrComp.length >= 8) {
						byte arrKey2[] = { 48, 48, 48, 48, 55 };
						nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey2.length), arrKey2);
						if (nResult == 0) {
							nResult = -1;
							byte arrKey3[] = { 48, 48, 48, 48, 54 };
							nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey3.length), arrKey3);
							if (nResult == 0) {
								nResult = -1;
								byte arrKey4[] = { 48, 48, 48, 48, 53 };
								nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey4.length), arrKey4);
								if (nResult == 0) {
									nResult = -1;
									byte arrKey5[] = { 48, 48, 48, 48, 52 };
									nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey5.length), arrKey5);
									if (nResult == 0) {
										nResult = -1;
										byte arrKey6[] = { 48, 48, 48, 48, 51 };
										nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey6.length), arrKey6);
										if (nResult == 0) {
											nResult = -1;
											byte arrKey7[] = { 48, 48, 48, 48, 50 };
											nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey7.length), arrKey7);
											if (nResult == 0) {
												nResult = -1;
												byte arrKey8[] = { 48, 48, 48, 48, 49 };
												nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey8.length), arrKey8);
												if (nResult == 0) {
													nResult = -1;
													byte arrKey9[] = { 48, 48, 48, 48, 48 };
													nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey9.length), arrKey9);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return nResult;
	}

	//other format
	int is_otherFormat(String sFilePath, String sFileExt, SettingVo settingVo) {
		// Needs 15 readable bytes, else -1, then compares the keys of the given extension at
		// offset 0; msg and msi use the compound-document check instead. An extension with no
		// branch here stays -1 even when the bytes were read.
		int nResult = -1;
		byte arrComp[] = FileToByteArray(sFilePath, 0, 15, true, settingVo);
		if (arrComp == null 
				|| (arrComp != null && arrComp.length < 15))
			return nResult;
		
		if (FileExts.pdf.toString().equals(sFileExt)) {
			byte arrKey[] = { 37, 80, 68, 70 };
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
		} else if (FileExts.mdb.toString().equals(sFileExt)) {
			byte arrKey[] = { 83, 116, 97, 110, 100, 97, 114, 100, 32, 74, 101, 116 };
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
		} else if (FileExts.rtf.toString().equals(sFileExt)) {
			byte arrKey[] = { 123, 92, 114, 116, 102, 49 };
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
		} else if (FileExts.msg.toString().equals(sFileExt)) {
			nResult = is_compoundDocument(arrComp);
		} else if (FileExts.pst.toString().equals(sFileExt)) {
			byte arrKey[] = { 33, 66, 68, 78 };
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
		} else if (FileExts.cab.toString().equals(sFileExt)) {
			byte arrKey[] = { 73, 83, 99, 40 };
			byte arrKey1[] = { 77, 83, 67, 70 };
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey1.length), arrKey1);
		} else if (FileExts.chm.toString().equals(sFileExt)) {
			byte arrKey[] = { 73, 84, 83, 70 };
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
		} else if (FileExts.eml.toString().equals(sFileExt)) {
			byte arrKey[] = { 88, 45 };
			byte arrKey1[] = { 82, 101, 116, 117, 114, 110, 45, 80 };
			byte arrKey2[] = { 70, 114, 111, 109 };
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey1.length), arrKey1);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey2.length), arrKey2);
		} else if (FileExts.hlp.toString().equals(sFileExt)) {
			byte arrKey[] = { 0, 0, -1, -1, -1, -1 };
			byte arrKey1[] = { 63, 95, 3, 0 };
			byte arrKey2[] = { 76, 78, 2, 0 };
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey1.length), arrKey1);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey2.length), arrKey2);
		} else if (FileExts.lnk.toString().equals(sFileExt)) {
			byte arrKey[] = { 76, 0, 0, 0, 1, 20, 2, 0 };
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
		} else if (FileExts.ttf.toString().equals(sFileExt)) {
			byte arrKey[] = { 0, 1, 0, 0, 0 };
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
		} else if (FileExts.mdf.toString().equals(sFileExt)) {
			byte arrKey[] = { 1, 15, 0, 0 };
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
		} else if (FileExts.ico.toString().equals(sFileExt)) {
			byte arrKey[] = { 0, 0, 1, 0 };
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
		} else if (FileExts.cur.toString().equals(sFileExt)) {
			byte arrKey[] = { 0, 0, 2, 0 };
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
		} else if (FileExts.xmp.toString().equals(sFileExt)) {
			byte arrKey[] = { 47, 42, 32, 88, 80, 77, 32, 42, 47 };
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
		} else if (FileExts.com.toString().equals(sFileExt)) {
			// Any one of these three one-byte keys or the two-byte key counts, so this check
			// passes for every object whose first byte equals one of the three values.
			byte arrKey[] = { -24 };
			byte arrKey1[] = { -23 };
			byte arrKey2[] = { -21 };
			byte arrKey3[] = { 77, 90 };
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey1.length), arrKey1);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey2.length), arrKey2);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey3.length), arrKey3);
		} else if (FileExts.exe.toString().equals(sFileExt)
					|| FileExts.dll.toString().equals(sFileExt)
					|| FileExts.ocx.toString().equals(sFileExt)) {
			byte arrKey[] = { 77, 90 };
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
		} else if (FileExts.lib.toString().equals(sFileExt)) {
			byte arrKey[] = { 33, 60, 97, 114, 99, 104, 62, 10 };
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
		} else if (FileExts.msi.toString().equals(sFileExt)) {
			nResult = is_compoundDocument(arrComp);
		} else if (FileExts.obj.toString().equals(sFileExt)) {
			byte arrKey[] = { 76, 1};
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
		} else if (FileExts.ps.toString().equals(sFileExt)) {
			byte arrKey[] = { 37, 33 };
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
		} else if (FileExts.eps.toString().equals(sFileExt)) {
			byte arrKey[] = { -59, -48, -45, -58 };
			byte arrKey1[] = { 37, 33, 80, 83, 45, 65, 100, 111 };
			nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey.length), arrKey);
			if (nResult == 0)
				nResult = is_match(ArrSliceFormTo(arrComp, 0, arrKey1.length), arrKey1);
		}

		return nResult;
	}

}
