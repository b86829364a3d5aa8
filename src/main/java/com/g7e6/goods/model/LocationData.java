package com.g7e6.goods.model;

/**
 * 位置信息
 */
public class LocationData {
    private final double latitude;
    private final double longitude;
    private final String provider;
    private final long timestamp;

    public LocationData(double latitude, double longitude, String provider, long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.provider = provider;
        this.timestamp = timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvider() {
        return provider;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
