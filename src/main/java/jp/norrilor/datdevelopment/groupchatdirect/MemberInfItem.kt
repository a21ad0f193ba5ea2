/*
 * Mutable holder of one member's fields, all set through the constructor and freely reassignable.
 */
package jp.norrilor.datdevelopment.groupchatdirect

class MemberInfItem(var memberID: Int, var iconno: Int, var name: String, var message: String,
                    var adrsID: String, var tokenID: String, var online: Int) {

}
