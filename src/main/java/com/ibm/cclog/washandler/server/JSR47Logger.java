package com.ibm.cclog.washandler.server;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Defines an JSR47 logger for WASHandler.
 * 
 * 
 */

public class JSR47Logger implements ILogger {

	/**
	 * Loggers from Logger.getLogger are shared per name, so wrappers with the same name share one
	 * level and one set of handlers.
	 */
	private Logger logger = null;

	/**
	 * Construct a JSR47 Logger object.
	 * 
	 */
	public JSR47Logger(String name) {
		// Reuses the logger already registered under this name, if there is one.
		logger = Logger.getLogger(name);
	}

	public JSR47Logger(String name, String resourceBundleName) {
		try {
			// Logger.getLogger throws when the bundle cannot be found, or when the named logger
			// already uses a different bundle.
			logger = Logger.getLogger(name, resourceBundleName);
		} catch (Exception ex) {
			// Falls back to the same named logger without a new bundle, so any bundle it already
			// holds is kept. The notice is logged at INFO and only appears when INFO is loggable.
			logger = Logger.getLogger(name);
			logger.info("Failed to locate the resource bundle for the logger "
					+ "\"" + name + "\"");
		}
	}

	/**
	 * Log a CONFIG message.
	 * 
	 * @param msg
	 *            The string message (or a key in the message catalog)
	 */
	public void config(String msg) {
		logger.config(msg);
	}

	/**
	 * Log a FINE message.
	 * 
	 * @param msg
	 *            The string message (or a key in the message catalog)
	 */
	public void fine(String msg) {
		logger.fine(msg);
	}

	/**
	 * Log a FINER message.
	 * 
	 * @param msg
	 *            The string message (or a key in the message catalog)
	 */
	public void finer(String msg) {
		logger.finer(msg);
	}

	/**
	 * Log a FINEST message.
	 * 
	 * @param msg
	 *            The string message (or a key in the message catalog)
	 */
	public void finest(String msg) {
		logger.finest(msg);
	}

	/**
	 * Log an INFO message.
	 * 
	 * @param msg
	 *            The string message (or a key in the message catalog)
	 */
	public void info(String msg) {
		logger.info(msg);
	}

	/**
	 * Log a SEVERE message.
	 * 
	 * @param msg
	 *            The string message (or a key in the message catalog)
	 */
	public void severe(String msg) {
		logger.severe(msg);
	}

	/**
	 * Log a WARNING message.
	 * 
	 * @param msg
	 *            The string message (or a key in the message catalog)
	 */
	public void warning(String msg) {
		logger.warning(msg);
	}

	/**
	 * Log a method entry.
	 * 
	 * @param classSource
	 *            The name of the class that issued the logging request
	 * @param methodSource
	 *            The name of the method that issued the logging request
	 */
	public void entering(String classSource, String methodSource) {
		// java.util.logging records method entry at FINER. These calls only show when FINER is
		// loggable.
		logger.entering(classSource, methodSource);
	}

	/**
	 * Log a method entry, with one parameter value.
	 * 
	 * @param classSource
	 *            The name of the class that issued the logging request
	 * @param methodSource
	 *            The name of the method that issued the logging request
	 * @param param1
	 *            The method's parameter value
	 */
	public void entering(String classSource, String methodSource, Object param1) {
		logger.entering(classSource, methodSource, param1);
	}

	/**
	 * Log a method entry, with multiple parameter values.
	 * 
	 * @param classSource
	 *            The name of the class that issued the logging request
	 * @param methodSource
	 *            The name of the method that issued the logging request
	 * @param params
	 *            The method parameters
	 */
	public void entering(String classSource, String methodSource, Object[] params) {
		logger.entering(classSource, methodSource, params);
	}

	/**
	 * Log a method return.
	 * 
	 * @param classSource
	 *            The name of the class that issued the logging request
	 * @param methodSource
	 *            The name of the method that issued the logging request
	 */
	public void exiting(String classSource, String methodSource) {
		// Method return is also recorded at FINER.
		logger.exiting(classSource, methodSource);
	}

	/**
	 * Log a method return, with result object.
	 * 
	 * @param classSource
	 *            The name of the class that issued the logging request
	 * @param methodSource
	 *            The name of the method that issued the logging request
	 * @param result
	 *            The object to be returned
	 */
	public void exiting(String classSource, String methodSource, Object result) {
		logger.exiting(classSource, methodSource, result);
	}

	/**
	 * Log a message.
	 * 
	 * @param level
	 *            One of the ILogger level constants, indicating
	 *            the message severity
	 * @param classSource
	 *            The name of the class that issued the logging request
	 * @param methodSource
	 *            The name of the method that issued the logging request
	 * @param msg
	 *            The string message (or a key in the message catalog)
	 */
	public void logp(int level, String classSource, String methodSource,
			String msg) {
		// The level is converted first, so an unrecognised int reaches java.util.logging as OFF.
		logger.logp(getJSR47Level(level), classSource, methodSource, msg);
	}

	/**
	 * Log a message, specifying one parameter.
	 * 
	 * @param level
	 *            One of the ILogger level constants, indicating
	 *            the message severity
	 * @param classSource
	 *            The name of the class that issued the logging request
	 * @param methodSource
	 *            The name of the method that issued the logging request
	 * @param msg
	 *            The string message (or a key in the message catalog)
	 * @param param1
	 *            Parameter to the log message
	 */
	public void logp(int level, String classSource, String methodSource,
			String msg, Object param1) {
		logger.logp(getJSR47Level(level), classSource, methodSource, msg,
				param1);
	}

	/**
	 * Log a message, specifying multiple parameters.
	 * 
	 * @param level
	 *            One of the ILogger level constants, indicating
	 *            the message severity
	 * @param classSource
	 *            The name of the class that issued the logging request
	 * @param methodSource
	 *            The name of the method that issued the logging request
	 * @param msg
	 *            The string message (or a key in the message catalog)
	 * @param params
	 *            Parameter to the log message
	 */
	public void logp(int level, String classSource, String methodSource,
			String msg, Object[] params) {
		logger.logp(getJSR47Level(level), classSource, methodSource, msg,
				params);
	}

	/**
	 * Log a message, with associated Throwable information.
	 * 
	 * @param level
	 *            One of the ILogger level constants, indicating
	 *            the message severity
	 * @param classSource
	 *            The name of the class that issued the logging request
	 * @param methodSource
	 *            The name of the method that issued the logging request
	 * @param msg
	 *            The string message (or a key in the message catalog)
	 * @param thrown
	 *            Throwable associated with log message
	 */
	public void logp(int level, String classSource, String methodSource,
			String msg, Throwable thrown) {
		logger.logp(getJSR47Level(level), classSource, methodSource, msg, thrown);
	}

	/**
	 * Check if level specified will be logged.
	 * 
	 * @param level
	 *            One of the ILogger level constants, indicating
	 *            the message severity
	 * @return true/false if level specified will/will-not be logged
	 */

	public boolean isLoggable(int level) {
		// The same conversion applies here, so only the ILogger constants give a meaningful
		// answer.
		return logger.isLoggable(getJSR47Level(level));
	}

	/**
	 * Get logger name.
	 * 
	 * @return name
	 */

	public String getName() {
		return logger.getName();
	}

	/**
	 * Get logging level.
	 * 
	 * @return level
	 */

	public int getLevel() {
		// Returns the java.util.logging int value, which equals the ILogger constant for each
		// mapped level. For example, setLevel(WARNING) followed by getLevel() gives 900. A logger
		// without a level of its own gives the level it inherits from its parents.
		Logger l = logger;
		while (l.getLevel() == null) {
			l = l.getParent();
		}
		return l.getLevel().intValue();
	}

	/**
	 * Set logging level.
	 * 
	 * @param level
	 *            One of the ILogger level constants, indicating
	 *            the message severity
	 */

	public void setLevel(int level) {
		// An unrecognised int sets the logger to OFF and silences it.
		logger.setLevel(getJSR47Level(level));
	}

	/**
	 * Maps ILogger constants to java.util.logging levels by exact value. Anything else becomes
	 * OFF, including a value that falls between two levels.
	 */
	private Level getJSR47Level(int level) {
		switch (level) {
		case SEVERE:
			return Level.SEVERE;
		case WARNING:
			return Level.WARNING;
		case INFO:
			return Level.INFO;
		case CONFIG:
			return Level.CONFIG;
		case FINE:
			return Level.FINE;
		case FINER:
			return Level.FINER;
		case FINEST:
			return Level.FINEST;
		case OFF:
			return Level.OFF;
		case ALL:
			return Level.ALL;
		default:
			return Level.OFF;
		}
	}
}
