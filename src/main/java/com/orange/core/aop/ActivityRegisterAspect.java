package com.orange.core.aop;

import com.orange.core.annotation.ActivityRegisterTarget;
import com.orange.core.common.util.CategoryLogMessageUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Clase usada para el tratamiento de trazas cada vez que se efectúa llamada a
 * una operation</br>
 * </br>
 * 
 */
@Aspect
@Component
public class ActivityRegisterAspect {

	/**LOGGER**/
	private static final Logger logger = LoggerFactory.getLogger(ActivityRegisterAspect.class);

	/**NOMBRE PROYECTO**/
	@Value("${project.name}")
	String projectName;

	/**
	 * Pointcut para indicar el activeRegisterTarget a nivel de método
	 */
	@Around("@annotation(activityRegisterTarget)")
	public Object methodAnotation(ProceedingJoinPoint pjp, ActivityRegisterTarget activityRegisterTarget) throws Throwable {
		return this.doLog(pjp, activityRegisterTarget);
	}

	/**
	 * Pointcut para indicar el activeRegisterTarget a nivel de clase
	 */
	@Around("@within(activityRegisterTarget) && !@annotation(com.orange.core.annotation.ActivityRegisterTarget)")
	public Object classAnotation(ProceedingJoinPoint pjp, ActivityRegisterTarget activityRegisterTarget) throws Throwable {
		// The pointcut excludes methods that carry their own annotation, so those are logged once,
		// with the method-level values.
		return this.doLog(pjp, activityRegisterTarget);
	}

	private Object doLog(ProceedingJoinPoint pjp, ActivityRegisterTarget activityRegisterTarget) throws Throwable {
		MethodSignature signature = (MethodSignature) pjp.getSignature();
		Method method = signature.getMethod();
		RequestMapping requestMappingAnnotation = AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class);

		Map<String, String> operationParams = new HashMap<String, String>(0);

		// Obtenemos los parámetros que lleva la operation en sí, asociando
		// cada nombre de parámetro con su valor
		for (int i = 0; i < signature.getParameterNames().length; i++) {
			// A null argument is written as "null".
			operationParams.put(signature.getParameterNames()[i], String.valueOf(pjp.getArgs()[i]));
		}

		// Formateo para sacar el json con el formateo correcto un poco hardcoded :)
		String jsonParams = operationParams.getOrDefault("inputJson", "-")
				// quitamos los prefijos de clase del texto
				.replaceAll("class Element", "").replaceAll("class Input", "")
				// quito los retornos de carro y lo sustituyo por , para separar atributos
				.replaceAll("\\n", ",")
				// le quito las comas después de la primera llave
				.replaceAll("\\{,", "\\{")
				// elimino las comas antes del final de la primera agrupación del JSON
				.replaceAll(",\\s*}", " }")
				// Añado espacios después de la primera llave del json para futuro tratamiento
				.replaceAll("\\{\\s*", "\\{ ")
				// para cada hueco hago lo mismo
				.replaceAll(",\\s*", ", ");

		// The chain above turns "class Input {\n    id: 1\n}" into " { id: 1 }"; without inputJson
		// it is "-". The operation reads like "[POST] [/blogs]", also for @PostMapping("/blogs"),
		// and "-" without a method-level mapping.
		String operation = requestMappingAnnotation == null ? "-" : Arrays.toString(requestMappingAnnotation.method()) + " "
				+ Arrays.toString(requestMappingAnnotation.value());

		// Logged before proceeding, with "-" as result and error, so the attempt is recorded even
		// if the call throws.
		logger.info(CategoryLogMessageUtil.AU(projectName, operation, jsonParams, activityRegisterTarget.action(),
				"-", "-"));

		// Exceptions from the target propagate unchanged, and no second entry is written.
		Object result = pjp.proceed();

		// Failures while building the second entry are only logged, so the caller still gets the
		// result.
		try {
			Object objectOk = null;
			Object objectError = null;
			String objErrorStr = "";

			// Body fields are read only for an exact ResponseEntity with both field names set;
			// otherwise both are logged empty. A null result throws here and is caught below, so
			// no second entry is written.
			if (ResponseEntity.class.equals(result.getClass()) && StringUtils.hasText(activityRegisterTarget.okField())
					&& StringUtils.hasText(activityRegisterTarget.errorField())) {
				method = ResponseEntity.class.getMethod("getBody");
				Object body = method.invoke(result);
				// getDeclaredField sees only the body's own class, not superclasses; an unknown
				// name throws NoSuchFieldException, caught below.
				Field fieldOk = body.getClass().getDeclaredField(activityRegisterTarget.okField());
				fieldOk.setAccessible(true);
				objectOk = fieldOk.get(body);

				Field fieldKo = body.getClass().getDeclaredField(activityRegisterTarget.errorField());
				fieldKo.setAccessible(true);
				objectError = fieldKo.get(body);

				objErrorStr = objectError != null ? objectError.toString().replaceAll("class Error", "")
						.replaceAll("class Input", "").replaceAll("\\n", ",").replaceAll("\\{,", "\\{")
						.replaceAll(",\\s*}", " }").replaceAll("\\{\\s*", "\\{ ").replaceAll(",\\s*", ", ") : "";
			}

			// Falla si no hay una petición HTTP en curso
			@SuppressWarnings("unused")
			HttpServletRequest currentRequest = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();

			// The ok value is written as text, whatever its type.
			logger.info(CategoryLogMessageUtil.AU(projectName, operation, jsonParams, activityRegisterTarget.action(),
					objectOk != null ? objectOk.toString() : "", objErrorStr));
		} catch (Exception e) {
			logger.error("Error en el tratamiento del registro de actividad", e);
		}
		return result;
	}
}
