/*
 * Holds one request's log fields in insertion order, starting with a z-tid timestamp, and renders
 * their values as one pipe-separated line.
 */
package com.orange.core.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

import org.springframework.util.StringUtils;

@Data
public class LogBean{

	public static final String ZTID_PARAM = "z-tid";
	
	private Map<String,String> zfields;
	
	public LogBean(){
		zfields = new LinkedHashMap<String,String>(1);
		zfields.put(ZTID_PARAM, new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(new Date()));
	}
	
	public String getAll(){
		String returnString = "";
		// Restores z-tid when it is missing or blank, which can happen after setZfields replaces
		// the map; a re-added key goes at the end.
		if(zfields.get(ZTID_PARAM)==null||!StringUtils.hasText(zfields.get(ZTID_PARAM))) zfields.put(ZTID_PARAM, new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(new Date()));
		for(String key:zfields.keySet()){
			if(StringUtils.hasText(returnString)){
				returnString+="|";
			}
			// Blank values print as "-", so fields {z-tid "t1", z-user ""} render as "t1|-".
			returnString+=(StringUtils.hasText(zfields.get(key))?zfields.get(key):"-");
		}
		return returnString;
	}
}
