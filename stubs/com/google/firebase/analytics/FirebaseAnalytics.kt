// Stand-in for Firebase Analytics: logged events are kept in memory (FirebaseAnalytics.getInstance(context).events) and written to the log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.PerApp

class FirebaseAnalytics private constructor() {
    /** Every event logged in this application: its name and a copy of its parameters. */
    val events: MutableList<Pair<String, Bundle>> = java.util.Collections.synchronizedList(ArrayList())

    /**
     * Keeps every event as given; the real SDK drops events whose names are invalid or reserved.
     */
    fun logEvent(name: String, params: Bundle?) {
        events.add(name to Bundle(params ?: Bundle.EMPTY))
        Log.d("FirebaseAnalytics", "logEvent $name $params")
    }

    object Event {
        const val ADD_TO_WISHLIST = "add_to_wishlist"
    }

    object Param {
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
        const val CONTENT_TYPE = "content_type"
    }

    companion object {
        private val instance = PerApp { FirebaseAnalytics() }

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance.get()
    }
}
