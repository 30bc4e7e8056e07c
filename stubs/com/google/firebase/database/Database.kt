// Stand-in for Firebase Realtime Database: one in-memory tree per process; listeners are called on the main looper.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.PerApp
import com.google.firebase.onMain
import java.lang.reflect.Modifier
import java.util.TreeMap

/**
 * Data lives only in memory; the real database syncs with a server.
 */
class FirebaseDatabase private constructor() {
    /** Root node: a map of children (never empty) or null; maps are copied on write, never changed in place. */
    private var root: Any? = null
    private val listeners = ArrayList<Pair<List<String>, ValueEventListener>>()

    @get:JvmName("reference")
    val reference: DatabaseReference get() = DatabaseReference(this, emptyList())
    fun getReference(): DatabaseReference = reference

    internal fun read(path: List<String>): Any? = synchronized(this) { at(root, path) }

    internal fun write(updates: Map<List<String>, Any?>) {
        val changed = ArrayList<Pair<Pair<List<String>, ValueEventListener>, Any?>>()
        synchronized(this) {
            val before = root
            for ((path, value) in updates) root = store(root, path, 0, normalize(value))
            for (l in listeners) at(root, l.first).let { if (it != at(before, l.first)) changed.add(l to it) }
        }
        for ((l, node) in changed) deliver(l, node)
    }

    internal fun listen(path: List<String>, listener: ValueEventListener, once: Boolean) {
        val l = path to listener
        val node = synchronized(this) { if (!once) listeners.add(l); at(root, path) }
        if (once) onMain { listener.onDataChange(DataSnapshot(DatabaseReference(this, path), node)) } else deliver(l, node)
    }

    internal fun unlisten(path: List<String>, listener: ValueEventListener) =
        synchronized(this) { listeners.removeAll { it.first == path && it.second === listener } }

    private fun deliver(l: Pair<List<String>, ValueEventListener>, node: Any?) = onMain {
        if (synchronized(this) { listeners.any { it === l } })
            l.second.onDataChange(DataSnapshot(DatabaseReference(this, l.first), node))
    }

    companion object {
        private val instance = PerApp { FirebaseDatabase() }

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance.get()

        /** Keys that are whole numbers come first, in numeric order, then the rest by name (as the real client orders them). */
        internal val keyOrder = Comparator<String> { a, b ->
            val x = a.toIntOrNull()?.takeIf { it.toString() == a }
            val y = b.toIntOrNull()?.takeIf { it.toString() == b }
            when {
                x != null && y != null -> x.compareTo(y)
                x != null -> -1
                y != null -> 1
                else -> a.compareTo(b)
            }
        }

        internal fun split(path: String) = path.split('/').filter { it.isNotEmpty() }

        internal fun at(node: Any?, path: List<String>): Any? =
            path.fold(node) { n, key -> (n as? Map<*, *>)?.get(key) }

        private fun store(node: Any?, path: List<String>, i: Int, value: Any?): Any? {
            if (i == path.size) return value
            val map = TreeMap<String, Any>(keyOrder)
            (node as? Map<*, *>)?.forEach { (k, v) -> map[k as String] = v!! }
            val child = store(map[path[i]], path, i + 1, value)
            if (child == null) map.remove(path[i]) else map[path[i]] = child
            return map.ifEmpty { null }
        }

        /** Turns a written value into tree form: Long, Double, String, Boolean leaves and maps of children. */
        private fun normalize(v: Any?): Any? = when (v) {
            null, is String, is Boolean, is Long -> v
            is Int, is Short, is Byte -> (v as Number).toLong()
            is Double, is Float -> (v as Number).toDouble().let { d ->
                if (d == Math.rint(d) && Math.abs(d) < 9.0E15) d.toLong() else d }
            is Char, is Enum<*> -> v.toString()
            is Map<*, *> -> TreeMap<String, Any>(keyOrder).apply {
                v.forEach { (k, x) -> normalize(x)?.let { put(k.toString(), it) } } }.ifEmpty { null }
            is Collection<*> -> normalize(v.withIndex().associate { it.index to it.value })
            is Array<*> -> normalize(v.toList())
            else -> normalize(bean(v))
        }

        /** A plain object is stored as its public fields and getters, like the real client's class mapper. */
        private fun bean(o: Any): Map<String, Any?> {
            // Ignores annotations such as @Exclude and @PropertyName, which the real class mapper
            // honors.
            val map = HashMap<String, Any?>()
            for (f in o.javaClass.fields) if (!Modifier.isStatic(f.modifiers)) map[f.name] = f.get(o)
            for (m in o.javaClass.methods) {
                if (m.parameterCount != 0 || Modifier.isStatic(m.modifiers) || m.declaringClass == Any::class.java) continue
                val name = when {
                    m.name.startsWith("get") && m.name.length > 3 -> m.name.substring(3)
                    m.name.startsWith("is") && m.name.length > 2 -> m.name.substring(2)
                    else -> continue
                }
                map[name.replaceFirstChar { it.lowercaseChar() }] = m.invoke(o)
            }
            return map
        }

        /** A node as the app reads it: HashMap for objects, ArrayList when the keys are 0..n-1. */
        internal fun export(node: Any?): Any? {
            if (node !is Map<*, *>) return node
            // Only keys that are exactly 0..n-1 give a list; the real client also makes one,
            // padded with nulls, when over half the indexes up to the largest exist.
            if (node.keys.withIndex().all { (i, k) -> k == i.toString() }) return node.values.mapTo(ArrayList()) { export(it) }
            return node.entries.associateTo(HashMap()) { (k, v) -> k as String to export(v) }
        }
    }
}

open class Query internal constructor(internal val db: FirebaseDatabase, internal val path: List<String>) {
    /**
     * Does nothing; the real call keeps this location in the local cache.
     */
    fun keepSynced(keepSynced: Boolean) {}

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        db.listen(path, listener, false)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = db.listen(path, listener, true)

    fun removeEventListener(listener: ValueEventListener) {
        db.unlisten(path, listener)
    }
}

class DatabaseReference internal constructor(db: FirebaseDatabase, path: List<String>) : Query(db, path) {
    fun child(pathString: String) = DatabaseReference(db, path + FirebaseDatabase.split(pathString))

    /**
     * The task is already complete; the real one completes once the server has the write.
     */
    fun setValue(value: Any?): Task<Void> {
        db.write(mapOf(path to value))
        return Tasks.forResult(null)
    }

    /** Each key is a path below this node; all values are written at once. */
    fun updateChildren(update: Map<String, Any?>): Task<Void> {
        // Paths are applied in turn with no check; the real client rejects an update in which one
        // path lies under another.
        db.write(update.entries.associate { (k, v) -> path + FirebaseDatabase.split(k) to v })
        return Tasks.forResult(null)
    }

    override fun toString() = "/" + path.joinToString("/")
}

class DataSnapshot internal constructor(private val ref: DatabaseReference, private val node: Any?) {
    val value: Any? get() = FirebaseDatabase.export(node)

    val childrenCount: Long get() = (node as? Map<*, *>)?.size?.toLong() ?: 0L

    val children: Iterable<DataSnapshot>
        get() = (node as? Map<*, *>)?.keys?.map { child(it as String) } ?: emptyList()

    fun exists() = node != null

    fun child(path: String): DataSnapshot {
        val child = ref.child(path)
        return DataSnapshot(child, FirebaseDatabase.at(node, child.path.drop(ref.path.size)))
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    /**
     * Never called here; the real client calls it when a read is denied.
     */
    fun onCancelled(error: DatabaseError)
}

class DatabaseError internal constructor(val code: Int, val message: String)
