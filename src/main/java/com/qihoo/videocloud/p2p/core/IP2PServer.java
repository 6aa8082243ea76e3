/*
 * Shared error codes and module tags for the P2P layer; classes implement this interface to use
 * the constants unqualified. 0 means success and negative values are generic failures. The 1000
 * range covers checks made in the manager layer, and the 2000 range covers codes from the P2P
 * module.
 */
package com.qihoo.videocloud.p2p.core;

public interface IP2PServer {
    /**
     *   全局错误码
     */
    public final static int ERROR_OK = 0;
    public final static int ERROR_UNKNOW = -1;
    public final static int ERROR_EXCEPTION = -2;
    public final static int ERROR_COMMON_INVLID_PARAM = 1000;   ///< 无效的参数
    public final static int ERROR_COMMON_NO_URL_FIND = 1001;    ///< 没有找到链接
    public final static int ERROR_COMMON_NO_INIT = 1002;        ///< 没有初始化
    public final static int ERROR_COMMON_ACCESS_DENIED = 1003;  ///< 权限不足，访问被拒绝


    /**
     *   p2p模块错误码
     */
    public final static int ERROR_INVLID_PARAM = 2000;      ///< 无效的参数
    public final static int ERROR_DISK_NOT_ENOUGH = 2001;   ///< 磁盘空间不足
    public final static int ERROR_FILE_IO_FAILED = 2002;   ///< 文件读写IO错误
    public final static int ERROR_CREATE_TASK_FAILED = 2003;   ///< 创建任务失败
    public final static int ERROR_NO_TASK_BY_HASH = 2004;   ///< 找不到任务
    public final static int ERROR_ACCESS_DENIED = 2005;     ///< 权限不足，访问被拒绝
    public final static int ERROR_NO_INIT = 2006;           ///< 模块没有初始化
    public final static int ERROR_BIND_LOCAL_HTTP_PORT_FAIL = 2007;   ///< 绑定本地端口失败
    public final static int ERROR_AUTH_DOING = 2008;   ///< 正在授权中
    public final static int ERROR_AUTH_FAIL = 2009;   ///< 授权失败


    /**
     * This tag goes to callbacks when the manager answers by itself, for example on an empty url
     * or when P2P is not chosen.
     */
    public final static String TAG_COMMON = "common";
    public final static String TAG_DRAVILIX = "dravilix";

}
