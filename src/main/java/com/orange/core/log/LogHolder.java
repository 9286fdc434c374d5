/*
 * Thread-local access to the current LogBean: set installs a bean, and remove drops it so that the
 * next get builds a fresh one.
 */
package com.orange.core.log;

/**
 * Holds the LogBean of the request being served on the current thread. A thread where nothing was
 * set gets a bean of its own, with a generated z-tid.
 */
public class LogHolder {

	/**
	 * withInitial means get never returns null: the first get on a thread, or the first after
	 * remove, creates a new LogBean.
	 */
	private static final ThreadLocal<LogBean> HOLDER = ThreadLocal.withInitial(LogBean::new);

	public static LogBean get() {
		return HOLDER.get();
	}

	public static void set(LogBean logBean) {
		HOLDER.set(logBean);
	}

	public static void remove() {
		HOLDER.remove();
	}

	/**
	 * @return the z-fields joined with "|", as LogBean.getAll builds them
	 */
	public static String getAllLog() {
		return get().getAll();
	}

	public static String getField(String key) {
		// Returns null when the key is absent from the bean's z-field map.
		return get().getZfields().get(key);
	}
}
