/*
 * Holds one friend's data for both adapters: icon_no picks the drawable, match_time the row color
 * and time text, friend_lock the lock image, and friend_name and friend_msg the shown text.
 */
package jp.norrilor.datdevelopment.groupchatdirect

class FriendListItem(
                       var dvs_adrs: String,            // 相手端末アドレス
                       var icon_no: Int,                // アイコン番号
                       var friend_name: String,         // 相手のログイン名
                       var friend_msg: String,          // 最後のメッセージ
                       val adrsID: String,              /* アドレス数字(ID) */
                       var memberID: Int,               /* 相手メンバーID */
                       var online: Int,                 /* 相手ステータス(0:オフライン 1:オンライン) */
                       var match_time: Int,             /* コミュニケーション時間 */
                       var friend_lock: Int             /* ロック状態 */
)
