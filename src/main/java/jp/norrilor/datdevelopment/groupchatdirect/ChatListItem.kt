/*
 * Immutable chat row holding sender number, icon number, name, text and file index.
 */
package jp.norrilor.datdevelopment.groupchatdirect

class ChatListItem (childno : Int, icon_no : Int, talk_name : String, talk_text : String, file_index : Int) {
    val childno = childno
    val icon_no = icon_no
    val talk_name = talk_name
    val talk_text = talk_text
    val file_index = file_index
}
