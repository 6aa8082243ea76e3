/*
 * Maps a file to the string key under which a QHVCRecorder stores its resume state.
 */
package com.qihoo.livecloud.upload;

import java.io.File;

/**
 * Gives the key under which the resume state of a file is stored.
 */
public interface QHVCKeyGenerator {
    String gen(File file);
}
