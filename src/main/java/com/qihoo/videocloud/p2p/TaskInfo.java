/*
 * A mutable result holder. The caller allocates one and passes it to getTaskInfo, which hands it
 * to the active core to fill in. Speeds and sizes are raw longs whose units are set by that core.
 * Every field starts at zero or false until filled, and toString prints all of them for logging.
 */
package com.qihoo.videocloud.p2p;

public class TaskInfo {

    /**  当前下载速度 */
    public long downSpeed;

    /**  p2p当前下载速度 */
    public long p2pDownSpeed;

    /**  cdn当前下载速度 */
    public long cdnDownSpeed;

    /**  p2p下载文件大小 */
    public long p2pDownSize;

    /**  cdn下载文件大小 */
    public long cdnDownSize;

    /**  本地文件大小 */
    public long cachedSize;

    /**  视频文件大小 */
    public long totalSize;

    /**  是否缓存已经完成 */
    public boolean cacheFinish;

    @Override
    public String toString() {
        return "TaskInfo{" +
                "downSpeed=" + downSpeed +
                ", p2pDownSpeed=" + p2pDownSpeed +
                ", cdnDownSpeed=" + cdnDownSpeed +
                ", p2pDownSize=" + p2pDownSize +
                ", cdnDownSize=" + cdnDownSize +
                ", cachedSize=" + cachedSize +
                ", totalSize=" + totalSize +
                ", cacheFinish=" + cacheFinish +
                '}';
    }
}
