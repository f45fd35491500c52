/*
 * Hands out JSR47Logger wrappers and caches them by logger name, so each request for a name
 * already seen returns the same ILogger object. The cache table is built on the first lookup.
 */
package com.ibm.cclog.washandler.server;

import java.util.Hashtable;

/**
 * JSR47 Log factory class
 * 
 * 
 */

public class JSR47LogFactory extends LogFactory {
    protected Hashtable createdLoggers = null;

    public JSR47LogFactory() {
        super();
    }

    protected ILogger getLogger(String loggerName) {
        if (createdLoggers == null) {
            createdLoggers = new Hashtable();
        }
        ILogger logger = null;
        // A null name throws NullPointerException, since Hashtable accepts no null keys.
        if ((logger = (ILogger) createdLoggers.get(loggerName)) == null) {
            logger = new JSR47Logger(loggerName);
            createdLoggers.put(loggerName, logger);
        }
        return logger;
    }

    protected ILogger getLogger(String loggerName, String resourceBundleName) {
        if (createdLoggers == null) {
            createdLoggers = new Hashtable();
        }
        ILogger logger = null;
        // A cached logger is returned as is, so resourceBundleName counts only on the first
        // request for a name.
        if ((logger = (ILogger) createdLoggers.get(loggerName)) == null) {
            logger = new JSR47Logger(loggerName, resourceBundleName);
            createdLoggers.put(loggerName, logger);
        }
        return logger;
    }
}
