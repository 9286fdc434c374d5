/*
 * Builds a LogBean for each request from headers or parameters whose names start with "z-", orders
 * the fields by the configured zorder, and keeps the bean in LogHolder from preHandle until
 * afterCompletion removes it.
 */
package com.orange.core.log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Component
public class LogInterceptor extends HandlerInterceptorAdapter {

	protected static final Logger logger =  LoggerFactory.getLogger(LogInterceptor.class);

	@Autowired
	private LogConfiguration logConfiguration;
	
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		LogBean logBean = new LogBean();
		Map<String,String> tmpFields = new LinkedHashMap<String,String>();
		// "*" enables every z- header only when it is the first configured entry.
		boolean allFields = !logConfiguration.getZfields().isEmpty() && "*".equals(logConfiguration.getZfields().get(0));
		for (Enumeration<String> elements = request.getHeaderNames(); elements.hasMoreElements();) {
			// Names are lowercased before matching and lookup, so configured names only match if
			// written in lowercase.
			String key = elements.nextElement().toLowerCase();
			if(key.startsWith("z-")&&(allFields||logConfiguration.getZfields().contains(key))){
				String value = getRequestHeaderParameter(request,key);
				tmpFields.put(key, value);
			}
		}
		if(StringUtils.isBlank(logConfiguration.getZorder())){
			// This replaces the constructor's map, dropping its z-tid unless a z-tid header was
			// captured; getAll adds it back later.
			logBean.setZfields(tmpFields);
		} else {
			// Example: zorder "Z-TID|z-user" with only header z-app=a gives z-tid (set to "-"
			// here, replaced with a timestamp below), then z-user "-", then z-app "a".
			List<String> orderFields = Arrays.asList(logConfiguration.getZorder().toLowerCase().split("\\|"));
			for(String key:orderFields){
				logBean.getZfields().put(key, tmpFields.get(key)!=null?tmpFields.get(key):"-");
			}
			// Captured fields that zorder does not name follow in header order; if zorder omits
			// z-tid, the constructor's z-tid stays first.
			for(String key:tmpFields.keySet()){
				if(!logBean.getZfields().containsKey(key)){
					logBean.getZfields().put(key, tmpFields.get(key)!=null?tmpFields.get(key):"-");
				}
			}
			if(logBean.getZfields().get(LogBean.ZTID_PARAM)==null|| StringUtils.isBlank(logBean.getZfields().get(LogBean.ZTID_PARAM))||"-".equals(logBean.getZfields().get(LogBean.ZTID_PARAM))) 
				logBean.getZfields().put(LogBean.ZTID_PARAM, new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(new Date()));
		}
		LogHolder.set(logBean);
		return true;
	}

	private String getRequestHeaderParameter(HttpServletRequest request, String param) {
		// A non-blank request parameter wins over the header; when both are blank the value is
		// "-".
		return StringUtils.isBlank(request.getParameter(param))?StringUtils.isBlank(request.getHeader(param))?"-":request.getHeader(param):request.getParameter(param);
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
		// Pairs with the set in preHandle, so this request's bean is not left in LogHolder after
		// the request ends.
		LogHolder.remove();
		super.afterCompletion(request, response, handler, ex);
	}
}
