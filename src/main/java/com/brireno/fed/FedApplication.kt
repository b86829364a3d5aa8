package com.brireno.fed

import android.app.Application
import android.content.Context
import android.content.Intent

import com.tencent.bugly.Bugly
import com.tencent.bugly.beta.Beta
import com.tencent.tinker.entry.DefaultApplicationLike
import com.tencent.tinker.loader.app.TinkerApplication
import com.tencent.tinker.loader.shareutil.ShareConstants

/**
 * Tinker loads the patch first, then hands the application's work to [FedApplicationLike].
 */
class FedApplication : TinkerApplication(
    ShareConstants.TINKER_ENABLE_ALL,
    "com.brireno.fed.FedApplicationLike",
    "com.tencent.tinker.loader.TinkerLoader",
    false
)

class FedApplicationLike(
    application: Application,
    tinkerFlags: Int,
    tinkerLoadVerifyFlag: Boolean,
    applicationStartElapsedTime: Long,
    applicationStartMillisTime: Long,
    tinkerResultIntent: Intent
) : DefaultApplicationLike(
    application, tinkerFlags, tinkerLoadVerifyFlag,
    applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent
) {

    override fun onBaseContextAttached(base: Context) {
        super.onBaseContextAttached(base)
        // Tinker must be installed before TinkerManager answers for patch ids.
        Beta.installTinker(this)
    }

    override fun onCreate() {
        super.onCreate()
        Bugly.init(application, BUGLY_APP_ID, false)
    }

    companion object {
        /** Placeholder: the app's real Bugly app id is not known here. */
        const val BUGLY_APP_ID = "bugly_app_id_placeholder"
    }
}
