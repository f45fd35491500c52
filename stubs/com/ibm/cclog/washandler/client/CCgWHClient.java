/*
 * STAND-IN for the client programs, which are outside this project: it writes log entries into
 * the server's queue in the layout that the README describes. Run it as
 *   java stubs/com/ibm/cclog/washandler/client/CCgWHClient.java <ipcID> <component> <level> <message> [<function> <file> <line>]
 * to map /dev/shm/<ipcID>, write one entry with cmd 1 and the current time, and move the write
 * offset past it. The tests reuse entry() and send().
 */
package com.ibm.cclog.washandler.client;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class CCgWHClient {
    // The header's 64-bit fields, in the machine's byte order: ring size, read offset, write offset.
    private static final VarHandle HEADER = MethodHandles.byteBufferViewVarHandle(long[].class, ByteOrder.nativeOrder());
    private static final int SIZE = 0, READ = 8, WRITE = 16, RING = 24;

    // Encodes one entry: every integer big-endian, the whole length first.
    public static byte[] entry(int cmd, int level, String component, long time, String message,
            String function, String file, int line) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeInt(cmd);
        out.writeInt(level);
        writeBytes(out, component.getBytes(StandardCharsets.US_ASCII));
        if (cmd == 0) out.writeInt((int) time); else out.writeLong(time);
        writeBytes(out, message.getBytes(StandardCharsets.UTF_8));
        writeBytes(out, function.getBytes(StandardCharsets.US_ASCII));
        writeBytes(out, file.getBytes(StandardCharsets.US_ASCII));
        if (!file.isEmpty()) out.writeInt(line);
        byte[] entry = bytes.toByteArray();
        ByteBuffer.wrap(entry).putInt(0, entry.length);
        return entry;
    }

    private static void writeBytes(DataOutputStream out, byte[] text) throws IOException {
        out.writeInt(text.length);
        out.write(text);
    }

    // Writes each entry whole into the ring, waiting while the ring lacks room for it, then moves
    // the write offset past it.
    public static void send(String ipcID, byte[]... entries) throws IOException, InterruptedException {
        try (FileChannel channel = FileChannel.open(Paths.get("/dev/shm", ipcID),
                StandardOpenOption.READ, StandardOpenOption.WRITE)) {
            MappedByteBuffer queue = channel.map(FileChannel.MapMode.READ_WRITE, 0, channel.size());
            long size = (long) HEADER.getAcquire(queue, SIZE);
            for (byte[] entry : entries) {
                long write = (long) HEADER.getAcquire(queue, WRITE) % size;
                // Never fill the ring completely: equal offsets would mean an empty ring.
                while ((write - (long) HEADER.getAcquire(queue, READ) % size + size) % size + entry.length >= size) {
                    Thread.sleep(1);
                }
                for (int i = 0; i < entry.length; i++) {
                    queue.put(RING + (int) ((write + i) % size), entry[i]);
                }
                HEADER.setRelease(queue, WRITE, (write + entry.length) % size);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4 && args.length != 7) {
            System.err.println("usage: CCgWHClient <ipcID> <component> <level> <message> [<function> <file> <line>]");
            System.exit(2);
        }
        boolean source = args.length == 7;
        send(args[0], entry(1, Integer.parseInt(args[2]), args[1], System.currentTimeMillis(), args[3],
                source ? args[4] : "", source ? args[5] : "", source ? Integer.parseInt(args[6]) : 0));
    }
}
