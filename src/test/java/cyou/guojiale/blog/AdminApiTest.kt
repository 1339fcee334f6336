/*
 * Checks AdminApi's client-side rules against servers started before every test: which slugs and
 * job ids pass, which routes it will call at all, how the session cookie and CSRF token are sent,
 * and which replies become Failures with their HTTP status. Replies those servers do not produce
 * are fed straight into AdminApi's private response reader through reflection. This uses a
 * connection that only returns a fixed status, content type and body.
 */
package cyou.guojiale.blog

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.InvocationTargetException
import java.net.URL
import java.security.cert.Certificate
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import servers.BlogServers

/** AdminApi's rules: routes and slugs, the session cookie and CSRF token, and the replies it refuses. */
class AdminApiTest {
    @Before
    fun servers() = BlogServers.start()

    /** A reply with status, type and body, read by AdminApi's own response. */
    private fun reply(status: Int, type: String?, body: InputStream): JSONObject {
        // Only the status, type and streams matter here; the other abstract members get no-op
        // values so the anonymous class can be built.
        val connection = object : HttpsURLConnection(URL(AdminApi.ORIGIN + "/api/posts")) {
            override fun getResponseCode() = status
            override fun getContentType() = type
            override fun getInputStream() = body
            // The same body serves both streams, so the reader sees it whether it reads the normal
            // or the error stream.
            override fun getErrorStream() = body
            override fun getCipherSuite() = ""
            override fun getLocalCertificates(): Array<Certificate>? = null
            override fun getServerCertificates(): Array<Certificate>? = null
            override fun disconnect() {}
            override fun usingProxy() = false
            override fun connect() {}
        }
        // response is looked up by name and parameter type and made accessible; invoke gets null
        // as its receiver, which works for a static method.
        val response = AdminApi::class.java.getDeclaredMethod("response", HttpsURLConnection::class.java).apply { isAccessible = true }
        try {
            return response.invoke(null, connection) as JSONObject
        } catch (e: InvocationTargetException) {
            // Reflection wraps whatever response throws, and rethrowing the cause lets
            // assertThrows see the Failure or IOException itself.
            throw e.targetException
        }
    }

    private fun text(value: String) = ByteArrayInputStream(value.toByteArray())

    @Test
    fun slugsAndJobIdsKeepTheirShapes() {
        assertTrue(AdminApi.validSlug("0_a-b") && AdminApi.validSlug("a".repeat(96)))
        // Refused: null, empty, a leading hyphen or underscore, uppercase, a space, a slash, and
        // 97 characters, one past the 96 accepted above.
        assertFalse(listOf(null, "", "-a", "_a", "A", "a b", "a/b", "a".repeat(97)).any(AdminApi::validSlug))
        assertTrue(AdminApi.validJob("0123456789abcdef01234567"))
        // A job id is 24 lowercase hex digits; 23 digits, uppercase and a non-hex letter are all
        // refused.
        assertFalse(listOf(null, "0123456789abcdef0123456", "0123456789ABCDEF01234567", "0123456789abcdef0123456g").any(AdminApi::validJob))
    }

    /** Only the whitelisted routes open a connection; a missing session is a 401 before any request. */
    @Test
    fun unknownRoutesAndMissingSessionsAreRefusedBeforeAnyRequest() {
        val session = AdminApi.Session("site_blog_admin=x", "")
        for (path in listOf("/api/posts/x", "/api/post/My-Slug", "/api/post/a/b", "/api/job/", "/api/login?x=1", "/admin"))
            // The path is the assertion message, so a failure names the route.
            assertEquals(path, "Unsupported admin route", assertThrows(IOException::class.java) { AdminApi.call(session, path, null) }.message)
        val missing = assertThrows(AdminApi.Failure::class.java) { AdminApi.call(null, "/api/posts", null) }
        assertEquals(401, missing.status)
        assertEquals("请先验证管理员", missing.message)
    }

    /** login keeps the cookie's name=value alone; a GET sends only it, a POST also the CSRF token; logout ends it. */
    @Test
    fun theSessionCookieIsReplayedAndPostsCarryTheCsrfToken() {
        val session = AdminApi.login("stand-in-admin")
        assertTrue(session.cookie, Regex("site_blog_admin=[0-9a-f]{64}").matches(session.cookie))
        assertTrue(Regex("[0-9a-f]{48}").matches(session.csrf))
        // A GET that carries the cookie but not the session's token still succeeds.
        assertTrue(AdminApi.call(AdminApi.Session(session.cookie, ""), "/api/session", null).getBoolean("ok"))
        val forged = assertThrows(AdminApi.Failure::class.java) {
            AdminApi.call(AdminApi.Session(session.cookie, "0".repeat(48)), "/api/logout", JSONObject())
        }
        // A POST whose token is not the one login returned is refused with 403.
        assertEquals(403, forged.status)
        AdminApi.call(session, "/api/logout", JSONObject())
        // After logout the same cookie gets 401.
        val ended = assertThrows(AdminApi.Failure::class.java) { AdminApi.call(session, "/api/session", null) }
        assertEquals(401, ended.status)
        assertEquals("登录已过期，请重新验证", ended.message)
    }

    /** An error reply shows the server's "error", else the status; a redirect or a non-JSON reply is a Failure with its status. */
    @Test
    fun errorRedirectAndNonJsonRepliesAreFailuresWithTheirStatus() {
        val wrong = assertThrows(AdminApi.Failure::class.java) { AdminApi.login("guess") }
        assertEquals(403 to "后台密码不正确", wrong.status to wrong.message)
        val cases = listOf(
            Triple(500, "application/json", "{}") to "后台操作失败（500）",
            Triple(302, "application/json", "{}") to "后台返回了意外的跳转",
            Triple(502, "text/html", "<html></html>") to "后台没有返回预期的数据（502）",
            Triple(200, null, "{}") to "后台没有返回预期的数据（200）",
        )
        for ((given, message) in cases) {
            // None of these bodies has an error field, so the message falls back to the fixed text
            // for the status or reply kind, and the Failure keeps the given status.
            val failure = assertThrows(AdminApi.Failure::class.java) { reply(given.first, given.second, text(given.third)) }
            assertEquals(given.first to message, failure.status to failure.message)
        }
    }

    /** A body of exactly 8 MiB is read; one byte more is refused. */
    @Test
    fun repliesPastEightMebibytesAreRefused() {
        val limit = 8 * 1024 * 1024
        // The 11-character JSON prefix plus size - 11 spaces gives a body of exactly size bytes,
        // all ASCII.
        fun padded(size: Int) = text("{\"ok\":true}" + " ".repeat(size - 11))
        // 8 × 1024 × 1024 = 8,388,608 bytes is still read and parsed.
        assertTrue(reply(200, "application/json; charset=utf-8", padded(limit)).getBoolean("ok"))
        val refused = assertThrows(IOException::class.java) { reply(200, "application/json; charset=utf-8", padded(limit + 1)) }
        assertEquals("后台响应过大", refused.message)
    }
}
