package com.qihoo.livecloud.interact.api;

/**
 * All callbacks do nothing by default, so subclasses override only the ones they need.
 */
public abstract class QHVCInteractiveEventHandler {

    /**
     * Occurs when the engine has been loaded successfully.
     */
    public void onLoadEngineSuccess(String roomId, String uid) {}

    /**
     * elapsed is given in milliseconds, counted from the join call.
     */
    public void onJoinChannelSuccess(String roomId, String uid, int elapsed) {

    }
    /**
     * Occurs when the local user rejoins the channel after being disconnected due to network problems.
     *
     * @param roomId The name of the channel.
     * @param uid User ID of the user rejoining the channel.
     * @param elapsed Time elapsed (ms) from the local user calling `JoinChannel`
     * method until the SDK triggers this callback.
     */
    public void onRejoinChannelSuccess(String roomId, String uid, int elapsed) {}

    /**
     * Reports a warning during SDK runtime.
     *
     * @param warn Warning code, see QHVCInteractiveConstant WARN_*.
     */
    public void onWarning(int warn) { }

    /**
     * errType takes an ErrorType value and errCode takes an ErrorCode value.
     */
    public void onError(int errType, int errCode) {
    }

    public void onCameraReady() {}

    public void onVideoStopped() {}

    /**
     * delay and lost are shorts, so they hold values up to 32767.
     */
    public void onAudioQuality(String uid, int quality, short delay, short lost) {}

    /**
     * Occurs when a user leaves the channel.
     *
     * @param stats With this callback, the application retrieves the channel information,
     * such as the call duration and statistics.
     */
    public void onLeaveChannel(RtcStats stats) {}

    /**
     * Reports the statistics of the current call.
     *
     * @param stats Statistics of the call.
     */
    public void onRtcStats(RtcStats stats) {  }

    /**
     * Reports the volume of the speakers.
     *
     * @param speakers This array contains the following members:
     *
     * - uid: User ID of the speaker.
     * - volume: Volume of the speaker.
     * @param totalVolume Volume after mixing.
     */
    public void onAudioVolumeIndication(
            AudioVolumeInfo[] speakers, int totalVolume) {}

    /**
     * Reports the network quality of a user.
     *
     * @param uid User ID.
     * @param txQuality The uplink network quality rating.
     * @param rxQuality The downlink network quality rating.
     *
     * - 1: The quality is excellent.
     * - 2: The quality is quite good, but the bitrate may be slightly lower than excellent.
     * - 3: Users can feel the communication slightly impaired.
     * - 4: Users can communicate, but not very smoothly.
     * - 5: The quality is so poor that users can barely communicate.
     * - 6: The network is disconnected and users cannot communicate at all.
     */
    public void onNetworkQuality(String uid, int txQuality, int rxQuality) {}

    /**
     * Occurs when a remote user (Communication) or host (Live Broadcast) joins the channel.
     *
     * @param uid User ID of the user or host joining the channel.
     * @param elapsed Time delay (ms) from the local user calling `joinChannel` until the SDK triggers this callback.
     */
    public void onUserJoined(String uid, int elapsed) {}

    /**
     * Occurs when a remote user (Communication)/host (Live Broadcast) leaves the channel.
     *
     * @param uid ID of the user or host who leaves the channel or goes offline.
     * @param reason Reason why the user goes offline:
     *
     * - USER_OFFLINE_QUIT(0): The user left the current channel.
     * - USER_OFFLINE_DROPPED(1): The user dropped offline because no data packet was received within a certain period of time.
     */
    public void onUserOffline(String uid, int reason) {}

    /**
     * Occurs when a remote user stops/resumes sending the audio stream.
     *
     * @param uid User ID of the remote user.
     * @param muted Whether the remote user's audio stream is muted/unmuted:
     *
     * - true: Muted.
     * - false: Unmuted.
     */
    public void onUserMuteAudio(String uid, boolean muted) {}

    /**
     * Occurs when a remote user stops/resumes sending the video stream.
     *
     * @param uid User ID of the remote user.
     * @param muted Whether the remote user's video stream is muted/unmuted:
     *
     * - true: Muted.
     * - false: Unmuted.
     */
    public void onUserMuteVideo(String uid, boolean muted) {}

    /**
     * Reports whether the remote user's video is enabled or disabled.
     */
    public void onUserEnableVideo(String uid, boolean enabled) {}

    /**
     * Delivers the stats for one remote video stream.
     */
    public void onRemoteVideoStats(RemoteVideoStats stats){  }

    /**
     * Delivers the stats for the local video being sent.
     */
    public void onLocalVideoStats(LocalVideoStats stats){   }

    /**
     * Occurs when the first remote video frame is received and decoded.
     *
     * @param uid User ID of the remote user sending the video stream.
     * @param width Width (pixels) of the video frame.
     * @param height Height (pixels) of the video stream.
     * @param elapsed Time elapsed (ms) from the local user calling the joinChannel method until the SDK triggers this callback.
     */
    public void onFirstRemoteVideoFrame(String uid, int width, int height, int elapsed) {}

    /**
     * Local counterpart of onFirstRemoteVideoFrame, with no uid.
     */
    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {}

    /**
     * Width and height are those of the first remote frame after decoding.
     */
    public void onFirstRemoteVideoDecoded(String uid, int width, int height, int elapsed) {}

    /**
     * Occurs when the SDK cannot reconnect to the server.
     */
    public void onConnectionLost(int errCode) {}

    /**
     * Occurs when the network connection is interrupted.
     */
    public void onConnectionInterrupted() {}

    /**
     * Both roles take CLIENT_ROLE_* values.
     */
    public void onChangeClientRoleSuccess(int newClientRole, int oldClientRole) {}

    /**
     * The trailing semicolon is an empty declaration and has no effect.
     */
    public void onAudioMixingFinished() {};

    /**
     * soundId identifies which effect has finished.
     */
    public void onAudioEffectFinished(int soundId) {};


    /**
     * A plain holder with public, changeable fields.
     */
    public static class RtcStats {
        // Call duration (s).
        public int totalDuration;
        // Total number of bytes transmitted.
        public int txBytes;
        // Total number of bytes received.
        public int rxBytes;
        // The app's real-time uplink or downlink bitrate, excluding the bitrate of the protocol.
        public int txKBitRate;
        /**
         * Downlink bitrate that pairs with txKBitRate.
         */
        public int rxKBitRate;
        // Audio uplink or downlink bitrate (Kbps)
        public int txAudioKBitRate;
        /**
         * Downlink audio bitrate, in Kbps.
         */
        public int rxAudioKBitRate;
        // Video uplink or downlink bitrate (Kbps)
        public int txVideoKBitRate;
        /**
         * Downlink video bitrate, in Kbps.
         */
        public int rxVideoKBitRate;
        // Number of users in a channel
        public int users;
        // The system CPU usage ratio. (%)
        public double cpuTotalUsage;
        // The app CPU usage ratio. (%)
        public double cpuAppUsage;
        // Expect frame rate
        public int fps;
        // QHVCInteractiveConstant.QUALITY_
        public int quality;

        /**
         * Arguments must be given in the order of the fields; many of them share the type int, so
         * a swap is not caught at compile time.
         */
        public RtcStats(int totalDuration, int txBytes, int rxBytes, int txKBitRate, int rxKBitRate,
                        int txAudioKBitRate, int rxAudioKBitRate, int txVideoKBitRate, int rxVideoKBitRate,
                        int users, double cpuTotalUsage, double cpuAppUsage, int fps, int quality) {
            this.totalDuration = totalDuration;
            this.txBytes = txBytes;
            this.rxBytes = rxBytes;
            this.txKBitRate = txKBitRate;
            this.rxKBitRate = rxKBitRate;
            this.txAudioKBitRate = txAudioKBitRate;
            this.rxAudioKBitRate = rxAudioKBitRate;
            this.txVideoKBitRate = txVideoKBitRate;
            this.rxVideoKBitRate = rxVideoKBitRate;
            this.users = users;
            this.cpuTotalUsage = cpuTotalUsage;
            this.cpuAppUsage = cpuAppUsage;
            this.fps = fps;
            this.quality = quality;
        }

        /**
         * Produces a single line of "name: value," pairs for logging.
         */
        @Override
        public String toString(){
            // StringBuffer is synchronized; that is not needed for a local buffer.
            StringBuffer sb = new StringBuffer();
            sb.append("totalDuration:" + totalDuration + ",");
            sb.append("txBytes: " + txBytes + ",");
            sb.append("rxBytes: " + rxBytes + ",");
            sb.append("txKBitRate: " + txKBitRate + ",");
            sb.append("rxKBitRate: " + rxKBitRate + ",");
            sb.append("txAudioKBitRate: " + txAudioKBitRate + ",");
            sb.append("rxAudioKBitRate: " + rxAudioKBitRate + ",");
            sb.append("txVideoKBitRate: " + txVideoKBitRate + ",");
            sb.append("rxVideoKBitRate: " + rxVideoKBitRate + ",");
            sb.append("users: " + users + ",");
            sb.append("cpuTotalUsage: " + cpuTotalUsage + ",");
            sb.append("cpuAppUsage: " + cpuAppUsage + ",");
            sb.append("fps: " + fps +", ");
            sb.append("quality: "+ quality);
            return sb.toString();
        }
    }

    /**
     * Stats for one remote video stream.
     */
    public static class RemoteVideoStats {
        // The user ID of the remote user sending the video stream.
        public String uid;

        /**
         * Delay, with no unit stated.
         */
        public int delay;
        // The width of the video stream
        public int width;
        // The height of the video stream
        public int height;

        /**
         * Received bitrate, with no unit stated.
         */
        public int receivedBitrate;
        // The rate of the video stream
        public int receivedFrameRate;
        // The type of the received video stream
        public int rxStreamType;
        // The quality of the video stream
        public int quality;

        /**
         * Arguments follow the order of the fields.
         */
        public RemoteVideoStats(String uid, int delay, int width, int height, int receivedBitrate,
                                int receivedFrameRate, int rxStreamType, int quality) {
            this.uid = uid;
            this.delay = delay;
            this.width = width;
            this.height = height;
            this.receivedBitrate = receivedBitrate;
            this.receivedFrameRate = receivedFrameRate;
            this.rxStreamType = rxStreamType;
            this.quality = quality;
        }

        /**
         * The output starts with a space.
         */
        @Override
        public String toString(){
            // Builds one line for logging.
            StringBuffer sb = new StringBuffer();
            sb.append(" uid: " + uid + ",");
            sb.append("delay:" + delay + ",");
            sb.append("width:" + width + ",");
            sb.append("height:" + height + ",");
            sb.append("receivedBitrate:" + receivedBitrate + ",");
            sb.append("receivedFrameRate: " + receivedFrameRate + ",");
            sb.append("rxStreamType: " + rxStreamType + ",");
            sb.append("quality: "+quality);
            return sb.toString();
        }
    }

    /**
     * Stats for the local video being sent.
     */
    public static class LocalVideoStats{
        // The bit rate (Kbps) of the video  sent
        public int sentBitrate;
        // The frame rate of the video sent
        public int sentFrameRate;

        /**
         * Packet loss as a float, with no unit stated.
         */
        public float packageLost;

        /**
         * Arguments follow the order of the fields.
         */
        public LocalVideoStats(int sentBitrate, int sentFrameRate, float packageLost) {
            this.sentBitrate = sentBitrate;
            this.sentFrameRate = sentFrameRate;
            this.packageLost = packageLost;
        }

        /**
         * The output starts with ", ", so it can be appended after other text.
         */
        @Override
        public String toString(){

            // Builds one line for logging.
            StringBuffer sb = new StringBuffer();
            sb.append(", sentBitrate:" + sentBitrate + ",sentFrameRate:" + sentFrameRate);
            sb.append(", packageLost: "+packageLost);
            return sb.toString();
        }
    }

    /**
     * Volume of one speaker, as used in the onAudioVolumeIndication array.
     */
    public static class AudioVolumeInfo {
        /**
         * User ID of the speaker.
         */
        public String uid;
        /**
         * The volume of the speaker.
         */
        public int volume;

        /**
         * Stores uid and volume as given.
         */
        public AudioVolumeInfo(String uid, int volume) {
            this.uid = uid;
            this.volume = volume;
        }

        /**
         * The output ends with ". ".
         */
        @Override
        public String toString() {
            // Formats uid and volume for logging.
            return " uid: " + uid + ", volume: " + volume+". ";
        }
    }
}
