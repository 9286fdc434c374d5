/*
 * Starts the example with CoreApplication and ExampleApplication as sources, so the core's beans
 * load beside the example's controller, and enables Feign clients such as ZfieldsClient.
 */
package com.orange.example;

import com.orange.core.CoreApplication;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.feign.EnableFeignClients;

/**
 * A microservice built on the core: CoreApplication among its sources.
 */
@SpringBootApplication
@EnableFeignClients
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(new Object[] { CoreApplication.class, ExampleApplication.class }, args);
	}
}
