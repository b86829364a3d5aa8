/*
 * Checks, under Robolectric, that DeviceInfoService builds a DeviceInfo whose id is 64 lowercase
 * hex characters and stays the same on a second service instance, and whose OS, version, model and
 * API fields copy the Build constants.
 */
package com.g7e6.goods.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.g7e6.goods.model.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job S1.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoServiceTest {

    @Test
    public void collectsAnonymousStableIdAndBuildValues() {
        Context context = RuntimeEnvironment.getApplication();
        DeviceInfo info = new DeviceInfoService(context).collectDeviceInfo();

        assertTrue(info.getUuid(), info.getUuid().matches("[0-9a-f]{64}"));
        // Comparing with a second, fresh service shows the id is stable across instances rather
        // than made anew on each call.
        assertEquals(info.getUuid(), new DeviceInfoService(context).collectDeviceInfo().getUuid());
        assertEquals("Android", info.getOs());
        assertEquals(Build.VERSION.RELEASE, info.getSystemVersion());
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, info.getDeviceModel());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), info.getApiVersion());
    }
}
