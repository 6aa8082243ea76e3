/*
 * Assertion helpers that throw a RuntimeException when the condition is false. The message is
 * tagged with the process id and the current thread id and name, plus optional text.
 */
package com.qihoo.livecloud.plugin.base.utils;

public class SafeCheck {

    public static void safeCheck(boolean check) {
        if (!check) {
            throw new RuntimeException("assert " + getThreadInfo());
        }
    }

    public static void safeCheck(boolean check, String msg) {
        if (!check) {
            throw new RuntimeException("assert " + getThreadInfo() + " " + msg);
        }
    }

    private static String getThreadInfo() {
        // The result has the form "pid:123,tid:45,tName:main", built from the current process and
        // ThreadUtils.
        return "pid:" + android.os.Process.myPid() + ",tid:" + ThreadUtils.getCurThreadId()
                + ",tName:" + ThreadUtils.getCurThreadName();
    }
}
