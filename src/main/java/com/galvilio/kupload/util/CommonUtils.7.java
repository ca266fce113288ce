package com.galvilio.kupload.util;
import java.net.FileNameMap;
import java.net.URLConnection;

/**
 * Static helpers with no instance state. getMimeType is protected, so it is reachable only from
 * this package and from subclasses.
 */
public class CommonUtils
{
	/**
	 * Get the MIME type based on the file path
	 * @param pFilePath
	 * @return String
	 */
	protected static String getMimeType(String pFilePath)
	{
		// Starts as null so that a failure before the platform lookup completes returns null
		// rather than a guessed type.
		String type = null;

		// Any exception from the platform map or the extension helper is absorbed. This method
		// never throws to its caller, and errors show up only as a null or generic result.
		try
		{
			// This is the JVM-wide map that URLConnection uses. Anything installed earlier through
			// URLConnection.setFileNameMap affects every call here. The entries it knows are
			// checked before the table below.
			FileNameMap fileNameMap = URLConnection.getFileNameMap();
			// The whole path is passed in, not just the file name. The map looks the type up by
			// the name's extension. A null result means the platform has no entry for it.
			type = fileNameMap.getContentTypeFor(pFilePath);

			// The platform answer is kept unless it is null or the generic binary type. So the
			// table below only fills gaps and never overrides a specific type the JVM already
			// knows. For example, if the platform map has an entry for "pdf", editing the "pdf"
			// branch here changes nothing. To change the result for such an extension, the check
			// has to be rearranged, not the table. Both null and "application/octet-stream" count
			// as "unknown" because the platform map can report either one for an unmapped name.
			if(type == null || type.equals("application/octet-stream"))
			{
				// The full path is passed to the helper, not just the file name, so directory
				// names are left to the helper to ignore. The extension it returns is compared
				// as-is with no trimming or case change here. Example: for "upload/report.hwp", if
				// the helper returns "hwp" and the platform map had no entry, the result is
				// "application/vnd.hancom.hwp".
				String strFileExt = RaonUtils.getFileExtension(pFilePath);

				if(strFileExt.equals("323"))
					type = "text/h323";
				else if(strFileExt.equals("3g2"))
					type = "video/3gpp2";
				else if(strFileExt.equals("3gp"))
					type = "video/3gpp";
				else if(strFileExt.equals("3gp2"))
					type = "video/3gpp2";
				else if(strFileExt.equals("3gpp"))
					type = "video/3gpp";
				else if(strFileExt.equals("7z"))
					type = "application/x-7z-compressed";
				else if(strFileExt.equals("aa"))
					type = "audio/audible";
				else if(strFileExt.equals("AAC"))
					type = "audio/aac";
				else if(strFileExt.equals("aaf"))
					type = "application/octet-stream";
				else if(strFileExt.equals("aax"))
					type = "audio/vnd.audible.aax";
				else if(strFileExt.equals("ac3"))
					type = "audio/ac3";
				else if(strFileExt.equals("aca"))
					type = "application/octet-stream";
				else if(strFileExt.equals("accda"))
					type = "application/msaccess.addin";
				else if(strFileExt.equals("accdb"))
					type = "application/msaccess";
				else if(strFileExt.equals("accdc"))
					type = "application/msaccess.cab";
				else if(strFileExt.equals("accde"))
					type = "application/msaccess";
				else if(strFileExt.equals("accdr"))
					type = "application/msaccess.runtime";
				else if(strFileExt.equals("accdt"))
					type = "application/msaccess";
				else if(strFileExt.equals("accdw"))
					type = "application/msaccess.webapplication";
				else if(strFileExt.equals("accft"))
					type = "application/msaccess.ftemplate";
				else if(strFileExt.equals("acx"))
					type = "application/internet-property-stream";
				else if(strFileExt.equals("AddIn"))
					type = "text/xml";
				else if(strFileExt.equals("ade"))
					type = "application/msaccess";
				else if(strFileExt.equals("adobebridge"))
					type = "application/x-bridge-url";
				else if(strFileExt.equals("adp"))
					type = "application/msaccess";
				else if(strFileExt.equals("ADT"))
					type = "audio/vnd.dlna.adts";
				else if(strFileExt.equals("ADTS"))
					type = "audio/aac";
				else if(strFileExt.equals("afm"))
					type = "application/octet-stream";
				else if(strFileExt.equals("ai"))
					type = "application/postscript";
				else if(strFileExt.equals("aif"))
					type = "audio/x-aiff";
				else if(strFileExt.equals("aifc"))
					type = "audio/aiff";
				else if(strFileExt.equals("aiff"))
					type = "audio/aiff";
				else if(strFileExt.equals("air"))
					type = "application/vnd.adobe.air-application-installer-package+zip";
				else if(strFileExt.equals("amc"))
					type = "application/x-mpeg";
				else if(strFileExt.equals("application"))
					type = "application/x-ms-application";
				else if(strFileExt.equals("art"))
					type = "image/x-jg";
				else if(strFileExt.equals("asa"))
					type = "application/xml";
				else if(strFileExt.equals("asax"))
					type = "application/xml";
				else if(strFileExt.equals("ascx"))
					type = "application/xml";
				else if(strFileExt.equals("asd"))
					type = "application/octet-stream";
				else if(strFileExt.equals("asf"))
					type = "video/x-ms-asf";
				else if(strFileExt.equals("ashx"))
					type = "application/xml";
				else if(strFileExt.equals("asi"))
					type = "application/octet-stream";
				else if(strFileExt.equals("asm"))
					type = "text/plain";
				else if(strFileExt.equals("asmx"))
					type = "application/xml";
				else if(strFileExt.equals("aspx"))
					type = "application/xml";
				else if(strFileExt.equals("asr"))
					type = "video/x-ms-asf";
				else if(strFileExt.equals("asx"))
					type = "video/x-ms-asf";
				else if(strFileExt.equals("atom"))
					type = "application/atom+xml";
				else if(strFileExt.equals("au"))
					type = "audio/basic";
				else if(strFileExt.equals("avi"))
					type = "video/x-msvideo";
				else if(strFileExt.equals("axs"))
					type = "application/olescript";
				else if(strFileExt.equals("bas"))
					type = "text/plain";
				else if(strFileExt.equals("bcpio"))
					type = "application/x-bcpio";
				else if(strFileExt.equals("bin"))
					type = "application/octet-stream";
				else if(strFileExt.equals("bmp"))
					type = "image/bmp";
				else if(strFileExt.equals("c"))
					type = "text/plain";
				else if(strFileExt.equals("cab"))
					type = "application/octet-stream";
				else if(strFileExt.equals("caf"))
					type = "audio/x-caf";
				else if(strFileExt.equals("calx"))
					type = "application/vnd.ms-office.calx";
				else if(strFileExt.equals("cat"))
					type = "application/vnd.ms-pki.seccat";
				else if(strFileExt.equals("cc"))
					type = "text/plain";
				else if(strFileExt.equals("cd"))
					type = "text/plain";
				else if(strFileExt.equals("cdda"))
					type = "audio/aiff";
				else if(strFileExt.equals("cdf"))
					type = "application/x-cdf";
				else if(strFileExt.equals("cer"))
					type = "application/x-x509-ca-cert";
				else if(strFileExt.equals("chm"))
					type = "application/octet-stream";
				else if(strFileExt.equals("class"))
					type = "application/x-java-applet";
				else if(strFileExt.equals("clp"))
					type = "application/x-msclip";
				else if(strFileExt.equals("cmx"))
					type = "image/x-cmx";
				else if(strFileExt.equals("cnf"))
					type = "text/plain";
				else if(strFileExt.equals("cod"))
					type = "image/cis-cod";
				else if(strFileExt.equals("config"))
					type = "application/xml";
				else if(strFileExt.equals("contact"))
					type = "text/x-ms-contact";
				else if(strFileExt.equals("coverage"))
					type = "application/xml";
				else if(strFileExt.equals("cpio"))
					type = "application/x-cpio";
				else if(strFileExt.equals("cpp"))
					type = "text/plain";
				else if(strFileExt.equals("crd"))
					type = "application/x-mscardfile";
				else if(strFileExt.equals("crl"))
					type = "application/pkix-crl";
				else if(strFileExt.equals("crt"))
					type = "application/x-x509-ca-cert";
				else if(strFileExt.equals("cs"))
					type = "text/plain";
				else if(strFileExt.equals("csdproj"))
					type = "text/plain";
				else if(strFileExt.equals("csh"))
					type = "application/x-csh";
				else if(strFileExt.equals("csproj"))
					type = "text/plain";
				else if(strFileExt.equals("css"))
					type = "text/css";
				else if(strFileExt.equals("csv"))
					type = "text/csv";
				else if(strFileExt.equals("cur"))
					type = "application/octet-stream";
				else if(strFileExt.equals("cxx"))
					type = "text/plain";
				else if(strFileExt.equals("dat"))
					type = "application/octet-stream";
				else if(strFileExt.equals("datasource"))
					type = "application/xml";
				else if(strFileExt.equals("dbproj"))
					type = "text/plain";
				else if(strFileExt.equals("dcr"))
					type = "application/x-director";
				else if(strFileExt.equals("def"))
					type = "text/plain";
				else if(strFileExt.equals("deploy"))
					type = "application/octet-stream";
				else if(strFileExt.equals("der"))
					type = "application/x-x509-ca-cert";
				else if(strFileExt.equals("dgml"))
					type = "application/xml";
				else if(strFileExt.equals("dib"))
					type = "image/bmp";
				else if(strFileExt.equals("dif"))
					type = "video/x-dv";
				else if(strFileExt.equals("dir"))
					type = "application/x-director";
				else if(strFileExt.equals("disco"))
					type = "text/xml";
				else if(strFileExt.equals("dll"))
					type = "application/x-msdownload";
				else if(strFileExt.equals("dll.config"))
					type = "text/xml";
				else if(strFileExt.equals("dlm"))
					type = "text/dlm";
				else if(strFileExt.equals("doc"))
					type = "application/msword";
				else if(strFileExt.equals("docm"))
					type = "application/vnd.ms-word.document.macroEnabled.12";
				else if(strFileExt.equals("docx"))
					type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
				else if(strFileExt.equals("dot"))
					type = "application/msword";
				else if(strFileExt.equals("dotm"))
					type = "application/vnd.ms-word.template.macroEnabled.12";
				else if(strFileExt.equals("dotx"))
					type = "application/vnd.openxmlformats-officedocument.wordprocessingml.template";
				else if(strFileExt.equals("dsp"))
					type = "application/octet-stream";
				else if(strFileExt.equals("dsw"))
					type = "text/plain";
				else if(strFileExt.equals("dtd"))
					type = "text/xml";
				else if(strFileExt.equals("dtsConfig"))
					type = "text/xml";
				else if(strFileExt.equals("dv"))
					type = "video/x-dv";
				else if(strFileExt.equals("dvi"))
					type = "application/x-dvi";
				else if(strFileExt.equals("dwf"))
					type = "drawing/x-dwf";
				else if(strFileExt.equals("dwp"))
					type = "application/octet-stream";
				else if(strFileExt.equals("dxr"))
					type = "application/x-director";
				else if(strFileExt.equals("eml"))
					type = "message/rfc822";
				else if(strFileExt.equals("emz"))
					type = "application/octet-stream";
				else if(strFileExt.equals("eot"))
					type = "application/octet-stream";
				else if(strFileExt.equals("eps"))
					type = "application/postscript";
				else if(strFileExt.equals("etl"))
					type = "application/etl";
				else if(strFileExt.equals("etx"))
					type = "text/x-setext";
				else if(strFileExt.equals("evy"))
					type = "application/envoy";
				else if(strFileExt.equals("exe"))
					type = "application/octet-stream";
				else if(strFileExt.equals("exe.config"))
					type = "text/xml";
				else if(strFileExt.equals("fdf"))
					type = "application/vnd.fdf";
				else if(strFileExt.equals("fif"))
					type = "application/fractals";
				else if(strFileExt.equals("filters"))
					type = "Application/xml";
				else if(strFileExt.equals("fla"))
					type = "application/octet-stream";
				else if(strFileExt.equals("flr"))
					type = "x-world/x-vrml";
				else if(strFileExt.equals("flv"))
					type = "video/x-flv";
				else if(strFileExt.equals("fsscript"))
					type = "application/fsharp-script";
				else if(strFileExt.equals("fsx"))
					type = "application/fsharp-script";
				else if(strFileExt.equals("generictest"))
					type = "application/xml";
				else if(strFileExt.equals("gif"))
					type = "image/gif";
				else if(strFileExt.equals("group"))
					type = "text/x-ms-group";
				else if(strFileExt.equals("gsm"))
					type = "audio/x-gsm";
				else if(strFileExt.equals("gtar"))
					type = "application/x-gtar";
				else if(strFileExt.equals("gz"))
					type = "application/x-gzip";
				else if(strFileExt.equals("h"))
					type = "text/plain";
				else if(strFileExt.equals("hdf"))
					type = "application/x-hdf";
				else if(strFileExt.equals("hdml"))
					type = "text/x-hdml";
				else if(strFileExt.equals("hhc"))
					type = "application/x-oleobject";
				else if(strFileExt.equals("hhk"))
					type = "application/octet-stream";
				else if(strFileExt.equals("hhp"))
					type = "application/octet-stream";
				else if(strFileExt.equals("hlp"))
					type = "application/winhlp";
				else if(strFileExt.equals("hml"))
					type = "application/vnd.hancom.hml";
				else if(strFileExt.equals("hpp"))
					type = "text/plain";
				else if(strFileExt.equals("hqx"))
					type = "application/mac-binhex40";
				else if(strFileExt.equals("hta"))
					type = "application/hta";
				else if(strFileExt.equals("htc"))
					type = "text/x-component";
				else if(strFileExt.equals("htm"))
					type = "text/html";
				else if(strFileExt.equals("html"))
					type = "text/html";
				else if(strFileExt.equals("htt"))
					type = "text/webviewhtml";
				else if(strFileExt.equals("hwp"))
					type = "application/vnd.hancom.hwp";
				else if(strFileExt.equals("hwt"))
					type = "application/vnd.hancom.hwt";
				else if(strFileExt.equals("hwpx"))
					type = "application/vnd.hancom.hwpx";
				else if(strFileExt.equals("hxa"))
					type = "application/xml";
				else if(strFileExt.equals("hxc"))
					type = "application/xml";
				else if(strFileExt.equals("hxd"))
					type = "application/octet-stream";
				else if(strFileExt.equals("hxe"))
					type = "application/xml";
				else if(strFileExt.equals("hxf"))
					type = "application/xml";
				else if(strFileExt.equals("hxh"))
					type = "application/octet-stream";
				else if(strFileExt.equals("hxi"))
					type = "application/octet-stream";
				else if(strFileExt.equals("hxk"))
					type = "application/xml";
				else if(strFileExt.equals("hxq"))
					type = "application/octet-stream";
				else if(strFileExt.equals("hxr"))
					type = "application/octet-stream";
				else if(strFileExt.equals("hxs"))
					type = "application/octet-stream";
				else if(strFileExt.equals("hxt"))
					type = "text/html";
				else if(strFileExt.equals("hxv"))
					type = "application/xml";
				else if(strFileExt.equals("hxw"))
					type = "application/octet-stream";
				else if(strFileExt.equals("hxx"))
					type = "text/plain";
				else if(strFileExt.equals("i"))
					type = "text/plain";
				else if(strFileExt.equals("ico"))
					type = "image/x-icon";
				else if(strFileExt.equals("ics"))
					type = "application/octet-stream";
				else if(strFileExt.equals("idl"))
					type = "text/plain";
				else if(strFileExt.equals("ief"))
					type = "image/ief";
				else if(strFileExt.equals("iii"))
					type = "application/x-iphone";
				else if(strFileExt.equals("inc"))
					type = "text/plain";
				else if(strFileExt.equals("inf"))
					type = "application/octet-stream";
				else if(strFileExt.equals("inl"))
					type = "text/plain";
				else if(strFileExt.equals("ins"))
					type = "application/x-internet-signup";
				else if(strFileExt.equals("ipa"))
					type = "application/x-itunes-ipa";
				else if(strFileExt.equals("ipg"))
					type = "application/x-itunes-ipg";
				else if(strFileExt.equals("ipproj"))
					type = "text/plain";
				else if(strFileExt.equals("ipsw"))
					type = "application/x-itunes-ipsw";
				else if(strFileExt.equals("iqy"))
					type = "text/x-ms-iqy";
				else if(strFileExt.equals("isp"))
					type = "application/x-internet-signup";
				else if(strFileExt.equals("ite"))
					type = "application/x-itunes-ite";
				else if(strFileExt.equals("itlp"))
					type = "application/x-itunes-itlp";
				else if(strFileExt.equals("itms"))
					type = "application/x-itunes-itms";
				else if(strFileExt.equals("itpc"))
					type = "application/x-itunes-itpc";
				else if(strFileExt.equals("IVF"))
					type = "video/x-ivf";
				else if(strFileExt.equals("jar"))
					type = "application/java-archive";
				else if(strFileExt.equals("java"))
					type = "application/octet-stream";
				else if(strFileExt.equals("jck"))
					type = "application/liquidmotion";
				else if(strFileExt.equals("jcz"))
					type = "application/liquidmotion";
				else if(strFileExt.equals("jfif"))
					type = "image/pjpeg";
				else if(strFileExt.equals("jnlp"))
					type = "application/x-java-jnlp-file";
				else if(strFileExt.equals("jpb"))
					type = "application/octet-stream";
				else if(strFileExt.equals("jpe"))
					type = "image/jpeg";
				else if(strFileExt.equals("jpeg"))
					type = "image/jpeg";
				else if(strFileExt.equals("jpg"))
					type = "image/jpeg";
				else if(strFileExt.equals("js"))
					type = "application/x-javascript";
				else if(strFileExt.equals("jsx"))
					type = "text/jscript";
				else if(strFileExt.equals("jsxbin"))
					type = "text/plain";
				else if(strFileExt.equals("latex"))
					type = "application/x-latex";
				else if(strFileExt.equals("library-ms"))
					type = "application/windows-library+xml";
				else if(strFileExt.equals("lit"))
					type = "application/x-ms-reader";
				else if(strFileExt.equals("loadtest"))
					type = "application/xml";
				else if(strFileExt.equals("lpk"))
					type = "application/octet-stream";
				else if(strFileExt.equals("lsf"))
					type = "video/x-la-asf";
				else if(strFileExt.equals("lst"))
					type = "text/plain";
				else if(strFileExt.equals("lsx"))
					type = "video/x-la-asf";
				else if(strFileExt.equals("lzh"))
					type = "application/octet-stream";
				else if(strFileExt.equals("m13"))
					type = "application/x-msmediaview";
				else if(strFileExt.equals("m14"))
					type = "application/x-msmediaview";
				else if(strFileExt.equals("m1v"))
					type = "video/mpeg";
				else if(strFileExt.equals("m2t"))
					type = "video/vnd.dlna.mpeg-tts";
				else if(strFileExt.equals("m2ts"))
					type = "video/vnd.dlna.mpeg-tts";
				else if(strFileExt.equals("m2v"))
					type = "video/mpeg";
				else if(strFileExt.equals("m3u"))
					type = "audio/x-mpegurl";
				else if(strFileExt.equals("m3u8"))
					type = "audio/x-mpegurl";
				else if(strFileExt.equals("m4a"))
					type = "audio/m4a";
				else if(strFileExt.equals("m4b"))
					type = "audio/m4b";
				else if(strFileExt.equals("m4p"))
					type = "audio/m4p";
				else if(strFileExt.equals("m4r"))
					type = "audio/x-m4r";
				else if(strFileExt.equals("m4v"))
					type = "video/x-m4v";
				else if(strFileExt.equals("mac"))
					type = "image/x-macpaint";
				else if(strFileExt.equals("mak"))
					type = "text/plain";
				else if(strFileExt.equals("man"))
					type = "application/x-troff-man";
				else if(strFileExt.equals("manifest"))
					type = "application/x-ms-manifest";
				else if(strFileExt.equals("map"))
					type = "text/plain";
				else if(strFileExt.equals("master"))
					type = "application/xml";
				else if(strFileExt.equals("mda"))
					type = "application/msaccess";
				else if(strFileExt.equals("mdb"))
					type = "application/x-msaccess";
				else if(strFileExt.equals("mde"))
					type = "application/msaccess";
				else if(strFileExt.equals("mdp"))
					type = "application/octet-stream";
				else if(strFileExt.equals("me"))
					type = "application/x-troff-me";
				else if(strFileExt.equals("mfp"))
					type = "application/x-shockwave-flash";
				else if(strFileExt.equals("mht"))
					type = "message/rfc822";
				else if(strFileExt.equals("mhtml"))
					type = "message/rfc822";
				else if(strFileExt.equals("mid"))
					type = "audio/mid";
				else if(strFileExt.equals("midi"))
					type = "audio/mid";
				else if(strFileExt.equals("mix"))
					type = "application/octet-stream";
				else if(strFileExt.equals("mk"))
					type = "text/plain";
				else if(strFileExt.equals("mmf"))
					type = "application/x-smaf";
				else if(strFileExt.equals("mno"))
					type = "text/xml";
				else if(strFileExt.equals("mny"))
					type = "application/x-msmoney";
				else if(strFileExt.equals("mod"))
					type = "video/mpeg";
				else if(strFileExt.equals("mov"))
					type = "video/quicktime";
				else if(strFileExt.equals("movie"))
					type = "video/x-sgi-movie";
				else if(strFileExt.equals("mp2"))
					type = "video/mpeg";
				else if(strFileExt.equals("mp2v"))
					type = "video/mpeg";
				else if(strFileExt.equals("mp3"))
					type = "audio/mpeg";
				else if(strFileExt.equals("mp4"))
					type = "video/mp4";
				else if(strFileExt.equals("mp4v"))
					type = "video/mp4";
				else if(strFileExt.equals("mpa"))
					type = "video/mpeg";
				else if(strFileExt.equals("mpe"))
					type = "video/mpeg";
				else if(strFileExt.equals("mpeg"))
					type = "video/mpeg";
				else if(strFileExt.equals("mpf"))
					type = "application/vnd.ms-mediapackage";
				else if(strFileExt.equals("mpg"))
					type = "video/mpeg";
				else if(strFileExt.equals("mpp"))
					type = "application/vnd.ms-project";
				else if(strFileExt.equals("mpv2"))
					type = "video/mpeg";
				else if(strFileExt.equals("mqv"))
					type = "video/quicktime";
				else if(strFileExt.equals("ms"))
					type = "application/x-troff-ms";
				else if(strFileExt.equals("msi"))
					type = "application/octet-stream";
				else if(strFileExt.equals("mso"))
					type = "application/octet-stream";
				else if(strFileExt.equals("mts"))
					type = "video/vnd.dlna.mpeg-tts";
				else if(strFileExt.equals("mtx"))
					type = "application/xml";
				else if(strFileExt.equals("mvb"))
					type = "application/x-msmediaview";
				else if(strFileExt.equals("mvc"))
					type = "application/x-miva-compiled";
				else if(strFileExt.equals("mxp"))
					type = "application/x-mmxp";
				else if(strFileExt.equals("nc"))
					type = "application/x-netcdf";
				else if(strFileExt.equals("nsc"))
					type = "video/x-ms-asf";
				else if(strFileExt.equals("nws"))
					type = "message/rfc822";
				else if(strFileExt.equals("ocx"))
					type = "application/octet-stream";
				else if(strFileExt.equals("oda"))
					type = "application/oda";
				else if(strFileExt.equals("odc"))
					type = "text/x-ms-odc";
				else if(strFileExt.equals("odh"))
					type = "text/plain";
				else if(strFileExt.equals("odl"))
					type = "text/plain";
				else if(strFileExt.equals("odp"))
					type = "application/vnd.oasis.opendocument.presentation";
				else if(strFileExt.equals("ods"))
					type = "application/oleobject";
				else if(strFileExt.equals("odt"))
					type = "application/vnd.oasis.opendocument.text";
				else if(strFileExt.equals("one"))
					type = "application/onenote";
				else if(strFileExt.equals("onea"))
					type = "application/onenote";
				else if(strFileExt.equals("onepkg"))
					type = "application/onenote";
				else if(strFileExt.equals("onetmp"))
					type = "application/onenote";
				else if(strFileExt.equals("onetoc"))
					type = "application/onenote";
				else if(strFileExt.equals("onetoc2"))
					type = "application/onenote";
				else if(strFileExt.equals("orderedtest"))
					type = "application/xml";
				else if(strFileExt.equals("osdx"))
					type = "application/opensearchdescription+xml";
				else if(strFileExt.equals("p10"))
					type = "application/pkcs10";
				else if(strFileExt.equals("p12"))
					type = "application/x-pkcs12";
				else if(strFileExt.equals("p7b"))
					type = "application/x-pkcs7-certificates";
				else if(strFileExt.equals("p7c"))
					type = "application/pkcs7-mime";
				else if(strFileExt.equals("p7m"))
					type = "application/pkcs7-mime";
				else if(strFileExt.equals("p7r"))
					type = "application/x-pkcs7-certreqresp";
				else if(strFileExt.equals("p7s"))
					type = "application/pkcs7-signature";
				else if(strFileExt.equals("pbm"))
					type = "image/x-portable-bitmap";
				else if(strFileExt.equals("pcast"))
					type = "application/x-podcast";
				else if(strFileExt.equals("pct"))
					type = "image/pict";
				else if(strFileExt.equals("pcx"))
					type = "application/octet-stream";
				else if(strFileExt.equals("pcz"))
					type = "application/octet-stream";
				else if(strFileExt.equals("pdf"))
					type = "application/pdf";
				else if(strFileExt.equals("pfb"))
					type = "application/octet-stream";
				else if(strFileExt.equals("pfm"))
					type = "application/octet-stream";
				else if(strFileExt.equals("pfx"))
					type = "application/x-pkcs12";
				else if(strFileExt.equals("pgm"))
					type = "image/x-portable-graymap";
				else if(strFileExt.equals("pic"))
					type = "image/pict";
				else if(strFileExt.equals("pict"))
					type = "image/pict";
				else if(strFileExt.equals("pkgdef"))
					type = "text/plain";
				else if(strFileExt.equals("pkgundef"))
					type = "text/plain";
				else if(strFileExt.equals("pko"))
					type = "application/vnd.ms-pki.pko";
				else if(strFileExt.equals("pls"))
					type = "audio/scpls";
				else if(strFileExt.equals("pma"))
					type = "application/x-perfmon";
				else if(strFileExt.equals("pmc"))
					type = "application/x-perfmon";
				else if(strFileExt.equals("pml"))
					type = "application/x-perfmon";
				else if(strFileExt.equals("pmr"))
					type = "application/x-perfmon";
				else if(strFileExt.equals("pmw"))
					type = "application/x-perfmon";
				else if(strFileExt.equals("png"))
					type = "image/png";
				else if(strFileExt.equals("pnm"))
					type = "image/x-portable-anymap";
				else if(strFileExt.equals("pnt"))
					type = "image/x-macpaint";
				else if(strFileExt.equals("pntg"))
					type = "image/x-macpaint";
				else if(strFileExt.equals("pnz"))
					type = "image/png";
				else if(strFileExt.equals("pot"))
					type = "application/vnd.ms-powerpoint";
				else if(strFileExt.equals("potm"))
					type = "application/vnd.ms-powerpoint.template.macroEnabled.12";
				else if(strFileExt.equals("potx"))
					type = "application/vnd.openxmlformats-officedocument.presentationml.template";
				else if(strFileExt.equals("ppa"))
					type = "application/vnd.ms-powerpoint";
				else if(strFileExt.equals("ppam"))
					type = "application/vnd.ms-powerpoint.addin.macroEnabled.12";
				else if(strFileExt.equals("ppm"))
					type = "image/x-portable-pixmap";
				else if(strFileExt.equals("pps"))
					type = "application/vnd.ms-powerpoint";
				else if(strFileExt.equals("ppsm"))
					type = "application/vnd.ms-powerpoint.slideshow.macroEnabled.12";
				else if(strFileExt.equals("ppsx"))
					type = "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
				else if(strFileExt.equals("ppt"))
					type = "application/vnd.ms-powerpoint";
				else if(strFileExt.equals("pptm"))
					type = "application/vnd.ms-powerpoint.presentation.macroEnabled.12";
				else if(strFileExt.equals("pptx"))
					type = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
				else if(strFileExt.equals("prf"))
					type = "application/pics-rules";
				else if(strFileExt.equals("prm"))
					type = "application/octet-stream";
				else if(strFileExt.equals("prx"))
					type = "application/octet-stream";
				else if(strFileExt.equals("ps"))
					type = "application/postscript";
				else if(strFileExt.equals("psc1"))
					type = "application/PowerShell";
				else if(strFileExt.equals("psd"))
					type = "application/octet-stream";
				else if(strFileExt.equals("psess"))
					type = "application/xml";
				else if(strFileExt.equals("psm"))
					type = "application/octet-stream";
				else if(strFileExt.equals("psp"))
					type = "application/octet-stream";
				else if(strFileExt.equals("pub"))
					type = "application/x-mspublisher";
				else if(strFileExt.equals("pwz"))
					type = "application/vnd.ms-powerpoint";
				else if(strFileExt.equals("qht"))
					type = "text/x-html-insertion";
				else if(strFileExt.equals("qhtm"))
					type = "text/x-html-insertion";
				else if(strFileExt.equals("qt"))
					type = "video/quicktime";
				else if(strFileExt.equals("qti"))
					type = "image/x-quicktime";
				else if(strFileExt.equals("qtif"))
					type = "image/x-quicktime";
				else if(strFileExt.equals("qtl"))
					type = "application/x-quicktimeplayer";
				else if(strFileExt.equals("qxd"))
					type = "application/octet-stream";
				else if(strFileExt.equals("ra"))
					type = "audio/x-pn-realaudio";
				else if(strFileExt.equals("ram"))
					type = "audio/x-pn-realaudio";
				else if(strFileExt.equals("rar"))
					type = "application/octet-stream";
				else if(strFileExt.equals("ras"))
					type = "image/x-cmu-raster";
				else if(strFileExt.equals("rat"))
					type = "application/rat-file";
				else if(strFileExt.equals("rc"))
					type = "text/plain";
				else if(strFileExt.equals("rc2"))
					type = "text/plain";
				else if(strFileExt.equals("rct"))
					type = "text/plain";
				else if(strFileExt.equals("rdlc"))
					type = "application/xml";
				else if(strFileExt.equals("resx"))
					type = "application/xml";
				else if(strFileExt.equals("rf"))
					type = "image/vnd.rn-realflash";
				else if(strFileExt.equals("rgb"))
					type = "image/x-rgb";
				else if(strFileExt.equals("rgs"))
					type = "text/plain";
				else if(strFileExt.equals("rm"))
					type = "application/vnd.rn-realmedia";
				else if(strFileExt.equals("rmi"))
					type = "audio/mid";
				else if(strFileExt.equals("rmp"))
					type = "application/vnd.rn-rn_music_package";
				else if(strFileExt.equals("roff"))
					type = "application/x-troff";
				else if(strFileExt.equals("rpm"))
					type = "audio/x-pn-realaudio-plugin";
				else if(strFileExt.equals("rqy"))
					type = "text/x-ms-rqy";
				else if(strFileExt.equals("rtf"))
					type = "application/rtf";
				else if(strFileExt.equals("rtx"))
					type = "text/richtext";
				else if(strFileExt.equals("ruleset"))
					type = "application/xml";
				else if(strFileExt.equals("s"))
					type = "text/plain";
				else if(strFileExt.equals("safariextz"))
					type = "application/x-safari-safariextz";
				else if(strFileExt.equals("scd"))
					type = "application/x-msschedule";
				else if(strFileExt.equals("sct"))
					type = "text/scriptlet";
				else if(strFileExt.equals("sd2"))
					type = "audio/x-sd2";
				else if(strFileExt.equals("sdp"))
					type = "application/sdp";
				else if(strFileExt.equals("sea"))
					type = "application/octet-stream";
				else if(strFileExt.equals("searchConnector-ms"))
					type = "application/windows-search-connector+xml";
				else if(strFileExt.equals("setpay"))
					type = "application/set-payment-initiation";
				else if(strFileExt.equals("setreg"))
					type = "application/set-registration-initiation";
				else if(strFileExt.equals("settings"))
					type = "application/xml";
				else if(strFileExt.equals("sgimb"))
					type = "application/x-sgimb";
				else if(strFileExt.equals("sgml"))
					type = "text/sgml";
				else if(strFileExt.equals("sh"))
					type = "application/x-sh";
				else if(strFileExt.equals("shar"))
					type = "application/x-shar";
				else if(strFileExt.equals("shtml"))
					type = "text/html";
				else if(strFileExt.equals("sit"))
					type = "application/x-stuffit";
				else if(strFileExt.equals("sitemap"))
					type = "application/xml";
				else if(strFileExt.equals("skin"))
					type = "application/xml";
				else if(strFileExt.equals("sldm"))
					type = "application/vnd.ms-powerpoint.slide.macroEnabled.12";
				else if(strFileExt.equals("sldx"))
					type = "application/vnd.openxmlformats-officedocument.presentationml.slide";
				else if(strFileExt.equals("slk"))
					type = "application/vnd.ms-excel";
				else if(strFileExt.equals("sln"))
					type = "text/plain";
				else if(strFileExt.equals("slupkg-ms"))
					type = "application/x-ms-license";
				else if(strFileExt.equals("smd"))
					type = "audio/x-smd";
				else if(strFileExt.equals("smi"))
					type = "application/octet-stream";
				else if(strFileExt.equals("smx"))
					type = "audio/x-smd";
				else if(strFileExt.equals("smz"))
					type = "audio/x-smd";
				else if(strFileExt.equals("snd"))
					type = "audio/basic";
				else if(strFileExt.equals("snippet"))
					type = "application/xml";
				else if(strFileExt.equals("snp"))
					type = "application/octet-stream";
				else if(strFileExt.equals("sol"))
					type = "text/plain";
				else if(strFileExt.equals("sor"))
					type = "text/plain";
				else if(strFileExt.equals("spc"))
					type = "application/x-pkcs7-certificates";
				else if(strFileExt.equals("spl"))
					type = "application/futuresplash";
				else if(strFileExt.equals("src"))
					type = "application/x-wais-source";
				else if(strFileExt.equals("srf"))
					type = "text/plain";
				else if(strFileExt.equals("SSISDeploymentManifest"))
					type = "text/xml";
				else if(strFileExt.equals("ssm"))
					type = "application/streamingmedia";
				else if(strFileExt.equals("sst"))
					type = "application/vnd.ms-pki.certstore";
				else if(strFileExt.equals("stl"))
					type = "application/vnd.ms-pki.stl";
				else if(strFileExt.equals("sv4cpio"))
					type = "application/x-sv4cpio";
				else if(strFileExt.equals("sv4crc"))
					type = "application/x-sv4crc";
				else if(strFileExt.equals("svc"))
					type = "application/xml";
				else if(strFileExt.equals("swf"))
					type = "application/x-shockwave-flash";
				else if(strFileExt.equals("t"))
					type = "application/x-troff";
				else if(strFileExt.equals("tar"))
					type = "application/x-tar";
				else if(strFileExt.equals("tcl"))
					type = "application/x-tcl";
				else if(strFileExt.equals("testrunconfig"))
					type = "application/xml";
				else if(strFileExt.equals("testsettings"))
					type = "application/xml";
				else if(strFileExt.equals("tex"))
					type = "application/x-tex";
				else if(strFileExt.equals("texi"))
					type = "application/x-texinfo";
				else if(strFileExt.equals("texinfo"))
					type = "application/x-texinfo";
				else if(strFileExt.equals("tgz"))
					type = "application/x-compressed";
				else if(strFileExt.equals("thmx"))
					type = "application/vnd.ms-officetheme";
				else if(strFileExt.equals("thn"))
					type = "application/octet-stream";
				else if(strFileExt.equals("tif"))
					type = "image/tiff";
				else if(strFileExt.equals("tiff"))
					type = "image/tiff";
				else if(strFileExt.equals("tlh"))
					type = "text/plain";
				else if(strFileExt.equals("tli"))
					type = "text/plain";
				else if(strFileExt.equals("toc"))
					type = "application/octet-stream";
				else if(strFileExt.equals("tr"))
					type = "application/x-troff";
				else if(strFileExt.equals("trm"))
					type = "application/x-msterminal";
				else if(strFileExt.equals("trx"))
					type = "application/xml";
				else if(strFileExt.equals("ts"))
					type = "video/vnd.dlna.mpeg-tts";
				else if(strFileExt.equals("tsv"))
					type = "text/tab-separated-values";
				else if(strFileExt.equals("ttf"))
					type = "application/octet-stream";
				else if(strFileExt.equals("tts"))
					type = "video/vnd.dlna.mpeg-tts";
				else if(strFileExt.equals("txt"))
					type = "text/plain";
				else if(strFileExt.equals("u32"))
					type = "application/octet-stream";
				else if(strFileExt.equals("uls"))
					type = "text/iuls";
				else if(strFileExt.equals("user"))
					type = "text/plain";
				else if(strFileExt.equals("ustar"))
					type = "application/x-ustar";
				else if(strFileExt.equals("vb"))
					type = "text/plain";
				else if(strFileExt.equals("vbdproj"))
					type = "text/plain";
				else if(strFileExt.equals("vbk"))
					type = "video/mpeg";
				else if(strFileExt.equals("vbproj"))
					type = "text/plain";
				else if(strFileExt.equals("vbs"))
					type = "text/vbscript";
				else if(strFileExt.equals("vcf"))
					type = "text/x-vcard";
				else if(strFileExt.equals("vcproj"))
					type = "Application/xml";
				else if(strFileExt.equals("vcs"))
					type = "text/plain";
				else if(strFileExt.equals("vcxproj"))
					type = "Application/xml";
				else if(strFileExt.equals("vddproj"))
					type = "text/plain";
				else if(strFileExt.equals("vdp"))
					type = "text/plain";
				else if(strFileExt.equals("vdproj"))
					type = "text/plain";
				else if(strFileExt.equals("vdx"))
					type = "application/vnd.ms-visio.viewer";
				else if(strFileExt.equals("vml"))
					type = "text/xml";
				else if(strFileExt.equals("vscontent"))
					type = "application/xml";
				else if(strFileExt.equals("vsct"))
					type = "text/xml";
				else if(strFileExt.equals("vsd"))
					type = "application/vnd.visio";
				else if(strFileExt.equals("vsi"))
					type = "application/ms-vsi";
				else if(strFileExt.equals("vsix"))
					type = "application/vsix";
				else if(strFileExt.equals("vsixlangpack"))
					type = "text/xml";
				else if(strFileExt.equals("vsixmanifest"))
					type = "text/xml";
				else if(strFileExt.equals("vsmdi"))
					type = "application/xml";
				else if(strFileExt.equals("vspscc"))
					type = "text/plain";
				else if(strFileExt.equals("vss"))
					type = "application/vnd.visio";
				else if(strFileExt.equals("vsscc"))
					type = "text/plain";
				else if(strFileExt.equals("vssettings"))
					type = "text/xml";
				else if(strFileExt.equals("vssscc"))
					type = "text/plain";
				else if(strFileExt.equals("vst"))
					type = "application/vnd.visio";
				else if(strFileExt.equals("vstemplate"))
					type = "text/xml";
				else if(strFileExt.equals("vsto"))
					type = "application/x-ms-vsto";
				else if(strFileExt.equals("vsw"))
					type = "application/vnd.visio";
				else if(strFileExt.equals("vsx"))
					type = "application/vnd.visio";
				else if(strFileExt.equals("vtx"))
					type = "application/vnd.visio";
				else if(strFileExt.equals("wav"))
					type = "audio/wav";
				else if(strFileExt.equals("wave"))
					type = "audio/wav";
				else if(strFileExt.equals("wax"))
					type = "audio/x-ms-wax";
				else if(strFileExt.equals("wbk"))
					type = "application/msword";
				else if(strFileExt.equals("wbmp"))
					type = "image/vnd.wap.wbmp";
				else if(strFileExt.equals("wcm"))
					type = "application/vnd.ms-works";
				else if(strFileExt.equals("wdb"))
					type = "application/vnd.ms-works";
				else if(strFileExt.equals("wdp"))
					type = "image/vnd.ms-photo";
				else if(strFileExt.equals("webarchive"))
					type = "application/x-safari-webarchive";
				else if(strFileExt.equals("webtest"))
					type = "application/xml";
				else if(strFileExt.equals("wiq"))
					type = "application/xml";
				else if(strFileExt.equals("wiz"))
					type = "application/msword";
				else if(strFileExt.equals("wks"))
					type = "application/vnd.ms-works";
				else if(strFileExt.equals("WLMP"))
					type = "application/wlmoviemaker";
				else if(strFileExt.equals("wlpginstall"))
					type = "application/x-wlpg-detect";
				else if(strFileExt.equals("wlpginstall3"))
					type = "application/x-wlpg3-detect";
				else if(strFileExt.equals("wm"))
					type = "video/x-ms-wm";
				else if(strFileExt.equals("wma"))
					type = "audio/x-ms-wma";
				else if(strFileExt.equals("wmd"))
					type = "application/x-ms-wmd";
				else if(strFileExt.equals("wmf"))
					type = "application/x-msmetafile";
				else if(strFileExt.equals("wml"))
					type = "text/vnd.wap.wml";
				else if(strFileExt.equals("wmlc"))
					type = "application/vnd.wap.wmlc";
				else if(strFileExt.equals("wmls"))
					type = "text/vnd.wap.wmlscript";
				else if(strFileExt.equals("wmlsc"))
					type = "application/vnd.wap.wmlscriptc";
				else if(strFileExt.equals("wmp"))
					type = "video/x-ms-wmp";
				else if(strFileExt.equals("wmv"))
					type = "video/x-ms-wmv";
				else if(strFileExt.equals("wmx"))
					type = "video/x-ms-wmx";
				else if(strFileExt.equals("wmz"))
					type = "application/x-ms-wmz";
				else if(strFileExt.equals("wpl"))
					type = "application/vnd.ms-wpl";
				else if(strFileExt.equals("wps"))
					type = "application/vnd.ms-works";
				else if(strFileExt.equals("wri"))
					type = "application/x-mswrite";
				else if(strFileExt.equals("wrl"))
					type = "x-world/x-vrml";
				else if(strFileExt.equals("wrz"))
					type = "x-world/x-vrml";
				else if(strFileExt.equals("wsc"))
					type = "text/scriptlet";
				else if(strFileExt.equals("wsdl"))
					type = "text/xml";
				else if(strFileExt.equals("wvx"))
					type = "video/x-ms-wvx";
				else if(strFileExt.equals("x"))
					type = "application/directx";
				else if(strFileExt.equals("xaf"))
					type = "x-world/x-vrml";
				else if(strFileExt.equals("xaml"))
					type = "application/xaml+xml";
				else if(strFileExt.equals("xap"))
					type = "application/x-silverlight-app";
				else if(strFileExt.equals("xbap"))
					type = "application/x-ms-xbap";
				else if(strFileExt.equals("xbm"))
					type = "image/x-xbitmap";
				else if(strFileExt.equals("xdr"))
					type = "text/plain";
				else if(strFileExt.equals("xht"))
					type = "application/xhtml+xml";
				else if(strFileExt.equals("xhtml"))
					type = "application/xhtml+xml";
				else if(strFileExt.equals("xla"))
					type = "application/vnd.ms-excel";
				else if(strFileExt.equals("xlam"))
					type = "application/vnd.ms-excel.addin.macroEnabled.12";
				else if(strFileExt.equals("xlc"))
					type = "application/vnd.ms-excel";
				else if(strFileExt.equals("xld"))
					type = "application/vnd.ms-excel";
				else if(strFileExt.equals("xlk"))
					type = "application/vnd.ms-excel";
				else if(strFileExt.equals("xll"))
					type = "application/vnd.ms-excel";
				else if(strFileExt.equals("xlm"))
					type = "application/vnd.ms-excel";
				else if(strFileExt.equals("xls"))
					type = "application/vnd.ms-excel";
				else if(strFileExt.equals("xlsb"))
					type = "application/vnd.ms-excel.sheet.binary.macroEnabled.12";
				else if(strFileExt.equals("xlsm"))
					type = "application/vnd.ms-excel.sheet.macroEnabled.12";
				else if(strFileExt.equals("xlsx"))
					type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
				else if(strFileExt.equals("xlt"))
					type = "application/vnd.ms-excel";
				else if(strFileExt.equals("xltm"))
					type = "application/vnd.ms-excel.template.macroEnabled.12";
				else if(strFileExt.equals("xltx"))
					type = "application/vnd.openxmlformats-officedocument.spreadsheetml.template";
				else if(strFileExt.equals("xlw"))
					type = "application/vnd.ms-excel";
				else if(strFileExt.equals("xml"))
					type = "text/xml";
				else if(strFileExt.equals("xmta"))
					type = "application/xml";
				else if(strFileExt.equals("xof"))
					type = "x-world/x-vrml";
				else if(strFileExt.equals("XOML"))
					type = "text/plain";
				else if(strFileExt.equals("xpm"))
					type = "image/x-xpixmap";
				else if(strFileExt.equals("xps"))
					type = "application/vnd.ms-xpsdocument";
				else if(strFileExt.equals("xrm-ms"))
					type = "text/xml";
				else if(strFileExt.equals("xsc"))
					type = "application/xml";
				else if(strFileExt.equals("xsd"))
					type = "text/xml";
				else if(strFileExt.equals("xsf"))
					type = "text/xml";
				else if(strFileExt.equals("xsl"))
					type = "text/xml";
				else if(strFileExt.equals("xslt"))
					type = "text/xml";
				else if(strFileExt.equals("xsn"))
					type = "application/octet-stream";
				else if(strFileExt.equals("xss"))
					type = "application/xml";
				else if(strFileExt.equals("xtp"))
					type = "application/octet-stream";
				else if(strFileExt.equals("xwd"))
					type = "image/x-xwindowdump";
				else if(strFileExt.equals("z"))
					type = "application/x-compress";
				else if(strFileExt.equals("zip"))
					type = "application/x-zip-compressed";
				else
					type = "application/octet-stream";
			}
		}
		catch(Exception e)
		{
			// on failure, the type found so far is returned
		}

		// Returns null only when an exception is thrown while type is still null, that is, before
		// the platform lookup has produced a value. If the table is reached without an exception,
		// every path assigns a value, because the final else sets "application/octet-stream". If
		// getFileExtension returns null, the first equals call throws a NullPointerException. The
		// catch block then returns whatever the platform map gave, which is null or
		// "application/octet-stream". Callers that need a non-null type must handle the null case
		// themselves.
		return type;
	}
}
