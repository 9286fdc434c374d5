/*
 * Serves POST /blogs, whose call is registered as activity, and GET /zfields, which echoes back
 * the z- request headers. create calls /zfields again through ZfieldsClient, a Feign client aimed
 * at this same service, so the /blogs response shows which z- headers arrived on that outgoing
 * call.
 */
package com.orange.example;

import com.orange.core.annotation.ActivityRegisterTarget;

import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class BlogController {

	@Autowired
	private ZfieldsClient zfieldsClient;

	/**
	 * Body of /blogs: result and error are the ok and error fields of the activity register.
	 */
	public static class Output {
		public String result;
		public String error;
		/** z- headers that the Feign call delivered to /zfields */
		public Map<String, String> received;
	}

	@ActivityRegisterTarget(action = "create blog", okField = "result", errorField = "error")
	@RequestMapping(value = "/blogs", method = RequestMethod.POST)
	public ResponseEntity<Output> create(@RequestBody Map<String, Object> inputJson) {
		Output output = new Output();
		// result is set to OK because the annotation names it as okField; error is left null on
		// success.
		output.result = "OK";
		output.received = zfieldsClient.zfields();
		return ResponseEntity.ok(output);
	}

	@RequestMapping(value = "/zfields", method = RequestMethod.GET)
	public Map<String, String> zfields(@RequestHeader Map<String, String> headers) {
		Map<String, String> zfields = new TreeMap<String, String>();
		for (Map.Entry<String, String> header : headers.entrySet()) {
			// Only the test lowercases the key, so a Z-Tid header also matches but is stored under
			// the key as received; the TreeMap then orders entries by that case-sensitive key.
			if (header.getKey().toLowerCase().startsWith("z-")) {
				zfields.put(header.getKey(), header.getValue());
			}
		}
		return zfields;
	}
}
