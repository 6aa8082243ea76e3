package com.qihoo.videocloud.p2p.core;

import android.content.Context;

import com.qihoo.videocloud.p2p.CancelTaskCallback;
import com.qihoo.videocloud.p2p.CreateTaskCallback;
import com.qihoo.videocloud.p2p.TaskInfo;

/**
 * Contract for one P2P engine; P2PMagager holds one instance and calls initialize lazily before
 * use.
 */
public interface IP2PCore {

    /**
     *   初始化
     * @param context  Application context
     * @param cacheDir 缓存文件夹
     * @return   正常返回0， other 失败，返回码参考ERROR_XXX
     */
    int initialize(final Context context, String cacheDir);

    /**
     *   是否初始化
     */
    boolean isInit();

    /**
     * 销毁接口
     */
    void destroy();


    /**
     * 设置磁盘缓存, 用于p2p资源存储
     * @param cacheSize  缓存大小
     * @return  返回码，参考ERROR_XXX
     */
    int setCacheSize(final int cacheSize);


    /**
     * 清除磁盘缓存的资源
     */
    int clearCache();

    /**
     * 是否允许上传资源
     * @param enable   true = 上传数据到p2p网络， false = 不上传
     * @return  返回码，参考ERROR_XXX
     */
    int enableUpload(final boolean enable);


    /**
     * 创建一个资源解析任务
     * @param videoUrl   资源链接
     * @param callback   结果回调
     */
    void createTask(final String videoUrl, final CreateTaskCallback callback);


    /**
     *    取消任务
     * @param url  资源链接
     * @param callback 取消成功失败回调
     */
    void cancelTask(final String url, final CancelTaskCallback callback);


    /**
     *  设置资源时长
     * @param url   资源链接
     * @param duration   资源总时长
     * @return  返回码，参考ERROR_XXX
     */
    int setVideoDuration(final String url, final int duration);


    /**
     *  获取资源下载信息
     * @param url  资源链接
     * @param taskInfo  用于接收下载信息
     * @return  返回码，参考错误码ERROR_XXX
     */
    int getTaskInfo(final String url, final TaskInfo taskInfo);


    /**
     *  查询连续已缓存块大小
     * @param url  资源地址
     * @param pos  当前播放进度
     * @return 连续已缓存大小
     */
    long getContinuousCacheSizeFromPos(final String url, final long pos);


    /**
     *  获取p2p模块版本号
     */
    String getVersion();


    /**
     *  获取p2p模块名称
     */
    String getName();
}
