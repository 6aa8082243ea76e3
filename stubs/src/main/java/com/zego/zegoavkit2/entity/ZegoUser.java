package com.zego.zegoavkit2.entity;

/**
 * Stand-in for a user of the RTC engine library (not served).
 */
public class ZegoUser {
    private String userId;
    private String userName;

    public ZegoUser(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
