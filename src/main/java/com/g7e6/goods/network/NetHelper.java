package com.g7e6.goods.network;

import org.json.JSONObject;

/**
 * 上报服务响应的解析
 */
public class NetHelper {

    /**
     * 响应 JSON 的 success 为 true 时成功，其他情况（包括无法解析）均为失败
     */
    public static boolean responseIsSuccess(String response) {
        try {
            return new JSONObject(response).optBoolean("success", false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 响应 JSON 的 msg，没有时返回原始响应
     */
    public static String responseErrorMsg(String response) {
        try {
            String msg = new JSONObject(response).optString("msg", "");
            if (!msg.isEmpty()) {
                return msg;
            }
        } catch (Exception e) {
            // 非 JSON 响应，返回原文
        }
        return response;
    }
}
