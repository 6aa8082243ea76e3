/*
 * Holds six endpoint URLs as plain mutable strings, set together through the constructor and
 * changeable one at a time afterwards.
 */
package com.qihoo.livecloud.sdk;

public class QHVCServerAddress {

    private String schedule;
    private String stat;
    private String merge;
    private String mic;
    private String feedback;
    private String control;

    /**
     * Stores the values as given, with no null or format check; QHVCSdkConfig keeps this same
     * instance, so a later setter call here changes what its URL getters return.
     */
    public QHVCServerAddress(String schedule, String stat, String merge, String mic, String feedback, String control) {
        this.schedule = schedule;
        this.stat = stat;
        this.merge = merge;
        this.mic = mic;
        this.feedback = feedback;
        this.control = control;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public String getStat() {
        return stat;
    }

    public void setStat(String stat) {
        this.stat = stat;
    }

    public String getMerge() {
        return merge;
    }

    public void setMerge(String merge) {
        this.merge = merge;
    }

    public String getMic() {
        return mic;
    }

    public void setMic(String mic) {
        this.mic = mic;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public String getControl() {
        return control;
    }

    public void setControl(String control) {
        this.control = control;
    }

    @Override
    public String toString() {
        // Labelled CloudConfig rather than with the class name, and embedded as-is in
        // QHVCSdkConfig.toString output.
        return "CloudConfig{" +
                "schedule='" + schedule + '\'' +
                ", stat='" + stat + '\'' +
                ", merge='" + merge + '\'' +
                ", mic='" + mic + '\'' +
                ", feedback='" + feedback + '\'' +
                ", control='" + control + '\'' +
                '}';
    }

}
