/*
 * Log tag and the integer result codes shared by the plugin classes: 0 is success, -1 is an
 * unclassified error, and positive values name specific outcomes.
 */
package com.qihoo.livecloud.plugin;

/**
 * 直播插件
 */
public interface LiveCloudPluginConstant {

    public static final String TAG = "LiveCloudPlugin";

    static final int ERROR_UNKNOWN = -1;//未知原因
    static final int ERROR_SUCCESS = 0;//安装插件成功

    /**
     * Ends the retry loop at once and, unlike other failures, leaves the stored plugin config in
     * place.
     */
    static final int ERROR_CANCEL = 1;//下载安装插件取消
    static final int ERROR_NOT_INSTALL = 2;//插件未下载安装
    static final int ERROR_NO_SPACES = 3;//空间不足

    static final int ERROR_CONFIG_DOWNLOAD_FAILED = 4;//配置下载失败
    static final int ERROR_CONFIG_PARSE_FAILED = 5;//配置解析失败

    static final int ERROR_ZIP_DOWNLOAD_FAILED = 6;//插件包下载失败
    static final int ERROR_ZIP_MD5_DISMATCH = 7;//插件包md5校验失败
    static final int ERROR_ZIP_UNZIP_FAILED = 8;//插件包解压失败
    static final int ERROR_ZIP_FILE_DISMATCH = 9;//插件包文件不匹配

    static final int ERROR_PLUGIN_DELETE_FAILED = 10;//插件删除失败
    static final int ERROR_PLUGIN_LOAD_FAILED = 11;//插件加载失败

    /**
     * Returned when a task for the same plugin is already running; the caller's callback joins
     * that task.
     */
    static final int ERROR_INSTALL_RUNNING = 12;//正在下载或安装

    static final int ERROR_DEPENDENT_PLUGIN_NOT_INSTALL = 14;//依赖插件未安装
    static final int ERROR_DEPENDENT_PLUGIN_LOAD_FAILED = 15;//依赖插件加载失败
}
