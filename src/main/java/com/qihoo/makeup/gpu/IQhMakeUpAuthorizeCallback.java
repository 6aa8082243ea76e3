/*
 * A single-method listener that QhMakeUpApi.authorize keeps and calls once the library reports its
 * result.
 */
package com.qihoo.makeup.gpu;

/**
 * Result of the makeup library's authorisation: 0 when it is authorised, an error code otherwise.
 */
public interface IQhMakeUpAuthorizeCallback {
    void onMakeUpAuthorizeCallback(int errCode);
}
