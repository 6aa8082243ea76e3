package com.qihoo.livecloud.livekit.api;

public interface QHVCBeautyInitCallBack {
    
    /**
     * Result codes passed to onCallback. Fields in an interface are implicitly public static
     * final, so the explicit modifiers add nothing. Zero is the only success value; negative codes
     * and the positive codes from 1 up to 100202 all signal failure.
     */
    static final int AUTHENT_OK               = 0;
    static final int AUTHENT_ERROR            = -11;
    static final int VXERR_ENC_REQUEST        = -2;    ///<  Encoding request failed
    static final int VXERR_DEC_RESPONSE       = -3;    ///< Decoding the server response failed
    static final int VXERR_OUTOFMEMORY        = -4;    ///< Not enough memory
    static final int VXERR_NO_SYMKEY          = -5;    ///< Missing encryption key
    static final int VXERR_SYMKEY_EXPIRED     = -6;    ///< Encryption key expired
    static final int VXERR_CANCELED           = -7;    ///< Cancelled
    /**
     * The VXERR codes from -2 to -8 sit beside -11 and -1, so a check for failure must compare
     * against AUTHENT_OK rather than test a range.
     */
    static final int VXERR_NETQUERY           = -8;
    
    /**
     * The -100 series and -3000 are separate groups, apart from the small negative codes above
     * them.
     */
    static final int NO_NETWORKING            = -100;
    static final int UNSUPPORTEDENCODE        = -101;
    
    static final int CONNECT_SERVER_ERROR     = -3000;
    static final int UNKNOW_ERROR             = -1;
    /**
     * Positive codes do not run in a continuous sequence (13-26, 33 and others are skipped), so
     * any mapping to messages has to be keyed by value, not by index.
     */
    static final int OPERATE_FAILES           = 1;   ///< Failed to operate
    static final int SYSTEM_ERROR             = 9;   ///< System error
    static final int INTERNA_ERROE            = 10;  ///< Internal error
    static final int ARGUMEN_INVALIDT         = 11;  ///< Invalid argument
    static final int SIG_INVALID              = 12;  ///< Invalid signature
    static final int WRONG_PLATFORM_INFORMATION = 27; ///< Wrong authentication platform information
    static final int ARGUMENT_NULL           = 28;  ///< The argument is null
    static final int PARAMETER_NOT_EXIST     = 29;  ///< The argument does not exist
    static final int INCORRECT_ENTRY_SIGNATURE = 30;  ///< Incorrect entry signature
    static final int USER_NOT_EXIST           = 31;  ///< The user does not exist
    static final int PARAMETER_FORMATTING_ERROR = 32; ///< Argument format error
    static final int FLOOD_REQUEST            = 34;  ///< Too many requests
    static final int SERVER_REJECTED          = 35;  ///< The server rejected the request
    static final int FACE_REDIS_OPERATE_FAILES= 36;  ///< Failed to operate Redis
    static final int STATION_PARAMETER_DOES_NOT_EXIST = 39;  ///< The station argument does not exist
    static final int ACCESS_WITHOUT_PERMISSION = 43; ///< Access without permission
    static final int REQUEST_FAILED    	   	  = 1307; ///< Request failed
    static final int SERVER_EXCEPTION         = 9997; ///< Internal server error
    static final int SYSTEM_UPGRADING         = 9999; ///< The system is being upgraded temporarily
    /**
     * The codes from 100025 onward do not fit in a short; hold them in an int.
     */
    static final int DATA_DECRYPTION_FAILED   = 100025; ///< Data decryption failed, please rebuild data
    static final int DATA_PARSING_FAILED      = 100026; ///< Data parsing failed
    static final int INTERFACE_NOT_AUTHORIZED = 100029; ///< The interface is not authorized
    static final int NON_VALID_BASE64_DATA    = 100100; ///< Not valid base64 data
    static final int DECRYPTION_FAILED        = 100101; ///< Decryption failed
    static final int DECRYPTION_NOT_JSON      = 100102; ///< Decryption is not json
    static final int PARAMETER_INCOMPLETE     = 100103; ///< Incomplete key parameters
    static final int AK_FORMAT_ERROR          = 100104; ///< AK format error
    static final int PACKAGE_NAME_FORMAT_ERROR= 100105; ///< Package name format error
    static final int NO_USER_INFORMATION_FOUND= 100106; ///< No corresponding user information was found
    static final int SIGN_VALIDATION_FAILED    = 100107; ///< Sign verification failed, please check for tampering
    static final int SIGN_HAS_BEEN_USED        = 100108; ///< Sign has been used
    static final int AUTHENTICATION_FAILED     = 100109; ///< Authentication failed
    static final int TIME_STAMP_EXPIRES        = 100110; ///< Timestamp expires
    
    static final int NFD_CONFIGURATION         = 100200; ///< System configuration error, please contact the system administrator
    static final int NFD_MODULE                = 100201; ///< The plug-in is not available, please try again later
    static final int MODULE_EXPIRED            = 100202; ///< Plug-in expired, please renew

    /**
     * Receives exactly one of the codes above. A caller should treat any value other than
     * AUTHENT_OK as failure, including codes not listed here.
     */
    void onCallback(int result);
}
