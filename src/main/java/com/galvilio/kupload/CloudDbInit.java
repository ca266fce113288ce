package com.galvilio.kupload;

import com.galvilio.kcloud.connector.util.ParameterVo;
import com.galvilio.kcloud.connector.util.RAONKParameterVo;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.SettingVo;

/**
 * Kcloud Database Initialization Class
 */
public class CloudDbInit extends CommonUtils
{
	private SettingVo		settingVo										= null;									// 각종 설정 정보

	/**
	 * Generator
	 * 
	 * @param pSettingVo
	 *            - This parameter is based on the information of SettingVo class.(특정 환경설정의 데이타를 SettingVo Data Type으로 설정한다.)
	 */
	public CloudDbInit(SettingVo pSettingVo)
	{
		settingVo = pSettingVo;
	}

	/*
	 * Init Process.
	 */
	public void Run() throws Exception
	{
		// Definition Variable
		com.galvilio.kcloud.connector.RAONKHandler connector = new com.galvilio.kcloud.connector.RAONKHandler();
		ParameterVo parameterVo = null;
		RAONKParameterVo raonkParameterVo = new RAONKParameterVo();

		if (this.settingVo.getRAONKParameterVo() != null)
		{
			// 로그 파일을 생성할지 여부를 설정한다.
			raonkParameterVo.setIsDebugMode(this.settingVo.getRAONKParameterVo().getIsDebugMode());

			// 레벨 값에 따른 로그 타입을 설정한다.
			raonkParameterVo.setLogType(this.settingVo.getRAONKParameterVo().getLogType());

			// 레벨 값에 따라서 로그에 찍을 레벨을 설정한다.
			raonkParameterVo.setLogLevel(this.settingVo.getRAONKParameterVo().getLogLevel());

			// 로그를 찍을 설정 정보가 있는 로그백 설정 파일의 위치를 설정한다.
			raonkParameterVo.setLogConfigPath(this.settingVo.getRAONKParameterVo().getLogConfigPath());
		}

		parameterVo = new ParameterVo();

		// 클라우드 스토리지란 DB 초기화 설정을 입력한다.
		parameterVo.setCommand("db.init");

		parameterVo.setDebugMode(raonkParameterVo);

		// 클라우드 스토리지의 DB 연동 타입을 설정한다.
		parameterVo.setDatabaseType(this.settingVo.getCloudDatabaseType());

		// 클라우드 스토리지의 DB 접속 URL을 설정한다.
		parameterVo.setDatabaseUrl(this.settingVo.getCloudDatabaseUrl());

		// 클라우드 스토리지의 DB 접속 ID를 설정한다.
		parameterVo.setDatabaseUserName(this.settingVo.getCloudDatabaseUserName());

		// 클라우드 스토리지의 DB 접속 PW를 설정한다.
		parameterVo.setDatabasePassword(this.settingVo.getCloudDatabasePassword());

		// 클라우드 스토리지의 DB 접속 최대 연결 풀 크기를 설정한다.
		parameterVo.setDatabaseMaxActive(this.settingVo.getCloudDatabaseMaxActive());

		// 클라우드 스토리지의 DB 접속 최대 유휴 커넥션 풀 크기를 설정한다.
		parameterVo.setDatabaseMaxIdle(this.settingVo.getCloudDatabaseMaxIdle());

		// 클라우드 스토리지의 DB 접속 스키마 명칭을 설정한다.
		parameterVo.setDatabaseSchemaName(this.settingVo.getCloudDatabaseSchemaName());

		// database 초기화
		connector.Process(parameterVo);
	}
	

}
