package com.zalnoren.util.ref;

import java.io.PrintStream;

/**
 * A plain logger: each message goes out as one line with its level, followed by the stack trace
 * of the Throwable when one is given. Callers write debug messages only while getDebug() is on.
 */
public class Log {

	private final PrintStream out;

	private boolean debug;

	/** @param out the stream to write to, System.err when null */
	public Log(PrintStream out) {
		this.out = out != null ? out : System.err;
	}

	public boolean getDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void debug(String message, Throwable t) {
		print("DEBUG", message, t);
	}

	public void info(String message) {
		print("INFO", message, null);
	}

	public void warning(String message, Throwable t) {
		print("WARNING", message, t);
	}

	public void error(String message, Throwable t) {
		print("ERROR", message, t);
	}

	private void print(String level, String message, Throwable t) {
		synchronized (out) {
			out.println(level + " " + message);
			if (t != null) {
				t.printStackTrace(out);
			}
		}
	}
}
