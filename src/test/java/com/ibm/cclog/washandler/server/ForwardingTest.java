/*
 * Sends encoded log entries through the client stub into the shared-memory queue of one
 * CCgWHLogServer, started once for the whole class, and checks the java.util.logging records the
 * server publishes. A single collector handler sits on the cctest logger and on the server package
 * logger and puts every record into one queue. next drains that queue up to the first record of
 * the wanted logger and drops the rest, so the assertions must ask for records in the order the
 * server emits them. begin must run before any test and end after all of them, so the queue exists
 * while entries are sent.
 */
package com.ibm.cclog.washandler.server;

import static com.ibm.cclog.washandler.client.CCgWHClient.entry;
import static com.ibm.cclog.washandler.client.CCgWHClient.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ForwardingTest {
    /**
     * The process id keeps this queue's name under /dev/shm apart from the names used by other
     * test runs on the same machine.
     */
    private static final String IPC_ID = "cclogtest" + ProcessHandle.current().pid();
    /**
     * Ring size asked of the server; entriesWrapAroundTheRingWhole computes its offsets from it.
     */
    private static final int RING = 65535;
    private static final String SERVICE = "com.ibm.cclog.washandler.server.CCgLoggerSvc";
    // Held here so that java.util.logging keeps their handlers and levels.
    private static final Logger components = Logger.getLogger("cctest");
    private static final Logger server = Logger.getLogger("com.ibm.cclog.washandler.server");
    private static final Logger service = Logger.getLogger(SERVICE);
    private static final Logger data = Logger.getLogger("com.ibm.cclog.washandler.server.CCgDataSvc");
    private static final BlockingQueue<LogRecord> records = new LinkedBlockingQueue<>();
    private static final Handler collector = new Handler() {
        public void publish(LogRecord record) { records.add(record); }
        public void flush() {}
        public void close() {}
    };
    private static CCgWHLogServer logServer;

    @BeforeClass
    public static void begin() {
        collector.setLevel(Level.ALL);
        components.addHandler(collector);
        // Keeps cctest records off the console, while records of child loggers such as cctest.db
        // still reach collector through cctest.
        components.setUseParentHandlers(false);
        // CCgLoggerSvc and CCgDataSvc sit below this package logger, so their records reach
        // collector too.
        server.addHandler(collector);
        Hashtable properties = new Hashtable();
        properties.put("ipcID", IPC_ID);
        properties.put("ipcBufferSize", Integer.toString(RING));
        logServer = new CCgWHLogServer(properties);
        assertTrue(logServer.begin());
    }

    @AfterClass
    public static void end() {
        logServer.end();
        components.removeHandler(collector);
        server.removeHandler(collector);
    }

    // The next record of that logger; records of other loggers are passed over.
    private static LogRecord next(String loggerName) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        LogRecord record;
        do {
            // Once the deadline has passed, the wait is zero or negative, poll returns null at
            // once and the assertion fails.
            record = records.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            assertNotNull("no record of " + loggerName, record);
        } while (!loggerName.equals(record.getLoggerName()));
        return record;
    }

    private static String stamp(long time) {
        // The suffix expected after each cmd 1 message, in this JVM's default time zone.
        return new SimpleDateFormat("' [t='HH:mm:ss:SSS z']'").format(new Date(time));
    }

    @Test
    public void entriesReachTheirComponentLoggers() throws Exception {
        long now = System.currentTimeMillis();
        // The first message is expected to lose its leading space and newline. The text after the
        // #db# prefix keeps its space and goes to the child logger cctest.db.
        send(IPC_ID, entry(1, 4000, "cctest", now, " hello\n", "main", "main.c", 42),
                entry(1, 4000, "cctest", now, "#db# sub", "", "", 0),
                entry(1, 5000, "cctest", now, "warn", "", "other.c", 0),
                entry(0, 7000, "cctest", (now - 10000) % 100000, "stale", "", "", 0));
        LogRecord record = next("cctest");
        assertEquals(Level.INFO, record.getLevel());
        assertEquals("hello" + stamp(now), record.getMessage());
        assertEquals("main.c:42", record.getSourceClassName());
        assertEquals("main", record.getSourceMethodName());
        assertEquals(" sub" + stamp(now), next("cctest.db").getMessage());
        record = next("cctest");
        assertEquals(Level.WARNING, record.getLevel());
        assertEquals("other.c", record.getSourceClassName());
        record = next("cctest");
        assertEquals(Level.SEVERE, record.getLevel());
        assertEquals("stale (log entry delay > 5000ms)", record.getMessage());
    }

    // The ring's end falls into an entry's length, into its time stamp and into its message.
    @Test
    public void entriesWrapAroundTheRingWhole() throws Exception {
        long now = System.currentTimeMillis();
        // Length of an entry with an empty message; since every text here is ASCII, an entry whose
        // text has n characters is overhead + n bytes long.
        int overhead = entry(1, 4000, "cctest", now, "", "", "", 0).length;
        List<String> texts = new ArrayList<>();
        long written = 0;
        int wrap = 0;
        for (int split : new int[] {2, 23, 40}) {
            // Two fillers take the ring up to where the split entry starts.
            long gap = (long) ++wrap * RING - split - written;
            texts.add("x".repeat((int) (gap / 2) - overhead));
            texts.add("x".repeat((int) (gap - gap / 2) - overhead));
            texts.add("split " + split + " bytes before the end");
            // After each round, written ends where the split entry ends, just past the ring's
            // wrap-th end.
            written += gap + overhead + texts.get(texts.size() - 1).length();
        }
        byte[][] entries = new byte[texts.size()][];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = entry(1, 4000, "cctest", now, texts.get(i), "", "", 0);
        }
        send(IPC_ID, entries);
        for (String text : texts) {
            assertEquals(text + stamp(now), next("cctest").getMessage());
        }
    }

    @Test
    public void lengthBeyondTheWrittenDataDiscardsTheQueue() throws Exception {
        long now = System.currentTimeMillis();
        byte[] bad = entry(1, 4000, "cctest", now, "bad", "", "", 0);
        // The length field now claims 100 bytes more than the entry holds.
        ByteBuffer.wrap(bad).putInt(0, bad.length + 100);
        // The discard drops all that is written before it returns, which its trace at FINER shows.
        data.setLevel(Level.FINER);
        try {
            send(IPC_ID, bad);
            assertEquals("CCGWH0095E", next(SERVICE).getMessage());
            // Waiting for the discard's RETURN trace ensures the good entry below is written after
            // the discard and is not dropped with it.
            while (!"RETURN".equals(next(data.getName()).getMessage())) {
            }
        } finally {
            // With null the logger inherits its level again, so later tests get no FINER trace.
            data.setLevel(null);
        }
        send(IPC_ID, entry(1, 4000, "cctest", now, "good", "", "", 0));
        assertEquals("good" + stamp(now), next("cctest").getMessage());
    }

    @Test
    public void queueUsageIsReportedEvery30000EntriesAtFinest() throws Exception {
        byte[][] entries = new byte[30000][];
        // The same encoded array fills every slot; the report is expected once these 30000 entries
        // are handled.
        Arrays.fill(entries, entry(1, 1000, "cctest", System.currentTimeMillis(), "count", "", "", 0));
        service.setLevel(Level.FINEST);
        try {
            send(IPC_ID, entries);
            // formatMessage puts any parameters of the record into the message text.
            String report = new SimpleFormatter().formatMessage(next(SERVICE));
            assertTrue(report, report.matches("CCGWH0093I: The highest usage of the message queue was \\d+ bytes\\."));
        } finally {
            service.setLevel(null);
        }
    }
}
