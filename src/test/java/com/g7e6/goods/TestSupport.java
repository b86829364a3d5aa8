package com.g7e6.goods;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.g7e6.goods.model.DeviceInfo;
import com.g7e6.goods.model.G7EventType;
import com.g7e6.goods.model.LocationData;
import com.g7e6.goods.model.RecordEntity;
import com.g7e6.goods.model.TrackingEvent;
import com.g7e6.goods.model.WayBillInfoEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Events as a caller builds them, and a bounded wait for work done on other threads.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static TrackingEvent event(String eventId, String waybillNo, long operationTime) {
        List<RecordEntity> records = new ArrayList<>();
        records.add(new RecordEntity(waybillNo, 7, "scanned twice"));
        return new TrackingEvent(eventId, "key-" + eventId, "app-key", "uuid-" + eventId, G7EventType.DEPART,
                new WayBillInfoEntity(waybillNo, "ORG1"), operationTime,
                new LocationData(31.23, 121.47, "gps", operationTime),
                new DeviceInfo("device-id", "Android", "15", "Google Pixel", "35"), records);
    }

    /** Runs the main looper's due tasks until the condition holds; fails after 10 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in 10 s", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
