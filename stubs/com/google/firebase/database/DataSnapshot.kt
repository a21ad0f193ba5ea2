// Part of a small working in-memory replacement for the Firebase Realtime Database, written for this project
// because firebase-database is not served here: a copy of the data at one path, taken when it was read.
// value is a String, Long, Double or Boolean, a Map<String, Any?> for a node with children, or null.
package com.google.firebase.database

class DataSnapshot internal constructor(val value: Any?) {

    fun child(path: String): DataSnapshot {
        var node = value
        for (key in FirebaseDatabase.split(path)) {
            node = (node as? Map<*, *>)?.get(key)
        }
        return DataSnapshot(node)
    }
}
