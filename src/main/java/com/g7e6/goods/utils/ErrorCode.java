package com.g7e6.goods.utils;

/**
 * 错误码
 */
public enum ErrorCode {
    LOCATION_FAILED(1001, "定位失败，未获取位置权限"),
    UPLOAD_SERVER_ERROR(2001, "服务器返回错误"),
    UPLOAD_FAILED(2002, "上传失败，网络请求异常"),
    UNKNOWN_ERROR(9999, "未知错误");

    private final int code;
    private final String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * 错误码对应的消息，未知的错误码返回未知错误的消息
     */
    public static String getMessage(int code) {
        for (ErrorCode errorCode : values()) {
            if (errorCode.code == code) {
                return errorCode.message;
            }
        }
        return UNKNOWN_ERROR.message;
    }
}
