/*
 * Boots CoreApplication on a real port with MockMvc and drives TestOperations to check the startup
 * trace, z-field capture and order, the activity lines around annotated operations, z-fields
 * carried into a Feign call run by Hystrix, and TraceLoggable's IN and FU lines. Assertions read
 * the captured console output. Each test sends its own z-tid, and activity lines are filtered by
 * it, so lines written by other tests stay out.
 */
package com.orange.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.codahale.metrics.graphite.GraphiteSender;
import com.netflix.hystrix.strategy.HystrixPlugins;
import com.orange.core.log.LogHolder;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.util.NestedServletException;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = CoreApplication.class, webEnvironment = WebEnvironment.DEFINED_PORT, properties = {
		"project.name=coretest", "orange.log.zfields=*", "orange.log.zorder=z-tid|z-app|z-user",
		"feign.hystrix.enabled=true", "eureka.client.enabled=false" })
@AutoConfigureMockMvc
public class CoreApplicationTest {

	// As a ClassRule it also captures output written while the context starts, which the startup
	// test reads.
	@ClassRule
	public static OutputCapture output = new OutputCapture();

	static {
		// The Feign client of TestOperations calls this port.
		try (ServerSocket free = new ServerSocket(0)) {
			// The socket is closed before Spring binds the port, so server.port names a port that
			// was free at that moment; the static block runs before the context reads the
			// property.
			System.setProperty("server.port", String.valueOf(free.getLocalPort()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Hystrix takes one concurrency strategy and metrics publisher per JVM.
		HystrixPlugins.reset();
	}

	@Autowired
	private MockMvc mvc;

	@Autowired
	private TestOperations operations;

	@Autowired
	private ApplicationContext context;

	private static MockHttpServletRequestBuilder postJson(String path, String ztid) {
		// Every activity test posts this same body, which appears in the AU line as {
		// title=Hello}.
		return post(path).header("z-tid", ztid).contentType(MediaType.APPLICATION_JSON).content("{\"title\":\"Hello\"}");
	}

	private static List<String> auLines(String ztid) {
		List<String> lines = new ArrayList<String>();
		for (String line : output.toString().split("\n")) {
			// Matching on [AU]|ztid| keeps only the lines of one request out of the output that
			// all tests share.
			if (line.contains("[AU]|" + ztid + "|")) {
				lines.add(line);
			}
		}
		return lines;
	}

	@Test
	public void startWritesTheTraceOfCoreApplicationAndNoGraphiteBeans() {
		// (?s) lets .* cross line breaks, while [^\n]* keeps the z-fields on the IN line itself.
		assertTrue(output.toString().matches("(?s).*\\[IN\\]\\|[^\\n]*\\|Generating MicroService\\.\\.\\..*"));
		// With the properties given here, the context holds no GraphiteSender bean.
		assertTrue(context.getBeansOfType(GraphiteSender.class).isEmpty());
	}

	@Test
	public void zfieldsAreCapturedInZorderAndLeaveWithTheRequest() throws Exception {
		// Expected t1|param|-|e: zorder puts z-tid, z-app and z-user first, the z-app parameter
		// wins over its header, the absent z-user shows as -, and z-extra, accepted by zfields=*,
		// follows.
		mvc.perform(get("/zfields").header("z-extra", "e").header("z-app", "header").param("z-app", "param")
				.header("z-tid", "t1")).andExpect(content().string("t1|param|-|e"));
		// After the request, the test thread's bean no longer carries t1, so the request's fields
		// did not stay on the thread.
		assertNotEquals("t1", LogHolder.getField("z-tid"));
	}

	@Test
	public void activityIsRegisteredBeforeAndAfterTheOperation() throws Exception {
		mvc.perform(postJson("/activity", "t2"));
		List<String> lines = auLines("t2");
		// Two lines are expected: one before the call with ok and error as -, and one after with
		// Result's status and error values.
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).contains("[AU]|t2|-|-|coretest|[POST] [/activity]|{ title=Hello}|create|-|-|"));
		assertTrue(lines.get(1).contains("[AU]|t2|-|-|coretest|[POST] [/activity]|{ title=Hello}|create|done|none|"));
	}

	@Test
	public void activityErrorsLeaveTheCallersResult() throws Exception {
		// The okField nothing is absent from Result, so the register logs its error and writes
		// only the first line, while the caller still gets status done.
		mvc.perform(postJson("/missing", "t3")).andExpect(jsonPath("$.status").value("done"));
		assertEquals(1, auLines("t3").size());
		assertTrue(output.toString().contains("Error en el tratamiento del registro de actividad"));
		try {
			// An operation that throws gets only the line before the call, and its exception
			// reaches MockMvc wrapped in NestedServletException.
			mvc.perform(postJson("/fail", "t4"));
			fail();
		} catch (NestedServletException e) {
			assertEquals("boom", e.getCause().getMessage());
		}
		assertEquals(1, auLines("t4").size());
	}

	@Test
	public void activityOfAShortcutMappingWithoutInputJsonAndANullArgumentLetsTheCallRun() throws Exception {
		// With no body and no title parameter, the input shows as -, and the null argument does
		// not stop the call.
		mvc.perform(post("/find").header("z-tid", "t6")).andExpect(jsonPath("$.status").value("done"));
		assertTrue(auLines("t6").get(0).contains("[AU]|t6|-|-|coretest|[POST] [/find]|-|find|-|-|"));
	}

	@Test
	public void zfieldsFollowAFeignCallRunByHystrix() throws Exception {
		// /echo returns the headers the Feign call sent, so this shows that z-tid and z-app
		// reached the Hystrix thread and that z-user went out as -.
		mvc.perform(get("/feign").header("z-tid", "t5").header("z-app", "a"))
				.andExpect(jsonPath("$['z-tid']").value("t5")).andExpect(jsonPath("$['z-app']").value("a"))
				.andExpect(jsonPath("$['z-user']").value("-"));
	}

	@Test
	public void traceLoggableWritesInAndFuAroundTheCall() {
		assertEquals("worked", operations.work());
		// The pattern requires the IN line, the method's own working line and the FU line in that
		// order, each on its own line.
		assertTrue(output.toString()
				.matches("(?s).*\\[IN\\]\\|[^\\n]*\\|Traced work\\n.*working\\n.*\\[FU\\]\\|[^\\n]*\\|Traced work\\n.*"));
	}
}
