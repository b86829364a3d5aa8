package com.g7e6.goods.example;

import static com.g7e6.goods.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.g7e6.goods.config.LocationStrategy;
import com.g7e6.goods.config.SDKConfig;
import com.g7e6.goods.model.DeviceInfo;
import com.g7e6.goods.model.G7EventType;
import com.g7e6.goods.model.LocationData;
import com.g7e6.goods.model.TrackingEvent;
import com.g7e6.goods.model.WayBillInfoEntity;
import com.g7e6.goods.network.OperateResultInterface;
import com.g7e6.goods.service.DeviceInfoService;
import com.g7e6.goods.service.LocationService;
import com.g7e6.goods.service.StorageService;
import com.g7e6.goods.service.UploadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The SDK as a caller uses it, under Robolectric as its Android host, against the report server
 * stand-in (base URL from -DreportUrl). Run by the README's command, not by the default tests.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    private int callbacks;

    private final OperateResultInterface printer = new OperateResultInterface() {
        @Override
        public void ResultSuccess() {
            callbacks++;
            System.out.println("ResultSuccess");
        }

        @Override
        public void ResultFail(boolean isBatch, int code, String msg) {
            callbacks++;
            System.out.println("ResultFail batch=" + isBatch + " code=" + code + " msg=" + msg);
        }
    };

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: location permission and one network fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        SDKConfig config = new SDKConfig()
                .setBaseUrl(System.getProperty("reportUrl", "http://127.0.0.1:8080/"))
                .setLocationStrategy(LocationStrategy.NETWORK_ONLY)
                .setMaxRetryCount(1);
        DeviceInfo device = new DeviceInfoService(app).collectDeviceInfo();
        System.out.println("device " + device.getUuid() + " " + device.getOs() + " " + device.getSystemVersion()
                + " " + device.getDeviceModel() + " API " + device.getApiVersion());

        // getCurrentLocation waits for the fix, which the main looper delivers.
        ExecutorService caller = Executors.newSingleThreadExecutor();
        Future<LocationData> pending = caller.submit(() -> new LocationService(app, config).getCurrentLocation());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        waitUntil(() -> {
            shadowOf(lm).simulateLocation(fix);
            return pending.isDone();
        });
        caller.shutdown();
        LocationData location = pending.get();
        System.out.println("location " + location.getLatitude() + "," + location.getLongitude()
                + " by " + location.getProvider());

        UploadService upload = new UploadService(app, config);
        long now = System.currentTimeMillis();
        upload.uploadEvent(event("E1", "WB001", now, location, device), printer, true);
        StorageService storage = new StorageService(app);
        waitUntil(() -> callbacks == 1 && storage.getPendingEventCount() == 0);

        storage.saveEventByEventId(event("E2", "WB002", now - TimeUnit.DAYS.toMillis(8), location, device));
        storage.saveEventByEventId(event("E3", "WB003", now, location, device));
        waitUntil(() -> storage.getPendingEvents().size() == 2);
        System.out.println("uploadBatchEvents returned " + upload.uploadBatchEvents(printer));
        waitUntil(() -> callbacks == 2 && storage.getPendingEventCount() == 0);
        System.out.println("pending after batch: " + storage.getPendingEventCount());
    }

    private static TrackingEvent event(String eventId, String waybillNo, long time, LocationData location,
                                       DeviceInfo device) {
        return new TrackingEvent(eventId, "unique-" + eventId, "example-app", device.getUuid(), G7EventType.DEPART,
                new WayBillInfoEntity(waybillNo, "ORG1"), time, location, device, new ArrayList<>());
    }
}
