/*
 * Chooses one factory when the class loads and passes the static createLogger and createLoggers
 * calls to it, while subclasses supply the getLogger lookups.
 */
package com.ibm.cclog.washandler.server;

/**
 * Log factory abstract class.
 * 
 * 
 */

public abstract class LogFactory {
    static private LogFactory instance = null;

    static {
        // The property must name a LogFactory subclass with a public no-argument constructor.
        String factory_class = System.getProperty("com.ibm.cclog.washandler.server.log-factory",
                "com.ibm.cclog.washandler.server.JSR47LogFactory");
        try {
            // If that class cannot be loaded, built or cast, JSR47LogFactory is tried instead; if
            // that fails too, instance stays null and each later create call throws
            // NullPointerException.
            instance = (LogFactory) Class.forName(factory_class).newInstance();
        } catch (Exception e) {
            // Try the default JSR47 factory.
            try {
                instance = (LogFactory) Class.forName("com.ibm.cclog.washandler.server.JSR47LogFactory").newInstance();
            } catch (Exception ex) {
                System.out.println("JSR47 class not found");
            }
        }
    }

    protected LogFactory() {

    }

    static public ILogger createLogger(String loggerName) {
        return instance.getLogger(loggerName);
    }

    static public ILogger createLogger(String loggerName, String resourceBundleName) {
        return instance.getLogger(loggerName, resourceBundleName);
    }

    static public ILogger[] createLoggers(String[] loggerNameArray) {
        return instance.getLoggers(loggerNameArray);
    }

    abstract protected ILogger getLogger(String loggerName);

    abstract protected ILogger getLogger(String loggerName, String resourceBundleName);

    protected ILogger[] getLoggers(String[] loggerNameArray) {

        // An empty name array gives null, not an empty array.
        if (loggerNameArray.length <= 0) {
            return null;
        }

        ILogger loggerArray[] = new ILogger[loggerNameArray.length];

        for (int i = 0; i < loggerNameArray.length; i++) {
            // Each name goes through getLogger, so a subclass's per-name caching applies to every
            // entry.
            loggerArray[i] = getLogger(loggerNameArray[i]);
        }

        return loggerArray;
    }

}
