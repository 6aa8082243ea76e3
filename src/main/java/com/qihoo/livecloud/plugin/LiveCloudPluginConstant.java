package com.qihoo.livecloud.plugin;

/**
 * Shared constants; the error codes double as return values and as the stats error field.
 */
public interface  LiveCloudPluginConstant
{
    public static final String TAG = "LiveCloudPlugin";
    
    /**
     * 插件下载类型，默认安装和更新安装
     */
    int DT_INSTALL = 0;
    
    /**
     * Update downloads require the exact requested version to be installed, whereas DT_INSTALL
     * accepts any version.
     */
    int DT_UPDATE = 1;
    
    /**
     * These version strings have four dot-separated parts and are meant for comparison with
     * Version.compare.
     */
    String V_2_0_1 = "2.0.1.0";
    
    String V_2_0_2 = "2.0.2.0";
    
    String V_2_0_9 = "2.0.9.0";
    
    /**
     * ##### so插件加载错误码定义 #####
     */
    /**
     * @title 未知异常失败
     */
    int ERROR_UNKNOWN = -1;
    
    /**
     * @title 成功
     */
    int ERROR_SUCCESS = 0;
    
    /**
     * @title 取消下载
     */
    int ERROR_CANCEL = 1;
    
    /**
     * @title SO插件未安装
     */
    int ERROR_NOT_INSTALL = 2;
    
    /**
     * @title 没有存储空间
     */
    int ERROR_NO_SPACES = 3;
    
    /**
     * @title 下载SO配置失败
     */
    int ERROR_CONFIG_DOWNLOAD_FAILED = 4;
    
    /**
     * @title 解析SO配置文件失败
     */
    int ERROR_CONFIG_PARSE_FAILED = 5;
    
    /**
     * @title 下载ZIP压缩包失败
     */
    int ERROR_ZIP_DOWNLOAD_FAILED = 6;
    
    /**
     * @title 下载ZIP压缩包MD5不匹配
     */
    int ERROR_ZIP_MD5_DISMATCH = 7;
    
    /**
     * @title ZIP压缩包解压失败
     */
    int ERROR_ZIP_UNZIP_FAILED = 8;
    
    /**
     * @title ZIP解压SO文件列表不匹配
     */
    int ERROR_ZIP_FILE_DISMATCH = 9;
    
    /**
     * @title 删除插件失败
     */
    int ERROR_PLUGIN_DELETE_FAILED = 10;
    
    /**
     * @title 加载插件失败
     */
    int ERROR_PLUGIN_LOAD_FAILED = 11;
    
    /**
     * @title 下载插件运行中
     */
    int ERROR_INSTALL_RUNNING = 12;
    
    /**
     * @title 插件依赖项未安装
     */
    int ERROR_DEPENDENT_PLUGIN_NOT_INSTALL = 14;
    
    /**
     * @title 加载依赖库失败
     */
    int ERROR_DEPENDENT_PLUGIN_LOAD_FAILED = 15;
    
    /**
     * @title 本地更新失败
     * @desc 本地更新失败
     */
    int ERROR_LOCAL_UPDATE_FAILED = 16;
    
    /**
     * @title 本地更新失败，旧的已加载
     * @desc 本地更新失败，原有的插件已加载，不能更新
     */
    int ERROR_LOCAL_UPDATE_OLD_LOADED = 17;
}
