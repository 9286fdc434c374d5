package com.orange.core.graphite;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.graphite.GraphiteReporter;
import com.codahale.metrics.graphite.GraphiteSender;
import com.netflix.hystrix.contrib.codahalemetricspublisher.HystrixCodaHaleMetricsPublisher;
import com.netflix.hystrix.strategy.HystrixPlugins;
import com.netflix.hystrix.strategy.metrics.HystrixMetricsPublisher;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.endpoint.SystemPublicMetrics;
import org.springframework.boot.actuate.metrics.Metric;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 *
 * Clase encargada de realizar y gestionar el envio periódico
 * de las métricas de un MS a un servidor Graphite
 */
@Component
@ConfigurationProperties
@ConditionalOnProperty(name = "orange.graphite.enable", havingValue = "true")
public class OrangeGraphiteReporter implements InitializingBean, DisposableBean {

	/** Nombre del proyecto */
	@Value("${spring.application.name}")
	private String project;
	
	/** Versión del proyecto */
	@Value("${project.version}")
	private String version;
	
	/** Puerto donde está escuchando el MS */
	@Value("${server.port}")
	private String port;
	
	/** Prefijo con el que enviaremos los datos a Graphite */
	@Value("${orange.graphite.configuration.prefix:codehale.orange}")
	private String prefix;
	
	/** Tiempo en segundos entre envíos de métricas */
	@Value("${orange.graphite.configuration.period:5}")
	private int period;
	

	/** Cliente Graphite configurado en función del properties */
	@Autowired
	private GraphiteSender orangeGraphiteSender;
	
	/** Registro de métricas desde el que se recogen las métricas */
	@Autowired
	private MetricRegistry metricRegistry;
	
	/** Clase con el api que recoge las métricas */
	@Autowired
	private SystemPublicMetrics systemPublicMetrics;

	/** Reporters started with the context, stopped when it closes */
	private GraphiteReporter reporter;
	private JmxReporter jmxreporter;

	/**
	 * Runs once after injection, so reporting starts with the context.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
        // System metrics are registered before the reporters start, so the first report already
        // includes them.
        registerSystemMetrics(metricRegistry);
		// With the default prefix, project "blog", port 8080 and version "1.2.0", paths start with
		// "codehale.orange.blog_8080.1_2_0". The dots in the version are replaced so they add no
		// extra Graphite levels.
		reporter = GraphiteReporter.forRegistry(metricRegistry)
				.prefixedWith(prefix + "." + project + "_" + port + "." + version.replaceAll("\\.", "_")).filter(MetricFilter.ALL).build(orangeGraphiteSender);

		// The period is in seconds, default 5. Zero or a negative value throws
		// IllegalArgumentException from the scheduler.
		reporter.start(period, TimeUnit.SECONDS);
		// Exposes the same registry over JMX as well as Graphite.
		jmxreporter = JmxReporter.forRegistry(metricRegistry).build();
		jmxreporter.start();
	}

	@Override
	public void destroy() {
		reporter.stop();
		jmxreporter.stop();
	}

	@Bean
	HystrixMetricsPublisher hystrixMetricsPublisher(MetricRegistry metricRegistry) {
		HystrixCodaHaleMetricsPublisher hystrixCodaHaleMetricsPublisher = new HystrixCodaHaleMetricsPublisher(metricRegistry);
		// Hystrix accepts one metrics publisher per JVM, and a second registration throws
		// IllegalStateException.
		HystrixPlugins.getInstance().registerMetricsPublisher(hystrixCodaHaleMetricsPublisher);
		return hystrixCodaHaleMetricsPublisher;
	}

    /**
     * Registramos con el fin de poder monitorizar el sistema (RAM, CPU, etc.),
     * y cualquier métrica que nos proporcione Actuator
     * @param registry registro en el que se dan de alta las métricas
     */
   private void registerSystemMetrics(MetricRegistry registry) {
        for (final Metric<?> metric : systemPublicMetrics.metrics()) {
            // Each report reads the metric again. Values go through longValue, so fractions are
            // truncated: 0.75 is reported as 0.
            final Gauge<Long> metricGauge = () -> systemPublicMetrics.metrics().stream()
                    .filter(current -> current.getName().equals(metric.getName())).findFirst()
                    .map(current -> current.getValue().longValue()).orElse(null);
            // Se elimina antes de registrar para no registrar dos veces la misma
            // métrica si ya existía en el registro
            registry.remove("metrics." + metric.getName());
            // register throws IllegalArgumentException for a name already present, hence the
            // removal above. E.g. "mem" becomes "metrics.mem".
            registry.register("metrics." + metric.getName(), metricGauge);
        }
    }

}
