/*
 * Checks two helpers the SDK's jobs rely on: NetworkUtils.getNetworkType maps the active network
 * to WIFI or MOBILE and a missing one to NONE, and G7Utils.isExpired7Days is true just past seven
 * days before now and false just short of it.
 */
package com.g7e6.goods.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.TimeUnit;

/**
 * The rules under the SDK's jobs: network type and event expiry.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void networkTypeFollowsActiveNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Each case swaps the active network through the ConnectivityManager shadow before the
        // call.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(NetworkUtils.NetworkType.WIFI, NetworkUtils.getNetworkType(app));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(NetworkUtils.NetworkType.MOBILE, NetworkUtils.getNetworkType(app));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(NetworkUtils.NetworkType.NONE, NetworkUtils.getNetworkType(app));
    }

    @Test
    public void eventsExpireAfterSevenDays() {
        long now = System.currentTimeMillis();
        // A one-minute margin on either side of exactly seven days keeps the checks clear of the
        // boundary and of the milliseconds between this now and the one the helper reads.
        assertTrue(G7Utils.isExpired7Days(now - TimeUnit.DAYS.toMillis(7) - TimeUnit.MINUTES.toMillis(1)));
        assertFalse(G7Utils.isExpired7Days(now - TimeUnit.DAYS.toMillis(7) + TimeUnit.MINUTES.toMillis(1)));
    }
}
