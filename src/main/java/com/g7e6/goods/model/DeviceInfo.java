package com.g7e6.goods.model;

/**
 * 匿名化的设备信息
 */
public class DeviceInfo {
    private final String uuid;
    private final String os;
    private final String systemVersion;
    private final String deviceModel;
    private final String apiVersion;

    public DeviceInfo(String uuid, String os, String systemVersion, String deviceModel, String apiVersion) {
        this.uuid = uuid;
        this.os = os;
        this.systemVersion = systemVersion;
        this.deviceModel = deviceModel;
        this.apiVersion = apiVersion;
    }

    public String getUuid() {
        return uuid;
    }

    public String getOs() {
        return os;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getApiVersion() {
        return apiVersion;
    }
}
