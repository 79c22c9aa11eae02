/*
 * Gives each thread its own InternalLogger, reset to a level and an optional class by each info,
 * debug, warn, error or fatal call, and wraps log4j's thread-bound MDC. The MDC helpers let a
 * caller copy a thread's context into a map and later restore it on another thread with setMDC.
 * Errors in the MDC helpers are printed, not thrown.
 */
package com.obtaren.msms;

import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.MDC;

public class Tracer {
	private static String MDC_THREAD_DATA = "td";

	public static String MDC_MACHINE_KEY = "machine-id";

	/**
	 * One InternalLogger per thread, so buffers of messages being built on different threads never
	 * mix.
	 */
	private static ThreadLocal<InternalLogger> tl = new ThreadLocal<InternalLogger>() {
		protected InternalLogger initialValue() {
			return new InternalLogger();
		};
	};

	public static InternalLogger info() {
		return getLogger(Level.INFO, null);
	}

	public static InternalLogger info(Class clazz) {
		return getLogger(Level.INFO, clazz);
	}

	public static InternalLogger debug(Class clazz) {
		return getLogger(Level.DEBUG, clazz);
	}

	public static InternalLogger error() {
		return getLogger(Level.ERROR, null);
	}

	public static InternalLogger error(Class clazz) {
		return getLogger(Level.ERROR, clazz);
	}

	public static InternalLogger fatal() {
		return getLogger(Level.FATAL, null);
	}

	public static InternalLogger fatal(Class clazz) {
		return getLogger(Level.FATAL, clazz);
	}

	public static InternalLogger warn() {
		return getLogger(Level.WARN, null);
	}

	public static InternalLogger warn(Class clazz) {
		return getLogger(Level.WARN, clazz);
	}

	public static void setThreadMDC(String data) {
		if (data != null) {
			MDC.put(MDC_THREAD_DATA, data);
		}
	}

	public static void removeThreadMDC() {
		MDC.remove(MDC_THREAD_DATA);
	}

	/**
	 * When the thread has no MDC table yet, entries are added one by one and null values are
	 * skipped; otherwise the live table is cleared and refilled, so keys not in the map are
	 * removed.
	 */
	public static void setMDC(Map<String, String> map) {
		try {
			Hashtable tMDC = MDC.getContext();
			if (tMDC == null) {
				for (Map.Entry<String, String> e : map.entrySet()) {
					addToMDC(e.getKey(), e.getValue());
				}
			} else {
				tMDC.clear();
				tMDC.putAll(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Copies this thread's MDC into the caller's map, which can later be passed to setMDC.
	 */
	public static void initMDCFromThread(Map<String, String> mdc) {
		try {
			Hashtable tMDC = MDC.getContext();
			if (tMDC != null) {
				mdc.putAll(tMDC);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void addToMDC(String key, String value) {
		if (value != null) {
			MDC.put(key, value);
		}
	}

	public static void removeFromMDC(String key) {

		MDC.remove(key);

	}

	public static void clearMDC() {
		try {
			Hashtable tMDC = MDC.getContext();
			if (tMDC != null) {
				tMDC.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The class is set before the level because setLevel computes whether logging is enabled from
	 * the current logger; with no class, the logger left by the last flush is used, which is the
	 * root logger.
	 */
	private static InternalLogger getLogger(Level level, Class clazz) {
		InternalLogger logger = tl.get();
		if (clazz != null) {
			logger.setLogger(clazz);
		}
		logger.setLevel(level);
		return logger;
	}
}
