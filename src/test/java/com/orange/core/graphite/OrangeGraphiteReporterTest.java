/*
 * Starts CoreApplication without a web server, with Graphite reporting sent every second to a
 * ServerSocket the test opens. It then checks that system gauges are recomputed on each read, and
 * that the registry reaches both that socket, under a prefix built from project and port
 * properties, and JMX. The socket and the port property are set up in static initialisation,
 * before Spring reads them.
 */
package com.orange.core.graphite;

import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.netflix.hystrix.strategy.HystrixPlugins;
import com.orange.core.CoreApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;

import javax.management.ObjectName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = CoreApplication.class, webEnvironment = WebEnvironment.NONE, properties = {
		"orange.graphite.enable=true", "orange.graphite.hostname=localhost",
		"orange.graphite.configuration.period=1", "spring.application.name=graphitetest", "server.port=8080",
		"project.name=graphitetest", "project.version=1.2.0", "eureka.client.enabled=false" })
public class OrangeGraphiteReporterTest {

	// Static initialisation opens the socket and sets orange.graphite.port before Spring starts
	// the context, so the reporter connects to this socket.
	private static final ServerSocket carbon = openCarbon();

	private static ServerSocket openCarbon() {
		try {
			// Port 0 lets the system pick any free port.
			ServerSocket socket = new ServerSocket(0);
			System.setProperty("orange.graphite.port", String.valueOf(socket.getLocalPort()));
			// Hystrix takes one concurrency strategy and metrics publisher per JVM.
			HystrixPlugins.reset();
			return socket;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Autowired
	private MetricRegistry metricRegistry;

	@Test
	public void systemMetricsAreReadAtEachReport() throws Exception {
		Object first = metricRegistry.getGauges().get("metrics.uptime").getValue();
		Thread.sleep(10);
		// Uptime grows across a 10 ms sleep only if the gauge computes its value on each read
		// rather than keeping one taken at start.
		assertTrue((Long) metricRegistry.getGauges().get("metrics.uptime").getValue() > (Long) first);
	}

	@Test
	public void registryReachesGraphiteUnderThePrefixAndJmx() throws Exception {
		// The two timeouts stop accept and readLine from each blocking for more than ten seconds.
		carbon.setSoTimeout(10000);
		String line;
		try (Socket reporter = carbon.accept()) {
			reporter.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(reporter.getInputStream(), "UTF-8"));
			do {
				// The prefix is built from project graphitetest, port 8080 and version 1.2.0 with
				// dots turned into underscores, giving graphitetest_8080.1_2_0; lines are read
				// until the mem metric appears or the stream ends.
				line = in.readLine();
			} while (line != null && !line.startsWith("codehale.orange.graphitetest_8080.1_2_0.metrics.mem "));
		}
		// A Graphite plaintext line is a name, a value and a timestamp separated by spaces.
		assertTrue(line != null && line.matches("\\S+ \\d+ \\d+"));
		// The same metric is also registered as a JMX bean under the domain metrics.
		assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("metrics", "name", "metrics.mem")));
	}
}
