package com.ibm.cclog.washandler.server;

//////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////
///
/// IConstants
///
/// This interface holds the constants that are used across
/// several classes.
///
//////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////

public interface IConstants
{
    /// <summary>
    /// Messages resource bundle name
    /// </summary>
    public static final String RES_BUNDLE_NAME  = "com.ibm.cclog.washandler.server.WASHandlerMessages";
    /**
     * Key of the trace message that CCgWHLogServer logs for each logger name it creates.
     */
    public static final String KEY_LOGGER_NAME = "CCGWH0098T";
}
