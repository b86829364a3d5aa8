/*
 * Tests LocationService through Robolectric's LocationManager shadow. Without a location
 * permission getCurrentLocation gives null. With fine permission it waits for a live fix from the
 * strategy's provider. When that provider is off, or no fix comes within the configured timeout,
 * it returns the last known fix with its provider prefixed LAST_KNOWN_. One service runs all these
 * cases, with its config swapped by updateConfig, so each step relies on the fixes left by the one
 * before it.
 */
package com.g7e6.goods.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.g7e6.goods.TestSupport;
import com.g7e6.goods.config.LocationStrategy;
import com.g7e6.goods.config.SDKConfig;
import com.g7e6.goods.model.LocationData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Job S2.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private Application app;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Gives a fix for the provider at the given coordinates, stamped with the current wall-clock
     * time instead of the default 0.
     */
    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void noPermissionGivesNoLocation() {
        // A default SDKConfig and no granted permission give null rather than an exception or a
        // wait.
        assertNull(new LocationService(app, new SDKConfig()).getCurrentLocation());
    }

    @Test
    public void providerFixComesBackAndDisabledProviderOrTimeoutFallsBackToLastKnown() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LocationService service = new LocationService(app,
                new SDKConfig().setLocationStrategy(LocationStrategy.NETWORK_ONLY).setLocationTimeout(5000));

        // The service waits on a latch for the fix, which arrives on the main looper.
        ExecutorService caller = Executors.newSingleThreadExecutor();
        Future<LocationData> pending = caller.submit(service::getCurrentLocation);
        // The fix is simulated again on every poll because the service may not yet have registered
        // its request when an earlier one was sent; polling stops once the call has returned.
        TestSupport.waitUntil(() -> {
            shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 31.2, 121.5));
            return pending.isDone();
        });
        caller.shutdown();
        // get() rethrows anything the call threw, wrapped in ExecutionException, so a failing
        // service fails the test here.
        LocationData data = pending.get();
        assertEquals(LocationManager.NETWORK_PROVIDER, data.getProvider());
        assertEquals(31.2, data.getLatitude(), 1e-9);
        assertEquals(121.5, data.getLongitude(), 1e-9);

        // GPS is off: the GPS-only strategy gives the network's last fix instead.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The 31.2 expected below is the fix simulated in the first step, so this step depends on
        // running after it.
        service.updateConfig(new SDKConfig().setLocationStrategy(LocationStrategy.GPS_ONLY));
        data = service.getCurrentLocation();
        assertEquals("LAST_KNOWN_" + LocationManager.NETWORK_PROVIDER, data.getProvider());
        assertEquals(31.2, data.getLatitude(), 1e-9);

        // No fix within the timeout: the request is withdrawn and the last fix is given.
        service.updateConfig(new SDKConfig().setLocationStrategy(LocationStrategy.NETWORK_ONLY).setLocationTimeout(100));
        assertEquals("LAST_KNOWN_" + LocationManager.NETWORK_PROVIDER, service.getCurrentLocation().getProvider());
        // An empty list also shows that the first step's request was removed after its fix
        // arrived.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }
}
