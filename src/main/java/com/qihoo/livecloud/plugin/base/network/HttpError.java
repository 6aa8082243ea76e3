/*
 * Keeps the underlying Throwable as its cause, so getCause() gives the original failure and the
 * message is built from it.
 */
package com.qihoo.livecloud.plugin.base.network;

/**
 * The failure a request ends with, handed to HttpListener.onFailure and
 * ModelRequestListener.onFailure; it carries the exception the request failed on.
 */
public class HttpError extends Exception {

    public HttpError(Throwable cause) {
        super(cause);
    }
}
