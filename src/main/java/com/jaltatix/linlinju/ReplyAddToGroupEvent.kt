/*
 * Packages one reply-to-add-to-group event as a Runnable whose run passes the captured fields to
 * the activity's static sender. Nothing is computed here; the class exists so the event can be
 * handed across threads with all its values fixed at construction.
 */
package com.jaltatix.linlinju

// Runnable that hands its captured values on to MainActivity.sendReplyAddToGroupEvent.
class ReplyAddToGroupEvent(val messageId: Long, val messageTime: Int,
                           val fromUserId: Long, val groupId: Long, val memberId: Long,
                           val mode: Byte, val memberPhone: String,
                           val memberName: String, val memberAvatar: String, val memberLevel: Short,
                           val memberRemarkName: String, val gender: Byte,
                           val area: String, val signature: String,
                           val activity: MainActivity) : Runnable {
    /**
     * Forwards only. The thread that runs this Runnable is the thread the handler runs on.
     */
    override fun run() {
        // Constructor matches ReplyInviteToGroupEvent exactly; only the target differs, so choosing
        // the wrong class compiles but runs sendReplyInviteToGroupEvent instead of
        // sendReplyAddToGroupEvent with these values.
        MainActivity.sendReplyAddToGroupEvent(messageId, messageTime, fromUserId, groupId, memberId, mode, memberPhone, memberName, memberAvatar, memberLevel, memberRemarkName, gender, area, signature, activity)
    }
}
