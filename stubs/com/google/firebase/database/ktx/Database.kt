// Part of a small working in-memory replacement for the Firebase Realtime Database, written for this project
// because firebase-database is not served here: the Kotlin extension Firebase.database(url).
package com.google.firebase.database.ktx

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase

fun Firebase.database(url: String): FirebaseDatabase = FirebaseDatabase.getInstance(url)
