/*
 * Builds the reply to a server check: a greeting with the server version, then, as settings allow,
 * a cloud settings block, the SWork auth key and the open-folder app value, all joined by form
 * feeds. Each optional value is AES-encrypted, encoded, and has '+' rewritten as %2B before being
 * appended. Extra form feeds are inserted for absent sections so that the SWork key is always the
 * third field and the open-folder value the fourth. A request parameter k47 of "1" encrypts the
 * whole reply once more before getResponseString formats it.
 */
package com.galvilio.kupload.common;

import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.RaonCipher;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.StaticVariables;

import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

public class HandlerCheck extends CommonUtils {
	
	private SettingVo settingVo = null;
	private HttpServletRequest hsRequest = null;
	private EventClass hsEvent = null;
	private HashMap<String, Object> hmParameter = null;
	
	public HandlerCheck(HttpServletRequest pRequest, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter) {
		hsRequest = pRequest;//request 객체
		hsEvent = pEvent;//kupload 가 사용하는 event 클래스
		settingVo = pSettingVo;//셋팅 정보 객체
		hmParameter = pParameter;//넘어온 파라메터 객체
	}

	/**
	 * 서버 정보를 체크하는 handler<br/>
	 * {@link CommonUtils#getResponseString(HttpServletRequest, HashMap, String)}를 사용 하여 암호화 적용 및 response 할 메시지를 string 타입으로 return 한다.<br />
	 * 클라우드 설정 정보 리턴<br />
	 * 서버의 버전 정보를 전송<br />
	 * 폴더 열기 앱 정보, SWork 인증키 전송<br/>
	 * 
	 * @return
	 * @throws Exception
	 */
	public String Run() throws Exception {
		// Field 0 of the reply; every later section is appended after a form feed.
		String strResponseValue = "Hello RAONK 2018-" + StaticVariables.strServerVersion;

		// Short-circuiting means getCloudAuthMethod() is read only when cloud use is on, and then
		// it must not be null or equals throws a NullPointerException.
		if(settingVo.getCloudUse() && !settingVo.getCloudAuthMethod().equals("ServerDirect")){
			//클라이언트에 전달할 클라우드 설정 값들
			String strCloudInfo = settingVo.getCloudType() + StaticVariables.strFormfeed +										//클라우드 타입 
								   settingVo.getCloudAuthMethod() + StaticVariables.strFormfeed +									//인가 방식	
								   settingVo.getCloudAuthHeader() + StaticVariables.strFormfeed +									//인가 헤더
								   settingVo.getCloudAccessKeyId() + StaticVariables.strFormfeed +									//엑세스 키 
								   settingVo.getCloudSecretKey()+ StaticVariables.strFormfeed + 										//시크릿 키
								   settingVo.getCloudEndPoint() + StaticVariables.strFormfeed +										//엔드포인트
								   settingVo.getCloudBucket() + StaticVariables.strFormfeed + 											//저장소 
								   settingVo.getCloudS3Acl(); 											//S3 엑세스 컨트롤

			//하위버전 호환을 위한 분기처리 - 덮어쓰기 부분
			if(settingVo.getCloudDisableOverwirte() || settingVo.getCloudDisableOverwrite())		strCloudInfo += StaticVariables.strFormfeed + "true";			//덮어 쓰기 옵션 설정
			else 																					strCloudInfo += StaticVariables.strFormfeed + "false";			//덮어 쓰기 옵션 설정
			
			// The block ends up with 14 values in fixed order: the eight above, the overwrite
			// flag, the Content-Type flag, then session token, project, domain and region.
			if(!settingVo.getCloudUseContentType())													strCloudInfo += StaticVariables.strFormfeed + "false";			//Content-Type 설정
			else																					strCloudInfo += StaticVariables.strFormfeed + "true";			//Content-Type 설정
			
			strCloudInfo += StaticVariables.strFormfeed + settingVo.getCloudSessionToken();  	//세션 토큰 값
			strCloudInfo += StaticVariables.strFormfeed + settingVo.getCloudProject();  		//Project 값
			strCloudInfo += StaticVariables.strFormfeed + settingVo.getCloudDomain(); 			//Domain 값
			strCloudInfo += StaticVariables.strFormfeed+ settingVo.getCloudRegion(); 			//Region 값
			
			//민감정보 암호화 처리
			try{
				// The key material is the first 12 characters of the server version; if the
				// version is shorter, substring throws, and like any other failure in this block
				// the empty catch leaves strCloudInfo as the joined plain text.
				String secret =  StaticVariables.strServerVersion.substring(0, 12);
				Cipher cipher = Cipher.getInstance(StaticVariables.strCipherTransformation);
				byte[] keyBytes = getKeyBytes(secret, "1");
				SecretKeySpec secretKeySpecyEncrypt = new SecretKeySpec(keyBytes, StaticVariables.strAesEncryptionAlgorithm);
				IvParameterSpec ivParameterSpec = new IvParameterSpec(keyBytes);
				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpecyEncrypt, ivParameterSpec);
				byte[] encrypted = cipher.doFinal(strCloudInfo.getBytes("UTF-8"));			
				strCloudInfo = RaonCipher.encode(encrypted);
			}
			catch(Exception e){}
			
			// The encoded text may hold '+', which URL form decoding reads as a space; writing it
			// as %2B keeps it literal for the client.
			strCloudInfo = strCloudInfo.replaceAll("\\+", "%2B");
			
			strResponseValue += StaticVariables.strFormfeed + strCloudInfo;
		}

		if (!RaonUtils.getNullOrEmpty(settingVo.getSWorkAuthKey())) {
			// With no cloud block, this extra form feed leaves field 1 empty, so the key lands in
			// field 2 either way, e.g. "Hello...\f\fKEY" versus "Hello...\fCLOUD\fKEY".
			if(!settingVo.getCloudUse() || settingVo.getCloudAuthMethod().equals("ServerDirect")){
				strResponseValue += StaticVariables.strFormfeed;
			}
			
			String strSWorkAuthKey = settingVo.getSWorkAuthKey();
			
			//민감정보 암호화 처리
			try{
				String secret =  StaticVariables.strServerVersion.substring(0, 12);
				Cipher cipher = Cipher.getInstance(StaticVariables.strCipherTransformation);
				byte[] keyBytes = getKeyBytes(secret, "1");
				SecretKeySpec secretKeySpecyEncrypt = new SecretKeySpec(keyBytes, StaticVariables.strAesEncryptionAlgorithm);
				IvParameterSpec ivParameterSpec = new IvParameterSpec(keyBytes);
				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpecyEncrypt, ivParameterSpec);
				byte[] encrypted = cipher.doFinal(strSWorkAuthKey.getBytes("UTF-8"));			
				strSWorkAuthKey = RaonCipher.encode(encrypted);
			}
			catch(Exception e){}

			strSWorkAuthKey = strSWorkAuthKey.replaceAll("\\+", "%2B");

			strResponseValue += StaticVariables.strFormfeed + strSWorkAuthKey;
		}

		if (!RaonUtils.getNullOrEmpty(settingVo.getOpenFolderApp())) {
			// Pads so the app value is field 3: cloud without key adds one empty field, key
			// present adds none, and neither adds two, e.g. "Hello...\f\f\fAPP".
			if((settingVo.getCloudUse() && !settingVo.getCloudAuthMethod().equals("ServerDirect")) || !RaonUtils.getNullOrEmpty(settingVo.getSWorkAuthKey())){
				if(RaonUtils.getNullOrEmpty(settingVo.getSWorkAuthKey())){
					strResponseValue += StaticVariables.strFormfeed;
				}
			}else{
				strResponseValue += StaticVariables.strFormfeed;
				strResponseValue += StaticVariables.strFormfeed;
			}
			
			String strOpenFolderApp = settingVo.getOpenFolderApp();
			
			//민감정보 암호화 처리
			try{
				String secret =  StaticVariables.strServerVersion.substring(0, 12);
				Cipher cipher = Cipher.getInstance(StaticVariables.strCipherTransformation);
				byte[] keyBytes = getKeyBytes(secret, "1");
				SecretKeySpec secretKeySpecyEncrypt = new SecretKeySpec(keyBytes, StaticVariables.strAesEncryptionAlgorithm);
				IvParameterSpec ivParameterSpec = new IvParameterSpec(keyBytes);
				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpecyEncrypt, ivParameterSpec);
				byte[] encrypted = cipher.doFinal(strOpenFolderApp.getBytes("UTF-8"));			
				strOpenFolderApp = RaonCipher.encode(encrypted);
			}
			catch(Exception e){}

			strOpenFolderApp = strOpenFolderApp.replaceAll("\\+", "%2B");

			strResponseValue += StaticVariables.strFormfeed + strOpenFolderApp;
		}
		
		// K47, Handler 응답 암호화 기능
		String k47_strResponseEncrypt = ( String ) hmParameter.get("k47");
		// Only the exact value "1" turns this on; the re-encrypted reply is prefixed with an
		// underscore, while any other value or none leaves the reply as built.
		if(!RaonUtils.getNullOrEmpty(k47_strResponseEncrypt) && k47_strResponseEncrypt.equals("1")) strResponseValue = "_" + getEncryptStringCommon(strResponseValue, "1", "", false);

		logExec(hsEvent, settingVo, "INFO", "Hello RAONK 2018");
		logExec(hsEvent, settingVo, "INFO", "K Upload Server Version : " + StaticVariables.strServerVersion);
		
		return CommonUtils.getResponseString(hsRequest, hmParameter, strResponseValue);
	}
}
