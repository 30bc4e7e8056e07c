// Stand-in for Firebase Remote Config: no server, so the values in use are the defaults the app sets from its XML.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.PerApp
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()

    /**
     * The settings are ignored; in Remote Config they set the fetch interval.
     */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    /** Reads <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap> from res/xml. */
    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        val parser = FirebaseApp.context().resources.getXml(resourceId)
        val read = HashMap<String, String>()
        var tag: String? = null
        var key: String? = null
        var value = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) when (parser.eventType) {
            XmlPullParser.START_TAG -> { tag = parser.name; if (tag == "entry") { key = null; value = "" } }
            XmlPullParser.TEXT -> if (tag == "key") key = parser.text.trim() else if (tag == "value") value = parser.text
            XmlPullParser.END_TAG -> { if (parser.name == "entry" && key != null) read[key!!] = value; tag = null }
        }
        synchronized(defaults) { defaults.clear(); defaults.putAll(read) }
        return Tasks.forResult(null)
    }

    /** Nothing is fetched, so nothing new is activated; the getters keep answering with the defaults. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)

    private fun value(key: String): String = synchronized(defaults) { defaults[key] } ?: ""
    fun getBoolean(key: String) = value(key).trim().lowercase() in setOf("1", "true", "t", "yes", "y", "on")
    fun getLong(key: String) = value(key).trim().toLongOrNull() ?: 0L

    companion object {
        private val instance = PerApp { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance.get()
    }
}

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        /**
         * As a plain property, its setter neither returns the builder nor rejects a negative
         * value, as Remote Config's builder does.
         */
        var minimumFetchIntervalInSeconds: Long = 43200L
        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}
