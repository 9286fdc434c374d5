package com.orange.core.graphite;

import com.codahale.metrics.graphite.Graphite;
import com.codahale.metrics.graphite.GraphiteSender;

import java.net.InetSocketAddress;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Bean para poder contar con un cliente Graphite que pueda
 * enviar los datos de métricas al host y puerto indicados
 * en el fichero de properties.
 */
@Configuration
@ConfigurationProperties
@ConditionalOnProperty(name = "orange.graphite.enable", havingValue = "true")
public class GraphiteSenderConfiguration {
	/** Host */
    @Value("${orange.graphite.hostname}") private String hostname;
    /** Port */
    @Value("${orange.graphite.port}") private int port;
    
    /**
     * Created only when orange.graphite.enable is "true". The bean name matches the field in
     * OrangeGraphiteReporter.
     */
    @Bean(name = "orangeGraphiteSender")
    public GraphiteSender orangeGraphiteSender() {
    	// InetSocketAddress tries to resolve the host now, leaving an unresolved address if it
    	// cannot. A port outside 0-65535 throws IllegalArgumentException.
        return new Graphite(new InetSocketAddress(hostname, port));
    }
}
