package com.g7e6.goods.config;

/**
 * 定位策略
 */
public enum LocationStrategy {
    /** 仅GPS定位 */
    GPS_ONLY,
    /** 仅网络定位 */
    NETWORK_ONLY,
    /** 按网络类型选择：WIFI 用GPS，移动网络用网络定位，其他用最后已知位置 */
    INTELLIGENT
}
