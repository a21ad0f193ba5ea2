// Part of a small working in-memory replacement for the Firebase Realtime Database, written for this project
// because firebase-database is not served here: the listener that addValueEventListener takes.
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}
