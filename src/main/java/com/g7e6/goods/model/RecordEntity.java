package com.g7e6.goods.model;

/**
 * 运单的错误记录
 */
public class RecordEntity {
    private final String waybillNo;
    private final int code;
    private final String msg;

    public RecordEntity(String waybillNo, int code, String msg) {
        this.waybillNo = waybillNo;
        this.code = code;
        this.msg = msg;
    }

    public String getWaybillNo() {
        return waybillNo;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
