package com.orange.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Anotación que se indica sobre un método de controller para que se incorpore
 * el mecanismo de reg de actividad</br>
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD,ElementType.TYPE })
public @interface ActivityRegisterTarget {
	/**
	 * Campo para introducir el valor a mostrar por el campo resultado del log de
	 * actividad cuando la respuesta sea correcta
	 */
	String okField() default "";

	/**
	 * Campo para introducir el valor a mostrar por el campo resultado del log de
	 * actividad cuando la respuesta sea incorrecta
	 */
	String errorField() default "";

	/**
	 * Nombre de la acción realizada, según definición de casos de uso o descripción
	 * de operations. E.g. creación de una entrada de blog
	 */
	public String action();
}
