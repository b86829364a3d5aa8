package com.g7e6.goods.model;

/**
 * 运单操作类型，code 为上报的 operationType
 */
public enum G7EventType {
    PICK_UP(1),
    DEPART(2),
    ARRIVE(3),
    SIGN(4);

    private final int code;

    G7EventType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
