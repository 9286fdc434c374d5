/*
 * Feign client whose URL resolves from server.port, so the example calls itself; zfields returns
 * the header map that BlogController.zfields builds.
 */
package com.orange.example;

import java.util.Map;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Calls the example's own /zfields operation, on its own port.
 */
@FeignClient(name = "zfields", url = "http://localhost:${server.port}")
public interface ZfieldsClient {

	@RequestMapping(value = "/zfields", method = RequestMethod.GET)
	Map<String, String> zfields();
}
