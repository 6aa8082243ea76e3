package com.dravilix.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Yfnet{
	//callback id
	private final static int CALLBACK_ID_HTTP_PROXY_PORT = 4;
	
	public final static int E_NET_FALSE = -1;
	public final static int E_NET_OK = 0;
	public final static int E_NET_TASK_FINISH = 1;
	public final static int E_NET_ERROR_PARA = -5;
	public final static int E_NET_DISK_NOT_ENOUGH = -9;
	public final static int E_NET_CREATE_TASK_FAILED = -10;
	public final static int E_NET_NO_TASK_BY_HASH = -12;
	public final static int E_NET_PATH_NOT_ACCESS = -13;
	public final static int E_NET_NO_INIT = -14;	        // 用户没有初始化
	public final static int E_NET_BIND_LOCAL_HTTP_PORT_FAIL = -17;	// 绑定本地http端口失败
	public final static int E_NET_AUTH_DOING = -18;         // 用户正在校验
	public final static int E_NET_AUTH_FAIL = -19;          // 用户校验失败
	public final static int E_NET_AUTH_EXCEED_CLIENT_NUM = -20;    //校验用户，客户端数据已达到最大
	public final static int E_NET_DOMAIN_NOT_IN_WHITELIST = -21;
	public final static int E_NET_AUTH_DISABLE = -22;       // 用户账号冻结
	
    
	private IYfCallBack m_callback = null;
	private int m_iHttpProxyPort = 0;
	private String m_strLiveHash = null;
	/**
	 * Shared by all instances; IsWifi returns false until JSetAppContext has been called.
	 */
	private static Context m_context = null;
	
	/**
	 * Filled by QueryTaskInfo in native code, which accesses these fields by name, so names and
	 * types must stay as they are.
	 */
	private class InnerTinfo {
		protected long fileSize; //total file size
		protected long downloadedSize;  //recv size
		protected long p2pDownSize;
		protected long cdnDownSize;
		protected long uploadSize;
		protected long downloadSpeed;
		protected long p2pDownSpeed;
		protected long cdnDownSpeed;
		protected long uploadSpeed;
		protected long downPeers;
		protected long uploadPeers;
		protected byte status;
	}
	
	public static void JSetAppContext(Context context){
		m_context = context;
	}
	
	/**
	 * Any exception from the connectivity service is swallowed and treated as not on Wi-Fi.
	 */
	private static boolean IsWifi(){
		if(m_context != null){
	        try {
	        	ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo active = cm.getActiveNetworkInfo();
				if (active != null){
					if (active.getType() == ConnectivityManager.TYPE_WIFI){
						return true;
					}
				}
			}
			catch (Exception e) {
			}
		}
		return false;
	}

	private static native int SetDeviceInfo(String deviceModel, String androidVersion);

	/**
	 * 初始化
	 * 
	 * @param *pathname
	 * 				配置文件存放目录
	 * @param *dbPathname
	 * 				数据库存放路径
	 * @param *hwAuthorization
	 * 				应用密钥
	 * @param *obj
	 * 			只用于条见编译中C语言代码与java代码的绑定
	 * @param *callBack
	 * 			只用于条见编译中C语言代码与java代码的绑定
	 * 
	 * @return
	 */
	private native int Init(String pathname, String dbPathname, String hwAuthorization, Object obj, String callBack);


	/**
	 * Clear system
	 * 
	 */
	private static native int Clear();


	/**
	 * 创建下载任务
	 * 
	 * @param *strUrl
	 * 				下载的url
	 * @param *pathName
	 *              过滤传递用的存放路径
	 * @param *strHash
	 * 				任务hash值, 存放返回值
	 * 
	 * @return 任务状态码
	 */
	private static native int CreateTask(String strUrl, String pathName, byte[] strHash);


	/**
	 * deleteTask 删除下载任务
	 * 
	 * @param strHash
	 * 		任务hash值
	 * 
	 * @return 任务状态码
	 */
	private static native int DeleteTask(String strHash);

	
	/**
	 * runTask 运行下载任务 (能从从上次下载的位置继续)
	 * 
	 * @param *strHash
	 * 				下载任务的hash值 
	 * 
	 * @return 任务状态码
	 */
	private static native int RunTask(String strHash);
	
	
	/**
	 * pauseTask 暂停下载任务(只是暂停,没有删除任务)
	 * 
	 * @param *strHash
	 * 				下载任务的hash值 
	 * 
	 * @return 任务状态码
	 */
	private static native int PauseTask(String strHash);
	
	/**
	 * setCachePath 设置下载路径,该下载路径必须是可读可写的;
	 * 					如果不设置,默认会选择路径走,每个任务存放在创建任务时的传递进来的路径; 
	 * 					所以建议设置一个下载路径,如果下载路径不可读写,下载任务将创建失败;
	 * 					影响到后续的播放
	 * 
	 * @param *pathname
	 * 				下载路径
	 * 
	 * @return 任务状态码
	 */
	private static native int SetCachePath(String pathname);
	
	
	/**
	 * 设置当前视频的播放状态
	 * 
	 * @param strHash
	 * 		任务hash值
	 * @param bStatus
	 * 		播放状态, true 播放中, false 暂停状态
	 * @note 请正确的调用该接口,正确的
	 * 播放状态:在播放时,调用runTask后,调用该接时,bStatus 为true;
	 * 播放暂停时,调用pauseTask后,调用该接口时, bStatus为false
	 * @return
	 */
	private static native int SetPlayingStatus(String strHash, boolean bStatus);

	/**
	 * 传递当前的可用空间, 如果接口不调用,全部使用SetCachePath时传入的路径
	 * @return
	 */
	private static native int SetSpaceCanUse(int nSize);

	/**
	 * Control upload
	 * 
	 * @param bStatus
	 * 				true, upload; false, do not upload
	 * 
	 * @return
	 */
	private static native int EnableUpload(boolean bStatus);

	
	/**
	 * Control P2pDownload
	 * 
	 * @param bStatus
	 * 				true, P2pDownload; false, do not P2pDownload
	 *
	 * @return
	 */
	private static native int EnableP2pDownload(boolean bStatus);

	
	/**
	 * current HASH's video duration for calculate "bitRate",with time/current disk usuage
	 * 	sets delay cache size ,MIN_CACHE_SIZE MAX_CACHE_SIZE, 
	 * 	time based disk usage , cleanup system.
	 * @param strHash
	 * @param duration  /second
	 */
	private static native int SetVideoDuration(String strHash, int duration);


	private static native int QueryTaskInfo(String strHash, InnerTinfo tinfo);
	
	private static native int CleanCache();
	private static native int CreateChannel(String strUrl, byte[] strHash);
	private static native int CloseChannel(String strHash);
	private static native int RunChannel(String strHash);
	private static native int PauseChannel(String strHash);
	private static native long GetContinuousCacheSizeFromPos(String strHash, long llStartPos);
	
	//回调函数 由C语言调用
	private void CallBackFunction(int unCallBackId, int unParam, String strParam){
		// The proxy port callback is consumed here and never forwarded to the client callback;
		// every other id is forwarded after any local handling.
		if(CALLBACK_ID_HTTP_PROXY_PORT == unCallBackId){
			m_iHttpProxyPort = unParam;
		}else{
			//不支持P2P直播时,关闭P2P Channel
			switch(unCallBackId) {
			case IYfCallBack.CALLBACK_ID_LIVE_P2P_NOT_SUPPORT:
				// A live channel is closed only when JCreateChannel has stored a hash;
				// m_strLiveHash itself is left as it was.
				if(m_strLiveHash != null){
					CloseChannel(m_strLiveHash);
				}
				break;
			}
			
			if(m_callback != null){
				m_callback.CallBack(unCallBackId, strParam);
			}
		}
	}

	/**
	 * 系统初始化
	 * @param strConfigPath :配置文件路径(在SD卡上的路径)
	 * @param strCachePath :缓存文件路径
	 * @param strAppToken :应用密钥
	 * @param callback :回调接口
	 * @return	E_NET_OK: 初始化命令成功
	 *          E_NET_FALSE: 初始化命令失败
	 *          E_NET_ERROR_PARA: 参数错误
	 */
	public int JInit(String strConfigPath, String strCachePath, String strAppToken, IYfCallBack callback){	
		/*pass device model and OS version to native code*/
		String strDeviceModel = android.os.Build.MODEL;
		String strOsVersion = android.os.Build.VERSION.RELEASE;
		// Device info goes to native code before argument checks, so it is sent even when JInit
		// rejects its parameters.
		SetDeviceInfo(strDeviceModel, strOsVersion);
		
		// All four arguments are required; m_callback stays unchanged when any is null.
		if((strConfigPath == null)||(strCachePath == null)||(strAppToken == null)||(callback == null)){
			return E_NET_ERROR_PARA;
		}
		
		m_callback = callback;
		// The native layer calls back into this object through the method named here; renaming
		// CallBackFunction without changing this string breaks every callback.
		int unRet = Init(strConfigPath, strCachePath, strAppToken, this, "CallBackFunction");
		return unRet;
	}
	
	/**
	 * 系统退出
	 * 说明:系统退出
	 * @return 	E_NET_OK: 清理命令成功
	 *          E_NET_FALSE: 清理命令失败
	 */
	public int JClear(){
		return Clear();
	}
	
	/**
	 * 创建点播任务
	 * @param strOrlUrl：原始播放地址
	 * @param strHash：任务hash值（输出）
	 * @param strHttpProxyUrl：本地代理地址
	 * @return 	E_NET_OK： 创建任务成功
	 *          E_NET_CREATE_TASK_FAILED：创建任务失败
	 *          E_NET_PATH_NOT_ACCESS: 路径不对
	 *          E_NET_DISK_NOT_ENOUGH: 剩余空间不足，不能创建任务
	 */
	public int JCreateTask(String strOrlUrl, String[] strHash, String[] strHttpProxyUrl){
		if((strOrlUrl == null)||(strHash == null)||(strHttpProxyUrl == null)){
			return E_NET_ERROR_PARA;
		}
		
		boolean bCreateSuccess = false;
		byte[] hashArray = new byte[41];
		// The native side writes the 40-character task hash into this 41-byte buffer; only the
		// first 40 bytes become the Java string, so a terminator in the last byte is dropped.
		int unRet = CreateTask(strOrlUrl, "", hashArray);
		// A task that is already fully downloaded also yields a hash and proxy address, so callers
		// treat E_NET_TASK_FINISH like success.
		if(unRet == E_NET_OK||E_NET_TASK_FINISH == unRet){
			strHash[0] = new String(hashArray, 0, 40);
			
			//根据IP，端口，任务hash，拼接成本地代理地址
			//"http://127.0.0.1:8080/yfhttpagent/34a9ba1d2e29c2be6615dca36133c3841445ddad";
			String strHttpProxy = "http://127.0.0.1:";
			strHttpProxy = strHttpProxy + m_iHttpProxyPort;
			strHttpProxy = strHttpProxy + "/yfhttpagent/";
			strHttpProxyUrl[0] = strHttpProxy + strHash[0];
			//m3u8需要取playlist.m3u8
			if(strOrlUrl.contains(".m3u8")){
				strHttpProxyUrl[0] = strHttpProxyUrl[0] + "/playlist.m3u8";
			}
		}

		return unRet;
	}
	
	/**
	 *  启动任务
	 * @param 	strHash：任务hash值
	 * @return	E_NET_OK：成功
	 * 			E_NET_TASK_FINISH：该任务已经下载完成
	 *          E_NET_ERROR_PARA: 参数错误，当前未初始化
	 *          E_NET_NO_TASK_BY_HASH：该hash任务未创建
	 */
	public int JRunTask(String strHash){
		if(strHash != null){
			// Playing status is set before running the task and is set even if RunTask then fails.
			SetPlayingStatus(strHash, true);	
			return RunTask(strHash);
		}
	
		return E_NET_ERROR_PARA;
	}
	
	/**
	 * 暂停任务
	 * @param 	strHash：任务hash值
	 * @return	E_NET_OK：暂停任务成功
	 * 			E_NET_FALSE：任务失败
	 *          E_NET_ERROR_PARA: 参数错误，当前未初始化
	 *          E_NET_NO_TASK_BY_HASH：该hash任务未创建
	 */
	public int JPauseTask(String strHash){
		if(strHash != null){
			// Paused status is set before pausing, matching the order the native docs ask for.
			SetPlayingStatus(strHash, false);	
			return PauseTask(strHash);
		}

		return E_NET_ERROR_PARA;
	}
	
	/**
	 * 删除任务
	 * @param 	strHash：任务hash值
	 * @return	E_NET_OK：删除任务成功
	 * 			E_NET_FALSE：任务失败
	 *          E_NET_ERROR_PARA: 参数错误，当前未初始化
	 */
	public int JDeleteTask(String strHash){
		if(strHash == null)
			return E_NET_ERROR_PARA;
		
		return DeleteTask(strHash);
	}
	
	/**
	 * 设置播放的视频长度
	 * @param strHash
	 * @param nVideoDuration
	 * @return
	 */
	public int JSetVideoDuration(final String strHash, final int nVideoDuration) {
		if(strHash == null)
			return E_NET_ERROR_PARA;
		return SetVideoDuration(strHash, nVideoDuration);
	}
	
	/**
	 * 获取任务状态
	 * @param 	strHash：任务hash值
	 * @param 	yfTaskInfo：任务状态
	 * @return	E_NET_OK：获取任务状态成功
	 * 			E_NET_FALSE：任务失败
	 *          E_NET_ERROR_PARA: 参数错误，当前未初始化
	 *          E_NET_NO_TASK_BY_HASH：该hash任务未创建
	 */
	public int JGetTaskInfo(String strHash, YFTaskInfo[] yfTaskInfo){
		// The caller must pass a one-element array holding an existing YFTaskInfo; its fields are
		// filled in place, not replaced.
		if((strHash == null)||(yfTaskInfo == null)||(yfTaskInfo[0] == null)){
			return E_NET_ERROR_PARA;
		}
		
		InnerTinfo tinfo = new InnerTinfo();
		int unRet = E_NET_FALSE;
		unRet = QueryTaskInfo(strHash, tinfo);
		// On any other result the caller's YFTaskInfo keeps its previous values.
		if(unRet == E_NET_OK){
			yfTaskInfo[0].downSpeed = tinfo.downloadSpeed;
			// downloadedSize is reported as the continuous size from the start of the file.
			yfTaskInfo[0].continuousCacheSize = tinfo.downloadedSize;
			yfTaskInfo[0].totalSize = tinfo.fileSize;
			
			yfTaskInfo[0].cdnDownSize = tinfo.cdnDownSize;
			yfTaskInfo[0].p2pDownSize = tinfo.p2pDownSize;
			
			yfTaskInfo[0].cdnDownSpeed = tinfo.cdnDownSpeed;
			yfTaskInfo[0].p2pDownSpeed = tinfo.p2pDownSpeed;
		}
		
		return unRet;
	}
	
	/**
	 * 清理缓存空间
	 * @return: 
	 *          E_NET_OK：成功
	 *          E_NET_FALSE：失败
	 */
	public int JCleanCache() {
		return CleanCache();
	}

	/**
	 * 控制P2P任务上传
	 * @param status：true：允许，false：禁止
	 * @return: 
	 *          E_NET_OK：当前允许P2P任务上传
	 *          E_NET_FALSE：当前禁止P2P任务上传
	 */
	public int JEnableUpload(boolean status){
		return EnableUpload(status);
	}

	/**
	 * 告知当前sdk空间足够最大可用空间
	 * @param nSize：可用空间大小
	 * @return: 
	 *          E_NET_OK：成功
	 *          E_NET_FALSE：失败
	 */
	public int JSetSpaceCanUse(int nSize){
		return SetSpaceCanUse(nSize);
	}

	//three steps: createChannel, pause/resume, closeChannel
	public int JCreateChannel(String strUrl, String[] strHttpProxyUrl){
		// Same 41-byte hash buffer as JCreateTask; strUrl and strHttpProxyUrl are not checked for
		// null here.
		byte[] hashArray = new byte[41];
		int unRet = CreateChannel(strUrl, hashArray);
		if(unRet == E_NET_OK){	//save YFChannelHash
			// Only one live channel hash is kept; creating another channel overwrites it and the
			// close, pause and resume calls then act on the newer one.
			m_strLiveHash = new String(hashArray, 0, 40);
			//"http://127.0.0.1:8080/yflive/34a9ba1d2e29c2be6615dca36133c3841445ddad";
			strHttpProxyUrl[0] = "http://127.0.0.1:" + m_iHttpProxyPort + "/yflive/" + m_strLiveHash;
		}
		
		return unRet;
	}
	
	public int JCloseChannel(){
		// With no channel created these three calls do nothing and report E_NET_OK.
		return m_strLiveHash != null ? CloseChannel(m_strLiveHash) : E_NET_OK;
	}
	
	public int JResumeChannel(){
		return m_strLiveHash != null ? RunChannel(m_strLiveHash) : E_NET_OK;
	}
	
	public int JPauseChannel(){
		return m_strLiveHash != null ? PauseChannel(m_strLiveHash) : E_NET_OK;
	}
	
	/**
	 * 获取从llStartPos开始，下载的连续缓存数据的长度（byte）
	 * @param strHash：任务hash
	 * @param llStartPos：开始位置
	 * @return：0：没有该任务或者llStartPos位置的数据没有缓存
	 * 			E_NET_ERROR_PARA：参数错误
	 * 			其他：连续数据的长度
	 */
	public long JGetContinuousCacheSizeFromPos(String strHash, long llStartPos){
		// The error code -5 shares the return type with valid lengths, so a negative result means
		// bad input and 0 means nothing cached.
		return (strHash != null) ? GetContinuousCacheSizeFromPos(strHash, llStartPos) : E_NET_ERROR_PARA;
	}
}
