package com.qihoo.livecloud.tools;

/**
 * Receives the log lines of the native core; level 0 verbose to 6 fatal.
 */
public interface LogPrintCallBack {
    /**
     * Called once per native log line, with loggerId passed through as the native side gives it.
     */
    void logPrint(int loggerId, int level, String log);
}
