// Stand-in for Firebase Crashlytics: recorded exceptions are kept in memory (FirebaseCrashlytics.getInstance().recorded) and written to the log.
package com.google.firebase.crashlytics

import android.util.Log
import com.google.firebase.PerApp

class FirebaseCrashlytics private constructor() {
    val recorded: MutableList<Throwable> = java.util.Collections.synchronizedList(ArrayList())

    /**
     * Nothing is uploaded; the real SDK reports it as a non-fatal.
     */
    fun recordException(throwable: Throwable) {
        recorded.add(throwable)
        Log.w("FirebaseCrashlytics", "recordException", throwable)
    }

    companion object {
        private val instance = PerApp { FirebaseCrashlytics() }

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance.get()
    }
}
