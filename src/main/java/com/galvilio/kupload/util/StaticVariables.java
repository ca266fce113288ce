package com.galvilio.kupload.util;

import java.io.File;
import java.util.HashMap;

public class StaticVariables {
	
	// 서버 버전
	public static String strServerVersion = "2018.1548512.1555.28";
	
	// 경로 구분자
	public static String strPathChar = File.separator;
	
	// 캐릭터셋
	public static String strCharacterEncoding = "UTF-8";
	
	// AES 관련 데이터
	public static String strCipherTransformation = "AES/CBC/PKCS5Padding";
	public static String strAesEncryptionAlgorithm = "AES";
	public static int iCipherKeySize128 = 16;
	public static int iCipherKeySize256 = 32;
	public static int iCipherBlockSize = 16;

	// 암호화시 필요사항들
	public static String strUploadServerString = "UPLOAD_SERVER_STRING_PLACEHOLDER";			
	public static String charSetBody = "BCDEANOPQRSFGHIJKLYZMTUVWX";
	public static String strVertical = "\u000B";
	public static String strFormfeed = "\f";
	public static String strBackspace = "\b"; 	
	
	// 업로드 옵션 (버퍼 크기)
	public static int iBufferSize = 1024 * 256; 			// 256kbyte
	public static int iBufferSizeCompress = 1024 * 768; 	// 768kbyte
	public static int iBufferSizeCompressRate = 1024 * 1024; 	// 1024kbyte
	public static int iBufferSizeResumeCorrection = 1024 * 1024;	// 1024kbyte 
	
	// 파일 업로드시 사용될 임시 확장자명
	public static String strTempSuffix = ".raon.tmp";
	public static String strResumeTempSuffix = ".resumeraon.tmp";
	public static String strSVTempSuffix = ".sharevalue.raon.tmp";
	
	// 암호화 키 값
	public static int[] aryEdsk1 = {0, 0, 0, 0};
	public static char[] aryEdsk2 = {'x', 'x', 'x', 'x', 'x', 'x', 'x'};
	
	// GUID 생성시 추가 시켜줄 숫자
	public static long lGuidAdditionNumber = 1L;
	
	// 파일/폴더 삭제를 위한 날짜
	public static String strGarbageCleanDate;
	
	// postMessage 관련 설정 Text 값
	public static String strPostMessageText1 = "<html><head><script type=\"text/javascript\">if (window.postMessage) {if (window.addEventListener) {window.addEventListener('message', function (e) {var sendUrl = e.origin;var data = document.body.innerHTML;e.source.postMessage(data, sendUrl);}, false);}else if (window.attachEvent) {window.attachEvent('onmessage', function (e) {var sendUrl = e.origin;var data = document.body.innerHTML;e.source.postMessage(data, sendUrl);});}}</script></head><body>";
	public static String strPostMessageText2 = "</body></html>";
	
	// 문자셋 뒷부분
	public static String charSetTail = "5890167234+/=";
	
	// xml config 정보를 담고 있을 hashmap
	public static HashMap<String, String> hmConfigXml = new HashMap<String, String>();
	
	public static String strTempPath;
}
