/*
 * Gets one location fix on demand, choosing how by the configured strategy and the current
 * connectivity. getCurrentLocation maps GPS_ONLY and NETWORK_ONLY to a single request on that
 * provider; any other strategy goes by connection type. requestSingleLocation registers a
 * SingleLocationListener on the main looper and blocks the calling thread on a latch for up to the
 * configured timeout. When the provider is disabled or the wait times out, it falls back to
 * getLastKnownLocation, which picks between the cached GPS and network fixes and marks the
 * result's provider. Callers get null when no fix can be had.
 */
package com.g7e6.goods.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.g7e6.goods.config.LocationStrategy;
import com.g7e6.goods.config.SDKConfig;
import com.g7e6.goods.model.LocationData;
import com.g7e6.goods.utils.Logger;
import com.g7e6.goods.utils.NetworkUtils;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 位置服务类
 * 实现智能定位策略和权限管理
 */
public class LocationService {
    private final Context context;
    private final LocationManager locationManager;
    private final Geocoder geocoder;
    /**
     * Not final because updateConfig replaces it; strategy and timeout are read from it on each
     * request.
     */
    private SDKConfig config;

    public LocationService(Context context, SDKConfig config) {
        this.context = context.getApplicationContext();
        this.config = config;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The geocoder keeps the default locale from construction time; a later locale change does
        // not reach it.
        this.geocoder = new Geocoder(context, Locale.getDefault());
    }

    /**
     * 转换位置对象
     */
    private LocationData convertToLocationData(Location location) {
        // A null provider is stored as "unknown"; the timestamp is the fix's own getTime, not the
        // moment of conversion.
        return new LocationData(
                location.getLatitude(),
                location.getLongitude(),
                location.getProvider() != null ? location.getProvider() : "unknown",
                location.getTime()
        );
    }

    /**
     * 为位置数据查询地址信息
     */
    private void enrichWithAddress(LocationData locationData) {
        try {
            // isPresent skips devices without a geocoder backend; at most one address is
            // requested, and any lookup failure, such as an IO error, is only logged.
            if (Geocoder.isPresent()) {
                List<Address> addresses = geocoder.getFromLocation(
                        locationData.getLatitude(),
                        locationData.getLongitude(),
                        1
                );
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);

                    // 读取地址各字段，结果未被使用
                    if (address.getThoroughfare() != null) {
                        address.getThoroughfare();
                    }
                    if (address.getSubLocality() != null) {
                        address.getSubLocality();
                    }
                    if (address.getLocality() != null) {
                        address.getLocality();
                    }
                    if (address.getAdminArea() != null) {
                        address.getAdminArea();
                    }
                    if (address.getCountryName() != null) {
                        address.getCountryName();
                    }
                }
            }
        } catch (Exception e) {
            Logger.w("获取地址信息失败", e);
        }
    }

    /**
     * 平衡定位模式
     */
    private LocationData getBalancedLocation() {
        try {
            // Network-provider fix, with the cached fix as fallback on failure.
            return requestSingleLocation(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            Logger.e("平衡定位失败", e);
            return getLastKnownLocation();
        }
    }

    /**
     * GPS定位
     */
    private LocationData getGPSLocation() {
        try {
            // Unlike the high-accuracy mode, this returns null on failure rather than a cached
            // fix.
            return requestSingleLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            Logger.e("GPS定位失败", e);
            return null;
        }
    }

    /**
     * 高精度定位模式
     */
    private LocationData getHighAccuracyLocation() {
        try {
            // 尝试获取GPS位置
            return requestSingleLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            Logger.e("高精度定位失败", e);
            // 降级到最后已知位置
            return getLastKnownLocation();
        }
    }

    /**
     * 智能定位模式
     */
    private LocationData getIntelligentLocation() {
        // Wi-Fi leads to a GPS request and mobile data to a network request; no connection, or any
        // other type, uses only the cached fix.
        NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType(context);

        switch (networkType) {
            case WIFI:
                // 高精度定位
                return getHighAccuracyLocation();
            case MOBILE:
                // 平衡定位
                return getBalancedLocation();
            case NONE:
            default:
                // 使用最后已知位置
                return getLastKnownLocation();
        }
    }

    /**
     * 获取最后已知的位置
     */
    private LocationData getLastKnownLocation() {
        // Checked again here because some callers reach this method without a prior check; without
        // permission nothing is read and null comes back.
        if (!hasLocationPermission()) {
            return null;
        }

        try {
            Location gpsLocation = null;

            // 尝试获取GPS位置
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            // 尝试获取网络位置
            Location networkLocation = null;
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            // 选择更好的位置
            Location bestLocation = selectBetterLocation(gpsLocation, networkLocation);

            // Either cached fix may be null; selectBetterLocation then returns the other, or null
            // when both are.
            if (bestLocation != null) {
                // Rebuilt with a "LAST_KNOWN_" prefix on the provider, e.g. "gps" becomes
                // "LAST_KNOWN_gps", so consumers can tell a cached fix from a fresh one.
                LocationData locationData = convertToLocationData(bestLocation);
                // 标记为最后已知位置
                return new LocationData(
                        locationData.getLatitude(),
                        locationData.getLongitude(),
                        "LAST_KNOWN_" + locationData.getProvider(),
                        locationData.getTimestamp()
                );
            }
        } catch (SecurityException e) {
            Logger.e("获取最后已知位置权限异常", e);
        } catch (Exception e) {
            Logger.e("获取最后已知位置失败", e);
        }

        return null;
    }

    /**
     * 网络定位
     */
    private LocationData getNetworkLocation() {
        try {
            return requestSingleLocation(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            Logger.e("网络定位失败", e);
            return null;
        }
    }

    /**
     * 系统定位
     */
    private LocationData getSystemLocation() {
        // Reads cached fixes only, GPS first and then merged with the network fix; it does no
        // permission check of its own and relies on catching SecurityException.
        try {
            Location systemLocation = null;

            // 优先尝试GPS
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                systemLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            // 然后尝试网络
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                systemLocation = selectBetterLocation(systemLocation, networkLocation);
            }

            if (systemLocation != null) {
                return convertToLocationData(systemLocation);
            }
        } catch (SecurityException e) {
            Logger.e("系统定位权限异常", e);
        } catch (Exception e) {
            Logger.e("系统定位失败", e);
        }

        return null;
    }

    /**
     * 检查位置权限
     */
    private boolean hasLocationPermission() {
        // Either fine or coarse permission is enough.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 请求单次位置更新
     */
    private LocationData requestSingleLocation(String provider) {
        try {
            // A disabled provider goes straight to the cached fix, with no waiting.
            if (!locationManager.isProviderEnabled(provider)) {
                Logger.w("定位提供者未启用: " + provider);
                return getLastKnownLocation();
            }

            CountDownLatch latch = new CountDownLatch(1);
            // The one-element array carries the fix from the listener back to this thread; the
            // latch with count 1 is released by the first callback.
            Location[] resultLocation = new Location[1];

            SingleLocationListener listener = new SingleLocationListener(resultLocation, latch);

            // The callback is delivered on the main looper while this thread waits below, so this
            // must be called from a thread other than the main one.
            locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());

            // 等待位置更新，带超时
            boolean success = latch.await(config.getLocationTimeout(), TimeUnit.MILLISECONDS);

            // success is false on timeout; the listener is then still registered, so removeUpdates
            // cancels it before falling back to the cached fix.
            if (success && resultLocation[0] != null) {
                return convertToLocationData(resultLocation[0]);
            } else {
                Logger.w("定位超时: " + provider);
                locationManager.removeUpdates(listener);
                return getLastKnownLocation();
            }

        } catch (SecurityException e) {
            // A permission revoked during the request yields null rather than the cached fix; an
            // interrupted wait falls into the generic branch and also yields null.
            Logger.e("定位权限异常", e);
            return null;
        } catch (Exception e) {
            Logger.e("请求定位失败", e);
            return null;
        }
    }

    /**
     * 选择更好的位置信息
     */
    private Location selectBetterLocation(Location location1, Location location2) {
        // A lower getAccuracy means a tighter radius. With 5 m against 20 m the first fix wins;
        // with 20 m against 5 m time decides, the newer fix wins even if less accurate, and equal
        // times pick the second.
        if (location1 == null) return location2;
        if (location2 == null) return location1;

        // 第一个位置精度更高时选择它
        if (location1.getAccuracy() < location2.getAccuracy()) {
            return location1;
        }

        // 否则选择更新的位置
        if (location1.getTime() > location2.getTime()) {
            return location1;
        } else {
            return location2;
        }
    }

    /**
     * 获取当前位置
     */
    public LocationData getCurrentLocation() {
        try {
            // 检查位置权限
            if (!hasLocationPermission()) {
                Logger.w("位置权限未授予");
                return getLastKnownLocation();
            }

            // 根据配置的策略获取位置
            LocationStrategy strategy = config.getLocationStrategy();

            // GPS_ONLY and NETWORK_ONLY return null on failure; every other strategy takes the
            // connectivity-based mode.
            switch (strategy) {
                case GPS_ONLY:
                    return getGPSLocation();
                case NETWORK_ONLY:
                    return getNetworkLocation();
                default:
                    return getIntelligentLocation();
            }

        } catch (Exception e) {
            Logger.e("获取位置失败", e);
            return getLastKnownLocation();
        }
    }

    /**
     * 更新配置
     */
    public void updateConfig(SDKConfig config) {
        // Applies only to requests that start afterwards; a request already waiting keeps the
        // timeout it read.
        this.config = config;
    }

    /**
     * 内部类：单次位置监听器
     */
    public static class SingleLocationListener implements LocationListener {
        /**
         * Shared with the requesting thread, which reads it after await returns.
         */
        private final Location[] resultLocation;
        private final CountDownLatch latch;

        public SingleLocationListener(Location[] resultLocation, CountDownLatch latch) {
            this.resultLocation = resultLocation;
            this.latch = latch;
        }

        @Override
        public void onLocationChanged(Location location) {
            // Writing before countDown ensures a thread released from await sees the stored fix.
            resultLocation[0] = location;
            latch.countDown();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // 不需要处理状态变化
        }

        @Override
        public void onProviderEnabled(String provider) {
            // 不需要处理提供者启用
        }

        @Override
        public void onProviderDisabled(String provider) {
            // 不需要处理提供者禁用
        }
    }
}
