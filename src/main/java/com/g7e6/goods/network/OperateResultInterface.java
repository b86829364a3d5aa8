package com.g7e6.goods.network;

/**
 * 上报结果回调，由 SDK 的调用方实现
 */
public interface OperateResultInterface {

    void ResultSuccess();

    /**
     * @param isBatch 是否为多条事件的上报
     * @param code    错误码
     * @param msg     错误信息
     */
    void ResultFail(boolean isBatch, int code, String msg);
}
