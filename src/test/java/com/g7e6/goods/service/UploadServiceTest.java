/*
 * Tests UploadService against a ReportServer started on a free local port for each test, with one
 * retry allowed. A recording OperateResultInterface stores the outcome as text, and tests poll
 * until it is set, because uploads complete asynchronously. The cases are: a single upload that
 * merges the waybill's stored errors into the request and clears the cache; a refused upload that
 * is retried, then reported and left cached; a success without location permission reported as a
 * location failure; an unreachable server; an offline upload that is only cached; and a batch that
 * drops events older than seven days. NetHelper's reading of replies is checked last.
 */
package com.g7e6.goods.service;

import static com.g7e6.goods.TestSupport.event;
import static com.g7e6.goods.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.g7e6.goods.config.SDKConfig;
import com.g7e6.goods.model.TrackingEvent;
import com.g7e6.goods.network.NetHelper;
import com.g7e6.goods.network.OperateResultInterface;
import com.g7e6.goods.utils.ErrorCode;
import com.g7e6.reportserver.ReportServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * Jobs S6 (upload one event) and S7 (batch upload), against the report server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    private Application app;
    private ReportServer server;
    private SDKConfig config;
    private StorageService storage;
    /** "success", or "fail CODE MESSAGE"; null until the callback runs. */
    private volatile String outcome;

    /**
     * Both methods write outcome, and isBatch is left out of the text; the offline test relies on
     * outcome staying null to show neither method ran.
     */
    private final OperateResultInterface callback = new OperateResultInterface() {
        @Override
        public void ResultSuccess() {
            outcome = "success";
        }

        @Override
        public void ResultFail(boolean isBatch, int code, String msg) {
            outcome = "fail " + code + " " + msg;
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port; the base URL below uses the port actually
        // bound.
        server = new ReportServer(0);
        server.start();
        // One retry means a refused upload makes two requests in all, as the refused-upload test
        // counts.
        config = new SDKConfig().setBaseUrl("http://127.0.0.1:" + server.getPort() + "/").setMaxRetryCount(1);
        // A second StorageService on the same application, used to seed stored errors and to see
        // what UploadService left cached.
        storage = new StorageService(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void uploadSendsEventWithStoredErrorsAndClearsCache() throws Exception {
        storage.saveErrorByBillNo("W1", ErrorCode.UPLOAD_FAILED.getCode());
        waitUntil(() -> storage.getErrorsListByWaybillNo("W1") != null);

        TrackingEvent sentEvent = event("E1", "W1", System.currentTimeMillis());
        // The last argument is the permission flag; with false the outcome becomes
        // LOCATION_FAILED, as a later test shows.
        new UploadService(app, config).uploadEvent(sentEvent, callback, true);
        waitUntil(() -> outcome != null);

        assertEquals("success", outcome);
        // The stored error is merged into the request, not into the caller's event.
        assertEquals(1, sentEvent.getRecord().size());
        assertEquals(1, server.getRequests().size());
        JSONObject request = server.getRequests().get(0);
        // A single-event upload is sent with type 1; the batch test expects 2.
        assertEquals(1, request.getInt("type"));
        // carrier is the carrier header's value, which here is the event's org code.
        assertEquals("ORG1", request.getString("carrier"));
        JSONObject sent = request.getJSONArray("events").getJSONObject(0);
        assertEquals("W1", sent.getString("thirdId"));
        assertEquals("121.47,31.23", sent.getString("lnglat"));
        JSONArray records = sent.getJSONArray("record");
        // The event's own code 7 comes first, then W1's stored UPLOAD_FAILED error.
        assertEquals(2, records.length());
        assertEquals(7, records.getJSONObject(0).getInt("code"));
        assertEquals(ErrorCode.UPLOAD_FAILED.getMessage(), records.getJSONObject(1).getString("msg"));
        // The count is polled because the event leaves the cache after the callback has run.
        waitUntil(() -> storage.getPendingEventCount() == 0);
        assertNull(storage.getErrorsListByWaybillNo("W1"));
    }

    @Test
    public void refusedUploadIsRetriedThenFailsAndStaysCached() throws Exception {
        // No waybill number, so the server finds no thirdId and replies with success false and
        // that message.
        TrackingEvent noWaybill = new TrackingEvent("E1", "key-E1", "app-key", "uuid-E1", null, null,
                System.currentTimeMillis(), null, null, null);
        new UploadService(app, config).uploadEvent(noWaybill, callback, true);
        // Each pass moves the main looper's clock on by the 3 s retry delay.
        waitUntil(() -> {
            // Robolectric's main looper does not advance on its own, so without idleFor the
            // delayed retry would never run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return outcome != null;
        });

        // One try plus one retry gives two requests, and the server's message becomes the fail
        // message under UPLOAD_SERVER_ERROR's code.
        assertEquals(2, server.getRequests().size());
        assertEquals("fail " + ErrorCode.UPLOAD_SERVER_ERROR.getCode() + " event 0 has no thirdId", outcome);
        assertEquals(1, storage.getPendingEventCount());
    }

    @Test
    public void withoutPermissionSuccessClearsCacheButReportsLocationFailure() throws Exception {
        // false marks the location permission as missing: the upload still succeeds and clears the
        // cache, but the callback reports LOCATION_FAILED instead of success.
        new UploadService(app, config).uploadEvent(event("E1", "W1", System.currentTimeMillis()), callback, false);
        waitUntil(() -> outcome != null);

        assertEquals("fail " + ErrorCode.LOCATION_FAILED.getCode() + " " + ErrorCode.LOCATION_FAILED.getMessage(),
                outcome);
        waitUntil(() -> storage.getPendingEventCount() == 0);
    }

    @Test
    public void unreachableServerFailsAfterRetries() throws Exception {
        server.stop();
        // With the server stopped and no retries, the failed connection is reported under
        // UPLOAD_FAILED with that code's own message, since there is no server message.
        new UploadService(app, config.setMaxRetryCount(0)).uploadEvent(
                event("E1", "W1", System.currentTimeMillis()), callback, true);
        waitUntil(() -> outcome != null);

        assertEquals("fail " + ErrorCode.UPLOAD_FAILED.getCode() + " " + ErrorCode.UPLOAD_FAILED.getMessage(),
                outcome);
    }

    @Test
    public void offlineEventIsOnlyCached() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as no network, as UtilsTest checks, so the event is only
        // cached.
        shadowOf(cm).setActiveNetworkInfo(null);
        new UploadService(app, config).uploadEvent(event("E1", "W1", System.currentTimeMillis()), callback, true);
        waitUntil(() -> storage.getPendingEventCount() == 1);

        assertTrue(server.getRequests().isEmpty());
        // outcome is still null: an offline upload has called neither callback method.
        assertNull(outcome);
    }

    @Test
    public void batchDropsExpiredEventsAndSendsTheRestInOneRequest() throws Exception {
        UploadService upload = new UploadService(app, config);
        // With nothing pending, uploadBatchEvents returns true and sends nothing; with events
        // pending it returns false, as below.
        assertTrue(upload.uploadBatchEvents(callback));

        long now = System.currentTimeMillis();
        // E0 is eight days old, past the seven-day limit, so the batch drops it unsent and W0's
        // stored error is removed too.
        storage.saveEventByEventId(event("E0", "W0", now - TimeUnit.DAYS.toMillis(8)));
        storage.saveErrorByBillNo("W0", ErrorCode.UPLOAD_FAILED.getCode());
        // E2 is saved without records, so it is read back with none and sends only W2's stored error.
        TrackingEvent noRecords = event("E2", "W2", now);
        noRecords.getRecord().clear();
        storage.saveEventByEventId(noRecords);
        storage.saveErrorByBillNo("W2", ErrorCode.UPLOAD_FAILED.getCode());
        storage.saveEventByEventId(event("E3", "W3", now));
        waitUntil(() -> storage.getPendingEvents().size() == 3 && storage.getErrorsListByWaybillNo("W2") != null);

        assertFalse(upload.uploadBatchEvents(callback));
        waitUntil(() -> outcome != null);

        assertEquals("success", outcome);
        assertEquals(1, server.getRequests().size());
        JSONObject request = server.getRequests().get(0);
        assertEquals(2, request.getInt("type"));
        assertEquals(2, request.getJSONArray("events").length());
        // The kept events go out in cache order, W2 before W3.
        assertEquals("W2", request.getJSONArray("events").getJSONObject(0).getString("thirdId"));
        assertEquals("W3", request.getJSONArray("events").getJSONObject(1).getString("thirdId"));
        JSONArray w2Records = request.getJSONArray("events").getJSONObject(0).getJSONArray("record");
        assertEquals(ErrorCode.UPLOAD_FAILED.getCode(), w2Records.getJSONObject(0).getInt("code"));
        // W3 has no stored error, so E3 sends only its own record.
        assertEquals("[{\"msg\":\"scanned twice\",\"code\":7}]",
                request.getJSONArray("events").getJSONObject(1).getJSONArray("record").toString());
        assertNull(storage.getErrorsListByWaybillNo("W0"));
        assertNull(storage.getErrorsListByWaybillNo("W2"));
        waitUntil(() -> storage.getPendingEventCount() == 0);
    }

    @Test
    public void unparseableReplyIsFailureWithRawMessage() {
        // A reply that is not JSON counts as a failure and its raw text becomes the error message;
        // a JSON reply gives its msg field.
        assertFalse(NetHelper.responseIsSuccess("<html>502</html>"));
        assertEquals("<html>502</html>", NetHelper.responseErrorMsg("<html>502</html>"));
        assertEquals("bad key", NetHelper.responseErrorMsg("{\"success\":false,\"msg\":\"bad key\"}"));
    }
}
