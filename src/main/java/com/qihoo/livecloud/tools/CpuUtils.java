/*
 * Declares two native entry points. Calling them before the core library is loaded throws
 * UnsatisfiedLinkError.
 */
package com.qihoo.livecloud.tools;

/**
 * Java side of the core library's CPU sampling, which the publisher reads to fit its encoding to
 * the load; started when a recorder is created and stopped when it is released.
 */
public class CpuUtils {

    public static native void initCpuInfo();

    public static native void uninitCpuInfo();
}
