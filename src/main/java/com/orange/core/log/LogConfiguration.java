/*
 * Binds orange.log properties: zfields names the headers to capture, or "*" first for all, and
 * zorder gives their pipe-separated order.
 */
package com.orange.core.log;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix="orange.log")
public class LogConfiguration {

	private List<String> zfields = new ArrayList<String>();

	private String zorder;
}
