/*
 * Holds a private parameter map and has no methods or accessors.
 */
package com.qihoo.livecloud.livekit.api;

import java.util.HashMap;

public class QHVCPublishSettingParams {
    private HashMap<String, ?> mParameter;

}
