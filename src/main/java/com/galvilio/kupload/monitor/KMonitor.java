package com.galvilio.kupload.monitor;

import com.galvilio.kupload.util.CommonUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class KMonitor {

	/**
	 * Monitoring data를 전송한다.
	 * @param parameterMap
	 */
	public static void sendRequest(HashMap<String, String> parameterMap, String handler_url) {

		try {

			URL url;
			HttpURLConnection conn = null;
			OutputStream os = null;

			try {

				url = new URL(handler_url);

				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setConnectTimeout(10);
				conn.setReadTimeout(10);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setInstanceFollowRedirects(false);

				// Write data
				os = conn.getOutputStream();
				os.write(convertParam(parameterMap).getBytes("UTF-8"));
				os.flush();
				os.close();

				// Get the response
				conn.getInputStream();
				conn.disconnect();

			} catch(IOException e) {
				try {
					os.close();
					conn.disconnect();
				} catch(IOException ioe) {
				}
			} catch(Throwable th) {
				try {
					os.close();
					conn.disconnect();
				} catch(IOException e) {
				}
				throw th;
			} finally {
				try {
					os.close();
					conn.disconnect();
				} catch(IOException e) {
				}
			}
		} catch(Exception e) {}
	}

	/**
	 * HashMap의 key, value 값을 convert한다.
	 * @param parameterMap
	 */
	private static String convertParam(HashMap<String, String> parameterMap) {
        StringBuilder builder = new StringBuilder();

        Iterator<Map.Entry<String, String>> it = parameterMap.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, String> entry = it.next();
            builder.append(entry.getKey());
            builder.append("\f");
            builder.append(entry.getValue());
            if(it.hasNext()){
                builder.append("\u000B");
            }
        }

        try
        {
        	return new StringBuilder("k00=").append( CommonUtils.getEncryptStringCommon(builder.toString(), "1", null, false)).toString();
        }
        catch(Exception e)
        {
        }

        return builder.toString();
	}

}
