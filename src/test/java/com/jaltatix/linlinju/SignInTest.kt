/*
 * Covers sign-in flows against the engine at localhost:9000: password login, restart and login
 * with the stored hash, verify-code and one-click login, account change, unregister, wrong
 * passwords, and being logged out when the same account logs in elsewhere. Each test uses fresh
 * phone numbers from App. The private pending helper reads the activity's _resultManager by
 * reflection to check that every call was answered.
 */
package com.jaltatix.linlinju

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.MessageDigest

class SignInTest : AppTest() {
    /**
     * Lowercase hex MD5 of the UTF-8 bytes; for example, "secret" becomes 32 hex characters, which
     * is the form expected in the login reply's "pwd".
     */
    private fun md5(text: String) =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun loginRepliesCodePwdTokenAndUploadsThePushIdOnTheNextLogin() {
        val app = start()
        app.listen()
        val first = app.signIn("secret")
        assertOk(first)
        // The login reply returns the MD5 of the password, not the plain text.
        assertEquals(md5("secret"), first["pwd"])
        assertTrue((first["token"] as String).isNotEmpty())
        // stop restarts the engine; the stored (encrypted) password signs in with encryption 1
        assertEquals(mapOf("code" to 0), app.call("stop"))
        assertEquals(0, app.call("setServiceAddr", "ip" to "localhost", "port" to "9000"))
        // With "encryption" set to "1", the MD5 from the first login is accepted in place of the
        // plain password.
        assertEquals(0, app.call("setAccountAndPwd", "account" to app.phone, "pwd" to first["pwd"], "encryption" to "1"))
        val second = app.ask("login")
        assertOk(second)
        // Every login issues a new token.
        assertNotEquals(first["token"], second["token"])
        val profile = JSONObject(app.ask("getUserData")["data"] as String)
        assertEquals(app.phone, profile.getString("phone"))
        // A non-empty deviceToken after the second login shows that the push id was uploaded.
        assertTrue(profile.getString("deviceToken").isNotEmpty())
        assertEquals(0, app.call("setLogLevel", "level" to "3"))
    }

    @Test
    fun verifyCodeOneClickChangeAccountAndUnregister() {
        val app = start()
        app.listen()
        app.call("setServiceAddr", "ip" to "localhost", "port" to "9000")
        // A verify code stands in for the password; setting it replies 0 before login is tried.
        assertEquals(0, app.call("setPhoneAndVerifyCode", "phone" to app.phone, "verifyCode" to "1234"))
        assertOk(app.ask("login"))
        val other = start()
        other.call("setServiceAddr", "ip" to "localhost", "port" to "9000")
        // One-click login takes the phone from the JSON and signs the second app in under that
        // number.
        val oneClick = other.ask("oneClickLogin", "jsonStr" to """{"phone":"${other.phone}9"}""")
        assertOk(oneClick)
        assertEquals(other.phone + "9", oneClick["phone"])
        val change = app.ask("changeAccount", "jsonStr" to """{"phone":"${app.phone}7"}""")
        assertOk(change)
        assertEquals(app.phone + "7", JSONObject(app.ask("getUserData")["data"] as String).getString("phone"))
        // Changing to a phone that another account already holds fails with code 10.
        assertEquals(10, code(app.ask("changeAccount", "jsonStr" to """{"phone":"${other.phone}9"}""")))
        assertOk(app.ask("unregister"))
        // After unregistering, getUserData answers -1, the same as before any login.
        assertEquals(mapOf("code" to -1), app.call("getUserData"))
        // Both apps' _resultManager maps must be empty, meaning every call got its answer.
        assertEquals(emptyMap<Short, Any>(), pending(app) + pending(other))
    }

    @Test
    fun wrongPasswordIsRefusedRequestsBeforeLoginFailAtOnceAndMissingArgumentsGetNoReply() {
        val owner = signedIn()
        val app = start()
        assertEquals(mapOf("code" to -1), app.call("getUserData"))
        // Leaving out the port means no reply at all, not an error code.
        assertTrue(app.noReply("setServiceAddr", "ip" to "localhost"))
        app.call("setServiceAddr", "ip" to "localhost", "port" to "9000")
        app.call("setAccountAndPwd", "account" to owner.phone, "pwd" to "wrong")
        // A wrong password gives code 2, and getUserData still answers -1 afterwards because no
        // session exists.
        assertEquals(2, code(app.ask("login")))
        assertEquals(-1, code(app.ask("getUserData")))
    }

    @Test
    fun loginElsewhereDropsTheOlderSessionWhoseRequestsTimeOut() {
        val first = signedIn()
        // dropState is 0 while this session is the only one.
        assertEquals(mapOf("dropState" to 0), first.call("checkDrop"))
        val second = start()
        second.call("setServiceAddr", "ip" to "localhost", "port" to "9000")
        second.call("setAccountAndPwd", "account" to first.phone, "pwd" to "secret")
        assertOk(second.ask("login"))
        // The older session is told through an abnormalLogin event with code 1, and then reports
        // dropState 1.
        assertEquals(mapOf("event" to "abnormalLogin", "code" to 1.toShort()), first.event("abnormalLogin"))
        assertEquals(mapOf("dropState" to 1), first.call("checkDrop"))
        // Requests from the dropped session fail with code 14.
        assertEquals(14, code(first.ask("getUserData")))
    }

    @Test
    fun storedMessagesAboveTheLocalMaximumArriveAgainAsEvents() {
        val sender = signedIn()
        val app = signedIn()
        assertEquals(0, app.call("setLocalUserData", "userDataJson" to "{}", "messageId" to "0"))
        // Input that is not JSON is refused with -1.
        assertEquals(-1, app.call("setLocalUserData", "userDataJson" to "not json", "messageId" to "0"))
        val sent = sender.ask("sendMessageToUser", "toUserId" to "${app.userId}", "contentType" to 1,
            "content" to "hello", "fromGroupId" to "0")
        assertOk(sent)
        app.event("userMessage")
        // Setting the local maximum one below the received id makes that message count as not yet
        // stored.
        assertEquals(0, app.call("setLocalMaxMessageId", "messageId" to "${sent["messageId"] as Long - 1}"))
        assertEquals(0, app.call("getNewMessage"))
        // getNewMessage delivers the message again as a second userMessage event with the same
        // messageId.
        waitUntil { app.events.count { it["event"] == "userMessage" } == 2 }
        assertTrue(app.events.filter { it["event"] == "userMessage" }.all { it["messageId"] == sent["messageId"] })
    }

    /**
     * Reads the same private field as the server-event test; the cast assumes it is a map keyed by
     * Short.
     */
    @Suppress("UNCHECKED_CAST")
    private fun pending(app: App): Map<Short, Any> =
        MainActivity::class.java.getDeclaredField("_resultManager").apply { isAccessible = true }.get(app.activity) as Map<Short, Any>
}
