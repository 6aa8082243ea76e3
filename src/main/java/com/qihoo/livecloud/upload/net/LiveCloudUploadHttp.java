/*
 * Builds request URLs for upload calls by packing the whole parameter map into one URL-encoded
 * client_log query value, while every constructor passes straight through to LiveCloudHttp.
 */
package com.qihoo.livecloud.upload.net;

import com.qihoo.livecloud.network.HttpByteCallBack;
import com.qihoo.livecloud.network.HttpCallBack;
import com.qihoo.livecloud.network.LiveCloudHttp;
import com.qihoo.livecloud.network.LiveCloudHttpParam;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class LiveCloudUploadHttp extends LiveCloudHttp {
    public LiveCloudUploadHttp(String url) {
        super(url);
    }

    public LiveCloudUploadHttp(String url, LiveCloudHttpParam param) {
        super(url, param);
    }

    public LiveCloudUploadHttp(String url, LiveCloudHttpParam param, HttpCallBack callBack) {
        super(url, param, callBack);
    }

    public LiveCloudUploadHttp(String url, LiveCloudHttpParam param, HttpCallBack callBack,HttpByteCallBack bytecallBack) {
        super(url, param, callBack,bytecallBack);
    }


    @Override
    protected String addParameterForUrl(String newUrl) {
        String url = newUrl;
        HashMap<String, ?> mapParam = mParam.getParameter();
        StringBuilder sbParam = new StringBuilder();
        if (null != mapParam && mapParam.size() > 0) {
            for (Map.Entry<String, ?> key : mapParam.entrySet()) {
                sbParam.append(key.getKey() + "=" + key.getValue() + "&");
            }
            sbParam.delete(sbParam.length() - 1, sbParam.length());
            String parm = sbParam.toString();
            try {
                parm = URLEncoder.encode(sbParam.toString(), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The separator is '&' only when newUrl contains an '&' after its first character;
            // otherwise '?' is appended.
            if (newUrl.indexOf("&") > 0) {
                url = url + "&" + CLIENT_LOG_FOR_360YUNPAN + parm;
            } else {
                url = url + "?" + CLIENT_LOG_FOR_360YUNPAN + parm;
            }
        }
        return url;
    }

    /**
     * Query key that prefixes the encoded parameter string.
     */
    private static final String CLIENT_LOG_FOR_360YUNPAN = "client_log=";

}
