/*
 * Holds the outcome of a reply to an add-to-group request as a Runnable. When it runs, the
 * captured code, group, asker, member profile and msgId go to the activity's static answer method
 * unchanged.
 */
package com.jaltatix.linlinju

// Runnable that hands its captured values on to MainActivity.answerReplyAddGroup.
class ReplyAddGroupResult(val code: Short, val groupId: Long,
                          val askId: Long, val mode: Byte,
                          val memberPhone: String, val memberName: String,
                          val memberAvatar: String, val memberLevel: Short,
                          val memberRemarkName: String, val gender: Byte,
                          val area: String, val signature: String,
                          val activity: MainActivity, val msgId: Short) : Runnable {
    /**
     * Runs on whatever thread executes the Runnable; it adds no checks, so a failure code passes
     * through exactly as captured.
     */
    override fun run() {
        // Shares its constructor with ReplyInviteToGroupResult; only the target differs. msgId
        // goes last, after activity, matching the constructor rather than grouping with the other
        // Shorts.
        MainActivity.answerReplyAddGroup(code, groupId, askId, mode, memberPhone, memberName, memberAvatar, memberLevel, memberRemarkName, gender, area, signature, activity, msgId)
    }
}
