/*
 * Source of one value that a log line includes.
 */
package com.orange.core.annotation.param;

/**
 * Supplies a value to be logged.
 */
public interface LoggableParam {

	String getValue();
}
