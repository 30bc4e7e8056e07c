// Stand-in for Firebase Cloud Storage: objects are files under <filesDir>/firebase-storage/<bucket>/ (or the folder in system property firebase.storage.dir).
package com.google.firebase.storage

import android.app.Activity
import android.net.Uri
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.PerApp
import com.google.firebase.onMain
import java.io.File
import java.io.InputStream
import java.util.concurrent.Executor

class FirebaseStorage private constructor(internal val bucket: String) {
    val reference: StorageReference get() = StorageReference(this, "")

    /** gs://bucket/path (or an https download address of the form .../b/bucket/o/path). */
    fun getReferenceFromUrl(url: String): StorageReference {
        val uri = Uri.parse(url)
        if (uri.scheme == "gs") return getInstance(url).reference.child(uri.path ?: "")
        val s = uri.pathSegments
        val b = s.indexOf("b")
        require(b >= 0 && b + 1 < s.size) { "Firebase Storage URLs must point to an object in your Storage Bucket." }
        return getInstance("gs://" + s[b + 1]).reference.child(s.getOrElse(b + 3) { "" })
    }

    internal fun file(path: String): File {
        val root = System.getProperty("firebase.storage.dir")?.let { File(it) }
            ?: File(FirebaseApp.context().filesDir, "firebase-storage")
        return File(File(root, bucket), path)
    }

    companion object {
        private val instances = PerApp { HashMap<String, FirebaseStorage>() }

        /** The default bucket is the app's google_storage_bucket string (as the google-services plugin writes it), else "default". */
        @JvmStatic
        fun getInstance(): FirebaseStorage {
            val c = FirebaseApp.context()
            val id = c.resources.getIdentifier("google_storage_bucket", "string", c.packageName)
            return getInstance("gs://" + (if (id != 0) c.getString(id) else "default"))
        }

        @JvmStatic
        fun getInstance(url: String): FirebaseStorage {
            val bucket = Uri.parse(url).authority ?: throw IllegalArgumentException("Please use a gs:// URL for your Firebase Storage bucket.")
            return instances.get().let { synchronized(it) { it.getOrPut(bucket) { FirebaseStorage(bucket) } } }
        }
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, private val path: String) {
    private val file get() = storage.file(path)

    fun child(pathString: String) =
        StorageReference(storage, (path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    fun putBytes(bytes: ByteArray) = upload { bytes.inputStream() }
    fun putStream(stream: InputStream) = upload { stream }
    /**
     * The metadata is ignored, so no content type is stored, unlike Cloud Storage, which saves it
     * with the object.
     */
    fun putStream(stream: InputStream, metadata: StorageMetadata) = upload { stream }

    private fun upload(source: () -> InputStream): UploadTask {
        // The copy runs on the caller's thread before the task is returned, where Cloud Storage
        // uploads in the background; an I/O failure becomes a failed task with ERROR_UNKNOWN.
        val error = runCatching {
            file.parentFile!!.mkdirs()
            source().use { input -> file.outputStream().use { input.copyTo(it) } }
        }.exceptionOrNull()
        return UploadTask(UploadTask.TaskSnapshot(), error?.let { StorageException(StorageException.ERROR_UNKNOWN, it) })
    }

    fun getFile(destination: File): FileDownloadTask {
        val error = if (!file.isFile) notFound() else runCatching { file.copyTo(destination, true) }.exceptionOrNull()
            ?.let { it as? StorageException ?: StorageException(StorageException.ERROR_UNKNOWN, it) }
        return FileDownloadTask(FileDownloadTask.TaskSnapshot(), error)
    }

    /**
     * Content type is always null here because no metadata is stored; Cloud Storage returns the
     * one saved at upload.
     */
    val metadata: Task<StorageMetadata>
        get() = if (file.isFile) Tasks.forResult(StorageMetadata(null, file.lastModified())) else Tasks.forException(notFound())

    /** A file:// address of the stored object. */
    val downloadUrl: Task<Uri> get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file)) else Tasks.forException(notFound())

    private fun notFound() = StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location.")

    override fun toString() = "gs://${storage.bucket}/$path"
}

class StorageMetadata internal constructor(val contentType: String?, val updatedTimeMillis: Long) {
    class Builder {
        var contentType: String? = null
        fun build() = StorageMetadata(contentType, 0L)
    }
}

class StorageException internal constructor(val errorCode: Int, message: String, cause: Throwable? = null) : Exception(message, cause) {
    internal constructor(errorCode: Int, cause: Throwable) : this(errorCode, "An unknown error occurred, please check the HTTP result code and inner exception for server response.", cause)

    companion object {
        const val ERROR_UNKNOWN = -13000
        const val ERROR_OBJECT_NOT_FOUND = -13010
    }
}

fun interface OnProgressListener<ProgressT> {
    fun onProgress(snapshot: ProgressT)
}

/** A transfer that has already finished (it runs at once on the local folder); listeners are called on the main looper. */
abstract class StorageTask<R> internal constructor(private val snapshot: R, error: Exception?) : Task<R>() {
    private val task: Task<R> = if (error == null) Tasks.forResult(snapshot) else Tasks.forException(error)

    override fun isComplete() = true
    override fun isSuccessful() = task.isSuccessful
    override fun isCanceled() = false
    override fun getResult(): R = task.result
    override fun <X : Throwable> getResult(type: Class<X>): R = task.getResult(type)
    override fun getException(): Exception? = task.exception

    override fun addOnSuccessListener(l: OnSuccessListener<in R>): StorageTask<R> = apply { task.addOnSuccessListener(l) }
    override fun addOnSuccessListener(a: Activity, l: OnSuccessListener<in R>): StorageTask<R> = apply { task.addOnSuccessListener(a, l) }
    override fun addOnSuccessListener(e: Executor, l: OnSuccessListener<in R>): StorageTask<R> = apply { task.addOnSuccessListener(e, l) }
    override fun addOnFailureListener(l: OnFailureListener): StorageTask<R> = apply { task.addOnFailureListener(l) }
    override fun addOnFailureListener(a: Activity, l: OnFailureListener): StorageTask<R> = apply { task.addOnFailureListener(a, l) }
    override fun addOnFailureListener(e: Executor, l: OnFailureListener): StorageTask<R> = apply { task.addOnFailureListener(e, l) }
    override fun addOnCanceledListener(l: OnCanceledListener): StorageTask<R> = apply { task.addOnCanceledListener(l) }
    override fun addOnCompleteListener(l: OnCompleteListener<R>): StorageTask<R> = apply { task.addOnCompleteListener(l) }
    override fun <C> continueWithTask(c: Continuation<R, Task<C>>): Task<C> = task.continueWithTask(c)

    /**
     * The listener gets only the finished snapshot, where Cloud Storage reports progress while
     * bytes move.
     */
    fun addOnProgressListener(l: OnProgressListener<in R>): StorageTask<R> = apply { onMain { l.onProgress(snapshot) } }
}

class UploadTask internal constructor(snapshot: TaskSnapshot, error: Exception?) : StorageTask<UploadTask.TaskSnapshot>(snapshot, error) {
    /**
     * This snapshot is empty; Cloud Storage's offers byte counts and metadata.
     */
    class TaskSnapshot internal constructor()
}

class FileDownloadTask internal constructor(snapshot: TaskSnapshot, error: Exception?) : StorageTask<FileDownloadTask.TaskSnapshot>(snapshot, error) {
    class TaskSnapshot internal constructor()
}
