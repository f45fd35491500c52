package com.ibm.cclog.washandler.server;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

//************************ CCgWHLoggerService ********************************
// --------------------------------------------------------------------------
// THREAD:    CCgWHLoggerService
// PURPOSE:  This is the thread to provide the logger entries to the
//           logging facility.
// --------------------------------------------------------------------------
//! <PRE>
//! Description:
//!     This class provides a thread to get data from the message queue and
//!     write the data to the loggers.
//! </PRE>
// --------------------------------------------------------------------------

public class CCgWHLoggerService implements Runnable {
    private static String LOG_NAME = "com.ibm.cclog.washandler.server.CCgLoggerSvc";
    private static final String CNAME = "CCgWHLoggerService";
    /**
     * A copy of the server's flag; after construction only stop() changes it.
     */
    private volatile boolean reqStop = false;        // Must set to exit logger-service
    /**
     * Initial capacity of the reusable message text; the StringBuffer grows past it when needed.
     */
    private static int PACKET_BUF_LEN = 4096;
    private SimpleDateFormat timeFormat = null;

    private CCgWHDataService MessageData = null;  // The data service to get the data to log
    private Message msg = new Message();
    /**
     * Both values are replaced in the constructor from the data service properties.
     */
    private int delay = 5000; // The default value
    private long noMessageSleepTime=10;
    private int msgCounter = 0;
    private long nMaxMessageSize = 0;
    private volatile boolean readyToExit=false;

    protected static final ILogger logger = LogFactory.createLogger(LOG_NAME, IConstants.RES_BUNDLE_NAME);

    public CCgWHLoggerService(CCgWHDataService dataService, boolean reqStop) {
        final String MN = "CCgWHLoggerService(CCgWHDataService dataService, boolean reqStop)";
        logger.entering(CNAME, MN, new Object[] {dataService, Boolean.valueOf(reqStop)});
        this.reqStop = reqStop;
        this.MessageData = dataService;

        // Quoted parts are literal, giving text such as " [t=09:15:02:007 CET]" that is appended
        // to the message.
        timeFormat = new SimpleDateFormat("' [t='HH:mm:ss:SSS z']'");
        // Both properties always have values, so parsing succeeds with the defaults 10 and 5000.
        noMessageSleepTime = Long.parseLong(MessageData.getProperty("noMessageSleepTime"));
        delay = Integer.parseInt(MessageData.getProperty("maxLogDelay"));

        logger.exiting(CNAME, MN);
    }

    /**
     * run() finishes its current message and then drains the queue in processShutdownMessage().
     */
    public void stop() {
        final String MN = "stop()";
        logger.entering(CNAME, MN);
        reqStop = true;
        logger.exiting(CNAME, MN);
    }

    public void run() {
        final String MN = "run()";
        logger.entering(CNAME, MN);
        boolean waitingForMessage;
        while (!reqStop){
           waitingForMessage=true;
           do{
              // 4 bytes is the length prefix of one message; a message is handled only after at
              // least that much has arrived.
              if (MessageData.remaining() >= 4 ) {waitingForMessage=false;break;}
        	  try {
        	     Thread.sleep(noMessageSleepTime);
        	  }catch( InterruptedException e ) {break;}
         	  if (reqStop) {break;}
           } while (true);
           // interrupted or stop requested while no message was available
           if (waitingForMessage)
              break;
           processMessage();
        }
        // Entries already queued are still logged after the stop request.
        processShutdownMessage();
        // msg is cleared, so run() can run only once per instance.
        msg.message = null;
        msg = null;
        timeFormat = null;
        logger.exiting(CNAME, MN);
    }
    private void processMessage(){
      // remaining() still counts these 4 length bytes, because the shared read offset moves only
      // at markBufferPos().
      int len = MessageData.getInt();
      if (MessageData.remaining() < len){
        logger.logp(ILogger.SEVERE, null, null, "CCGWH0095E");
        // After a bad length the whole queue is dropped, so the next read starts at a fresh length
        // prefix.
        MessageData.discardMessages();
        return;
      }
      try {
         parseMessage(msg);
      } catch (UnsupportedEncodingException e){
            logger.logp(ILogger.SEVERE, null, null, e.getMessage());
            MessageData.discardMessages();
            return;
        } catch (Exception e) {
            logger.logp(ILogger.SEVERE, null, null, e.getMessage());
            logger.logp(ILogger.SEVERE, null, null, "CCGWH0095E");
            MessageData.discardMessages();
            return;
        }
         // The read offset is committed before logging; an entry that fails in writeLog is not
         // read again.
         MessageData.markBufferPos();
         writeLog(msg);
         if (logger.isLoggable(ILogger.FINEST)) {
            // The counter advances only while FINEST is loggable; a queue report follows every
            // 30000 counted messages.
            this.msgCounter++;
            maxQueueSize(this.msgCounter,30000);
         }
    }
    private void processShutdownMessage(){
        // Exits after 10 consecutive empty polls, about 100 ms at the default sleep of 10 ms; each
        // processed message restarts the count.
        int noop_loop_counter=0;
        int MAX_NOOP_LOOPS=10;
    	while (true) {
    	   try {
    	      if (MessageData.remaining() < 4) {
    	         Thread.sleep(noMessageSleepTime);
                 if (++noop_loop_counter == MAX_NOOP_LOOPS) {
                    // readyToExit is set only on this quiet-period path; end() waits for it.
                    this.readyToExit=true;
                    logger.logp(ILogger.INFO, null, null, "CCGWH0097I");
    	        	return;
    	         }
                 continue;
    	      }
              this.processMessage();
              noop_loop_counter=0;
    	      }
    	    catch( InterruptedException e ) {
    	      return;
    	    }
        }

    }
    public boolean isReadyToExit(){
    	return this.readyToExit;
    }

    private void parseMessage(Message msg) throws UnsupportedEncodingException, Exception{
        int len = 0;
        // The Message is reused for every entry, so fields from the previous entry must be
        // cleared.
        msg.reset();
        // Layout: cmd, level, length and ASCII component, time stamp, length and UTF-8 text,
        // length and ASCII function, length and ASCII file name, then the line number only if the
        // file name length is > 0.
        msg.cmd = MessageData.getInt();

        msg.level = MessageData.getInt();
        len = MessageData.getInt();
        msg.component = MessageData.getStringAscii(len);
        // cmd 0 carries a 4-byte time stamp; any other cmd carries 8 bytes.
        msg.msec = (msg.cmd == 0) ? MessageData.getInt() : MessageData.getLong();

        len = MessageData.getInt();
        // trims surrounding whitespace such as LF from the message
        msg.message.append(MessageData.getStringUtf8(len).trim());
        // length function
        len = MessageData.getInt();
        // A length of 0 or less leaves the "" set by reset().
        if (len > 0) msg.function = MessageData.getStringAscii(len);
        // length filename
        len = MessageData.getInt();
        if (len > 0) {
            msg.filename = MessageData.getStringAscii(len);
            // number in the file
            int numLine = MessageData.getInt();
            if (numLine > 0) {
                // E.g. "main.c" and line 42 become "main.c:42"; line numbers of 0 or less are left
                // out.
                msg.filename = new StringBuilder(msg.filename).append(":").append(numLine).toString();
            }
        }
    }

    private void writeLog(Message msg) {
        // check, if a sub-component is given inside the text.
        char delimiter = '#';
        // "#db# text" in component "app" is logged to "app.db" with the text " text"; the leading
        // space stays.
        String subCompName = getSubCompName(msg,delimiter);
        String loggerName;
        if (subCompName != null) {
            loggerName = new StringBuilder(msg.component).append(".").append(subCompName).toString();
            msg = removeSubCompName(msg,delimiter);
        }
        else {
            loggerName = msg.component;
        }
        // Returns an existing logger of that name or creates it, including its ancestors.
        ILogger log  = LogFactory.createLogger(loggerName);
        int level = convertLevel(msg.level);
        // Levels above FINE are always written; lower levels are checked first, so the delay and
        // time stamp text is added only when the entry is logged.
        if (level > ILogger.FINE) {
           msg = calcDelay(msg);
           log.logp(level, msg.filename, msg.function, msg.message.toString());
        }
        else {
           if (log.isLoggable(level)) {  // print data
              msg = calcDelay(msg);
              log.logp(level, msg.filename, msg.function, msg.message.toString());
           }
        }
    }

    //
    // This function will display the max. queue usage.
    // This function will called only if the finest logger
    // level is loggable
    //
    private void maxQueueSize(int msgNum, int loopNum){
        final String MN = "maxQueueSize(int msgNum, int loopNum)";

        // Tracks the highest number of unread bytes; it is reported and reset every loopNum
        // messages.
        long nMessageSize = MessageData.remaining();
         if (nMessageSize >= nMaxMessageSize) {
             nMaxMessageSize = nMessageSize;
         }
         if (msgNum % loopNum == 0) {
             logger.logp(ILogger.FINEST, CNAME, MN, "CCGWH0093I",Long.toString(nMaxMessageSize));
             nMaxMessageSize = 0;
         }
    }

    //
    // check, if a log entry is delayed
    //
    private boolean isDelayed(Message msg){
        long lsec = System.currentTimeMillis();
        // entries with cmd 0 carry a 32-bit time stamp; compare the low part only
        if (msg.cmd == 0) lsec = lsec % 100000;
        // check the delay
        if (lsec > msg.msec) {
            // Flags a gap larger than delay in either direction: now % 100000 = 42000 and msec
            // 35000 give 7000 > 5000, so the entry is delayed.
            if (lsec - msg.msec > delay) return true;
        }
        else {
            if (msg.msec - lsec > delay) return true;
        }
        return false;
    }

    //
    // check, if the entry is delayed and mark it
    //
    private Message calcDelay(Message msg){
        // A delay of 0 turns off the delay check; the time stamp is still appended.
        if (delay > 0){
            if (isDelayed(msg)){
                msg.message.append(" (log entry delay > ").append(delay).append("ms)");
            }
        }
        // calculate the time-format
        if ((msg.cmd != 0) && (msg.message != null)){   // append the time stamp if cmd != 0 and the msg != null
            // For cmd != 0, msec is used as epoch milliseconds.
            msg.message.append(timeFormat.format(new Date(msg.msec)));
        }
        return msg;
    }

    //
    // A subcomponent name must start and end with the character
    // specified by delimiter
    // e.g. #subcomp_name# data for log or trace
    // ^---------------------------------------^
    //
    private String getSubCompName(Message msg, char delimiter){
         if (msg.message.length() == 0 || msg.message.charAt(0) != delimiter) return null;
         int i = 1;
         int len = msg.message.length();
         while ((i < len) && (msg.message.charAt(i) != delimiter)) i++;
         // At least one character must lie between the delimiters: "##x" and an unclosed "#abc"
         // both give null.
         if ((i < len) && (i > 1)) {
             return msg.message.substring(1,i);
         }
         return null;
    }

    //
    // A subcomponent name must start and end with the character
    // specified by delimiter
    // e.g. #subcomp_name# data for log or trace
    // ^---------------------^
    //
    private Message removeSubCompName(Message msg, char delimiter){
         if (msg.message.length() == 0 || msg.message.charAt(0) != delimiter) return msg;
         int i = 1;
         int len = msg.message.length();
         while ((i < len) && (msg.message.charAt(i) != delimiter)) i++;
         // Uses the same scan as getSubCompName(), so text is removed only when a name was found;
         // the closing delimiter is removed too.
         if ((i < len) && (i > 1)) {
             msg.message = msg.message.delete(0,i+1);
         }
         return msg;
    }

    private int convertLevel(int sourceLevel){
        int targetLevel;
        // Source levels map to the target scale; unknown codes map to Integer.MAX_VALUE, which is
        // above FINE and is therefore always written.
        switch (sourceLevel) {
            case 1000:
                targetLevel = ILogger.FINEST;
                break;
            case 2000:
                targetLevel = ILogger.FINER;
                break;
            case 3000:
                targetLevel = ILogger.FINE;
                break;
            case 4000:
                targetLevel = ILogger.INFO;
                break;
            case 5000:
                targetLevel = ILogger.WARNING;
                break;
            case 6000:
            case 7000:
                targetLevel = ILogger.SEVERE;
                break;
            case 9999:
                targetLevel = Integer.MAX_VALUE;
                break;
            default:
                targetLevel = Integer.MAX_VALUE;
                break;
        }
        return targetLevel;
    }

    private static class Message {
        int cmd;            // command code of the entry
        int level;          // level for trace or log
        String component;   // component name
        String subcomponent;
        long   msec;        // time stamp of the entry
        String function;    // name of function
        String filename;    // the source file where the data comes from
        /**
         * Set only by reset(); nothing else here reads or changes it.
         */
        boolean truncated;
        /**
         * Kept across reset(); setLength(0) keeps the grown capacity for the next entry.
         */
        StringBuffer message = new StringBuffer(PACKET_BUF_LEN);
        Message() {
            reset();
        }
        void reset() {
            cmd = 0;
            level = 0;
            msec=0;
            truncated = false;
            function = "";
            filename = "";
            subcomponent = "";
            component="";
            message.setLength(0);
        }
    }


}  // END OF CLASS CCgWHLoggerService
