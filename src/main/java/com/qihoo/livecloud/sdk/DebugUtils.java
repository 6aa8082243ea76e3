/*
 * Mutable holder for a logging switch and per-module log levels, filled in by chained setters that
 * each return the same instance. QHVCSdk reads it during init and in updateDebugUtils to turn
 * Logger on or off and to push the transport, player and key levels into LogEntry.
 */
package com.qihoo.livecloud.sdk;

public class DebugUtils {
    /**
     * Off by default; QHVCSdk only enables Logger and starts LogEntry logging when this is true.
     */
    private boolean writeLogs = false;

    // 组装日志level
    private int transportLogLevel = 1;

    // 播放器日志level
    private int playerLogLevel = 1;

    // core日志level.
    private int netLogLevel = 1;

    // key日志level
    private int keyLogLevel = 4;

    public boolean isWriteLogs() {
        return writeLogs;
    }

    public DebugUtils setWriteLogs(boolean writeLogs) {
        this.writeLogs = writeLogs;
        return this;
    }

    public int getTransportLogLevel() {
        return transportLogLevel;
    }

    public DebugUtils setTransportLogLevel(int transportLogLevel) {
        this.transportLogLevel = transportLogLevel;
        return this;
    }

    public DebugUtils setNetLogLevel(int logLevel) {
        this.netLogLevel = logLevel;
        return this;
    }

    public int getNetLogLevel() {
        return netLogLevel;
    }

    public int getPlayerLogLevel() {
        return playerLogLevel;
    }

    public DebugUtils setPlayerLogLevel(int playerLogLevel) {
        this.playerLogLevel = playerLogLevel;
        return this;
    }

    public int getKeyLogLevel() {
        return keyLogLevel;
    }

    public DebugUtils setKeyLogLevel(int keyLogLevel) {
        this.keyLogLevel = keyLogLevel;
        return this;
    }

    @Override
    public String toString() {
        return "DebugUtils{" +
                "writeLogs=" + writeLogs +
                ", transportLogLevel=" + transportLogLevel +
                ", playerLogLevel=" + playerLogLevel +
                '}';
    }
}
