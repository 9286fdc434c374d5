/*
 * Exposes LogHolder.getAllLog(), the z-fields text CategoryLogMessageUtil also logs, as a
 * LoggableParam value.
 */
package com.orange.core.annotation.param;

import com.orange.core.log.LogHolder;

public class ZfieldsLoggableParam implements LoggableParam{

	@Override
	public String getValue() {
		return LogHolder.getAllLog();
	}

}
