package edu.garsalio.ric.utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

/**
 * The program's log. Every message goes to standard output (info and debug) or standard error
 * (warnings and errors), to the console set with setConsole, and, once createFileLogger has been
 * called, to a log file with a time stamp and level on each line.
 * 
 * Debug messages are kept only when the logger's level allows FINE. It uses java.util.logging's
 * configuration, for example "edu.garsalio.ric.utilities.AppLogger.level = FINE" in the file named
 * by -Djava.util.logging.config.file; by default the level is INFO and debug is off.
 */
public final class AppLogger {

	private static final String LOG_FILE_NAME = "Mango.log";
	private static final Logger LOGGER = Logger.getLogger(AppLogger.class.getName());

	private static volatile ConsoleLogger console;
	private static StreamHandler fileHandler;
	private static File logFile;

	static {
		LOGGER.setUseParentHandlers(false);
		Handler consoleHandler = new ConsoleHandler();
		consoleHandler.setLevel(Level.ALL);
		LOGGER.addHandler(consoleHandler);
	}

	private AppLogger() {
	}

	/**
	 * Opens the log file in logDir, making the folder if needed, and appends to what earlier runs
	 * wrote. A file already open is closed first. If the file cannot be opened, a warning is
	 * logged and logging goes on without a file.
	 */
	public static synchronized void createFileLogger(File logDir) {
		closeFileLogger();
		if (logDir == null) {
			warn("No log folder is known, so no log file is written.");
			return;
		}

		File file = new File(logDir, LOG_FILE_NAME);
		try {
			if (!logDir.isDirectory() && !logDir.mkdirs())
				throw new IOException("Log folder could not be made: " + logDir);
			StreamHandler handler = new StreamHandler(new FileOutputStream(file, true), new LineFormatter(true)) {

				@Override
				public synchronized void publish(LogRecord record) {
					super.publish(record);
					// A crash must not lose the last messages, so each one is written out at once.
					flush();
				}
			};
			handler.setEncoding("UTF-8");
			handler.setLevel(Level.ALL);
			LOGGER.addHandler(handler);
			fileHandler = handler;
			logFile = file;
		} catch (IOException ex) {
			warn("Log file could not be opened: " + file + " (" + ex.getMessage() + ")");
		}
	}

	public static void debug(String message) {
		LOGGER.log(Level.FINE, message);
	}

	public static void error(String message) {
		LOGGER.log(Level.SEVERE, message);
	}

	/**
	 * Logs the throwable with its stack trace.
	 */
	public static void error(Throwable throwable) {
		LOGGER.log(Level.SEVERE, String.valueOf(throwable), throwable);
	}

	/**
	 * Logs only the throwable's one-line description, for failures that are expected often.
	 */
	public static void errorMinimal(Throwable throwable) {
		LOGGER.log(Level.SEVERE, String.valueOf(throwable));
	}

	/**
	 * The log file opened by createFileLogger, or null when there is none.
	 */
	public static synchronized File getLogFile() {
		return logFile;
	}

	public static void info(String message) {
		LOGGER.log(Level.INFO, message);
	}

	/**
	 * Logs the throwable's one-line description.
	 */
	public static void info(Throwable throwable) {
		LOGGER.log(Level.INFO, String.valueOf(throwable));
	}

	public static boolean isDebugEnabled() {
		return LOGGER.isLoggable(Level.FINE);
	}

	/**
	 * Closes the log file and forgets the console, so messages go only to standard output and
	 * error until createFileLogger or setConsole is called again.
	 */
	public static synchronized void reset() {
		closeFileLogger();
		console = null;
	}

	public static void setConsole(ConsoleLogger consoleLogger) {
		console = consoleLogger;
	}

	public static void warn(String message) {
		LOGGER.log(Level.WARNING, message);
	}

	/**
	 * Logs the throwable's one-line description.
	 */
	public static void warn(Throwable throwable) {
		LOGGER.log(Level.WARNING, String.valueOf(throwable));
	}

	private static synchronized void closeFileLogger() {
		if (fileHandler != null) {
			LOGGER.removeHandler(fileHandler);
			fileHandler.close();
			fileHandler = null;
			logFile = null;
		}
	}

	/**
	 * Writes the message, and the stack trace when there is one, to standard output or error and to
	 * the console.
	 */
	private static final class ConsoleHandler extends Handler {

		private final LineFormatter formatter = new LineFormatter(false);

		@Override
		public void close() {
		}

		@Override
		public void flush() {
			System.out.flush();
			System.err.flush();
		}

		@Override
		public void publish(LogRecord record) {
			if (!isLoggable(record))
				return;
			String text = formatter.format(record);
			PrintStream stream = record.getLevel().intValue() >= Level.WARNING.intValue() ? System.err : System.out;
			stream.print(text);
			ConsoleLogger current = console;
			if (current != null)
				// The console adds its own line break.
				current.println(text.substring(0, text.length() - System.lineSeparator().length()));
		}
	}

	/**
	 * One record per line, or its stack trace if it has one. With a time stamp, the line reads
	 * "2024-01-31 13:45:02 WARN message".
	 */
	private static final class LineFormatter extends Formatter {

		private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		private final boolean stamped;

		LineFormatter(boolean stamped) {
			this.stamped = stamped;
		}

		@Override
		public synchronized String format(LogRecord record) {
			StringBuilder sb = new StringBuilder();
			if (stamped)
				sb.append(dateFormat.format(new Date(record.getMillis()))).append(' ').append(levelName(record.getLevel())).append(' ');
			if (record.getThrown() != null) {
				// The trace starts with the throwable's description, which is also the message.
				StringWriter trace = new StringWriter();
				record.getThrown().printStackTrace(new PrintWriter(trace));
				sb.append(trace.toString().trim());
			} else
				sb.append(record.getMessage());
			sb.append(System.lineSeparator());
			return sb.toString();
		}

		private static String levelName(Level level) {
			if (level.intValue() >= Level.SEVERE.intValue())
				return "ERROR";
			else if (level.intValue() >= Level.WARNING.intValue())
				return "WARN";
			else if (level.intValue() >= Level.INFO.intValue())
				return "INFO";
			else
				return "DEBUG";
		}
	}

}
