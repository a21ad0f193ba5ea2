/*
 * Binds FileListItem rows to layout_file_row views in a RecyclerView and sizes each view through
 * LayoutDisplaySize. The list comes from setFileList and is kept by reference. onBindViewHolder
 * shows a play icon for audio and video types. For other types it tries a downsampled preview
 * decoded from the item's uri path and falls back to a generic file icon. Taps are reported to
 * onItemClicked by adapter position.
 */
package jp.norrilor.datdevelopment.groupchatdirect

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.text.SimpleDateFormat

/**
 * Recycler Row用ファイル一覧アダプタ。
 */
class FileListAdapter(context: Context,
                        private val onItemClicked: (Int) -> Unit
) : RecyclerView.Adapter<FileListAdapter.ListViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val mContext: Context = context
    /**
     * setFileList replaces this list wholesale, and getItemCount and onBindViewHolder read
     * whatever list is held here, so changes to it need a notify call before they show.
     */
    var mArrayList: MutableList<FileListItem> = mutableListOf()
    /**
     * Supplies the target preview width and height used when decoding images.
     */
    val layoutsize: LayoutDisplaySize = LayoutDisplaySize(context)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
        val itemView = inflater.inflate(R.layout.layout_file_row, parent, false)
        val file_image = itemView.findViewById<ImageView>(R.id.imgViewFile)
        layoutsize.mSetLayoutProperty(file_image,LayoutDisplaySize.ViewParts.FileRecyView)
        val file_txt = itemView.findViewById<TextView>(R.id.txtViewFileName)
        layoutsize.mSetLayoutProperty(file_txt,LayoutDisplaySize.ViewParts.FileRecyText)
        val file_date = itemView.findViewById<TextView>(R.id.txtViewFileDate)
        layoutsize.mSetLayoutProperty(file_date,LayoutDisplaySize.ViewParts.FileRecyText)

        val listViewHolder = ListViewHolder(itemView)
        // The position is read when the tap happens, not at bind time, so it follows moves and
        // removals. NO_POSITION means the row is being removed or is not yet laid out, and the tap
        // is dropped.
        itemView.setOnClickListener{
                val adapterPosition = listViewHolder.adapterPosition
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(adapterPosition)
        }
        return listViewHolder
    }

    override fun onBindViewHolder(holder: ListViewHolder, postion: Int) {

        val fileItem = mArrayList[postion]
        // Type strings are matched exactly, so any other value, including "MP3" in capitals, falls
        // to the else branch and is decoded as an image.
        when (fileItem.filetype) {
            "mp3", "wav" -> {
                holder.imgFile.setImageResource(R.drawable.play)
            }
            "mp4" -> {
                holder.imgFile.setImageResource(R.drawable.play)
            }
            else -> {
                val wd = layoutsize.mGetWidthFileRecyView()
                val ht = layoutsize.mGetHeightFileRecyView()
                val bm = decodeSampledBitmapFromUri(fileItem.uri, wd, ht)
                if (bm != null) {
                    holder.imgFile.setImageBitmap(bm)
                } else {
                    holder.imgFile.setImageResource(R.drawable.file)
                }
            }
        }
        // An empty friend name is shown as the txt_format_name string instead.
        val flname = if(fileItem.friend_name == "") { mContext.getString(R.string.txt_format_name)} else {fileItem.friend_name}
        holder.txtFileName.text = flname
        val utainfo = SimpleDateFormat(mContext.getString(R.string.txt_format_date))
        // file_date must be non-null here, because the !! throws for a null date.
        holder.txtFileDate.text = utainfo.format(fileItem.file_date!!)
        }

    override fun getItemCount(): Int {
        return mArrayList.size
    }

    fun setFileList(mFileList: ArrayList<FileListItem>) {
        mArrayList = mFileList
    }

    class ListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgFile: ImageView = itemView.findViewById(R.id.imgViewFile)
        val txtFileName: TextView = itemView.findViewById(R.id.txtViewFileName)
        val txtFileDate: TextView = itemView.findViewById(R.id.txtViewFileDate)

    }

    /**
     * uri.path is treated as a local file path. Any exception, including a null path, ends in a
     * null return, and onBindViewHolder then shows the file icon.
     */
    fun decodeSampledBitmapFromUri(
        uri: Uri, reqWidth: Int, reqHeight: Int
    ): Bitmap? {
        var bitmap: Bitmap? = null
// BitmapFactory.Optionsのインスタンス生成
        val options = BitmapFactory.Options()
        try {
// inJustDecodeBoundsに true を設定して decode することで画像自体はメモリに読み込まないようにする
            options.inJustDecodeBounds = true
            val file = File(uri.path!!)
            var path = file.absolutePath
            BitmapFactory.decodeFile(path, options)
// inSampleSizeの値を計算
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
// inJustDecodeBoundsのフラグをオフにして画像のデコードを行う
            options.inJustDecodeBounds = false
            val file1 = File(uri.path!!)
            path = file1.absolutePath
            // This second pass decodes the pixels at the computed sample size; decodeFile returns
            // null if the file is not a decodable image.
            bitmap = BitmapFactory.decodeFile(path, options)
        } catch (e: Exception) {
        }
        return bitmap
    }


    fun calculateInSampleSize(
        options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int
    ): Int {

// inJustDecodeBoundsがtrueの場合は画像自体はデコードされないので、
// optionsには上記のWidthやHeightなどの情報しかない
        val (height, width) = options.run { outHeight to outWidth }

// inSampleSizeの計算を行う
        var inSampleSize = 1
        // Comparing the halved sides keeps the result from undershooting the request. For example,
        // fitting 4000x3000 into 200x200 gives halves of 2000 and 1500. The factor goes to 2, 4
        // and 8, then stops because 1500/8 = 187 is below 200, so a factor of 8 decodes about
        // 500x375.
        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        // If the bounds pass failed, outWidth and outHeight are -1, and the factor stays at 1.
        return inSampleSize
    }

}
