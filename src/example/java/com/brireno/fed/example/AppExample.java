package com.brireno.fed.example;

import com.brireno.fed.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's start under Robolectric: Android starts the Application and MainActivity, then this
 * plays the Flutter side, calling the channel and printing each reply. Arguments come from
 * -Dmessage, -Dstack and -Dphone. Run by the README's command, not by the default tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    private MainActivity activity;

    @Test
    public void run() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Map<String, Object> report = new HashMap<>();
        report.put("message", System.getProperty("message", "StateError: example"));
        report.put("stack", System.getProperty("stack", "#0 main (package:app/main.dart:1:1)"));
        send("report", report);
        Map<String, Object> user = new HashMap<>();
        user.put("phone", System.getProperty("phone", "13800000000"));
        send("registerUserInfo", user);
        for (String method : new String[] {"getTinkerId", "getNewTinkerId", "getTinkerIds", "downloadPatch", "unknownMethod"}) {
            send(method, null);
        }
    }

    private void send(String method, Object arguments) {
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(MainActivity.CHANNEL,
                new MethodCall(method, arguments), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        System.out.println(method + " -> " + result);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        System.out.println(method + " -> error " + errorCode + ": " + errorMessage);
                    }

                    @Override
                    public void notImplemented() {
                        System.out.println(method + " -> notImplemented");
                    }
                });
    }
}
