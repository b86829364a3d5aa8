/*
 * Forwards a Dart-side error, or a user's phone number as the user id, to the Bugly crash
 * reporter, then answers the Flutter call.
 */
package com.brireno.fed.channel

import android.content.Context

import com.tencent.bugly.crashreport.CrashReport as CR

import io.flutter.plugin.common.MethodChannel

class CrashReport(private val ctx: Context, private val result: MethodChannel.Result) {

    fun report(message: String, stack: String) {
        try {
            // The message is passed as both the error type and the error text, with no extra info
            // map.
            CR.postException(8, message, message, stack, null)
            result.success(true)
        } catch (e: Exception) {
            result.success(false)
        }
    }

    fun registerUserInfo(phone: String) {
        CR.setUserId(phone)
        result.success(true)
    }

}
