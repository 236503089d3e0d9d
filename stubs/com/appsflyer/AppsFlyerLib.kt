// Stand-in for the AppsFlyer attribution SDK: it sends nothing anywhere and writes each event with its
// values to the Android log.
package com.appsflyer

import android.content.Context
import android.util.Log

class AppsFlyerLib private constructor() {
    fun logEvent(context: Context, eventName: String?, eventValues: Map<String, Any>?) {
        Log.i("AppsFlyer", "event $eventName $eventValues")
    }

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance() = instance
    }
}
