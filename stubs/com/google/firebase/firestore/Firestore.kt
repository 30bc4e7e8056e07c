// Stand-in for Cloud Firestore: documents written with set() are kept in memory (FirebaseFirestore.getInstance().documents).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.PerApp
import java.util.Date

class FirebaseFirestore private constructor() {
    /** Document path ("collection/id") to its fields; a server timestamp is stored as the Date of the write. */
    val documents: MutableMap<String, Map<String, Any?>> = java.util.concurrent.ConcurrentHashMap()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath.trim('/'))

    companion object {
        private val instance = PerApp { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance.get()
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun document(documentPath: String) = DocumentReference(db, path + "/" + documentPath.trim('/'))
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun set(data: Any): Task<Void> {
        // Firestore's set also maps plain objects; this stub casts to Map, so other data throws
        // ClassCastException, and it writes at once, before returning a finished task.
        db.documents[path] = (data as Map<*, *>).entries.associate { (k, v) -> k.toString() to if (v is FieldValue) Date() else v }
        return Tasks.forResult(null)
    }
}

abstract class FieldValue internal constructor() {
    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = object : FieldValue() {}
    }
}
