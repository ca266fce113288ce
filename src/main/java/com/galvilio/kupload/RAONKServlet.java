package com.galvilio.kupload;

import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.RaonUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The start: hosts RAONKHandler in a servlet container. Each init-param names a SettingVo setter
 * (physicalPath → setPhysicalPath); those whose names start with "Cloud" go together, as one map,
 * to setCloudInfo. The init-param "entry" = "Viewer" makes the servlet call Viewer instead of
 * Process.
 */
public class RAONKServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected void service(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException, IOException {
		String strResult = "";
		try {
			RAONKHandler upload = new RAONKHandler();
			applySettings(upload);

			if ("Viewer".equals(getInitParameter("entry"))) {
				strResult = upload.Viewer(pRequest, pResponse, createEventClass());
			} else {
				strResult = upload.Process(pRequest, pResponse, getServletContext(), createEventClass());
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}

		// 다운로드처럼 Handler가 직접 응답을 쓴 경우에는 빈 문자열이 반환된다.
		if (!RaonUtils.getNullOrEmpty(strResult)) {
			pResponse.setCharacterEncoding("UTF-8");
			pResponse.getWriter().write(strResult);
		}
	}

	/**
	 * The event object handed to the handler; an integrator's start adds its listeners here.
	 */
	protected EventClass createEventClass() {
		return new EventClass();
	}

	/**
	 * Applies the init-params. The settings that take lists or several values (NTLM credentials,
	 * log setting, allowed extensions and folders…) a subclass sets here, after super.
	 */
	protected void applySettings(RAONKHandler pUpload) throws Exception {
		HashMap<String, Object> hmCloudInfo = new HashMap<String, Object>();
		Enumeration<String> names = getInitParameterNames();
		while (names.hasMoreElements()) {
			String strName = names.nextElement();
			String strValue = getInitParameter(strName);
			if (strName.startsWith("Cloud")) {
				hmCloudInfo.put(strName, strValue);
				continue;
			}

			String strSetter = "set" + strName.substring(0, 1).toUpperCase() + strName.substring(1);
			for (Method method : pUpload.settingVo.getClass().getMethods()) {
				if (!method.getName().equals(strSetter) || method.getParameterTypes().length != 1) {
					continue;
				}
				Class<?> type = method.getParameterTypes()[0];
				if (type == String.class) {
					method.invoke(pUpload.settingVo, strValue);
				} else if (type == boolean.class) {
					method.invoke(pUpload.settingVo, Boolean.parseBoolean(strValue));
				} else if (type == int.class) {
					method.invoke(pUpload.settingVo, Integer.parseInt(strValue));
				} else if (type == long.class) {
					method.invoke(pUpload.settingVo, Long.parseLong(strValue));
				}
			}
		}

		if (!hmCloudInfo.isEmpty()) {
			pUpload.settingVo.setCloudInfo(hmCloudInfo);
		}
	}
}
