/*
 * Captures one reply-to-add-contact event as a Runnable that the activity's static sender later
 * receives unchanged. The captured MainActivity is passed as the last argument, so the handler
 * works on the activity that created this event.
 */
package com.jaltatix.linlinju

// Runnable that hands its captured values on to MainActivity.sendReplyAddContactEvent.
class ReplyAddContactEvent(val messageId: Long, val messageTime: Int,
                           val fromUserId: Long, val applyId: Long, val mode: Byte,
                           val replyPhone: String, val replyName: String,
                           val replyAvatar: String, val replyRemarkName: String,
                           val gender: Byte, val area: String,
                           val signature: String, val activity: MainActivity) : Runnable {
    /**
     * Has no logic of its own, so anything that changes how the event is sent belongs in
     * sendReplyAddContactEvent.
     */
    override fun run() {
        // Values are vals, so every run passes the same captured set; activity stays reachable as
        // long as this Runnable is held.
        MainActivity.sendReplyAddContactEvent(messageId, messageTime, fromUserId, applyId, mode, replyPhone, replyName, replyAvatar, replyRemarkName, gender, area, signature, activity)
    }
}
