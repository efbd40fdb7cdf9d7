/*
 * Drives the app's profile, contact and group methods with two or three signed-in users and checks
 * each step twice: the reply the caller gets and the event the other user receives. Each test runs
 * a fixed sequence in which later steps rely on state that earlier ones leave behind, such as a
 * contact made, a group joined, or a member blacklisted, muted or made master, so the steps can't
 * be reordered freely. Reply fields are compared as exact boxed types, Short for codes and Byte
 * for modes, so a change of wire type fails an assertion even when the number is the same.
 */
package com.jaltatix.linlinju

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** Profile, contacts and groups: each reply, and the other side's event. */
class SocialTest : AppTest() {
    @Test
    fun profileChangesReachContactsAndGroupMembers() {
        val a = signedIn()
        val b = signedIn()
        // The direct add makes b a contact of a, so b is expected to receive the modify events of
        // the profile changes below.
        assertOk(a.ask("applyContactAddDirect", "contactId" to "${b.userId}", "reason" to "hi", "remarkName" to "Bee"))
        // The shared group also makes b expect a groupMemberModify event for each change, carrying
        // this group's id as a Long.
        val groupId = a.groupWith(b).toLong()
        // Each triple is the method, its argument key and the value; the reply must echo the value
        // under the same key.
        for ((method, key, value) in listOf(
            Triple("modifyUserName", "name", "Ann"),
            Triple("modifyUserAvatar", "avatar", "a.png"),
            Triple("modifyUserGender", "gender", "1"),
            Triple("modifyUserArea", "area", "Here"),
            Triple("modifyUserSignature", "signature", "Hi all"))) {
            val reply = a.ask(method, key to value)
            assertOk(reply)
            // toString lets values that may come back as numbers, such as gender, compare with the
            // string they were sent as.
            assertEquals(value, reply[key].toString())
            // Event names derive from the method: modifyUserName gives UserName, so b expects
            // modifyUserName and then, with User removed, groupMemberModifyName.
            val event = method.removePrefix("modify")
            assertEquals(value, b.event("modify$event")[key].toString())
            val member = b.event("groupMemberModify${event.removePrefix("User")}")
            assertEquals(listOf(a.userId, groupId, value), listOf(member["fromUserId"], member["groupId"], member[key].toString()))
        }
        // The reply is compared as a whole map, so an extra key fails the test; method must come
        // back as a Short and mode as a Byte.
        assertEquals(mapOf("code" to 0.toShort(), "method" to 2.toShort(), "mode" to 1.toByte()),
            a.ask("modifyUserPropertyBit", "method" to "2", "mode" to "1"))
        val pwd = a.ask("modifyUserPwd", "pwd" to "new")
        assertOk(pwd)
        // A second app that never saw the change signs in with the new plain password, which shows
        // the server accepts it and not only a's session.
        val again = start()
        assertOk(again.apply { call("setServiceAddr", "ip" to "localhost", "port" to "9000") }
            .apply { call("setAccountAndPwd", "account" to a.phone, "pwd" to "new") }.ask("login"))
        // The stored pwd must equal the string the modifyUserPwd reply gave, which need not be the
        // plain text "new" that was sent.
        assertEquals(pwd["pwd"], JSONObject(again.ask("getUserData")["data"] as String).getString("pwd"))
    }

    @Test
    fun contactsRepliesAndTheOtherSidesEvents() {
        val a = signedIn()
        val b = signedIn()
        // Unlike the direct add, applyContactAdd sends a request that b must answer before either
        // side counts as a contact.
        val apply = a.ask("applyContactAdd", "contactId" to "${b.userId}", "applyReason" to "hello", "remarkName" to "B")
        assertOk(apply)
        assertEquals(listOf(a.userId, a.phone, "hello"), b.event("applyAddContact").let { listOf(it["fromUserId"], it["applyPhone"], it["applyReason"]) })
        // b accepts with ok 1, and its reply names a as the new contact under the remark that b
        // chose.
        val reply = b.ask("replyContactAdd", "contactId" to "${a.userId}", "ok" to "1", "replyRemarkName" to "A")
        assertEquals(listOf(0.toShort(), a.userId, a.phone, "A"), listOf(reply["code"], reply["contactId"], reply["contactPhone"], reply["remarkName"]))
        val replied = a.event("replyAddContact")
        // The applyId in a's event must be the messageId of a's own apply reply, which ties the
        // answer to its request.
        assertEquals(listOf(b.userId, apply["messageId"], b.phone, "B"),
            listOf(replied["fromUserId"], replied["applyId"], replied["replyPhone"], replied["replyRemarkName"]))
        assertEquals(mapOf("code" to 0.toShort(), "contactId" to b.userId, "remarkName" to "Bea"),
            a.ask("modifyContactRemarkName", "contactId" to "${b.userId}", "remarkName" to "Bea"))
        // modifyContact takes its change as JSON that names the contact and the new remark.
        assertOk(a.ask("modifyContact", "method" to "1", "json" to """{"contactId":${b.userId},"remarkName":"Bee"}"""))
        val subscribed = a.ask("subscribe", "userId" to "${b.userId}")
        assertEquals(listOf(0.toShort(), b.userId, b.phone), listOf(subscribed["code"], subscribed["subId"], subscribed["subPhone"]))
        assertOk(a.ask("removeSubscribe", "userId" to "${b.userId}"))
        // After a blacklists b, b is told through setUserBlack, and b's message to a must be
        // refused with code 6.
        assertEquals(mapOf("code" to 0.toShort(), "blackId" to b.userId), a.ask("addBlack", "contactId" to "${b.userId}"))
        assertEquals(a.userId, b.event("setUserBlack")["fromUserId"])
        assertEquals(6, code(b.ask("sendMessageToUser", "toUserId" to "${a.userId}", "contentType" to 1, "content" to "x", "fromGroupId" to "0")))
        assertOk(a.ask("removeBlack", "contactId" to "${b.userId}"))
        assertEquals(mapOf("code" to 0.toShort(), "contactId" to b.userId), a.ask("removeContact", "contactId" to "${b.userId}"))
        // The event b gets carries b's own id as contactId, the entry removed from a's list.
        assertEquals(b.userId, b.event("removeContact")["contactId"])
        // A second direct add after the removal must succeed and report the new remark B2.
        val direct = a.ask("applyContactAddDirect", "contactId" to "${b.userId}", "reason" to "again", "remarkName" to "B2")
        assertEquals(listOf(0.toShort(), b.phone, "B2"), listOf(direct["code"], direct["contactPhone"], direct["remarkName"]))
        assertEquals(a.phone, b.event("applyContactAddDirect")["contactPhone"])
        // The direct add made no application, so with nothing pending from a, b's reply is refused
        // with code 5.
        assertEquals(5, code(b.ask("replyContactAdd", "contactId" to "${a.userId}", "ok" to "1")))
    }

    @Test
    fun groupRepliesAndTheMembersEvents() {
        val a = signedIn()
        val b = signedIn()
        val c = signedIn()
        // label goes in as the string "2" and must come back as the Short 2.
        val created = a.ask("createGroup", "name" to "club", "label" to "2", "extra" to "{}")
        assertEquals(listOf(0.toShort(), "club", a.userId, 2.toShort()), listOf(created["code"], created["groupName"], created["masterUserId"], created["label"]))
        val g = "${created["groupId"]}"
        val data = JSONObject(a.ask("getGroupData", "groupId" to g)["data"] as String)
        // A new group has its creator as master and as its only member.
        assertEquals(listOf("club", a.userId, 1), listOf(data.getString("name"), data.getLong("masterId"), data.getJSONArray("members").length()))

        assertOk(b.ask("applyAddToGroup", "groupId" to g))
        assertEquals(b.phone, a.event("applyAddToGroup")["applyPhone"])
        // For a group application, applyId is the applicant's user id, not the message id of the
        // application.
        val accepted = a.ask("replyAddToGroup", "groupId" to g, "applyId" to "${b.userId}", "ok" to "1")
        assertEquals(listOf(0.toShort(), b.userId, 1.toByte(), b.phone), listOf(accepted["code"], accepted["askId"], accepted["mode"], accepted["memberPhone"]))
        val joined = b.event("replyAddToGroup")
        assertEquals(listOf(a.userId, b.userId, b.phone), listOf(joined["fromUserId"], joined["memberId"], joined["memberPhone"]))

        // b, now a member, invites c; c answers naming b as the inviter, and b receives that
        // answer as an event.
        assertOk(b.ask("inviteToGroup", "groupId" to g, "userId" to "${c.userId}"))
        assertEquals(listOf(b.userId, "club"), c.event("inviteToGroup").let { listOf(it["fromUserId"], it["groupName"]) })
        val answered = c.ask("replyInviteToGroup", "groupId" to g, "userId" to "${b.userId}", "ok" to "1")
        assertEquals(listOf(0.toShort(), b.userId, c.phone), listOf(answered["code"], answered["inviteId"], answered["memberPhone"]))
        assertEquals(c.phone, b.event("replyInviteToGroup")["memberPhone"])
        // a removes c so that b can add c back directly on the next step.
        assertOk(a.ask("removeMemberFromGroup", "groupId" to g, "userId" to "${c.userId}"))
        assertEquals(c.userId, c.event("removeMemberFromGroup")["memberId"])
        val added = b.ask("groupAddDirect", "groupId" to g, "userId" to "${c.userId}")
        assertEquals(listOf(0.toShort(), b.userId, c.userId, c.phone), listOf(added["code"], added["operatorId"], added["memberId"], added["memberPhone"]))
        assertEquals(c.phone, c.event("groupAddDirect")["memberPhone"])
        // c leaves by itself, and b, still a member, is told.
        assertOk(c.ask("removeSelfFromGroup", "groupId" to g))
        assertEquals(c.userId, b.event("removeSelfFromGroup")["fromUserId"])
        assertOk(b.ask("inviteToGroup", "groupId" to g, "userId" to "${c.userId}"))
        // The master a agrees to b's second invitation of c; only the ok reply is checked.
        assertOk(a.ask("agreeMemberInviteToGroup", "groupId" to g, "inviteeId" to "${c.userId}"))

        // Each group setting is changed by the master a, echoed in a's reply and pushed to b;
        // property goes in as "5" and is compared as text.
        for ((method, key, value) in listOf(
            Triple("modifyGroupName", "name", "club2"), Triple("modifyGroupPlacard", "placard", "rules"),
            Triple("modifyGroupIntroduction", "introduction", "about"), Triple("modifyGroupTheme", "theme", "dark"),
            Triple("modifyGroupAvatar", "avatar", "g.png"), Triple("modifyGroupProperty", "property", "5"))) {
            assertEquals(value, a.ask(method, "groupId" to g, key to value)[key].toString())
            assertEquals(value, b.event(method)[key].toString())
        }
        // b sets its own remark name in the group, and a receives it as
        // modifyGroupMemberRemarkName.
        assertEquals("Bee", b.ask("modifyGroupRemarkName", "groupId" to g, "remarkName" to "Bee")["remarkName"])
        assertEquals("Bee", a.event("modifyGroupMemberRemarkName")["remarkName"])
        // level goes in as "3" and must come back as a Short.
        assertEquals(3.toShort(), a.ask("modifyGroupMemberLevel", "groupId" to g, "memberId" to "${b.userId}", "level" to "3")["level"])
        assertEquals(b.userId, b.event("modifyGroupMemberLevel")["memberId"])
        assertOk(a.ask("modifyGroupPropertyBit", "groupId" to g, "method" to "1", "mode" to "1"))
        assertEquals(1.toShort(), b.event("modifyGroupPropertyBit")["method"])
        // modifyGroup takes JSON that names the fields to change; the reply echoes that JSON, and
        // b's group data must then show the new name.
        assertEquals("""{"name":"club3"}""", a.ask("modifyGroup", "groupId" to g, "method" to "1", "json" to """{"name":"club3"}""")["json"])
        assertEquals("club3", JSONObject(b.ask("getGroupData", "groupId" to g)["data"] as String).getString("name"))
        assertEquals("""{"name":"club3"}""", b.event("modifyGroup")["json"])
        assertOk(a.ask("setGroupMute", "groupId" to g, "mode" to "1"))
        assertEquals(1.toByte(), b.event("setGroupMute")["mode"])
        // With the whole group muted, b, who is not the master, has a group message refused with
        // code 7.
        assertEquals(7, code(b.ask("sendMessageToGroup", "toGroupId" to g, "contentType" to 1, "content" to "x")))
        assertOk(a.ask("setGroupMemberMute", "groupId" to g, "memberId" to "${c.userId}", "mode" to "1"))
        assertEquals(c.userId, c.event("setGroupMemberMute")["memberId"])
        // b is not master yet, so renaming is refused with code 4; only after the master moves to
        // b on the next step can b disband the group.
        assertEquals(4, code(b.ask("modifyGroupName", "groupId" to g, "name" to "mine")))
        assertOk(a.ask("modifyGroupMaster", "groupId" to g, "masterId" to "${b.userId}"))
        // c, still a member, learns of the new master, whose id arrives as memberId.
        assertEquals(b.userId, c.event("modifyGroupMaster")["memberId"])
        // The reply gives the group id as a Long, although it was sent as a string.
        assertEquals(mapOf("code" to 0.toShort(), "groupId" to g.toLong()), b.ask("disbandGroup", "groupId" to g))
        assertEquals(g.toLong(), a.event("disbandGroup")["groupId"])
        // Once the group is disbanded, asking for its data is refused with code 1.
        assertEquals(1, code(a.ask("getGroupData", "groupId" to g)))
    }

    @Test
    fun groupDataThatNobodyAskedForArrivesAsAnEvent() {
        val app = signedIn()
        // The handler is called directly with message id 999, which no request used, so the data
        // must come out as a groupData event instead of a reply.
        app.activity.handleGetGroupData(999, 0, """{"groupId":1}""")
        assertEquals(mapOf("event" to "groupData", "data" to """{"groupId":1}"""), app.event("groupData"))
    }
}
