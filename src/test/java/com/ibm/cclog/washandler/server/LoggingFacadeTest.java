/*
 * Checks the LogFactory facade: how ILogger levels map onto a java.util.logging logger, and how a
 * system property picks the factory class that creates loggers. The factory choice is tested in
 * fresh class loaders, because the property is read only when LogFactory is initialized. The
 * logger created there is inspected by reflection, because its class belongs to that loader.
 */
package com.ibm.cclog.washandler.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import org.junit.Test;

public class LoggingFacadeTest {
    private static final String FACTORY_PROPERTY = "com.ibm.cclog.washandler.server.log-factory";

    /**
     * Public and static, so the property can name it and the separate loader in loggerNameThrough
     * can load it from the test classes' location.
     */
    public static class NamedFactory extends LogFactory {
        protected ILogger getLogger(String loggerName) {
            return new JSR47Logger("named." + loggerName);
        }
        protected ILogger getLogger(String loggerName, String resourceBundleName) {
            return getLogger(loggerName);
        }
    }

    @Test
    public void levelsMapByExactValue() {
        ILogger logger = LogFactory.createLogger("cc.levels");
        logger.setLevel(ILogger.WARNING);
        assertEquals(ILogger.WARNING, logger.getLevel());
        // A logger with no level of its own reports the one it inherits.
        assertEquals(ILogger.WARNING, LogFactory.createLogger("cc.levels.child").getLevel());
        assertTrue(logger.isLoggable(ILogger.SEVERE));
        assertTrue(logger.isLoggable(ILogger.WARNING));
        assertFalse(logger.isLoggable(ILogger.INFO));
        // ALL lets even FINEST through.
        logger.setLevel(ILogger.ALL);
        assertTrue(logger.isLoggable(ILogger.FINEST));
        // A value that is no ILogger level acts as OFF.
        logger.setLevel(950);
        assertEquals(ILogger.OFF, logger.getLevel());
        assertFalse(logger.isLoggable(ILogger.SEVERE));
    }

    // LogFactory reads the property once, when its class is initialized: load it anew each time.
    private static String loggerNameThrough(String factoryClass) throws Exception {
        URL[] path = {LogFactory.class.getProtectionDomain().getCodeSource().getLocation(),
                LoggingFacadeTest.class.getProtectionDomain().getCodeSource().getLocation()};
        System.setProperty(FACTORY_PROPERTY, factoryClass);
        // With the platform loader as parent, LogFactory and NamedFactory come from these
        // locations rather than from the application loader, whose LogFactory has already read the
        // property.
        try (URLClassLoader loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
            Class<?> factory = loader.loadClass(LogFactory.class.getName());
            Object logger = factory.getMethod("createLogger", String.class).invoke(null, "f");
            // Compared by name, since this JSR47Logger class differs from the one the other loader
            // defines.
            assertEquals(JSR47Logger.class.getName(), logger.getClass().getName());
            return (String) logger.getClass().getMethod("getName").invoke(logger);
        } finally {
            // Cleared so that a LogFactory initialized later in this JVM does not pick up the
            // test's factory.
            System.clearProperty(FACTORY_PROPERTY);
        }
    }

    @Test
    public void factoryClassComesFromTheSystemProperty() throws Exception {
        assertEquals("named.f", loggerNameThrough(NamedFactory.class.getName()));
        // A class that cannot be found, or one that is no LogFactory, leaves the default factory
        // in place, and it keeps the name unchanged.
        assertEquals("f", loggerNameThrough("no.such.Factory"));
        assertEquals("f", loggerNameThrough(String.class.getName()));
    }
}
