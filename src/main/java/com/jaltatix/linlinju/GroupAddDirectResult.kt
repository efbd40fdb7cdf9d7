/*
 * Holds the reply to a group-add-direct request as a Runnable, so the reply can be posted to
 * another thread and then passed to the activity's static answer method. msgId is captured with
 * the other fields, and the answer method receives it last.
 */
package com.jaltatix.linlinju

// Runnable that hands its captured values on to MainActivity.answerGroupAddDirect.
class GroupAddDirectResult(val code: Short, val groupId: Long,
                           val operatorId: Long, val memberId: Long,
                           val memberPhone: String, val memberName: String,
                           val memberAvatar: String, val memberLevel: Short,
                           val remarkName: String, val property: Int,
                           val gender: Byte, val area: String,
                           val signature: String, val activity: MainActivity,
                           val msgId: Short) : Runnable {
    /**
     * Forwards only; any thread choice or error handling belongs to the code that runs the
     * Runnable and to answerGroupAddDirect.
     */
    override fun run() {
        // Order follows the constructor: property and gender come between remarkName and area.
        // Reordering same-typed values still compiles but passes answerGroupAddDirect the wrong
        // data.
        MainActivity.answerGroupAddDirect(code, groupId, operatorId, memberId, memberPhone, memberName, memberAvatar, memberLevel, remarkName, property, gender, area, signature, activity, msgId)
    }
}
