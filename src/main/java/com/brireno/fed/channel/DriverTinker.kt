/*
 * Answers Flutter calls about Tinker patches through Bugly by reading the current and new patch
 * ids or starting a patch download; each method replies once on the stored result.
 */
package com.brireno.fed.channel

import android.content.Context
import android.util.Log

import com.tencent.bugly.beta.Beta
import com.tencent.bugly.beta.tinker.TinkerManager

import io.flutter.plugin.common.MethodChannel

import org.json.JSONObject

class DriverTinker(private val ctx: Context, private val result: MethodChannel.Result) {

    fun getTinkerId() {
        val tinkerId: String? = TinkerManager.getTinkerId()
        Log.d("brirenoLog", "DriverTinker.getTinkerId()======$tinkerId")
        // The id may be null, and it reaches Dart as null.
        result.success(tinkerId)
    }

    fun getNewTinkerId() {
        val newTinkerId: String? = TinkerManager.getNewTinkerId()
        Log.d("brirenoLog", "DriverTinker.getNewTinkerId()======$newTinkerId")
        result.success(newTinkerId)
    }

    fun getTinkerIds() {
        // Both ids go into one JSON string so a single reply carries them, and a null id drops its
        // key.
        JSONObject().apply {
            put("tinkerId", TinkerManager.getTinkerId())
            put("tinkerNewId", TinkerManager.getNewTinkerId())
        }.toString().apply {
            Log.d("brirenoLog", "DriverTinker.getTinkerId()======$this")
            result.success(this)
        }
    }

    fun downloadPatch() {
        Log.d("brirenoLog", "DriverTinker.downloadPatch()")
        Beta.downloadPatch()
        // True only confirms that the download was requested, not that a patch was found or
        // applied.
        result.success(true)
    }

}
