/*
 * Endpoints and a traced method that CoreApplicationTest drives. /zfields returns the thread's
 * joined z-fields. /feign calls /echo on the same port through EchoClient, so the echoed request
 * headers show what the Feign call sent. The ActivityRegisterTarget operations cover a normal
 * result, a missing okField, a thrown exception and a parameter mapping without a body, with
 * Result supplying the fields the annotations name.
 */
package com.orange.core;

import com.orange.core.annotation.ActivityRegisterTarget;
import com.orange.core.annotation.TraceLoggable;
import com.orange.core.log.LogHolder;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Operations of a microservice, as CoreApplicationTest calls them.
 */
@RestController
public class TestOperations {

	private static final Logger logger = LoggerFactory.getLogger(TestOperations.class);

	@Autowired
	private EchoClient echoClient;

	public static class Result {
		/**
		 * These defaults are the values that the activity line written after the call shows: done
		 * and none.
		 */
		public String status = "done";
		public String error = "none";
	}

	/**
	 * The URL resolves from server.port, which CoreApplicationTest sets before the context starts,
	 * so the client reaches this same controller.
	 */
	@FeignClient(name = "echo", url = "http://localhost:${server.port}")
	public interface EchoClient {
		@RequestMapping(value = "/echo", method = RequestMethod.GET)
		Map<String, String> echo();
	}

	@TraceLoggable("Traced work")
	public String work() {
		logger.info("working");
		return "worked";
	}

	@RequestMapping(value = "/zfields", method = RequestMethod.GET)
	public String zfields() {
		return LogHolder.getAllLog();
	}

	@RequestMapping(value = "/echo", method = RequestMethod.GET)
	public Map<String, String> echo(@RequestHeader Map<String, String> headers) {
		// Every received header is returned unchanged, not only the z- ones.
		return headers;
	}

	@RequestMapping(value = "/feign", method = RequestMethod.GET)
	public Map<String, String> feign() {
		return echoClient.echo();
	}

	@ActivityRegisterTarget(action = "create", okField = "status", errorField = "error")
	@RequestMapping(value = "/activity", method = RequestMethod.POST)
	public ResponseEntity<Result> activity(@RequestBody Map<String, Object> inputJson) {
		return ResponseEntity.ok(new Result());
	}

	/**
	 * okField names a field that Result lacks; the test expects the register to log an error while
	 * the call still succeeds.
	 */
	@ActivityRegisterTarget(action = "missing", okField = "nothing", errorField = "error")
	@RequestMapping(value = "/missing", method = RequestMethod.POST)
	public ResponseEntity<Result> missing(@RequestBody Map<String, Object> inputJson) {
		return ResponseEntity.ok(new Result());
	}

	/**
	 * No okField or errorField is given; the test checks only that one activity line precedes the
	 * exception.
	 */
	@ActivityRegisterTarget(action = "fail")
	@RequestMapping(value = "/fail", method = RequestMethod.POST)
	public ResponseEntity<Result> fail(@RequestBody Map<String, Object> inputJson) {
		throw new IllegalStateException("boom");
	}

	@ActivityRegisterTarget(action = "find")
	@PostMapping("/find")
	public ResponseEntity<Result> find(@RequestParam(required = false) String title) {
		return ResponseEntity.ok(new Result());
	}
}
