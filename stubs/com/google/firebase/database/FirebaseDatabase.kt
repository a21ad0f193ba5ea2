// A small working in-memory replacement for the Firebase Realtime Database, written for this project because
// firebase-database is not served here. Each database URL has one tree, shared by the whole process (every
// "phone" in a test talks to the same server). A new tree starts from seed.properties beside this file.
// Value listeners fire on the main looper, with the data at their path, when added and whenever that data
// changes.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import java.lang.reflect.Modifier
import java.util.Properties

class FirebaseDatabase private constructor() {

    // A node is a MutableMap of its children; a leaf is a String, Long, Double or Boolean. Empty nodes are not kept.
    private val root = HashMap<String, Any>()
    private val registrations = ArrayList<Registration>()

    private class Registration(val path: List<String>, val listener: ValueEventListener) {
        @Volatile
        var active = true
    }

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, split(path))

    internal fun read(path: List<String>): Any? = synchronized(this) { copy(find(path)) }

    internal fun write(path: List<String>, value: Any?) {
        val changed = ArrayList<Pair<Registration, Any?>>()
        synchronized(this) {
            val touched = registrations.filter { under(path, it.path) || under(it.path, path) }
            val before = touched.map { copy(find(it.path)) }
            put(path, toTree(value))
            touched.forEachIndexed { i, reg ->
                val after = copy(find(reg.path))
                if (after != before[i]) changed.add(reg to after)
            }
        }
        for ((reg, data) in changed) deliver(reg, data)
    }

    internal fun addListener(path: List<String>, listener: ValueEventListener) {
        val reg = Registration(path, listener)
        val data = synchronized(this) {
            registrations.add(reg)
            copy(find(path))
        }
        deliver(reg, data)
    }

    internal fun removeListener(path: List<String>, listener: ValueEventListener) {
        synchronized(this) {
            val gone = registrations.filter { it.path == path && it.listener == listener }
            gone.forEach { it.active = false }
            registrations.removeAll(gone)
        }
    }

    private fun deliver(reg: Registration, data: Any?) {
        Handler(Looper.getMainLooper()).post {
            if (reg.active) reg.listener.onDataChange(DataSnapshot(data))
        }
    }

    private fun find(path: List<String>): Any? {
        var node: Any? = root
        for (key in path) node = (node as? Map<*, *>)?.get(key)
        return node
    }

    private fun put(path: List<String>, value: Any?) {
        if (path.isEmpty()) {
            root.clear()
            @Suppress("UNCHECKED_CAST")
            if (value is Map<*, *>) root.putAll(value as Map<String, Any>)
        } else {
            put(root, path, value)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun put(node: MutableMap<String, Any>, path: List<String>, value: Any?) {
        val key = path[0]
        if (path.size == 1) {
            if (value == null) node.remove(key) else node[key] = value
            return
        }
        var child = node[key] as? MutableMap<String, Any>
        if (child == null) {
            if (value == null) return
            child = HashMap()
            node[key] = child
        }
        put(child, path.subList(1, path.size), value)
        if (child.isEmpty()) node.remove(key)
    }

    private fun load() {
        val props = Properties()
        FirebaseDatabase::class.java.getResourceAsStream("seed.properties")!!.use { props.load(it) }
        for (name in props.stringPropertyNames()) {
            val text = props.getProperty(name)
            put(split(name), text.toLongOrNull() ?: text)
        }
    }

    companion object {
        private val databases = HashMap<String, FirebaseDatabase>()

        @JvmStatic
        fun getInstance(url: String): FirebaseDatabase = synchronized(databases) {
            databases.getOrPut(url) { FirebaseDatabase().also { it.load() } }
        }

        internal fun split(path: String): List<String> = path.split("/").filter { it.isNotEmpty() }

        private fun under(path: List<String>, top: List<String>) =
            path.size >= top.size && path.subList(0, top.size) == top

        // A deep copy, so a snapshot keeps the data as it was.
        private fun copy(node: Any?): Any? =
            if (node is Map<*, *>) node.entries.associateTo(HashMap<String, Any?>()) { (k, v) -> k as String to copy(v) }
            else node

        // Turns what the app writes into tree form: whole numbers become Long (so they print without ".0"),
        // maps and objects become nodes (an object's getters and public fields are its children).
        private fun toTree(value: Any?): Any? = when (value) {
            null -> null
            is String, is Boolean -> value
            is Int, is Long, is Short, is Byte -> (value as Number).toLong()
            is Float, is Double -> (value as Number).toDouble().let { if (it == Math.rint(it) && !it.isInfinite()) it.toLong() else it }
            is Map<*, *> -> node(value.entries.map { (k, v) -> k.toString() to v })
            else -> node(properties(value))
        }

        private fun node(children: List<Pair<String, Any?>>): Map<String, Any>? {
            val map = HashMap<String, Any>()
            for ((k, v) in children) toTree(v)?.let { map[k] = it }
            return if (map.isEmpty()) null else map
        }

        private fun properties(obj: Any): List<Pair<String, Any?>> {
            val list = ArrayList<Pair<String, Any?>>()
            for (f in obj.javaClass.fields) {
                if (!Modifier.isStatic(f.modifiers)) list.add(f.name to f.get(obj))
            }
            for (m in obj.javaClass.methods) {
                if (m.parameterCount != 0 || Modifier.isStatic(m.modifiers) || m.declaringClass == Any::class.java) continue
                val name = when {
                    m.name.length > 3 && m.name.startsWith("get") -> m.name.substring(3)
                    m.name.length > 2 && m.name.startsWith("is") && m.returnType == java.lang.Boolean.TYPE -> m.name.substring(2)
                    else -> continue
                }
                list.add(name.replaceFirstChar { it.lowercaseChar() } to m.invoke(obj))
            }
            return list
        }
    }
}
