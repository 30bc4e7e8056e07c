// Stand-in for Firebase Dynamic Links: long links are built locally, shortened to <domain>/<hash> in-process, and read back from an intent's data.
package com.google.firebase.dynamiclinks

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.PerApp
import java.math.BigInteger
import java.security.MessageDigest

class FirebaseDynamicLinks private constructor() {
    private val shortened = HashMap<Uri, Uri>()

    fun createDynamicLink() = DynamicLink.Builder(this)

    /** The deep link of the intent's link: the "link" parameter of a long link (a short one is looked up first); null without data. */
    fun getDynamicLink(intent: Intent?): Task<PendingDynamicLinkData?> {
        val data = intent?.data ?: return Tasks.forResult(null)
        // Only links made by shorten() in this same object are resolved; any other short link is
        // read as a long link, whereas Firebase Dynamic Links resolves short links through its
        // service.
        val long = synchronized(shortened) { shortened[data] } ?: data
        val link = if (long.isHierarchical) long.getQueryParameter("link")?.let { Uri.parse(it) } else null
        return Tasks.forResult(PendingDynamicLinkData(link ?: long))
    }

    internal fun shorten(long: Uri): Uri {
        val hash = MessageDigest.getInstance("SHA-1").digest(long.toString().toByteArray())
        // Firebase Dynamic Links shortens through a server request; here the path is up to 11
        // base-36 digits of the long link's SHA-1, kept only in this object's map, so the same
        // long link always gets the same short one.
        val short = Uri.parse(long.scheme + "://" + long.authority + "/" + BigInteger(1, hash).toString(36).take(11))
        synchronized(shortened) { shortened[short] = long }
        return short
    }

    companion object {
        private val instance = PerApp { FirebaseDynamicLinks() }

        @JvmStatic
        fun getInstance(): FirebaseDynamicLinks = instance.get()
    }
}

class DynamicLink private constructor(val uri: Uri) {
    class Builder internal constructor(private val owner: FirebaseDynamicLinks) {
        private var link: Uri? = null
        private var domain: String? = null
        private var longLink: Uri? = null
        private val params = LinkedHashMap<String, String>()

        fun setLink(link: Uri?) = apply { this.link = link }
        fun setDomainUriPrefix(prefix: String?) = apply { domain = prefix?.let { if (it.contains("://")) it else "https://$it" } }
        fun setLongLink(longLink: Uri?) = apply { this.longLink = longLink }
        fun setAndroidParameters(p: AndroidParameters) = apply { params.putAll(p.params) }
        fun setSocialMetaTagParameters(p: SocialMetaTagParameters) = apply { params.putAll(p.params) }

        /** <domainUriPrefix>/?link=<link>&apn=...&amv=...&st=...&sd=...&si=... */
        fun buildDynamicLink(): DynamicLink {
            val b = Uri.parse(domain ?: throw IllegalArgumentException("FDL domain is missing. Set with setDomainUriPrefix()."))
                .buildUpon().path("/")
            b.appendQueryParameter("link", (link ?: throw IllegalArgumentException("Link must be set")).toString())
            params.forEach { (k, v) -> b.appendQueryParameter(k, v) }
            return DynamicLink(b.build())
        }

        fun buildShortDynamicLink(): Task<ShortDynamicLink> = try {
            Tasks.forResult(ShortDynamicLink(owner.shorten(longLink ?: buildDynamicLink().uri)))
        } catch (e: IllegalArgumentException) {
            Tasks.forException(e)
        }
    }

    class AndroidParameters private constructor(internal val params: Map<String, String>) {
        class Builder(packageName: String) {
            private val params = linkedMapOf("apn" to packageName)
            fun setMinimumVersion(minimumVersion: Int) = apply { params["amv"] = minimumVersion.toString() }
            fun build() = AndroidParameters(params)
        }
    }

    class SocialMetaTagParameters private constructor(internal val params: Map<String, String>) {
        class Builder {
            private val params = LinkedHashMap<String, String>()
            fun setTitle(title: String?) = apply { title?.let { params["st"] = it } }
            fun setDescription(description: String?) = apply { description?.let { params["sd"] = it } }
            fun setImageUrl(imageUrl: Uri?) = apply { imageUrl?.let { params["si"] = it.toString() } }
            fun build() = SocialMetaTagParameters(params)
        }
    }
}

class ShortDynamicLink internal constructor(val shortLink: Uri?)

class PendingDynamicLinkData internal constructor(val link: Uri?) {
    /** The installed app is the one the link asks for, so no update is needed. */
    fun getUpdateAppIntent(context: Context): Intent? = null
}
