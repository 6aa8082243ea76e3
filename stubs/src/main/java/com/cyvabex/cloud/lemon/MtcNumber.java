package com.cyvabex.cloud.lemon;

/**
 * Stand-in for the int out-parameter of the RTC client library (not served).
 */
public class MtcNumber {
    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
