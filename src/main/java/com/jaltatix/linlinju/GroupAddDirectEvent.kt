/*
 * Carries one group-add-direct event's fields as a Runnable, so the event can be handed to any
 * code that runs Runnables, such as runOnUiThread, and later delivered unchanged to the activity's
 * static handler. It keeps a strong reference to the MainActivity it was given.
 */
package com.jaltatix.linlinju

// Runnable that hands its captured values on to MainActivity.sendGroupAddDirectEvent.
class GroupAddDirectEvent(val messageId: Long, val messageTime: Int,
                          val fromUserId: Long, val groupId: Long, val memberId: Long,
                          val memberPhone: String, val memberName: String,
                          val memberAvatar: String, val memberLevel: Short, val remarkName: String,
                          val property: Int, val gender: Byte,
                          val area: String, val signature: String,
                          val activity: MainActivity) : Runnable {
    /**
     * Does no work of its own: the static handler runs on whichever thread executes this Runnable.
     */
    override fun run() {
        // Two Ints are forwarded: messageTime second and property after remarkName. Swapping them,
        // or any same-typed pair, compiles but gives sendGroupAddDirectEvent wrong values.
        MainActivity.sendGroupAddDirectEvent(messageId, messageTime, fromUserId, groupId, memberId, memberPhone, memberName, memberAvatar, memberLevel, remarkName, property, gender, area, signature, activity)
    }
}
