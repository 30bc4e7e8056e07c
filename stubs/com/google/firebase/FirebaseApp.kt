// Stand-in for FirebaseApp: keeps the application context that the other Firebase stand-ins use.
package com.google.firebase

import android.content.Context
import android.os.Handler
import android.os.Looper

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        private var app: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? {
            // Always gives an app; the real method returns null when no default options are found
            // in resources.
            app = FirebaseApp(context.applicationContext ?: context)
            return app
        }

        /** The running application (as Firebase's init provider would give it), else the one passed to initializeApp. */
        internal fun context(): Context =
            runCatching { Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context? }
                .getOrNull() ?: app?.applicationContext ?: error("FirebaseApp is not initialized")
    }
}

/** One instance per running application, so a new application (each Robolectric test) starts with empty state. */
internal class PerApp<T>(private val create: () -> T) {
    private var app: Context? = null
    private var value: T? = null

    @Synchronized
    fun get(): T {
        val current = FirebaseApp.context()
        if (current !== app) {
            app = current
            value = create()
        }
        return value!!
    }
}

/** Firebase callbacks run on the main thread. */
internal fun onMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}
