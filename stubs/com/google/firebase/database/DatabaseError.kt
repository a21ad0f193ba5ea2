// Part of a small working in-memory replacement for the Firebase Realtime Database, written for this project
// because firebase-database is not served here. The app names this type only in onCancelled; the
// in-memory database never cancels a listener, so it is never made.
package com.google.firebase.database

class DatabaseError private constructor()
