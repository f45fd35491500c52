package com.ibm.cclog.washandler.server;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Hashtable;

//! This class provides all functions to get data from the message queue. It
//! also supports the initialization of the queue.

public class CCgWHDataService {
    /**
     * Logger name differs from the class name; the messages of this class are filed under it.
     */
    private static String LOG_NAME = "com.ibm.cclog.washandler.server.CCgDataSvc";
    private static String LIB_NAME = "cclogwashandlersrvjni";

    /**
     * 1024 * 1024 = 1048576 bytes; the queue default and the first size of tmpbuf.
     */
    private static int IPC_BUF_DEFAULT_SIZE = 1024 * 1024;
    private static String IPC_DEFAULT_ID = "CCG_WAS_HANDLER_IPC";
    private static long NO_MESSAGE_SLEEP_TIME = 10;

    private static final int MAX_LOG_DELAY = 60000;    ///< upper bound for the configurable log delay
    private static final int MIN_LOG_DELAY = 0;        ///< min. delay (0 = no delay calculation)
    private static final int DEF_LOG_DELAY = 5000;    ///< default delay for the log entries

    private long ipcBufferSize;                    ///< the size of the buffer for the inter-process-communication
    private String ipcID;                        ///< the identifier of the IPC queue
    private long noMessageSleepTime;                ///< the busy wait sleep time in milliseconds

    /**
     * Stays -1 until markBufferPos() or discardMessages() stores a read offset.
     */
    private long mark = -1;
    private int  maxLogDelay = DEF_LOG_DELAY;

    private static final String CNAME = "CCgWHDataService";

    /**
     * Shared by getInt() and the string readers; every read overwrites it from index 0. init()
     * sizes it to the queue, so any length that fits the ring fits here.
     */
    private byte[] tmpbuf = new byte[IPC_BUF_DEFAULT_SIZE];        // tmp buffer for data copy

    protected static final ILogger logger = LogFactory.createLogger(LOG_NAME, IConstants.RES_BUNDLE_NAME);

    static {
        // A failed load is only logged and the class still loads; the first native call then
        // throws, which init() catches as a Throwable.
        try {
            System.loadLibrary(LIB_NAME);
            logger.logp(ILogger.INFO, null, null, "CCGWH0084I", LIB_NAME);
		} catch (Throwable e) {
            logger.logp(ILogger.SEVERE, null, null, e.getMessage());
            logger.logp(ILogger.SEVERE, null, null, "CCGWH0085E", LIB_NAME);
        }
    }

    /**
     * 0 means no queue: remaining() then returns 0 and uninit() does nothing.
     */
    private long ipcHandle = 0;
    private native long ipcCreate(String id, long bufferSize);
    private native void ipcDestroy(long handle);
    private native long ipcGetSize(long handle);
    private native ByteBuffer ipcGetBuffer(long handle);
    private native long ipcGetReadOffset(long handle);
    private native void ipcSetReadOffset(long handle, long offset);
    private native long ipcGetWriteOffset(long handle);
    private native void ipcSetWriteOffset(long handle, long offset);

    /**
     * Its position is this reader's private cursor; the shared read offset moves only in
     * markBufferPos() and discardMessages().
     */
    protected ByteBuffer ipcBuffer;

    public CCgWHDataService(Hashtable properties){	 // configurable parameter
        final String MN = "CCgWHDataService(Hashtable properties)";
        logger.entering(CNAME, MN, properties);
        InitProperties(properties);
        logger.exiting(CNAME, MN);
    }

    public CCgWHDataService(){	// These are the default parameter
        final String MN = "CCgWHDataService()";
        logger.entering(CNAME, MN);

        // The defaults go through the same parsing as user properties.
        Hashtable prop = new Hashtable();
        prop.put("ipcBufferSize", Long.toString(IPC_BUF_DEFAULT_SIZE));
        prop.put("ipcID",IPC_DEFAULT_ID);
        prop.put("noMessageSleepTime",Long.toString(NO_MESSAGE_SLEEP_TIME));
        InitProperties(prop);
        logger.exiting(CNAME, MN);
    }

    //
    // check the properties and initialize them
    //
    protected void InitProperties(Hashtable prop){
        final String MN = "InitProperties(Hashtable prop)";
        logger.entering(CNAME, MN, prop);
        String name = null;
        long size = 0;
        long time = 0;
        // Defaults are set first so that any key that is absent or invalid keeps them; maxLogDelay
        // is not reset here and keeps its current value.
        ipcID = IPC_DEFAULT_ID;
        ipcBufferSize = IPC_BUF_DEFAULT_SIZE;
        noMessageSleepTime = NO_MESSAGE_SLEEP_TIME;

        if (prop == null) return;
        if (prop.size() <= 0) return;

        Enumeration keys = prop.keys();
        while (keys.hasMoreElements()){
            try {
                name = (String) keys.nextElement();
                // Keys match case-insensitively; a value that is not a String fails the cast, is
                // logged below, and the other keys are still read.
                if (name.compareToIgnoreCase("ipcID") == 0){
                    ipcID = (String) prop.get(name);
                    continue;
                }
                if (name.compareToIgnoreCase("ipcBufferSize") == 0){
                    size = Long.parseLong((String) prop.get(name));
                    // Sizes below 0xFFFF (65535) are ignored and the default stays, e.g. "4096"
                    // leaves 1048576.
                    if (size >= 0xFFFF) {
                        ipcBufferSize = size;
                    }
                    continue;
                }
                if (name.compareToIgnoreCase("noMessageSleepTime") == 0){
                    time = Long.parseLong((String) prop.get(name));
                    // A sleep below 1 ms is ignored, so the polling loop never spins without
                    // sleeping.
                    if (time >= 1) {
                        noMessageSleepTime = time;
                    }
                    continue;
                }
                if (name.compareToIgnoreCase("maxLogDelay") == 0){
                    maxLogDelay = Integer.parseInt((String) prop.get(name));
                    // Out-of-range values are replaced by the default, not clamped: 70000 gives
                    // 5000, not 60000.
                    if ((maxLogDelay > MAX_LOG_DELAY) || (maxLogDelay < MIN_LOG_DELAY)){
                        maxLogDelay = DEF_LOG_DELAY;
                    }
                    continue;
                }
            } catch(Exception e){
                // A bad entry, such as a non-numeric value, is logged and skipped.
                logger.logp(ILogger.WARNING, null, null, e.getMessage());
            }
        }
        logger.exiting(CNAME, MN);
    }

    /***
     * Description: This function will create the message queue.
     *
     *
     * @exception no exception will thrown
     *
     * @return true, if the call was successfully.
     *         false, if the queue cannot be created
     */
    public boolean init(){
        final String MN = "init()";
        logger.entering(CNAME, MN);
        try {
            // The native side returns 0 when the queue cannot be created.
            ipcHandle = ipcCreate(ipcID, ipcBufferSize);
            if (ipcHandle == 0){
                logger.logp(ILogger.SEVERE, null, null, "CCGWH0087E");
                logger.exiting(CNAME, MN, Boolean.FALSE);
                return false;
            }
            // The buffer can only be fetched once a valid handle exists; the reader methods rely
            // on it.
            ipcBuffer = ipcGetBuffer(ipcHandle);
            tmpbuf = new byte[ipcBuffer.capacity()];
        } catch(Throwable e){
            logger.logp(ILogger.SEVERE, null, null, e.getMessage());
            logger.logp(ILogger.SEVERE, null, null, "CCGWH0087E");
            logger.exiting(CNAME, MN, Boolean.FALSE);
            return false;
        }
        logger.logp(ILogger.INFO, null, null, "CCGWH0090I", ipcID);
        logger.logp(ILogger.INFO, null, null, "CCGWH0091I", Long.toString(ipcBufferSize));
        logger.logp(ILogger.INFO, null, null, "CCGWH0096I", Long.toString(noMessageSleepTime));
        logger.logp(ILogger.INFO, null, null, "CCGWH0086I");
        logger.exiting(CNAME, MN, Boolean.TRUE);
        return true;
    }

    /***
     * Description: This function will destroy the message queue, if the
     *              queue was created by this process (init() was called
     *              before).
     *              If it will called accidentially more than once,
     *              nothing happens.
     *
     *
     * @exception no exception will thrown
     */
    public void uninit(){
        final String MN = "uninit()";
        logger.entering(CNAME, MN);
        try {
            if (ipcHandle != 0){
                ipcDestroy(ipcHandle);
                // Clearing the handle makes a second call a no-op.
                ipcHandle = 0;
            }
            logger.logp(ILogger.INFO, null, null, "CCGWH0088I");
        } catch(Throwable e){
            logger.logp(ILogger.SEVERE, null, null, "CCGWH0089E");
        }
        logger.exiting(CNAME, MN);
    }

    /***
     * Description: Provides a property of the data service.
     *
     *@param [IN]    propName: name of property to retrieve
     */
    public String getProperty(String propName){
        // Unknown names give null as well.
        if (propName == null)                                   return null;
        if (propName.compareToIgnoreCase("ipcID") == 0){
            return ipcID;
        }
        if (propName.compareToIgnoreCase("ipcBufferSize") == 0){
            return Long.toString(ipcBufferSize);
        }
        if (propName.compareToIgnoreCase("noMessageSleepTime") == 0){
            return Long.toString(noMessageSleepTime);
        }
        if (propName.compareToIgnoreCase("maxLogDelay") == 0){
            return Integer.toString(maxLogDelay);
        }
        return null;
    }

    public Hashtable getProperties(){
        // maxLogDelay is not included here; it can be read only through getProperty().
        Hashtable properties = new Hashtable();
        properties.put("ipcBufferSize", Long.toString(ipcBufferSize));
        properties.put("ipcID",ipcID);
        properties.put("noMessageSleepTime",Long.toString(noMessageSleepTime));
        return properties;
    }

    //
    // store the current buffer position as the read offset of the queue
    //
    public void markBufferPos(){
        // Call only after a whole message is parsed, so that the writer can reuse the consumed
        // bytes and no partial message is released.
        mark = ipcBuffer.position();
        ipcSetReadOffset(ipcHandle, mark);
    }

    //
    // Returns the part of the data inside the Queue, that is not processed yet
    //
    public long remaining(){
        if (ipcHandle == 0){
            return 0;
        }
        long roff = ipcGetReadOffset(ipcHandle);
        long woff = ipcGetWriteOffset(ipcHandle);
        long cap = ipcGetSize(ipcHandle);
        // Ring buffer: equal offsets mean empty. Wrapped example: cap 1048576, roff 1048000, woff
        // 100 gives 576 + 100 = 676.
        if (woff >= roff){
            return woff - roff;
        }
        else {
            return cap - roff + woff;
        }
    }

    //
    // skip the read position to the end of the data
    //
    public void discardMessages(){
        final String MN = "discardMessages()";
        logger.entering(CNAME, MN);
        // Drops everything written so far by moving both the local cursor and the shared read
        // offset to the write offset.
        mark = ipcGetWriteOffset(ipcHandle);
        ipcBuffer.position((int) mark);
        ipcSetReadOffset(ipcHandle, mark);
        logger.exiting(CNAME, MN);
    }

    //
    // get a 32bit integer
    //
    public int getInt(){
        int pos = ipcBuffer.position();
        int cap = ipcBuffer.capacity();
        // Absolute gets modulo capacity wrap at the end: with pos = cap-2 the bytes cap-2, cap-1,
        // 0 and 1 are read, and the position becomes 2.
        tmpbuf[0] = ipcBuffer.get(pos++ % cap);
        tmpbuf[1] = ipcBuffer.get(pos++ % cap);
        tmpbuf[2] = ipcBuffer.get(pos++ % cap);
        tmpbuf[3] = ipcBuffer.get(pos++ % cap);
        ipcBuffer.position(pos % cap);

        // Big-endian; & 0xff prevents sign extension of each byte.
        return (tmpbuf[0] & 0xff) << 24 | (tmpbuf[1] & 0xff) << 16 | (tmpbuf[2] & 0xff) << 8 | (tmpbuf[3] & 0xff) << 0;
    }

    //
    // get a 64bit long
    //
    public long getLong(){
        // The left getInt() runs first, so it is the high word; the mask keeps the low word
        // unsigned, so 1 and -1 give 0x1FFFFFFFF.
        return ((long)getInt() << 32) + (getInt() & 0xFFFFFFFFL);
    }

    //
    // get a string assuming a UTF8 encoding
    //
    public String getStringUtf8(int nbytes) throws Exception {
        try {
            fillTmpBuffer(nbytes);
            return new String(tmpbuf, 0, nbytes, "UTF-8");
        } catch (UnsupportedEncodingException e){
            // Falls back to the platform default charset.
            return  new String(tmpbuf, 0, nbytes);
        }
    }

    //
    // get a string assuming a ASCII encoding
    //
    public String getStringAscii(int nbytes) throws Exception {
        try {
            fillTmpBuffer(nbytes);
            return new String(tmpbuf, 0, nbytes, "ASCII");
        } catch (UnsupportedEncodingException e){
            return new String(tmpbuf, 0, nbytes);
        }
    }

    //
    // fill the temp. buffer tmpbuf starting on position 0 with nbytes
    // data of the ByteBuffer ipcBuffer.
    //
    private void fillTmpBuffer(int nbytes) throws Exception {
        // Copies nbytes into tmpbuf from the current position, wrapping to 0 at the end. Example:
        // cap 1000, pos 990, nbytes 25 copies 10 bytes, then 15, and the position ends at 15.
        long pos = ipcBuffer.position();
        long cap = ipcBuffer.capacity();

        long diff = cap - pos;

        // A length larger than the whole ring cannot be valid data; the caller treats the
        // exception as a parse error.
        if (nbytes > cap) {
            logger.logp(ILogger.SEVERE, null, null, "CCGWH0092E");
            throw new Exception("Data parsing error occurred!");
        }
        if (nbytes <= diff){
            ipcBuffer.get(tmpbuf, 0, nbytes);
        } else {
            ipcBuffer.get(tmpbuf, 0, (int) diff);
            ipcBuffer.position(0);
            ipcBuffer.get(tmpbuf, (int) diff, (int) (nbytes - diff));
        }
    }
}
