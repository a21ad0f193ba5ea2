// A small stand-in for Firebase's Kotlin entry object (com.google.firebase.ktx.Firebase), written for this
// project because the served firebase-common-ktx does not resolve with Maven here. The database
// extension in com.google.firebase.database.ktx hangs on it.
package com.google.firebase.ktx

object Firebase
