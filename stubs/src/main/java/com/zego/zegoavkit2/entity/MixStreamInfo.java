package com.zego.zegoavkit2.entity;

/**
 * Stand-in for one stream's rectangle in a mixed stream, of the RTC engine library (not served).
 */
public class MixStreamInfo {
    public String streamID;
    public int left;
    public int top;
    public int right;
    public int bottom;
}
