package com.ibm.di.server;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the server's tracing: writes method entries, exits and exceptions to a log at FINER.
 */
public final class Trace {
	private static final Logger LOG = Logger.getLogger(Trace.class.getName());

	/** Traces a method's entry. */
	public static void entrymid(Object object, String method) { trace("entry", object, method); }

	/** Traces a method's exit. */
	public static void exitmid(Object object, String method) { trace("exit", object, method); }

	/** Traces a method's entry with its arguments. */
	public static void entrymin(Object object, String method, Object... args) { trace("entry", object, method, args); }

	/** Traces a method's exit. */
	public static void exitmin(Object object, String method) { trace("exit", object, method); }

	/** Traces a method's exit with its result. */
	public static void exitmin(Object object, String method, Object result) { trace("exit", object, method, result); }

	/** Traces an exception. */
	public static void exception(Object object, String method, Exception e, String message) {
		LOG.log(Level.FINER, object.getClass().getName() + "." + method + ": " + message, e);
	}

	private static void trace(String what, Object object, String method, Object... args) {
		if (LOG.isLoggable(Level.FINER))
			LOG.finer(what + " " + object.getClass().getName() + "." + method + " " + Arrays.toString(args));
	}
}
