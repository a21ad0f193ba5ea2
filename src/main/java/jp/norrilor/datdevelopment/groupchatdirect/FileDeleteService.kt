package jp.norrilor.datdevelopment.groupchatdirect

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.provider.MediaStore
import java.io.File

class FileDeleteService : Service() {
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * A missing extra, or no intent at all (a restart of the sticky service), reads as -1. Only
     * indexes from 0 up are handled, and stopSelf runs only in that case. The list entry is
     * already gone, so the file name comes with the intent.
     */
    override fun onStart(intent: Intent?, startId: Int) {
        val findex = intent?.getIntExtra("file_index", -1) ?: -1
        if (findex >= 0) {
            var dir = baseContext.getExternalFilesDir(getString(R.string.app_name)).toString()
            // The path is the app-specific external directory named after app_name, joined with
            // the swiped item's file_name.
            val fDelete = File(dir, intent!!.getStringExtra("file_name")!!)
            val selectionArgs = arrayOfNulls<String>(1)
            for (i in 0 until 1) {
                selectionArgs[i] = ""
            }
            selectionArgs[0] = fDelete.path
            // Removes MediaStore entries whose DATA column equals this exact path.
            applicationContext.contentResolver.delete(MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns.DATA + "=?", selectionArgs)

            stopSelf()
        }
    }

}
