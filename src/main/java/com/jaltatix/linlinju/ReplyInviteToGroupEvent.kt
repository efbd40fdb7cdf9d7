/*
 * Packages one reply-to-group-invite event, including the inviteId where the add-to-group event
 * carries a memberId, as a Runnable. Its run later hands the values to the activity's static
 * sender with no change or check.
 */
package com.jaltatix.linlinju

// Runnable that hands its captured values on to MainActivity.sendReplyInviteToGroupEvent.
class ReplyInviteToGroupEvent(val messageId: Long, val messageTime: Int,
                              val fromUserId: Long, val groupId: Long, val inviteId: Long,
                              val mode: Byte, val memberPhone: String,
                              val memberName: String, val memberAvatar: String, val memberLevel: Short,
                              val memberRemarkName: String, val gender: Byte,
                              val area: String, val signature: String,
                              val activity: MainActivity) : Runnable {
    /**
     * Has no logic of its own, so any filtering or thread handling belongs in the caller or in
     * sendReplyInviteToGroupEvent.
     */
    override fun run() {
        // Same parameters as ReplyAddToGroupEvent; this class alone decides that
        // sendReplyInviteToGroupEvent is called. Argument order must track its signature, as
        // same-typed swaps still compile.
        MainActivity.sendReplyInviteToGroupEvent(messageId, messageTime, fromUserId, groupId, inviteId, mode, memberPhone, memberName, memberAvatar, memberLevel, memberRemarkName, gender, area, signature, activity)
    }
}
