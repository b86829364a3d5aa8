/*
 * Tests StorageService's cache on shared preferences. Events saved by event id are kept once each
 * in save order, read back in full by a second instance, deleted by event id and counted.
 * clearAllData empties the cache, and shutdown makes later saves return false. Only the last error
 * per waybill is kept, as one record carrying its code's message, and a boolean location flag
 * defaults to false. Saves take effect asynchronously, so the tests poll with waitUntil before
 * reading.
 */
package com.g7e6.goods.service;

import static com.g7e6.goods.TestSupport.event;
import static com.g7e6.goods.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.g7e6.goods.model.G7EventType;
import com.g7e6.goods.model.RecordEntity;
import com.g7e6.goods.model.TrackingEvent;
import com.g7e6.goods.utils.ErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/**
 * Jobs S3 (event cache), S4 (waybill error records) and S5 (location-permission flag).
 */
@RunWith(RobolectricTestRunner.class)
public class StorageServiceTest {

    private StorageService storage;

    @Before
    public void setUp() {
        storage = new StorageService(RuntimeEnvironment.getApplication());
    }

    @Test
    public void eventsAreCachedInOrderOnceEachAndDeletedByEventId() throws Exception {
        TrackingEvent first = event("E1", "W1", 1_700_000_000_000L);
        storage.saveEventByEventId(first);
        storage.saveEventByEventId(event("E2", "W2", 1_700_000_001_000L));
        // Saving E1 again must add no second entry; the count of 2 awaited below and the single
        // delete later both depend on it.
        storage.saveEventByEventId(first);
        waitUntil(() -> storage.getPendingEvents().size() == 2);

        // A second service on the same preferences, as after a restart, reads them back.
        List<TrackingEvent> events = new StorageService(RuntimeEnvironment.getApplication()).getPendingEvents();
        // Order is first-save order: E2 comes after E1 although E1 was saved again last.
        assertEquals("E2", events.get(1).getEventId());
        // The values below are those TestSupport.event fills in; checking each shows that every
        // field, including the nested location, device info and records, survives the round trip.
        TrackingEvent read = events.get(0);
        assertEquals("E1", read.getEventId());
        assertEquals("key-E1", read.getUniqueKey());
        assertEquals("app-key", read.getAppKey());
        assertEquals("uuid-E1", read.getUuid());
        assertEquals(G7EventType.DEPART, read.getEventType());
        assertEquals(Integer.valueOf(G7EventType.DEPART.getCode()), read.getOperationType());
        assertEquals("W1", read.getWaybillNo());
        assertEquals("ORG1", read.getOrgCode());
        assertEquals(1_700_000_000_000L, read.getOperationTime());
        assertEquals("121.47,31.23", read.getLnglat());
        assertEquals("gps", read.getLocation().getProvider());
        assertEquals("device-id", read.getDeviceInfo().getUuid());
        assertEquals("Google Pixel", read.getDeviceInfo().getDeviceModel());
        assertEquals("15", read.getDeviceInfo().getSystemVersion());
        assertEquals("scanned twice", read.getRecord().get(0).getMsg());
        assertEquals(7, read.getRecord().get(0).getCode());

        // The duplicate save added no second id, so one delete leaves only E2.
        storage.deleteUploadedEvents(Collections.singletonList(first));
        waitUntil(() -> storage.getPendingEventCount() == 1);
        assertEquals("E2", storage.getPendingEvents().get(0).getEventId());

        // cleanAllEvents returns how many events it removed: 1 here, the remaining E2, then 0 on
        // the empty cache.
        assertEquals(1, storage.cleanAllEvents());
        assertTrue(storage.getPendingEvents().isEmpty());
        assertEquals(0, storage.getPendingEventCount());
        assertEquals(0, storage.cleanAllEvents());
    }

    @Test
    public void clearAllDataEmptiesCacheAndShutdownRefusesSaves() throws Exception {
        storage.saveEventByEventId(event("E3", "W3", 1_700_000_000_000L));
        waitUntil(() -> storage.getPendingEvents().size() == 1);
        // The empty cache is awaited rather than checked at once, as with saves.
        storage.clearAllData();
        waitUntil(() -> storage.getPendingEvents().isEmpty());

        storage.shutdown();
        assertFalse(storage.saveEventByEventId(event("E4", "W4", 1_700_000_000_000L)));
    }

    @Test
    public void lastErrorPerWaybillIsKeptUntilDeleted() throws Exception {
        // An unknown waybill gives null, not an empty list; W9 below checks the same after other
        // saves.
        assertNull(storage.getErrorsListByWaybillNo("W1"));
        storage.saveErrorByBillNo("W1", ErrorCode.UPLOAD_FAILED.getCode());
        // The second error for W1 replaces the first, leaving only UPLOAD_SERVER_ERROR.
        storage.saveErrorByBillNo("W1", ErrorCode.UPLOAD_SERVER_ERROR.getCode());
        storage.saveErrorByBillNo("W2", 12345);
        // Only W2, the last save, is awaited, so the test relies on saves being applied in the
        // order made.
        waitUntil(() -> storage.getErrorsListByWaybillNo("W2") != null);

        List<RecordEntity> w1 = storage.getErrorsListByWaybillNo("W1");
        assertEquals(1, w1.size());
        assertEquals("W1", w1.get(0).getWaybillNo());
        assertEquals(ErrorCode.UPLOAD_SERVER_ERROR.getCode(), w1.get(0).getCode());
        assertEquals(ErrorCode.UPLOAD_SERVER_ERROR.getMessage(), w1.get(0).getMsg());
        assertEquals(ErrorCode.UNKNOWN_ERROR.getMessage(), storage.getErrorsListByWaybillNo("W2").get(0).getMsg());
        assertNull(storage.getErrorsListByWaybillNo("W9"));

        // Errors are deleted by the events' waybill numbers; the event id and time play no part,
        // so E1 with time 0 clears W1.
        storage.deleteErrorsByWaybillNos(Collections.singletonList(event("E1", "W1", 0L)));
        assertNull(storage.getErrorsListByWaybillNo("W1"));
        // getErrorsList gives the stored keys, each error_ followed by a waybill number, so only
        // W2's is left.
        assertEquals(Collections.singletonList("error_W2"), storage.getErrorsList());
    }

    @Test
    public void locationFlagIsFalseUntilSaved() {
        assertFalse(storage.IsGetLocation());
        storage.saveLocation(true);
        assertTrue(storage.IsGetLocation());
        // Saving false overwrites the earlier true.
        storage.saveLocation(false);
        assertFalse(storage.IsGetLocation());
    }
}
