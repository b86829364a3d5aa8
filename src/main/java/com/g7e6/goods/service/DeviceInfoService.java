/*
 * Builds a DeviceInfo snapshot holding a hashed identifier, the platform name, the OS release, a
 * manufacturer-and-model label and the SDK level. The identifier hashes a random installation ID,
 * kept in private SharedPreferences, together with a seven-digit fingerprint taken from Build
 * fields. It therefore stays the same across calls as long as the stored ID and those fields are
 * unchanged.
 */
package com.g7e6.goods.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.g7e6.goods.model.DeviceInfo;
import com.g7e6.goods.utils.Logger;
import com.g7e6.goods.utils.NetworkUtils;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * 设备信息服务类
 * 用于收集和管理匿名化的设备信息
 */
public class DeviceInfoService {

    /**
     * Preference key for the generated installation UUID; changing it makes every install create a
     * new ID and so a new device hash.
     */
    private static final String KEY_INSTALLATION_ID = "installation_id";

    private static final String PREFS_NAME = "logistics_sdk";
    private final Context context;
    private final SharedPreferences sharedPreferences;

    public DeviceInfoService(Context context) {
        this.context = context.getApplicationContext();
        this.sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 生成匿名设备ID
     * 使用SHA-256哈希算法对设备信息进行哈希
     */
    private String getAnonymousDeviceId() {
        try {
            // Order matters: the same two parts joined the other way round hash to a different ID.
            String rawId = getInstallationId() + getDeviceFingerprint();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] hashBytes = digest.digest(rawId.getBytes());

            StringBuilder hexString = new StringBuilder();
            for (byte b : hashBytes) {
                // Masking with 0xff maps negative bytes to 0..255, so byte -1 gives "ff"; a
                // single-digit result such as "a" is padded to "0a", giving 64 hex characters for
                // the 32-byte digest.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            Logger.e("生成设备ID失败", e);
            // The fallback is a fresh random 32-hex-digit value, so on this path the ID differs on
            // every call.
            return UUID.randomUUID().toString().replace("-", "");
        }
    }

    /**
     * 获取应用版本
     */
    private String getAppVersion() {
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            String versionName = pm.getPackageInfo(packageName, 0).versionName;
            return versionName != null ? versionName : "unknown";
        } catch (Exception e) {
            Logger.w("获取应用版本失败", e);
            return "unknown";
        }
    }

    /**
     * 获取设备指纹
     * 基于不变的设备特征生成指纹
     */
    private String getDeviceFingerprint() {
        // Each of the seven Build fields adds one digit, its length modulo 10 or 0 when null; a
        // 12-character value adds "2", so the result is always seven digits long.
        StringBuilder fingerprint = new StringBuilder();

        // 使用不变的设备特征
        fingerprint.append(Build.BOARD != null ? Build.BOARD.length() % 10 : 0);
        fingerprint.append(Build.BRAND != null ? Build.BRAND.length() % 10 : 0);
        fingerprint.append(Build.DEVICE != null ? Build.DEVICE.length() % 10 : 0);
        fingerprint.append(Build.MANUFACTURER != null ? Build.MANUFACTURER.length() % 10 : 0);
        fingerprint.append(Build.MODEL != null ? Build.MODEL.length() % 10 : 0);
        fingerprint.append(Build.PRODUCT != null ? Build.PRODUCT.length() % 10 : 0);
        fingerprint.append(Build.HARDWARE != null ? Build.HARDWARE.length() % 10 : 0);

        return fingerprint.toString();
    }

    /**
     * 获取设备型号
     */
    private String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        // trim drops the separator when either part is empty; both empty yields "".
        return (manufacturer + " " + model).trim();
    }

    /**
     * 获取或创建安装ID
     * 这个ID在应用卸载前保持不变
     */
    private String getInstallationId() {
        String installId = sharedPreferences.getString(KEY_INSTALLATION_ID, null);

        if (installId == null) {
            installId = UUID.randomUUID().toString();
            // apply writes to disk asynchronously but updates the in-memory map at once, so later
            // calls in this process read the same ID.
            sharedPreferences.edit().putString(KEY_INSTALLATION_ID, installId).apply();
        }

        return installId;
    }

    /**
     * 获取网络类型
     */
    private String getNetworkType() {
        NetworkUtils.NetworkType type = NetworkUtils.getNetworkType(context);
        switch (type) {
            case WIFI:
                return "WIFI";
            case MOBILE:
                return "MOBILE";
            case ETHERNET:
                return "ETHERNET";
            case NONE:
                return "OFFLINE";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * 获取操作系统版本
     */
    private String getOsVersion() {
        return Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "unknown";
    }

    /**
     * 收集设备基本信息
     */
    public DeviceInfo collectDeviceInfo() {
        // SDK_INT becomes its decimal string, e.g. 33 gives "33"; the ID is recomputed on each
        // call.
        return new DeviceInfo(getAnonymousDeviceId(), "Android", getOsVersion(),
                getDeviceModel(), Build.VERSION.SDK_INT + "");
    }
}
