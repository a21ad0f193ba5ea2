// Part of a small working in-memory replacement for the Firebase Realtime Database, written for this project
// because firebase-database is not served here: a path in one database. Writes change the tree at once
// and the listeners hear of them on the main thread; get() gives a finished Task, whose listeners the
// Tasks library runs on the main thread.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {

    fun child(pathString: String): DatabaseReference = DatabaseReference(db, path + FirebaseDatabase.split(pathString))

    /** null deletes; an object is stored as its properties (getters and public fields). */
    fun setValue(value: Any?): Task<Void> {
        db.write(path, value)
        return Tasks.forResult<Void>(null)
    }

    fun removeValue(): Task<Void> = setValue(null)

    fun get(): Task<DataSnapshot> = Tasks.forResult(DataSnapshot(db.read(path)))

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        db.addListener(path, listener)
        return listener
    }

    /** Stops a listener added at this same path. */
    fun removeEventListener(listener: ValueEventListener) {
        db.removeListener(path, listener)
    }
}
