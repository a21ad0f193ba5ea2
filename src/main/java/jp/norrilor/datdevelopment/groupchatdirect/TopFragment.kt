/*
 * Shows the start screen: an icon image that toggles to a QR image on each tap, the app version
 * text, a start button and an ad image button. onCreateView inflates the layout and, for the
 * version text and the start button, re-clones the live ConstraintLayout into one ConstraintSet
 * and pins that view's bottom to the parent bottom. The margin for each comes from
 * LayoutDisplaySize. The start button hands control back to the host activity through
 * TopListener.finishTop. newInstance stores two strings in the arguments Bundle, and onCreate
 * reads them back.
 */
package jp.norrilor.datdevelopment.groupchatdirect

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment

import kotlin.jvm.JvmStatic

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class TopFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

    /**
     * Root view inflated in onCreateView; it is set before any findViewById call below, so the !!
     * accesses hold.
     */
    private var mContextView: View? = null
    private lateinit var constraintLayout: ConstraintLayout

    /**
     * Which icon image is shown: 0 means icon512, and any other value means qr270. It is a field,
     * so a recreated view shows the last choice for as long as this fragment instance lives.
     */
    private var mdisp:Int = 0

    /**きうどしているActivity(Activity)*/
    interface TopListener {
        fun finishTop()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mContextView = inflater.inflate(R.layout.fragment_top, container, false)

        val layoutDisplaySize = LayoutDisplaySize(requireActivity())
        constraintLayout = mContextView!!.findViewById(R.id.constraint_top)
        val constraintSet = ConstraintSet()


        // アイコンイメージ
        val imgViewIcon = mContextView!!.findViewById<ImageView>(R.id.imgViewIcon)
        // Restores the image from mdisp before the first tap; the listener below flips both mdisp
        // and the image together so they never disagree.
        if(mdisp == 0) {
            imgViewIcon.setImageResource(R.drawable.icon512)
        }else{
            imgViewIcon.setImageResource(R.drawable.qr270)
        }
        imgViewIcon.setOnClickListener {
            if(mdisp == 0) {
                mdisp = 1
                imgViewIcon.setImageResource(R.drawable.qr270)
            }else{
                mdisp = 0
                imgViewIcon.setImageResource(R.drawable.icon512)
            }
        }



        // バージョン情報
        val txtAppVersion = mContextView!!.findViewById<TextView>(R.id.txtViewVersion)
        layoutDisplaySize.mSetLayoutProperty(txtAppVersion, LayoutDisplaySize.ViewParts.TopTxtAppVersion)
        // Cloning from the live layout just before connect picks up the current constraints, so
        // applyTo does not wipe what was already laid out.
        constraintSet.clone(constraintLayout)
        // Pins only the bottom edge; the last argument is the margin, which is the vertical
        // position that LayoutDisplaySize returns for this part.
        constraintSet.connect(
            txtAppVersion.id,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM,
            layoutDisplaySize.mGetPosLayoutProperty(LayoutDisplaySize.PosParts.TopTxtAppVersion, LayoutDisplaySize.PosDir.Vertical)
        )
        constraintSet.applyTo(constraintLayout)
        // An empty string appears here if the package lookup fails.
        txtAppVersion.text = getVersionName(requireActivity())

        // スタートボタン
        val btnStart = mContextView!!.findViewById<Button>(R.id.btnStart)
        layoutDisplaySize.mSetLayoutProperty(btnStart, LayoutDisplaySize.ViewParts.TopBtnStart)
        // Re-cloned after the version text was applied, so the set already holds that constraint
        // when the button's is added.
        constraintSet.clone(constraintLayout)
        constraintSet.connect(
            btnStart.id,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM,
            layoutDisplaySize.mGetPosLayoutProperty(LayoutDisplaySize.PosParts.TopBtnStart, LayoutDisplaySize.PosDir.Vertical)
        )
        constraintSet.applyTo(constraintLayout)

        btnStart.setOnClickListener(){
            (activity as TopListener).finishTop()
        }

        // 広告
        val imgbtnads = mContextView!!.findViewById<ImageButton>(R.id.imgBtnAds)
        layoutDisplaySize.mSetLayoutProperty(imgbtnads, LayoutDisplaySize.ViewParts.ModAdsView)

        imgbtnads.setOnClickListener(){
            // The target address is the string resource btn_adsview, opened with ACTION_VIEW by
            // whatever app handles it.
            val url: String = getString(R.string.btn_adsview)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        }

        return mContextView
    }

    /**
     * Reads versionName for this app's own package with flag 0; NameNotFoundException is caught
     * and yields an empty string.
     */
    fun getVersionName(context: Context): String {
        val packageManager = context.packageManager
        val packageName = context.packageName
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "" // 例外時は空文字列を返す
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment TopFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            TopFragment().apply {
                // Putting the values in arguments lets them survive fragment recreation; onCreate
                // reads them back under the same keys.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
