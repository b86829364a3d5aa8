package com.brireno.fed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.crashreport.CrashReport;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * Jobs A1–A4: the Flutter side calls MainActivity's channel, as the app joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityChannelTest {

    private MainActivity activity;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends one call as the Dart side does; gives the reply, or "notImplemented". */
    private Object call(String method, Map<String, Object> arguments) {
        Object[] reply = {"no reply"};
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(MainActivity.CHANNEL,
                new MethodCall(method, arguments), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply[0] = result;
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply[0] = "error " + errorCode;
                    }

                    @Override
                    public void notImplemented() {
                        reply[0] = "notImplemented";
                    }
                });
        return reply[0];
    }

    @Test
    public void reportIsPostedToBugly() {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("message", "StateError: bad state");
        arguments.put("stack", "#0 main (package:app/main.dart:3:5)");
        assertEquals(true, call("report", arguments));
    }

    @Test
    public void registerUserInfoSetsBuglyUserId() {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("phone", "13800000000");
        assertEquals(true, call("registerUserInfo", arguments));
        assertEquals("13800000000", CrashReport.getUserId());
    }

    @Test
    public void tinkerIdsComeFromManifestAndPatch() throws Exception {
        assertEquals("1.0.0", call("getTinkerId", null));
        assertEquals("", call("getNewTinkerId", null));
        JSONObject ids = new JSONObject((String) call("getTinkerIds", null));
        assertEquals("1.0.0", ids.getString("tinkerId"));
        assertEquals("", ids.getString("tinkerNewId"));
    }

    @Test
    public void downloadPatchIsAskedOfBugly() {
        assertEquals(true, call("downloadPatch", null));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", call("openCamera", null));
    }
}
