package com.orange.core.common.util;

import com.orange.core.log.LogHolder;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds pipe-separated category lines. Each line embeds LogHolder.getAllLog() as it stands at the
 * moment of the call.
 */
public class CategoryLogMessageUtil {

	private static final String SEPARATOR = "|";
	private static final String IN_CATEGORY = "[IN]";
	private static final String FU_CATEGORY = "[FU]";
	private static final String OP_CATEGORY = "[OP]";
	private static final String MO_CATEGORY = "[MO]";
	private static final String AU_CATEGORY = "[AU]";

	/**
	 * Log categorizado de categoría INICIO FUNCIÓN INTERNA:
	 * [IN]|{zfields}|{message}
	 * 
	 * @param message Mensaje formateado SLF4J
	 * @return mensaje de trazas generado según este formato
	 */
	public static String IN(String message) {
		return IN(message, new Object[0]);
	}

	/**
	 * Log categorizado de categoría INICIO FUNCIÓN INTERNA:
	 * [IN]|{zfields}|message
	 * 
	 * @param message Mensaje formateado SLF4J
	 * @param args    listado de argumentos para generar mensaje final
	 * @return mensaje de trazas generado según este formato
	 */
	public static String IN(String message, Object... args) {
		return buildINFUMessage(IN_CATEGORY, message, args);
	}

	/**
	 * Log categorizado de categoría FIN FUNCIÓN INTERNA:
	 * [FU]|{zfields}|message
	 * 
	 * @param message Mensaje formateado SLF4J
	 * @return mensaje de trazas generado según este formato
	 */
	public static String FU(String message) {
		return FU(message, new Object[0]);
	}

	/**
	 * Log categorizado de categoría FIN FUNCIÓN INTERNA:
	 * [FU]|{zfields}|message
	 * 
	 * @param message Mensaje formateado SLF4J
	 * @param args    listado de argumentos para generar mensaje final
	 * @return mensaje de trazas generado según este formato
	 */
	public static String FU(String message, Object... args) {
		return buildINFUMessage(FU_CATEGORY, message, args);
	}

	/**
	 * Log categorizado de categoría FIN PETICIÓN: [OP]|{content-type}|{zfields}|message
	 * 
	 * @param message Mensaje formateado SLF4J
	 * @return mensaje de trazas generado según este formato
	 */
	public static String OP(String message) {
		// Passes a null content type, which concatenation prints as "null"; the varargs overload
		// uses "-" instead.
		return OP(null, message, new Object[0]);
	}

	/**
	 * Log categorizado de categoría FIN PETICIÓN: [OP]|{content-type}|{zfields}|message
	 * 
	 * @param message Mensaje formateado SLF4J
	 * @param args    listado de argumentos para generar mensaje final
	 * @return mensaje de trazas generado según este formato
	 */
	public static String OP(String message, Object... args) {
		return OP("-", message, args);
	}

	/**
	 * Log categorizado de categoría FIN PETICIÓN: [OP]|{content-type}|{zfields}|message
	 * 
	 * @param contentType tipo (content type) de mensaje a enviar
	 * @param message     Mensaje formateado SLF4J
	 * @param args        listado de argumentos para generar mensaje final
	 * @return mensaje de trazas generado según este formato
	 */
	public static String OP(String contentType, String message, Object... args) {
		return buildOPMessage(contentType, message, args);
	}

	/**
	 * Log categorizado de categoría : [MO]|{zfields}| {measureId}|{path}|{service}|{type}|{group}|{value}
	 * 
	 * @param measureId Identificador de la medida
	 * @param path      Resto de valores que completan el perfil de la métrica
	 * @param service   servicio al que se refiere la métrica
	 * @param type      tipo de la métrica
	 * @param group     grupo de la métrica
	 * @param value     valor de la métrica
	 * @return mensaje de trazas generado según este formato
	 */
	public static String MO(String measureId, String path, String service, Measures type, String group, String value) {
		return buildMOMessage(measureId, path, service, type, group, value);
	}
	
	

	/**
	 * Log categorizado de categoría : [AU]|{zfields}|{microservice}|{operation}|{operationParams}|{action}|{result}|{errorResult}|{dateTime}
	 * 
	 * @param microservicio   nombre microservicio
	 * @param operacion       operación que ejecuta
	 * @param operacionParams parámetros que tiene
	 * @param accion          acción realizada
	 * @param resultado       OK de la operación
	 * @param errorResultado  (OPTIONAL) ERROR de la operación
	 * @return mensaje de trazas generado según este formato
	 */
	public static String AU(String microservicio, String operacion, String operacionParams, String accion, String resultado, String errorResultado) {
		return buildAUMessage(microservicio, operacion, operacionParams, accion, resultado, errorResultado);
	}

	//=========================================================================================//
	//================================ ZfieldsLogger CHAINING========================================//
	//=========================================================================================//

	private static String generateMessage(String chain, Object... args) {
		// A malformed pattern or a mismatched argument yields an empty message. The line is still
		// built and logged.
		String returnMsg = "";
		try {
			MessageFormat msgFormat = new MessageFormat(preparedMessage(chain));
			// MessageFormat treats single quotes as escapes, so "it's" loses its quote. Numbers
			// get locale grouping, so 1234 may print as "1,234".
			returnMsg = msgFormat.format(args);
		} catch (IllegalArgumentException e) {
			// Mensaje mal formado: se devuelve vacío
		}
		return returnMsg;
	}

	private static String buildINFUMessage(String category, String message, Object... args) {
		String zfields = LogHolder.getAllLog();
		String msg = generateMessage(message, args);

		// E.g. "[IN]|<zfields>|Start of process".
		return category + SEPARATOR + zfields + SEPARATOR + msg;
	}

	private static String buildOPMessage(String contentType, String message, Object... args) {
		// category|content-type|zfields|message
		String zfields = LogHolder.getAllLog();
		String msg = generateMessage(message, args);

		return OP_CATEGORY + SEPARATOR + contentType + SEPARATOR + zfields + SEPARATOR + msg;
	}

	private static String buildMOMessage(String measureId, String path, String service, Measures type, String group, String value) {
		// Fields are passed as arguments, not as pattern text, so braces or quotes inside them
		// print literally. The enum prints its name, e.g.
		// "[MO]|<zfields>|id|path|svc|gauge|grp|42".
		return generateMessage(
				"{0}" + SEPARATOR +  // (category[MO])
				"{1}" + SEPARATOR + // {zfields}
				"{2}" + SEPARATOR + // {measureId}
				"{3}" + SEPARATOR + // {path}
				"{4}" + SEPARATOR + // {service}
				"{5}" + SEPARATOR + // {type}
				"{6}" + SEPARATOR + // {group}
				"{7}" // {value}
		, MO_CATEGORY
					, 
				LogHolder.getAllLog()
					, 
				measureId
					, 
				path
					, 
				service
					, 
				type
					, 
				group
					, 
				value);
				
	}

	private static String buildAUMessage(String microservicio, String operacion, String operacionParams, String accion, String resultado, String errorResultado) {
		// SimpleDateFormat is not thread-safe, so each call gets its own instance. The timestamp
		// is day/month/year with milliseconds after a comma.
		SimpleDateFormat dateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss,SSS");

		// A null argument prints as "null" in its slot.
		return generateMessage(
				"{0}" + SEPARATOR +  // (category[AU])
				"{1}" + SEPARATOR + // {zfields}
				"{2}" + SEPARATOR + // {microservice}
				"{3}" + SEPARATOR + // {operation}
				"{4}" + SEPARATOR + // {operationParams}
				"{5}" + SEPARATOR + // {action}
				"{6}" + SEPARATOR +  // {result}
				"{7}" + SEPARATOR +  // {errorResult}
				"{8}"  // {dateTime}
		, AU_CATEGORY
					, LogHolder.getAllLog()
					, microservicio
					, operacion
					, operacionParams
					, accion
					, resultado
					, errorResultado
					, dateTime.format(new Date()));
	}

	/**
	 * si el mensaje contiene {} lo reemplaza por {#} para que se pueda reformatear
	 * por el objeto {@link MessageFormat}
	 * 
	 * @return mensaje preparado
	 */
	private static String preparedMessage(String message) {
		// Turns SLF4J-style "{}" into numbered MessageFormat slots: "a {} b {}" becomes "a {0} b
		// {1}". Numbering always starts at 0, so "{0} and {}" becomes "{0} and {0}". A null
		// message throws NullPointerException, which generateMessage does not catch.
		String finalMessage = message;
		if (finalMessage.contains("{}")) {
			finalMessage = finalMessage.replaceAll("\\{\\}", "\\{@index\\}");
			int index = 0;
			// One slot is replaced per pass, left to right, so the numbers follow argument order.
			while (finalMessage.contains("{@index}")) {
				finalMessage = finalMessage.replaceFirst("\\{@index\\}", "{" + index + "}");
				index++;
			}
		}
		return finalMessage;
	}

	/**
	 * Enumeración para contemplar los tipos de métricas admitidos<br>
	 * 
	 */
	public static enum Measures { gauge, counter, timer };
}
