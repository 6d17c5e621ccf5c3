/*
 * One shared java.util.logging logger that every class gets through getLog. InitLogging is
 * synchronized and guarded by a flag, so only the first call installs the console handler and
 * repeated calls add no duplicate output.
 */
package com.ralmeza.logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The project's one logger. InitLogging sets it up once: one readable line a record on the
 * console, an exception given with the record shown by its text alone.
 */
public class SimpleLog {

	private static final Logger log = Logger.getLogger("com.ralmeza");

	private static boolean initialised = false;

	public static synchronized void InitLogging() {
		if (initialised)
			return;
		initialised = true;
		ConsoleHandler handler = new ConsoleHandler();
		handler.setFormatter(new Formatter() {
			@Override
			public String format(LogRecord r) {
				// Each line holds the date, time, level and formatted message, then " - " plus the
				// throwable's toString when one is attached; the stack trace is not printed, and
				// %n ends the line.
				return String.format("%1$tF %1$tT %2$s %3$s%4$s%n", r.getMillis(), r.getLevel(),
						formatMessage(r), r.getThrown() == null ? "" : " - " + r.getThrown());
			}
		});
		// Without this, the root logger's handlers would print every record a second time.
		log.setUseParentHandlers(false);
		log.addHandler(handler);
	}

	public static Logger getLog() {
		return log;
	}
}
