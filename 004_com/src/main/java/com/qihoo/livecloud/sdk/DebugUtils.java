/*
 * Holds the logging switches that QHVCSdk reads from its config: whether logs are written, plus
 * per-module levels for transport, player and key logs. Every setter returns the same instance, so
 * calls can be chained, e.g. new DebugUtils().setWriteLogs(true).setPlayerLogLevel(2).
 */
package com.qihoo.livecloud.sdk;

public class DebugUtils {
    private boolean writeLogs = false; //是否写入日志
    private int transportLogLevel = 1; // 传输模块日志级别
    private int playerLogLevel = 1; // 播放器日志级别
    /**
     * Defaults to 4 while the module levels default to 1. QHVCSdk passes it to
     * LogEntry.setKeyLogLevel whenever a DebugUtils is configured, even when writeLogs is false.
     */
    private int keyLogLevel = 4; // 关键日志级别

    /**
     * 是否写入日志
     */
    public boolean isWriteLogs() {
        return writeLogs;
    }

    public DebugUtils setWriteLogs(boolean writeLogs) {
        this.writeLogs = writeLogs;
        return this;
    }

    /**
     * 传输模块日志级别
     */
    public int getTransportLogLevel() {
        return transportLogLevel;
    }

    public DebugUtils setTransportLogLevel(int transportLogLevel) {
        this.transportLogLevel = transportLogLevel;
        return this;
    }

    /**
     * 播放器模块日志级别
     */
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
