package com.g7e6.goods.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上报请求体：类型、SDK 版本、平台和 SM2 加密后的事件数据
 */
public class EventRequest {
    private final int type;
    private final String sdkVersion;
    private final String sdkPlatform;
    private final String data;

    public EventRequest(int type, String sdkVersion, String sdkPlatform, String data) {
        this.type = type;
        this.sdkVersion = sdkVersion;
        this.sdkPlatform = sdkPlatform;
        this.data = data;
    }

    /**
     * 单条和批量上报都带承运方请求头
     */
    public boolean isAddOrgCode() {
        return true;
    }

    public JSONObject getEventRequestObj() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", type);
            obj.put("sdkVersion", sdkVersion);
            obj.put("sdkPlatform", sdkPlatform);
            obj.put("data", data);
        } catch (JSONException e) {
            // 键均非空，不会发生
        }
        return obj;
    }
}
