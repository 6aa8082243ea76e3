package com.qihoo.faceapi.vxproto;

/**
 * Receives the result code of the face library's authorisation exchange (0 when authorised).
 */
public interface ISetProtoEchoObserver {
    void setProtoEcho(int code);
}
