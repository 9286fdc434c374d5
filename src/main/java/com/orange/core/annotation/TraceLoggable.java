package com.orange.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Anotación que se indica sobre una clase o método para trazar el inicio ([IN]) y el fin ([FU])
 * de cada llamada</br>
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD,ElementType.TYPE })
public @interface TraceLoggable {
	/**
	 * Mensaje de las trazas de inicio y fin
	 */
	String value();
}
