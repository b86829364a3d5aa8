package com.g7e6.goods.model;

import java.util.List;

/**
 * 运单跟踪事件
 */
public class TrackingEvent {
    private final String eventId;
    private final String uniqueKey;
    private final String appKey;
    private final String uuid;
    private final G7EventType eventType;
    private final WayBillInfoEntity wayBillInfoEntity;
    private final long operationTime;
    private final LocationData location;
    private final DeviceInfo deviceInfo;
    private final List<RecordEntity> record;

    public TrackingEvent(String eventId, String uniqueKey, String appKey, String uuid,
                         G7EventType eventType, WayBillInfoEntity wayBillInfoEntity,
                         long operationTime, LocationData location, DeviceInfo deviceInfo,
                         List<RecordEntity> record) {
        this.eventId = eventId;
        this.uniqueKey = uniqueKey;
        this.appKey = appKey;
        this.uuid = uuid;
        this.eventType = eventType;
        this.wayBillInfoEntity = wayBillInfoEntity;
        this.operationTime = operationTime;
        this.location = location;
        this.deviceInfo = deviceInfo;
        this.record = record;
    }

    public String getEventId() {
        return eventId;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getUuid() {
        return uuid;
    }

    public G7EventType getEventType() {
        return eventType;
    }

    public WayBillInfoEntity getWayBillInfoEntity() {
        return wayBillInfoEntity;
    }

    public long getOperationTime() {
        return operationTime;
    }

    public LocationData getLocation() {
        return location;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * The list handed in, not a copy.
     */
    public List<RecordEntity> getRecord() {
        return record;
    }

    /**
     * 运单号，取自运单信息的 thirdId
     */
    public String getWaybillNo() {
        return wayBillInfoEntity != null ? wayBillInfoEntity.getThirdId() : null;
    }

    public String getOrgCode() {
        return wayBillInfoEntity != null ? wayBillInfoEntity.getOrgCode() : null;
    }

    /**
     * 操作类型编码，无事件类型时为 null
     */
    public Integer getOperationType() {
        return eventType != null ? eventType.getCode() : null;
    }

    /**
     * 经纬度，格式 "longitude,latitude"，无位置时为 null
     */
    public String getLnglat() {
        return location != null ? location.getLongitude() + "," + location.getLatitude() : null;
    }
}
