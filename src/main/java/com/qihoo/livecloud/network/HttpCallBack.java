/*
 * Callbacks for the result, failures and upload progress. The negative error codes are kept apart
 * from the HTTP status codes also passed as errCode.
 */
package com.qihoo.livecloud.network;

public interface HttpCallBack {

	int ERROR_MALFORMEDURLEXCEPTION = -602;
	int ERROR_PROTOCOLEXCEPTION = -603;
	int ERROR_IOEXCEPTION = -604;
	int ERROR_EXCEPTION = -605;
	int ERROR_ONSUCCESS_RESULT_NULL = -606;
	int ERROR_ONSUCCESS_PARSE_RESULT_FAILED = -607;

	void onSuccess(String result);

	void onFailed(int errCode, String errMessage);

	void onProgressAdd(int add);
}
