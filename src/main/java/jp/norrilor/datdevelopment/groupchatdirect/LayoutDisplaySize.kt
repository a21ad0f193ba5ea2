/*
 * Derives pixel widths, heights and offsets for the app's screens, popups, list rows and ad view
 * from the display size, which is read once when an instance is built. Most getters are fractions
 * of the display width or height. Many build on other getters, so one reading flows down chains
 * such as popup window width, then popup child widths. Callers can ask a getter directly. They can
 * also pass a view and a ViewParts key to mSetLayoutProperty to write both dimensions, or pass a
 * PosParts key and a PosDir to mGetPosLayoutProperty for an offset. All arithmetic is Int, so each
 * division truncates and the order of multiply and divide shifts results by a few pixels.
 */
package jp.norrilor.datdevelopment.groupchatdirect

import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

/**
 * The display size is read only in init and never re-read, so an instance keeps the orientation
 * and size of the moment it was created; sizes for a changed display need a new instance. Worked
 * numbers below assume a 1080 x 1920 display at density 3.0.
 */
class LayoutDisplaySize(context: Context) {

    /**
     * Axis selector for mGetPosLayoutProperty: Horizontal picks a start offset, Vertical a top
     * offset, or a bottom offset for TopTxtAppVersion and TopBtnStart.
     */
    enum class PosDir {
        Vertical,Horizontal
    }

    /**
     * Keys accepted by mGetPosLayoutProperty; MainBtnOffline, MainBtnOnline and MainLyFriend have
     * only a Horizontal offset there, so a Vertical request for them yields 0.
     */
    enum class PosParts{
        MainBtnOffline,
        MainBtnOnline,
        MainLyFriend,
        ComMainLyProfile,
        ComMainLyKisyu,
        ComMainBtnSearch,
        ComMainBtnList,
        ComMainBtnFile,
        ComMainFragment,
        ListTxtInfo,
        ListRecy,
        TopViewIcon,
        TopTxtAppName,
        TopTxtAppExplain,
        TopTxtAppVersion,
        FileRecy,
        TopBtnStart
    }

    /**
     * Keys accepted by mSetLayoutProperty. Each entry has a branch there that sets both width and
     * height. An entry added without a branch falls through the when and the view's params are
     * written back unchanged.
     */
    enum class ViewParts{
        MainBtnClose,MainBtnOffline,MainBtnOnline,
        MainLyStatus,MainLyStatusTitle,MainLyStatusText,
        MainLyFriend,MainRecyFriend,MainRecyFriendView,MainRecyFriendTxtName,MainRecyFriendTxtStatus,
        ComMainTxtTt,ComMainTxtTx,
        ComMainProfileView,ComMainProfileTitle,ComMainProfileTextMsg,ComMainProfileText,ComMainProfileButton,
        ComMainButton,ComMainFragment,ComMainLstIcon,ComMainLstText,
        ComDetailPPImgView,ComDetailPPBtn,
        ComLyProfileView,ComLyProfileText,
        ComLyChatList,ComLyChatIconSpace,ComLyChatIconView,ComLyChatIconText,ComLyChatText,
        PPFriendTopTitle,PPFriendView,PPFriendTxtTitle,PPFriendTxtText,
        ListLyTitle,ListTxtInfo,ListTxtNum,ListRecy,ListRecyView,ListRecyTitle,ListRecyText,ListRecyTitleTime,ListRecyTextTime,ListRecyBtn,
        PPProfBtnYobi,PPProfBtnClose,PPProfView,PPProfText,PPProfKisyuTitle,PPProfKisyuText,
        TopViewTxt,TopViewIcon,TopTxtAppName,TopTxtAppExplain,TopTxtAppVersion,TopBtnStart,
        FileRecy,FileRecyView,FileRecyText,
        OnlineLyFriend,OnlineLyBtn,OnlineRecyFriend,OnlineRecyFriendView,OnlineRecyFriendTxtName,
        ModAdsView
    }

    /**
     * Held so convertDpToPx can read the display density on each call.
     */
    private var mContext = context
    /**
     * Display width in pixels, assigned only in init; the base of every width fraction below.
     */
    private var dispWidth = 0
    /**
     * Display height in pixels, assigned only in init; the base of every height fraction and of
     * the ad-height thresholds in getHeightAdsView.
     */
    private var dispHeight = 0
    /**
     * Set in init: the width copies dispWidth and the height is half of what remains after 60dp;
     * at 1080 x 1920, density 3.0, that is (1920 - 180) / 2 = 870.
     */
    private var dispViewWidth = 0
    private var dispViewHeight = 0

    init {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val disp = wm.getDefaultDisplay()
        val point = Point()
        // getSize fills point with the display size in pixels, x as width and y as height, so both
        // swap with the orientation current at construction.
        disp.getSize(point)
        dispWidth = point.x
        dispHeight = point.y
        dispViewWidth= dispWidth
        // 60dp becomes 180px at density 3.0 before the halving; the subtraction happens first, so
        // the result is half of the remainder, not half the height minus 60dp.
        dispViewHeight = (dispHeight - convertDpToPx(60)) / 2
    }

    //
    // 部品の表示位置を取得する
    //
    fun mGetPosLayoutProperty(pno:PosParts,dir: PosDir): Int{
        // pos starts at 0 and stays 0 for any part and axis pair without a branch, so 0 can mean
        // no offset defined as well as a real zero.
        var pos = 0
        // Each PosParts entry picks one getter per axis. ComMainBtnSearch, ComMainBtnList and
        // ComMainBtnFile share one vertical offset (half the display height) and differ only in
        // start offset.
        when(pno){
            // 1080 / 10 = 108 centres the 4/5-wide button: 108 + 864 + 108 = 1080.
            PosParts.MainBtnOffline -> {
                when(dir){
                    PosDir.Horizontal -> pos = mGetPosStartMainButtonOffline()
                    else -> {
                        // 処理なし
                    }
                }
            }
            // Shares the offline button's start offset and size, so both buttons line up in one
            // column.
            PosParts.MainBtnOnline -> {
                when(dir){
                    PosDir.Horizontal -> pos = mGetPosStartMainButtonOnline()
                    else -> {
                        // 処理なし
                    }
                }
            }
            // 1080 / 20 = 54 centres the 9/10-wide friend layout: 54 + 972 + 54 = 1080.
            PosParts.MainLyFriend -> {
                when(dir){
                    PosDir.Horizontal -> pos = mGetPosStartMainLyFriend()
                    else -> {
                        // 処理なし
                    }
                }
            }
            PosParts.ComMainLyProfile -> {
                when(dir){
                    PosDir.Vertical -> pos = mGetPosTopComMainLayoutProfile()
                    PosDir.Horizontal -> pos =mGetPosStartComMainLayoutProfile()
                    else -> {
                        // 処理なし
                    }
                }
            }
            PosParts.ComMainLyKisyu -> {
                when(dir){
                    PosDir.Vertical -> pos = mGetPosTopComMainLayoutKisyu()
                    PosDir.Horizontal -> pos =mGetPosStartComMainLayoutKisyu()
                    else -> {
                        // 処理なし
                    }
                }
            }
            PosParts.ComMainBtnSearch -> {
                when(dir){
                    PosDir.Vertical -> pos = mGetPosTopComMainButton()
                    PosDir.Horizontal -> pos =mGetPosStartComMainButton()
                    else -> {
                        // 処理なし
                    }
                }
            }
            PosParts.ComMainBtnList -> {
                when(dir){
                    PosDir.Vertical -> pos = mGetPosTopComMainButton()
                    PosDir.Horizontal -> pos =mGetPosStartComMainButtonList()
                    else -> {
                        // 処理なし
                    }
                }
            }
            PosParts.ComMainBtnFile -> {
                when(dir){
                    PosDir.Vertical -> pos = mGetPosTopComMainButton()
                    PosDir.Horizontal -> pos =mGetPosStartComMainButtonFile()
                    else -> {
                        // 処理なし
                    }
                }
            }
            // The fragment starts at 3/5 of the height and is 3/10 tall, so it ends at 9/10: 1152
            // + 576 = 1728 of 1920.
            PosParts.ComMainFragment -> {
                when(dir){
                    PosDir.Vertical -> pos = mGetPosTopComMainFragment()
                    PosDir.Horizontal -> pos =mGetPosStartComMainFragment()
                    else -> {
                        // 処理なし
                    }
                }
            }
            PosParts.ListTxtInfo -> {
                when(dir){
                    PosDir.Vertical -> pos = mGetPosTopListTxtInfo()
                    PosDir.Horizontal -> pos =mGetPosStartListTxtInfo()
                    else -> {
                        // 処理なし
                    }
                }
            }
            PosParts.ListRecy -> {
                when(dir){
                    PosDir.Vertical -> pos = mGetPosTopListRecy()
                    PosDir.Horizontal -> pos =mGetPosStartListRecy()
                    else -> {
                        // 処理なし
                    }
                }
            }
            PosParts.TopViewIcon -> {
                when(dir){
                    PosDir.Vertical -> pos = mGetPosTopTopViewIcon()
                    PosDir.Horizontal -> pos =mGetPosStartTopViewIcon()
                    else -> {
                        // 処理なし
                    }
                }
            }
            PosParts.TopTxtAppName -> {
                when(dir){
                    PosDir.Vertical -> pos = mGetPosTopTopTextAppName()
                    PosDir.Horizontal -> pos =mGetPosStartTopTextAppName()
                    else -> {
                        // 処理なし
                    }
                }
            }
            PosParts.TopTxtAppExplain -> {
                when(dir){
                    PosDir.Vertical -> pos = mGetPosTopTopTextAppExplain()
                    PosDir.Horizontal -> pos =mGetPosStartTopTextAppExplain()
                    else -> {
                        // 処理なし
                    }
                }
            }
            // Here and for TopBtnStart the Vertical value is built as a distance from the bottom
            // edge (ad height plus gaps), unlike the top offsets of the other parts.
            PosParts.TopTxtAppVersion -> {
                when(dir){
                    PosDir.Vertical -> pos = mGetPosBottomTopTextAppVersion()
                    PosDir.Horizontal -> pos =mGetPosStartTopTextAppVersion()
                    else -> {
                        // 処理なし
                    }
                }
            }
            PosParts.TopBtnStart -> {
                when(dir){
                    PosDir.Vertical -> pos = mGetPosBottomTopButtonStart()
                    PosDir.Horizontal -> pos =mGetPosStartTopButtonStart()
                    else -> {
                        // 処理なし
                    }
                }
            }
            PosParts.FileRecy -> {
                when(dir){
                    PosDir.Vertical -> pos = mGetPosTopFileRecy()
                    PosDir.Horizontal -> pos =mGetPosStartFileRecy()
                    else -> {
                        // 処理なし
                    }
                }
            }
            else -> {
                // 処理なし
            }
        }
        // Pixels; for a Vertical request on MainBtnOffline, MainBtnOnline or MainLyFriend this is
        // still 0.
        return pos
    }

    //
    // 部品のサイズを設定する
    //
    fun mSetLayoutProperty(view : View,pno:ViewParts){
        // The view must already have layout params, for example from inflation inside a parent; a
        // null value here throws because lp is declared non-null. Each branch overwrites width and
        // height with absolute pixel values, replacing MATCH_PARENT or WRAP_CONTENT.
        var lp : ViewGroup.LayoutParams = view.layoutParams
        when(pno){
            ViewParts.MainBtnClose -> {
                lp.width = mGetWidthMainButtonClose()
                lp.height = mGetHeightMainButtonClose()
            }
            ViewParts.MainBtnOffline -> {
                lp.width = mGetWidthMainButtonOffline()
                lp.height = mGetHeightMainButtonOffline()
            }
            ViewParts.MainBtnOnline -> {
                lp.width = mGetWidthMainButtonOnline()
                lp.height = mGetHeightMainButtonOnline()
            }
            ViewParts.MainLyStatus -> {
                lp.width = mGetWidthMainLyStatus()
                lp.height = mGetHeightMainLyStatus()
            }
            ViewParts.MainLyStatusTitle -> {
                lp.width = mGetWidthMainLyStatusTitle()
                lp.height = mGetHeightMainLyStatusTitle()
            }
            ViewParts.MainLyStatusText -> {
                lp.width = mGetWidthMainLyStatusText()
                lp.height = mGetHeightMainLyStatusText()
            }
            ViewParts.MainLyFriend -> {
                lp.width = mGetWidthMainLyFriend()
                lp.height = mGetHeightMainLyFriend()
            }
            ViewParts.MainRecyFriend -> {
                lp.width = mGetWidthMainRecyFriend()
                lp.height = mGetHeightMainRecyFriend()
            }
            ViewParts.MainRecyFriendView -> {
                lp.width = mGetWidthMainRecyFriendView()
                lp.height = mGetHeightMainRecyFriendView()
            }
            ViewParts.MainRecyFriendTxtName -> {
                lp.width = mGetWidthMainRecyFriendTxtName()
                lp.height = mGetHeightMainRecyFriendTxtName()
            }
            ViewParts.MainRecyFriendTxtStatus -> {
                lp.width = mGetWidthMainRecyFriendTxtStatus()
                lp.height = mGetHeightMainRecyFriendTxtStatus()
            }
            ViewParts.ComMainTxtTt -> {
                lp.width = mGetWidthComMainTextTitle()
                lp.height = mGetHeightComMainTextTitle()
            }
            // The text beside the title takes the title's height (1920 / 20 = 96); widths are 3/10
            // and 3/5 of the display, 324 + 648 = 972.
            ViewParts.ComMainTxtTx -> {
                lp.width = mGetWidthComMainTextText()
                lp.height = mGetHeightComMainTextTitle()
            }
            ViewParts.ComMainProfileView -> {
                lp.width = mGetWidthComMainProfileView()
                lp.height = mGetHeightComMainProfileView()
            }
            ViewParts.ComMainProfileTitle -> {
                lp.width = mGetWidthComMainProfileTitle()
                lp.height = mGetHeightComMainProfileTitle()
            }
            // The message text shares the profile text height but uses a wider width that also
            // spans the profile button.
            ViewParts.ComMainProfileTextMsg -> {
                lp.width = mGetWidthComMainProfileTextMsg()
                lp.height = mGetHeightComMainProfileText()
            }
            ViewParts.ComMainProfileText -> {
                lp.width = mGetWidthComMainProfileText()
                lp.height = mGetHeightComMainProfileText()
            }
            ViewParts.ComMainProfileButton -> {
                lp.width = mGetWidthComMainProfileButton()
                lp.height = mGetHeightComMainProfileButton()
            }
            ViewParts.ComMainButton -> {
                lp.width = mGetWidthComMainButton()
                lp.height = mGetHeightComMainButton()
            }
            ViewParts.ComMainFragment -> {
                lp.width = mGetWidthComMainFragment()
                lp.height = mGetHeightComMainFragment()
            }
            ViewParts.ComMainLstIcon -> {
                lp.width = mGetWidthComMainListIcon()
                lp.height = mGetHeightComMainListIcon()
            }
            ViewParts.ComMainLstText -> {
                lp.width = mGetWidthComMainListText()
                lp.height = mGetHeightComMainListText()
            }
            ViewParts.ComDetailPPImgView -> {
                lp.width = mGetWidthComDetailPPImageView()
                lp.height = mGetHeightComDetailPPImageView()
            }
            ViewParts.ComDetailPPBtn -> {
                lp.width = mGetWidthComDetailPPButton()
                lp.height = mGetHeightComDetailPPButton()
            }
            ViewParts.ComLyProfileView -> {
                lp.width = mGetWidthComLyProfileView()
                lp.height = mGetHeightComLyProfileView()
            }
            ViewParts.ComLyProfileText -> {
                lp.width = mGetWidthComLyProfileText()
                lp.height = mGetHeightComLyProfileText()
            }
            ViewParts.ComLyChatList -> {
                lp.width =mGetWidthComLyChatList()
                lp.height = mGetHeightComLyChatList()
            }
            // The spacer takes the icon view's height, so the icon row keeps one height across
            // spacer and icon.
            ViewParts.ComLyChatIconSpace -> {
                lp.width = mGetWidthComLyIconChatSpace()
                lp.height = mGetHeightComLyIconChatView()
            }
            ViewParts.ComLyChatIconView -> {
                lp.width =mGetWidthComLyIconChatView()
                lp.height = mGetHeightComLyIconChatView()
            }
            ViewParts.ComLyChatIconText -> {
                lp.width = mGetWidthComLyIconChatText()
                lp.height = mGetHeightComLyIconChatText()
            }
            ViewParts.ComLyChatText -> {
                lp.width = mGetWidthComLyChatText()
                lp.height = mGetHeightComLyChatText()
            }
            ViewParts.PPFriendTopTitle -> {
                lp.width = mGetWidthPPFriendTopTitle()
                lp.height = mGetHeightPPFriendTopTitle()
            }
            ViewParts.PPFriendView -> {
                lp.width = mGetWidthPPFriendView()
                lp.height = mGetHeightPPFriendView()
            }
            ViewParts.PPFriendTxtTitle -> {
                lp.width = mGetWidthPPFriendTxtTitle()
                lp.height = mGetHeightPPFriendTxtTitle()
            }
            ViewParts.PPFriendTxtText -> {
                lp.width = mGetWidthPPFriendTxtText()
                lp.height = mGetHeightPPFriendTxtText()
            }
            ViewParts.ListLyTitle -> {
                lp.width = mGetWidthListLyTitle()
                lp.height = mGetHeightListLyTitle()
            }
            ViewParts.ListTxtInfo -> {
                lp.width = mGetWidthListTxtInfo()
                lp.height = mGetHeightListTxtInfo()
            }
            ViewParts.ListTxtNum -> {
                lp.width =mGetWidthListTextNum()
                lp.height = mGetHeightListTextNum()
            }
            ViewParts.ListRecy -> {
                lp.width = mGetWidthListRecy()
                lp.height =mGetHeightListRecy()
            }
            ViewParts.ListRecyView -> {
                lp.width = mGetWidthListRecyView()
                lp.height = mGetHeightListRecyView()
            }
            ViewParts.ListRecyTitle -> {
                lp.width = mGetWidthListRecyTitle()
                lp.height = mGetHeightListRecyTitle()
            }
            ViewParts.ListRecyText -> {
                lp.width = mGetWidthListRecyText()
                lp.height = mGetHeightListRecyText()
            }
            ViewParts.ListRecyTitleTime -> {
                lp.width = mGetWidthListRecyTitleTime()
                lp.height = mGetHeightListRecyTitleTime()
            }
            ViewParts.ListRecyTextTime -> {
                lp.width = mGetWidthListRecyTextTime()
                lp.height = mGetHeightListRecyTextTime()
            }
            ViewParts.ListRecyBtn -> {
                lp.width = mGetWidthListRecyButton()
                lp.height = mGetHeightListRecyButton()
            }
            ViewParts.PPProfBtnYobi -> {
                lp.width = mGetWidthPPProfBtnYobi()
                lp.height = mGetHeightPPProfBtnYobi()
            }
            ViewParts.PPProfBtnClose -> {
                lp.width = mGetWidthPPProfBtnClose()
                lp.height = mGetHeightPPProfBtnClose()
            }
            ViewParts.PPProfView -> {
                lp.width = mGetWidthPPProfView()
                lp.height = mGetHeightPPProfView()
            }
            ViewParts.PPProfText -> {
                lp.width = mGetWidthPPProfText()
                lp.height = mGetHeightPPProfText()

            }
            ViewParts.PPProfKisyuTitle -> {
                lp.width = mGetWidthPPProfKisyuTitle()
                lp.height = mGetHeightPPProfKisyuTitle()
            }
            ViewParts.PPProfKisyuText -> {
                lp.width = mGetWidthPPProfKisyuText()
                lp.height = mGetHeightPPProfKisyuText()
            }
            ViewParts.TopViewTxt -> {
                lp.width = mGetWidthTopViewText()
                lp.height = mGetHeightTopViewText()
            }
            ViewParts.TopViewIcon -> {
                lp.width = mGetWidthTopViewIcon()
                lp.height = mGetHeightTopViewIcon()
            }
            ViewParts.TopTxtAppName -> {
                lp.width = mGetWidthTopTextAppName()
                lp.height = mGetHeightTopTextAppName()
            }
            ViewParts.TopTxtAppExplain -> {
                lp.width = mGetWidthTopTextAppExplain()
                lp.height = mGetHeightTopTextAppExplain()
            }
            ViewParts.TopTxtAppVersion -> {
                lp.width = mGetWidthTopTextAppVersion()
                lp.height = mGetHeightTopTextAppVersion()
            }
            ViewParts.TopBtnStart -> {
                lp.width = mGetWidthTopButtonStart()
                lp.height = mGetHeightTopButtonStart()
            }
            ViewParts.FileRecy -> {
                lp.width = mGetWidthFileRecy()
                lp.height = mGetHeightFileRecy()
            }
            ViewParts.FileRecyView -> {
                lp.width = mGetWidthFileRecyView()
                lp.height = mGetHeightFileRecyView()
            }
            ViewParts.FileRecyText -> {
                lp.width = mGetWidthFileRecyText()
                lp.height = mGetHeightFileRecyText()
            }
            ViewParts.OnlineLyFriend -> {
                lp.width = mGetWidthOnlineLyFriend()
                lp.height = mGetHeightOnlineLyFriend()
            }
            ViewParts.OnlineLyBtn -> {
                lp.width = mGetWidthOnlineLyBtn()
                lp.height = mGetHeightOnlineLyBtn()
            }
            ViewParts.OnlineRecyFriend -> {
                lp.width = mGetWidthOnlineRecyFriend()
                lp.height = mGetHeightOnlineRecyFriend()
            }
            ViewParts.OnlineRecyFriendView -> {
                lp.width = mGetWidthOnlineRecyFriendView()
                lp.height = mGetHeightOnlineRecyFriendView()
            }
            ViewParts.OnlineRecyFriendTxtName -> {
                lp.width = mGetWidthOnlineRecyFriendTxtName()
                lp.height = mGetHeightOnlineRecyFriendTxtName()
            }
            ViewParts.ModAdsView -> {
                lp.width = mGetWidthModAdsView()
                lp.height = mGetHeightModAdsView()
            }
        }
        // Assigning the params back, rather than only mutating them, makes View.setLayoutParams
        // request a new layout with the new sizes.
        view.layoutParams = lp
    }

    /**
     * Rounds dp times density to the nearest pixel by adding 0.5 before toInt truncates: 10dp at
     * density 2.625 gives 26.25 + 0.5 = 26.75, so 26px. Zero dp gives 0. Density is read from
     * mContext on every call.
     */
    private fun convertDpToPx(dp : Int) : Int{
        var scale : Float

        scale = mContext.resources.getDisplayMetrics().density
        var px : Int = (dp * scale + 0.5).toInt()
        return px
    }

    //
    // 広告表示のView
    //
    fun getHeightAdsView(): Int {
        // Picks one of three ad heights by comparing the pixel display height with 400dp and 720dp
        // converted to pixels. At density 3.0, 1920 is above 1200 and at most 2160, so the result
        // is 50dp = 150px. A height equal to a threshold takes the lower step.
        if(dispHeight <= convertDpToPx(400)) {
            return convertDpToPx(32)
        }
        else if(dispHeight <= convertDpToPx(720)) {
            return convertDpToPx(50)
        }
        else return convertDpToPx(90)
    }


    //
    // ポップアップ等のサイズ
    //
    fun mGetWidthWindowToast(): Int{
        // Popup sizes are fractions of the display unless built from other getters: 1080 * 4 / 5 =
        // 864.
        return dispWidth * 4 / 5
    }

    fun mGetHeightWindowToast(): Int{
        return dispHeight * 2 / 9
    }

    fun mGetWidthWindowProgress(): Int{
        return dispWidth * 9 / 10
    }

    fun mGetHeightWindowProgress(): Int{
        return dispHeight / 8
    }

    fun mGetWidthWindowPerson(): Int{
        // Divides before multiplying, so the width is truncated first: 1079 / 4 * 3 = 807, while
        // 1079 * 3 / 4 would be 809. At 1080 it is 810 + 60 = 870.
        return dispWidth / 4 * 3 + convertDpToPx(20)
    }

    fun mGetHeightWindowPerson(): Int{
        // Adds 19dp and the detail button height (dispHeight / 10) to dispWidth / 4 * 4: at 1080 x
        // 1920, density 3.0, 1080 + 57 + 192 = 1329.
        return dispWidth / 4 * 4 + convertDpToPx(19) + mGetHeightComDetailPPButton()
    }

    fun mGetWidthWindowFriend(): Int{
        return dispWidth * 3 / 4
    }

    fun mGetHeightWindowFriend(): Int{
        // Window width plus a sixth of the height: 810 + 320 = 1130, room for the friend popup's
        // square view (810) plus its top title (160).
        return mGetWidthWindowFriend() + dispHeight / 6
    }


    fun mGetWidthWindowProfile(): Int{
        return dispWidth * 4 / 5
    }

    fun mGetHeightWindowProfile(): Int{
        // Sums the close button height (135), the square profile view (288) and two Kisyu title
        // rows (2 x 160): 743px at 1080 x 1920. Changing any of those getters changes this height.
        return mGetHeightPPProfBtnClose() + mGetHeightPPProfView() + mGetHeightPPProfKisyuTitle() * 2
    }

    fun mGetWidthWindowInvite(): Int{
        // Full display width and 2/3 of the height: 1080 x 1280.
        return dispWidth
    }

    fun mGetHeightWindowInvite(): Int{
        return dispHeight * 2 / 3
    }

    //
    // メインのサイズ調整
    //
    fun mGetWidthMainButtonClose(): Int{
        // The close button is square (height returns this width, 1080 / 8 = 135). The profile
        // popup buttons' heights, the top screen text height and the top icon offset also reuse
        // this value.
        return dispWidth / 8
    }

    fun mGetHeightMainButtonClose(): Int{
        return mGetWidthMainButtonClose()
    }

    fun mGetWidthMainButtonOffline(): Int{
        return dispWidth * 4 / 5
    }

    fun mGetHeightMainButtonOffline(): Int{
        // 1920 * 4 / 27 = 7680 / 27, truncated to 284.
        return dispHeight * 4 / 27
    }

    fun mGetPosStartMainButtonOffline(): Int{
        return dispWidth / 10
    }

    fun mGetWidthMainButtonOnline(): Int{
        // Width, height and start offset of the online button all return the offline button's
        // values, so changing those getters moves both.
        return mGetWidthMainButtonOffline()
    }

    fun mGetHeightMainButtonOnline(): Int{
        return mGetHeightMainButtonOffline()
    }

    fun mGetPosStartMainButtonOnline(): Int{
        return mGetPosStartMainButtonOffline()
    }

    fun mGetWidthMainLyStatus(): Int{
        return dispWidth * 2 / 5
    }

    fun mGetHeightMainLyStatus(): Int{
        return dispHeight / 9
    }

    fun mGetWidthMainLyStatusTitle(): Int{
        return mGetWidthMainLyStatus()
    }

    fun mGetHeightMainLyStatusTitle(): Int{
        // Title and text stack inside the status layout at 1/4 and 3/4 of its height: 1920 / 9 =
        // 213 gives 53 + 159 = 212, one pixel lost to truncation.
        return mGetHeightMainLyStatus() / 4
    }

    fun mGetWidthMainLyStatusText(): Int{
        // Half the status width: 1080 * 2 / 5 = 432, so 216.
        return mGetWidthMainLyStatus() / 2
    }

    fun mGetHeightMainLyStatusText(): Int{
        return mGetHeightMainLyStatus() * 3 / 4
    }

    fun mGetWidthMainLyFriend(): Int{
        return dispWidth * 9 / 10
    }

    fun mGetHeightMainLyFriend(): Int{
        return dispHeight / 5
    }

    fun mGetPosStartMainLyFriend(): Int{
        return dispWidth / 20
    }

    fun mGetWidthMainRecyFriend(): Int{
        return mGetWidthMainLyFriend()
    }

    fun mGetHeightMainRecyFriend(): Int{
        // The list is 3/4 of its layout's height (384 to 288). The cell is 3/4 of the list height
        // on both sides (216 x 216), so it stays square whatever the display width.
        return mGetHeightMainLyFriend() * 3 / 4
    }

    fun mGetWidthMainRecyFriendView(): Int{
        return mGetHeightMainRecyFriend() * 3 / 4
    }

    fun mGetHeightMainRecyFriendView(): Int{
        return mGetHeightMainRecyFriend() * 3 / 4
    }

    fun mGetWidthMainRecyFriendTxtName(): Int{
        return mGetWidthMainRecyFriendView()
    }

    fun mGetHeightMainRecyFriendTxtName(): Int{
        // Name and status rows each take 1/4 of the list height: 288 / 4 = 72.
        return mGetHeightMainRecyFriend() / 4
    }

    fun mGetWidthMainRecyFriendTxtStatus(): Int{
        // Half the cell width: 216 / 2 = 108.
        return mGetWidthMainRecyFriendView() / 2
    }

    fun mGetHeightMainRecyFriendTxtStatus(): Int{
        return mGetHeightMainRecyFriend() / 4
    }

    fun mGetWidthComMainTextTitle(): Int{
        return dispWidth * 3 / 10
    }

    fun mGetHeightComMainTextTitle(): Int{
        return dispHeight / 20
    }

    fun mGetWidthComMainTextText(): Int{
        return dispWidth * 3 / 5
    }

    fun mGetWidthComMainProfileView(): Int{
        return dispWidth / 6
    }

    fun mGetHeightComMainProfileView(): Int{
        return mGetWidthComMainProfileView()
    }

    fun mGetWidthComMainProfileTitle(): Int{
        // One base width, 29/60 of the display minus 10dp, is split 5/12 for the title and 7/12
        // for the text: at 1080, 522 - 30 = 492 gives 205 and 287. The base turns negative if
        // 29/60 of the width is under 10dp.
        return (dispWidth * 29 / 60 - convertDpToPx(10))  * 5 / 12
    }

    fun mGetHeightComMainProfileTitle(): Int{
        return mGetWidthComMainProfileView() / 2
    }

    fun mGetWidthComMainProfileTextMsg(): Int{
        // Adds the profile button width (1080 / 4 = 270) to the text width: 287 + 270 = 557.
        return (dispWidth * 29 / 60 - convertDpToPx(10))  * 7 / 12 + mGetWidthComMainProfileButton()
    }

    fun mGetWidthComMainProfileText(): Int{
        return (dispWidth * 29 / 60 - convertDpToPx(10))  * 7 / 12
    }

    fun mGetHeightComMainProfileText(): Int{
        return mGetWidthComMainProfileView() / 2
    }

    fun mGetWidthComMainProfileButton(): Int{
        // Tracks mGetWidthComMainButton, so changing that getter resizes both buttons.
        return mGetWidthComMainButton()
    }

    fun mGetHeightComMainProfileButton(): Int{
        return mGetWidthComMainProfileView() / 2
    }

    fun mGetWidthComMainButton(): Int{
        return dispWidth / 4
    }

    fun mGetHeightComMainButton(): Int{
        return dispHeight / 10
    }

    fun mGetWidthComMainFragment(): Int{
        return dispWidth * 9 / 10
    }

    fun mGetHeightComMainFragment(): Int{
        return dispHeight * 3 / 10
    }

    fun mGetPosTopComMainFragment(): Int{
        // Fragment top at 3/5 of height (1152) and start at 1/20 of width (54).
        return dispHeight * 3 / 5
    }

    fun mGetPosStartComMainFragment(): Int{
        return dispWidth / 20
    }

    fun mGetWidthComMainListIcon(): Int{
        // The list icon is square but sized from the display height (1920 / 10 = 192). The text
        // beside it fills the rest of the fragment width: 972 - 192 = 780.
        return dispHeight / 10
    }

    fun mGetHeightComMainListIcon(): Int{
        return dispHeight / 10
    }

    fun mGetWidthComMainListText(): Int{
        return mGetWidthComMainFragment() - mGetWidthComMainListIcon()
    }

    fun mGetHeightComMainListText(): Int{
        return mGetHeightComMainListIcon() / 2
    }

    fun mGetWidthComDetailPPImageView(): Int{
        return dispWidth / 4
    }

    fun mGetHeightComDetailPPImageView(): Int{
        return mGetWidthComDetailPPImageView()
    }

    fun mGetWidthComDetailPPButton(): Int{
        // A third of the person window width: 870 / 3 = 290.
        return mGetWidthWindowPerson() / 3
    }

    fun mGetHeightComDetailPPButton(): Int{
        return dispHeight / 10
    }

    fun mGetWidthComLyProfileView(): Int{
        return dispWidth / 12
    }

    fun mGetHeightComLyProfileView(): Int{
        return mGetWidthComLyProfileView()
    }

    fun mGetWidthComLyProfileText(): Int{
        // 1080 / 4 - 6dp = 270 - 18 = 252.
        return dispWidth / 4 - convertDpToPx(6)
    }

    fun mGetHeightComLyProfileText(): Int{
        return mGetWidthComLyProfileView()
    }

    fun mGetPosTopComMainLayoutProfile(): Int{
        // Profile layout at 1/10 of height (192), Kisyu layout at 3/10 (576), and the three main
        // buttons at 1/2 (960).
        return dispHeight / 10
    }

    fun mGetPosStartComMainLayoutProfile(): Int{
        return dispWidth / 20
    }

    fun mGetPosTopComMainLayoutKisyu(): Int{
        return dispHeight * 3 / 10
    }

    fun mGetPosStartComMainLayoutKisyu(): Int{
        return dispWidth / 20
    }

    fun mGetPosTopComMainButton(): Int{
        return dispHeight  / 2
    }

    fun mGetPosStartComMainButton(): Int{
        // The three buttons are each 1/4 of the width (270). Starts of 54 (list), 405 (file) and
        // 756 (search) end at 324, 675 and 1026, so they sit side by side within 1080.
        return dispWidth * 7 / 10
    }

    fun mGetPosStartComMainButtonList(): Int{
        return dispWidth * 1 / 20
    }

    fun mGetPosStartComMainButtonFile(): Int{
        return dispWidth * 3 / 8
    }

    fun mGetWidthComLyChatList(): Int{
        return dispWidth
    }

    fun mGetHeightComLyChatList(): Int{
        // Four and a half chat text rows. A chat text row is icon view (1080 / 8 = 135) plus icon
        // text (1080 / 12 = 90) = 225, so the list is 225 * 9 / 2 = 1012.
        return mGetHeightComLyChatText() * 9 / 2
    }

    fun mGetWidthComLyIconChatSpace(): Int{
        // 1080 / 16 = 67.5, truncated to 67.
        return dispWidth / 16
    }

    fun mGetWidthComLyIconChatView(): Int{
        return dispWidth / 8
    }

    fun mGetHeightComLyIconChatView(): Int{
        return mGetWidthComLyIconChatView()
    }

    fun mGetWidthComLyIconChatText(): Int{
        return dispWidth / 4
    }

    fun mGetHeightComLyIconChatText(): Int{
        // Reuses the profile view size (dispWidth / 12) rather than a separate value, so changing
        // mGetWidthComLyProfileView also changes the chat text row height.
        return mGetWidthComLyProfileView()
    }

    fun mGetWidthComLyChatText(): Int{
        return dispWidth * 3 / 4
    }

    fun mGetHeightComLyChatText(): Int{
        return mGetHeightComLyIconChatView() + mGetHeightComLyIconChatText()
    }

    fun mGetWidthPPFriendTopTitle(): Int{
        // Friend popup parts derive from the friend window width (810); the text title takes 1/3
        // and the text 2/3, 270 + 540 = 810.
        return mGetWidthWindowFriend()
    }

    fun mGetHeightPPFriendTopTitle(): Int{
        return dispHeight / 12
    }

    fun mGetWidthPPFriendView(): Int{
        return mGetWidthWindowFriend()
    }

    fun mGetHeightPPFriendView(): Int{
        // Square: 810 x 810.
        return mGetWidthPPFriendView()
    }

    fun mGetWidthPPFriendTxtTitle(): Int{
        return mGetWidthWindowFriend() / 3
    }

    fun mGetHeightPPFriendTxtTitle(): Int{
        return dispHeight / 12
    }

    fun mGetWidthPPFriendTxtText(): Int{
        return mGetWidthWindowFriend() * 2 / 3
    }

    fun mGetHeightPPFriendTxtText(): Int{
        return mGetHeightPPFriendTxtTitle()
    }
    //
    // リスト画面のサイズ設計
    //
    fun mGetWidthListLyTitle(): Int{
        return dispWidth
    }

    fun mGetHeightListLyTitle(): Int{
        // The title band is 1/8 of the height (240). The info text starts at 240 and is 1/5 tall
        // (384), ending at 624, before the list starts at 3/8 (720).
        return dispHeight / 8
    }

    fun mGetWidthListTxtInfo(): Int{
        return dispWidth * 9 / 10
    }

    fun mGetHeightListTxtInfo(): Int{
        return dispHeight / 5
    }

    fun mGetPosTopListTxtInfo(): Int{
        return dispHeight / 8
    }

    fun mGetPosStartListTxtInfo(): Int{
        return dispWidth / 20
    }

    fun mGetWidthListTextNum(): Int{
        // 1080 / 5 x 1920 / 16 = 216 x 120.
        return dispWidth / 5
    }

    fun mGetHeightListTextNum(): Int{
        return dispHeight / 16
    }

    fun mGetWidthListRecy(): Int{
        return dispWidth * 9 / 10
    }

    fun mGetHeightListRecy(): Int{
        // Fits three rows of row view plus 10dp, capped at 11/20 of the display height. Portrait
        // 1080 x 1920: (235 + 30) * 3 = 795, under the cap of 1056. Landscape 1920 x 1080: row
        // (1728 - 30) / 4 = 424, (424 + 30) * 3 = 1362, so the cap of 594 is returned.
        var height: Int = (mGetHeightListRecyView() + convertDpToPx(10)) * 3
        val maximum : Int = dispHeight * 11 / 20
        if(height > maximum) height = maximum
        return height
    }

    fun mGetPosTopListRecy(): Int{
        return dispHeight * 3 / 8
    }

    fun mGetPosStartListRecy(): Int{
        return dispWidth / 20
    }

    fun mGetWidthListRecyView(): Int{
        // The row's inner width is the list width minus 10dp. The square view takes 8/32, the
        // title 15/32 and the time column 9/32: at 1080, 942 gives 235 + 441 + 264 = 940, with two
        // pixels lost to truncation.
        return (mGetWidthListRecy() - convertDpToPx(10)) / 4
    }

    fun mGetHeightListRecyView(): Int{
        return mGetWidthListRecyView()
    }

    fun mGetWidthListRecyTitle(): Int{
        return (mGetWidthListRecy() - convertDpToPx(10))  * 15 / 32
    }

    fun mGetHeightListRecyTitle(): Int{
        // Title 1/6 and text 1/3 of the row height (39 and 78); in the time column, 1/3 and 2/3
        // (78 and 156).
        return mGetHeightListRecyView() / 6
    }

    fun mGetWidthListRecyText(): Int{
        return mGetWidthListRecyTitle()
    }

    fun mGetHeightListRecyText(): Int{
        return mGetHeightListRecyView() / 3
    }

    fun mGetWidthListRecyTitleTime(): Int{
        return (mGetWidthListRecy() - convertDpToPx(10))  * 9 / 32
    }

    fun mGetHeightListRecyTitleTime(): Int{
        return mGetHeightListRecyView() / 3
    }

    fun mGetWidthListRecyTextTime(): Int{
        return mGetWidthListRecyTitleTime()
    }

    fun mGetHeightListRecyTextTime(): Int{
        return mGetHeightListRecyView() * 2 / 3
    }

    fun mGetWidthListRecyButton(): Int{
        // The button shares the time column width and the full row height.
        return mGetWidthListRecyTitleTime()
    }

    fun mGetHeightListRecyButton(): Int{
        return mGetHeightListRecyView()
    }

    //
    // プロフィールポップアップのサイズ調整
    //
    fun mGetWidthPPProfBtnYobi(): Int{
        // Fills the profile window width left after the close button and an 8dp gap: 864 - 135 -
        // 24 = 705.
        return mGetWidthWindowProfile() - mGetWidthPPProfBtnClose() - convertDpToPx(8)
    }

    fun mGetHeightPPProfBtnYobi(): Int{
        return mGetWidthMainButtonClose()
    }

    fun mGetWidthPPProfBtnClose(): Int{
        return dispWidth / 8
    }

    fun mGetHeightPPProfBtnClose(): Int{
        return mGetWidthMainButtonClose()
    }

    fun mGetWidthPPProfView(): Int{
        // A square at 1/3 of the window width (288); the text beside it takes 2/3 (576), so the
        // two fill 864. The text height is a quarter of the view: 72.
        return mGetWidthWindowProfile() / 3
    }

    fun mGetHeightPPProfView(): Int{
        return mGetWidthPPProfView()
    }

    fun mGetWidthPPProfText(): Int{
        return mGetWidthWindowProfile() * 2 / 3
    }

    fun mGetHeightPPProfText(): Int{
        return mGetWidthPPProfView() / 4
    }

    fun mGetWidthPPProfKisyuTitle(): Int{
        return mGetWidthWindowProfile() / 3
    }

    fun mGetHeightPPProfKisyuTitle(): Int{
        // Kisyu title and text share this height (1920 / 12 = 160) and split the window width 1/3
        // and 2/3.
        return dispHeight / 12
    }

    fun mGetWidthPPProfKisyuText(): Int{
        return mGetWidthWindowProfile() * 2 / 3
    }

    fun mGetHeightPPProfKisyuText(): Int{
        return mGetHeightPPProfKisyuTitle()
    }

    //
    // 最初の画面表示
    //
    fun mGetWidthTopViewText(): Int{
        // 3/4 width and half the close button height: 810 x 67.
        return dispWidth * 3 / 4
    }

    fun mGetHeightTopViewText(): Int{
        return mGetHeightMainButtonClose() / 2
    }

    fun mGetWidthTopViewIcon(): Int{
        // A square icon at 3/4 width (810 x 810). Its start offset of dispWidth / 8 = 135 centres
        // it (135 + 810 + 135 = 1080); the name, explanation, version and start button share that
        // start and width.
        return dispWidth * 3 / 4
    }

    fun mGetHeightTopViewIcon(): Int{
        return mGetWidthTopViewIcon()
    }

    fun mGetWidthTopTextAppName(): Int{
        return mGetWidthTopViewIcon()
    }

    fun mGetHeightTopTextAppName(): Int{
        return dispHeight / 12
    }

    fun mGetWidthTopTextAppExplain(): Int{
        return mGetWidthTopViewIcon()
    }

    fun mGetHeightTopTextAppExplain(): Int{
        return dispHeight / 12
    }

    fun mGetWidthTopTextAppVersion(): Int{
        return mGetWidthTopViewIcon()
    }

    fun mGetHeightTopTextAppVersion(): Int{
        return dispHeight / 18
    }

    fun  mGetWidthTopButtonStart(): Int{
        return mGetWidthTopViewIcon()
    }

    fun mGetHeightTopButtonStart(): Int{
        return dispHeight / 12
    }

    fun mGetPosTopTopViewIcon(): Int{
        // The icon's top equals the close button height: 135.
        return mGetHeightMainButtonClose()
    }

    fun  mGetPosStartTopViewIcon(): Int{
        return dispWidth / 8
    }

    fun mGetPosTopTopTextAppName(): Int{
        // Only the icon height plus 20dp: 810 + 60 = 870.
        return mGetHeightTopViewIcon() + convertDpToPx(20)
    }

    fun mGetPosStartTopTextAppName(): Int{
        return dispWidth / 8
    }

    fun mGetPosTopTopTextAppExplain(): Int{
        // A fixed 3/8 of the height (720), independent of the icon size.
        return dispHeight * 3 / 8
    }

    fun mGetPosStartTopTextAppExplain(): Int{
        return dispWidth / 8
    }

    fun mGetPosBottomTopTextAppVersion(): Int{
        // Bottom offsets stack upward from the ad. The version text sits 10dp above the ad (150 +
        // 30 = 180), and the start button 10dp above the version text (180 + 106 + 30 = 316).
        // Changing getHeightAdsView moves both.
        return getHeightAdsView() + convertDpToPx(10)
    }

    fun mGetPosStartTopTextAppVersion(): Int{
        return dispWidth / 8
    }

    fun mGetPosBottomTopButtonStart(): Int{
        return mGetPosBottomTopTextAppVersion() + mGetHeightTopTextAppVersion() + convertDpToPx(10)
    }

    fun mGetPosStartTopButtonStart(): Int{
        return dispWidth / 8
    }

    //
    // ファイルの表示
    //
    fun mGetWidthFileRecy(): Int{
        return dispWidth * 9 / 10
    }

    fun mGetHeightFileRecy(): Int{
        // 3/4 of the height minus 10dp: 1440 - 30 = 1410, starting at 1/8 of the height (240).
        return dispHeight * 3 / 4 - convertDpToPx(10)
    }

    fun mGetPosTopFileRecy(): Int{
        return dispHeight / 8
    }

    fun mGetPosStartFileRecy(): Int{
        return dispWidth / 20
    }

    fun mGetWidthFileRecyView(): Int{
        // The row view is 1/3 of the list width and half as tall (324 x 162). The text beside it
        // is 2/3 wide and half the row view's height (648 x 81).
        return mGetWidthFileRecy() / 3
    }

    fun mGetHeightFileRecyView(): Int{
        return mGetWidthFileRecyView() / 2
    }

    fun mGetWidthFileRecyText(): Int{
        return mGetWidthFileRecy() * 2 / 3
    }

    fun mGetHeightFileRecyText(): Int{
        return mGetHeightFileRecyView() / 2
    }

    //
    // オンラインのフレンドリスト
    //
    fun mGetWidthOnlineLyFriend(): Int{
        return dispWidth * 4 / 5
    }

    fun mGetHeightOnlineLyFriend(): Int{
        // 1920 * 4 / 25 = 307. The button beside it is 1/5 of the width at the same height, so 864
        // + 216 = 1080.
        return dispHeight * 4 / 25
    }

    fun mGetWidthOnlineLyBtn(): Int{
        return dispWidth / 5
    }

    fun mGetHeightOnlineLyBtn(): Int{
        return mGetHeightOnlineLyFriend()
    }

    fun mGetWidthOnlineRecyFriend(): Int{
        return mGetWidthOnlineLyFriend()
    }

    fun mGetHeightOnlineRecyFriend(): Int{
        // The list is 3/4 of the layout height (230). The cell is 3/4 of that (172), with width
        // returning height so it stays square. The name row is 1/4 of the list height (57).
        return mGetHeightOnlineLyFriend() * 3 / 4
    }

    fun mGetWidthOnlineRecyFriendView(): Int{
        return mGetHeightOnlineRecyFriendView()
    }

    fun mGetHeightOnlineRecyFriendView(): Int{
        return mGetHeightOnlineRecyFriend() * 3 / 4
    }

    fun mGetWidthOnlineRecyFriendTxtName(): Int{
        return mGetWidthOnlineRecyFriendView()
    }

    fun mGetHeightOnlineRecyFriendTxtName(): Int{
        return mGetHeightOnlineRecyFriend() / 4
    }

    //
    // 広告表示のサイズ
    //
    fun mGetWidthModAdsView(): Int{
        // Full display width; the height comes from getHeightAdsView, so the ad view follows the
        // same three-step rule.
        return dispWidth
    }

    fun mGetHeightModAdsView(): Int{
        return getHeightAdsView()
    }

    fun mGetWidthList(): Int{
        // The same 9/10 of the width (972) as the list and file RecyclerView widths.
        return dispWidth * 9 / 10
    }

}
