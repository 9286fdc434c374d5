package com.orange.core;

import com.netflix.hystrix.strategy.HystrixPlugins;
import com.orange.core.annotation.TraceLoggable;
import com.orange.core.hystrix.OrangeHystrixConcurrencyStrategy;
import com.orange.core.log.LogConfiguration;
import com.orange.core.log.LogHolder;
import com.orange.core.log.LogInterceptor;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.circuitbreaker.EnableCircuitBreaker;
import org.springframework.cloud.netflix.eureka.EnableEurekaClient;
import org.springframework.cloud.netflix.feign.EnableFeignClients;
import org.springframework.cloud.netflix.hystrix.EnableHystrix;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/** 
* Clase que representa la configuración a aplicar en el core del microservicio
 */
@ComponentScan
@EnableAutoConfiguration
@Configuration
@SpringBootApplication
@EnableEurekaClient
@EnableFeignClients
@EnableHystrix
@EnableCircuitBreaker
@EnableRetry
@TraceLoggable("Generating MicroService...")
public class CoreApplication extends WebMvcConfigurerAdapter{

	protected static final Logger logger = Logger.getLogger(CoreApplication.class);

	@Autowired
	private LogInterceptor logInterceptor;

	/**
	 * Registers LogInterceptor, so each request's z-fields reach LogHolder.
	 */
	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(logInterceptor);
	}
	
	/**
	 * Declared as a bean so the Hystrix strategy is registered while the context starts; the
	 * returned empty string carries nothing. Hystrix accepts one concurrency strategy per JVM, and
	 * a second registration throws IllegalStateException.
	 */
	@Bean
    public String initializeApplication() {
		
		//Registra el concurrency strategy personalizado de Hystrix
	    HystrixPlugins.getInstance().registerConcurrencyStrategy(new OrangeHystrixConcurrencyStrategy());
        return "";
    }
	
	
	/**
	 * Método que proporciona la información de logging en los headers tanto para la traza de peticiones por ZTID<br>
	 * como el resto de headers que se quieran propagar en las comunicaciones service to service  
	 */
    @Autowired
    @Bean
    public RequestInterceptor requestZTIDInterceptor(LogConfiguration cfg) {  
        // Runs on every outgoing Feign request, adding one header per zfield so the trace data
        // follows service-to-service calls.
        return new RequestInterceptor() {
            @Override
            public void apply(RequestTemplate requestTemplate) {
                // Keys come from the map, but each header value is read through
                // LogHolder.getField.
                Map<String,String> zfields = LogHolder.get().getZfields();
                for (String key : zfields.keySet()) {
                	//Añadimos un header por cada zfield
                	requestTemplate.header(key, LogHolder.getField(key));
                }
            }
        };
    }
}
