/*
 * Shared plugin ids and result codes: ids run from PLUGIN_PLAYER up to PLUGIN_MAX, and
 * ERROR_SUCCESS is zero while every failure or status code is nonzero.
 */
package com.qihoo.livecloud.plugin;

public interface LiveCloudPluginConstant {
    public static final String TAG = "LiveCloudPlugin";
    /*  插件ID */
    int PLUGIN_PLAYER = 0;
    /**
     * Raise this when adding an id, since clearOldPlugin loops up to it inclusively.
     */
    int PLUGIN_MAX = PLUGIN_PLAYER;

    /* 错误码 */
    int ERROR_UNKNOWN = -1;
    int ERROR_SUCCESS = 0;							/* 安装OK */
    int ERROR_CANCEL = 1;							/* 安装取消	*/
    int ERROR_NOT_INSTALL = 2;						/* 当前版本未安装插件		*/
    int ERROR_NO_SPACES = 3;						/* 磁盘空间不足				*/
    int ERROR_CONFIG_DOWNLOAD_FAILED = 4;			/*	插件配置下载失败	 	*/
    int ERROR_CONFIG_PARSE_FAILED = 5;				/*	插件配置解析失败	 	*/
    int ERROR_ZIP_DOWNLOAD_FAILED = 6;				/*	插件下载失败				*/
    int ERROR_ZIP_MD5_DISMATCH = 7;						/*	插件下载完成但MD5校验不对*/
    int ERROR_ZIP_UNZIP_FAILED = 8;					/*	插件压缩包解压失败		 	    */
    int ERROR_ZIP_FILE_DISMATCH = 9;				/*	插件压缩包中的文件不包含部分需要的文件*/
    int ERROR_PLUGIN_DELETE_FAILED = 10;			/*	插件删除失败	*/
    int ERROR_PLUGIN_LOAD_FAILED = 11;				/*	插件加载失败	*/
    int ERROR_INSTALL_RUNNING = 12;					/*	插件正在安装或者更新中*/
}
