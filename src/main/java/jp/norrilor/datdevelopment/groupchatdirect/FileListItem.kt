package jp.norrilor.datdevelopment.groupchatdirect

import android.net.Uri
import java.util.Date

/**
 * Recycler Row用Dataクラス。
 */
class FileListItem(
    val file_name: String, val uri: Uri,val friend_adrs:String, val filetype: String,val mimetype:String, val file_date:Date?, var friend_name:String
    )
