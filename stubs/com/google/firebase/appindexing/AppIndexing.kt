// Stand-in for Firebase App Indexing: updated entries are kept in memory (FirebaseAppIndex.getInstance(context).indexed), keyed by URL.
package com.google.firebase.appindexing

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.PerApp

class FirebaseAppIndex private constructor() {
    val indexed: MutableMap<String, Indexable> = java.util.concurrent.ConcurrentHashMap()

    /**
     * Keeps entries in memory only, and a later entry with the same URL replaces the earlier one;
     * the real index stores them on the device.
     */
    fun update(vararg indexables: Indexable): Task<Void> {
        for (i in indexables) indexed[i.url] = i
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = PerApp { FirebaseAppIndex() }

        @JvmStatic
        fun getInstance(context: Context): FirebaseAppIndex = instance.get()
    }
}

class Indexable private constructor(val name: String?, val description: String?, val image: String?, val url: String) {
    class Builder {
        private var name: String? = null
        private var description: String? = null
        private var image: String? = null
        private var url: String? = null
        fun setName(name: String?) = apply { this.name = name }
        fun setDescription(description: String?) = apply { this.description = description }
        fun setImage(url: String) = apply { image = url }
        fun setUrl(url: String) = apply { this.url = url }
        fun build() = Indexable(name, description, image, url ?: throw IllegalStateException("setUrl is required"))
    }
}
