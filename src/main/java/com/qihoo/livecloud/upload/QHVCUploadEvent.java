package com.qihoo.livecloud.upload;

/**
 * A running upload, as QHVCUpload returns it.
 */
public interface QHVCUploadEvent extends LiveCloudUploadEvent {
}
