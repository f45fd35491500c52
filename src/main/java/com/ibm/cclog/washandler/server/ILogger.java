package com.ibm.cclog.washandler.server;

/**
 * Defines a logging facade for WASHandler.
 * 
 * 
 */

public interface ILogger {
	/**
	 * These values equal the int values of java.util.logging.Level, so a number read back from
	 * getLevel can be compared directly with these constants. A higher value means more severe,
	 * and a logger set to a level passes messages at that level and above. OFF is the largest int,
	 * so a logger set to OFF passes nothing.
	 */
	public static final int OFF = java.lang.Integer.MAX_VALUE;
	/**
	 * JSR47Logger recognises only these exact values. Any other int, such as 600 or 950, is
	 * treated as OFF rather than rounded to the nearest level.
	 */
	public static final int SEVERE = 1000;
	public static final int WARNING = 900;
	/**
	 * INFO at 800 sits between CONFIG at 700 and WARNING at 900. A logger set to INFO drops CONFIG
	 * and all finer messages.
	 */
	public static final int INFO = 800;
	public static final int CONFIG = 700;
	/**
	 * The gap between CONFIG at 700 and FINE at 500 follows java.util.logging. A value placed
	 * inside it is not a level here and maps to OFF.
	 */
	public static final int FINE = 500;
	public static final int FINER = 400;
	/**
	 * FINEST at 300 is the lowest named level. Only ALL lets through more.
	 */
	public static final int FINEST = 300;
	/**
	 * ALL is the smallest int, so a logger set to ALL passes every level, down to FINEST and
	 * below.
	 */
	public static final int ALL = java.lang.Integer.MIN_VALUE;

	/**
	 * Log a CONFIG message.
	 * 
	 * @param msg
	 *            The string message (or a key in the message catalog)
	 */
	public void config(String msg);

	/**
	 * Log a FINE message.
	 * 
	 * @param msg
	 *            The string message (or a key in the message catalog)
	 */
	public void fine(String msg);

	/**
	 * Log a FINER message.
	 * 
	 * @param msg
	 *            The string message (or a key in the message catalog)
	 */
	public void finer(String msg);

	/**
	 * Log a FINEST message.
	 * 
	 * @param msg
	 *            The string message (or a key in the message catalog)
	 */
	public void finest(String msg);

	/**
	 * Log an INFO message.
	 * 
	 * @param msg
	 *            The string message (or a key in the message catalog)
	 */
	public void info(String msg);

	/**
	 * Log a SEVERE message.
	 * 
	 * @param msg
	 *            The string message (or a key in the message catalog)
	 */
	public void severe(String msg);

	/**
	 * Log a WARNING message.
	 * 
	 * @param msg
	 *            The string message (or a key in the message catalog)
	 */
	public void warning(String msg);

	/**
	 * Log a method entry.
	 * 
	 * @param classSource
	 *            The name of the class that issued the logging request
	 * @param methodSource
	 *            The name of the method that issued the logging request
	 */
	public void entering(String classSource, String methodSource);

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
	public void entering(String classSource, String methodSource, Object param1);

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
	public void entering(String classSource, String methodSource, Object[] params);

	/**
	 * Log a method return.
	 * 
	 * @param classSource
	 *            The name of the class that issued the logging request
	 * @param methodSource
	 *            The name of the method that issued the logging request
	 */
	public void exiting(String classSource, String methodSource);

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
	public void exiting(String classSource, String methodSource, Object result);

	/**
	 * Log a message.
	 * 
	 * @param level
	 *            One of the ILogger level constants, indicating the
	 *            message severity
	 * @param classSource
	 *            The name of the class that issued the logging request
	 * @param methodSource
	 *            The name of the method that issued the logging request
	 * @param msg
	 *            The string message (or a key in the message catalog)
	 */
	public void logp(int level, String classSource, String methodSource, String msg);

	/**
	 * Log a message, specifying one parameter.
	 * 
	 * @param level
	 *            One of the ILogger level constants, indicating the
	 *            message severity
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
			String msg, Object param1);

	/**
	 * Log a message, specifying multiple parameters.
	 * 
	 * @param level
	 *            One of the ILogger level constants, indicating the
	 *            message severity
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
			String msg, Object[] params);

	/**
	 * Log a message, with associated Throwable information.
	 * 
	 * @param level
	 *            One of the ILogger level constants, indicating the
	 *            message severity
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
			String msg, Throwable thrown);

	/**
	 * Get logger name.
	 * 
	 * @return name
	 */
	public String getName();

	/**
	 * Get logging level.
	 * 
	 * @return level
	 */
	public int getLevel();

	/**
	 * Set logging level.
	 * 
	 * @param level
	 *            One of the ILogger level constants, indicating the
	 *            message severity
	 */
	public void setLevel(int level);

	/**
	 * Check if level specified will be logged.
	 * 
	 * @param level
	 *            One of the ILogger level constants, indicating the
	 *            message severity
	 * @return true/false if level specified will/will-not be logged
	 */
	public boolean isLoggable(int level);
}
