package com.zego.zegoavkit2;

/**
 * Stand-in for the extra play parameters of the RTC engine library (not served).
 */
public class ZegoStreamExtraPlayInfo {
    public String params;
}
