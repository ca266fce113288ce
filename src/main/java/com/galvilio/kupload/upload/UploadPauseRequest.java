/*
 * Reports an upload pause to the monitor handler: Run takes the transfer id from km0 and, only
 * when it and the handler URL are both non-empty, posts a transfer/pause event with the current
 * time.
 */
package com.galvilio.kupload.upload;

import com.galvilio.kupload.monitor.KMonitor;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.SettingVo;
import com.galvilio.kupload.util.RaonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class UploadPauseRequest extends CommonUtils
{
	private SettingVo settingVo = null;
	private HashMap<String, Object> hmParameter = null;

	public UploadPauseRequest(SettingVo pSettingVo, HashMap<String, Object> pParameter)
	{
		this.settingVo = pSettingVo;
		this.hmParameter = pParameter;
	}

	public void Run() throws Exception
	{
		String km0_strTrasnferId = (String)this.hmParameter.get("km0");

		if(RaonUtils.getNullOrEmpty(km0_strTrasnferId) || RaonUtils.getNullOrEmpty(settingVo.getMonitorHandlerUrl()))
			return;

		// Unlike the cancel and download pause reports, this timestamp stops at whole seconds with
		// no milliseconds, so current_time here is three digits and a dot shorter.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String now = sdf.format(new Date());

		// Monitor Send
		HashMap<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("kc", "transfer");
		parameterMap.put("state", "pause");
		parameterMap.put("transfer_id", km0_strTrasnferId);
		parameterMap.put("current_time", now);

		// 모니터링 데이터 전송
		KMonitor.sendRequest(parameterMap, settingVo.getMonitorHandlerUrl());
	}
}
