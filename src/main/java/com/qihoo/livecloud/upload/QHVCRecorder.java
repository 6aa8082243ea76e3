/*
 * Key-value store of byte arrays: set writes, get reads and del removes the state kept under one
 * key.
 */
package com.qihoo.livecloud.upload;

/**
 * Persistent store of the state of block uploads, so that an upload resumes where it stopped.
 */
public interface QHVCRecorder {
    void set(String key, byte[] data);

    /**
     * @return null when nothing is stored under the key
     */
    byte[] get(String key);

    void del(String key);
}
