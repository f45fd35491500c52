/*
 * Checks the logger factory methods of a CCgWHLogServer built without properties. createLogger,
 * createLoggers and createLoggerTree are expected to return or register loggers under the given
 * names, and to trace each name at FINEST through the CCgLogServer logger. JUnit builds a new test
 * instance, and with it a new server, for each test.
 */
package com.ibm.cclog.washandler.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.junit.Test;

public class LoggerCreationTest {
    private final CCgWHLogServer server = new CCgWHLogServer();

    @Test
    public void loggersHaveTheAskedNamesAndParents() {
        assertEquals("cc.one", server.createLogger("cc.one").getName());
        ILogger[] loggers = server.createLoggers(new String[] {"cc.two", "cc.two.three"});
        assertEquals("cc.two", loggers[0].getName());
        assertEquals("cc.two.three", loggers[1].getName());
        // An empty name array yields null rather than an empty array.
        assertNull(server.createLoggers(new String[0]));

        server.createLoggerTree(new String[] {"cc.tree", "cc.tree.leaf"});
        LogManager manager = LogManager.getLogManager();
        // The tree's loggers are registered with the LogManager, and the leaf's parent there is
        // the tree's own logger.
        assertSame(manager.getLogger("cc.tree"), manager.getLogger("cc.tree.leaf").getParent());
    }

    @Test
    public void eachNameIsTracedWithTheCatalogText() {
        Logger trace = Logger.getLogger("com.ibm.cclog.washandler.server.CCgLogServer");
        List<String> texts = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                // Only FINEST records are kept, so traces at other levels do not disturb the exact
                // list compared below.
                if (record.getLevel() == Level.FINEST) texts.add(new SimpleFormatter().formatMessage(record));
            }
            public void flush() {}
            public void close() {}
        };
        trace.addHandler(handler);
        trace.setLevel(Level.FINEST);
        try {
            server.createLogger("cc.a");
            server.createLoggers(new String[] {"cc.b"});
            server.createLoggerTree(new String[] {"cc.c"});
        } finally {
            trace.removeHandler(handler);
            // With null the logger inherits its level again, so FINEST does not leak into other
            // tests.
            trace.setLevel(null);
        }
        assertEquals(Arrays.asList("CCGWH0098T: Creating the logger cc.a.", "CCGWH0098T: Creating the logger cc.b.",
                "CCGWH0098T: Creating the logger cc.c."), texts);
    }
}
