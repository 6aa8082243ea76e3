package com.qihoo.livecloud.recorder.info;

import android.text.TextUtils;

public class MediaTransportInfo {
    private int audio_frames_sent; //发送过的音频帧数量
    private int video_Iframes_sent; //发送过的I帧数量
    private int video_Bframes_sent; //发送过的B帧数量
    private int video_Pframes_sent; //发送过的P帧数量
    /**
     * Sequence frames have sent, queued and dropped counters but no received counter, unlike audio
     * and the three video frame types.
     */
    private int seqFramesSent; //发送过的sequence数量

    private int audio_frames_queued; //缓存队列里的音频帧数量
    private int video_Iframes_queued; //缓存队列里的I帧数量
    private int video_Bframes_queued; //缓存队列里的B帧数量
    private int video_Pframes_queued; //缓存队列里的P帧数量
    private int seqFramesQueued; //缓存队列里的sequence数量

    private int audio_frames_dropped; //队列满时丢弃的音频帧数量
    private int video_Iframes_dropped; //队列满时丢弃的I帧数量
    private int video_Bframes_dropped; //队列满时丢弃的B帧数量
    private int video_Pframes_dropped; //队列满时丢弃的P帧数量
    private int seqFramesDropped; //丢弃过的sequence数量

    private int audio_frames_recv; //目前收到的音频帧数量
    private int video_Iframes_recv; //目前收到的I帧数量
    private int video_Bframes_recv; //目前收到的B帧数量
    private int video_Pframes_recv; //目前收到的P帧数量

    /**
     * Byte totals are long while frame counts are int, so only the byte totals stay positive past
     * 2,147,483,647.
     */
    private long bytes_sent; //发送过的字节数量
    private long bytes_queued; //队列里的字节数量
    private long bytes_dropped; //丢弃过的字节数量
    private long bytes_dropped_in5sec; //短期内丢弃过的字节数量
    private long bytes_recv; //累计收到的字节数量

    private long start_frame_ab_ts; //队列起始视频帧的绝对时间戳
    private long start_frame_pts; //队列起始视频帧的操作系统时间
    private long last_frame_pts; //最近一次视频帧的相对时间戳

    /**
     * Queue size is kept twice: as a frame count in an int and as a byte size in a long.
     */
    private int queue_length; //队列类视频帧数量
    private long queue_bytes; //队列类视频帧大小

    private int greater100ms; //网络传输的延时达到100ms的次数
    private int greater200ms; //网络传输的延时达到200ms的次数
    private int greater300ms; //网络传输的延时达到300ms的次数

    private String ip = "";
    /**
     * Unlike ip, port has no fallback: an unset port reads as 0.
     */
    private int port;

    public int getAudio_frames_sent() {
        return audio_frames_sent;
    }

    public int getVideo_Iframes_sent() {
        return video_Iframes_sent;
    }

    public int getVideo_Bframes_sent() {
        return video_Bframes_sent;
    }

    public int getVideo_Pframes_sent() {
        return video_Pframes_sent;
    }

    public int getAudio_frames_queued() {
        return audio_frames_queued;
    }

    public int getVideo_Iframes_queued() {
        return video_Iframes_queued;
    }

    public int getVideo_Bframes_queued() {
        return video_Bframes_queued;
    }

    public int getVideo_Pframes_queued() {
        return video_Pframes_queued;
    }

    public int getAudio_frames_dropped() {
        return audio_frames_dropped;
    }

    public int getVideo_Iframes_dropped() {
        return video_Iframes_dropped;
    }

    public int getVideo_Bframes_dropped() {
        return video_Bframes_dropped;
    }

    public int getVideo_Pframes_dropped() {
        return video_Pframes_dropped;
    }

    public long getBytes_sent() {
        return bytes_sent;
    }

    public long getBytes_queued() {
        return bytes_queued;
    }

    public long getBytes_dropped() {
        return bytes_dropped;
    }

    public int getAudio_frames_recv() {
        return audio_frames_recv;
    }

    public int getVideo_Iframes_recv() {
        return video_Iframes_recv;
    }

    public int getVideo_Bframes_recv() {
        return video_Bframes_recv;
    }

    public int getVideo_Pframes_recv() {
        return video_Pframes_recv;
    }

    public long getBytes_recv() {
        return bytes_recv;
    }

    public String getIp() {
        if (TextUtils.isEmpty(this.ip)) {
            return "0.0.0.0";
        }
        return ip;
    }

    public int getPort() {
        return this.port;
    }

    public int getSeqFramesSent() {
        return seqFramesSent;
    }

    public int getSeqFramesQueued() {
        return seqFramesQueued;
    }

    public int getSeqFramesDropped() {
        return seqFramesDropped;
    }

    public long getBytes_dropped_in5sec() {
        return bytes_dropped_in5sec;
    }

    public long getStart_frame_ab_ts() {
        return start_frame_ab_ts;
    }

    public long getStart_frame_pts() {
        return start_frame_pts;
    }

    public long getLast_frame_pts() {
        return last_frame_pts;
    }

    public int getQueue_length() {
        return queue_length;
    }

    public long getQueue_bytes() {
        return queue_bytes;
    }

    public int getGreater100ms() {
        return greater100ms;
    }

    public int getGreater200ms() {
        return greater200ms;
    }

    public int getGreater300ms() {
        return greater300ms;
    }

    @Override
    public String toString() {
        return "MediaTransportInfo [audio_frames_sent=" + audio_frames_sent
                + ", video_Iframes_sent=" + video_Iframes_sent
                + ", video_Bframes_sent=" + video_Bframes_sent
                + ", video_Pframes_sent=" + video_Pframes_sent
                + ", seqFramesSent=" + seqFramesSent
                + ", audio_frames_queued=" + audio_frames_queued
                + ", video_Iframes_queued=" + video_Iframes_queued
                + ", video_Bframes_queued=" + video_Bframes_queued
                + ", video_Pframes_queued=" + video_Pframes_queued
                + ", seqFramesQueued=" + seqFramesQueued
                + ", audio_frames_dropped=" + audio_frames_dropped
                + ", video_Iframes_dropped=" + video_Iframes_dropped
                + ", video_Bframes_dropped=" + video_Bframes_dropped
                + ", video_Pframes_dropped=" + video_Pframes_dropped
                + ", seqFramesDropped=" + seqFramesDropped
                + ", audio_frames_recv=" + audio_frames_recv
                + ", video_Iframes_recv=" + video_Iframes_recv
                + ", video_Bframes_recv=" + video_Bframes_recv
                + ", video_Pframes_recv=" + video_Pframes_recv
                + ", bytes_sent=" + bytes_sent
                + ", bytes_queued=" + bytes_queued
                + ", bytes_dropped=" + bytes_dropped
                + ", bytes_dropped_in5sec=" + bytes_dropped_in5sec
                + ", bytes_recv=" + bytes_recv
                + ", start_frame_ab_ts=" + start_frame_ab_ts
                + ", start_frame_pts=" + start_frame_pts
                + ", last_frame_pts=" + last_frame_pts
                + ", queue_length=" + queue_length
                + ", queue_bytes=" + queue_bytes
                + ", greater100ms=" + greater100ms
                + ", greater200ms=" + greater200ms
                + ", greater300ms=" + greater300ms
                + ", ip=" + ip
                + ", port=" + port
                + "]";
    }
}
