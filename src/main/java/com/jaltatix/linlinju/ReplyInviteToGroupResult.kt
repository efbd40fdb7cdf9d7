/*
 * Holds the outcome of a reply to a group invite as a Runnable, so it can be run later, typically
 * on another thread, and passed unchanged to the activity's static answer method together with its
 * msgId.
 */
package com.jaltatix.linlinju

// Runnable that hands its captured values on to MainActivity.answerReplyInviteToGroup.
class ReplyInviteToGroupResult(val code: Short, val groupId: Long,
                               val inviteId: Long, val mode: Byte,
                               val memberPhone: String, val memberName: String,
                               val memberAvatar: String, val memberLevel: Short,
                               val memberRemarkName: String, val gender: Byte,
                               val area: String, val signature: String,
                               val activity: MainActivity, val msgId: Short) : Runnable {
    /**
     * Adds no logic, so a non-zero code reaches answerReplyInviteToGroup exactly as captured.
     */
    override fun run() {
        // Arguments go in constructor order. Many share a type, so swapping two Strings or Longs
        // still compiles but hands answerReplyInviteToGroup the wrong values.
        MainActivity.answerReplyInviteToGroup(code, groupId, inviteId, mode, memberPhone, memberName, memberAvatar, memberLevel, memberRemarkName, gender, area, signature, activity, msgId)
    }
}
