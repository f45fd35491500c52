/*
 * Checks how CCgWHLogServer reads its configuration from the Hashtable given to its constructor:
 * which key spellings it accepts, which values it takes and which defaults it keeps. Each test
 * builds a server through serverWith and reads the result back through getProperty and
 * getProperties, without starting the server.
 */
package com.ibm.cclog.washandler.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;
import org.junit.Test;

public class ConfigurationTest {
    /**
     * Takes names and values in alternation; an odd count throws ArrayIndexOutOfBoundsException at
     * the last name.
     */
    private static CCgWHLogServer serverWith(String... namesAndValues) {
        Hashtable properties = new Hashtable();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            properties.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return new CCgWHLogServer(properties);
    }

    @Test
    public void keysInAnyCaseSetTheProperties() {
        CCgWHLogServer server = serverWith("IPCID", "queue1", "ipcbuffersize", "65535",
                "NoMessageSleepTime", "1", "MAXLOGDELAY", "60000");
        assertEquals("queue1", server.getProperty("ipcId"));
        assertEquals("65535", server.getProperty("IPCBUFFERSIZE"));
        assertEquals("1", server.getProperty("noMessageSleepTime"));
        assertEquals("60000", server.getProperty("maxLogDelay"));
        assertNull(server.getProperty("other"));
        Hashtable expected = new Hashtable();
        expected.put("ipcID", "queue1");
        expected.put("ipcBufferSize", "65535");
        expected.put("noMessageSleepTime", "1");
        // The expected table holds three keys in their canonical spelling; maxLogDelay is not
        // among them, although getProperty returns it.
        assertEquals(expected, server.getProperties());
    }

    @Test
    public void valuesOutsideTheRulesKeepTheDefaults() {
        CCgWHLogServer server = serverWith("ipcBufferSize", "65534", "noMessageSleepTime", "0",
                "maxLogDelay", "60001");
        // Each rejected value lies one step past one accepted above: 65534 against 65535, 0
        // against 1, 60001 against 60000.
        assertEquals("1048576", server.getProperty("ipcBufferSize"));
        assertEquals("10", server.getProperty("noMessageSleepTime"));
        assertEquals("5000", server.getProperty("maxLogDelay"));
        assertEquals("CCG_WAS_HANDLER_IPC", server.getProperty("ipcID"));

        // A non-numeric value is skipped; the other keys are still read.
        server = serverWith("ipcBufferSize", "large", "maxLogDelay", "-1", "noMessageSleepTime", "25");
        assertEquals("1048576", server.getProperty("ipcBufferSize"));
        assertEquals("5000", server.getProperty("maxLogDelay"));
        assertEquals("25", server.getProperty("noMessageSleepTime"));
    }
}
