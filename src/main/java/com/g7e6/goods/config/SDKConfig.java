package com.g7e6.goods.config;

/**
 * SDK 配置，setter 可链式调用
 */
public class SDKConfig {
    private String baseUrl;
    private String sdkVersion = "1.0.0";
    private String sdkPlatform = "Android";
    private int type = 1;
    private int maxRetryCount = 3;
    /** 定位超时，毫秒 */
    private long locationTimeout = 10000;
    private LocationStrategy locationStrategy = LocationStrategy.INTELLIGENT;
    private boolean isDebug;

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * 上报地址的前缀，以 "/" 结尾
     */
    public SDKConfig setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public SDKConfig setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
        return this;
    }

    public String getSdkPlatform() {
        return sdkPlatform;
    }

    public SDKConfig setSdkPlatform(String sdkPlatform) {
        this.sdkPlatform = sdkPlatform;
        return this;
    }

    public int getType() {
        return type;
    }

    public SDKConfig setType(int type) {
        this.type = type;
        return this;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public SDKConfig setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
        return this;
    }

    public long getLocationTimeout() {
        return locationTimeout;
    }

    public SDKConfig setLocationTimeout(long locationTimeout) {
        this.locationTimeout = locationTimeout;
        return this;
    }

    public LocationStrategy getLocationStrategy() {
        return locationStrategy;
    }

    public SDKConfig setLocationStrategy(LocationStrategy locationStrategy) {
        this.locationStrategy = locationStrategy;
        return this;
    }

    public boolean getIsDebug() {
        return isDebug;
    }

    public SDKConfig setIsDebug(boolean isDebug) {
        this.isDebug = isDebug;
        return this;
    }
}
