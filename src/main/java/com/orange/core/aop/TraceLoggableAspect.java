/*
 * Around advice writes an IN line before and an FU line after each call to a method annotated with
 * TraceLoggable, either directly or through its class. Both advices hand over to doLog, and the
 * annotation's value is the message of both lines.
 */
package com.orange.core.aop;

import com.orange.core.annotation.TraceLoggable;
import com.orange.core.common.util.CategoryLogMessageUtil;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Clase usada para trazar el inicio ([IN]) y el fin ([FU]) de cada llamada a un método anotado con
 * {@link TraceLoggable}</br>
 * </br>
 * 
 */
@Aspect
@Component
public class TraceLoggableAspect {

	/**LOGGER**/
	private static final Logger logger = LoggerFactory.getLogger(TraceLoggableAspect.class);

	/**
	 * Pointcut para indicar el traceLoggable a nivel de método
	 */
	@Around("@annotation(traceLoggable)")
	public Object methodAnotation(ProceedingJoinPoint pjp, TraceLoggable traceLoggable) throws Throwable {
		return this.doLog(pjp, traceLoggable);
	}

	/**
	 * Pointcut para indicar el traceLoggable a nivel de clase
	 */
	@Around("@within(traceLoggable) && !@annotation(com.orange.core.annotation.TraceLoggable)")
	public Object classAnotation(ProceedingJoinPoint pjp, TraceLoggable traceLoggable) throws Throwable {
		// The class-level pointcut excludes methods that carry their own annotation, so such a
		// method is logged once, with its own message rather than the class's.
		return this.doLog(pjp, traceLoggable);
	}

	private Object doLog(ProceedingJoinPoint pjp, TraceLoggable traceLoggable) throws Throwable {
		logger.info(CategoryLogMessageUtil.IN(traceLoggable.value()));
		// If proceed throws, the exception propagates and no FU line is written; otherwise the
		// result is returned unchanged.
		Object result = pjp.proceed();
		logger.info(CategoryLogMessageUtil.FU(traceLoggable.value()));
		return result;
	}
}
