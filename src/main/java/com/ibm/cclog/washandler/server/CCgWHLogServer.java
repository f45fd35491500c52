package com.ibm.cclog.washandler.server;

import java.util.Hashtable;

// =============================================================
// --------------------------------------------------------------------------
// CLASS:   CCgWHLogServer
// PURPOSE: The main class of the handler server.
//          It starts and stops the data service and the logger service.
// --------------------------------------------------------------------------
//! The CCgWHLogServer class is the main class for the operations to init the *
//! system, to create loggers, or to shut down the system.                    *

public class CCgWHLogServer {
    /**
     * Passed by value into the logger service in begin(), so setting it later does not reach the
     * thread; end() stops it through stop().
     */
    private boolean reqStop = false;        // True, if the server must stop and exit
    private static final String CNAME = "CCgWHServer";

    private static String LOG_NAME = "com.ibm.cclog.washandler.server.CCgLogServer";
    /**
     * Milliseconds, used both as the poll interval and as the join timeout in end().
     */
    private static int TIME_INTERVAL = 50;

    protected static final ILogger logger = LogFactory.createLogger(LOG_NAME, IConstants.RES_BUNDLE_NAME);

    /**
     * Owned by this server; end() sets it to null, so the property getters must be called before
     * end().
     */
    protected CCgWHDataService MessageData = null;  ///< The data service providing the messages to log
    public CCgWHLoggerService loggerServiceObject = null;
    public Thread loggerService = null;         ///< Thread running the logger service to process the log entries.

    /************************** PUBLIC FUNCTIONS ****************************/

    // =============================================================
    // --------------------------------------------------------------------------
    // CONSTRUCT: CCgWHLogServer
    // PURPOSE:   Creates the data service.
    // --------------------------------------------------------------------------
    //! @return nothing (it is a construct)
    public CCgWHLogServer(){ // These are the default parameter
        final String MN = "CCgWHLogServer()";
        logger.entering(CNAME, MN);
        // Only reads the configuration; the queue is created later in begin().
        MessageData = new CCgWHDataService();
        logger.exiting(CNAME, MN);
    }

    public CCgWHLogServer(Hashtable properties){ // configurable parameter
        final String MN = "CCgWHLogServer(Hashtable properties)";
        logger.entering(CNAME, MN, properties);
        MessageData = new CCgWHDataService(properties);
        logger.exiting(CNAME, MN);
    }
    public String getProperty(String propName){
        return MessageData.getProperty(propName);
    }
    public Hashtable getProperties(){
        return MessageData.getProperties();
    }

    // --------------------------------------------------------------------------
    //* FUNCTION: createLoggerTree()
    //* PURPOSE:  Creates a hierarchical tree of loggers, based on the logger names
    //* CALLER:    Client
    // --------------------------------------------------------------------------
    //! <PRE>                                                             */
    //!
    //! \@updates: The logger objects created inside the JVM.
    //!
    //! @param [IN] loggerNameArray: An array of logger names that specify a
    //!                              hierarchical tree of loggers. For example,
    //!                              {"a.b", "a.b.c", "a.b.c.d"}.
    //! @return void
    public void createLoggerTree(String[] loggerNameArray){
        final String MN = "createLoggerTree(String[] loggerNameArray)";
        logger.entering(CNAME, MN, loggerNameArray);
        // The per-name trace loop runs only when FINEST is loggable, so tracing costs nothing
        // otherwise.
        if (loggerNameArray != null) { // print some trace
            if (logger.isLoggable(ILogger.FINEST)) {
                for (int i=0; i<loggerNameArray.length; i++) {
                    logger.logp(ILogger.FINEST, CNAME, MN, IConstants.KEY_LOGGER_NAME, loggerNameArray[i]);
                }
            }
        }
        // The array is passed on as given, including null.
        LogFactory.createLoggers(loggerNameArray);
        logger.exiting(CNAME, MN);
    }    // END OF FUNCTION createLoggerTree()

    // --------------------------------------------------------------------------
    //* FUNCTION: createLoggers()
    //* PURPOSE:  Creates one or more ilogger objects on behalf of the caller
    //* CALLER:   Client
    // --------------------------------------------------------------------------
    //! <PRE>                                                             */
    //!
    //! \@updates: The logger objects created inside the JVM. If any of the
    //!            requested loggers or their ancestors do not exist prior to
    //!            invocation, they will be created, and these new loggers will
    //!            establish the proper parent-child relationship with each
    //!            other.
    //!
    //! @param [IN] loggerNameArray: An array of logger names that specify
    //!                              loggers to be created or returned for use
    //!                              by the caller.
    //! @return An array of instances of the ILogger interface, each one
    //!         corresponding to one of the logger names in loggerNamesArray.
    public ILogger[] createLoggers(String[] loggerNameArray){
        final String MN = "createLoggers(String[] loggerNameArray)";
        logger.entering(CNAME, MN, loggerNameArray);
        if (loggerNameArray != null) { // print some trace
            if (logger.isLoggable(ILogger.FINEST)) {
                for (int i = 0; i < loggerNameArray.length; i++) {
                    logger.logp(ILogger.FINEST, CNAME, MN, IConstants.KEY_LOGGER_NAME, loggerNameArray[i]);
                }
            }
        }
        ILogger[] loggers = LogFactory.createLoggers(loggerNameArray);
        logger.exiting(CNAME, MN, loggers);
        return loggers;
    }    // END OF FUNCTION createLoggers()

    // --------------------------------------------------------------------------
    //* FUNCTION: createLogger()
    //* PURPOSE:  Creates a logger object on behalf of the caller
    //* CALLER:   Client
    // --------------------------------------------------------------------------
    //! <PRE>                                                             */
    //!
    //! \@updates: The logger object created inside the JVM. If any of the
    //!            ancestors of the logger do not exist prior to invocation,
    //!            they will be created, and these new loggers will
    //!            establish the proper parent-child relationship with each
    //!            other.
    //!
    //! @param [IN] loggerName: A string representing the logger to be
    //!                         returned or created.
    //! @return  The created logger as an ILogger
    public ILogger createLogger(String loggerName){
        final String MN = "createLogger(String loggerName)";
        logger.entering(CNAME, MN, loggerName);
        // Here logp() alone filters by level, since there is no loop to skip.
        logger.logp(ILogger.FINEST, CNAME, MN, IConstants.KEY_LOGGER_NAME, loggerName);
        ILogger tmpLogger  = LogFactory.createLogger(loggerName);
        logger.exiting(CNAME, MN, tmpLogger);
        return tmpLogger;
    }    // END OF FUNCTION createLogger()


    // =============================================================
    // --------------------------------------------------------------------------
    //  FUNCTION: begin()                                                        *
    // --------------------------------------------------------------------------
    //! The begin() function starts the data-service and the logger-service.     *
    //                                                                          *
    // --------------------------------------------------------------------------
    //! @return true, if the services were started; false, if the data service  *
    //!         could not be initialized                                         *
     public boolean begin(){
        final String MN = "begin()";
        logger.entering(CNAME, MN);
        // The queue must exist before the thread starts, because the thread reads ipcBuffer.
        if (!MessageData.init()) {
            logger.logp(ILogger.INFO, null, null, "CCGWH0081E");
            logger.exiting(CNAME, MN, Boolean.FALSE);
            return false;
        }
        // reqStop is still false here unless end() was called before.
        loggerServiceObject = new CCgWHLoggerService(this.MessageData, reqStop);
        // "CCgLogSvc" is the name the thread shows in thread dumps.
        loggerService = new Thread(loggerServiceObject, "CCgLogSvc");
        loggerService.start();

        logger.logp(ILogger.INFO, null, null, "CCGWH0080I");
        logger.exiting(CNAME, MN, Boolean.TRUE);
        return true;
    }
     // =============================================================
     // --------------------------------------------------------------------------
     //  FUNCTION: end()                                                          *
     // --------------------------------------------------------------------------
     //! The end() function stops the data-service and the logger-service.        *
     //                                                                           *
     // --------------------------------------------------------------------------
     //! @return void                                                              *
     public void end(){
        final String MN = "end()";
        logger.entering(CNAME, MN);
        try {
            // Order matters: request the stop, wait until the service has drained the queue and
            // set readyToExit, then join.
            reqStop = true;

            if (loggerServiceObject != null){
                loggerServiceObject.stop();
                if (loggerService != null) {
                    // Waits without a time limit; readyToExit is set only after the queue has been
                    // quiet for several polls.
                    while (loggerServiceObject.isReadyToExit() == false) {
                        try { Thread.sleep(TIME_INTERVAL); } catch (InterruptedException e) {}
                    }
                    // Waits at most TIME_INTERVAL ms, because the thread only has to leave run()
                    // after readyToExit is set.
                    loggerService.join(TIME_INTERVAL);
                    loggerService = null;
                }
                loggerServiceObject = null;
            }
            // The queue memory must stay mapped until the thread has stopped reading ipcBuffer.
            MessageData.uninit();  // must called after all other messages are processed
            MessageData = null;
            // Wakes any thread waiting on this server's monitor for the shutdown.
            synchronized(this) { notifyAll(); }
            logger.logp(ILogger.INFO, null, null, "CCGWH0082I");
            logger.exiting(CNAME, MN);
        } catch (Exception e) {
            logger.logp(ILogger.SEVERE, null, null, e.getMessage());
            logger.logp(ILogger.SEVERE, null, null, "CCGWH0083E");
            logger.exiting(CNAME, MN);
        }
    }

     // =============================================================
     // --------------------------------------------------------------------------
     //  FUNCTION: main()                                                         *
     // --------------------------------------------------------------------------
     //! Starts the server with name=value arguments (ipcID, ipcBufferSize,       *
     //! noMessageSleepTime, maxLogDelay) and waits until end() has run, which   *
     //! SIGINT or SIGTERM starts. A signal handler is used rather than a        *
     //! shutdown hook, because java.util.logging closes its console handler in *
     //! a shutdown hook of its own.                                              *
     // --------------------------------------------------------------------------
     public static void main(String[] args) throws InterruptedException {
        Hashtable properties = new Hashtable();
        for (int i = 0; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) properties.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        CCgWHLogServer server = new CCgWHLogServer(properties);
        // Not a daemon thread, so the JVM exits only after end() has logged its last message. The
        // handlers are in place before begin(); end() waits for the monitor, which main holds
        // until begin() has finished and it waits.
        Thread stopper = new Thread(() -> { synchronized (server) { server.end(); } }, "CCgStop");
        sun.misc.SignalHandler stop = sig -> stopper.start();
        sun.misc.Signal.handle(new sun.misc.Signal("INT"), stop);
        sun.misc.Signal.handle(new sun.misc.Signal("TERM"), stop);
        synchronized (server) {
            if (!server.begin()) System.exit(1);
            while (server.MessageData != null) server.wait();
        }
    }
}
