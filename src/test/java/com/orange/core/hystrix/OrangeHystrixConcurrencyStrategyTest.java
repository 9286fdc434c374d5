/*
 * Registers OrangeHystrixConcurrencyStrategy and runs one HystrixCommand on a single-thread pool,
 * checking that the command's thread sees the caller's z-fields during the call but not
 * afterwards. The subclass keeps the pool in workers so the test can later submit a plain task to
 * the same thread. clear resets the Hystrix plugins and the test thread's bean.
 */
package com.orange.core.hystrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixThreadPoolKey;
import com.netflix.hystrix.HystrixThreadPoolProperties;
import com.netflix.hystrix.strategy.HystrixPlugins;
import com.orange.core.log.LogBean;
import com.orange.core.log.LogHolder;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;

public class OrangeHystrixConcurrencyStrategyTest {

	private ThreadPoolExecutor workers;

	@After
	public void clear() {
		LogHolder.remove();
		HystrixPlugins.reset();
	}

	@Test
	public void theHystrixThreadSeesTheCallersZfieldsOnlyDuringTheCall() throws Exception {
		// A strategy can be registered only once per plugin state, so the reset comes first.
		HystrixPlugins.reset();
		HystrixPlugins.getInstance().registerConcurrencyStrategy(new OrangeHystrixConcurrencyStrategy() {
			@Override
			public ThreadPoolExecutor getThreadPool(HystrixThreadPoolKey key, HystrixThreadPoolProperties properties) {
				workers = super.getThreadPool(key, properties);
				return workers;
			}
		});
		LogHolder.set(new LogBean());
		LogHolder.get().getZfields().put("z-tid", "t1");
		LogHolder.get().getZfields().put("z-app", "app");

		// A core size of 1 makes the later plain submit run on the same worker thread that ran the
		// command.
		String seen = new HystrixCommand<String>(HystrixCommand.Setter
				.withGroupKey(HystrixCommandGroupKey.Factory.asKey("strategyTest"))
				.andThreadPoolPropertiesDefaults(HystrixThreadPoolProperties.Setter().withCoreSize(1).withMaxQueueSize(1))) {
			@Override
			protected String run() {
				return Thread.currentThread().getName() + " " + LogHolder.getAllLog();
			}
		}.execute();

		// seen holds the worker's thread name and then its z-fields; the name differs from the
		// test thread's, which shows that the call ran on another thread.
		assertEquals("t1|app", seen.split(" ")[1]);
		assertNotEquals(Thread.currentThread().getName(), seen.split(" ")[0]);
		// The only worker of the pool, outside a wrapped call, holds a bean of its own.
		assertNotEquals("t1|app", workers.submit(() -> LogHolder.getAllLog()).get());
	}
}
