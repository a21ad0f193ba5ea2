// A small stand-in for Firebase's FirebaseApp, written for this project because the served firebase-common
// does not resolve with Maven here. The in-memory database replacement beside it needs no set-up, so
// initializeApp only hands back the one app object.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        private val app = FirebaseApp()

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? = app
    }
}
