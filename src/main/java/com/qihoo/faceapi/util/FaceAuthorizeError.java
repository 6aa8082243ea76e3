/*
 * Integer result codes for the face authorization flow. Zero means success, negative codes cover
 * local, encryption and network failures, and positive codes cover request, server and module
 * errors. Every value is distinct, so each code maps to exactly one name.
 */
package com.qihoo.faceapi.util;

public class FaceAuthorizeError {
	/**
	 * Success is the only zero code; AUTHENT_ERROR is -11, not 11, which is ARGUMEN_INVALIDT.
	 */
	public static final int AUTHENT_OK = 0;          // 无错误,成功
	public static final int AUTHENT_ERROR = -11;     // 身份验证失败，错误号模块未引入
	public static final int UNKNOW_ERROR = -1;       // 未知或者其他业务逻辑错误，
	
	public static final int OPERATE_FAILES = 1;      // 顺序有误或操作失败
	public static final int SYSTEM_ERROR = 9;        // 系统错误
	public static final int INTERNA_ERROE = 10;      // 内部错误
	public static final int ARGUMEN_INVALIDT = 11;   // 参数非法
	public static final int SIG_INVALID = 12;        // 签名无效
	public static final int WRONG_PLATFORM_INFORMATION = 27;     // 平台信息错误
	public static final int ARGUMENT_NULL = 28;      // 参数为空
	public static final int PARAMETER_NOT_EXIST = 29;     // 参数不存在
	public static final int INCORRECT_ENTRY_SIGNATURE = 30;   // 入口签名不正确
	public static final int USER_NOT_EXIST = 31;     // 用户不存在
	public static final int PARAMETER_FORMATTING_ERROR = 32;    // 参数格式化错误
	public static final int FLOOD_REQUEST = 34;      // 洪水请求
	public static final int SERVER_REJECTED = 35;    // 服务器拒绝
	public static final int FACE_REDIS_OPERATE_FAILES = 36;    // face_redis操作失败
	public static final int STATION_PARAMETER_DOES_NOT_EXIST = 39;  // 之前的参数不存在
	public static final int ACCESS_WITHOUT_PERMISSION = 43;  // 无权限访问
	/**
	 * REQUEST_FAILED (1307) is the only code between 43 and 9997.
	 */
	public static final int REQUEST_FAILED = 1307;   // 请求失败	
	
	/**
	 * QhFaceApi reports UNSUPPORTEDENCODE itself when doAuthorize throws
	 * UnsupportedEncodingException.
	 */
	public static final int NO_NETWORKING = -100;    // 无网络
    public static final int UNSUPPORTEDENCODE = -101;// 不支持的编码
    
    /**
     * The VXERR codes fill -2 through -8, between UNKNOW_ERROR (-1) and AUTHENT_ERROR (-11), so a
     * negative code's group cannot be told from its sign alone.
     */
    public static final int VXERR_ENC_REQUEST = -2;  // 请求时加密错误
    public static final int VXERR_DEC_RESPONSE = -3; // 响应时解密错误
    public static final int VXERR_OUTOFMEMORY = -4;  // 内存不够
    public static final int VXERR_NO_SYMKEY = -5;    // 无key或者总体未生成
    public static final int VXERR_SYMKEY_EXPIRED = -6;// key超期，需要重新走交换密钥流程
    public static final int VXERR_CANCELED = -7;     // 用户操作取消
    public static final int VXERR_NETQUERY = -8;     // 网络原因引起错误，用户需要重试
    public static final int CONNECT_SERVER_ERROR = -3000; // 网络连接失败
	
    // 模块错误码
	public static final int SERVER_EXCEPTION = 9997; // 服务器异常
	/**
	 * Module codes run from 9997 upward; 100025 to 100110 concern request decoding and signing,
	 * and 100200 to 100202 concern the recognition module.
	 */
	public static final int SYSTEM_UPGRADING = 9999; // 系统正在升级中
	public static final int DATA_DECRYPTION_FAILED = 100025;   // 数据解密失败
	public static final int DATA_PARSING_FAILED = 100026;      // 数据解析失败
	public static final int INTERFACE_NOT_AUTHORIZED = 100029; // 没有权限调用接口
	public static final int NON_VALID_BASE64_DATA = 100100;    // 非法base64数据
	public static final int DECRYPTION_FAILED = 100101;        // 解密失败
	public static final int DECRYPTION_NOT_JSON = 100102;      // 解密后不是JSON
	public static final int PARAMETER_INCOMPLETE = 100103;     // 参数不完整
	public static final int AK_FORMAT_ERROR = 100104;          // AK不符合格式
	public static final int PACKAGE_NAME_FORMAT_ERROR = 100105;// 包名不符合格式
	public static final int NO_USER_INFORMATION_FOUND = 100106;// 用户信息不完整
	public static final int SIGN_VALIDATION_FAILED = 100107;   // 签名验证失败
	public static final int SIGN_HAS_BEEN_USED = 100108;       // 签名已被使用
	public static final int AUTHENTICATION_FAILED = 100109;    // 鉴权判断失败
	public static final int TIME_STAMP_EXPIRES = 100110;       // 时间戳过期
	
	public static final int NFD_CONFIGURATION = 100200;        // 人脸识别的配置错误
	public static final int NFD_MODULE = 100201;               // 人脸识别的module错误
	public static final int MODULE_EXPIRED = 100202;           // 模块已失效
}
