/*
 * When Hystrix wraps a task, the caller's LogBean is captured and installed on the worker thread
 * for the duration of that call, then removed.
 */
package com.orange.core.hystrix;

import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;
import com.orange.core.log.LogBean;
import com.orange.core.log.LogHolder;

import java.util.concurrent.Callable;

/**
 * Carries the calling thread's LogBean into the Hystrix thread, so log lines and Feign calls made
 * there keep the request's z-fields.
 */
public class OrangeHystrixConcurrencyStrategy extends HystrixConcurrencyStrategy {

	@Override
	public <T> Callable<T> wrapCallable(Callable<T> callable) {
		// Runs on the calling thread; the returned callable runs on the Hystrix thread.
		final LogBean logBean = LogHolder.get();
		return () -> {
			// The worker gets the same bean object as the caller, not a copy, so a change made on
			// either thread is seen by the other.
			LogHolder.set(logBean);
			try {
				return callable.call();
			} finally {
				// The worker's bean is removed rather than restored, so the pooled thread falls
				// back to a fresh bean with its own z-tid and the next task never sees this
				// request's fields.
				LogHolder.remove();
			}
		};
	}
}
