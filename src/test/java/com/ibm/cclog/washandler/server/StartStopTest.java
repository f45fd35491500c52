/*
 * Runs CCgWHLogServer as a separate Java process and checks what it prints and its exit code. One
 * test starts it, waits for the start message, sends an entry through the client stub and stops
 * the process. The other gives it a queue name it cannot create. Each test has a 60-second timeout
 * in case the process never ends.
 */
package com.ibm.cclog.washandler.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.cclog.washandler.client.CCgWHClient;
import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import org.junit.Test;

public class StartStopTest {
    // Starts the server as the README does, each record on one line: logger name and text.
    private static Process start(String ipcID) throws Exception {
        Path classes = Paths.get(CCgWHLogServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Djava.util.logging.SimpleFormatter.format=%3$s %5$s%n",
                "-cp", classes.toString(), CCgWHLogServer.class.getName(), "ipcID=" + ipcID)
                .redirectErrorStream(true).start();
    }

    @Test(timeout = 60000)
    public void sigtermStopsTheServerAfterTheQueuedEntries() throws Exception {
        String ipcID = "cclogstart" + ProcessHandle.current().pid();
        Process server = start(ipcID);
        BufferedReader output = server.inputReader();
        String line;
        // Reads until the start message; a null line means the process ended before it started.
        while ((line = output.readLine()) != null && !line.contains("CCGWH0080I")) {
        }
        assertNotNull("the server did not start", line);
        CCgWHClient.send(ipcID, CCgWHClient.entry(1, 4000, "cctest.start", System.currentTimeMillis(), "last words", "", "", 0));
        // On Unix, destroy sends SIGTERM. The server is expected to log the queued entry first and
        // then its stop messages in the order matched below.
        server.toHandle().destroy();
        String rest = output.lines().collect(Collectors.joining("\n"));
        // The output serves as the assertion message, so a failure shows what the process printed.
        assertEquals(rest, 0, server.waitFor());
        assertTrue(rest, rest.matches("(?s).*cctest.start last words.*CCGWH0097I.*CCGWH0088I.*CCGWH0082I.*"));
        // The queue's file under /dev/shm is expected to be gone after the stop.
        assertFalse(Files.exists(Paths.get("/dev/shm", ipcID)));
    }

    @Test(timeout = 60000)
    public void queueThatCannotBeCreatedEndsTheStart() throws Exception {
        Process server = start("a/b");
        String output = server.inputReader().lines().collect(Collectors.joining("\n"));
        assertNotEquals(output, 0, server.waitFor());
        assertTrue(output, output.matches("(?s).*CCGWH0087E: .*CCGWH0081E: .*"));
    }
}
