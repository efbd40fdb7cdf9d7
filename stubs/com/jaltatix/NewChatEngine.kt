/*
 * Stand-in for com.jaltatix.NewChatEngine, the native (JNI) client library of the chat server, and
 * for that server; neither can be had here. One in-process Server, shared by every NewChatEngine of
 * the process, holds users, contacts, groups, rooms, PTT groups and stored messages; each
 * NewChatEngine is one client session of it. Only the members that MainActivity calls.
 *
 * A request returns a message id (1..32767) or, at once, a negative code when it can't be sent (not
 * logged in). Its answer, and the pushes to the other users that the change concerns, are queued
 * and delivered to MainActivity's callbacks by the engine's UI notify thread, never inside the
 * request. A session dropped by a login elsewhere answers its requests with a time-out.
 */
package com.jaltatix

import android.content.Context
import com.jaltatix.linlinju.MainActivity
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue

class NewChatEngine {
    private lateinit var callback: MainActivity
    private val queue = LinkedBlockingQueue<Runnable>()
    private var notifyThread: Thread? = null
    private var httpThread: ExecutorService? = null
    private var lastMsgId = 0
    private val sessionId = synchronized(Server) { ++Server.lastSessionId }

    private var serviceAddr: String? = null
    private var phone: String? = null
    private var password: String? = null // encrypted, as the server keeps it
    private var verifyCode: String? = null
    private var user: User? = null
    private var dropped = false
    private var localMaxMessageId = 0L

    private var pttAddr: String? = null
    private var pttPort: Short = 0
    private var pttAccount: String? = null
    private var pttOnline = false
    private var pttGroup = 0L
    private var pttPackSeq = 0
    private var roomPackSeq = 0

    // ---- session ----

    fun nativeAddr(): Long = System.identityHashCode(this).toLong()

    // The engine keeps its files in the app's folder on external storage; without it, it can't start.
    fun InitEngine(context: Context, callback: MainActivity): Int {
        val folder = context.getExternalFilesDir(null)
        if (folder == null || !folder.isDirectory) return -1
        this.callback = callback
        return 0
    }

    fun SetEngineParameter(): Int = 0

    fun SetNotifyHttpThread() {
        if (httpThread == null) httpThread = Executors.newSingleThreadExecutor()
    }

    fun PublicGetSessionId(): Int = sessionId

    fun StartUiNotifyThread() {
        if (notifyThread != null) return
        notifyThread = Thread({
            try {
                while (true) queue.take().run()
            } catch (e: InterruptedException) {
                // DestroyUiNotifyThread
            }
        }, "UiNotifyThread-$sessionId").apply { isDaemon = true; start() }
    }

    fun DestroyUiNotifyThread() {
        notifyThread?.interrupt()
        notifyThread = null
        httpThread?.shutdownNow()
        httpThread = null
    }

    fun Stop() {
        synchronized(Server) { logout() }
    }

    fun SetServiceAddr(ip: String, port: Int) {
        serviceAddr = "$ip:$port"
    }

    fun SetPhoneAndPwd(phone: String, pwd: String) {
        this.phone = phone
        password = encrypt(pwd)
        verifyCode = null
    }

    // The password as the login reply gave it, already encrypted.
    fun SetPassword(phone: String?, pwd: String?) {
        if (phone != null) this.phone = phone
        password = pwd
        verifyCode = null
    }

    // The SMS code is checked by a sign-in service that isn't here: any non-empty code passes.
    fun SetPhoneAndVerifyCode(phone: String, code: String) {
        this.phone = phone
        verifyCode = code
        password = null
    }

    fun Login(): Int {
        val phone = phone ?: return NOT_LOGGED_IN
        if (serviceAddr == null) return NO_SERVER
        val id = nextMsgId()
        synchronized(Server) {
            var account = Server.byPhone[phone]
            val passes = if (verifyCode != null) verifyCode!!.isNotEmpty() else account == null || account.pwd == password
            if (!passes) {
                deliver { handleLogin(WRONG_PASSWORD, "", "") }
            } else {
                if (account == null) account = Server.newUser(phone, password ?: encrypt(""))
                val token = login(account)
                val pwd = account.pwd
                deliver { handleLogin(OK, pwd, token) }
            }
        }
        return id
    }

    // The carrier's one-click sign-in: the json names the phone, which the carrier has vouched for.
    fun OneClickLogin(json: String): Int {
        if (serviceAddr == null) return NO_SERVER
        val id = nextMsgId()
        synchronized(Server) {
            val phone = parse(json)?.optString("phone").orEmpty()
            if (phone.isEmpty()) {
                deliver { handleOneClickLogin(id.toShort(), BAD_REQUEST, "", "", "") }
            } else {
                val account = Server.byPhone[phone] ?: Server.newUser(phone, encrypt(""))
                this.phone = phone
                val token = login(account)
                val pwd = account.pwd
                deliver { handleOneClickLogin(id.toShort(), OK, pwd, token, phone) }
            }
        }
        return id
    }

    // Moves the account to the phone that the json names.
    fun ChangeAccount(json: String): Int = send { id, me ->
        val phone = parse(json)?.optString("phone").orEmpty()
        val code = when {
            phone.isEmpty() -> BAD_REQUEST
            Server.byPhone[phone] != null -> TAKEN
            else -> OK
        }
        if (code == OK) {
            Server.byPhone.remove(me.phone)
            me.phone = phone
            Server.byPhone[phone] = me
            this.phone = phone
        }
        deliver { handleChangeAccount(id, code, json) }
    }

    fun UnRegisterUser(): Int = send { id, me ->
        val contacts = me.contacts.keys.toList()
        val t = Server.stamp()
        push(contacts, me) { notifyUnregisterUser(t.id, t.time, me.id) }
        for (contact in contacts) Server.users[contact]?.contacts?.remove(me.id)
        for (group in Server.groups.values.filter { me.id in it.members }) leaveGroup(group, me)
        Server.users.remove(me.id)
        Server.byPhone.remove(me.phone)
        deliver { handleUnregisterUser(id, OK) }
        logout()
    }

    fun GetUserData(): Int = send { id, me ->
        val data = profile(me)
            .put("pwd", me.pwd)
            .put("property", me.property)
            .put("deviceToken", me.deviceToken)
            .put("contacts", JSONArray(me.contacts.map { (contactId, remark) ->
                profile(Server.users.getValue(contactId)).put("remarkName", remark)
            }))
            .put("groups", JSONArray(Server.groups.values.filter { me.id in it.members }.map {
                JSONObject().put("groupId", it.id).put("name", it.name).put("masterId", it.masterId)
            }))
            .put("blacklist", JSONArray(me.blacklist))
            .put("subscribes", JSONArray(me.subscribes))
            .toString()
        deliver { handleGetUserData(id, OK, data) }
    }

    fun SetLocalUserData(json: String, messageId: Long): Int {
        parse(json) ?: return -1
        localMaxMessageId = maxOf(localMaxMessageId, messageId)
        return 0
    }

    fun SetLocalMaxMessageId(messageId: Long) {
        localMaxMessageId = messageId
    }

    // Delivers the stored messages for this user above the local maximum id, as their notify events.
    fun GetNewMessage() {
        synchronized(Server) {
            val me = user ?: return
            for (message in Server.messages) {
                if (message.id > localMaxMessageId && me.id in message.receivers) {
                    deliver(message.event)
                    localMaxMessageId = message.id
                }
            }
        }
    }

    fun CheckDrop(): Int = if (dropped) 1 else 0

    fun AppOnPause() {}

    fun UpdateDeviceToken(type: Int, token: String) {
        synchronized(Server) { user?.deviceToken = token }
    }

    fun SetLoglevel(level: Int) {
        deliver { handleSetLogLevel(OK, level) }
    }

    // A command for the server's generic handler; it answers with the command it read.
    fun RunNative(message: String, len: Int): Int = send { id, _ ->
        val command = parse(message.take(len))
        val name = command?.optString("command").orEmpty()
        val code = if (command == null) BAD_REQUEST else OK
        deliver { onFunctionResult(name, id.toString(), code.toString(), message.take(len)) }
    }

    // 0 when nobody holds the floor of this session's PTT group.
    val IsPttEmpty: Int
        get() = synchronized(Server) { if (Server.floors[pttGroup] == null) 0 else 1 }

    // ---- profile ----

    fun ModifyUserName(name: String): Int = modifyUser({ it.name = name },
        { id -> handleModifyUserName(id, OK, name) },
        { t, me -> notifyModifyUserName(t.id, t.time, me.id, name) },
        { t, me, g -> notifyGroupMemberModifyName(t.id, t.time, me.id, g, name) })

    fun ModifyUserAvatar(avatar: String): Int = modifyUser({ it.avatar = avatar },
        { id -> handleModifyUserAvatar(id, OK, avatar) },
        { t, me -> notifyModifyUserAvatar(t.id, t.time, me.id, avatar) },
        { t, me, g -> notifyGroupMemberModifyAvatar(t.id, t.time, me.id, g, avatar) })

    fun ModifyUserGender(gender: Byte): Int = modifyUser({ it.gender = gender },
        { id -> handleModifyUserGender(id, OK, gender) },
        { t, me -> notifyModifyUserGender(t.id, t.time, me.id, gender) },
        { t, me, g -> notifyGroupMemberModifyGender(t.id, t.time, me.id, g, gender) })

    fun ModifyUserArea(area: String): Int = modifyUser({ it.area = area },
        { id -> handleModifyUserArea(id, OK, area) },
        { t, me -> notifyModifyUserArea(t.id, t.time, me.id, area) },
        { t, me, g -> notifyGroupMemberModifyArea(t.id, t.time, me.id, g, area) })

    fun ModifyUserSignature(signature: String): Int = modifyUser({ it.signature = signature },
        { id -> handleModifyUserSignature(id, OK, signature) },
        { t, me -> notifyModifyUserSignature(t.id, t.time, me.id, signature) },
        { t, me, g -> notifyGroupMemberModifySignature(t.id, t.time, me.id, g, signature) })

    fun ModifyUserPwd(pwd: String): Int = send { id, me ->
        me.pwd = encrypt(pwd)
        password = me.pwd
        val newPwd = me.pwd
        deliver { handleModifyUserPwd(id, OK, newPwd) }
    }

    fun ModifyUserPropertyBit(method: Short, mode: Byte): Int = send { id, me ->
        me.property = setBit(me.property, method, mode)
        deliver { handleModifyUserPropertyBit(id, OK, method, mode) }
    }

    // ---- contacts ----

    fun ApplyContactAdd(contactId: Long, applyReason: String?, remarkName: String?): Int = send { id, me ->
        val contact = Server.users[contactId]
        val code = reach(contact, me)
        val t = stampIf(code)
        if (contact != null && code == OK) {
            contact.applies[me.id] = Apply(t.id, remarkName.orEmpty())
            push(listOf(contactId), me) {
                notifyApplyAddContact(t.id, t.time, me.id, contactId, me.phone, me.name, me.avatar,
                    applyReason.orEmpty(), remarkName.orEmpty())
            }
        }
        deliver { handleApplyAddContact(id, code, t.id) }
    }

    fun ReplyContactAdd(contactId: Long, ok: Byte, reason: String, applyRemarkName: String?, replyRemarkName: String?): Int = send { id, me ->
        val applicant = Server.users[contactId]
        val apply = me.applies.remove(contactId)
        val code = when {
            applicant == null -> UNKNOWN
            apply == null -> NO_PENDING
            else -> OK
        }
        if (applicant != null && apply != null) {
            if (ok.toInt() == 1) {
                me.contacts[applicant.id] = replyRemarkName.orEmpty()
                applicant.contacts[me.id] = applyRemarkName ?: apply.remarkName
            }
            val t = Server.stamp()
            val remark = applicant.contacts[me.id].orEmpty()
            push(listOf(applicant.id), me) {
                notifyReplyAddContact(t.id, t.time, me.id, apply.messageId, ok, me.phone, me.name, me.avatar,
                    remark, me.gender, me.area, me.signature)
            }
        }
        val c = applicant ?: User(contactId, "")
        val remark = me.contacts[contactId].orEmpty()
        deliver { handleReplyAddContact(id, code, contactId, ok, c.phone, c.name, c.avatar, remark, c.gender, c.area, c.signature) }
    }

    fun ApplyContactAddDirect(contactId: Long, reason: String, remarkName: String): Int = send { id, me ->
        val contact = Server.users[contactId]
        val code = reach(contact, me)
        if (contact != null && code == OK) {
            me.contacts[contactId] = remarkName
            contact.contacts[me.id] = ""
            val t = Server.stamp()
            push(listOf(contactId), me) {
                notifyApplyContactAddDirect(t.id, t.time, me.id, contactId, me.phone, me.name, me.avatar, "",
                    me.gender, me.area, me.signature)
            }
        }
        val c = contact ?: User(contactId, "")
        deliver { handleApplyContactAddDirect(id, code, contactId, c.phone, c.name, c.avatar, remarkName, c.gender, c.area, c.signature) }
    }

    fun RemoveContact(contactId: Long): Int = send { id, me ->
        val code = if (me.contacts.remove(contactId) == null) NOT_MEMBER else OK
        if (code == OK) {
            Server.users[contactId]?.contacts?.remove(me.id)
            val t = Server.stamp()
            push(listOf(contactId), me) { notifyRemoveContact(t.id, t.time, me.id, contactId) }
        }
        deliver { handleRemoveContact(id, code, contactId) }
    }

    fun AddBlack(contactId: Long): Int = send { id, me ->
        val code = if (Server.users[contactId] == null) UNKNOWN else OK
        if (code == OK) {
            me.blacklist.add(contactId)
            val t = Server.stamp()
            push(listOf(contactId), me) { notifySetUserBlack(t.id, t.time, me.id, contactId) }
        }
        deliver { handleAddBlack(id, code, contactId) }
    }

    fun RemoveBlack(contactId: Long): Int = send { id, me ->
        val code = if (me.blacklist.remove(contactId)) OK else NO_PENDING
        deliver { handleRemoveBlack(id, code, contactId) }
    }

    fun ModifyContactRemarkName(contactId: Long, remarkName: String): Int = send { id, me ->
        val code = if (contactId in me.contacts) OK else NOT_MEMBER
        if (code == OK) me.contacts[contactId] = remarkName
        deliver { handleModifyContactRemarkName(id, code, contactId, remarkName) }
    }

    // The json names the contact ("contactId") and what changes ("remarkName").
    fun ModifyContact(method: Short, json: String): Int = send { id, me ->
        val change = parse(json)
        val contactId = change?.optLong("contactId") ?: 0L
        val code = when {
            change == null -> BAD_REQUEST
            contactId !in me.contacts -> NOT_MEMBER
            else -> OK
        }
        if (code == OK && change!!.has("remarkName")) me.contacts[contactId] = change.getString("remarkName")
        deliver { handleModifyContact(id, code, method, json) }
    }

    fun Subscribe(userId: Long): Int = send { id, me ->
        val target = Server.users[userId]
        if (target != null) me.subscribes.add(userId)
        val t = target ?: User(userId, "")
        deliver { handleSubscribe(id, if (target == null) UNKNOWN else OK, userId, t.phone, t.name, t.avatar) }
    }

    fun RemoveSubscribeUser(userId: Long): Int = send { id, me ->
        val code = if (me.subscribes.remove(userId)) OK else NO_PENDING
        deliver { handleRemoveSubscribe(id, code, userId) }
    }

    // ---- groups ----

    fun CreateGroup(name: String, label: Short, extra: String): Int = send { id, me ->
        val group = Group(++Server.lastGroupId, name, label, me.id)
        group.members[me.id] = Member(LEVEL_MASTER)
        Server.groups[group.id] = group
        deliver {
            handleCreateGroup(id, OK, group.id, name, me.id, group.property, group.maxNum, group.avatar, group.placard, label)
        }
    }

    fun DisbandGroup(groupId: Long): Int = groupRequest(groupId, needMaster = true, answer = { id, code ->
        handleDisbandGroup(id, code, groupId)
    }) { group, me, t ->
        Server.groups.remove(groupId)
        push(group.members.keys, me) { notifyDisbandGroup(t.id, t.time, me.id, groupId) }
    }

    fun GetGroupData(groupId: Long): Int = send { id, _ ->
        val group = Server.groups[groupId]
        val data = if (group == null) "" else groupData(group)
        deliver { handleGetGroupData(id, if (group == null) UNKNOWN else OK, data) }
    }

    fun ApplyAddToGroup(groupId: Long): Int = send { id, me ->
        val group = Server.groups[groupId]
        val code = when {
            group == null -> UNKNOWN
            me.id in group.members -> TAKEN
            else -> OK
        }
        val t = stampIf(code)
        if (group != null && code == OK) {
            group.applies.add(me.id)
            push(listOf(group.masterId), me) {
                notifyApplyAddToGroup(t.id, t.time, me.id, groupId, me.phone, me.name, me.avatar)
            }
        }
        deliver { handleApplyAddToGroup(id, code, t.id) }
    }

    fun ReplyAddToGroup(groupId: Long, applyId: Long, ok: Byte): Int = send { id, me ->
        val group = Server.groups[groupId]
        val applicant = Server.users[applyId]
        val code = when {
            group == null || applicant == null -> UNKNOWN
            group.masterId != me.id -> NOT_MASTER
            !group.applies.remove(applyId) -> NO_PENDING
            else -> OK
        }
        val a = applicant ?: User(applyId, "")
        val level = if (code == OK && ok.toInt() == 1) LEVEL_MEMBER else 0
        if (group != null && code == OK) {
            if (ok.toInt() == 1) group.members[applyId] = Member(LEVEL_MEMBER)
            val t = Server.stamp()
            push(group.members.keys + applyId, me) {
                notifyReplyAddToGroup(t.id, t.time, me.id, groupId, applyId, ok, a.phone, a.name, a.avatar, level, "",
                    a.gender, a.area, a.signature)
            }
        }
        deliver { handleReplyAddGroup(id, code, groupId, applyId, ok, a.phone, a.name, a.avatar, level, "", a.gender, a.area, a.signature) }
    }

    fun InviteToGroup(groupId: Long, userId: Long): Int = send { id, me ->
        val group = Server.groups[groupId]
        val code = when {
            group == null || Server.users[userId] == null -> UNKNOWN
            me.id !in group.members -> NOT_MEMBER
            userId in group.members -> TAKEN
            else -> OK
        }
        val t = stampIf(code)
        if (group != null && code == OK) {
            group.invites[userId] = me.id
            push(listOf(userId), me) {
                notifyInviteToGroup(t.id, t.time, me.id, userId, groupId, me.phone, me.name, me.avatar, group.name, group.avatar)
            }
        }
        deliver { handleInviteToGroup(id, code, t.id) }
    }

    // The invitee answers the invitation of userId.
    fun ReplyInviteToGroup(groupId: Long, userId: Long, ok: Byte): Int = send { id, me ->
        val group = Server.groups[groupId]
        val code = when {
            group == null -> UNKNOWN
            group.invites[me.id] != userId -> NO_PENDING
            else -> OK
        }
        val level = if (code == OK && ok.toInt() == 1) LEVEL_MEMBER else 0
        if (group != null && code == OK) {
            group.invites.remove(me.id)
            if (ok.toInt() == 1) group.members[me.id] = Member(LEVEL_MEMBER)
            val t = Server.stamp()
            push(group.members.keys + userId, me) {
                notifyReplyInviteToGroup(t.id, t.time, me.id, groupId, userId, ok, me.phone, me.name, me.avatar, level, "",
                    me.gender, me.area, me.signature)
            }
        }
        deliver { handleReplyInviteToGroup(id, code, groupId, userId, ok, me.phone, me.name, me.avatar, level, "", me.gender, me.area, me.signature) }
    }

    fun GroupAddDirect(groupId: Long, userId: Long): Int = send { id, me ->
        val group = Server.groups[groupId]
        val added = Server.users[userId]
        val code = when {
            group == null || added == null -> UNKNOWN
            me.id !in group.members -> NOT_MEMBER
            userId in group.members -> TAKEN
            else -> OK
        }
        val a = added ?: User(userId, "")
        val property = group?.property ?: 0
        if (group != null && code == OK) {
            group.members[userId] = Member(LEVEL_MEMBER)
            val t = Server.stamp()
            push(group.members.keys, me) {
                notifyGroupAddDirect(t.id, t.time, me.id, groupId, userId, a.phone, a.name, a.avatar, LEVEL_MEMBER, "",
                    property, a.gender, a.area, a.signature)
            }
        }
        deliver {
            handleGroupAddDirect(id, code, groupId, me.id, userId, a.phone, a.name, a.avatar, LEVEL_MEMBER, "", property,
                a.gender, a.area, a.signature)
        }
    }

    // The master lets in a user that a member invited.
    fun AgreeMemberInviteToGroup(groupId: Long, inviteeId: Long, jsonStr: String?): Int = send { id, me ->
        val group = Server.groups[groupId]
        val code = when {
            group == null -> UNKNOWN
            group.masterId != me.id -> NOT_MASTER
            group.invites.remove(inviteeId) == null -> NO_PENDING
            else -> OK
        }
        if (group != null && code == OK) group.members[inviteeId] = Member(LEVEL_MEMBER)
        ack(id, code, CMD_AGREE_MEMBER_INVITE)
    }

    fun RemoveMemberFromGroup(groupId: Long, userId: Long): Int = groupRequest(groupId, needMaster = true,
        check = { group -> if (userId in group.members && userId != group.masterId) OK else NOT_MEMBER },
        answer = { id, code -> handleRemoveMemberFromGroup(id, code, groupId, userId) }) { group, me, t ->
        push(group.members.keys, me) { notifyRemoveMemberFromGroup(t.id, t.time, me.id, groupId, userId) }
        group.members.remove(userId)
    }

    fun RemoveSelfFromGroup(groupId: Long): Int = groupRequest(groupId, answer = { id, code ->
        handleRemoveSelfFromGroup(id, code, groupId)
    }) { group, me, t ->
        leaveGroup(group, me)
        push(group.members.keys, me) { notifyRemoveSelfFromGroup(t.id, t.time, me.id, groupId) }
    }

    // The json's keys name the group's fields that change (name, avatar, placard, introduction, theme).
    fun ModifyGroup(groupId: Long, method: Short, json: String): Int = groupRequest(groupId, needMaster = true,
        check = { if (parse(json) == null) BAD_REQUEST else OK },
        answer = { id, code -> handleModifyGroup(id, code, groupId, method, json) }) { group, me, t ->
        val change = parse(json)!!
        group.name = change.optString("name", group.name)
        group.avatar = change.optString("avatar", group.avatar)
        group.placard = change.optString("placard", group.placard)
        group.introduction = change.optString("introduction", group.introduction)
        group.theme = change.optString("theme", group.theme)
        push(group.members.keys, me) { notifyModifyGroup(t.id, t.time, me.id, groupId, method, json) }
    }

    fun ModifyGroupName(groupId: Long, name: String): Int = groupRequest(groupId, needMaster = true,
        answer = { id, code -> handleModifyGroupName(id, code, groupId, name) }) { group, me, t ->
        group.name = name
        push(group.members.keys, me) { notifyModifyGroupName(t.id, t.time, me.id, groupId, name) }
    }

    fun ModifyGroupProperty(groupId: Long, property: Int): Int = groupRequest(groupId, needMaster = true,
        answer = { id, code -> handleModifyGroupProperty(id, code, groupId, property) }) { group, me, t ->
        group.property = property
        push(group.members.keys, me) { notifyModifyGroupProperty(t.id, t.time, me.id, groupId, property) }
    }

    fun ModifyGroupPlacard(groupId: Long, placard: String): Int = groupRequest(groupId, needMaster = true,
        answer = { id, code -> handleModifyGroupPlacard(id, code, groupId, placard) }) { group, me, t ->
        group.placard = placard
        push(group.members.keys, me) { notifyModifyGroupPlacard(t.id, t.time, me.id, groupId, placard) }
    }

    // The caller's own remark name in the group.
    fun ModifyGroupRemarkName(groupId: Long, remarkName: String): Int = groupRequest(groupId,
        answer = { id, code -> handleModifyGroupRemarkName(id, code, groupId, remarkName) }) { group, me, t ->
        group.members.getValue(me.id).remarkName = remarkName
        push(group.members.keys, me) { notifyModifyGroupMemberRemarkName(t.id, t.time, me.id, groupId, remarkName) }
    }

    fun ModifyGroupIntroduction(groupId: Long, introduction: String): Int = groupRequest(groupId, needMaster = true,
        answer = { id, code -> handleModifyGroupIntroduction(id, code, groupId, introduction) }) { group, me, t ->
        group.introduction = introduction
        push(group.members.keys, me) { notifyModifyGroupIntroduction(t.id, t.time, me.id, groupId, introduction) }
    }

    fun ModifyGroupTheme(groupId: Long, theme: String): Int = groupRequest(groupId, needMaster = true,
        answer = { id, code -> handleModifyGroupTheme(id, code, groupId, theme) }) { group, me, t ->
        group.theme = theme
        push(group.members.keys, me) { notifyModifyGroupTheme(t.id, t.time, me.id, groupId, theme) }
    }

    fun ModifyGroupAvatar(groupId: Long, avatar: String): Int = groupRequest(groupId, needMaster = true,
        answer = { id, code -> handleModifyGroupAvatar(id, code, groupId, avatar) }) { group, me, t ->
        group.avatar = avatar
        push(group.members.keys, me) { notifyModifyGroupAvatar(t.id, t.time, me.id, groupId, avatar) }
    }

    fun ModifyGroupMemberLevel(groupId: Long, memberId: Long, level: Int): Int = groupRequest(groupId, needMaster = true,
        check = { group -> if (memberId in group.members) OK else NOT_MEMBER },
        answer = { id, code -> handleModifyGroupMemberLevel(id, code, groupId, level.toShort()) }) { group, me, t ->
        group.members.getValue(memberId).level = level.toShort()
        push(group.members.keys, me) { notifyModifyGroupMemberLevel(t.id, t.time, me.id, groupId, memberId, level.toShort()) }
    }

    fun ModifyGroupMaster(groupId: Long, masterId: Long): Int = groupRequest(groupId, needMaster = true,
        check = { group -> if (masterId in group.members) OK else NOT_MEMBER },
        answer = { id, code -> handleModifyGroupMaster(id, code, groupId, masterId) }) { group, me, t ->
        group.members.getValue(me.id).level = LEVEL_MEMBER
        group.members.getValue(masterId).level = LEVEL_MASTER
        group.masterId = masterId
        push(group.members.keys, me) { notifyModifyGroupMaster(t.id, t.time, me.id, groupId, masterId) }
    }

    fun ModifyGroupPropertyBit(groupId: Long, method: Short, mode: Byte): Int = groupRequest(groupId, needMaster = true,
        answer = { id, code -> handleModifyGroupPropertyBit(id, code, groupId, method, mode) }) { group, me, t ->
        group.property = setBit(group.property, method, mode)
        push(group.members.keys, me) { notifyModifyGroupPropertyBit(t.id, t.time, me.id, groupId, method, mode) }
    }

    fun SetGroupMute(groupId: Long, mode: Byte): Int = groupRequest(groupId, needMaster = true,
        answer = { id, code -> handleSetGroupMute(id, code, groupId, mode) }) { group, me, t ->
        group.mute = mode
        push(group.members.keys, me) { notifySetGroupMute(t.id, t.time, me.id, groupId, mode) }
    }

    fun SetGroupMemberMute(groupId: Long, memberId: Long, mode: Byte): Int = groupRequest(groupId, needMaster = true,
        check = { group -> if (memberId in group.members) OK else NOT_MEMBER },
        answer = { id, code -> handleSetGroupMemberMute(id, code, groupId, memberId, mode) }) { group, me, t ->
        group.members.getValue(memberId).mute = mode
        push(group.members.keys, me) { notifySetGroupMemberMute(t.id, t.time, me.id, groupId, memberId, mode) }
    }

    // ---- messages ----

    fun SendMsgToUser(toUserId: Long, contentType: Int, content: String, fromGroupId: Long): Int = send { id, me ->
        val code = reach(Server.users[toUserId], me)
        val t = stampIf(code)
        if (code == OK) {
            store(t, me, listOf(toUserId)) {
                notifyUserMessage(t.id, t.time, me.id, toUserId, contentType.toByte(), content, fromGroupId)
            }
        }
        deliver { handleUserMessage(id, code, t.id) }
    }

    fun SendMsgToGroup(toGroupId: Long, contentType: Int, content: String): Int = groupMessage(toGroupId,
        { id, code, messageId -> handleGroupMessage(id, code, messageId) }) { t, me ->
        notifyGroupMessage(t.id, t.time, me.id, toGroupId, contentType.toByte(), content)
    }

    fun SendMsgToDeviceGroup(toGroupId: Long, contentType: Int, content: String): Int = groupMessage(toGroupId,
        { id, code, messageId -> handleDeviceGroupMessage(id, code, messageId) }) { t, me ->
        notifyDeviceGroupMessage(t.id, t.time, me.id, toGroupId, contentType.toByte(), content)
    }

    fun SendGroupMgrMsg(toGroupId: Long, content: String): Int = groupMessage(toGroupId,
        { id, code, messageId -> handleSendGroupMgrMsg(id, code, messageId) }) { t, me ->
        notifyManagerGroupMessage(t.id, t.time, me.id, toGroupId, content)
    }

    // Only the sender may revoke a message; it is taken out of the stored messages.
    fun RevokMsg(toType: Byte, toId: Long, messageId: Long): Int = send { id, me ->
        val message = Server.messages.find { it.id == messageId }
        val code = when {
            message == null -> UNKNOWN
            message.fromUserId != me.id -> NOT_SENDER
            else -> OK
        }
        if (message != null && code == OK) {
            Server.messages.remove(message)
            val t = Server.stamp()
            push(message.receivers, me) { notifyRevokeMessage(t.id, t.time, me.id, toType, toId, messageId) }
        }
        deliver { handleRevokeMessage(id, code, messageId) }
    }

    // ---- chat rooms ----

    // The caller joins the room (made on first use), which keeps the json as its data.
    fun UpdateChatRoom(subCmd: Short, roomId: Long, userId: Long, param: Long, json: String): Int = send { id, me ->
        val room = Server.rooms.getOrPut(roomId) { Room() }
        room.members.add(me.id)
        room.json = json
        val time = Server.stamp().time
        push(room.members, me) { notifyUpdateChatRoom(time, me.id, subCmd, roomId, userId, param, json) }
        deliver { handleUpdateChatRoom(id, OK, subCmd, roomId, userId, param, json) }
    }

    // As UpdateChatRoom; the room keeps the bytes as its drawing.
    fun UpdateChatRoomEx(subCmd: Short, roomId: Long, userId: Long, param: Long, data: ByteArray, len: Int): Int = send { id, me ->
        val room = Server.rooms.getOrPut(roomId) { Room() }
        room.members.add(me.id)
        room.drawPoints = data.copyOf(len)
        val time = Server.stamp().time
        push(room.members, me) { notifyUpdateChatRoomEx(time, me.id, subCmd, roomId, userId, param, data, len) }
        deliver { handleUpdateChatRoomEx(id, OK, subCmd, roomId, userId, param, data, len) }
    }

    fun SendChatRoomMsg(roomId: Long, msg: String, len: Int): Int = roomRequest(roomId, CMD_CHAT_ROOM_MSG) { room, me, time ->
        push(room.members, me) { notifyChatRoomMsg(time, me.id, roomId, msg.take(len)) }
    }

    fun SendChatRoomVoiceMsg(roomId: Long, micPos: Byte, volume: Byte, data: ByteArray, len: Int): Int =
        roomRequest(roomId, CMD_CHAT_ROOM_VOICE) { room, me, time ->
            val packSeq = (++roomPackSeq).toShort()
            push(room.members, me) { notifyChatRoomVoiceMsg(time, me.id, roomId, len.toShort(), data, packSeq, micPos, volume) }
        }

    // To every user online.
    fun SendMsgToAll(toId: Long, content: String): Int = send { id, me ->
        val time = Server.stamp().time
        push(Server.online.keys, me) { notifyToAll(time, me.id, toId, content) }
        ack(id, OK, CMD_MSG_TO_ALL)
    }

    // The caller keeps its mic in the room; the heart-beat answers at once.
    fun StartRoomHeart(roomId: Int, micPos: Byte): Int = synchronized(Server) {
        val me = user ?: return NOT_LOGGED_IN
        val room = Server.rooms[roomId.toLong()] ?: return UNKNOWN.toInt()
        if (me.id !in room.members) return NOT_MEMBER.toInt()
        room.mics[me.id] = micPos
        OK.toInt()
    }

    // A user who holds a mic in the room but is no longer online; userId 0 and mic -1 when none.
    fun GetLooseMicUser(roomId: Int): Int = send { id, _ ->
        val room = Server.rooms[roomId.toLong()]
        val loose = room?.mics?.entries?.firstOrNull { it.key !in Server.online }
        val userId = loose?.key ?: 0L
        val mic = loose?.value ?: (-1).toByte()
        deliver { handleGetLooseMicUser(id, if (room == null) UNKNOWN else OK, roomId.toLong(), userId, mic) }
    }

    fun GetRoomDrawPoints(roomId: Int): Int = send { id, _ ->
        val room = Server.rooms[roomId.toLong()]
        val data = room?.drawPoints ?: ByteArray(0)
        deliver { handleGetRoomDrawPoints(id, if (room == null) UNKNOWN else OK, roomId.toLong(), data, data.size) }
    }

    fun GetRoomData(roomId: Long): Int = send { id, _ ->
        val room = Server.rooms[roomId]
        val data = if (room == null) "" else JSONObject()
            .put("roomId", roomId)
            .put("members", JSONArray(room.members))
            .put("mics", JSONObject(room.mics.mapKeys { it.key.toString() }))
            .put("json", room.json)
            .toString()
        deliver { handleGetRoomData(id, if (room == null) UNKNOWN else OK, data) }
    }

    // ---- PTT (push to talk) ----

    fun SetPttRemoteAddr(ip: String, port: Short): Int {
        pttAddr = ip
        pttPort = port
        return 0
    }

    fun SetPttAccount(account: String, password: String): Int {
        pttAccount = account
        return 0
    }

    fun PttLogin(): Int = send { id, me ->
        val addr = pttAddr
        val account = pttAccount
        if (addr == null || account == null) {
            ack(id, NO_PTT, CMD_PTT_LOGIN)
            return@send
        }
        pttOnline = true
        ack(id, OK, CMD_PTT_LOGIN)
        val port = pttPort
        val group = pttGroup
        val session = sessionId.toByte()
        deliver { notifyPttQuestLoginAddr(OK.toInt(), addr, port) }
        deliver { notifyPttServLoginSuccess(session, group, 0, 0, account, "$addr:$port") }
        pushPtt(false, allGroups = true) { s -> notifyPttServStatusUpdate(s, me.id, 1) }
    }

    // Enters a group of the caller's as its PTT group.
    fun EntryGroup(groupId: Long): Int = pttRequest(CMD_PTT_ENTRY_GROUP) { me ->
        val group = Server.groups[groupId]
        when {
            group == null -> UNKNOWN
            me.id !in group.members -> NOT_MEMBER
            else -> {
                pttGroup = groupId
                pushPtt(true) { s -> notifyPttServEntryGroup(s, me.id, groupId) }
                OK
            }
        }
    }

    // Asks for the floor of the PTT group; notifyPttResponse says whether it was granted.
    fun PttStart(priority: Byte, netQuality: Short, name: String): Int = pttRequest(CMD_PTT_START) { me ->
        val holder = Server.floors[pttGroup]
        val granted = pttGroup != 0L && (holder == null || holder == me.id)
        if (granted) Server.floors[pttGroup] = me.id
        val session = sessionId.toByte()
        deliver { notifyPttResponse(session, CMD_PTT_START.toByte(), 1, if (granted) 0 else 1) }
        if (granted) pushPtt(false) { s -> notifyPttServPttStart(s, me.id, priority, netQuality, name) }
        if (granted) OK else FLOOR_BUSY
    }

    // Only the holder of the floor talks.
    fun SendPttAudio(data: ByteArray, len: Int): Int = pttRequest(CMD_PTT_AUDIO) { me ->
        if (Server.floors[pttGroup] != me.id) {
            FLOOR_BUSY
        } else {
            val packSeq = (++pttPackSeq).toShort()
            val audio = data.copyOf(len)
            pushPtt(false) { s -> notifyPttServPttAudio(s, packSeq, me.id, audio, len, CODEC) }
            OK
        }
    }

    fun PttEnd(): Int = pttRequest(CMD_PTT_END) { me ->
        if (Server.floors[pttGroup] == me.id) Server.floors.remove(pttGroup)
        pushPtt(true) { s -> notifyPttServPttEnd(s, me.id) }
        OK
    }

    fun PttDisconnect(): Int = pttRequest(CMD_PTT_DISCONNECT) { me ->
        pttLogout(me)
        deliver { notifyOnPttDisconnect(0) }
        OK
    }

    fun PttLoginOut(): Int = pttRequest(CMD_PTT_LOGIN_OUT) { me ->
        pttLogout(me)
        OK
    }

    // ---- HTTP ----

    // A GET of url (at port when the url names none) on the engine's HTTP thread; param1 and param2
    // are handed back as offset and count with the status and body.
    fun UrlResquest(cmd: Int, url: String, port: Short, param1: Long, param2: Long): Int {
        val http = httpThread ?: return NO_SERVER
        val id = nextMsgId()
        http.execute {
            var status = -1
            var body = ""
            try {
                val u = URL(url)
                val target = if (u.port == -1 && port > 0) URL(u.protocol, u.host, port.toInt(), u.file) else u
                val connection = target.openConnection() as HttpURLConnection
                try {
                    status = connection.responseCode
                    val stream = if (status < 400) connection.inputStream else connection.errorStream
                    body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                body = e.toString()
            }
            ack(id.toShort(), if (status < 0) HTTP_FAILED else OK, cmd)
            deliver { UI_Notify_HTTP_Work_Finish(cmd.toString(), status, param1.toInt(), param2.toInt(), body) }
        }
        return id
    }

    // ---- the session's plumbing ----

    private fun nextMsgId(): Int {
        lastMsgId = lastMsgId % 32767 + 1
        return lastMsgId
    }

    private fun deliver(event: MainActivity.() -> Unit) {
        queue.put(Runnable { callback.event() })
    }

    private fun ack(id: Short, code: Short, cmd: Int) {
        deliver { handleNotifyOnAckMessageIdEx(id, code, 0L, cmd) }
    }

    // A server request: an id, and work on the server state that queues exactly one answer.
    private fun send(work: (Short, User) -> Unit): Int {
        if (dropped) {
            val id = nextMsgId()
            deliver { handleAckMessageTimeOut(id.toShort(), TIMED_OUT) }
            return id
        }
        val me = user ?: return NOT_LOGGED_IN
        val id = nextMsgId()
        synchronized(Server) { work(id.toShort(), me) }
        return id
    }

    // Whether the user can be reached by me: known, and not blacklisting me.
    private fun reach(to: User?, me: User): Short = when {
        to == null -> UNKNOWN
        me.id in to.blacklist -> BLACKLISTED
        else -> OK
    }

    // A new message id and time for a change that goes through; none for a refused one.
    private fun stampIf(code: Short): Stamp = if (code == OK) Server.stamp() else Stamp(0, 0)

    private fun login(account: User): String {
        Server.online[account.id]?.takeIf { it !== this }?.let { older ->
            older.deliver { notifyAbnormalLogin(ABNORMAL_LOGIN) }
            older.logout()
            older.dropped = true
        }
        user = account
        dropped = false
        Server.online[account.id] = this
        return UUID.randomUUID().toString()
    }

    private fun logout() {
        val me = user ?: return
        pttLogout(me)
        if (Server.online[me.id] === this) Server.online.remove(me.id)
        user = null
    }

    private fun push(userIds: Iterable<Long>, from: User, event: MainActivity.() -> Unit) {
        for (userId in userIds.toSet()) {
            if (userId != from.id) Server.online[userId]?.deliver(event)
        }
    }

    private fun store(t: Stamp, from: User, receivers: Collection<Long>, event: MainActivity.() -> Unit) {
        Server.messages.add(StoredMessage(t.id, from.id, receivers.filter { it != from.id }.toSet(), event))
        push(receivers, from, event)
    }

    private fun modifyUser(change: (User) -> Unit, answer: MainActivity.(Short) -> Unit,
                           toContacts: MainActivity.(Stamp, User) -> Unit,
                           toGroups: MainActivity.(Stamp, User, Long) -> Unit): Int = send { id, me ->
        change(me)
        val t = Server.stamp()
        push(me.contacts.keys, me) { toContacts(t, me) }
        for (group in Server.groups.values.filter { me.id in it.members }) {
            push(group.members.keys, me) { toGroups(t, me, group.id) }
        }
        deliver { answer(id) }
    }

    // A request on a group: unknown group, not a member and not the master (where needed) are refused.
    private fun groupRequest(groupId: Long, needMaster: Boolean = false, check: (Group) -> Short = { OK },
                             answer: MainActivity.(Short, Short) -> Unit,
                             work: (Group, User, Stamp) -> Unit): Int = send { id, me ->
        val group = Server.groups[groupId]
        val code = when {
            group == null -> UNKNOWN
            me.id !in group.members -> NOT_MEMBER
            needMaster && group.masterId != me.id -> NOT_MASTER
            else -> check(group)
        }
        if (group != null && code == OK) work(group, me, Server.stamp())
        deliver { answer(id, code) }
    }

    private fun groupMessage(groupId: Long, answer: MainActivity.(Short, Short, Long) -> Unit,
                             event: MainActivity.(Stamp, User) -> Unit): Int = send { id, me ->
        val group = Server.groups[groupId]
        val member = group?.members?.get(me.id)
        val code = when {
            group == null -> UNKNOWN
            member == null -> NOT_MEMBER
            group.masterId != me.id && (group.mute.toInt() != 0 || member.mute.toInt() != 0) -> MUTED
            else -> OK
        }
        val t = stampIf(code)
        if (group != null && code == OK) store(t, me, group.members.keys) { event(t, me) }
        deliver { answer(id, code, t.id) }
    }

    private fun roomRequest(roomId: Long, cmd: Int, work: (Room, User, Int) -> Unit): Int = send { id, me ->
        val room = Server.rooms[roomId]
        val code = when {
            room == null -> UNKNOWN
            me.id !in room.members -> NOT_MEMBER
            else -> OK
        }
        if (room != null && code == OK) work(room, me, Server.stamp().time)
        ack(id, code, cmd)
    }

    private fun pttRequest(cmd: Int, work: (User) -> Short): Int = send { id, me ->
        ack(id, if (pttOnline) work(me) else NO_PTT, cmd)
    }

    // PTT events to the other PTT sessions of this session's PTT group, or of every group (and to this
    // one when self).
    private fun pushPtt(self: Boolean, allGroups: Boolean = false, event: MainActivity.(Byte) -> Unit) {
        for (session in Server.online.values) {
            if ((session !== this || self) && session.pttOnline && (allGroups || session.pttGroup == pttGroup)) {
                val s = session.sessionId.toByte()
                session.deliver { event(s) }
            }
        }
    }

    private fun pttLogout(me: User) {
        if (Server.floors[pttGroup] == me.id) Server.floors.remove(pttGroup)
        pttOnline = false
    }

    private fun leaveGroup(group: Group, me: User) {
        group.members.remove(me.id)
        if (group.masterId == me.id) {
            val next = group.members.keys.firstOrNull()
            if (next == null) Server.groups.remove(group.id) else {
                group.masterId = next
                group.members.getValue(next).level = LEVEL_MASTER
            }
        }
    }

    private fun profile(u: User): JSONObject = JSONObject()
        .put("userId", u.id).put("phone", u.phone).put("name", u.name).put("avatar", u.avatar)
        .put("gender", u.gender.toInt()).put("area", u.area).put("signature", u.signature)

    private fun groupData(g: Group): String = JSONObject()
        .put("groupId", g.id).put("name", g.name).put("label", g.label.toInt()).put("masterId", g.masterId)
        .put("property", g.property).put("maxNum", g.maxNum.toInt()).put("avatar", g.avatar)
        .put("placard", g.placard).put("introduction", g.introduction).put("theme", g.theme)
        .put("mute", g.mute.toInt())
        .put("members", JSONArray(g.members.map { (userId, m) ->
            profile(Server.users.getValue(userId)).put("level", m.level.toInt())
                .put("remarkName", m.remarkName).put("mute", m.mute.toInt())
        }))
        .toString()

    private fun parse(json: String): JSONObject? = try {
        JSONObject(json)
    } catch (e: JSONException) {
        null
    }

    private fun setBit(value: Int, bit: Short, mode: Byte): Int =
        if (mode.toInt() != 0) value or (1 shl bit.toInt()) else value and (1 shl bit.toInt()).inv()

    private fun encrypt(pwd: String): String =
        MessageDigest.getInstance("MD5").digest(pwd.toByteArray()).joinToString("") { "%02x".format(it) }

    // ---- the server ----

    private class User(val id: Long, var phone: String) {
        var pwd = ""
        var name = ""
        var avatar = ""
        var gender: Byte = 0
        var area = ""
        var signature = ""
        var property = 0
        var deviceToken = ""
        val contacts = LinkedHashMap<Long, String>() // contact id -> remark name
        val applies = HashMap<Long, Apply>() // applicant id -> the application
        val blacklist = LinkedHashSet<Long>()
        val subscribes = LinkedHashSet<Long>()
    }

    private class Apply(val messageId: Long, val remarkName: String)

    private class Member(var level: Short) {
        var remarkName = ""
        var mute: Byte = 0
    }

    private class Group(val id: Long, var name: String, val label: Short, var masterId: Long) {
        var property = 0
        val maxNum: Short = 500
        var avatar = ""
        var placard = ""
        var introduction = ""
        var theme = ""
        var mute: Byte = 0
        val members = LinkedHashMap<Long, Member>()
        val applies = LinkedHashSet<Long>()
        val invites = HashMap<Long, Long>() // invitee id -> inviter id
    }

    private class Room {
        val members = LinkedHashSet<Long>()
        val mics = LinkedHashMap<Long, Byte>()
        var json = ""
        var drawPoints = ByteArray(0)
    }

    private class StoredMessage(val id: Long, val fromUserId: Long, val receivers: Set<Long>, val event: MainActivity.() -> Unit)

    private class Stamp(val id: Long, val time: Int)

    private object Server {
        var lastSessionId = 0
        var lastUserId = 10000L
        var lastGroupId = 20000L
        var lastMessageId = 0L
        val users = HashMap<Long, User>()
        val byPhone = HashMap<String, User>()
        val online = LinkedHashMap<Long, NewChatEngine>() // user id -> its session
        val groups = LinkedHashMap<Long, Group>()
        val rooms = HashMap<Long, Room>()
        val floors = HashMap<Long, Long>() // PTT group id -> the user holding the floor
        val messages = ArrayList<StoredMessage>()

        fun newUser(phone: String, pwd: String): User {
            val user = User(++lastUserId, phone)
            user.pwd = pwd
            users[user.id] = user
            byPhone[phone] = user
            return user
        }

        fun stamp() = Stamp(++lastMessageId, (System.currentTimeMillis() / 1000).toInt())
    }

    private companion object {
        const val NOT_LOGGED_IN = -1
        const val NO_SERVER = -2

        const val OK: Short = 0
        const val UNKNOWN: Short = 1
        const val WRONG_PASSWORD: Short = 2
        const val NOT_MEMBER: Short = 3
        const val NOT_MASTER: Short = 4
        const val NO_PENDING: Short = 5
        const val BLACKLISTED: Short = 6
        const val MUTED: Short = 7
        const val NOT_SENDER: Short = 8
        const val BAD_REQUEST: Short = 9
        const val TAKEN: Short = 10
        const val NO_PTT: Short = 11
        const val FLOOR_BUSY: Short = 12
        const val HTTP_FAILED: Short = 13
        const val TIMED_OUT: Short = 14
        const val ABNORMAL_LOGIN: Short = 1

        const val LEVEL_MEMBER: Short = 1
        const val LEVEL_MASTER: Short = 3
        const val CODEC: Short = 1

        const val CMD_AGREE_MEMBER_INVITE = 0x0210
        const val CMD_CHAT_ROOM_MSG = 0x0401
        const val CMD_CHAT_ROOM_VOICE = 0x0402
        const val CMD_MSG_TO_ALL = 0x0403
        const val CMD_PTT_LOGIN = 0x0501
        const val CMD_PTT_ENTRY_GROUP = 0x0502
        const val CMD_PTT_START = 0x0503
        const val CMD_PTT_AUDIO = 0x0504
        const val CMD_PTT_END = 0x0505
        const val CMD_PTT_DISCONNECT = 0x0506
        const val CMD_PTT_LOGIN_OUT = 0x0507
    }
}
